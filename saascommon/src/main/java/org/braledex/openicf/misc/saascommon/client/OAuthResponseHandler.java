/*
 * Turns the HTTP response of an OAuth token call into either a map of the JSON body or a connector
 * exception. Status 200 is parsed into a String-to-Object map; any other status is read as an
 * OAuthErrorResponse and mapped by code, with 400 and 401 becoming InvalidCredentialException and
 * the rest ConnectorException. A response with no body only yields a ConnectorException carrying
 * the status code. The class keeps no per-call state, so the single INSTANCE can be shared.
 */
package org.braledex.openicf.misc.saascommon.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;

public class OAuthResponseHandler implements ResponseHandler<Map<String, Object>> {

    /**
     * Static instance of the class (immutable)
     */
    public static final OAuthResponseHandler INSTANCE = new OAuthResponseHandler();

    /**
     * Logger.
     */
    private static final Log logger = Log.getLog(OAuthResponseHandler.class);

    /**
     * Both readers come from the shared mapper in SaaSClient, so unknown JSON properties are
     * ignored, and being immutable they can be reused across calls and threads.
     */
    private static final ObjectReader OBJECT_READER_ERROR = SaaSClient.OBJECT_MAPPER
            .reader(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
            .forType(OAuthErrorResponse.class);

    private static final ObjectReader OBJECT_READER = SaaSClient.OBJECT_MAPPER
            .reader(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
            .forType(new TypeReference<Map<String, Object>>() {
            });

    @Override
    public Map<String, Object> handleResponse(HttpResponse httpResponse) throws IOException {
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        switch (statusCode) {
            case 200:
                // Only 200 counts as success; 201, 204 and every other code go down the error
                // path.
                return OBJECT_READER
                        .readValue(EntityUtils.toString(httpResponse.getEntity()));
            default:
                // The error mapping runs only when an entity exists; with no body the message is
                // just the code, for example "Error: 503".
                throw Optional.ofNullable(httpResponse.getEntity())
                        .map(entity -> mapToException(statusCode,
                                getOAuthErrorResponse(entity)))
                        .orElse(new ConnectorException("Error: " + statusCode));
        }

    }

    /**
     * Parse error response from network call.
     *
     * @param entity
     *     error details
     * @return error response from OAuth token call
     */
    private OAuthErrorResponse getOAuthErrorResponse(HttpEntity entity) {

        try {
            String content = EntityUtils.toString(entity);
            return OBJECT_READER_ERROR.readValue(content);
        } catch (IOException ex) {
            logger.error("Failure processing OAuth request Error response: {0}", ex.getMessage());
            OAuthErrorResponse error = new OAuthErrorResponse();
            error.setError("Failure processing OAuth request Error Response");
            error.setErrorDescription(ex.getMessage());
            return error;
        }

    }

    /**
     * Maps HTTP code and error response from SaaS Application to ConnectorException.
     *
     * @param code
     *     HTTP error code
     * @param oAuthErrorResponse
     *     error details
     */
    private ConnectorException mapToException(int code,
            OAuthErrorResponse oAuthErrorResponse) {
        // An error body with error "invalid_client" and description "bad secret" becomes the
        // message "invalid_client - bad secret", via OAuthErrorResponse.toString.
        switch (code) {
            case 400:
            case 401:
                return new InvalidCredentialException(oAuthErrorResponse.toString());
            default:
                logger.info("Mapping HTTP Status Code {0} to Connector Exception",
                        code);
                return new ConnectorException(oAuthErrorResponse.toString());
        }
    }
}
