/*
 * Holds the PeopleSoft connection settings (host, port, user, password and domain connect
 * password), which the connector framework fills through the annotated getters and setters and
 * checks with validate. It also opens a single PeopleSoft session on first demand and shares it
 * among all callers of this configuration. getSession builds a PeopleSoftConnection from the
 * current settings, so they must be set before the first call. release disconnects that session
 * when the framework discards this stateful configuration.
 */
package org.braledex.openicf.connectors.peoplesoft;

import java.util.HashSet;
import java.util.Set;

import org.braledex.openicf.connectors.peoplesoft.util.PeopleSoftConnection;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.ConfigurationException;
import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationClass;
import org.identityconnectors.framework.spi.ConfigurationProperty;
import org.identityconnectors.framework.spi.StatefulConfiguration;

import psft.pt8.joa.ISession;

/**
 * Configuration class for PeopleSoft
 *
 */
@ConfigurationClass(skipUnsupported = true)
public class PeopleSoftConfiguration extends AbstractConfiguration implements StatefulConfiguration {

    /**   PS Host */
    private String host;
    /**   PS Port given by the user */
    private int port;
    /**   PS's user given by the user */
    private String userId;
    /**   PS's password given by the user */
    private GuardedString password;
    /**   PS's domain Connect password given by the user */
    private GuardedString domainConnectPassword;

    /** Setup logging for the {@link PeopleSoftConfiguration}. */
    private static final Log logger = Log.getLog(PeopleSoftConfiguration.class);
    /**
     * Set only once, inside the lock in getSession. It is volatile so that a thread reading it
     * outside the lock sees the session only after the assignment has completed.
     */
    private volatile ISession oSession = null;
    /**
     * Holds the connection that produced oSession and is written only in getSession.
     */
    private PeopleSoftConnection connection = null;

    public PeopleSoftConfiguration() {
    }

    @ConfigurationProperty(order = 1, required = true,
    displayMessageKey = "HOST_DISPLAY",
    helpMessageKey = "HOST_HELP")
    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    @ConfigurationProperty(order = 2, required = true,
            displayMessageKey = "PORT_DISPLAY",
            helpMessageKey = "PORT_HELP")
    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    @ConfigurationProperty(order = 3, required = true,
            displayMessageKey = "USERID_DISPLAY",
            helpMessageKey = "USERID_HELP")
    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    @ConfigurationProperty(order = 4, required = true,
            displayMessageKey = "PASSWORD_DISPLAY",
            helpMessageKey = "PASSWORD_HELP",
            confidential = true)
    public GuardedString getPassword() {
        return password;
    }

    public void setPassword(final GuardedString password) {
        this.password = password;
    }

    @ConfigurationProperty(order = 5, required = true,
            displayMessageKey = "DOMAIN_CONNECT_PASSWORD_DISPLAY",
            helpMessageKey = "DOMAIN_CONNECT_PASSWORD_HELP",
            confidential = true)
    public GuardedString getDomainConnectPassword() {
        return domainConnectPassword;
    }

    public void setDomainConnectPassword(final GuardedString domainConnectPassword) {
        this.domainConnectPassword = domainConnectPassword;
    }

    @Override
    public void validate() {
        Set<String> invalidFields = new HashSet<String>();
        if (StringUtil.isBlank(host)) {
            invalidFields.add("Host");
        }
        // Only ports 1 to 65535 pass; for example, a port that was never set stays 0 and is
        // reported as "port".
        if ((port <= 0 ) || (port > 65535)) {
            invalidFields.add("port");
        }
        if (StringUtil.isBlank(userId)) {
            invalidFields.add("UserID");
        }
        // The passwords are decrypted here only to test whether they are blank.
        if (StringUtil.isBlank(SecurityUtil.decrypt(getPassword()) )) {
            invalidFields.add("password");
        }
        if (StringUtil.isBlank(SecurityUtil.decrypt(getDomainConnectPassword()) )) {
            invalidFields.add("DomainConnectPassword");
        }
        // If any invalid fields, throw an exception
        if (!invalidFields.isEmpty()) {
            logger.error("Missing or invalid configuration parameters: {0}", invalidFields);
            // Every failing field name is collected before throwing, so a single exception lists
            // all the problems, for example [Host, port].
            throw new ConfigurationException(getMessage("ex.invalidFields", invalidFields));
        }
    }

    /**
     * Get localized messages
     *
     * @param key message key
     * @param objects message arguments
     *
     * @return the formatted message, or the key if formatting fails
     */
    public String getMessage(String key, Object... objects) {
        String message = key;
        try {
            // The key is also passed as the default text, so an unknown key comes back as the key
            // itself. If formatting throws, the catch logs the error and the method still returns
            // the key.
            message = getConnectorMessages().format(key, key, objects);
        } catch (Exception ex) {
            logger.error("getMessage error",ex);
        }
        return message;
    }

    public ISession getSession() {
        // The unlocked check skips synchronization once a session exists. The second check inside
        // the lock stops two threads that both saw null from opening two sessions.
        if (null == oSession) {
            synchronized (this) {
                if (null == oSession) {
                    // Building the connection logs in at once and throws
                    // InvalidCredentialException on failure. In that case oSession stays null, so
                    // a later call tries to connect again.
                    connection = new PeopleSoftConnection(this);
                    oSession = connection.getSession();
                }
            }
        }
        return oSession;
    }

    @Override
    public void release(){
        // Only a session that getSession actually opened is disconnected; the field itself is left
        // as it is.
        if (oSession != null)
                oSession.disconnect();
    }
}
