/*
 * Holds the connector's settings and also acts as the pool configuration. It extends the Tomcat
 * JDBC PoolProperties, so URL, username and driver class come from that base, while this class
 * adds password, page size and ignored users. validate checks the required values before use.
 * getConnection builds one shared pooled DataSource from these same properties on its first call
 * and borrows connections from it. release closes that pool, so a later getConnection builds a
 * fresh one.
 */
package org.braledex.openicf.connectors.saphanadb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.braledex.openicf.connectors.saphanadb.util.SapHanaDBExceptionHandler;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.ConfigurationException;
import org.identityconnectors.framework.common.objects.ConnectorMessages;
import org.identityconnectors.framework.spi.ConfigurationClass;
import org.identityconnectors.framework.spi.ConfigurationProperty;
import org.identityconnectors.framework.spi.StatefulConfiguration;

/**
 * The dataSource field is runtime state rather than a setting, so it is left out of the
 * framework's property handling.
 */
@ConfigurationClass(skipUnsupported = true, ignore = "dataSource")
public class SapHanaDBConfiguration extends PoolProperties implements StatefulConfiguration {

    private static final Log logger = Log.getLog(SapHanaDBConfiguration.class);

    /**
     * The password is kept as a GuardedString and decrypted by getPassword on each call, which is
     * also how the pool reads it when it is built from this object.
     */
    private GuardedString password;
    private Integer pageSize = 50;
    /**
     * Defaults to SYS and SYSTEM.
     */
    private String[] ignoreUsers = new String[]{"SYS", "SYSTEM"};

    /**
     * The field is volatile so that a thread whose unlocked check in getConnection sees a non-null
     * pool also sees that pool fully set up.
     */
    private volatile DataSource dataSource = null;

    private ConnectorMessages connectorMessages;

    public SapHanaDBConfiguration() {
    }

    @ConfigurationProperty(
            order = 1,
            displayMessageKey = "password.display",
            helpMessageKey = "password.help",
            confidential = true,
            required = true)
    public String getPassword() {
        if (password == null) {
            return null;
        }
        return SecurityUtil.decrypt(password);
    }

    public void setPassword(String password) {
        this.password = new GuardedString(password.toCharArray());
    }

    @ConfigurationProperty(order = 2,
            helpMessageKey = "pageSize.help",
            required = false,
            confidential = false,
            displayMessageKey = "pageSize.display")
    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    @ConfigurationProperty(order = 3,
            helpMessageKey = "ignoreUsers.help",
            required = false,
            confidential = false,
            displayMessageKey = "ignoreUsers.display")
    public String[] getIgnoreUsers() {
        return ignoreUsers;
    }

    public void setIgnoreUsers(String[] ignoreUsers) {
        this.ignoreUsers = ignoreUsers;
    }

    public ConnectorMessages getConnectorMessages() {
        return connectorMessages;
    }

    public void setConnectorMessages(ConnectorMessages connectorMessages) {
        this.connectorMessages = connectorMessages;
    }

    public String getMessage(String key, Object... objects) {
        String message = key;
        try {
            // The key is passed again as the default text. If formatting throws, including when no
            // messages were ever set, the raw key is returned instead.
            message = getConnectorMessages().format(key, key, objects);
        } catch (Exception ex) {
            logger.error("Error while creating the message: {0}", ex);
        }
        return message;
    }

    @Override
    public void validate() {
        Set<String> invalidFields = new HashSet<String>();
        if (StringUtil.isBlank(this.getUsername())) {
            invalidFields.add("username");
        }
        if (StringUtil.isBlank(this.getPassword())) {
            invalidFields.add("password");
        }
        if (StringUtil.isBlank(this.getUrl())) {
            invalidFields.add("url");
        }
        if (StringUtil.isBlank(this.getDriverClassName())) {
            invalidFields.add("driverClassName");
        }
        // The accepted range is 1 to 1000 inclusive: 50 passes, while 0 or 1001 is reported.
        if (pageSize <= 0 || pageSize > 1000) {
            invalidFields.add("pageSize");
        }

        // All failures are collected first, so a single exception names every bad field.
        if (!invalidFields.isEmpty()) {
            logger.error("Missing or invalid configuration parameters: {0}", invalidFields);
            throw new ConfigurationException(getMessage("ex.invalidFields", invalidFields));
        }
        logger.ok("Sap Hana connector configuration parameters validation success");
    }

    public Connection getConnection() {
        Connection connection = null;
        // Double-checked locking: only the first caller builds the pool, and the second check
        // stops two threads that both saw null from each creating a pool.
        if (null == dataSource) {
            synchronized (this) {
                if (null == dataSource) {
                    // Published only once its properties are set.
                    DataSource pool = new DataSource();
                    pool.setPoolProperties(this);
                    dataSource = pool;
                }
            }
        }
        try {
            connection = dataSource.getConnection();
            logger.ok("Connection established");
        } catch (SQLException e) {
            // If the handler returns instead of throwing, the method returns null.
            SapHanaDBExceptionHandler.handle(e);
        }
        return connection;
    }

    @Override
    public void release() {
        // Clearing the field lets the next getConnection build a new pool from the current
        // properties.
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }

}
