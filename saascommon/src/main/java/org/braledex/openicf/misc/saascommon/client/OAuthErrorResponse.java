package org.braledex.openicf.misc.saascommon.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Error body of an OAuth token call. The JSON keys follow the OAuth error names, and the shared
 * mapper ignores any other keys.
 */
public class OAuthErrorResponse {

    @JsonProperty("error_description")
    public String errorDescription;

    @JsonProperty("error")
    public String error;

    @JsonProperty("error_uri")
    public String errorUri;

    /**
     * Set Error Description.
     *
     * @param errorDescription
     *     description of error
     */
    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     * Set Error
     *
     * @param error
     *     error
     */
    public void setError(String error) {
        this.error = error;
    }

    /**
     * Set error URI.
     *
     * @param errorUri
     *     error URI
     */
    public void setErrorUri(String errorUri) {
        this.errorUri = errorUri;
    }

    @Override
    public String toString() {
        // A null field prints as "null", so an error with no description gives "invalid_client -
        // null".
        return "" + error + " - " + errorDescription;
    }
}
