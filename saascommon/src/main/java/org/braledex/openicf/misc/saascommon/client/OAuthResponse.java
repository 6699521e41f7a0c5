package org.braledex.openicf.misc.saascommon.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of an OAuth token call. The JSON keys follow the OAuth names, and the shared mapper
 * ignores any other keys.
 */
public class OAuthResponse {

    @JsonProperty("access_token")
    public String accessToken;

    @JsonProperty("expires_in")
    public long expiresIn;
}
