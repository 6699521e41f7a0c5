/*
 * Turns an HTTP response into a list of JSON objects held as maps, acting as an Apache HttpClient
 * response handler. handleResponse decides by status code. A 200 parses the body, a 201 builds one
 * map of id and rev from the response headers, and a 204 yields an empty list. Any other code is
 * thrown as a connector exception, typed by status when the body parses as a list of error
 * objects. One stateless shared instance and one shared ObjectMapper serve every call.
 */
package org.braledex.openicf.connectors.scim.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.ConnectorIOException;
import org.identityconnectors.framework.common.exceptions.InvalidAttributeValueException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;

public class JsonResponseHandler implements ResponseHandler<List<Map<String, Object>>> {

    private final static Log logger = Log.getLog(JsonResponseHandler.class);

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        // A lone JSON object body is read as a one-element list, so both {"id":"a"} and
        // [{"id":"a"}] parse to a List of Map.
        OBJECT_MAPPER.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
    }

    /**
     * Shared handler; it keeps no per-call state, so one instance can serve every request.
     */
    final static JsonResponseHandler INSTANCE = new JsonResponseHandler();

    @Override
    public List<Map<String, Object>> handleResponse(HttpResponse httpResponse) throws IOException {
        int statusCode = httpResponse.getStatusLine().getStatusCode();

        switch (statusCode) {
            case HttpStatus.SC_OK:
                // Reads the whole entity into a string, which consumes the body here.
                return OBJECT_MAPPER.readValue(EntityUtils.toString(httpResponse.getEntity()),
                        new TypeReference<List<Map<String, Object>>>() {});
            case HttpStatus.SC_CREATED:
                // For example, a Location ending in /Users/abc plus a Date header gives one map
                // {id=abc, rev=<Date value>}.
                return Collections.singletonList(getUidAndRevision(httpResponse));
            case HttpStatus.SC_NO_CONTENT:
                return Collections.emptyList();
            default: // Errors
                ConnectorException genericException = new ConnectorException("Error: " + statusCode);
                // Only the first parsed error is used. If the body does not parse, the list is
                // empty and the generic "Error: <code>" exception is thrown instead.
                throw Optional.of(httpResponse.getEntity())
                        .flatMap(entity ->
                                getSalesforceErrorResponses(entity)
                                .stream()
                                .findFirst()
                                .map(error -> mapToException(statusCode, error))
                        ).orElse(genericException);
        }
    }

    /**
     * Parse failures are logged and return an empty list, so the caller falls back to the generic
     * exception instead of raising an IOException.
     */
    private List<SalesforceErrorResponse> getSalesforceErrorResponses(HttpEntity entity) {
        try {
            return OBJECT_MAPPER.readValue(EntityUtils.toString(entity),
                new TypeReference<List<SalesforceErrorResponse>>() {});
        } catch (IOException ex) {
            logger.error("Failure processing HTTP failure response:", ex.getMessage());
            return Collections.emptyList();
        }
    }

    private ConnectorException mapToException(int statusCode, SalesforceErrorResponse salesforceError) {
        StringBuilder errorMessage = new StringBuilder(salesforceError.getMessage());
        // 400 becomes InvalidAttributeValueException, 404 UnknownUidException, and 401
        // InvalidCredentialException. Any other code becomes a plain ConnectorException, and each
        // one carries the error's message.
        switch (statusCode){
            case HttpStatus.SC_BAD_REQUEST:
                return new InvalidAttributeValueException(errorMessage.toString());
            case HttpStatus.SC_NOT_FOUND:
                return new UnknownUidException(errorMessage.toString());
            case HttpStatus.SC_UNAUTHORIZED:
                return new InvalidCredentialException(errorMessage.toString());
            default:
                return new ConnectorException(errorMessage.toString());
        }
    }

    private Map<String, Object> getUidAndRevision(HttpResponse response) {
        Header location = response.getFirstHeader("Location");
        // The Date header's value serves as the revision.
        Header revision = response.getFirstHeader("Date");
        Map<String, Object> result = new HashMap<>();

        if (location != null) {
            try {
            URI uri = new URI(location.getValue());
            // The id is the last path segment: /scim/Users/42 splits to ["", "scim", "Users",
            // "42"], giving "42".
            String[] path = uri.getPath().split("/");
            String id = path[path.length - 1];
            result.put("id", id);

            if (revision != null) {
                    result.put("rev", revision.getValue());
                } else {
                    // A missing Date still sets rev, to an empty string, so the key is always
                    // present.
                    result.put("rev", "");
                }
            } catch (URISyntaxException e) {
                logger.info("Problem reading resource location", e.getMessage());
                // A malformed Location is rethrown as an I/O connector exception carrying the
                // parse cause.
                throw new ConnectorIOException("Problem reading resource location ", e);
            }
        } else {
            // Without a Location header no id can be derived, so the created response is treated
            // as an error.
            throw new ConnectorException("No id found in the response");
        }

        return result;
    }
}
