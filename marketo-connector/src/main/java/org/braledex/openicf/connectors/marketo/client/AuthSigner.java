package org.braledex.openicf.connectors.marketo.client;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Connections of any AuthSigner type need to implement this method so that
 * internal code can get the signed version of the request.
 */
public interface AuthSigner {
    /**
     * Called once per request, after its headers are set and before it is sent; the request is
     * changed in place.
     */
    public void sign(HttpRequestBase request);
}
