/*
 * Sends one JSON request to the API and turns the HTTP result into either the response body or a
 * framework exception. executeRequest builds a GET, POST, PUT or DELETE for the given URL and runs
 * it on the client taken from the configuration. It reads the body as UTF-8 and, for status 400
 * and above, passes it to handleErrorResponse, which maps status codes to exception types. The
 * request and response are released in a finally block whatever the outcome. The last request
 * built stays in an instance field between calls.
 */
package org.braledex.openicf.connectors.cerner.util;

import static org.braledex.openicf.connectors.cerner.util.CernerConstants.ERROR;
import static org.braledex.openicf.connectors.cerner.util.CernerConstants.EX_BADREQUEST;
import static org.braledex.openicf.connectors.cerner.util.CernerConstants.EX_OPERATION_FAILED;
import static org.braledex.openicf.connectors.cerner.util.CernerConstants.EX_READRESPONSE;
import static org.braledex.openicf.connectors.cerner.util.CernerConstants.EX_RESOURCEFAILED;
import static org.braledex.openicf.connectors.cerner.util.CernerConstants.EX_UNAUTHORIZED;
import static org.braledex.openicf.connectors.cerner.util.CernerConstants.EX_UNKNOWNUID;
import static org.braledex.openicf.connectors.cerner.util.CernerConstants.EX_USERALREADYEXISTS;
import static org.braledex.openicf.connectors.cerner.util.CernerConstants.MESSAGE;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.braledex.openicf.connectors.cerner.CernerConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.AlreadyExistsException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;

/**
 * Cerner connection.
 *
 */
public class CernerConnection {

    private static final Log logger = Log.getLog(CernerConnection.class);

    /**
     * Properties cernerConfiguration.
     */
    private final CernerConfiguration configuration;

    /**
     * Properties CloseableHttpClient.
     */
    private final CloseableHttpClient closableHttpClient;
    
    /**
     * Properties HttpRequestBase.
     */
    private HttpRequestBase httpRequest;

    /**
     * Properties ObjectMapper.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Initialize connection variable with configuration variables.
     *
     * @param configuration Cernerconfiguration
     */
    public CernerConnection(CernerConfiguration configuration) {

        logger.ok("Cerner connection");
        this.configuration = configuration;
        // The client comes from the configuration, so requests share its connection pool; this
        // class never closes the client itself.
        this.closableHttpClient = configuration.getHttpClient();
    }

    /**
     * Method to execute request.
     *
     * @param url Cerner webService URL
     * @param requestPayload Request payload
     * @param httpOperationType http operation enum to HTTP Operations
     * @return response string if success or null
     */
    public String executeRequest(final String url, final Map<String, Object> requestPayload, HttpOperationType httpOperationType) {

        // Stays null when the response has no entity, so callers get null rather than an empty
        // string for replies without a body.
        String jsonResponse = null;
        CloseableHttpResponse response = null;
        try {
            // GET and DELETE ignore requestPayload, so it may be null for them. POST and PUT
            // serialize it with the shared ObjectMapper, where a null map becomes the JSON text
            // null.
            switch (httpOperationType) {
                case GET :
                    httpRequest = new HttpGet(url);
                    break;
                case POST :
                    // POST and PUT send the payload serialized as JSON, encoded in UTF-8.
                    httpRequest = new HttpPost(url);
                    ((HttpPost) httpRequest).setEntity(new StringEntity(MAPPER.writeValueAsString(requestPayload), ContentType.APPLICATION_JSON));
                    break;
                case PUT :
                    httpRequest = new HttpPut(url);
                    ((HttpPut) httpRequest).setEntity(new StringEntity(MAPPER.writeValueAsString(requestPayload), ContentType.APPLICATION_JSON));
                    break;
                case DELETE :
                    httpRequest = new HttpDelete(url);
                    break;
                // The enum has only the four values above, so this branch is reached only if a
                // value is added without a case here.
                default :
                    logger.warn("Unsupported operation");
                    break;
            }

            // Transport failures surface as IOException, which the catch below turns into a
            // ConnectorException with the EX_READRESPONSE message.
            response = closableHttpClient.execute(httpRequest);
            // The status code is checked only inside this block, so a response without an entity
            // returns null even for an error status.
            if (response.getEntity() != null) {
                    jsonResponse = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    int responseCode = response.getStatusLine().getStatusCode();
                    //Log the message of a response body that contains an error
                    if (jsonResponse.contains(ERROR)) {
                        // This is a plain substring test, so any body containing the text error,
                        // even inside a value, is parsed here. The step only logs and never
                        // throws; the status check below decides whether the call fails.
                        Map<String, Object> responseMap = CernerUtility.convertJsonToMap(jsonResponse, configuration);
                        logger.error("Cerner connector error due to: {0}", responseMap.get(MESSAGE));
                    }
                    // Every code of 400 or more ends in an exception except 404 on GET. For that
                    // case handleErrorResponse returns normally and the body is returned to the
                    // caller.
                    if (responseCode >= 400) {
                        handleErrorResponse(responseCode, configuration, jsonResponse, httpOperationType);
                    }
                }
        } catch (IOException ex) {
            logger.error("IO exception of connection {0}", ex);
            throw new ConnectorException(configuration.getMessage(EX_READRESPONSE, ex));
        } finally {
            // Runs on success and on every exception, including those from handleErrorResponse.
            // The connection is released back to the pool before the response is closed.
            try {
                if (httpRequest != null) {
                    httpRequest.releaseConnection();
                }
                if (response != null) {
                    response.close();

                }
            } catch (IOException ex) {
                logger.error("IO exception of connection {0}", ex);
                // Thrown from a finally block, this replaces any exception already propagating
                // from the try block.
                throw new ConnectorException(configuration.getMessage(EX_RESOURCEFAILED, ex));
            }
        }
        return jsonResponse;
    }

    /**
     * Method to handle error response.
     *
     * @param responseCode HTTP response code
     * @param configuration CernerConfiguration
     * @param payload Response payload
     * @param httpOperationType http operation type eg. PUT,POST,GET,DELETE
     */
    private void handleErrorResponse(final int responseCode, 
                             final CernerConfiguration configuration, 
                             final String payload, 
                             final HttpOperationType httpOperationType) {

        // Examples of the mapping: 401 gives InvalidCredentialException and 409 gives
        // AlreadyExistsException. Codes with no case, such as 403 or 500, fall to the default
        // ConnectorException.
        switch (responseCode) {
        case 400:
            logger.error("Bad request: {0}", payload);
            throw new ConnectorException(configuration.getMessage(EX_BADREQUEST, payload));
        case 401:
            logger.error("Unauthorized (or) invalid credentials: {0}", payload);
            throw new InvalidCredentialException(configuration.getMessage(EX_UNAUTHORIZED, payload));
        case 404:
            // On GET a 404 is not turned into an exception. Only POST, PUT and DELETE map it to
            // UnknownUidException.
            if (!httpOperationType.equals(HttpOperationType.GET)) {
                logger.error("Cerner user not found: {0}", payload);
                throw new UnknownUidException(configuration.getMessage(EX_UNKNOWNUID, payload));
            }
            break;
        case 409:
            logger.error("User already exists: {0}", payload);
            throw new AlreadyExistsException(configuration.getMessage(EX_USERALREADYEXISTS, payload));
        default:
            logger.error("CRUD operation error: {0}", payload);
            throw new ConnectorException(configuration.getMessage(EX_OPERATION_FAILED, payload));
        }
    }

    /**
     * Enum for Http operation types.
     *
     */
    public enum HttpOperationType {
        /**
         * Exactly these four values have cases in the switch in executeRequest.
         */
        GET, POST, PUT, DELETE;
    }
}
