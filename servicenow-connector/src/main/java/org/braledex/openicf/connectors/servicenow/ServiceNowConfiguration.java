/*
 * Holds the settings that the framework checks and shows, plus the OAuth tokens and their expiry
 * that are set while the connector runs. It hands out one ServiceNowClient, built from this object
 * on first use. The six annotated getters make up the property list, in their order values. The
 * token accessors are public but kept out of that list by the class annotation. validate checks
 * the five required settings, and pageSize falls back to 100 when it is not set.
 */
package org.braledex.openicf.connectors.servicenow;

import org.braledex.openicf.connectors.servicenow.client.ServiceNowClient;
import org.identityconnectors.common.Assertions;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationClass;
import org.identityconnectors.framework.spi.ConfigurationProperty;

/**
 * Holds the connection settings, the OAuth tokens that the client obtains between calls and the
 * ServiceNowClient built from them. The tokens and their expiry are runtime state, hidden from the
 * property list.
 */
@ConfigurationClass(ignore = { "accessToken", "refreshToken", "tokenExpires" })
public class ServiceNowConfiguration extends AbstractConfiguration {

    private String instance;
    private String clientID;
    // The two secrets are GuardedString and marked confidential. validate can only check them for
    // null, because blankCheck takes a String.
    private GuardedString clientSecret;
    private String username;
    private GuardedString password;
    // This is the only optional property and validate leaves it unchecked, so whatever the caller
    // sets is kept as given.
    private int pageSize = 100;
    // Code outside this class sets the tokens and reads them back on this shared object. The
    // ignore list keeps the framework from showing them or asking for them.
    private GuardedString accessToken;
    private GuardedString refreshToken;
    // 0 counts as expired, so the first call fetches tokens.
    private long tokenExpires = 0;
    // Built by the first getClient call, under this object's monitor.
    private ServiceNowClient client;

    /**
     * The instance as host[:port]; the requests go to https://instance.
     */
    @ConfigurationProperty(order = 1,
            displayMessageKey = "instance.display",
            helpMessageKey = "instance.help",
            required = true)
    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    @ConfigurationProperty(order = 2,
            displayMessageKey = "clientID.display",
            helpMessageKey = "clientID.help",
            required = true)
    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    @ConfigurationProperty(order = 3,
            displayMessageKey = "clientSecret.display",
            helpMessageKey = "clientSecret.help",
            confidential = true, required = true)
    public GuardedString getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(GuardedString clientSecret) {
        this.clientSecret = clientSecret;
    }

    @ConfigurationProperty(order = 4,
            displayMessageKey = "username.display",
            helpMessageKey = "username.help",
            required = true)
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @ConfigurationProperty(order = 5,
            displayMessageKey = "password.display",
            helpMessageKey = "password.help",
            confidential = true, required = true)
    public GuardedString getPassword() {
        return password;
    }

    public void setPassword(GuardedString password) {
        this.password = password;
    }

    @ConfigurationProperty(order = 6,
            displayMessageKey = "pageSize.display",
            helpMessageKey = "pageSize.help")
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    // These accessors are public so that token state can be stored on the configuration between
    // calls, yet the ConfigurationClass ignore list leaves them out of the property list.
    public GuardedString getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(GuardedString accessToken) {
        this.accessToken = accessToken;
    }

    public GuardedString getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(GuardedString refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getTokenExpires() {
        return tokenExpires;
    }

    public void setTokenExpires(long tokenExpires) {
        this.tokenExpires = tokenExpires;
    }

    /**
     * The client is created lazily and reused for the life of this configuration.
     */
    ServiceNowClient getClient() {
        // The lock on this makes concurrent first calls share one client instead of each building
        // its own.
        synchronized (this) {
            if (client == null) {
                client = new ServiceNowClient(this);
            }
            return client;
        }
    }

    // blankCheck rejects null or blank text in the three string settings. The checks run in this
    // order and throw on the first failure, so a missing instance is reported before a missing
    // password.
    public void validate() {
        Assertions.blankCheck(instance, "instance");
        Assertions.blankCheck(clientID, "clientID");
        Assertions.nullCheck(clientSecret, "clientSecret");
        Assertions.blankCheck(username, "username");
        Assertions.nullCheck(password, "password");
    }
}
