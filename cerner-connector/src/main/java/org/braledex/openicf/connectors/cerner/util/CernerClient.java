/*
 * Builds the Apache HttpClient used for every API call, once per instance. Every request it sends
 * carries JSON Content-Type and Accept headers and a bearer Authorization header by default. The
 * constructor requires a bearer token in the configuration and takes the configuration's pooled
 * connection manager and timeout. It adds a proxy route, and proxy credentials, only when those
 * settings are present. getInstance then hands out that one client, and no other state is kept.
 */
package org.braledex.openicf.connectors.cerner.util;

import static org.braledex.openicf.connectors.cerner.util.CernerConstants.APPLICATION_JSON;
import static org.braledex.openicf.connectors.cerner.util.CernerConstants.BEARER_TOKEN_TYPE;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.braledex.openicf.connectors.cerner.CernerConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;

/**
 * HTTP client configured for the Cerner API.
 *
 */
public class CernerClient {
    
    private static final Log logger = Log.getLog(CernerClient.class);
    /**
     * Built in the constructor and never replaced, so every caller of getInstance shares one
     * client and its connection pool.
     */
    private final CloseableHttpClient closableHttpClient;

    /**
     * Fails before building anything when no bearer token is configured. Otherwise every option
     * goes onto one builder, and build runs last, after the default headers are set.
     */
    public CernerClient(CernerConfiguration configuration) {
        List<Header> headers = new ArrayList<>();
        // Both headers go on every request, including GET and DELETE, which carry no body.
        headers.add(new BasicHeader(HTTP.CONTENT_TYPE, APPLICATION_JSON));
        headers.add(new BasicHeader(HttpHeaders.ACCEPT, APPLICATION_JSON));
        if(configuration.getBearerToken()!=null) { 
            // The prefix already ends in a space, so a decrypted token abc becomes the header
            // value Bearer abc.
            BasicHeader header = new BasicHeader("Authorization", BEARER_TOKEN_TYPE.concat(SecurityUtil.decrypt(configuration.getBearerToken())));
            // Only the header name is logged; the decrypted value is not written to the log.
            logger.ok("Authorization header: {0}", header.getName());
            headers.add(header);
            // The connection manager comes from the configuration, so pooling limits are decided
            // there, not here.
            HttpClientBuilder clientBuilder = HttpClients.custom().setConnectionManager(configuration.connectionManager());
            // The configured timeout is in seconds and is multiplied by 1000 for the millisecond
            // fields. A value of 30 gives 30000 ms each for connecting, for waiting on socket data
            // and for leasing a pooled connection.
            RequestConfig.Builder requestConfig = RequestConfig.custom().setConnectTimeout(configuration.getConnectionTimeout() * 1000).setSocketTimeout(configuration.getConnectionTimeout() * 1000).setConnectionRequestTimeout(configuration.getConnectionTimeout() * 1000);
            clientBuilder.setDefaultRequestConfig(requestConfig.build());
            // A proxy is used only when both host and port are set; a host without a port leaves
            // connections direct.
            if (configuration.getHttpProxyHost() != null && configuration.getHttpProxyPort() != null) {
                HttpHost proxy = new HttpHost(configuration.getHttpProxyHost(), configuration.getHttpProxyPort());
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
                clientBuilder.setRoutePlanner(routePlanner);
                // Proxy authentication needs both username and password. The credentials are
                // scoped to the proxy's host and port.
                if (configuration.getHttpProxyUsername() != null && configuration.getHttpProxyPassword() != null) {
                    UsernamePasswordCredentials creds = new UsernamePasswordCredentials(configuration.getHttpProxyUsername(), SecurityUtil.decrypt(configuration.getHttpProxyPassword()));
                    CredentialsProvider credsProvider = new BasicCredentialsProvider();
                    credsProvider.setCredentials(new AuthScope(configuration.getHttpProxyHost(), configuration.getHttpProxyPort()), creds);
                    clientBuilder.setDefaultCredentialsProvider(credsProvider);
                }
            }
            // Must come before build, which fixes the builder's settings into the client.
            clientBuilder.setDefaultHeaders(headers);
            closableHttpClient = clientBuilder.build();
        } else {
             // A null token rejects the whole configuration with the message key
             // ex.invalidCredentials, and no client is created.
             throw new InvalidCredentialException("ex.invalidCredentials");
        }
    }
    
    /**
     * Returns the configured httpClient.
     *
     * @return httpClient CloseableHttpClient
     */
    public CloseableHttpClient getInstance() {

        // Returns the same client on every call, so closing it affects every holder.
        return closableHttpClient;
    }
}
