/*
 * Keeps OAuth bearer tokens in the shared connector configuration and signs each API request with
 * them. authenticate is the entry point. When both tokens are absent it first runs the password
 * grant. If the stored expiry has passed, it then runs the refresh_token grant. Finally it
 * decrypts the access token into an Authorization header. Both grants post a form to the
 * instance's OAuth URL through sendTokenRequest, which writes the new token pair and expiry back
 * to the configuration, so every client built on the same configuration sees them.
 */
package org.braledex.openicf.connectors.servicenow.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.braledex.openicf.connectors.servicenow.ServiceNowConfiguration;
import org.braledex.openicf.connectors.servicenow.UrlBuilder;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.json.JSONObject;

class OAuth {
    private static final Log logger = Log.getLog(OAuth.class);
    /**
     * This configuration is mutated: tokens and expiry time are written back after every
     * successful grant.
     */
    private final ServiceNowConfiguration config;

    OAuth(ServiceNowConfiguration config) {
        if (config == null) {
            logger.error("Config cannot be null");
            throw new NullPointerException("Config cannot be null");
        }
        this.config = config;
    }

    void authenticate(HttpRequestBase request) {
        if (request == null) {
            logger.error("Request cannot be null");
            throw new NullPointerException("Request cannot be null");
        }

        // The password grant runs only when both tokens are null; if either is set, the code
        // relies on the expiry check below. A fresh grant stores a future expiry, so no refresh
        // follows it within the same call.
        if (config.getAccessToken() == null && config.getRefreshToken() == null) {
            getOauthTokens();
        }

        if (tokenExpired()) {
            logger.info("Access Token Expired. Refreshing");
            refreshToken();
        }

        //Add the token authorization header
        String accessToken = SecurityUtil.decrypt(config.getAccessToken());
        // For example, a stored token abc becomes the header value "Bearer abc".
        request.addHeader("Authorization", MessageFormat.format("Bearer {0}", accessToken));
    }

    /**
     * Password grant: sends the client id and secret with the configured user's name and password,
     * each decrypted just for this request.
     */
    private void getOauthTokens() {
        UrlBuilder url = new UrlBuilder(config.getInstance());
        HttpPost request = new HttpPost(url.getUrlForOAuth());
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        request.addHeader("Cache-Control", "no-cache");

        //Decrypting keys & password
        String clientSecret = SecurityUtil.decrypt(config.getClientSecret());
        String password = SecurityUtil.decrypt(config.getPassword());

        List<NameValuePair> arguments = new ArrayList<>();
        arguments.add(new BasicNameValuePair("grant_type", "password"));
        arguments.add(new BasicNameValuePair("client_id", config.getClientID()));
        arguments.add(new BasicNameValuePair("client_secret", clientSecret));
        arguments.add(new BasicNameValuePair("username", config.getUsername()));
        arguments.add(new BasicNameValuePair("password", password));
        try {
            request.setEntity(new UrlEncodedFormEntity(arguments));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sendTokenRequest(request);
    }

    /**
     * Refresh grant: trades the stored refresh token for a new pair without sending the user's
     * password.
     */
    private void refreshToken() {
        UrlBuilder url = new UrlBuilder(config.getInstance());
        HttpPost request = new HttpPost(url.getUrlForOAuth());
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        request.addHeader("Cache-Control", "no-cache");

        //Decrypting keys
        String clientSecret = SecurityUtil.decrypt(config.getClientSecret());
        String refreshToken = SecurityUtil.decrypt(config.getRefreshToken());

        List<NameValuePair> arguments = new ArrayList<>();
        arguments.add(new BasicNameValuePair("grant_type", "refresh_token"));
        arguments.add(new BasicNameValuePair("client_id", config.getClientID()));
        arguments.add(new BasicNameValuePair("client_secret", clientSecret));
        arguments.add(new BasicNameValuePair("refresh_token", refreshToken));
        try {
            request.setEntity(new UrlEncodedFormEntity(arguments));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sendTokenRequest(request);
    }

    private void sendTokenRequest(HttpPost request) {
        // Token calls use their own default client, separate from the one that sends API requests,
        // and close it once the call is done.
        JSONObject responseBody;
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // A 401 from the token endpoint surfaces as InvalidCredentialException. That is a
            // runtime exception, not an IOException, so it passes through unwrapped; network
            // errors become ConnectorException.
            responseBody = client.execute(request, new JsonResponseHandler());
        } catch (ApiException e) {
            logger.error("API exception occurred. Response body is \"{0}\"", e.getBody());
            throw new ConnectorException(e);
        } catch (IOException e) {
            throw new ConnectorException(e);
        } finally {
            request.releaseConnection();
        }

        // Both tokens are checked before anything is stored, so a partial response leaves the
        // configuration unchanged.
        if (!responseBody.has("access_token")) {
            logger.error("Failed to obtain access token");
            throw new ConnectorException("Failed to obtain access token");
        }
        if (!responseBody.has("refresh_token")) {
            logger.error("Failed to obtain refresh token");
            throw new ConnectorException("Failed to obtain refresh token");
        }

        //Store the tokens as GuardedString
        config.setAccessToken(new GuardedString(responseBody.getString("access_token").toCharArray()));
        config.setRefreshToken(new GuardedString(responseBody.getString("refresh_token").toCharArray()));
        // expires_in is in seconds; if it is missing, getLong throws JSONException after the
        // tokens have already been saved.
        setTokenExpire(responseBody.getLong("expires_in"));
    }

    /**
     * For example, expires_in 1800 at time T (in milliseconds) stores T + 1,800,000.
     */
    private void setTokenExpire(long expires) {
        config.setTokenExpires(System.currentTimeMillis() + expires * 1000);
    }

    private boolean tokenExpired() {
        // The token counts as expired only when the stored instant is strictly earlier than now.
        if (config.getTokenExpires() < System.currentTimeMillis()){
            return true;
        }
        return false;
    }
}
