/*
 * Sends JSON requests to caller-supplied URLs through one shared Apache HttpClient: reading,
 * creating, updating and deleting records, plus running paged queries. Each request goes through
 * JsonResponseHandler with the same HttpClientContext, and where a body is needed the first
 * element of the handler's result collection is taken as the parsed response. An empty result
 * becomes ConnectorIOException. Most I/O failures are logged and rethrown as
 * ConnectionFailedException, and JSON serialization failures as ConnectorException. Query
 * responses are converted by Jackson into SalesforceResourceQueryResult so the records arrive
 * typed as SalesforceResource.
 */
package org.braledex.openicf.connectors.salesforce.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.braledex.openicf.connectors.salesforce.SalesforceConfiguration;
import org.braledex.openicf.connectors.salesforce.resource.SalesforceQueryResult;
import org.braledex.openicf.connectors.salesforce.resource.SalesforceResource;
import org.braledex.openicf.connectors.salesforce.resource.SalesforceResourceQueryResult;
import org.identityconnectors.common.Pair;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectionFailedException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.ConnectorIOException;

public class SalesforceClient {

    /**
     * Skips null fields when serializing. It is only used by query's convertValue. create and
     * update build a default mapper, so null map values there are written as JSON null.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    private static final Log logger = Log.getLog(SalesforceClient.class);

    /**
     * Together these form a header such as "Sforce-Query-Options: batchSize=200" when query is
     * given a page size of 200.
     */
    private static final String QUERY_OPTIONS_HEADER = "Sforce-Query-Options";
    private static final String BATCH_SIZE = "batchSize=";

    private final CloseableHttpClient httpClient;
    /**
     * Created once per client and passed to every execute call, so any state the HTTP client keeps
     * in the context is shared across all requests from this instance.
     */
    private final HttpContext httpContext;

    public SalesforceClient(SalesforceConfiguration config) {
        this.httpClient = config.getHttpClient();
        this.httpContext = HttpClientContext.create();
    }

    public Map<String, Object> get(final String url) {
        final HttpGet get = new HttpGet(url);
        get.addHeader(new BasicHeader("Accept", "application/json"));

        try {
            // An empty handler result throws ConnectorIOException inside the try. That exception
            // is not an IOException, so it passes through uncaught rather than being wrapped.
            return httpClient.execute(get, JsonResponseHandler.INSTANCE, httpContext)
                    .stream()
                    .findFirst()
                    .orElseThrow(() -> new ConnectorIOException("Failed to retrieve response"));

        } catch (IOException e) {
            logger.info("Trace: {0}", e.getMessage());
            throw new ConnectionFailedException(e);
        }
    }

    /**
     * Returns the response's "id" and "rev" values as a pair. If either key is absent, calling
     * toString on the null lookup throws NullPointerException.
     */
    public Pair<String, String> create(final String url, final Map<String, Object> salesforceObject) {

        final HttpPost post = new HttpPost(url);
        post.addHeader(new BasicHeader("Accept", "application/json"));
        post.addHeader(new BasicHeader("Content-Type", "application/json"));

        final EntityBuilder entityBuilder = EntityBuilder.create();
        try {
            entityBuilder
                    .setText(new ObjectMapper().writeValueAsString(salesforceObject))
                    .setContentType(ContentType.APPLICATION_JSON);

        } catch (JsonProcessingException ex) {
            logger.info("Trace: {0}", ex.getMessage());
            throw new ConnectorException(ex);
        }
        post.setEntity(entityBuilder.build());

        try {
            // Ensure creation is successful
            return httpClient.execute(post, JsonResponseHandler.INSTANCE, httpContext)
                    .stream()
                    .findFirst()
                    .map(r -> new Pair<>(r.get("id").toString(), r.get("rev").toString()))
                    .orElseThrow(() -> new ConnectorIOException("Failed to retrieve response"));

        } catch (IOException ex) {
            logger.info("Trace: {0}", ex.getMessage());
            throw new ConnectionFailedException(ex);
        }
    }

    /**
     * The response body is discarded. Failure only surfaces as an exception from the handler or
     * the transport.
     */
    public void update(final String url, final Map<String, Object> salesforceObject) {

        final HttpPatch patch = new HttpPatch(url);
        patch.addHeader(new BasicHeader("Accept", "application/json"));
        patch.addHeader(new BasicHeader("Content-Type", "application/json"));

        final EntityBuilder entityBuilder = EntityBuilder.create();

        try {
            entityBuilder
                    .setText(new ObjectMapper().writeValueAsString(salesforceObject))
                    .setContentType(ContentType.APPLICATION_JSON);

        } catch (JsonProcessingException e) {
            logger.info("Trace: {0}", e.getMessage());
            throw new ConnectorException(e);
        }
        patch.setEntity(entityBuilder.build());

        try {
            httpClient.execute(patch, JsonResponseHandler.INSTANCE, httpContext);

        } catch (IOException ex) {
            logger.info("Trace: {0}", ex.getMessage());
            throw new ConnectionFailedException(ex);
        }
    }

    /**
     * Unlike the other requests, it sends no Accept header, and any response body is ignored.
     */
    public void delete(final String url) {

        final HttpDelete delete = new HttpDelete(url);

        try {
            httpClient.execute(delete, JsonResponseHandler.INSTANCE, httpContext);

        } catch (IOException ex) {
            logger.info("Trace: {0}", ex.getMessage());
            throw new ConnectionFailedException(ex);
        }
    }

    /**
     * Each queryParams entry is appended to the URL as an encoded query parameter. A non-null
     * pageSize adds the batch-size header, while null leaves it off.
     */
    public SalesforceQueryResult<SalesforceResource> query(
            final String url, final Map<String, String> queryParams, final Integer pageSize) {

        final HttpGet get;

        try {
            final URIBuilder uriBuilder = new URIBuilder(url);
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                uriBuilder.addParameter(entry.getKey(), entry.getValue());
            }

            get = new HttpGet(uriBuilder.build().toString());
            get.addHeader(new BasicHeader("Accept", "application/json"));

            if (Objects.nonNull(pageSize)) {
                get.addHeader(QUERY_OPTIONS_HEADER, BATCH_SIZE + pageSize);
            }

        } catch (URISyntaxException e) {
            // Raised for a malformed base URL before any request is sent.
            throw new ConnectorException("Unable to build uri for query", e);
        }

        try {
            return OBJECT_MAPPER.convertValue(
                    httpClient.execute(get, JsonResponseHandler.INSTANCE, httpContext)
                            .stream()
                            .findFirst()
                            .orElseThrow(() -> new ConnectorIOException("Failed to retrieve response")),
                    SalesforceResourceQueryResult.class);

        } catch (ClientProtocolException ex) {
            // ClientProtocolException extends IOException, so it must be caught first. It is
            // reported as ConnectorException rather than as a connection failure.
            logger.info("Trace: {0}", ex.getMessage());
            throw new ConnectorException(ex);

        } catch (IOException ex) {
            logger.info("Trace: {0}", ex.getMessage());
            throw new ConnectionFailedException(ex);
        }
    }
}
