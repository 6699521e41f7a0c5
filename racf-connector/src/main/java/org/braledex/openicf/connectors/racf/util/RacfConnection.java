/*
 * Sends TSO commands to the RACF REST endpoint and turns the JSON reply into a map. executeRequest
 * URL-encodes the command into the query string of an HTTPS PUT and runs it on the client held by
 * the configuration. It then either parses the body or passes error statuses to
 * handleErrorResponse, which converts them into connector exceptions. Both methods take host, port
 * and localized messages from the same configuration, and each call releases its connection back
 * to the pool before it returns.
 */
package org.braledex.openicf.connectors.racf.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.braledex.openicf.connectors.racf.RacfConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;

/**
 * Opens a connection to RACF API and handles the operation execution and request processing
 */
public class RacfConnection {

    /**
     * Setup logging for the {@link RacfConnection}.
     */
    private static final Log logger = Log.getLog(RacfConnection.class);

    /**
     * The {@link RacfConfiguration} used by this connection.
     */
    private final RacfConfiguration configuration;

    /**
     * Taken from the configuration rather than built here, so pooling, timeouts and default
     * headers are set wherever that client was created.
     */
    private final CloseableHttpClient closableHttpClient;

    /**
     * Mapper for JSON to map conversion
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Creates a connection to the RACF server using the http client from the configuration.
     */
    public RacfConnection(final RacfConfiguration configuration) {

        logger.ok("RACF connection");
        this.configuration = configuration;
        closableHttpClient = configuration.getHttpClient();

    }

    /**
     * Returns the parsed JSON body as a map; the map is empty when the reply has no body, or when
     * a LISTUSER command gets a 404.
     */
    public Map<String, Object> executeRequest(String tsoCommand) {
        Map<String, Object> responseMap = new HashMap<>();
        CloseableHttpResponse response = null;
        HttpPut put = null;
        try {
            StringBuilder url = new StringBuilder();
            // URLEncoder applies form encoding, so spaces become plus signs: "LISTUSER USER1" is
            // sent as command=LISTUSER+USER1.
            url.append("https://")
                    .append(configuration.getHostName())
                    .append(":")
                    .append(configuration.getPort())
                    .append("/rseapi/api/v1/tso?command=")
                    .append(URLEncoder.encode(tsoCommand, "UTF-8"));

            // Creating HttpPut object
            put = new HttpPut(url.toString());

            // Executing the request
            response = closableHttpClient.execute(put);

            // Getting the JSON response
            if (response.getEntity() != null) {
                // The body is read before the status is checked, so the error branch can log it
                // and put it into the exception message.
                String jsonResponse = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode >= 400) {
                    // The lookup flag comes from a case-sensitive substring check on the command
                    // text, so only commands containing LISTUSER tolerate a 404.
                    handleErrorResponse(responseCode, configuration, jsonResponse, tsoCommand.contains("LISTUSER"));
                } else {
                    responseMap = MAPPER.readValue(jsonResponse, new TypeReference<Map<String, Object>>() { });
                }

            }
        } catch (UnsupportedEncodingException ex) {
            logger.error("Unsupported encoding exception occurred when connecting to RACF: {0}",
                    ex.getMessage());
            throw new ConnectorException(configuration.getMessage("ex.unsupportedEncoding", ex.getMessage()));
        } catch (ClientProtocolException e) {
            logger.error("Failed to establish client protocol for RACF connection: {0}",
                    RacfUtility.getErrorTrace(e));
            throw new ConnectorException(configuration.getMessage("ex.clientProtocol", e));
        } catch (IOException e) {
            logger.error("Failed to establish client for RACF connection: {0}",
                    RacfUtility.getErrorTrace(e));
            throw new InvalidCredentialException(configuration.getMessage("ex.io", e));
        } finally {
            // Releasing the request and closing the response hand the pooled connection back even
            // when an exception was thrown above; without this step the pool, which is capped at
            // the configured maximum, would run out of connections.
            if (put != null) {
                put.releaseConnection();
            }
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    logger.error("Failed to close the response for RACF connection: {0}",
                            RacfUtility.getErrorTrace(e));
                    throw new ConnectorException(configuration.getMessage("ex.resourceCloseFailure", e));
                }
            }
        }
        return responseMap;
    }


    /**
     * Every branch throws except a 404 on a LISTUSER lookup, which returns normally and leaves the
     * caller's empty map as the result; codes with no case of their own, such as 409, fall to the
     * default branch.
     */
    private void handleErrorResponse(int responseCode, RacfConfiguration configuration,
                                     String jsonResponse, Boolean isGet) {
        switch (responseCode) {
            case 400:
                logger.error("RACF bad request: {0}", jsonResponse);
                throw new ConnectorException(configuration.getMessage("ex.badRequest", jsonResponse));
            case 401:
                logger.error("RACF invalid credentials: {0}", jsonResponse);
                throw new InvalidCredentialException(configuration.getMessage("ex.invalidCredentials", jsonResponse));
            // A 403 is reported with the same exception type and message key as a 401, so callers
            // cannot tell the two apart by type.
            case 403:
                logger.error("Failed to authorize the request: {0}", jsonResponse);
                throw new InvalidCredentialException(configuration.getMessage("ex.invalidCredentials", jsonResponse));
            case 404:
                // A missing resource on a user lookup is not an error
                if (!isGet) {
                    logger.error("RACF resource not found: {0}", jsonResponse);
                    throw new UnknownUidException(configuration.getMessage("ex.unknownId", jsonResponse));
                }
                break;
            case 500:
                logger.error("Internal server error during the request: {0}", jsonResponse);
                throw new ConnectorException(configuration.getMessage("ex.internalServer", jsonResponse));
            default:
                logger.error("RACF operation failed: {0}", jsonResponse);
                throw new ConnectorException(configuration.getMessage("ex.operationFailed", jsonResponse));
        }
    }
}
