package com.ibm.as400.access;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for jt400's AS400ConnectionPool: it signs on to the in-memory IBM i of {@link AS400}.
 * The stand-in system's own user and password are its settings, the system properties
 * {@code as400.user} (default QSECOFR) and {@code as400.password} (default secret); a sign-on with
 * any other is refused. A returned connection is handed out again to the same system and user.
 */
public class AS400ConnectionPool {

    private final List<AS400> free = new ArrayList<>();
    private final List<AS400> inUse = new ArrayList<>();
    private int maxConnections = -1;

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    // The timings and threads of pool maintenance do not apply to an in-memory system.
    public void setMaxLifetime(long maxLifetime) {
    }

    public void setMaxInactivity(long maxInactivity) {
    }

    public void setCleanupInterval(long cleanupInterval) {
    }

    public void setMaxUseCount(int maxUseCount) {
    }

    public void setMaxUseTime(long maxUseTime) {
    }

    public void setRunMaintenance(boolean runMaintenance) {
    }

    public void setThreadUsed(boolean threadUsed) {
    }

    public AS400 getConnection(String systemName, String userID, char[] password, int service) {
        return connect(systemName, userID, password);
    }

    public AS400 getSecureConnection(String systemName, String userID, char[] password, int service) {
        return connect(systemName, userID, password);
    }

    private synchronized AS400 connect(String systemName, String userID, char[] password) {
        if (!System.getProperty("as400.user", "QSECOFR").equalsIgnoreCase(userID)
                || !System.getProperty("as400.password", "secret").equals(new String(password))) {
            throw new SecurityException("CPF2234: Password or user profile " + userID + " not correct on " + systemName);
        }
        AS400 connection = new AS400(systemName, userID);
        for (AS400 pooled : free) {
            if (pooled.profiles() == connection.profiles() && pooled.getUserId().equals(connection.getUserId())) {
                connection = pooled;
            }
        }
        if (!free.remove(connection) && maxConnections >= 0 && inUse.size() >= maxConnections) {
            throw new IllegalStateException("Maximum number of connections (" + maxConnections + ") reached");
        }
        inUse.add(connection);
        return connection;
    }

    public synchronized void returnConnectionToPool(AS400 connection) {
        if (inUse.remove(connection)) {
            free.add(connection);
        }
    }

    public synchronized void close() {
        free.forEach(AS400::disconnectAllServices);
        inUse.forEach(AS400::disconnectAllServices);
        free.clear();
        inUse.clear();
    }
}
