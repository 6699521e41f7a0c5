/*
 * Wraps a failed HTTP exchange as an IOException. The constructor reads the response body once and
 * keeps it together with the status code and reason phrase, then derives a readable description
 * from the body. getMessage joins the code, the reason phrase and that description. A null
 * response gives code 0, an empty body and a fixed reason.
 */
package org.braledex.openicf.connectors.servicenow.client;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiException extends IOException {

    private final HttpResponse response;
    private final String body;
    private final String error;
    private final Integer errorCode;
    private String errorDescription;

    ApiException(HttpResponse httpResponse) throws IOException {
        if (httpResponse == null) {
            response = null;
            body = "";
            error = "Unknown HTTP error";
            errorCode = 0;
        } else {
            response = httpResponse;
            // A streamed entity can usually be consumed only once, so the text is read here and
            // kept, and getBody returns this copy.
            body = EntityUtils.toString(response.getEntity());
            error = response.getStatusLine().getReasonPhrase();
            errorCode = response.getStatusLine().getStatusCode();
        }

        // An "error" object yields its "detail", otherwise "message" is used, otherwise the reason
        // phrase. Text that is not a JSON object (HTML, or the empty body) lands in the catch: a
        // non-empty body becomes the description, and an empty one falls back to the reason
        // phrase. For example, {"error":{"detail":"No such record"}} gives "No such record".
        try {
            JSONObject jsonBody = new JSONObject(body);
            if (jsonBody.has("error")) {
                errorDescription = jsonBody.getJSONObject("error").getString("detail");
            } else if (jsonBody.has("message")) {
                errorDescription = jsonBody.getString("message");
            } else {
                errorDescription = error;
            }
        } catch (JSONException e) {
            if (body.isEmpty()) {
                errorDescription = error;
            } else {
                errorDescription = body;
            }
        }
        getLocalizedMessage();
    }

    /**
     * For example, code 404, reason "Not Found" and that description give "404 Not Found (No such
     * record)".
     */
    @Override
    public String getMessage() {
        return MessageFormat.format("{0} {1} ({2})", errorCode, error, errorDescription);
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public String getBody() {
        return body;
    }
}
