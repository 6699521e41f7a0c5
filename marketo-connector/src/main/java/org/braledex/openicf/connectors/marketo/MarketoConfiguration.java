package org.braledex.openicf.connectors.marketo;

import org.braledex.openicf.connectors.groovy.ScriptedConfiguration;
import org.braledex.openicf.connectors.marketo.client.MarketoClient;
import org.identityconnectors.common.Assertions;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.spi.ConfigurationClass;
import org.identityconnectors.framework.spi.ConfigurationProperty;

/**
 * Holds the Marketo connection settings, the OAuth token obtained with them and the MarketoClient
 * built from them. As a StatefulConfiguration, one instance serves every connector instance, so
 * they all share the client and the token until release() runs.
 */
@ConfigurationClass(skipUnsupported = true, ignore = { "accessToken", "tokenExpiration" })
public class MarketoConfiguration extends ScriptedConfiguration {

    /**
     * Host and optional port of the Marketo REST API, without the scheme; "https://" is added.
     */
    private String instance;
    private String clientId;
    private GuardedString clientSecret;
    /**
     * Name of the static list that created leads join and that a search without a filter lists.
     */
    private String listName;
    /**
     * Comma-separated lead fields to read; null reads Marketo's default fields.
     */
    private String leadFields;
    private String partitionName;
    /**
     * OAuth token state, kept between calls: the token and its expiry in epoch seconds.
     */
    private String accessToken;
    private Long tokenExpiration = 0L;
    private MarketoClient client;

    @ConfigurationProperty(order = 1, displayMessageKey = "instance.display",
            helpMessageKey = "instance.help", required = true)
    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    @ConfigurationProperty(order = 2, displayMessageKey = "clientId.display",
            helpMessageKey = "clientId.help", required = true)
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @ConfigurationProperty(order = 3, displayMessageKey = "clientSecret.display",
            helpMessageKey = "clientSecret.help", required = true, confidential = true)
    public GuardedString getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(GuardedString clientSecret) {
        this.clientSecret = clientSecret;
    }

    @ConfigurationProperty(order = 4, displayMessageKey = "listName.display",
            helpMessageKey = "listName.help", required = true)
    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    @ConfigurationProperty(order = 5, displayMessageKey = "leadFields.display",
            helpMessageKey = "leadFields.help")
    public String getLeadFields() {
        return leadFields;
    }

    public void setLeadFields(String leadFields) {
        this.leadFields = leadFields;
    }

    @ConfigurationProperty(order = 6, displayMessageKey = "partitionName.display",
            helpMessageKey = "partitionName.help")
    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Long getTokenExpiration() {
        return tokenExpiration;
    }

    public void setTokenExpiration(Long tokenExpiration) {
        this.tokenExpiration = tokenExpiration;
    }

    /**
     * The client is created lazily and reused until release().
     */
    public MarketoClient getHttpClient() {
        synchronized (this) {
            if (client == null) {
                client = new MarketoClient(this);
            }
            return client;
        }
    }

    /**
     * The object the scripts get as their customized connection. No decoration is configured, so
     * it is the object itself.
     */
    public Object getDecoratedObject(Object object) {
        return object;
    }

    @Override
    public void validate() {
        Assertions.blankCheck(instance, "instance");
        Assertions.blankCheck(clientId, "clientId");
        Assertions.nullCheck(clientSecret, "clientSecret");
        Assertions.blankCheck(listName, "listName");
    }

    /**
     * Drops the client, so that the next call builds a fresh one; the settings stay.
     */
    @Override
    public void release() {
        super.release();
        client = null;
    }
}
