package org.braledex.openicf.connectors.as400.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400ConnectionPool;

import org.braledex.openicf.connectors.as400.As400Configuration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;

/**
 * @class As400 client class
 */
public class As400Client {

    private static final Log logger = Log.getLog(As400Client.class);

    private final As400Configuration configuration;
    private final AS400ConnectionPool connectionPool;

    /**
     * As400 client constructor
     * 
     * @param configuration
     *            the connector configuration
     */
    public As400Client(As400Configuration configuration) {
        this.configuration = configuration;
        this.connectionPool = new AS400ConnectionPool();
        // Max connections is always applied; the limits below are set only when configured, so a
        // null keeps the pool's own default.
        this.connectionPool.setMaxConnections(configuration.getMaximumConnections());

        if (configuration.getMaxLifetime() != null) {
            this.connectionPool.setMaxLifetime(configuration.getMaxLifetime());
        }

        if (configuration.getMaxInactivity() != null) {
            this.connectionPool.setMaxInactivity(configuration.getMaxInactivity());
        }

        if (configuration.getCleanupInterval() != null) {
            this.connectionPool.setCleanupInterval(configuration.getCleanupInterval());
        }

        if (configuration.getMaxUseCount() != null) {
            this.connectionPool.setMaxUseCount(configuration.getMaxUseCount());
        }
        if (configuration.getMaxUseTime() != null) {
            this.connectionPool.setMaxUseTime(configuration.getMaxUseTime());
        }
        this.connectionPool.setRunMaintenance(configuration.getIsRunMaintenance());
        this.connectionPool.setThreadUsed(configuration.getIsThreadUsed());
    }// end of constructor

    /**
     * getConnection will attempt to connect and return a session to AS400
     * system for connector designated credentials
     * 
     * @return AS400 object; after successful connection as400 session instance
     */
    public AS400 getConnection() {
        try {
            String host = configuration.getHostName();
            String userName = configuration.getUserName();
            // The password is decrypted again on every call and handed to the pool as a char
            // array.
            String password = SecurityUtil.decrypt(configuration.getPassword());
            // Each call picks a secure or plain connection from the configuration; both use the
            // COMMAND service.
            if (configuration.getIsSecure()) {
                return connectionPool.getSecureConnection(host, userName, password.toCharArray(), AS400.COMMAND);
            }
            return connectionPool.getConnection(host, userName, password.toCharArray(), AS400.COMMAND);
        } catch (Exception ex) {
            // Every failure, including an unreachable host, is reported as invalid credentials;
            // the full trace goes only to the log.
            logger.error("Invalid As400 credentials: {0}", As400Utility.getErrorTrace(ex));
            throw new InvalidCredentialException(configuration.getMessage(As400Constants.EX_INVALIDCREDENTIALS, ex));
        }
    }// end of getConnection method

    /**
     * getConnectionPool gets connector session pool to the AS400 system
     * 
     * @return AS400ConnectionPool object; the session pool instance
     */
    public AS400ConnectionPool getConnectionPool() {
        // Returns the shared pool itself, not a copy, so closing it ends connections for every
        // user of this client.
        return this.connectionPool;
    }// end of getConnectionPool method

}// end of Class As400Client
