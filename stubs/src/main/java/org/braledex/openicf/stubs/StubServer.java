package org.braledex.openicf.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The HTTPS plumbing that the stand-in servers share; it replaces nothing itself. A server listens
 * on localhost with the key that the stubs build makes (localhost.jks on the class path, for the
 * names localhost and 127.0.0.1), and answers each call through {@link #serve}. Port 0 takes a
 * free port.
 */
public abstract class StubServer implements HttpHandler {

    public static final ObjectMapper JSON = new ObjectMapper();

    private static final char[] KEY_PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;

    protected StubServer(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this);
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/localhost.jks")) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, KEY_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEY_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot load the stand-in key", e);
        }
    }

    public StubServer start() {
        server.start();
        System.out.println(getClass().getSimpleName() + " listening on https://localhost:" + getPort());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Answers one call; an exception it throws answers 500 with its message.
     */
    protected abstract void serve(HttpExchange exchange) throws IOException;

    @Override
    public final void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, Map.of("error", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    protected static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The query parameters of the call, decoded, first value of each name.
     */
    protected static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /**
     * Decodes a URL-encoded form or query string, first value of each name.
     */
    protected static Map<String, String> form(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.putIfAbsent(name, value);
            }
        }
        return params;
    }

    /**
     * Answers with the value as JSON text; a null value answers with no body.
     */
    protected static void send(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json", value == null ? null : JSON.writeValueAsString(value));
    }

    protected static void send(HttpExchange exchange, int status, String contentType, String text)
            throws IOException {
        if (text == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
