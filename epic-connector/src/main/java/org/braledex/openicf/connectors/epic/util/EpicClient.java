/*
 * Builds Apache HttpClient instances for Epic API calls from the connector configuration. Each
 * client gets timeouts, an optional proxy with optional credentials, and default JSON and
 * bearer-token headers. The constructor first makes sure the configuration holds an unexpired
 * OAuth access token, fetching a new one through a separate token request when needed. Only then
 * does it fix that token into the default headers. The token and its expiry are written back into
 * the shared configuration, while clients built here keep sending the token that was current when
 * this object was constructed.
 */
package org.braledex.openicf.connectors.epic.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.braledex.openicf.connectors.epic.EpicConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;

/**
 * This class Handle http client configuration for epic Api calls
 */
public class EpicClient {


    /**
     * Configured once in the constructor and reused by every getHttpClientInstance call.
     */
    private final HttpClientBuilder clientBuilder;
    /**
     * Shared configuration holding the access token and its expiry in epoch seconds;
     * obtainAccessToken updates both in place.
     */
    private EpicConfiguration configuration;
    private static Log log = Log.getLog(EpicClient.class);
    private static ObjectMapper objectMapper = new ObjectMapper();

    public EpicClient(EpicConfiguration config)
    {
        this.configuration = config;


        clientBuilder = HttpClients.custom()
                .setConnectionManager(config.connectionManager());

        // The configured timeout is in seconds and is turned into milliseconds for the connect,
        // socket and connection-request timeouts, so a value of 30 gives 30000 ms for each.
        RequestConfig.Builder requestConfig = RequestConfig.custom()
                .setConnectTimeout(config.getConnectionTimeout() * 1000)
                .setSocketTimeout(config.getConnectionTimeout() * 1000)
                .setConnectionRequestTimeout(config.getConnectionTimeout() * 1000);

        // The proxy is used only when both host and port are set; proxy credentials are added only
        // when username and password are also both set, and are scoped to that proxy host and
        // port.
        if (config.getHttpProxyHost() != null && config.getHttpProxyPort() != null) {
            final HttpHost proxy = new HttpHost(config.getHttpProxyHost(), config.getHttpProxyPort());
            final DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            clientBuilder.setRoutePlanner(routePlanner);
            if (config.getHttpProxyUsername() != null && config.getHttpProxyPassword() != null) {
                final UsernamePasswordCredentials creds = new UsernamePasswordCredentials(config.getHttpProxyUsername(),
                        SecurityUtil.decrypt(config.getHttpProxyPassword()));
                final CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope(config.getHttpProxyHost(), config.getHttpProxyPort()), creds);
                clientBuilder.setDefaultCredentialsProvider(credsProvider);
            }
        }
        clientBuilder.setDefaultRequestConfig(requestConfig.build());

        // Must run before the headers below, since the Authorization header reads the token this
        // call may have just stored in the configuration.
        obtainAccessToken(config);

        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Content-Type","application/json"));
        // The token is decrypted and fixed into the default headers here, so clients built from
        // this builder keep this value even after the configuration's token changes.
        headers.add(new BasicHeader("Authorization","Bearer "+ SecurityUtil.decrypt(configuration.getAccessToken())));
        clientBuilder.setDefaultHeaders(headers);

    }


    /**
     * Get HttpClientInstance
     * @return CloseableHttpClient
     */
    public CloseableHttpClient getHttpClientInstance()
    {
        // Each call builds a new client from the same builder, so all of them share these settings
        // and the connection manager taken from the configuration.
        return clientBuilder.build();
    }

    /**
     * This method generate access token for API Calls
     * @param config configuration holding the client id, private key and current token
     */
    private void obtainAccessToken(EpicConfiguration config) {
        // A new token is fetched when none is stored or when the stored expiry, in epoch seconds,
        // is already in the past; otherwise the method does nothing.
        if(config.getAccessToken()==null ||
                config.getTokenValidity().compareTo(System.currentTimeMillis()/1000) < 0) {
            log.info("Generating Access Token...");
            Map<String,Object> responseMap = new HashMap<>();
            HttpPost post = null;
            CloseableHttpResponse response = null;
            CloseableHttpClient client = null;
            try {
                // Taken before the request, so the computed expiry counts from before the round
                // trip and errs on the early side.
                Long currentTime = System.currentTimeMillis()/1000;

                List<Header> headers = new ArrayList<>();
                headers.add(new BasicHeader("Content-Type","application/x-www-form-urlencoded"));
                headers.add(new BasicHeader("Accept","application/json"));

                // A fresh local builder with only these two headers, so the proxy, timeouts and
                // connection manager of the main builder do not apply to the token request.
                HttpClientBuilder clientBuilder = HttpClients.custom();
                clientBuilder.setDefaultHeaders(headers);
                client = clientBuilder.build();

                List<NameValuePair> form = new ArrayList<>();
                form.add(new BasicNameValuePair("grant_type", "client_credentials"));
                form.add(new BasicNameValuePair("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
                // The form asks for a client-credentials grant authenticated by a signed JWT built
                // from the client id and private key.
                form.add(new BasicNameValuePair("client_assertion",EpicUtility.generateSignedJwtToken(config.getClientId(),config.getPrivateKey(),configuration)));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, Consts.UTF_8);

                // The endpoint is joined directly to the path, so it must end with a slash for the
                // path to form its own segment.
                post = new HttpPost(configuration.getRestEndpoint() + "oauth2/token");
                post.setEntity(entity);

                response = client.execute(post);

                int responseCode = response.getStatusLine().getStatusCode();


                // Any status other than 200 raises here, but the catch below turns that into an
                // InvalidCredentialException carrying the message.
                if(responseCode != 200) {

                    String errorResponse = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    log.error("Unable to obtain access token from Epic - Bad Request: {0}", errorResponse);
                    throw new ConnectorException(configuration.getMessage("ex.operationFailed", errorResponse));
                } else if(response.getEntity() != null) {
                    // Reached only for a 200 reply with a body; a 200 reply without an entity
                    // leaves the stored token and expiry as they were.
                    String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

                    responseMap = objectMapper.readValue(responseBody, new TypeReference<Map<String, Object>>(){});
                    if(responseMap.get("access_token")==null)
                    {
                        log.error("Unable to obtain access token from Epic: {0}",responseBody);
                        throw new InvalidCredentialException(configuration.getMessage("ex.operationFailed",
                                responseBody));
                    }
                    configuration.setAccessToken(new GuardedString(responseMap.get("access_token").toString().toCharArray()));
                    // Expiry is the start time plus expires_in seconds, for example 1000 + 3600 =
                    // 4600; a missing or non-numeric expires_in fails here and surfaces through
                    // the catch below.
                    configuration.setTokenValidity(currentTime + Long.parseLong(responseMap.get("expires_in").toString()));

                }
            } catch (Exception ex) {
                // Every failure inside the try, including the exceptions thrown above, reaches the
                // caller as InvalidCredentialException.
                log.error("Unable to obtain access token from Epic: {0}", EpicUtility.getErrorTrace(ex));
                throw new InvalidCredentialException(configuration.getMessage("ex.operationFailed",ex.getLocalizedMessage()));
            } finally {
                // The connection is released before the response and the one-off client are
                // closed. A close failure replaces any exception already in flight.
                if (post != null) {
                    post.releaseConnection();
                }
                if (response != null || client != null) {
                    try {
                        if (response != null) {
                            response.close();
                        }
                        if (client != null) {
                            client.close();
                        }
                    } catch (IOException ex) {
                        log.error("Failed to close the resource CloseableResponse: {0}", EpicUtility.getErrorTrace(ex));
                        throw new ConnectorException(configuration.getMessage("ex.io", ex.getLocalizedMessage()));
                    }
                }
            }
        }
    }
}
