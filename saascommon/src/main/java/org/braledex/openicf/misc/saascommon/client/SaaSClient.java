/*
 * Sends REST calls for one SaaS endpoint through a shared CloseableHttpClient. execute builds a
 * request from a SaaSResource's method and path, and query does the same for a SaaSQuery; both
 * pass it to doExecute. doExecute attaches extra headers and any JSON body, then runs the request
 * with the given response handler. One HttpContext is created per client and reused for every
 * request it sends.
 */
package org.braledex.openicf.misc.saascommon.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.braledex.openicf.misc.saascommon.SaaSQuery;
import org.braledex.openicf.misc.saascommon.operations.SaaSOperations;
import org.braledex.openicf.misc.saascommon.resource.SaaSResource;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectionFailedException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;

public class SaaSClient {

	/**
	 * Setup logging.
	 */
	private static final Log logger = Log.getLog(SaaSClient.class);

	/**
	 * Shared by the OAuth classes as well; unknown properties are ignored so extra fields in a
	 * response do not fail deserialization.
	 */
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Http Client.
	 */
	private final CloseableHttpClient httpClient;

	/**
	 * HTTP Client Context.
	 */
	private final HttpContext httpContext;

	/**
	 * Service endpoint.
	 */
	private final String endpoint;

	/**
	 * The endpoint is joined to resource paths with plain concat and no separator, so a base
	 * ending in "/v1" plus "/users" gives ".../v1/users"; the caller must supply the slash in one
	 * of them.
	 */
	public SaaSClient(CloseableHttpClient httpClient, String endpoint) {
		this.httpClient = httpClient;
		this.endpoint = endpoint;
		this.httpContext = HttpClientContext.create();
	}
	
    /**
     * Constructs protocol specific HTTP calls for SaaS ojects CRUD operations
     *
     * @param saaSResource
     *     SaaS Object with SaaS attributes or filter, operation and handler
     */
    public void execute(SaaSResource saaSResource) {

        String payload = null;
        HttpRequestBase request;

        // GET and DELETE are sent without a body, while PATCH, PUT and POST serialize the resource
        // to JSON.
        switch (saaSResource.getMethod()) {
            case GET:
                request = new HttpGet(endpoint
                    .concat(saaSResource.getResourcePath()));
                break;
            case PATCH:
                request = new HttpPatch(endpoint.concat(saaSResource.getResourcePath()));
                payload = saaSResource.toJson();
                break;
            case PUT:
                request = new HttpPut(endpoint.concat(saaSResource.getResourcePath()));
                payload = saaSResource.toJson();
                break;
            case POST:
                request = new HttpPost(endpoint.concat(saaSResource.getResourcePath()));
                payload = saaSResource.toJson();
                break;
            case DELETE:
                request = new HttpDelete(endpoint
                    .concat(saaSResource.getResourcePath()));
                break;
            default:
                // Any other method falls back to a GET on the bare endpoint, ignoring the resource
                // path.
                request = new HttpGet(endpoint);
                break;
        }

        // The resource itself is the response handler, so it receives and consumes the reply to
        // its own request.
        doExecute(request, saaSResource, saaSResource.getExtraHttpHeaders(), payload);
    }
    
    /**
     * Constructs HTTP calls for bulk processing of SaaS objects using filters
     *
     * @param saasQuery
     *     SaaS Query filter, operation and handler
     */
    public void query(SaaSQuery saasQuery, ResponseHandler<Void> handler) {
        String payload = null;
        HttpRequestBase request;

        // Only POST queries carry a JSON body; every other method is sent as a GET on the query
        // path.
        if (saasQuery.getMethod() == SaaSOperations.POST) {
            request = new HttpPost(endpoint.concat(saasQuery.getQuery()));
            payload = saasQuery.toJson();
        } else {
            request = new HttpGet(endpoint.concat(saasQuery.getQuery()));
        }

        doExecute(request, handler, saasQuery.getExtraHttpHeaders(), payload);
    }

    
    /**
     * Prepares and executes HTTP call with correct HTTP headers and payload.
     *
     * @param request
     *     object with necessary endpoints and class to represent JSON payload.
     * @param handler
     *     ResponseHandler implementation
     *
     * @param payload
     *     String representation of JSON payload, or null for GET requests
     */
    private void doExecute(HttpRequestBase request, ResponseHandler<Void> handler,
        HashMap<String, String> extraHeaders, String payload) {

        // A null or empty map adds nothing; each entry is added on top of whatever default headers
        // the client sends.
        if (extraHeaders != null && !extraHeaders.isEmpty()) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }

        // An empty string is treated like null, so no entity is attached. When a payload exists
        // the request is one of the PATCH, PUT or POST types built above, which is why the cast to
        // an entity-enclosing request holds.
        if (payload != null && !payload.isEmpty()) {

            EntityBuilder entityBuilder = EntityBuilder.create();

            // The full JSON body is logged at info level for each write request.
            logger.info("JSon payload for {0}: {1}", request.toString(), payload);
            entityBuilder.setText(payload).setContentType(ContentType.APPLICATION_JSON);
            ((HttpEntityEnclosingRequestBase) request).setEntity(entityBuilder.build());

        }

        try {
            // The handler consumes the response inside this call, so no response object is
            // returned or left open here.
            httpClient.execute(request, handler, httpContext);
        } catch (ClientProtocolException ex) {
            logger.info("Trace: {0}", ex.getMessage());
            throw new ConnectorException(ex);
        } catch (IOException ex) {
            logger.info("Trace: {0}", ex.getMessage());
            throw new ConnectionFailedException(ex);
        }

    }
}
