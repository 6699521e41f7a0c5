/*
 * Builds the pooled Apache HttpClient that calls the RACF REST service, with Basic credentials,
 * timeouts, an optional proxy and TLS settings all taken from RacfConfiguration. The constructor
 * assembles default headers and asks connectionManager for a pooling manager. getClientManager
 * builds that manager around the SSL context from getSSLContext, and getInstance exposes the
 * finished client. The configuration field must be assigned before connectionManager runs, because
 * the socket factory, pool limits and key material all read it. Construction fails with
 * InvalidCredentialException when no password is configured.
 */
package org.braledex.openicf.connectors.racf.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.braledex.openicf.connectors.racf.RacfConfiguration;
import org.identityconnectors.common.Base64;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;

/**
 * Creates the http connection.
 */
public class RacfClient {

    /**
     * Setup logging for the {@link RacfClient}.
     */
    private static final Log logger = Log.getLog(RacfClient.class);

    /**
     * closableHttpClient declaration
     */
    private final CloseableHttpClient closableHttpClient;

    /**
     * Read by getClientManager and getSSLContext while the constructor runs, so it is assigned
     * first there.
     */
    private final RacfConfiguration configuration;

    /**
     * Cached pool, null until the first connectionManager call, which happens inside the
     * constructor.
     */
    private HttpClientConnectionManager conManager = null;

    /**
     * Instantiates a new RacfClient Connector.
     */
    public RacfClient(final RacfConfiguration configuration) {
        this.configuration = configuration;
        // Default headers are attached to every request the client sends, so the credentials go
        // out with the first request instead of waiting for a 401 challenge.
        List<Header> headers = new ArrayList<Header>();
        BasicHeader bh = new BasicHeader("prettyOutput", "true");
        headers.add(bh);
        if (configuration.getPassword() != null) {
            // The password is kept encrypted in the configuration and decrypted only to build this
            // header; for user id USER1 and password pw, the string "USER1:pw" is Base64-encoded
            // and prefixed with "Basic ".
            String auth = configuration.getUserId() + ":" + SecurityUtil.decrypt(configuration.getPassword());
            bh = new BasicHeader("Authorization",
                    "Basic " + Base64.encode(auth.getBytes(StandardCharsets.UTF_8)));
            logger.ok("Authorization header: {0}", bh.getName());
            headers.add(bh);

            HttpClientBuilder clientBuilder = HttpClients.custom().setConnectionManager(connectionManager());
            // The connection timeout is configured in seconds and converted to milliseconds: a
            // value of 30 gives 30000 ms for connecting, for waiting on socket data and for
            // leasing a pooled connection.
            RequestConfig.Builder requestConfig = RequestConfig.custom()
                           .setConnectTimeout(configuration.getConnectionTimeout() * 1000)
                           .setSocketTimeout(configuration.getConnectionTimeout() * 1000)
                           .setConnectionRequestTimeout(configuration.getConnectionTimeout() * 1000);
            clientBuilder.setDefaultRequestConfig(requestConfig.build());
            // The proxy is used only when both host and port are set; a host without a port means
            // requests go directly to the server.
            if (null != configuration.getHttpProxyHost() && null != configuration.getHttpProxyPort()) {
                HttpHost proxy = new HttpHost(configuration.getHttpProxyHost(), configuration.getHttpProxyPort());
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
                clientBuilder.setRoutePlanner(routePlanner);
                // Proxy credentials are added only when both user name and password are set, and
                // they are scoped to the proxy's host and port, so they are offered to the proxy
                // and not to the RACF server.
                if (null != configuration.getHttpProxyUsername() && null != configuration.getHttpProxyPassword()) {
                    UsernamePasswordCredentials passwordCredentials =
                            new UsernamePasswordCredentials(configuration.getHttpProxyUsername(),
                            SecurityUtil.decrypt(configuration.getHttpProxyPassword()));
                    CredentialsProvider credsProvider = new BasicCredentialsProvider();
                    credsProvider.setCredentials(
                            new AuthScope(configuration.getHttpProxyHost(), configuration.getHttpProxyPort()),
                            passwordCredentials);
                    clientBuilder.setDefaultCredentialsProvider(credsProvider);
                }

            }
            clientBuilder.setDefaultHeaders(headers);
            // The field is final and assigned only here, so any constructed instance holds a built
            // client.
            closableHttpClient = clientBuilder.build();
        } else {
            // A missing password stops construction before any pool or TLS context is created.
            throw new InvalidCredentialException("ex.invalidCredentials");
        }
    }

    /**
     * Builds the pool lazily and caches it, so repeated calls return the same manager;
     * getClientManager, by contrast, builds a new one on each call.
     */
    public HttpClientConnectionManager connectionManager() {
        if (null == conManager) {
            conManager = getClientManager();
        }
        return conManager;
    }

    public HttpClientConnectionManager getClientManager() {
        SSLContext sslContext = getSSLContext();
        // When self-signed certificates are accepted, host names are not checked at all; otherwise
        // the default verifier matches the certificate against the host name.
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,
                configuration.isAcceptSelfSignedCertificates()
                        ? NoopHostnameVerifier.INSTANCE
                        : SSLConnectionSocketFactory.getDefaultHostnameVerifier());

        // The registry maps URL schemes to socket factories, so https requests use the TLS factory
        // above and http requests use a plain socket.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", sslsf)
                .register("http", new PlainConnectionSocketFactory())
                .build();
        PoolingHttpClientConnectionManager connectionManager =
                new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        // The per-route and total limits are given the same value; every request from
        // RacfConnection goes to one host and port, so the configured maximum is the effective
        // number of concurrent connections.
        connectionManager.setDefaultMaxPerRoute(configuration.getMaximumConnections());
        connectionManager.setMaxTotal(configuration.getMaximumConnections());
        return connectionManager;
    }

    /**
     * Builds the TLS context from two independent parts: trust material, which decides which
     * servers to trust, and optional key material, which holds the client certificate. Any
     * keystore or algorithm failure is logged and rethrown as a ConnectorException that carries
     * only the message text.
     */
    private SSLContext getSSLContext() {
        SSLContextBuilder sslCB = SSLContextBuilder.create();
        try {
            if (configuration.isAcceptSelfSignedCertificates()) {
                // TrustSelfSignedStrategy accepts a certificate chain of length one, in addition
                // to chains that pass the normal trust checks.
                sslCB.loadTrustMaterial(new TrustSelfSignedStrategy());
            } else {
                // Otherwise the JVM-wide trust store named by the standard system properties is
                // loaded, with or without its password; if that property is unset, no trust
                // material is added here.
                String trustStore = System.getProperty("javax.net.ssl.trustStore");
                String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
                if (null != trustStore) {
                    if (null != trustStorePassword) {
                        sslCB.loadTrustMaterial(new File(trustStore), trustStorePassword.toCharArray());
                    } else {
                        sslCB.loadTrustMaterial(new File(trustStore));
                    }
                }
            }

            // Client certificate authentication needs both a configured alias and the
            // javax.net.ssl.keyStore property; if the alias is set but the property is not, no key
            // material is loaded and the alias is ignored.
            if (configuration.getClientCertAlias() != null) {
                char[] keyPassword = null;
                char[] keyStorePassword = null;
                String keyStore = System.getProperty("javax.net.ssl.keyStore");
                String keyStorePass = System.getProperty("javax.net.ssl.keyStorePassword");
                if (null != keyStore) {
                    if (keyStorePass != null) {
                        // By default the keystore password also serves as the private key
                        // password; a configured client certificate password replaces only the key
                        // password, not the store password.
                        keyPassword = keyStorePass.toCharArray();
                        keyStorePassword = keyStorePass.toCharArray();
                    }
                    if (configuration.getClientCertPassword() != null) {
                        keyPassword = SecurityUtil.decrypt(configuration.getClientCertPassword()).toCharArray();
                    }
                    // The strategy ignores the aliases offered to it and always selects the
                    // configured alias.
                    PrivateKeyStrategy pks = (aliases, socket) -> configuration.getClientCertAlias();
                    sslCB.loadKeyMaterial(new File(keyStore), keyStorePassword, keyPassword, pks);
                }
            }
            return sslCB.build();
        } catch (UnrecoverableKeyException | CertificateException | IOException | NoSuchAlgorithmException
                | KeyStoreException | KeyManagementException e) {
            logger.warn("TLS problem: {0}", e.getMessage());
            throw new ConnectorException(e.getMessage());
        }

    }

    /**
     * @return the http client instance
     */
    public CloseableHttpClient getInstance() {
        // Returns the single client built in the constructor, so all callers share its connection
        // pool.
        return closableHttpClient;
    }
}
