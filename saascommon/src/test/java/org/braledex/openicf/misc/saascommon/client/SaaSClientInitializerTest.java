/*
 * Checks that the HTTP client from SaaSConfiguration obtains an OAuth token with the client
 * credentials grant for its first call, reuses the token while it is valid, and fetches a new one
 * once the stored expiration has passed. The token and its expiration, in epoch seconds, are kept
 * on the configuration, which the test reads and changes directly. A rejected client secret
 * surfaces as InvalidCredentialException from the request itself.
 */
package org.braledex.openicf.misc.saascommon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.braledex.openicf.misc.saascommon.SaaSConfiguration;
import org.braledex.openicf.stubs.SalesforceServer;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The OAuth token handling of the client that SaaSConfiguration builds, against the Salesforce
 * stand-in's token endpoint and data API.
 */
class SaaSClientInitializerTest {

    private SalesforceServer server;

    /**
     * Port 0 lets the server pick a free port, which configuration() reads back for both URIs.
     */
    @BeforeEach
    void start() throws IOException {
        server = new SalesforceServer(0);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Points both the data API and the token endpoint at the local server over https and uses
     * client credentials with the given secret, with basic auth for the token request switched
     * off.
     */
    private SaaSConfiguration configuration(String secret) {
        SaaSConfiguration configuration = new SaaSConfiguration();
        configuration.setServiceUri("https://localhost:" + server.getPort() + "/services/data/v48.0");
        configuration.setTokenEndpoint("https://localhost:" + server.getPort() + "/services/oauth2/token");
        configuration.setClientId(SalesforceServer.CLIENT_ID);
        configuration.setClientSecret(new GuardedString(secret.toCharArray()));
        configuration.setGrantType("client_credentials");
        configuration.setUseBasicAuthForOauthTokenNeg(false);
        return configuration;
    }

    /**
     * Sends a GET to the service URI through the configuration's client, which supplies the token,
     * and returns only the status code.
     */
    private static int status(SaaSConfiguration configuration) throws IOException {
        return configuration.getHttpClientInstance().execute(new HttpGet(configuration.getServiceUri()),
                response -> response.getStatusLine().getStatusCode());
    }

    /**
     * The first call obtains a token valid for more than 3500 seconds from now, and a second call
     * reuses it. Moving the expiration one second into the past forces a renewal, so the third
     * call must carry a different token. A wrong secret fails the request with invalid_client in
     * the message.
     */
    @Test
    void renewsTheAccessTokenOnceItHasExpired() throws IOException {
        SaaSConfiguration configuration = configuration(SalesforceServer.CLIENT_SECRET);
        assertEquals(200, status(configuration));
        String first = configuration.getAccessToken();
        assertTrue(configuration.getTokenExpiration() > System.currentTimeMillis() / 1000L + 3500);

        assertEquals(200, status(configuration));
        assertEquals(first, configuration.getAccessToken());

        configuration.setTokenExpiration(System.currentTimeMillis() / 1000L - 1);
        assertEquals(200, status(configuration));
        assertNotEquals(first, configuration.getAccessToken());
        configuration.release();

        SaaSConfiguration wrong = configuration("wrong");
        InvalidCredentialException e = assertThrows(InvalidCredentialException.class, () -> status(wrong));
        assertTrue(e.getMessage().contains("invalid_client"), e.getMessage());
        wrong.release();
    }
}
