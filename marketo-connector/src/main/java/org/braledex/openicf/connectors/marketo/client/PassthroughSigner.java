package org.braledex.openicf.connectors.marketo.client;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Doesn't do anything to a request.
 */
public class PassthroughSigner implements AuthSigner {
    /**
     * Leaves the request unchanged, so it carries no Authorization header.
     */
    public void sign(HttpRequestBase request) {
        // Do nothing
    }
}
