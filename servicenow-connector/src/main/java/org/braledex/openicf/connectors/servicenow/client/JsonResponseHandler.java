/*
 * Turns an HTTP response into a JSONObject for the success statuses and maps the remaining
 * statuses to connector exceptions. A single stateless INSTANCE is shared by every API call.
 */
package org.braledex.openicf.connectors.servicenow.client;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.json.JSONObject;

public class JsonResponseHandler implements ResponseHandler<JSONObject> {

    public static final JsonResponseHandler INSTANCE = new JsonResponseHandler();

    @Override
    public JSONObject handleResponse(HttpResponse httpResponse) throws IOException {
        if (httpResponse == null) {
            throw new NullPointerException("HTTP response cannot be null");
        }

        switch (httpResponse.getStatusLine().getStatusCode()) {
            // A 204 normally carries no entity and so yields an empty JSONObject, which callers
            // then query for "result".
            case HttpStatus.SC_OK:
            case HttpStatus.SC_CREATED:
            case HttpStatus.SC_ACCEPTED:
            case HttpStatus.SC_NO_CONTENT:
                HttpEntity entity = httpResponse.getEntity();
                if (entity == null) {
                    return new JSONObject();
                } else {
                    // The body must be a JSON object; an array or text that is not JSON throws the
                    // runtime JSONException.
                    return new JSONObject(EntityUtils.toString(entity));
                }
        }

        // A 404 becomes UnknownUidException, which ServiceNowClient.getRecord turns into null.
        switch (httpResponse.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_UNAUTHORIZED:
                throw new InvalidCredentialException("401: Unauthorized");
            case HttpStatus.SC_NOT_FOUND:
                throw new UnknownUidException("Record not found");
        }

        // Every other status, for example 403 or 500, is reported with the response's string form.
        throw new ConnectorException(httpResponse.toString());
    }
}
