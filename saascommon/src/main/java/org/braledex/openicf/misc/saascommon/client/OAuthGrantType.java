package org.braledex.openicf.misc.saascommon.client;

/**
 * Supported OAuth grant types.
 *
 */
public enum OAuthGrantType {
    /**
     * Constants are lowercase so that valueOf on the lowercased grant type setting matches them.
     */
    client_credentials,
    refresh_token;

}
