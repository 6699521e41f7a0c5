/*
 * Turns Salesforce REST responses into lists of JSON maps or into connector exceptions, chosen by
 * HTTP status. A 200 body is parsed as a list of maps. A 201 yields one map holding the new
 * record's id and a revision taken from the response headers, and a 204 yields an empty list. For
 * any other status, the body is parsed as a list of Salesforce error responses and the first one
 * is mapped to an exception type according to the status.
 */
package org.braledex.openicf.connectors.salesforce.client;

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
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.ConnectorIOException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.json.JSONException;

/**
 * Defines a Salesforce client response handler.
 */
public class JsonResponseHandler implements ResponseHandler<List<Map<String, Object>>> {
    private static final Log logger = Log.getLog(JsonResponseHandler.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        // Lets a body holding a single JSON object, whether a success or an error body, be read as
        // a one-element list.
        OBJECT_MAPPER.configure(
                DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
                true);
    }

    /**
     * Shared instance; the handler keeps no per-call state.
     */
    static final JsonResponseHandler INSTANCE = new JsonResponseHandler();

    @Override
    public List<Map<String, Object>> handleResponse(HttpResponse httpResponse) throws IOException {
        final int statusCode = httpResponse.getStatusLine().getStatusCode();

        switch (statusCode) {
            case 200:
                return OBJECT_MAPPER.readValue(
                        EntityUtils.toString(httpResponse.getEntity()),
                        new TypeReference<List<Map<String, Object>>>() {
                        });
            case 201:
                return Collections.singletonList(getUidAndRevision(httpResponse));
            case 204:
                return Collections.emptyList();
            // Example: a 404 whose body lists one error gives UnknownUidException with that
            // error's message. A missing entity, an unparsable body or an empty error list falls
            // back to a ConnectorException reading Error: 404.
            default:
                final ConnectorException genericException =
                        new ConnectorException("Error: " + statusCode);
                throw Optional
                        .ofNullable(httpResponse.getEntity())
                        .flatMap(entity -> getSalesforceErrorResponses(entity).stream()
                                .findFirst()
                                .map(error -> mapToException(statusCode, error))
                        )
                        .orElse(genericException);
        }
    }

    private List<SalesforceErrorResponse> getSalesforceErrorResponses(HttpEntity entity) {
        try {
            return OBJECT_MAPPER.readValue(
                    EntityUtils.toString(entity),
                    new TypeReference<List<SalesforceErrorResponse>>() {});
        } catch (IOException ex) {
            logger.error("Failure processing HTTP failure response: {0}", ex.getMessage());
            // Returning an empty list instead of throwing makes handleResponse fall back to the
            // generic status exception.
            return Collections.emptyList();
        }
    }

    /**
     * Returns rather than throws; handleResponse throws the result. Only the exception type
     * depends on the status, and the message always comes from the Salesforce error.
     */
    private RuntimeException mapToException(int statusCode, SalesforceErrorResponse salesforceError) {
        final StringBuilder errorMessage = new StringBuilder(salesforceError.getMessage());
        switch (statusCode) {
            case 400:
                return new IllegalArgumentException(errorMessage.toString());
            case 404:
                return new UnknownUidException(errorMessage.toString());
            case 401:
                return new InvalidCredentialException(errorMessage.toString());
            default:
                return new ConnectorException(errorMessage.toString());
        }
    }

    /**
     * Requires a Location header and throws ConnectorException if there is none.
     */
    private Map<String, Object> getUidAndRevision(HttpResponse response) {
        final Header location = response.getFirstHeader("Location");
        final Header revision = response.getFirstHeader("Date");
        Map<String,Object> result = new HashMap<>();
        if (location != null) {
            final URI uri;
            try {
                uri = new URI(location.getValue());
                // The id is the last path segment. String.split drops trailing empty strings, so
                // both /a/b/c and /a/b/c/ give c.
                final String[] path = uri.getPath().split("/");
                final String id = path[path.length - 1];
                result.put("id", id);

                // The Date header serves as the revision, and an empty string is used when it is
                // absent.
                if (revision != null) {
                    result.put("rev", revision.getValue());
                } else {
                    result.put("rev", "");
                }
                return result;
            } catch (URISyntaxException e) {
                logger.info("Problem reading resource location: {0}", e.getMessage());
                throw new ConnectorIOException("Problem reading resource location ", e);
            } catch (JSONException e) {
                throw new ConnectorIOException("Failed to create json object", e);
            }
        }
        throw new ConnectorException("No id found in the response");
    }
}
