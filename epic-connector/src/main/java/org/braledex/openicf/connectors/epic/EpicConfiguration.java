/*
 * Holds the connector's settings for a REST and a SOAP service, checks the required credentials,
 * and builds the shared network resources the connector's operations use. The framework fills the
 * fields through the annotated setters, then calls validate, which rejects blank clientId,
 * userName, privateKey or password. getHttpClient, connectionManager and getSoapConnection each
 * create their resource on first use under a lock on this object and cache it, so every later
 * caller shares one instance. Because the class is a StatefulConfiguration, the instance and its
 * cached resources outlive single operations until release closes them.
 */
package org.braledex.openicf.connectors.epic;

import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.braledex.openicf.connectors.epic.util.EpicClient;
import org.braledex.openicf.connectors.epic.util.EpicUtility;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.ConfigurationException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationClass;
import org.identityconnectors.framework.spi.ConfigurationProperty;
import org.identityconnectors.framework.spi.StatefulConfiguration;

/**
 * The EpicConfiguration class contains the declaration of configurable parameters for
 * Epic Connector.
 */

@ConfigurationClass(ignore = "accessToken, tokenValidity")
public class EpicConfiguration  extends AbstractConfiguration implements StatefulConfiguration {

    //Instantiate Connector log instance
    private static Log log = Log.getLog(EpicConfiguration.class);
    //Instantiate connector configured parameter object
    private String clientId = null;
    /**
     * Kept out of the framework-exposed settings by the ignore list on the class annotation, even
     * though its getter carries a ConfigurationProperty annotation; only code calling the setter
     * fills it.
     */
    private GuardedString accessToken;
    /**
     * Also excluded by the class annotation's ignore list; null until a caller sets it.
     */
    private Long tokenValidity = null;
    private GuardedString privateKey;
    private String userName = null;
    private GuardedString password;
    private String userTemplatesFilePath = null;
    private String subTemplatesFilePath = null;
    private String inBasketFilePath = null;
    private String groupsFilePath = null;
    /**
     * Default applied when no value is configured; the setter accepts any int without a range
     * check.
     */
    private int maxRecords = 50;
    /**
     * Boxed so that it can be null; getClientManager treats null as a pool size of 10, the same as
     * this default.
     */
    private Integer maxConnections = 10;
    private int connectionTimeout = 600;
    /**
     * Built lazily by connectionManager and shut down in release.
     */
    private HttpClientConnectionManager conManager = null;
    /**
     * The EpicClient that produced httpClient; replaced whenever the client is rebuilt.
     */
    private EpicClient clientInitializer = null;
    /**
     * Cached client shared by all callers of getHttpClient until resetHttpClient swaps it or
     * release closes it.
     */
    private CloseableHttpClient httpClient = null;
    private String httpProxyHost = null;
    private Integer httpProxyPort = null;
    private String httpProxyUsername = null;
    private GuardedString httpProxyPassword = null;
    /**
     * Default restored by setRestEndpoint whenever it receives null or an empty string.
     */
    private String restEndpoint = "https://vendorservices.epic.com/Interconnect-amcurprd-personnel-oauth/";
    /**
     * Default restored by setSoapEndpoint on null or empty input.
     */
    private String soapEndpoint = "https://vendorservices.epic.com/Interconnect-amcurprd-personnel-username/";
    /**
     * Created on first call to getSoapConnection and closed in release.
     */
    private SOAPConnection soapConnection;

    /**
     * Order sets the display position; required only marks the property for the framework, while
     * validate separately rejects a blank value.
     */
    @ConfigurationProperty(order = 1,
            displayMessageKey = "clientId.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "clientId.help",
            required = true)
    public String getClientId() {
        return clientId;
    }

    /**
     * @param clientId configuration value provided for client Id
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Confidential keeps the value guarded; validate decrypts it only to test whether it is blank.
     */
    @ConfigurationProperty(order = 2,
            displayMessageKey = "privateKey.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "privateKey.help",
            required = true,
            confidential = true)
    public GuardedString getPrivateKey() {
        return privateKey;

    }

    /**
     * @param privateKey configuration value provided for private Key
     */
    public void setPrivateKey(GuardedString privateKey) {
        this.privateKey = privateKey;

    }

    /**
     * Explicitly not confidential, unlike the password that pairs with it.
     */
    @ConfigurationProperty(order = 3,
            displayMessageKey = "userName.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "userName.help",
            required = true,
            confidential = false)
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName configuration value provided for user name
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @ConfigurationProperty(order = 4,
            displayMessageKey = "password.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "password.help",
            required = true,
            confidential = true)
    public GuardedString getPassword() {
        return password;
    }

    /**
     * @param password configuration value provided for password
     */
    public void setPassword(GuardedString password) {
        this.password = password;
    }

    /**
     * Optional path; nothing in this class reads or checks it, it is only stored for other code.
     */
    @ConfigurationProperty(order = 5,
            displayMessageKey = "userTemplate.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "userTemplate.help")
    public String getUserTemplatesFilePath() {
        return userTemplatesFilePath;
    }

    /**
     * userTemplatesFilePath
     * @param userTemplatesFilePath configuration value provided for userTemplates
     */
    public void setUserTemplatesFilePath(String userTemplatesFilePath) {
        this.userTemplatesFilePath = userTemplatesFilePath;
    }

    @ConfigurationProperty(order = 6,
            displayMessageKey = "userSubtemplate.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "userSubtemplate.help")
    public String getSubTemplatesFilePath() {
        return subTemplatesFilePath;
    }

    /**
     * subTemplatesFilePath
     * @param subTemplatesFilePath configuration value provided for subTemplates
     */
    public void setSubTemplatesFilePath(String subTemplatesFilePath) {
        this.subTemplatesFilePath = subTemplatesFilePath;
    }

    @ConfigurationProperty(order = 7,
            displayMessageKey = "inBasketClassifications.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "inBasketClassifications.help")
    public String getInBasketFilePath() {
        return inBasketFilePath;
    }

    /**
     * inBasketFilePath
     * @param inBasketFilePath configuration value provided for inBasketFile
     */
    public void setInBasketFilePath(String inBasketFilePath) {
        this.inBasketFilePath = inBasketFilePath;
    }

    @ConfigurationProperty(order = 8,
            displayMessageKey = "group.display",
            groupMessageKey = "basic.group",
            helpMessageKey ="group.help")
    public String getGroupsFilePath() {
        return groupsFilePath;
    }

    /**
     * groupsFilePath
     * @param groupsFilePath configuration value provided for groupsFile
     */
    public void setGroupsFilePath(String groupsFilePath) {
        this.groupsFilePath = groupsFilePath;
    }

    /**
     * Not required; when unset the field keeps its default of 50.
     */
    @ConfigurationProperty(
            order = 9,
            displayMessageKey = "maxRecords.display",
            groupMessageKey = "basic.group", helpMessageKey = "maxRecords.help", required = false)
    public int getMaxRecords() {
        return maxRecords;
    }

    /**
     *
     * @param maxRecords configuration value limiting max records to be fetched
     */
    public void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
    }

    /**
     * Optional; a null value here still yields a pool of 10 in getClientManager.
     */
    @ConfigurationProperty(
            order = 10,
            displayMessageKey = "maxConnections.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "maxConnections.help", required = false)
    public Integer getMaxConnections() {
        return maxConnections;
    }

    /**
     * Takes effect only if called before connectionManager first builds the pool, since the pool
     * is cached afterwards.
     */
    public void setMaxConnections(Integer maxConnections) {
        this.maxConnections = maxConnections;
    }

    /*
     * The connection timeout
     * @return the connection timeout
     */
    @ConfigurationProperty(
            order = 11,
            displayMessageKey = "connectionTimeout.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "connectionTimeout.help", required = false)
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * No lower or upper bound is enforced; the value is stored as given.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /*
     * Access token from Epic auth
     */
    @ConfigurationProperty(
            order = 12,
            displayMessageKey = "accessToken.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "accessToken.help",
            required = false,
            confidential = true)
    public GuardedString getAccessToken() {
        return accessToken;
    }

    /*
     * @param accessToken (optional) token value generated on successful authentication of client parameters
     */
    public void setAccessToken(GuardedString accessToken) {
        // Stored without any check; the getter returns exactly what was set, including null.
        this.accessToken = accessToken;
    }

    /*
     * The token validity (generated)
     * @return the token's validity
     */
    @ConfigurationProperty(
            order = 13,
            displayMessageKey = "tokenValidity.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "tokenValidity.help",
            required = false)
    public Long getTokenValidity() {
        return tokenValidity;
    }

    /**
     * Stored as given; this class never compares it to the clock itself.
     */
    public void setTokenValidity(Long tokenValidity) {
        this.tokenValidity = tokenValidity;
    }

    /*
     * The proxy host
     * @return the proxy host
     */
    @ConfigurationProperty(
            order = 14,
            displayMessageKey = "httpProxyHost.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "httpProxyHost.help",
            required = false, confidential = false)
    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    /*
     * @param httpProxyHost the proxy host
     */
    public void setHttpProxyHost(String httpProxyHost) {
        // Stored without validation; a null host is accepted.
        this.httpProxyHost = httpProxyHost;
    }

    /*
     * The proxy port
     * @return the proxy port
     */
    @ConfigurationProperty(
            order = 15,
            displayMessageKey = "httpProxyPort.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "httpProxyPort.help",
            required = false, confidential = false)
    public Integer getHttpProxyPort() {
        return httpProxyPort;
    }

    /*
     * @param httpProxyPort the proxy port
     */
    public void setHttpProxyPort(Integer httpProxyPort) {
        // Boxed so that an unset port stays null instead of 0.
        this.httpProxyPort = httpProxyPort;
    }

    /*
     * The proxy username
     * @return the proxy username
     */
    @ConfigurationProperty(
            order = 16,
            displayMessageKey = "httpProxyUsername.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "httpProxyUsername.help",
            required = false, confidential = false)
    public String getHttpProxyUsername() {
        return httpProxyUsername;
    }

    public void setHttpProxyUsername(String httpProxyUsername) {
        this.httpProxyUsername = httpProxyUsername;
    }

    /*
     * The proxy password
     * @return the proxy password
     */
    @ConfigurationProperty(
            order = 17,
            displayMessageKey = "httpProxyPassword.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "httpProxyPassword.help",
            required = false, confidential = true)
    public GuardedString getHttpProxyPassword() {
        return httpProxyPassword;
    }

    /*
     * @param httpProxyPassword the proxy password
     */
    public void setHttpProxyPassword(GuardedString httpProxyPassword) {
        // Held as a GuardedString so the secret is not kept in plain text.
        this.httpProxyPassword = httpProxyPassword;
    }

    /**
     * @return the REST endpoint
     */
    @ConfigurationProperty(
            order = 18,
            displayMessageKey = "restEndpoint.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "restEndpoint.help",
            required = false, confidential = false)
    public String getRestEndpoint() {
        return restEndpoint;
    }

    /**
     * Null or empty input resets the default, so the getter never returns null after this setter
     * runs; a whitespace-only string such as " " is not empty and is stored unchanged.
     */
    public void setRestEndpoint(String restEndpoint) {
        if (restEndpoint != null && !restEndpoint.isEmpty()) {
            this.restEndpoint = restEndpoint;
        } else{
            this.restEndpoint = "https://vendorservices.epic.com/Interconnect-amcurprd-personnel-oauth/";
        }
    }

    @ConfigurationProperty(
            order = 19,
            displayMessageKey = "soapEndpoint.display",
            groupMessageKey = "basic.group",
            helpMessageKey = "soapEndpoint.help",
            required = false, confidential = false)
    public String getSoapEndpoint() {
        return soapEndpoint;
    }

    /**
     * @param soapEndpoint the endpoint for SOAP operations
     */
    public void setSoapEndpoint(String soapEndpoint) {
        // Same rule as setRestEndpoint: null or "" restores the SOAP default, while any other
        // string, even blank spaces, replaces it.
        if (soapEndpoint != null && !soapEndpoint.isEmpty()) {
            this.soapEndpoint = soapEndpoint;
        } else{
            this.soapEndpoint = "https://vendorservices.epic.com/Interconnect-amcurprd-personnel-username/";
        }
    }

    /**
     * Method implementation for validating the configuration class parameters
     */
    @Override
    public void validate() {
        log.info("Validating Epic configuration parameters");
        // All failing fields are collected first so that one exception reports every problem at
        // once rather than only the first.
        Set<String> invalidFields = new HashSet<String>();

        // StringUtil.isBlank treats null, empty and whitespace-only values alike as missing.
        if (StringUtil.isBlank(clientId)) {
            invalidFields.add("clientId.display");
        }
        if (StringUtil.isBlank(userName)) {
            invalidFields.add("userName.display");
        }
        // The guarded key is decrypted to plain text only so its blankness can be tested.
        if (StringUtil.isBlank(SecurityUtil.decrypt(privateKey))) {
            invalidFields.add("privateKey.display");
        }
        if (StringUtil.isBlank(SecurityUtil.decrypt(password))) {
            invalidFields.add("password.display");
        }
        // For example, a blank clientId and a blank password give the set {clientId.display,
        // password.display}, which is formatted into the ex.invalidAttributes message; HashSet
        // gives no fixed order to the listed keys.
        if (!invalidFields.isEmpty()) {
            log.error("Missing or invalid configuration parameters: {0}", invalidFields);
            throw new ConfigurationException(getMessage("ex.invalidAttributes", invalidFields));
        }
        log.ok("Epic configuration parameters validated successfully");
    }

    /**
     *
     * @param key key value which need to be formatted
     * @param objects
     * @return formatted value using Connectors function
     */
    public String getMessage(String key, Object... objects) {
        // Starts with the key itself so that a lookup failure still returns something readable.
        String msg = key;
        try {
            // The key is passed as both the lookup key and the fallback text, so a missing entry
            // formats to the key; any exception during lookup is logged and the raw key returned.
            msg = getConnectorMessages().format(key, key, objects);
        } catch (Exception ex) {
            log.error("getMessage error", ex);
        }
        return msg;
    }

    /*
    *Method for build the ConnectionManager
    * @return httpConnectionManager  -- return the httpConnectionManager instance
    */
    public HttpClientConnectionManager connectionManager() {
        // First check avoids taking the lock once the pool exists; the second check inside the
        // lock ensures only one pool is built when threads race. The lock is this object, shared
        // with getHttpClient and getSoapConnection.
        if (null == conManager) {
            synchronized (this) {
                if (null == conManager) {
                    conManager = getClientManager();
                }
            }
        }
        return conManager;
    }

    private HttpClientConnectionManager getClientManager() {
        // Per-route and total limits are set to the same size, so a single route may use the whole
        // pool; maxConnections of 25 gives 25 per route and 25 in total.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // An unset maxConnections gives the default pool of 10
        int poolSize = maxConnections == null ? 10 : maxConnections;
        // Max connections per route
        connectionManager.setDefaultMaxPerRoute(poolSize);
        // Max total connections
        connectionManager.setMaxTotal(poolSize);
        return connectionManager;
    }

    /**
     * Release the configuration resources
     */
    public void release() {
        // Closes the HTTP client first, then the SOAP connection, then shuts the pool down; a
        // failure closing the HTTP client is only logged, so release continues past it.
        if(httpClient != null){
            try {
                httpClient.close();
            } catch (IOException ex) {
                log.error("Failed to httpClient the resource for Epic: {0}", EpicUtility.getErrorTrace(ex));
            }
        }
        if (soapConnection != null){
            try {
                soapConnection.close();
            } catch (SOAPException ex) {
                log.error("Failed to close SOAP connection: {0}", EpicUtility.getErrorTrace(ex));
                // Unlike the HTTP client case, a SOAP close failure is wrapped in a
                // ConnectorException with the ex.soap message and propagates to the caller.
                throw new ConnectorException(getMessage("ex.soap", ex.getLocalizedMessage()));
            }
        }
        // The pool exists only if connectionManager was called at least once.
        if (conManager != null) {
            conManager.shutdown();
        }
    }

    /**
     * Builds the client once by handing this configuration to EpicClient, then returns the cached
     * instance on every later call until resetHttpClient replaces it or release closes it.
     */
    public CloseableHttpClient getHttpClient(){
        if (null == httpClient) {
            synchronized (this) {
                if (null == httpClient) {
                    clientInitializer = new EpicClient(this);
                    httpClient = clientInitializer.getHttpClientInstance();
                }
            }
        }
        return httpClient;
    }

    /**
     * Return a SOAP connection
     * @return a SOAP connection
     */
    public SOAPConnection getSoapConnection() {
        // Uses the standard Jakarta SOAP connection factory; if creation fails the field stays
        // null, so the next call tries again.
        if (null == soapConnection) {
            synchronized (this) {
                if (null == soapConnection) {
                    try {
                        SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
                        soapConnection = soapConnectionFactory.createConnection();
                    } catch (SOAPException ex){
                        // The full trace is logged, while the thrown exception carries only the
                        // localized message in the ex.soap text.
                        log.error("Error occurred in SOAP connection: {0}", EpicUtility.getErrorTrace(ex));
                        throw new ConnectorException(getMessage("ex.soap", ex.getLocalizedMessage()));
                    }
                }
            }
        }
        return soapConnection;
    }
    // Reset HTTP client
    public CloseableHttpClient resetHttpClient(){
        log.info("Resetting the HTTP Client....");
        clientInitializer = new EpicClient(this);
        httpClient = clientInitializer.getHttpClientInstance();
        return httpClient;
    }

}
