/*
 * Holds the settings of a scripted MongoDB connector and owns the one MongoDB client built from
 * them. The framework fills each property through its setter, and validate checks them, but only
 * when no connection URI is given. getMongoClient builds a single MongoDBConnection from this
 * object on first use and hands its client to every later caller. release disposes that connection
 * and clears it, so the next getMongoClient builds a new one from the settings as they are then.
 * The attribute name lists are stored as lists and turned into arrays only in their property
 * getters.
 */
package org.braledex.openicf.connectors.mongodb;

import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.braledex.openicf.connectors.groovy.ScriptedConfiguration;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.spi.ConfigurationClass;
import org.identityconnectors.framework.spi.ConfigurationProperty;

@ConfigurationClass(skipUnsupported = true)
public class MongoDBConfiguration extends ScriptedConfiguration {
    /**
     * When non-blank, validate skips every other check; MongoDBConnection builds the client from
     * this URI alone whenever it is non-null, ignoring host, credentials, cluster and pool
     * settings.
     */
    private String connectionURI = null;
    /**
     * Default target is localhost on port 27017; when cluster addresses are used, this host and
     * port become the first server in the list.
     */
    private String host = "localhost";
    private int port = 27017;
    /**
     * A non-blank user makes userDatabase and password required in validate, and the three
     * together form the driver credential.
     */
    private String user = null;
    private GuardedString password = null;
    private String userDatabase = null;
    /**
     * Extra servers, each written "hostname:port", for example "db2:27018"; validate checks the
     * array only when its first element is non-null.
     */
    private String[] clusterAddresses = null;

    private String database = null;

    /**
     * SSL and host name validation are on unless turned off; MongoDBConnection passes the negated
     * validation flag to the driver as "invalid host name allowed".
     */
    private boolean sslEnabled = true;
    private boolean sslHostNameValidation = true;
    /**
     * Pool settings go to the driver options on the non-URI path; validate requires the first
     * three to be at least 0 and maxConnectionsPerHost to be at least 1.
     */
    private int maxConnectionIdleTime = 0;
    private int maxConnectionLifeTime = 0;
    private int minConnectionsPerHost = 0;
    private int maxConnectionsPerHost = 5;

    /**
     * Both lists start empty, so the fetch methods return an empty list, never null, until a
     * setter replaces them.
     */
    private List<String> dateAttributes = new ArrayList<>();
    private List<String> arrayAttributes = new ArrayList<>();
    private boolean includeNullValue = false;
    private boolean includeEmptyList = false;
    /**
     * Pattern and zone handed to the document builder for date attributes; the quoted T and Z are
     * literal text in the pattern.
     */
    private String dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private String timeZone = "UTC";
    /**
     * Attribute name under which the connector adds the object id before building a document.
     */
    private String ICFName = "name";

    //Mongo connection
    private volatile MongoDBConnection connection = null;

    /**
     * The order values 1 to 21 place each property in the framework's property list; entries from
     * order 16 onward fall in the connection group, the rest in the basic group.
     */
    @ConfigurationProperty(order = 1, displayMessageKey = "connectionURI.display",
            groupMessageKey = "basic.group", helpMessageKey = "connectionURI.help",
            required = false, confidential = false)
    public String getConnectionURI() {
        return connectionURI;
    }

    public void setConnectionURI(String connectionURI) {
        this.connectionURI = connectionURI;
    }

    @ConfigurationProperty(order = 2, displayMessageKey = "host.display",
            groupMessageKey = "basic.group", helpMessageKey = "host.help",
            required = false, confidential = false)
    public String getHost() { return host; }
    public void setHost(final String host) { this.host = host; }

    @ConfigurationProperty(order = 3, displayMessageKey = "port.display",
            groupMessageKey = "basic.group", helpMessageKey = "port.help",
            required = false, confidential = false)
    public int getPort() { return port; }
    public void setPort(final int port) { this.port = port; }

    @ConfigurationProperty(order = 4, displayMessageKey = "user.display",
            groupMessageKey = "basic.group", helpMessageKey = "user.help",
            required = false, confidential = false)
    public String getUser() { return user; }
    public void setUser(final String user) { this.user = user; }

    /**
     * Marked confidential, and held as a GuardedString, which MongoDBConnection decrypts only when
     * it builds the credential.
     */
    @ConfigurationProperty(order = 5, displayMessageKey = "password.display",
            groupMessageKey = "basic.group", helpMessageKey = "password.help",
            required = false, confidential = true)
    public GuardedString getPassword() { return password; }
    public void setPassword(GuardedString password) { this.password = password; }

    @ConfigurationProperty(order = 6, displayMessageKey = "userDatabase.display",
            groupMessageKey = "basic.group", helpMessageKey = "userDatabase.help",
            required = false, confidential = false)
    public String getUserDatabase() { return userDatabase; }
    public void setUserDatabase(final String userDatabase) { this.userDatabase = userDatabase; }

    @ConfigurationProperty(order = 7, displayMessageKey = "clusterAddresses.display",
            groupMessageKey = "basic.group", helpMessageKey = "clusterAddresses.help",
            required = false, confidential = false)
    public String[] getClusterAddresses() { return clusterAddresses; }
    public void setClusterAddresses(final String[] clusterAddresses) { this.clusterAddresses = clusterAddresses; }

    @ConfigurationProperty(order = 8, displayMessageKey = "dateAttributes.display",
            groupMessageKey = "basic.group", helpMessageKey = "dateAttributes.help",
            required = false, confidential = false)
    public String[] getDateAttributes() { return dateAttributes.toArray(new String[dateAttributes.size()]); }
    /**
     * Arrays.asList wraps the given array without copying it, so the stored list is fixed in size
     * and later writes to that array show through it.
     */
    public void setDateAttributes(final String[] dateAttributes) { this.dateAttributes = Arrays.asList(dateAttributes); }

    @ConfigurationProperty(order = 9, displayMessageKey = "database.display",
            groupMessageKey = "basic.group", helpMessageKey = "database.help",
            required = false, confidential = false)
    public String getDatabase() { return database; }
    public void setDatabase(final String database) { this.database = database; }

    @ConfigurationProperty(order = 10, displayMessageKey = "arrayAttributes.display",
            groupMessageKey = "basic.group", helpMessageKey = "arrayAttributes.help",
            required = false, confidential = false)
    public String[] getArrayAttributes() { return arrayAttributes.toArray(new String[arrayAttributes.size()]); }
    public void setArrayAttributes(final String[] arrayAttributes) { this.arrayAttributes = Arrays.asList(arrayAttributes); }

    @ConfigurationProperty(order = 11, displayMessageKey = "includeNullValue.display",
            groupMessageKey = "basic.group", helpMessageKey = "includeNullValue.help",
            required = false, confidential = false)
    public boolean isIncludeNullValue() { return includeNullValue; }
    public void setIncludeNullValue(final boolean includeNullValue) { this.includeNullValue = includeNullValue; }

    @ConfigurationProperty(order = 12, displayMessageKey = "includeEmptyList.display",
            groupMessageKey = "basic.group", helpMessageKey = "includeEmptyList.help",
            required = false, confidential = false)
    public boolean isIncludeEmptyList() { return includeEmptyList; }
    public void setIncludeEmptyList(final boolean includeEmptyList) { this.includeEmptyList = includeEmptyList; }

    /**
     * Unlike the array getters, these return the stored lists themselves; the connector passes
     * them to the document builder.
     */
    public List<String> fetchArrayAttributes() { return arrayAttributes; }
    public List<String> fetchDateAttributes() { return dateAttributes; }

    @ConfigurationProperty(order = 13, displayMessageKey = "dateFormat.display",
            groupMessageKey = "basic.group", helpMessageKey = "dateFormat.help",
            required = false, confidential = false)
    public String getDateFormat() { return dateFormat; }
    public void setDateFormat(final String dateFormat) { this.dateFormat = dateFormat; }

    @ConfigurationProperty(order = 14, displayMessageKey = "timeZone.display",
            groupMessageKey = "basic.group", helpMessageKey = "timeZone.help",
            required = false, confidential = false)
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(final String timeZone) { this.timeZone = timeZone; }

    @ConfigurationProperty(order = 15, displayMessageKey = "ICFName.display",
            groupMessageKey = "basic.group", helpMessageKey = "ICFName.help",
            required = false, confidential = false)
    public String getICFName() { return ICFName; }
    public void setICFName(final String ICFName) { this.ICFName = ICFName; }

    @ConfigurationProperty(order = 16, displayMessageKey = "sslEnabled.display",
            groupMessageKey = "connection.group", helpMessageKey = "sslEnabled.help",
            required = false, confidential = false)
    public boolean isSslEnabled() { return sslEnabled; }
    public void setSslEnabled(final boolean sslEnabled) { this.sslEnabled = sslEnabled; }

    @ConfigurationProperty(order = 17, displayMessageKey = "sslHostNameValidation.display",
            groupMessageKey = "connection.group", helpMessageKey = "sslHostNameValidation.help",
            required = false, confidential = false)
    public boolean isSslHostNameValidation() { return sslHostNameValidation; }
    public void setSslHostNameValidation(final boolean sslHostNameValidation) { this.sslHostNameValidation = sslHostNameValidation; }

    @ConfigurationProperty(order = 18, displayMessageKey = "maxConnectionIdleTime.display",
            groupMessageKey = "connection.group", helpMessageKey = "maxConnectionIdleTime.help",
            required = false, confidential = false)
    public int getMaxConnectionIdleTime() { return maxConnectionIdleTime; }
    public void setMaxConnectionIdleTime(final int maxConnectionIdleTime) { this.maxConnectionIdleTime = maxConnectionIdleTime; }

    @ConfigurationProperty(order = 19, displayMessageKey = "maxConnectionLifeTime.display",
            groupMessageKey = "connection.group", helpMessageKey = "maxConnectionLifeTime.help",
            required = false, confidential = false)
    public int getMaxConnectionLifeTime() { return maxConnectionLifeTime; }
    public void setMaxConnectionLifeTime(final int maxConnectionLifeTime) { this.maxConnectionLifeTime = maxConnectionLifeTime; }

    @ConfigurationProperty(order = 20, displayMessageKey = "minConnectionsPerHost.display",
            groupMessageKey = "connection.group", helpMessageKey = "minConnectionsPerHost.help",
            required = false, confidential = false)
    public int getMinConnectionsPerHost() { return minConnectionsPerHost; }
    public void setMinConnectionsPerHost(final int minConnectionsPerHost) { this.minConnectionsPerHost = minConnectionsPerHost; }

    @ConfigurationProperty(order = 21, displayMessageKey = "maxConnectionsPerHost.display",
            groupMessageKey = "connection.group", helpMessageKey = "maxConnectionsPerHost.help",
            required = false, confidential = false)
    public int getMaxConnectionsPerHost() { return maxConnectionsPerHost; }
    public void setMaxConnectionsPerHost(final int maxConnectionsPerHost) { this.maxConnectionsPerHost = maxConnectionsPerHost; }

    /**
     * Throws IllegalArgumentException at the first setting that breaks a rule, and returns
     * normally when all rules hold.
     */
    public void validate() {

        // MongoDBConnection builds the client from the URI alone in that case, so none of the
        // checks below apply.
        if (StringUtil.isBlank(connectionURI)) {
            // A user without its authentication database or password could not form a credential,
            // so both are required together with the user.
            if (StringUtil.isNotBlank(user)) {
                if (StringUtil.isBlank(userDatabase)) {
                    throw new IllegalArgumentException("userDatabase cannot be null or empty if a user is defined");
                }
                if (password == null) {
                    throw new IllegalArgumentException("password cannot be null if a user is defined");
                }
            }
            if (StringUtil.isBlank(host)) {
                throw new IllegalArgumentException("Host can't be null or empty");
            }
            // Any value from 0 to 65535 passes; for example 70000 or -1 is rejected.
            if (port < 0 || port > 65535) {
                throw new IllegalArgumentException("The port number should be 0 through 65535");
            }
            if (clusterAddresses != null && clusterAddresses.length > 0 && clusterAddresses[0] != null) {
                for (int i = 0; i < clusterAddresses.length; i++) {
                    // A missing colon is rejected before splitting; an entry such as "db2:27018:x"
                    // splits into three parts and fails the length check below.
                    if (!clusterAddresses[i].contains(":")) {
                        throw new IllegalArgumentException("Cluster: an instance must be of the form: \"hostname:portNumber\"");
                    }
                    String[] addr = clusterAddresses[i].split(":");
                    if (addr.length != 2) {
                        throw new IllegalArgumentException("Cluster: an instance must be of the form: \"hostname:portNumber\"");
                    }

                    if (StringUtil.isBlank(addr[0])) {
                        throw new IllegalArgumentException("Cluster: host can't be null or empty");
                    }

                    // This local shadows the port field for the rest of the loop body; a
                    // non-numeric port such as "db2:abc" makes parseInt throw
                    // NumberFormatException, which is itself an IllegalArgumentException.
                    int port = Integer.parseInt(addr[1]);

                    if (port < 0 || port > 65535) {
                        throw new IllegalArgumentException("Cluster: the port number should be 0 through 65535");
                    }
                }
            }
            if (maxConnectionIdleTime < 0) {
                throw new IllegalArgumentException("maxConnectionIdleTime must be >= 0");
            }

            if (maxConnectionLifeTime < 0) {
                throw new IllegalArgumentException("maxConnectionLifeTime must be >= 0");
            }

            if (minConnectionsPerHost < 0) {
                throw new IllegalArgumentException("minConnectionsPerHost must be >= 0");
            }

            // The pool must allow at least one connection per host, so 0 is rejected here even
            // though 0 passes the three checks above.
            if (maxConnectionsPerHost < 1) {
                throw new IllegalArgumentException("maxConnectionsPerHost must be > 0");
            }
        }
    }

    /**
     * Package-private; builds the connection at most once and, once it exists, returns its client
     * without taking the lock, which depends on the field being volatile.
     */
    MongoClient getMongoClient() {
        // Read once: a release() on another thread may clear the field.
        MongoDBConnection current = connection;
        if (current == null) {
            synchronized (this) {
                // A second check under the lock stops two threads that both saw null from each
                // creating and leaking a connection.
                if (connection == null) {
                    connection = new MongoDBConnection(this);
                }
                current = connection;
            }
        }
        return current.getMongoClient();
    }

    @Override
    public void release() {
        // Uses the same lock as getMongoClient, so no new connection can be created while the old
        // one is being disposed.
        synchronized (this) {
            super.release();

            if (connection != null) {
                connection.dispose();
                // Clearing the field makes the next getMongoClient build a fresh connection
                // instead of returning a closed client.
                connection = null;
            }
        }
    }
}
