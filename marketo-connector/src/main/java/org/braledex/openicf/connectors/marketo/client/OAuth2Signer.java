/*
 * Adds an OAuth2 bearer token and a JSON Accept header to each request, and fetches a new token
 * with the client-credentials grant when none is held or the held one has expired. The token and
 * its expiry, in seconds since the epoch, are stored on the configuration, so later sign calls
 * that share that configuration reuse them.
 */
package org.braledex.openicf.connectors.marketo.client;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.methods.HttpRequestBase;
import org.braledex.json.JsonValue;
import org.braledex.openicf.connectors.marketo.MarketoConfiguration;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.ConnectorException;

/**
 * Signs  request with a OAuth2 bearer token.
 */
class OAuth2Signer implements AuthSigner {
    private final MarketoConfiguration config;

    public OAuth2Signer(MarketoConfiguration config, String uri) {
        this.config = config;
    }

    public void sign(final HttpRequestBase request) {
        // Expiry is compared in whole seconds: a token fetched at second 1000 with expires_in 3600
        // is refreshed once the clock passes 4600.
        if (config.getAccessToken() == null
                || config.getTokenExpiration().compareTo(System.currentTimeMillis() / 1000) < 0) {
            refreshToken();
        }

        request.addHeader("Authorization", "Bearer " + config.getAccessToken());
        request.addHeader("Accept", "application/json");
    }

    private void refreshToken() {
        // This client uses the passthrough signer, so fetching the token does not call sign again.
        HttpClient client = new HttpClient();
        // The holder lets the accessor callback pass the secret out of the anonymous class, whose
        // captured locals must be effectively final.
        final AtomicReference<String> secret = new AtomicReference<String>();
        
        config.getClientSecret().access(new GuardedString.Accessor() {
            public void access(char[] clearChars) {
                secret.set(new String(clearChars));
            }
        });

        String endpoint =
                new StringBuilder().append("https://").append(config.getInstance()).append(
                        "/identity/oauth/token").append("?grant_type=client_credentials").append(
                        "&client_id=").append(config.getClientId()).append("&client_secret=")
                        .append(secret.get()).toString();
        try {
            JsonValue results = client.sendGetRequest(new URI(endpoint));
            config.setAccessToken(results.get("access_token").asString());
            config.setTokenExpiration((System.currentTimeMillis() / 1000)
                    + results.get("expires_in").asLong());
        } catch (URISyntaxException e) {
            throw new ConnectorException(e);
        }
    }
}
