package org.braledex.openicf.connectors.cerner;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.braledex.openicf.connectors.cerner.util.CernerClient;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.ConfigurationException;
import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationProperty;
import org.identityconnectors.framework.spi.StatefulConfiguration;

/**
 * Configuration class for the Cerner Connector
 *
 */
public class CernerConfiguration extends AbstractConfiguration implements StatefulConfiguration {

    private static final Log logger = Log.getLog(CernerConfiguration.class);

    /**
     * Bearer token, kept as a guarded string.
     */
    private GuardedString bearerToken;

    /**
     * tenant id for the client request
     */
    private String tenant = "playground";

    /**
     * Region
     */
    private String region = "us-1";

    /**
     * Maximum HTTP connections.
     */
    private Integer maxConnections = 10;

    /**
     * Connection timeout.
     */
    private Integer connectionTimeout = 300;

    /**
     * HTTP Proxy.
     */
    private String httpProxyHost = null;

    private Integer httpProxyPort = null;

    private String httpProxyUsername = null;

    private GuardedString httpProxyPassword = null;

    /**
     * HTTP client connection manager
     */
    private volatile HttpClientConnectionManager conManager = null;

    /**
     * HTTP client initializer
     */
    private CernerClient clientInitializer = null;

    /**
     * HTTP client
     */
    private volatile CloseableHttpClient httpClient = null;

    /**
     * Sets Bearer token
     *
     * @param bearerToken
     */
    public void setBearerToken(final GuardedString bearerToken) {
        this.bearerToken = bearerToken;
    }

    /**
     * Gets Bearer token value
     */
    @ConfigurationProperty(order = 1, required = true,
            displayMessageKey = "bearerToken.display",
            helpMessageKey = "bearerToken.help",
            confidential = true)
    public GuardedString getBearerToken() {
        return this.bearerToken;
    }

    /**
     * Sets tenant id for the client request. Default is "playground".
     *
     * @param tenant
     */
    public void setTenant(final String tenant) {
        this.tenant = tenant;
    }

    /**
     * Gets tenant id for the client request
     */
    @ConfigurationProperty(order = 2,
            displayMessageKey = "tenant.display",
            helpMessageKey = "tenant.help")
    public String getTenant() {
        return this.tenant;
    }

    /**
     * Sets region
     */
    public void setRegion(final String region) {
        this.region = region;
    }

    /**
     * Gets region
     */
    @ConfigurationProperty(order = 3,
            displayMessageKey = "region.display",
            helpMessageKey = "region.help")
    public String getRegion() {
        return this.region;
    }

    /**
     * Sets the maximum HTTP connections value. Default is 10.
     *
     * @param maximumConnections
     */
    public void setMaximumConnections(final Integer maximumConnections) {
        this.maxConnections = maximumConnections;
    }

    /**
     * Gets the maximum HTTP connections value.
     */
    @ConfigurationProperty(order = 4,
            displayMessageKey = "maxConnections.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "maxConnections.help")
    public Integer getMaximumConnections() {
        return this.maxConnections;
    }

    /**
     * Sets the connection timeout value. Default is 300.
     *
     * @param connectionTimeout
     */
    public void setConnectionTimeout(final Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Gets the connection timeout value.
     */
    @ConfigurationProperty(order = 5,
            displayMessageKey = "connectionTimeout.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "connectionTimeout.help")
    public Integer getConnectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * Sets the HTTP Proxy Host value.
     *
     * @param httpProxyHost
     */
    public void setHttpProxyHost(final String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
    }

    /**
     * Gets HTTP Proxy Host value.
     */
    @ConfigurationProperty(order = 6,
            displayMessageKey = "httpProxyHost.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "httpProxyHost.help",
            required = true)
    public String getHttpProxyHost() {
        return this.httpProxyHost;
    }

    /**
     * Sets HTTP Proxy Port value.
     *
     * @param httpProxyPort
     */
    public void setHttpProxyPort(final Integer httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    /**
     * Gets HTTP Proxy Port value
     */
    @ConfigurationProperty(order = 7,
            displayMessageKey = "httpProxyPort.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "httpProxyPort.help",
            required = true)
    public Integer getHttpProxyPort() {
        return this.httpProxyPort;
    }

    /**
     * Sets HTTP Proxy Username value.
     *
     * @param httpProxyUsername
     */
    public void setHttpProxyUsername(final String httpProxyUsername) {
        this.httpProxyUsername = httpProxyUsername;
    }

    /**
     * Gets HTTP Proxy Username value
     */
    @ConfigurationProperty(order = 8,
            displayMessageKey = "httpProxyUsername.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "httpProxyUsername.help",
            required = true)
    public String getHttpProxyUsername() {
        return this.httpProxyUsername;
    }

    /**
     * Sets HTTP Proxy Password value.
     *
     * @param httpProxyPassword
     */
    public void setHttpProxyPassword(final GuardedString httpProxyPassword) {
        this.httpProxyPassword = httpProxyPassword;
    }

    /**
     * Gets HTTP Proxy Password value
     */
    @ConfigurationProperty(order = 9,
            displayMessageKey = "httpProxyPassword.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "httpProxyPassword.help",
            required = true,
            confidential = true)
    public GuardedString getHttpProxyPassword() {
        return this.httpProxyPassword;
    }

    /**
     * Gets HTTP client instance
     *
     * @return the lazily created shared instance of HTTP client
     */
    public CloseableHttpClient getHttpClient() {
        // Created at most once per configuration. The unlocked check skips the lock once the
        // client exists, and the second check inside the lock stops two racing threads from each
        // building a client.
        if (null == httpClient) {
            synchronized (this) {
                if (null == httpClient) {
                    // The initializer is built from this whole configuration and is kept next to
                    // the client it produced.
                    clientInitializer = new CernerClient(this);
                    httpClient = clientInitializer.getInstance();
                }
            }
        }
        return httpClient;
    }

    /**
     * Gets an HTTP client connection manager configuration object.
     *
     * @return the lazily created shared instance of HTTP client connection manager
     */
    public HttpClientConnectionManager connectionManager() {
        // Same once-only lazy creation as the HTTP client, so every caller shares one connection
        // pool.
        if (null == conManager) {
            synchronized (this) {
                if (null == conManager) {
                    conManager = getClientManager();
                }
            }
        }
        return conManager;
    }

    /**
     * Gets the connection manager for the HTTP Client instance.
     *
     * @return HTTP client connection manager object
     */
    private HttpClientConnectionManager getClientManager() {
        // Per-route and total limits are both set to maxConnections, so a single host may use the
        // whole pool. With the default of 10, at most 10 connections are open overall.
        // maxConnections must be non-null here because it is unboxed, and validate replaces a null
        // with 10.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setDefaultMaxPerRoute(maxConnections);
        connectionManager.setMaxTotal(maxConnections);
        return connectionManager;
    }

    /**
     * Validates the configuration parameters for the connector startup.
     * A missing bearer token throws an exception; tenant, region,
     * maximum connections and connection timeout fall back to default
     * values if missing.
     */
    @Override
    public void validate() {
        logger.ok("Cerner connector config parameters validation starts...");
        final Set<String> invalidFields = new HashSet<>();
        // A blank token is only recorded here. The exception is thrown after the defaults below
        // are filled in, so a failed validation still leaves them set.
        if (StringUtil.isBlank(SecurityUtil.decrypt(getBearerToken()))) {
            invalidFields.add("Bearer_Token");
        }
        // Only null falls back to a default, and an empty string is kept as given. These defaults
        // repeat the field initializers, so they only take effect after a setter was given null.
        if (getTenant() == null) {
            setTenant("playground");
            logger.info("Default tenant value is taken.");
        }
        if (getRegion() == null) {
            setRegion("us-1");
            logger.info("Default region value is taken.");
        }
        if (getMaximumConnections() == null) {
            setMaximumConnections(10);
            logger.info("Default maximumConnections value is taken.");
        }
        if (getConnectionTimeout() == null) {
            setConnectionTimeout(300);
            logger.info("Default connectionTimeout value is taken.");
        }

        // Every collected field name is reported together in one exception rather than failing on
        // the first.
        if (!invalidFields.isEmpty()) {
            logger.error("Missing or invalid configuration parameters: {0}", invalidFields);
            throw new ConfigurationException(getMessage("ex.invalidFields", invalidFields));
        }
        logger.ok("Cerner connector config parameters validation success");
    }

    /**
     * Gets the parameterized message for the key from the connector messages.
     *
     * @param key
     * @param objects
     * @return parameterized message
     */
    public String getMessage(final String key, Object... objects) {
        String msg = key;
        try {
            // The key also serves as the default message when no entry exists. If formatting
            // throws, the failure is logged and the raw key is returned instead.
            msg = getConnectorMessages().format(key, key, objects);
        } catch (Exception ex) {
            logger.error("getMessage error", ex);
        }
        return msg;
    }

    /**
     * Closes the HTTP client and shuts down the connection manager.
     */
    @Override
    public void release() {
        // Called by the framework when this stateful configuration is disposed. A close failure is
        // logged rather than rethrown, so the connection manager below is still shut down.
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException exception) {
                logger.error("Failed to close the resource for Cerner: {0}", exception);
            }
        }
        // Shut down after the client has been closed, and only if a manager was ever created.
        if (conManager != null) {
            conManager.shutdown();
        }
    }

}
