/*
 * Holds the connection settings that the identity framework fills in through the annotated getters
 * and setters, checks the required ones in validate, and owns one HTTP client shared by everything
 * built from this configuration. Because the class is stateful, the framework keeps one instance
 * alive across connector instances and calls release when the instance is discarded. getHttpClient
 * builds the client lazily through a RacfClient on first use. release closes that client and shuts
 * down the RacfClient's connection manager, so it has to come after the last request that uses
 * them.
 */
package org.braledex.openicf.connectors.racf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.impl.client.CloseableHttpClient;
import org.braledex.openicf.connectors.racf.util.RacfClient;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.ConfigurationException;
import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationClass;
import org.identityconnectors.framework.spi.ConfigurationProperty;
import org.identityconnectors.framework.spi.StatefulConfiguration;

/**
 * Properties whose types the framework does not support are skipped rather than rejected, and
 * getHttpClient returns such a type.
 */
@ConfigurationClass(skipUnsupported = true)
public class RacfConfiguration extends AbstractConfiguration implements StatefulConfiguration {

	/**
	 * Setup logging for the {@link RacfConfiguration}.
	 */
	private static final Log logger = Log.getLog(RacfConfiguration.class);

	// Exposed configuration properties.
	private String hostName;
	private Integer port;
	private String userId;
	private GuardedString password;
	private String segments;
	private boolean acceptSelfSignedCertificates = false;
	private String clientCertAlias = null;
	private GuardedString clientCertPassword = null;
	/**
	 * These defaults, a pool of 10 and a timeout of 300, apply unless the properties are set;
	 * validate checks neither value.
	 */
	private Integer maxConnections = 10;
	private Integer connectionTimeout = 300;
	private String httpProxyHost = null;
	private Integer httpProxyPort = null;
	private String httpProxyUsername = null;
	private GuardedString httpProxyPassword = null;
	/**
	 * Created on the first getHttpClient call and kept in this field so that release can later
	 * shut down its connection manager.
	 */
	private RacfClient clientInitializer = null;
	/**
	 * volatile, so the double-checked lazy build in getHttpClient hands a fully built client to
	 * other threads.
	 */
	private volatile CloseableHttpClient httpClient = null;

	@ConfigurationProperty(order = 1, displayMessageKey = "hostName.display", helpMessageKey = "hostName.help", required = true)
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	@ConfigurationProperty(order = 2, displayMessageKey = "port.display", helpMessageKey = "port.help", required = true)
	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	@ConfigurationProperty(order = 3, displayMessageKey = "userId.display", helpMessageKey = "userId.help", required = true)
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@ConfigurationProperty(order = 4, displayMessageKey = "password.display", helpMessageKey = "password.help", required = true, confidential = true)
	public GuardedString getPassword() {
		return password;
	}

	public void setPassword(GuardedString password) {
		this.password = password;
	}

	@ConfigurationProperty(order = 5, displayMessageKey = "segments.display", helpMessageKey = "segments.help")
	public String getSegments() {
		return segments;
	}

	public void setSegments(String segments) {
		this.segments = segments;
	}

	@ConfigurationProperty(order = 6, displayMessageKey = "acceptSelfSignedCertificates.display", helpMessageKey = "acceptSelfSignedCertificates.help", required = true)
	public boolean isAcceptSelfSignedCertificates() {
		return acceptSelfSignedCertificates;
	}

	public void setAcceptSelfSignedCertificates(boolean acceptSelfSignedCertificates) {
		this.acceptSelfSignedCertificates = acceptSelfSignedCertificates;
	}

	@ConfigurationProperty(order = 7, displayMessageKey = "clientCertAlias.display", helpMessageKey = "clientCertAlias.help")
	public String getClientCertAlias() {
		return clientCertAlias;
	}

	public void setClientCertAlias(String clientCertAlias) {
		this.clientCertAlias = clientCertAlias;
	}

	@ConfigurationProperty(order = 8, displayMessageKey = "clientCertPassword.display", helpMessageKey = "clientCertPassword.help", confidential = true)
	public GuardedString getClientCertPassword() {
		return clientCertPassword;
	}

	public void setClientCertPassword(GuardedString clientCertPassword) {
		this.clientCertPassword = clientCertPassword;
	}

	/**
	 * The framework derives the property name maximumConnections from this accessor, while the
	 * message keys keep the name maxConnections.
	 */
	@ConfigurationProperty(order = 9, displayMessageKey = "maxConnections.display", groupMessageKey = "basic.group", helpMessageKey = "maxConnections.help")
	public Integer getMaximumConnections() {
		return maxConnections;
	}

	public void setMaximumConnections(Integer maximumConnections) {
		this.maxConnections = maximumConnections;
	}

	@ConfigurationProperty(order = 10, displayMessageKey = "connectionTimeout.display", groupMessageKey = "basic.group", helpMessageKey = "connectionTimeout.help")
	public Integer getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(Integer connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	@ConfigurationProperty(order = 11, displayMessageKey = "httpProxyHost.display", groupMessageKey = "basic.group", helpMessageKey = "httpProxyHost.help")
	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	public void setHttpProxyHost(String httpProxyHost) {
		this.httpProxyHost = httpProxyHost;
	}

	@ConfigurationProperty(order = 12, displayMessageKey = "httpProxyPort.display", groupMessageKey = "basic.group", helpMessageKey = "httpProxyPort.help")
	public Integer getHttpProxyPort() {
		return httpProxyPort;
	}

	public void setHttpProxyPort(Integer httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}

	@ConfigurationProperty(order = 13, displayMessageKey = "httpProxyUsername.display", groupMessageKey = "basic.group", helpMessageKey = "httpProxyUsername.help")
	public String getHttpProxyUsername() {
		return httpProxyUsername;
	}

	public void setHttpProxyUsername(String httpProxyUsername) {
		this.httpProxyUsername = httpProxyUsername;
	}

	@ConfigurationProperty(order = 14, displayMessageKey = "httpProxyPassword.display", groupMessageKey = "basic.group", helpMessageKey = "httpProxyPassword.help", confidential = true)
	public GuardedString getHttpProxyPassword() {
		return httpProxyPassword;
	}

	public void setHttpProxyPassword(GuardedString httpProxyPassword) {
		this.httpProxyPassword = httpProxyPassword;
	}

	/**
	 * Returns the shared client and builds it only once. The unlocked null check keeps later calls
	 * free of the lock, and the second check inside the lock stops two threads that both saw null
	 * from each building a client.
	 */
	public CloseableHttpClient getHttpClient() {
		if (null == httpClient) {
			synchronized (this) {
				if (null == httpClient) {
					// An existing RacfClient is reused, so its connection manager stays the one
					// that release shuts down.
					if (clientInitializer == null) {
						clientInitializer = new RacfClient(this);
					}
					httpClient = clientInitializer.getInstance();
				}
			}
		}
		return this.httpClient;
	}

	/**
	 * Method to validate all the configuration attributes
	 */
	@Override
	public void validate() {
		logger.info("Validating RACF configuration attributes");
		// Every failing field is gathered first, so a single exception names all the bad
		// properties instead of only the first one.
		Set<String> invalidFields = new HashSet<>();
		if (StringUtil.isBlank(hostName)) {
			invalidFields.add("hostName.display");
		}
		// Accepts ports 1 to 65535. For example, 0 and 70000 are both reported, as is an unset
		// port.
		if (port == null || port <= 0 || port > 65535) {
			invalidFields.add("port.display");
		}
		if (StringUtil.isBlank(userId)) {
			invalidFields.add("userId.display");
		}
		// The password is decrypted only to test whether it is blank, so a password made only of
		// spaces counts as missing.
		if (StringUtil.isBlank(SecurityUtil.decrypt(getPassword()))) {
			invalidFields.add("password.display");
		}
		if (!invalidFields.isEmpty()) {
			logger.error("Missing or invalid configuration parameters: {0}", invalidFields);
			// The message receives the set of display keys of the failing fields, for example
			// hostName.display and port.display together.
			throw new ConfigurationException(getMessage("ex.invalidFields", invalidFields));
		}
	}

	/**
	 * Formats the localized message for the key, falling back to the key itself.
	 */
	public String getMessage(String key, Object... objects) {
		// Starts as the key, so the caller still gets the key back if formatting throws. The key
		// is also passed to format as the default text for a missing entry.
		String msg = key;
		try {
			msg = getConnectorMessages().format(key, key, objects);
		} catch (Exception ex) {
			logger.error("Error while creating the message: {0}", ex);
		}
		return msg;
	}


	/**
	 * Closes the HTTP client and shuts down its connection manager.
	 */
	@Override
	public void release() {
		// A failed close is logged and swallowed, so the connection manager shutdown below still
		// runs.
		if (httpClient != null) {
			try {
				httpClient.close();
			} catch (IOException exception) {
				logger.error("Failed to close the resource for RACF: {0}", exception);
			}
		}
		if (clientInitializer != null && clientInitializer.connectionManager() != null) {
			clientInitializer.connectionManager().shutdown();
		}
	}

}
