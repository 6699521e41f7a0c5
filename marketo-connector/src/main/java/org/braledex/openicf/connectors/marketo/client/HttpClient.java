/*
 * Sends one HTTP request per call through an Apache HttpClient and turns a successful reply into a
 * JsonValue. Each public send method names a verb and forwards to one private method, which builds
 * the request, sets the optional Content-Type, lets the AuthSigner add its headers and then
 * executes it. Replies outside 2xx, and I/O failures, come back as an IllegalStateException, and
 * the connection is released on every path.
 */
package org.braledex.openicf.connectors.marketo.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.HttpClients;
import org.braledex.json.JsonValue;
import org.braledex.openicf.connectors.marketo.util.Json;
import org.identityconnectors.common.logging.Log;

/**
 * Encapsulates all the logic for making an HTTP request.
 */
public class HttpClient {

    private static final Log logger = Log.getLog(HttpClient.class);

    /**
     * Called on every request just before it is executed, so a signer such as the OAuth2 one can
     * refresh and attach its token; the no-argument constructor uses one that adds nothing.
     */
    private final AuthSigner signer;
    private org.apache.http.client.HttpClient httpClient;

    /**
     * Create a generic HttpClient with a passthrough signer.
     */
    public HttpClient() {
        this.signer = new PassthroughSigner();
        this.httpClient = HttpClients.createDefault();
    }

    /**
     * Create a generic HttpClient that will sign outgoing requests
     * with the specified AuthSigner.
     * 
     * @param signer
     *            The AuthSigner in charge of signing requests.
     */
    public HttpClient(AuthSigner signer) {
        this.signer = signer;
        this.httpClient = HttpClients.createDefault();
    }

    public JsonValue sendGetRequest(URI uri) {
        return _sendGetRequest("GET", uri);
    }

    public JsonValue sendDeleteRequest(URI uri) {
        return _sendGetRequest("DELETE", uri);
    }

    /**
     * Differs from the one-argument form only by the Content-Type header: no body is set, because
     * the DELETE request built below never takes an entity.
     */
    public JsonValue sendDeleteRequest(URI uri, String contentType) {
        return _sendPostRequest("DELETE", uri, contentType, null);
    }

    /**
     * QUERY goes out on the wire as a plain GET; the name only selects that branch.
     */
    public JsonValue sendQueryRequest(URI uri) {
        return _sendGetRequest("QUERY", uri);
    }

    public JsonValue sendPostRequest(URI uri, String contentType, String body) {
        return _sendPostRequest("POST", uri, contentType, body);
    }

    public JsonValue sendPutRequest(URI uri, String contentType, String body) {
        return _sendPostRequest("PUT", uri, contentType, body);
    }

    public JsonValue sendPatchRequest(URI uri, String contentType, String body) {
        return _sendPostRequest("PATCH", uri, contentType, body);
    }

    private JsonValue _sendGetRequest(String method, URI uri) {
        return _sendRequest(method, uri, null, null);
    }

    private JsonValue _sendPostRequest(String method, URI uri, String contentType, String body) {
        return _sendRequest(method, uri, contentType, body);
    }

    /**
     * The method must match one of the names below exactly, case included; any other name throws
     * before anything is sent. Bodies are turned into bytes, and replies read, in UTF-8.
     */
    private JsonValue _sendRequest(String method, URI uri, String contentType, String body) {
        HttpRequestBase request = null;

        if (method.equals("GET")) {
            request = new HttpGet(uri);
        } else if (method.equals("DELETE")) {
            request = new HttpDelete(uri);
        } else if (method.equals("QUERY")) {
            request = new HttpGet(uri);
        } else if (method.equals("POST")) {
            request = new HttpPost(uri);
            // A null body leaves the request with no entity, as when a lead is added to a list
            // with only query parameters.
            if (body != null) {
                ((HttpPost) request).setEntity(new ByteArrayEntity(body
                        .getBytes(StandardCharsets.UTF_8)));
            }
        } else if (method.equals("PUT")) {
            request = new HttpPut(uri);
            if (body != null) {
                ((HttpPut) request).setEntity(new ByteArrayEntity(body
                        .getBytes(StandardCharsets.UTF_8)));
            }
        } else if (method.equals("PATCH")) {
            request = new HttpPatch(uri);
            if (body != null) {
                ((HttpPatch) request).setEntity(new ByteArrayEntity(body
                        .getBytes(StandardCharsets.UTF_8)));
            }
        } else {
            throw new IllegalStateException("Unsupported HTTP method: " + method);
        }

        if (contentType != null)
            request.addHeader("Content-Type", contentType);

        // Signing comes after the verb, body and Content-Type are fixed.
        signer.sign(request);

        try {
            HttpResponse response = httpClient.execute(request);

            // Any 2xx counts as success; a 401 or 500, for example, goes to the else branch and is
            // reported by its reason phrase.
            if (response.getStatusLine().getStatusCode() >= 200
                    && response.getStatusLine().getStatusCode() < 300) {
                // A 204 has no body, so an empty JSON object is returned without reading the
                // entity.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                    return JsonValue.json(JsonValue.object());
                }

                // Only the first Content-Type header is used; with none the type is null and the
                // reply falls through to the generic success case.
                String mediaType =
                        (response.getHeaders("Content-Type") != null
                                && response.getHeaders("Content-Type").length > 0)
                                ? response.getHeaders("Content-Type")[0].getValue()
                                : null;

                // startsWith lets parameters pass, so application/json;charset=UTF-8 still takes
                // the JSON branch; XML replies are not parsed and give an empty object.
                if (mediaType != null && mediaType.startsWith("application/xml")) {
                    return JsonValue.json(JsonValue.object());
                } else if (mediaType != null && mediaType.startsWith("application/json")) {
                    BufferedReader reader =
                            new BufferedReader(new InputStreamReader(response.getEntity()
                                    .getContent(), StandardCharsets.UTF_8));
                    StringBuilder result = new StringBuilder();
                    String line = "";
                    // Lines are joined without their breaks, which keeps JSON intact because line
                    // breaks can only be whitespace between its tokens.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // An empty 2xx JSON body yields null rather than an empty object, so callers
                    // reading fields from the result must allow for it.
                    return (result.toString().length() > 0) ? JsonValue.json(Json.readJson(result
                            .toString())) : null;
                } else {
                    // Assume it was successful
                    return JsonValue.json(JsonValue.object());
                }
            } else {
                // Raised as an IOException so the catch below wraps non-2xx replies and transport
                // errors the same way.
                throw new IOException(response.getStatusLine().getReasonPhrase());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to perform request", e);
        } finally {
            // Runs on every path, including the early returns, so the connection goes back to the
            // client's pool.
            request.releaseConnection();
        }
    }
}
