package org.braledex.openicf.connectors.servicenow.client;

import java.io.IOException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.HttpClients;
import org.braledex.openicf.connectors.servicenow.ServiceNowConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.json.JSONObject;

/**
 * Wraps one Apache client and an OAuth signer. The signer keeps its tokens in the same
 * configuration object.
 */
public class HttpClient {
    private static final Log logger = Log.getLog(HttpClient.class);

    private final org.apache.http.client.HttpClient client;
    private final OAuth signer;

    /**
     * Creates an HTTP client configured for the given credentials.
     *
     * @param config Connector configuration
     */
    HttpClient(ServiceNowConfiguration config) {
        client = HttpClients.createDefault();
        signer = new OAuth(config);
    }

    /**
     * Executes the given {@link HttpRequestBase} and returns with the result. This method contains
     * common code shared between the get and post methods of this class. It assumes non-null
     * request, sets headers common to all API requests and uses {@link JsonResponseHandler} as the
     * response handler.
     *
     * @param request API request
     */
    private JSONObject execute(HttpRequestBase request) throws IOException {
        if (request == null) {
            logger.error("Request cannot be null");
            throw new ConnectorException("Request cannot be null");
        }

        // Signing runs first because it may fetch or refresh tokens over the network before the
        // API call is sent.
        signer.authenticate(request);

        // Disable caching
        request.addHeader("Cache-Control", "no-cache");

        // The connection is released in every case, including when the handler throws. Unchecked
        // connector exceptions from the handler pass through untouched.
        try {
            return client.execute(request, JsonResponseHandler.INSTANCE);
        } catch (ApiException e) {
            // The body is logged here, and the same exception is then rethrown unchanged.
            logger.warn("API exception occurred. The response body is: {0}", e.getBody());
            throw e;
        } finally {
            request.releaseConnection();
        }
    }

    /**
     * Sends a GET request to the specified URL and returns the JSON object in the response body.
     *
     * @param uri    the URL of the request
     * @return  the response to the request
     * @throws IOException  when a network I/O error occurs
     */
    JSONObject getRequest(String uri) throws IOException
    {
        // A null URL raises ConnectorException rather than IOException, so callers that catch only
        // IOException let it through.
        if (uri == null) {
            logger.error("URL cannot be null");
            throw new ConnectorException("URL cannot be null");
        }

        HttpGet request = new HttpGet(uri);

        return execute(request);
    }

    /**
     * Sends a POST request to the specified URL and returns the JSON object in the response body.
     *
     * @param uri    the URL of the request
     * @param data  the POST data to the request
     * @return  the response to the request
     * @throws IOException  when a network I/O error occurs
     */
    JSONObject postRequest(String uri, JSONObject data) throws IOException
    {
        if (uri == null) {
            logger.error("URL cannot be null");
            throw new ConnectorException("URL cannot be null");
        }

        // Unlike a null URL, null data raises NullPointerException.
        if (data == null) {
            logger.error("POST data cannot be null");
            throw new NullPointerException("POST data cannot be null");
        }

        HttpPost request = new HttpPost(uri);
        // The body is the compact JSON text encoded as UTF-8 bytes.
        request.setEntity(new ByteArrayEntity(data.toString().getBytes("UTF-8")));
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Accept", "application/json");

        return execute(request);
    }

    /**
     * Sends a PATCH request to the specified URL and returns the JSON object in the response body.
     *
     * @param uri    the URL of the request
     * @param data  the PATCH data to the request
     * @return  the response to the request
     * @throws IOException  when a network I/O error occurs
     */
    JSONObject patchRequest(String uri, JSONObject data) throws IOException
    {
        if (uri == null) {
            logger.error("URL cannot be null");
            throw new ConnectorException("URL cannot be null");
        }

        HttpPatch request = new HttpPatch(uri);
        // data must be non-null; null fails at toString with NullPointerException.
        request.setEntity(new ByteArrayEntity(data.toString().getBytes("UTF-8")));
        request.addHeader("Content-Type", "application/json");

        return execute(request);
    }

    /**
     * Sends a DELETE request to the specified URL.
     *
     * @param uri    the URL of the request
     * @throws IOException  when a network I/O error occurs
     */
    void deleteRequest(String uri) throws IOException
    {
        if (uri == null) {
            logger.error("URL cannot be null");
            throw new ConnectorException("URL cannot be null");
        }

        HttpDelete request = new HttpDelete(uri);

        // The parsed response body is discarded.
        execute(request);
    }
}
