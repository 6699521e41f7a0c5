/*
 * Checks how OAuthResponseHandler.INSTANCE maps a token endpoint's HTTP reply. A 200 reply is
 * parsed into a map of its JSON keys. Error replies become framework exceptions chosen by status
 * code, with a message built from the JSON error body, from the status, or from the parse failure.
 */
package org.braledex.openicf.misc.saascommon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.junit.jupiter.api.Test;

/**
 * How a token endpoint's reply is turned into its JSON or into the framework's exceptions.
 */
class OAuthResponseHandlerTest {

    /**
     * Builds a bare HTTP/1.1 reply with no reason phrase; a null body leaves the reply without an
     * entity, which is the 503 case.
     */
    private static HttpResponse response(int status, String body) {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, null);
        if (body != null) {
            response.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        }
        return response;
    }

    /**
     * A 401 gives InvalidCredentialException, with error and error_description joined by " - " as
     * the message, and a 400 gives the same class. A 500 with the same body gives a plain
     * ConnectorException. With no body the message is Error plus the status, and a body that is
     * not JSON reports the parser's failure.
     */
    @Test
    void mapsTheStatusAndErrorBodyToExceptions() throws IOException {
        assertEquals("abc", OAuthResponseHandler.INSTANCE
                .handleResponse(response(200, "{\"access_token\":\"abc\"}")).get("access_token"));

        String error = "{\"error\":\"invalid_client\",\"error_description\":\"bad secret\"}";
        assertEquals("invalid_client - bad secret", assertThrows(InvalidCredentialException.class,
                () -> OAuthResponseHandler.INSTANCE.handleResponse(response(401, error))).getMessage());
        assertSame(InvalidCredentialException.class, assertThrows(ConnectorException.class,
                () -> OAuthResponseHandler.INSTANCE.handleResponse(response(400, error))).getClass());
        assertSame(ConnectorException.class, assertThrows(ConnectorException.class,
                () -> OAuthResponseHandler.INSTANCE.handleResponse(response(500, error))).getClass());
        assertEquals("Error: 503", assertThrows(ConnectorException.class,
                () -> OAuthResponseHandler.INSTANCE.handleResponse(response(503, null))).getMessage());
        assertTrue(assertThrows(ConnectorException.class, () -> OAuthResponseHandler.INSTANCE
                .handleResponse(response(502, "<html>"))).getMessage()
                .startsWith("Failure processing OAuth request Error Response - Unexpected character"));
    }
}
