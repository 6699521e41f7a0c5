/*
 * Builds Apache HttpClient instances that go through an optional proxy and attach an OAuth bearer
 * token to every request. Before each request, an interceptor checks the token stored in the
 * configuration and, if it is missing or more than five minutes old, calls getNewAccessToken. That
 * method posts the client credentials or refresh token to the login URL. It writes the new access
 * token, its issue time and any new refresh token back into the configuration, which is the state
 * both paths share. The token request marks its own context so the interceptor skips it.
 */
package org.braledex.openicf.connectors.salesforce.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.braledex.openicf.connectors.salesforce.SalesforceConfiguration;
import org.braledex.openicf.misc.saascommon.client.OAuthGrantType;
import org.braledex.openicf.misc.saascommon.client.OAuthResponseHandler;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.ConnectionFailedException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.json.JSONException;

/**
 * HTTP client initialisation with OAuth access token handling.
 *
 */
public class HttpClientInit {
    private static final Log logger = Log.getLog(HttpClientInit.class);

    private static final String ISSUED_AT = "issued_at";
    private final SalesforceConfiguration configuration;
    /**
     * Kept instead of a built client, so each getHttpClientInstance call yields a new client with
     * the same connection manager, proxy and interceptor.
     */
    private final HttpClientBuilder clientBuilder;

    /**
     * Constructor for client initialisation.
     * @param configuration Connector Salesforce configuration instance
     */
    public HttpClientInit(final SalesforceConfiguration configuration) {
        this.configuration = configuration;
        clientBuilder = HttpClients.custom().setConnectionManager(configuration.connectionManager());
        HttpHost proxy = null;

        // A proxy URI takes precedence over a separate host and port; with neither set, no route
        // planner is installed.
        if (configuration.getProxyUri() != null) {
            proxy = HttpHost.create(configuration.getProxyUri());
        } else if (configuration.getProxyHost() != null && configuration.getProxyPort() != null) {
            proxy = new HttpHost(configuration.getProxyHost(), configuration.getProxyPort());
        }

        if (proxy != null) {
            final DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            clientBuilder.setRoutePlanner(routePlanner);

            // Proxy credentials are scoped to the proxy host and port only, and the password is
            // decrypted once, at construction.
            if (configuration.getProxyUsername() != null && configuration.getProxyPassword() != null) {
                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(
                        new AuthScope(proxy.getHostName(), proxy.getPort()),
                        new UsernamePasswordCredentials(configuration.getProxyUsername(),
                                SecurityUtil.decrypt(configuration.getProxyPassword())));
                clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            }
        }

        clientBuilder.addInterceptorLast(
                (HttpRequest request, HttpContext context) -> {
                    // The marker attribute set by getNewAccessToken keeps the token request from
                    // starting another renewal and from getting a bearer header.
                    if ((context.getAttribute("oauth-request")) == null) {
                        // 300000 ms is five minutes, measured against System.currentTimeMillis, so
                        // tokenIssued is treated as epoch milliseconds. Example: issued at
                        // 1,000,000 and checked at 1,300,001 gives an age of 300,001, which forces
                        // a renewal.
                        if ((configuration.getAccessToken() == null)
                                || (System.currentTimeMillis() - configuration.getTokenIssued()) > 300000L) {
                            getNewAccessToken();
                        }
                        request.addHeader(new BasicHeader("Authorization", "Bearer " + configuration.getAccessToken()));
                    }
                });
    }

    /**
     * Builds a new HttpClient instance.
     * @return HttpClient instance
     */
    public CloseableHttpClient getHttpClientInstance() {
        return clientBuilder.build();
    }

    /**
     * Synchronized on this instance, so renewals started through it run one at a time.
     */
    private synchronized void getNewAccessToken() {
        logger.info("Renewing access token...");

        // The post goes through the configuration's client. If that client carries the interceptor
        // above, the context marker set below keeps the interceptor from recursing into another
        // renewal.
        final CloseableHttpClient client = configuration.getHttpClient();
        final HttpPost post = new HttpPost(configuration.getLoginUrl());
        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
        post.setHeader("Accept", "application/json");

        final List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("client_id", configuration.getClientId()));
        pairs.add(new BasicNameValuePair("client_secret", SecurityUtil.decrypt(configuration.getClientSecret())));

        // valueOf throws if the configured name is not an OAuthGrantType constant. Any constant
        // without a case falls to default, and the form then carries only the client id and
        // secret.
        switch (OAuthGrantType.valueOf(configuration.getGrantType())) {
            case client_credentials:
                logger.ok("Renewing access token with client credentials...");
                pairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
                break;
            case refresh_token:
                logger.ok("Renewing access token with refresh token...");
                pairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
                pairs.add(new BasicNameValuePair(
                        "refresh_token",
                        SecurityUtil.decrypt(configuration.getRefreshToken())));
                break;

            default:
                break;
        }

        try {
            final HttpClientContext ctx = HttpClientContext.create();
            post.setEntity(new UrlEncodedFormEntity(pairs));
            ctx.setAttribute("oauth-request", true);

            final Map<String, Object> response = client.execute(post, OAuthResponseHandler.INSTANCE, ctx);

            // Both access_token and issued_at are required. A refresh_token is optional and, when
            // present, replaces the stored one.
            if (!response.containsKey("access_token")) {
                logger.error("Failed to obtain access token");
                throw new ConnectorException("Failed to obtain access token");
            }
            if (!response.containsKey(ISSUED_AT)) {
                logger.error("Failed to obtain issued at time");
                throw new ConnectorException("Failed to obtain issued at time");
            }
            if (response.containsKey("refresh_token")) {
                configuration.setRefreshToken(new GuardedString(response.get("refresh_token").toString().toCharArray()));
                logger.info("Refresh token renewed");
            }
            configuration.setAccessToken(response.get("access_token").toString());
            configuration.setTokenIssued(Long.parseLong(response.get(ISSUED_AT).toString()));

            logger.info(
                    "Access token renewed, expires in {0} sec",
                    response.get(ISSUED_AT));
        } catch (ClientProtocolException | UnsupportedEncodingException e) {
            // Protocol and encoding failures become ConnectorException. ClientProtocolException is
            // itself an IOException, so this clause must come before the next one.
            logger.info("Trace: {0}", e.getMessage());
            throw new ConnectorException("Failed to obtain access token ", e);
        } catch (IOException | JSONException e) {
            // All other I/O errors, and JSON that cannot be parsed, are reported as
            // ConnectionFailedException.
            logger.info("Trace: {0}", e.getMessage());
            throw new ConnectionFailedException("Failed to obtain access token ", e);
        }
    }
}
