package org.braledex.openicf.connectors.as400;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400ConnectionPool;

import java.util.HashSet;
import java.util.Set;

import org.braledex.openicf.connectors.as400.util.As400Client;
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
 * Holds the connection settings and, as a StatefulConfiguration, the pool shared by every
 * connector instance built from this configuration; the framework calls release() when the
 * configuration is discarded. The fields listed in ignore are runtime state, so the connectionPool
 * getter is not treated as a configuration property, and skipUnsupported skips property types the
 * framework cannot handle rather than failing.
 */
@ConfigurationClass(skipUnsupported = true, ignore = { "as400Service", "connectionPool" })
public class As400Configuration extends AbstractConfiguration implements StatefulConfiguration {

    /**
     * Logger for the As400 Connector Configuration
     */
    private static final Log logger = Log.getLog(As400Configuration.class);

    /**
     * Configuration properties for the As400 Connector
     */
    private String hostName;
    private String userName;
    private GuardedString password;
    // SSL is on unless switched off, and the pool is capped at 10 connections unless configured
    // otherwise.
    private boolean isSecure = true;
    private Integer maxConnections = 10;
    // A null value in the pool-tuning fields below means the setting was not configured.
    private Integer maxLifetime = null;
    private Integer maxInactivity = null;
    private Long maxUseTime;
    private Integer maxUseCount = null;
    private boolean isRunMaintenance = true;
    private boolean isThreadUsed = true;
    private Long cleanupInterval;

    private volatile As400Client as400Service = null;

    // as400 connection pool using HostName, UserName and password
    private volatile AS400ConnectionPool as400ConnectionPool = null;

    /**
     * Gets the Host Name
     *
     * @return HostName
     */
    @ConfigurationProperty(order = 1, displayMessageKey = "host.display", helpMessageKey = "host.help",
            required = true)
    public String getHostName() {
        return hostName;
    }

    /**
     * Sets the HostName
     *
     * @param hostName
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Gets the UserName of the AS400
     *
     * @return the UserName
     */
    @ConfigurationProperty(order = 2, displayMessageKey = "userName.display", helpMessageKey = "userName.help", required =
            true)
    public String getUserName() {
        return userName;
    }

    /**
     * Sets the UserName
     *
     * @param userName
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Gets the Password
     *
     * @return the password
     */
    @ConfigurationProperty(order = 3, displayMessageKey = "password.display", helpMessageKey = "password.help", required =
            true, confidential = true)
    public GuardedString getPassword() {
        return password;
    }

    /**
     * Sets the Password
     *
     * @param password
     */
    public void setPassword(GuardedString password) {
        this.password = password;
    }

    /**
     * Determines if the connection to AS400 when SSL enabled.
     *
     * @return true if SSL enabled otherwise false
     */
    @ConfigurationProperty(order = 4, displayMessageKey = "isSecure.display", helpMessageKey = "isSecure.help", required =
            true)
    public boolean getIsSecure() {
        return isSecure;
    }

    /**
     * Sets the isSecure to connect to AS400
     *
     * @param isSecure
     */
    public void setIsSecure(boolean isSecure) {
        this.isSecure = isSecure;
    }

    /**
     * Gets the maximum number of connections to AS400
     *
     * @return the Maximum number of connections to AS400
     */
    @ConfigurationProperty(order = 5, displayMessageKey = "maxConnections.display", groupMessageKey = "basic.group", helpMessageKey =
            "maxConnections.help")
    public Integer getMaximumConnections() {
        return maxConnections;
    }

    /**
     * Sets the MaximumConnections
     *
     * @param maximumConnections
     */
    public void setMaximumConnections(Integer maximumConnections) {
        this.maxConnections = maximumConnections;
    }

    /**
     * Gets the maximum lifetime of the AS400 connection
     *
     * @return maxlifetime
     */
    @ConfigurationProperty(order = 6, displayMessageKey = "maxLifetime.display", groupMessageKey = "basic.group", helpMessageKey =
            "maxLifetime.help")
    public Integer getMaxLifetime() {
        return maxLifetime;
    }

    /**
     * Sets the maximum lifetime of the AS400 connection
     *
     * @param maxLifetime
     */
    public void setMaxLifetime(Integer maxLifetime) {
        this.maxLifetime = maxLifetime;
    }

    /**
     * Gets the maximum InActivity for the AS400 Pool
     *
     * @return maxInactivity
     */
    @ConfigurationProperty(order = 7, displayMessageKey = "maxInactivity.display", groupMessageKey = "basic.group", helpMessageKey =
            "maxInactivity.help")
    public Integer getMaxInactivity() {
        return maxInactivity;
    }

    /**
     * Sets the Maximum Inactivity for the AS400 Pool
     *
     * @param maxInactivity
     */
    public void setMaxInactivity(Integer maxInactivity) {
        this.maxInactivity = maxInactivity;
    }


    /**
     * Gets the maximum time the AS400 connection is used
     *
     * @return maxUsetime
     */


    @ConfigurationProperty(order = 8, displayMessageKey = "maxUseTime.display", groupMessageKey = "basic.group", helpMessageKey =
            "maxUseTime.help")
    public Long getMaxUseTime() {
        return maxUseTime;
    }

    /**
     * Sets the maximum time the AS400 connection is used
     *
     * @param maxUseTime
     */
    public void setMaxUseTime(Long maxUseTime) {
        this.maxUseTime = maxUseTime;
    }

    /**
     * Gets the Maximum Use count of the AS400 Connection
     *
     * @return maxUseCount
     */

    @ConfigurationProperty(order = 9, displayMessageKey = "maxUseCount.display", groupMessageKey = "basic.group", helpMessageKey =
            "maxUseCount.help")
    public Integer getMaxUseCount() {
        return maxUseCount;
    }

    /**
     * Sets the Maximum Use count of the AS400 Connection
     *
     * @param maxUseCount
     */
    public void setMaxUseCount(Integer maxUseCount) {
        this.maxUseCount = maxUseCount;
    }

    /**
     * Determines if the ConnectionPoolMaintenance should run for the AS400 Pool
     *
     * @return true if maintenance should run otherwise false
     */

    @ConfigurationProperty(order = 10, displayMessageKey = "isRunMaintenance.display", groupMessageKey = "basic.group", helpMessageKey =
            "isRunMaintenance.help")
    public boolean getIsRunMaintenance() {
        return isRunMaintenance;
    }

    /**
     * Sets to run the ConnectionPoolMaintenance on AS400 pool
     *
     * @param isRunMaintenance
     */
    public void setIsRunMaintenance(boolean isRunMaintenance) {
        this.isRunMaintenance = isRunMaintenance;
    }

    /**
     * Determines whether threads should be used when running as a remote program
     *
     * @return true if thread should be used for AS400 Pool otherwise false
     */

    @ConfigurationProperty(order = 11, displayMessageKey = "isThreadUsed.display", groupMessageKey = "basic.group", helpMessageKey =
            "isThreadUsed.help")
    public boolean getIsThreadUsed() {
        return isThreadUsed;
    }

    /**
     * Sets thread to be used when running as a remote program AS400 Pool
     *
     * @param isThreadUsed
     */
    public void setIsThreadUsed(boolean isThreadUsed) {
        this.isThreadUsed = isThreadUsed;
    }

    /**
     * Gets the CleanUp Task Interval for the AS400 Pool Maintenance
     *
     * @return CleanupInterval
     */

    @ConfigurationProperty(order = 12, displayMessageKey = "cleanupInterval.display", groupMessageKey = "basic.group", helpMessageKey =
            "cleanupInterval.help")
    public Long getCleanupInterval() {
        return cleanupInterval;
    }

    /**
     * Sets the CleanUp Task Interval for the AS400 Pool Maintenance
     *
     * @param cleanupInterval
     */
    public void setCleanupInterval(Long cleanupInterval) {
        this.cleanupInterval = cleanupInterval;
    }

    // Collects every blank required field before throwing, so one exception names all of them,
    // e.g. [HostName, password], in no fixed order.
    @Override
    public void validate() {
        logger.ok("Validating As400 configuration parameters");
        Set<String> invalidFields = new HashSet<>();

        if (StringUtil.isBlank(hostName)) {
            invalidFields.add("HostName");
        }

        if (StringUtil.isBlank(userName)) {
            invalidFields.add("userName");
        }

        // The password is decrypted only to test its content; a password made only of spaces
        // counts as missing.
        if (StringUtil.isBlank(SecurityUtil.decrypt(password))) {
            invalidFields.add("password");
        }

        if (!invalidFields.isEmpty()) {
            logger.error("Missing or invalid configuration parameters: {0}", invalidFields);
            throw new ConfigurationException(getMessage("ex.invalidFields", invalidFields));
        }
        logger.ok("As400 connector configuration parameters validation success");
    }

    /**
     * This method is used to print the returned messages from resource bundle.
     *
     * @param key,   key of the message to be printed.
     * @param objects input attributes.
     * @return the message.
     */
    public String getMessage(String key, Object... objects) {
        // Starts as the key, so a formatting failure still returns readable text instead of null.
        String message = key;
        try {
            // The key doubles as the default text, so a key absent from the message bundle comes
            // back unchanged.
            message = getConnectorMessages().format(key, key, objects);
        } catch (Exception ex) {
            logger.error("Error while creating the message: {0}", ex);
        }

        return message;
    }

    //create the connection to the As400 Pool
    public AS400ConnectionPool getConnectionPool() {

        // The pool is built lazily on first use; the second check under the lock stops two threads
        // from each creating a client and a pool.
        if (as400ConnectionPool == null) {
            // there is no connection to the As400 Pool
            synchronized (this) {
                // set the double lock check
                if (as400ConnectionPool == null) {

                    // as400Service is assigned only here, so getConnection works only after this
                    // method has run once (init does this).
                    as400Service = new As400Client(this);
                    as400ConnectionPool = as400Service.getConnectionPool();
                }
            }
        }
        return as400ConnectionPool;
    }

    //get the connection to As400 Pool using As400Client which invokes the As400 Connection Pool
    public AS400 getConnection() {
        // Precondition: getConnectionPool must already have been called, otherwise as400Service is
        // still null.
        return as400Service.getConnection();
    }

    //release the connection from the As400 Pool
    public void release() {
        // When no connector ever built the pool there is nothing to close.
        if (as400ConnectionPool != null) {
            as400ConnectionPool.close();
        }
    }
}
