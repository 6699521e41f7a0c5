/*
 * Holds the Salesforce connector's settings and checks them in validate(): OAuth client
 * credentials and grant type, login and instance URLs, API version, proxy details, pool limits,
 * object types and feature licenses. It also keeps runtime state that the framework does not
 * manage as configuration: an access token, its issue time, a date cursor and a shared cache of
 * object descriptions. getHttpClient() and connectionManager() each build their object on first
 * use, with double-checked locking on a volatile field. release() closes the client and shuts down
 * the pool when the framework discards this stateful configuration.
 */
package org.braledex.openicf.connectors.salesforce;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.braledex.openicf.connectors.salesforce.client.HttpClientInit;
import org.braledex.openicf.connectors.salesforce.resource.SObjectDescribe;
import org.braledex.openicf.misc.saascommon.client.OAuthGrantType;
import org.identityconnectors.common.Assertions;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationClass;
import org.identityconnectors.framework.spi.ConfigurationProperty;
import org.identityconnectors.framework.spi.StatefulConfiguration;

/**
 * The ignore list keeps the runtime-only getter and setter pairs from being exposed as
 * configuration properties, and skipUnsupported lets the framework skip property types it cannot
 * handle instead of failing.
 */
@ConfigurationClass(skipUnsupported = true, ignore = { "accessToken", "tokenIssued",
		"lastLatestDateCovered", "schema" })
public class SalesforceConfiguration extends AbstractConfiguration implements
		StatefulConfiguration {

	// Returned by getLoginUrl() whenever no login URL has been set.
	private final static String LOGIN_URL = "https://login.salesforce.com/services/oauth2/token";
	private final static double API_VERSION = 48.0;
	// Used twice in getClientManager(): once as the per-route limit and once as the total pool
	// limit.
	private static final int MAX_CONNECTIONS = 10;
	// 120000 ms is two minutes; getClientManager() passes this value to the pool in milliseconds.
	private static final long CONNECTION_TIMEOUT = 120000L;
	private static final int PROXY_PORT = 3128;

	// These constants only fix the order in which properties are displayed; grantType and
	// refreshToken both use ORDER_THREE.
	private static final int ORDER_ONE = 1;
	private static final int ORDER_TWO = 2;
	private static final int ORDER_THREE = 3;
	private static final int ORDER_FOUR = 4;
	private static final int ORDER_FIVE = 5;
	private static final int ORDER_SIX = 6;
	private static final int ORDER_SEVEN = 7;
	private static final int ORDER_EIGHT = 8;
	private static final int ORDER_NINE = 9;
	private static final int ORDER_TEN = 10;
	private static final int ORDER_ELEVEN = 11;
	private static final int ORDER_TWELVE = 12;
	private static final int ORDER_THIRTEEN = 13;
	private static final int ORDER_FOURTEEN = 14;
	private static final int ORDER_FIFTEEN = 15;

	private String clientId = null;
	private GuardedString clientSecret = null;
	private String grantType = OAuthGrantType.refresh_token.toString();
	private GuardedString refreshToken = null;
	private int maximumConnections = MAX_CONNECTIONS; // Default: max number of
														// connections per
														// route and in total
	private long connectTimeout = CONNECTION_TIMEOUT; // Default: 2 minutes
	private String proxyUri = null;
	private String proxyHost = null;
	// Defaults to 3128 even when no proxy host is configured.
	private Integer proxyPort = PROXY_PORT;
	private String proxyUsername = null;
	private GuardedString proxyPassword = null;
	private String loginUrl = null;
	private String instanceUrl = null;
	private double version = API_VERSION;
	// Both arrays start empty. validate() rejects an empty object-type list, while
	// getSupportedFeatureLicenses() replaces an empty license list with a built-in default list.
	private String[] supportedObjectTypes = new String[] {};
	private String[] supportedFeatureLicenses = new String[] {};

	// Non-configuration settings:
	private HttpClientInit clientInitializer = null;
	// Marked volatile so the double-checked locking in the lazy getters publishes a fully built
	// object to other threads.
	private volatile CloseableHttpClient httpClient = null;
	private String accessToken = null;
	private Long tokenIssued = null;
	private volatile HttpClientConnectionManager conManager = null;

	private int lastLatestDateCovered = 0;
	// Final and thread-safe, and handed out directly by getSchemas(), so every caller reads and
	// writes the same cache for the life of this configuration.
	private final ConcurrentMap<String, SObjectDescribe> schemas = new ConcurrentHashMap<String, SObjectDescribe>();

	// ====================================================
	@ConfigurationProperty(order = ORDER_ONE, displayMessageKey = "clientId.display", groupMessageKey = "basic.group", helpMessageKey = "clientId.help", required = true)
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_TWO, displayMessageKey = "clientSecret.display", groupMessageKey = "basic.group", helpMessageKey = "clientSecret.help", required = true, confidential = true)
	public GuardedString getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(GuardedString clientSecret) {
		this.clientSecret = clientSecret;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_THREE, displayMessageKey = "grantType.display", groupMessageKey = "basic.group", helpMessageKey = "grantType.help", required = true)
	public String getGrantType() {
		return grantType;
	}

	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_THREE, displayMessageKey = "refreshToken.display", groupMessageKey = "basic.group", helpMessageKey = "refreshToken.help", required = false, confidential = true)
	public GuardedString getRefreshToken() {
		// Optional here because validate() accepts a non-blank instanceUrl in place of a refresh
		// token when the grant type is refresh_token.
		return refreshToken;
	}

	public void setRefreshToken(GuardedString refreshToken) {
		this.refreshToken = refreshToken;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_FOUR, displayMessageKey = "loginUrl.display", groupMessageKey = "basic.group", helpMessageKey = "loginUrl.help", required = true)
	public String getLoginUrl() {
		// Only null falls back to LOGIN_URL; an empty string that was set is returned unchanged.
		return loginUrl != null ? loginUrl : LOGIN_URL;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_FIVE, displayMessageKey = "instanceUrl.display", groupMessageKey = "basic.group", helpMessageKey = "instanceUrl.help", required = true)
	public String getInstanceUrl() {
		// Has no default. validate() requires it for client_credentials, and for refresh_token
		// when no usable refresh token is present.
		return instanceUrl;
	}

	public void setInstanceUrl(String instanceUrl) {
		this.instanceUrl = instanceUrl;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_SIX, displayMessageKey = "version.display", groupMessageKey = "basic.group", helpMessageKey = "version.help")
	public double getVersion() {
		return version;
	}

	public void setVersion(double version) {
		this.version = version;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_SEVEN, displayMessageKey = "connectTimeout.display", groupMessageKey = "basic.group", helpMessageKey = "connectTimeout.help")
	public long getConnectTimeout() {
		// Interpreted as milliseconds when the connection pool is created.
		return connectTimeout;
	}

	public void setConnectTimeout(long connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_EIGHT, displayMessageKey = "proxyHost.display", groupMessageKey = "basic.group", helpMessageKey = "proxyHost.help")
	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(final String proxyHost) {
		this.proxyHost = proxyHost;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_NINE, displayMessageKey = "proxyPort.display", groupMessageKey = "basic.group", helpMessageKey = "proxyPort.help")
	public Integer getProxyPort() {
		// The boxed type lets a setter store null over the default port.
		return proxyPort;
	}

	public void setProxyPort(final Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_TEN, displayMessageKey = "maximumConnections.display", groupMessageKey = "basic.group", helpMessageKey = "maximumConnections.help")
	public int getMaximumConnections() {
		return maximumConnections;
	}

	public void setMaximumConnections(int maximumConnections) {
		this.maximumConnections = maximumConnections;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_ELEVEN, displayMessageKey = "supportedObjectTypes.display", groupMessageKey = "basic.group", helpMessageKey = "supportedObjectTypes.help")
	public String[] getSupportedObjectTypes() {
		// Returns the internal array itself, so changes to its elements are seen by this
		// configuration.
		return supportedObjectTypes;
	}

	public void setSupportedObjectTypes(String[] supportedObjectTypes) {
		this.supportedObjectTypes = supportedObjectTypes;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_TWELVE, displayMessageKey = "proxyUri.display", groupMessageKey = "basic.group", helpMessageKey = "proxyUri.help")
	public String getProxyUri() {
		// validate() rejects a configuration in which both proxyUri and proxyHost are non-blank.
		return proxyUri;
	}

	public void setProxyUri(final String proxyUri) {
		this.proxyUri = proxyUri;
	}

	// ====================================================

	@ConfigurationProperty(order = ORDER_THIRTEEN, displayMessageKey = "proxyUsername.display", groupMessageKey = "basic.group", helpMessageKey = "proxyUsername.help")
	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_FOURTEEN, displayMessageKey = "proxyPassword.display", groupMessageKey = "basic.group", helpMessageKey = "proxyPassword.help", confidential = true)
	public GuardedString getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(GuardedString proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	// ====================================================
	@ConfigurationProperty(order = ORDER_FIFTEEN, displayMessageKey = "supportedFeatureLicenses.display", groupMessageKey = "basic.group", helpMessageKey = "supportedFeatureLicenses.help")
	public String[] getSupportedFeatureLicenses() {
		// The defaults are stored back into the field, so later calls return the same array.
		// Setting an empty array again brings the defaults back on the next read.
		if (supportedFeatureLicenses.length == 0) {
			supportedFeatureLicenses = new String[] {
					"UserPermissionsChatterAnswersUser",
					"UserPermissionsInteractionUser",
					"UserPermissionsKnowledgeUser",
					"UserPermissionsLiveAgentUser",
					"UserPermissionsMarketingUser",
					"UserPermissionsOfflineUser",
					"UserPermissionsSFContentUser",
					"UserPermissionsSupportUser",
					"UserPermissionsSiteforceContributorUser",
					"UserPermissionsSiteforcePublisherUser",
					"UserPermissionsWorkDotComUserFeature" };
		}
		return supportedFeatureLicenses;
	}

	public void setSupportedFeatureLicenses(String[] supportedFeatureLicenses) {
		this.supportedFeatureLicenses = supportedFeatureLicenses;
	}

	// ====================================================
	/*
	 * Methods for creating a return Apache HttpClient object. Also adds method
	 * for creating an HttpClientConnectionManager that can be used to create
	 * the HttpClient.
	 */
	public CloseableHttpClient getHttpClient() {
		// The client is built from this configuration's current properties, so every property must
		// be set before the first call; later changes do not reach an already built client.
		if (httpClient == null) {
			synchronized (this) {
				if (httpClient == null) {
					// The initializer is kept in a field alongside the client it produced.
					clientInitializer = new HttpClientInit(this);
					httpClient = clientInitializer.getHttpClientInstance();
				}
			}
		}
		return httpClient;
	}

	public HttpClientConnectionManager connectionManager() {
		// Same locking pattern as getHttpClient() on the same monitor. Java monitors are
		// reentrant, so one getter may call the other during initialization on the same thread.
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
		// With the defaults this gives a pool allowing 10 connections per route and 10 in total,
		// each pooled connection living at most 120000 ms.
		final PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
				this.getConnectTimeout(), TimeUnit.MILLISECONDS);
		cm.setDefaultMaxPerRoute(this.getMaximumConnections());
		cm.setMaxTotal(this.getMaximumConnections());
		return cm;
	}

	// ====================================================
	/*
	 * Private variables used by the connector - NOT set in GUI
	 */
	public String getAccessToken() {
		// Held as a plain String rather than a GuardedString and excluded from configuration by
		// the class annotation's ignore list.
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public Long getTokenIssued() {
		// Null until the connector records an issue time.
		return tokenIssued;
	}

	public void setTokenIssued(Long tokenIssued) {
		this.tokenIssued = tokenIssued;
	}

	// Starts at 0 until a caller stores a value.
	public int getLastLatestDateCovered() {
		return lastLatestDateCovered;
	}

	public void setLastLatestDateCovered(int lastLatestDateCovered) {
		this.lastLatestDateCovered = lastLatestDateCovered;
	}

	public ConcurrentMap<String, SObjectDescribe> getSchemas() {
		// Returns the live cache, not a snapshot.
		return schemas;
	}

	// ====================================================

	@Override
	public void validate() {
		// Check to make sure both proxyUri AND proxyHost are not used
		if (StringUtil.isNotBlank(proxyUri)
				&& StringUtil.isNotBlank(proxyHost)) {
			throw new IllegalArgumentException(
					"Parameters 'proxyUri' and 'proxyHost' are mutually exclusive. Please choose only one method to configure the proxy settings.");
		}
		// The checks run in a fixed order: proxy exclusivity, client id, client secret, object
		// types, then grant type. The first failure throws, so a configuration with several
		// problems reports only the earliest one.
		Assertions.blankCheck(getClientId(), "clientId");
		// Only null is rejected here; an empty secret passes this check.
		if (getClientSecret() == null) {
			throw new IllegalArgumentException(
					"Parameter 'clientSecret' must not be null.");
		}

		if (getSupportedObjectTypes().length == 0) {
			throw new IllegalArgumentException(
					"At least one object type is needed to create schema.");
		}

		// The grant type is compared case-sensitively against the enum constant names. For
		// example, "Refresh_Token" matches neither branch and ends in the final else.
		Assertions.blankCheck(getGrantType(), "grantType");
		if (grantType.equals(OAuthGrantType.refresh_token.name())) {
			// For refresh_token either input is enough. A null refresh token with instanceUrl ""
			// fails, while the same null token with a non-blank instanceUrl passes.
			if (isRefreshTokenValid() == false
					&& StringUtil.isBlank(getInstanceUrl())) {
				throw new IllegalArgumentException(
						"One of 'refreshToken' or 'instanceUrl' is required.");
			}
		} else if (grantType.equals(OAuthGrantType.client_credentials.name())) {
			if (StringUtil.isBlank(getInstanceUrl())) {
				throw new IllegalArgumentException(
						"Parameter 'instanceUrl' must not be null or blank.");
			}
		} else {
			// Reached for any grant type other than the two supported names.
			throw new IllegalArgumentException(
					"Property 'grantType' must be either 'client_credentials' or 'refresh_token'.");
		}
	}

	// check to see if valid Refresh Token exists
	private boolean isRefreshTokenValid() {
		// A token counts as valid only when it is non-null and its decrypted text is not blank, so
		// a GuardedString holding only whitespace is treated as missing.
		if (getRefreshToken() != null
				&& StringUtil.isBlank(SecurityUtil.decrypt(getRefreshToken())) == false) {
			return true;
		} else {
			return false;
		}
	}

	// Closes the client first and then shuts down the pool. Neither field is cleared, so the lazy
	// getters keep returning the closed objects after this call.
	@Override
	public void release() {
		if (httpClient != null) {
			try {
				// An IOException from closing is swallowed, so the pool shutdown below still runs.
				httpClient.close();
			} catch (IOException e) {
			}
		}
		if (conManager != null) {
			conManager.shutdown();
		}

	}
}
