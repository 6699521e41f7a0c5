/*
 * Builds the Apache HTTP client used by the SaaS connector from a SaaSConfiguration. The
 * constructor sets the connection manager, a TLS context built from the JVM key and trust store
 * properties, hostname checking, compression, timeouts, an optional proxy with credentials, and
 * authentication. For OAUTH a request interceptor fetches a token through getNewAccessToken when
 * the stored one is missing or expired and adds a bearer header; BASIC and TOKEN instead add a
 * fixed Authorization default header. The access token and its expiration live in the
 * configuration object, which the interceptor and the token method both read and write.
 */
package org.braledex.openicf.misc.saascommon.client;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.braledex.openicf.misc.saascommon.SaaSConfiguration;
import org.identityconnectors.common.Base64;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.ConnectionFailedException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;

public class SaaSClientInitializer {
    
    private static final Log logger = Log.getLog(SaaSClientInitializer.class);
    
    /**
     * Configured once in the constructor; every getHttpClientInstance call builds a fresh client
     * from it, all sharing the configured connection manager.
     */
    private final HttpClientBuilder clientBuilder;
    private final SaaSConfiguration configuration;
    private final List<Header> defaultHeaders = new ArrayList<>();
    
    /**
     * configuration is assigned first because getSSLContext, called a few lines below, reads it.
     */
    public SaaSClientInitializer(SaaSConfiguration configuration) {
        this.configuration = configuration;
        this.clientBuilder =
                HttpClients.custom().setConnectionManager(configuration.connectionManager());

        // configure custom SSL context
        this.clientBuilder.setSSLSocketFactory(new SSLConnectionSocketFactory(getSSLContext()));
        
        // Setup hostname verifier
        if (configuration.isDisableHostNameVerifier()) {
            // The no-op verifier accepts any host name on the server certificate; the default one
            // requires the name to match.
            this.clientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        } else {
            this.clientBuilder.setSSLHostnameVerifier(new DefaultHostnameVerifier());
        }
        
        // Do not uncompress if necessary
        if (configuration.isDisableHttpCompression()) {
            clientBuilder.disableContentCompression();
        }

        // The configured timeout is in seconds and the builder expects milliseconds, so 30 becomes
        // 30000 ms for connecting, reading and waiting for a pooled connection alike.
        RequestConfig.Builder requestConfig = RequestConfig.custom()
                .setConnectTimeout(configuration.getConnectionTimeout() * 1000)
                .setSocketTimeout(configuration.getConnectionTimeout() * 1000)
                .setConnectionRequestTimeout(configuration.getConnectionTimeout() * 1000);

        this.clientBuilder.setDefaultRequestConfig(requestConfig.build());        
        
     // check if http proxy is configured
        if (configuration.getHttpProxyHost() != null && configuration.getHttpProxyPort() != null) {   
            // A proxy is used only when both host and port are set; either one alone is ignored.
            HttpHost proxy = new HttpHost(configuration.getHttpProxyHost(), configuration.getHttpProxyPort());
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            this.clientBuilder.setRoutePlanner(routePlanner);         
            // Proxy credentials are added only when both username and password are present, and
            // are scoped to the proxy's host and port so they are not sent to the target.
            if (configuration.getHttpProxyUsername() != null &&
                    configuration.getHttpProxyPassword() != null){
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
                        configuration.getHttpProxyUsername(), 
                        SecurityUtil.decrypt(configuration.getHttpProxyPassword()));
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope(
                        configuration.getHttpProxyHost(), 
                        configuration.getHttpProxyPort()), 
                        creds);   
                this.clientBuilder.setDefaultCredentialsProvider(credsProvider);
            }
        }
        
        // The method name is compared without case; any other value leaves requests with no
        // Authorization header from this class.
        if ("OAUTH".equalsIgnoreCase(configuration.getAuthenticationMethod())){
            // setup interceptor 
            this.clientBuilder.addInterceptorLast((HttpRequest req, HttpContext ctx) -> {
                // The token request sets this context attribute, so it passes through without a
                // bearer header and cannot trigger another renewal.
                if (ctx.getAttribute("oauth-request") == null) {
                    // Expiration is in epoch seconds. The token is renewed once the current second
                    // is past it. The expiration is written after the token, so a fresh expiration
                    // is never read with the old token.
                    if (configuration.getTokenExpiration() == null ||
                            configuration.getTokenExpiration().compareTo(System.currentTimeMillis()/1000L) < 0) {
                        // Several threads may see an expired token here; getNewAccessToken is
                        // synchronized and checks again, so only the first fetches a new one.
                        getNewAccessToken();
                    }  
                    // The header is rebuilt on every request, so a renewed token is picked up at
                    // once.
                    req.addHeader(new BasicHeader("Authorization",
                            "Bearer "+configuration.getAccessToken()));

                }                
            });
        } else if ("BASIC".equalsIgnoreCase(configuration.getAuthenticationMethod())){
            // For login "u" and password "p" the string "u:p" is Base64-encoded to "dTpw", giving
            // the header "Basic dTpw".
            String auth = configuration.getLogin() + ":" + 
                    SecurityUtil.decrypt(configuration.getPassword());
            defaultHeaders.add(new BasicHeader("Authorization", "Basic "+ Base64.encode(auth.getBytes())));
        } else if ("TOKEN".equalsIgnoreCase(configuration.getAuthenticationMethod())){
            // The value is the configured prefix, a space, then the decrypted token, for example
            // "Bearer" plus the token.
            defaultHeaders.add(new BasicHeader("Authorization", 
                    configuration.getAuthorizationTokenPrefix() + " " + 
                            SecurityUtil.decrypt(configuration.getAuthToken())));
        }                
        
        // The list itself is handed over, so headers added later with addDefaultHeader are sent
        // too.
        this.clientBuilder.setDefaultHeaders(defaultHeaders);

    }
    
    /**
     * Put default headers into this method.
     */
    public void setDefaultHeaders() {

    }
    
    /**
     * Adds to the same list handed to the builder in the constructor.
     */
    public void addDefaultHeader(BasicHeader basicHeader){
        this.defaultHeaders.add(basicHeader);
    }
    

    /**
     * Returns fully configured instance of HttpClient.
     *
     * @return HTTP client
     */
    public CloseableHttpClient getHttpClientInstance() {

        // Each call returns a new client that the caller must close; the builder's settings are
        // not changed.
        return clientBuilder.build();

    }

    /**
     * Returns instance of SSL Context.
     *
     * @return ssl context configured with private key and password or trust store and trust store
     *         password, or if self-signed certificates are accepted it will generate SSL context that trusts self-signed certificates
     */
    private SSLContext getSSLContext() {

        SSLContextBuilder sslCB = SSLContextBuilder.create();

        try {
            // With self-signed certificates accepted, the JVM truststore properties are not read
            // at all.
            if (configuration.isAcceptSelfSignedCertificates()) {
                sslCB.loadTrustMaterial(new TrustSelfSignedStrategy());
            } else {
                String trustStore = System.getProperty("javax.net.ssl.trustStore");
                String trustStorePassword =
                        System.getProperty("javax.net.ssl.trustStorePassword");

                // With no truststore property set, no trust material is loaded here; a password is
                // used only when that property is also set.
                if (trustStore != null) {
                    if (trustStorePassword != null) {
                        sslCB.loadTrustMaterial(new File(trustStore),
                                trustStorePassword.toCharArray());
                    } else {
                        sslCB.loadTrustMaterial(new File(trustStore));
                    }
                }
            }

            // setup client certificate
            if (configuration.getClientCertAlias() != null) {
                char[] keyPassword = null;
                char[] keyStorePassword = null;
                String keyStore = System.getProperty("javax.net.ssl.keyStore");
                String keyStorePass =
                        System.getProperty("javax.net.ssl.keyStorePassword");
                
                if (keyStore != null) {
                    if (keyStorePass != null) {
                        // The keystore password also serves as the key password unless a separate
                        // client certificate password is configured, which then overrides the key
                        // password only.
                        keyPassword = keyStorePass.toCharArray();
                        keyStorePassword = keyStorePass.toCharArray();
                    }
                    if (configuration.getClientCertPassword() != null) {
                        keyPassword = 
                                SecurityUtil.decrypt(configuration.getClientCertPassword()).toCharArray();
                    }
                    // The strategy ignores the aliases offered and always picks the configured
                    // one.
                    PrivateKeyStrategy pks = (aliases, socket) -> configuration.getClientCertAlias();
                    sslCB.loadKeyMaterial(new File(keyStore), keyStorePassword,
                            keyPassword, pks);
                }                
            }
            return sslCB.build();
        } catch (UnrecoverableKeyException | CertificateException | IOException |
                NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // Every TLS setup failure is reduced to a ConnectorException with the message only;
            // since this runs in the constructor, the initializer cannot be created.
            logger.warn("TLS problem: {0}", e.getMessage());
            throw new ConnectorException(e.getMessage());
        }
    }
    
    /**
     * Method use provided client credential and retrieve access token for this session.
     */
    private synchronized void getNewAccessToken() {
        // Rechecked under the lock so threads that waited behind a renewal reuse the token it
        // stored instead of fetching again.
        if (configuration.getAccessToken() == null ||
                configuration.getTokenExpiration().compareTo(System.currentTimeMillis()/1000L) < 0) {
            CloseableHttpClient client = configuration.getHttpClientInstance();
            CloseableHttpResponse response = null;

            // The token call is a form-encoded POST that asks for a JSON reply.
            HttpPost post = new HttpPost(configuration.getTokenEndpoint());
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");

            List<NameValuePair> pairs = new ArrayList<>();
            // Client id and secret go either in a Basic header or as form fields, never both.
            if (configuration.isUseBasicAuthForOauthTokenNeg()){
                String auth = configuration.getClientId() + ":" + 
                        SecurityUtil.decrypt(configuration.getClientSecret());
                post.setHeader("Authorization", "Basic "+ Base64.encode(auth.getBytes()));
            }
            else{
                pairs.add(new BasicNameValuePair("client_id", configuration.getClientId()));
                pairs.add(new BasicNameValuePair("client_secret", SecurityUtil.decrypt(configuration.getClientSecret())));
            }
            // Scope is sent only when configured.
            if (configuration.getScope() != null) {
                pairs.add(new BasicNameValuePair("scope", configuration.getScope()));
            }
            // The grant type is lowercased to match the enum constants, so "CLIENT_CREDENTIALS"
            // selects client_credentials; any other name makes valueOf throw.
            switch (OAuthGrantType.valueOf(configuration.getGrantType().toLowerCase())) {
                case client_credentials:
                    logger.info("Renewing access token...");
                    pairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
                    break;
                case refresh_token:
                    logger.info("Renewing access token with refresh token...");
                    pairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
                    pairs.add(new BasicNameValuePair("refresh_token", SecurityUtil.decrypt(configuration.getRefreshToken())));

                    break;
            }
            try {
                HttpClientContext ctx = HttpClientContext.create();
                post.setEntity(new UrlEncodedFormEntity(pairs));
                // This marker is what the OAuth interceptor checks to leave this request alone.
                ctx.setAttribute("oauth-request", true);
                
                response = client.execute(post,ctx);
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 is reported as bad credentials, with the response body
                // in the message when it is not blank, otherwise just the code.
                if (200 != statusCode) {
                    if (response.getEntity() != null) {
                        String error = EntityUtils.toString(response.getEntity());
                        if (StringUtil.isNotBlank(error)) {
                            throw new InvalidCredentialException(
                                    "Retrieve Access Token failed with error: \n" + error);
                        }
                    }
                    throw new InvalidCredentialException("Retrieve Access Token failed with code: " + statusCode); 
                }

                HttpEntity entity = response.getEntity();
                OAuthResponse oauthResponse =
                        SaaSClient.OBJECT_MAPPER.readValue(
                                EntityUtils.toString(entity),
                                OAuthResponse.class);

                // A 200 reply without an access token is still a failure, and the stored token is
                // left unchanged.
                if (oauthResponse.accessToken == null) {
                    logger.error("Failed to obtain access token");
                    throw new ConnectorException("Failed to obtain access token");
                }

                configuration.setAccessToken(oauthResponse.accessToken);

                // Expiration is current epoch seconds plus expires_in, so at second 1000000 with
                // expires_in 3600 it is 1003600.
                if (oauthResponse.expiresIn > 0) {
                    configuration.setTokenExpiration(System.currentTimeMillis() / 1000L + oauthResponse.expiresIn);
                } else {
                    logger.info("Access token 'expires_in' is undefined. Setting 3600 "
                            + "seconds as a default");
                    // Without a positive expires_in the expiration is set 300000 ms, that is 300
                    // seconds, ahead of now.
                    configuration.setTokenExpiration((System.currentTimeMillis() + 300000L) / 1000L);
                }

                logger.info("Access token renewed, expires in {0} sec",
                        oauthResponse.expiresIn);
            } catch (ClientProtocolException ex) {
                logger.info("{0}",ex.getMessage());
                throw new ConnectorException(ex);
            } catch (IOException ex) {
                logger.info("{0}",ex.getMessage());
                throw new ConnectionFailedException(ex);
            } finally {
               // The response is closed on every path, including the thrown credential errors; a
               // failure to close is only logged.
               try {
                  if(response != null)
                     response.close();
               } catch (IOException e) {
                  logger.info("Can't close HttpResponse");
               }
            }
        }
    }
}
