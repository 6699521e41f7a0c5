/*
 * Holds the settings for a SaaS connector along with the runtime state built from them: a lazily
 * created HTTP client, a pooling connection manager, an OAuth access token with its expiry, and a
 * schema. The framework fills the annotated properties through the setters. validate() then checks
 * that the fields needed by the chosen authentication method (BASIC, OAUTH or TOKEN) are present.
 * The HTTP client and the connection manager are each built at most once, under a lock on this
 * object, and then shared by every caller. release() closes the client and shuts down the manager
 * when the stateful configuration is disposed of.
 */
package org.braledex.openicf.misc.saascommon;

import java.io.IOException;

import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.braledex.openicf.misc.saascommon.client.OAuthGrantType;
import org.braledex.openicf.misc.saascommon.client.SaaSClientInitializer;
import org.identityconnectors.common.Assertions;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationClass;
import org.identityconnectors.framework.spi.ConfigurationProperty;
import org.identityconnectors.framework.spi.StatefulConfiguration;

/**
 * skipUnsupported keeps the framework from treating the httpClient property, whose type it cannot
 * carry, as a setting. The ignore list drops the token, its expiry and the schema, which are
 * runtime state rather than configuration.
 */
@ConfigurationClass(skipUnsupported = true, ignore = { "accessToken", "tokenExpiration","schema"})
public class SaaSConfiguration extends AbstractConfiguration implements StatefulConfiguration {

    private String serviceUri = null;
    private String login = null;
    private GuardedString password = null;
    // Defaults to OAUTH, so validate() demands clientId, clientSecret, tokenEndpoint and grantType
    // unless another method is set.
    private String authenticationMethod = "OAUTH";
    private boolean acceptSelfSignedCertificates = false;
    private boolean disableHostNameVerifier = false;
    private boolean disableHttpCompression = false;
    private String clientCertAlias = null;
    private GuardedString clientCertPassword = null;
    // Used both as the pool's total cap and as its per-route cap; validate() rejects zero or
    // negative values.
    private Integer maximumConnections = 10;
    private int connectionTimeout = 30;
    private String httpProxyHost = null;
    private Integer httpProxyPort = null;
    private String httpProxyUsername = null;
    private GuardedString httpProxyPassword = null;
    private String tokenEndpoint = null;
    private String clientId = null;
    private GuardedString clientSecret = null;
    private GuardedString authToken = null;
    private GuardedString refreshToken = null;
    private String grantType = null;
    private String scope = null;
    private String authorizationTokenPrefix = "Bearer";
    private boolean useBasicAuthForOauthTokenNeg = true;
    // volatile so that the double-checked creation in getHttpClientInstance publishes a fully
    // built client to other threads.
    private volatile CloseableHttpClient httpClient = null;
    // The access token and its expiry are volatile, so a value written by one thread is seen by
    // every other thread sharing this configuration.
    private volatile String accessToken = null;
    private volatile Long tokenExpiration = null;
    // Created lazily by connectionManager() and shut down by release().
    private HttpClientConnectionManager conManager = null;
    // Excluded from the exposed properties by the class annotation, so it is only set from code.
    private Schema schema;

    /**
     *
     * @return get serviceUri
     */
    @ConfigurationProperty(order = 1,
            displayMessageKey = "serviceUri.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "serviceUri.help",
            required = true)
    public String getServiceUri() {
        return serviceUri;
    }

    public void setServiceUri(String serviceUri) {
        this.serviceUri = serviceUri;
    }

    /**
     *
     * @return login name
     */
    @ConfigurationProperty(order = 2,
            displayMessageKey = "login.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "login.help",
            required = true)
    public String getLogin() {
        return login;
    }

    // validate() checks login and password only under BASIC, and it reports a blank login under
    // the name user.
    public void setLogin(String login) {
        this.login = login;
    }

    /**
     *
     * @return login password
     */
    @ConfigurationProperty(order = 3,
            displayMessageKey = "password.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "password.help",
            confidential = true)
    public GuardedString getPassword() {
        return password;
    }

    public void setPassword(GuardedString password) {
        this.password = password;
    }

    /**
     *
     * @return get authenticationMethod
     */
    @ConfigurationProperty(order = 4,
            displayMessageKey = "authenticationMethod.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "authenticationMethod.help",
            required = true)
    public String getAuthenticationMethod() {
        return authenticationMethod;
    }

    // Matched case-insensitively in validate() against BASIC, OAUTH and TOKEN; any other value
    // fails validation.
    public void setAuthenticationMethod(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    /**
     *
     * @return get tokenEndpoint
     */
    @ConfigurationProperty(order = 5,
            displayMessageKey = "tokenEndpoint.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "tokenEndpoint.help",
            required = false)
    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    // Not marked required for the framework, yet validate() insists on it under OAUTH.
    public void setTokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    /**
     *
     * @return get clientId
     */
    @ConfigurationProperty(order = 6,
            displayMessageKey = "clientId.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "clientId.help",
            required = true)
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     *
     * @return get clientSecret
     */
    @ConfigurationProperty(order = 7,
            displayMessageKey = "clientSecret.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "clientSecret.help",
            confidential = true)
    public GuardedString getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(GuardedString clientSecret) {
        this.clientSecret = clientSecret;
    }

    /**
     *
     * @return get authToken
     */
    @ConfigurationProperty(order = 8,
            displayMessageKey = "authToken.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "authToken.help",
            confidential = true)
    public GuardedString getAuthToken() {
        return authToken;
    }

    // Checked, for presence only, when authenticationMethod is TOKEN.
    public void setAuthToken(GuardedString authToken) {
        this.authToken = authToken;
    }

    /**
     *
     * @return get acceptSelfSignedCertificates
     */
    @ConfigurationProperty(order = 9,
            displayMessageKey = "acceptSelfSignedCertificates.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "acceptSelfSignedCertificates.help",
            required = true)
    public boolean isAcceptSelfSignedCertificates() {
        return acceptSelfSignedCertificates;
    }

    public void setAcceptSelfSignedCertificates(boolean acceptSelfSignedCertificates) {
        this.acceptSelfSignedCertificates = acceptSelfSignedCertificates;
    }

    /**
     *
     * @return get disableHostNameVerifier
     */
    @ConfigurationProperty(order = 10,
            displayMessageKey = "disableHostNameVerifier.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "disableHostNameVerifier.help",
            required = true)
    public boolean isDisableHostNameVerifier() {
        return disableHostNameVerifier;
    }

    public void setDisableHostNameVerifier(boolean disableHostNameVerifier) {
        this.disableHostNameVerifier = disableHostNameVerifier;
    }

    /**
     *
     * @return get disableHttpCompression
     */
    @ConfigurationProperty(order = 11,
            displayMessageKey = "disableHttpCompression.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "disableHttpCompression.help",
            required = true)
    public boolean isDisableHttpCompression() {
        return disableHttpCompression;
    }

    public void setDisableHttpCompression(boolean disableHttpCompression) {
        this.disableHttpCompression = disableHttpCompression;
    }

    /**
     *
     * @return get clientCertAlias
     */
    @ConfigurationProperty(order = 12,
            displayMessageKey = "clientCertAlias.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "clientCertAlias.help",
            required = true)
    public String getClientCertAlias() {
        return clientCertAlias;
    }

    public void setClientCertAlias(String clientCertAlias) {
        this.clientCertAlias = clientCertAlias;
    }

    /**
     *
     * @return get clientCertPassword
     */
    @ConfigurationProperty(order = 13,
            displayMessageKey = "clientCertPassword.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "clientCertPassword.help",
            required = true,
            confidential = true)
    public GuardedString getClientCertPassword() {
        return clientCertPassword;
    }

    public void setClientCertPassword(GuardedString clientCertPassword) {
        this.clientCertPassword = clientCertPassword;
    }

    /**
     *
     * @return get maximumConnections
     */
    @ConfigurationProperty(order = 14,
            displayMessageKey = "maximumConnections.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "maximumConnections.help",
            required = true)
    public Integer getMaximumConnections() {
        return maximumConnections;
    }

    // Takes effect only if set before the first connectionManager() call, because the pool is
    // sized once when it is created.
    public void setMaximumConnections(Integer maximumConnections) {
        this.maximumConnections = maximumConnections;
    }

    /**
     *
     * @return get the proxy HTTP server host
     */
    @ConfigurationProperty(order = 15,
            displayMessageKey = "httpProxyHost.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "httpProxyHost.help",
            required = true)
    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public void setHttpProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
    }

    /**
     *
     * @return get the proxy HTTP server port
     */
    @ConfigurationProperty(order = 16,
            displayMessageKey = "httpProxyPort.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "httpProxyPort.help",
            required = true)
    public Integer getHttpProxyPort() {
        return httpProxyPort;
    }

    // validate() checks the port only when httpProxyHost is non-null.
    public void setHttpProxyPort(Integer httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    /**
     *
     * @return get the username to login to the proxy server
     */
    @ConfigurationProperty(order = 17,
            displayMessageKey = "httpProxyUsername.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "httpProxyUsername.help",
            required = true)
    public String getHttpProxyUsername() {
        return httpProxyUsername;
    }

    public void setHttpProxyUsername(String httpProxyUsername) {
        this.httpProxyUsername = httpProxyUsername;
    }

    /**
     *
     * @return get the password for the proxy username to login to proxy
     */
    @ConfigurationProperty(order = 18,
            displayMessageKey = "httpProxyPassword.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "httpProxyPassword.help",
            required = true,
            confidential = true)
    public GuardedString getHttpProxyPassword() {
        return httpProxyPassword;
    }

    public void setHttpProxyPassword(GuardedString httpProxyPassword) {
        this.httpProxyPassword = httpProxyPassword;
    }

    /**
     *
     * @return get the connectionTimeout
     */
    @ConfigurationProperty(order = 19,
            displayMessageKey = "connectionTimeout.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "connectionTimeout.help")
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     *
     * @return get refreshToken
     */
    @ConfigurationProperty(order = 20,
            displayMessageKey = "refreshToken.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "refreshToken.help")
    public GuardedString getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(GuardedString refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     *
     * @return get grantType
     */
    @ConfigurationProperty(order = 21,
            displayMessageKey = "grantType.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "grantType.help")
    public String getGrantType() {
        return grantType;
    }

    // validate() lowercases this before the enum lookup, so CLIENT_CREDENTIALS and
    // client_credentials are both accepted; refresh_token additionally needs refreshToken.
    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    /**
     *
     * @return get scope
     */
    @ConfigurationProperty(order = 22,
            displayMessageKey = "scope.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "scope.help")
    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     *
     * @return get authorizationTokenPrefix
     */
    @ConfigurationProperty(order = 23,
            displayMessageKey = "authorizationTokenPrefix.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "authorizationTokenPrefix.help")
    public String getAuthorizationTokenPrefix() {
        return authorizationTokenPrefix;
    }

    public void setAuthorizationTokenPrefix(String authorizationTokenPrefix) {
        this.authorizationTokenPrefix = authorizationTokenPrefix;
    }

    /**
     *
     * @return get useBasicAuthForOauthTokenNeg
     */
    @ConfigurationProperty(order = 24,
            displayMessageKey = "useBasicAuthForOauthTokenNeg.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "useBasicAuthForOauthTokenNeg.help",
            required = true)
    public boolean isUseBasicAuthForOauthTokenNeg() {
        return useBasicAuthForOauthTokenNeg;
    }

    public void setUseBasicAuthForOauthTokenNeg(boolean useBasicAuthForOauthTokenNeg) {
        this.useBasicAuthForOauthTokenNeg = useBasicAuthForOauthTokenNeg;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        if (this.schema == null) {
            synchronized (this)  {
                if (this.schema== null) {
                    this.schema = schema;
                }
            }
        }

        this.schema = schema;
    }

   // On the first call this hands this configuration to SaaSClientInitializer to build the client.
   // The field is checked again inside the lock so that concurrent first callers build only one
   // client, and later calls return it without locking.
   public CloseableHttpClient getHttpClientInstance() {
        if (httpClient == null) {
            synchronized (this) {
                if (httpClient == null) {
                    SaaSClientInitializer clientInitializer = new SaaSClientInitializer(this);
                    httpClient = clientInitializer.getHttpClientInstance();
                }
            }
        }
        return httpClient;

    }

    // Returns the client as it stands, which is null until getHttpClientInstance() or
    // setHttpClient() has set it.
    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    // A client set here is returned by getHttpClientInstance() as is, and no new one is built.
    public void setHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    // Uses the same once-only creation as the HTTP client, guarded by the lock on this object.
    public HttpClientConnectionManager connectionManager() {
        if (conManager == null) {
            synchronized (this) {
                if (conManager == null) {
                    conManager = getClientManager();
                }
            }
        }
        return conManager;
    }

    private HttpClientConnectionManager getClientManager() {
        // Both the pool total and each route are capped at maximumConnections. With the default of
        // 10, no more than 10 connections are open in all, and a single host route may use all 10.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setDefaultMaxPerRoute(maximumConnections);
        cm.setMaxTotal(maximumConnections);
        return cm;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Long getTokenExpiration() {
        return tokenExpiration;
    }

    public void setTokenExpiration(Long tokenExpiration) {
        this.tokenExpiration = tokenExpiration;
    }

    // Throws on the first failed check, so each call reports only one problem; serviceUri is
    // needed whatever the method.
    public void validate() {
        Assertions.blankCheck(serviceUri, "serviceUri");
        // Method names match case-insensitively, so basic, Oauth and TOKEN are all accepted.
        if ("BASIC".equalsIgnoreCase(authenticationMethod)) {
            Assertions.blankCheck(login, "user");
            Assertions.nullCheck(password, "password");
        } else if ("OAUTH".equalsIgnoreCase(authenticationMethod)) {
            Assertions.blankCheck(clientId, "clientId");
            Assertions.nullCheck(clientSecret, "clientSecret");
            Assertions.blankCheck(tokenEndpoint, "tokenEndpoint");
            // grantType must be non-blank here because it is lowercased just below.
            Assertions.blankCheck(grantType, "grantType");
            try {
            // valueOf throws IllegalArgumentException for a lowercased name with no matching
            // constant, and the catch turns that into a message naming the two accepted grant
            // types.
            switch (OAuthGrantType.valueOf(grantType.toLowerCase())) {
                case client_credentials:
                    break;
                // refresh_token is the only grant type handled here that also needs a stored
                // refresh token.
                case refresh_token:
                    Assertions.nullCheck(refreshToken, "refreshToken");
                    break;
            }
        } catch (IllegalArgumentException e){
            throw new IllegalArgumentException("grantType must be either client_credentials or refresh_token");
        }


        } else if ("TOKEN".equalsIgnoreCase(authenticationMethod)) {
            Assertions.nullCheck(authToken, "authToken");
        } else
            throw new IllegalArgumentException("authenticationMethod must be either BASIC, OAUTH or TOKEN");

        // validate HTTP proxy port is set
        if (httpProxyHost != null && (httpProxyPort == null || httpProxyPort < 0 || httpProxyPort > 65535)) {
            // Reached when a proxy host is set and the port is missing or outside 0 through 65535
            // inclusive; with no host the port is never checked.
            throw new IllegalArgumentException("HTTP proxy port must be > 0 and < 65535");
        }

        // Runs after the authentication checks, so an authentication error is reported before a
        // bad pool size.
        if (maximumConnections <= 0) {
            throw new IllegalArgumentException("maximumConnections must be > 0 ");
        }

    }


    // The client is closed before the manager is shut down. An IOException from closing is
    // swallowed so that the shutdown still happens.
    public void release() {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                // ignore
            }
        }
        if (conManager != null) {
            conManager.shutdown();
        }

    }
}
