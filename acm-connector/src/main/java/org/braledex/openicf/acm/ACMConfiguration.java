/*
 * Holds the connector's settings: two hosts with defaults, a tenant, and the integration
 * credentials, with the secret ones kept as GuardedString. The annotations place the fields in a
 * basic and an integration group and mark which are confidential or required. validate checks
 * presence, blankness and two ID suffixes. getClient builds one AdobeClient from this object on
 * first use and hands out that same client until release clears it, so the next call builds a
 * fresh one from the current values.
 */
package org.braledex.openicf.acm;

import org.braledex.openicf.acm.client.AdobeClient;
import org.identityconnectors.common.Assertions;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.ConfigurationProperty;
import org.identityconnectors.framework.spi.StatefulConfiguration;

/**
 * As a StatefulConfiguration, this instance is kept by the framework across connector instances,
 * so the cached client is shared by every connector built from it.
 */
public class ACMConfiguration extends AbstractConfiguration implements StatefulConfiguration {
    /**
     * These defaults stand until a setter replaces them, and validate rejects a null or blank
     * replacement.
     */
    private String endpoint = "mc.adobe.io";
    private String imsHost = "ims-na1.adobelogin.com";
    private String tenant;
    private GuardedString apiKey;
    private String technicalAccountID;
    private String organizationID;
    private GuardedString clientSecret;
    private GuardedString privateKey;
    private GuardedString accessToken;
    /**
     * Cached client: changing a setting after it exists does not replace it; only release followed
     * by getClient does.
     */
    private AdobeClient client;

    @ConfigurationProperty(order = 1,
            helpMessageKey = "endpoint.help",
            displayMessageKey = "endpoint.display",
            groupMessageKey = "basic.group",
            confidential = false, required = true)
    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    @ConfigurationProperty(order = 2,
            helpMessageKey = "imsHost.help",
            displayMessageKey = "imsHost.display",
            groupMessageKey = "basic.group",
            confidential = false, required = true)
    public String getImsHost() {
        return imsHost;
    }

    public void setImsHost(String imsHost) {
        this.imsHost = imsHost;
    }

    @ConfigurationProperty(order = 3,
            helpMessageKey = "tenant.help",
            displayMessageKey = "tenant.display",
            groupMessageKey = "basic.group",
            confidential = false, required = true)
    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    /**
     * Order numbering restarts here, because it is counted within each group: basic fields run 1
     * to 3 and integration fields run 1 to 6.
     */
    @ConfigurationProperty(order = 1,
            helpMessageKey = "apiKey.help",
            displayMessageKey = "apiKey.display",
            groupMessageKey = "integration.group",
            confidential = true, required = true)
    public GuardedString getApiKey() {
        return apiKey;
    }

    public void setApiKey(GuardedString apiKey) {
        this.apiKey = apiKey;
    }

    @ConfigurationProperty(order = 2,
            helpMessageKey = "techAccId.help",
            displayMessageKey = "techAccId.display",
            groupMessageKey = "integration.group",
            confidential = false, required = true)
    public String getTechnicalAccountID() {
        return technicalAccountID;
    }

    public void setTechnicalAccountID(String technicalAccountID) {
        this.technicalAccountID = technicalAccountID;
    }

    @ConfigurationProperty(order = 3,
            helpMessageKey = "orgId.help",
            displayMessageKey = "orgId.display",
            groupMessageKey = "integration.group",
            confidential = false, required = true)
    public String getOrganizationID() {
        return organizationID;
    }

    public void setOrganizationID(String organizationID) {
        this.organizationID = organizationID;
    }

    @ConfigurationProperty(order = 4,
            helpMessageKey = "clientSecret.help",
            displayMessageKey = "clientSecret.display",
            groupMessageKey = "integration.group",
            confidential = true, required = true)
    public GuardedString getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(GuardedString clientSecret) {
        this.clientSecret = clientSecret;
    }

    @ConfigurationProperty(order = 5,
            helpMessageKey = "privateKey.help",
            displayMessageKey = "privateKey.display",
            groupMessageKey = "integration.group",
            confidential = true, required = true)
    public GuardedString getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(GuardedString privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Left optional: it has no required flag, and validate never checks this field.
     */
    @ConfigurationProperty(order = 6,
            helpMessageKey = "accessToken.help",
            displayMessageKey = "accessToken.display",
            groupMessageKey = "integration.group",
            confidential = true)
    public GuardedString getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(GuardedString accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Holding the lock on this across the null test and the assignment means two threads calling
     * at once get one client, not two.
     */
    AdobeClient getClient() {
        // The client is created lazily and reused until release().
        synchronized (this) {
            if (client == null) {
                client = new AdobeClient(this);
            }
            return client;
        }
    }


    /**
     * Each field gets a null check before its blank check, so a missing value fails with the null
     * message rather than the blank one. The first failing check throws, and later fields go
     * unchecked.
     */
    public void validate() {
        Assertions.nullCheck(endpoint, "Endpoint");
        Assertions.blankCheck(endpoint, "Endpoint");
        Assertions.nullCheck(imsHost, "IMS Host");
        Assertions.blankCheck(imsHost, "IMS Host");
        Assertions.nullCheck(tenant, "Tenant");
        Assertions.blankCheck(tenant, "Tenant");
        Assertions.nullCheck(apiKey, "API Key");
        // The key is decrypted so that the blank test sees the clear text, not the guarded
        // wrapper.
        Assertions.blankCheck(SecurityUtil.decrypt(apiKey), "API Key");
        Assertions.nullCheck(technicalAccountID, "technicalAccountID");
        Assertions.blankCheck(technicalAccountID, "technicalAccountID");
        if (!technicalAccountID.endsWith("@techacct.adobe.com"))
            throw new RuntimeException("Technical Account ID must ends with \"@techacct.adobe.com\".");
        Assertions.nullCheck(organizationID, "organizationID");
        Assertions.blankCheck(organizationID, "organizationID");
        if (!organizationID.endsWith("@AdobeOrg"))
            throw new RuntimeException("Organization ID must ends with \"@AdobeOrg\".");
        Assertions.nullCheck(clientSecret, "clientSecret");
        Assertions.blankCheck(clientSecret.toString(), "clientSecret");
        Assertions.nullCheck(privateKey, "privateKey");
        Assertions.blankCheck(privateKey.toString(), "privateKey");
    }

    /**
     * Drops the cached client so that the next getClient call constructs a new one; the setting
     * fields are kept.
     */
    public void release() {
        client = null;
    }
}
