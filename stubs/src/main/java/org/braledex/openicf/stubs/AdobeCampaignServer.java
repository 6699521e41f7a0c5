package org.braledex.openicf.stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Adobe Campaign's profile API and for the JWT exchange of Adobe's identity
 * management (IMS), both on this one host: the connector's endpoint and imsHost settings point
 * here. The exchange checks the client id, the client secret and the JWT's RS256 signature against
 * the public key it is given, and hands out bearer tokens; the profile collection keeps profiles in
 * memory under a PKey it assigns for its one tenant (another tenant's path is not found), answers
 * them as Campaign does (location with all its address keys, the postalAddress lines made from the
 * name and location, subscriptions as a link) and pages the collection with a next link.
 * Its settings are system properties: {@code acm.tenant} (the tenant it serves, default
 * {@code example}), {@code acm.apiKey} and {@code acm.clientSecret} (the integration it accepts,
 * defaults {@code acm-example-api-key} and {@code acm-example-secret}),
 * {@code acm.publicKey} (a PEM file of the integration's public key, default
 * {@code acm-connector/target/example/public.pem}) and {@code acm.pageSize} (profiles a page, 25).
 */
public class AdobeCampaignServer extends StubServer {

    private static final Pattern PROFILES = Pattern.compile("(/[^/]+/campaign/profileAndServices/profile)(?:/([^/]+))?/?");

    private static final String[] LOCATION = {"address1", "address2", "address3", "address4", "city", "zipCode",
            "stateCode", "countryCode"};

    /**
     * A token lives a day; IMS counts expires_in in milliseconds.
     */
    private static final long TOKEN_LIFE = 86_399_999L;

    private final String tenant;
    private final String apiKey;
    private final String clientSecret;
    private final RSAPublicKey publicKey;
    private final int pageSize;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> profiles = new LinkedHashMap<>();

    public AdobeCampaignServer(int port, String tenant, String apiKey, String clientSecret, RSAPublicKey publicKey,
            int pageSize) throws IOException {
        super(port);
        this.tenant = tenant;
        this.apiKey = apiKey;
        this.clientSecret = clientSecret;
        this.publicKey = publicKey;
        this.pageSize = pageSize;
    }

    public static void main(String[] args) throws Exception {
        String pem = Files.readString(Path.of(System.getProperty("acm.publicKey", "acm-connector/target/example/public.pem")));
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        new AdobeCampaignServer(Integer.parseInt(args[0]), System.getProperty("acm.tenant", "example"),
                System.getProperty("acm.apiKey", "acm-example-api-key"),
                System.getProperty("acm.clientSecret", "acm-example-secret"), key,
                Integer.parseInt(System.getProperty("acm.pageSize", "25"))).start();
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "https://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/ims/exchange/jwt") && exchange.getRequestMethod().equals("POST")) {
            exchangeJwt(exchange, host);
            return;
        }
        Matcher matcher = PROFILES.matcher(path);
        if (!matcher.matches() || !matcher.group(1).startsWith("/" + tenant + "/")) {
            send(exchange, 404, Map.of("code", 404, "message", "No such resource " + path));
            return;
        }
        if (!authorized(exchange)) {
            send(exchange, 401, Map.of("code", 401, "message", "Oauth token is not valid"));
            return;
        }
        String collection = host + matcher.group(1);
        String pkey = matcher.group(2);
        synchronized (profiles) {
            if (pkey == null) {
                if (exchange.getRequestMethod().equals("POST")) {
                    create(exchange, collection);
                } else {
                    list(exchange, collection);
                }
                return;
            }
            Map<String, Object> profile = profiles.get(pkey);
            if (profile == null) {
                send(exchange, 404, Map.of("code", 404, "message", "No profile " + pkey));
            } else if (exchange.getRequestMethod().equals("PATCH")) {
                merge(profile, JSON.readValue(body(exchange), Map.class));
                send(exchange, 200, profile);
            } else if (exchange.getRequestMethod().equals("DELETE")) {
                profiles.remove(pkey);
                send(exchange, 200, null);
            } else {
                send(exchange, 200, profile);
            }
        }
    }

    /**
     * Trades a signed JWT for a bearer token, given the integration's client id and secret.
     */
    private void exchangeJwt(HttpExchange exchange, String host) throws IOException {
        Map<String, String> form = form(body(exchange));
        if (!apiKey.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            send(exchange, 400, Map.of("error", "invalid_client", "error_description", "invalid client id or secret"));
            return;
        }
        try {
            JWT.require(Algorithm.RSA256(publicKey, null))
                    .withAudience(host + "/c/" + apiKey)
                    .withClaim(host + "/s/ent_campaign_sdk", true)
                    .build().verify(form.get("jwt_token"));
        } catch (JWTVerificationException | IllegalArgumentException e) {
            send(exchange, 400, Map.of("error", "invalid_token", "error_description", String.valueOf(e.getMessage())));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + TOKEN_LIFE);
        send(exchange, 200, Map.of("token_type", "bearer", "access_token", token, "expires_in", TOKEN_LIFE));
    }

    private boolean authorized(HttpExchange exchange) {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = bearer == null ? null : tokens.get(bearer.replaceFirst("^Bearer ", ""));
        return expiry != null && expiry > System.currentTimeMillis()
                && apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"));
    }

    /**
     * One page of profiles from _lineStart (0 when unset), _lineCount of them (the page size when
     * unset), with a link to the next page while there is one.
     */
    private void list(HttpExchange exchange, String collection) throws IOException {
        Map<String, String> query = query(exchange);
        int start = Integer.parseInt(query.getOrDefault("_lineStart", "0"));
        int count = Integer.parseInt(query.getOrDefault("_lineCount", String.valueOf(pageSize)));
        List<Map<String, Object>> all = new ArrayList<>(profiles.values());
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("content", all.subList(Math.min(start, all.size()), Math.min(start + count, all.size())));
        if (start + count < all.size()) {
            page.put("next", Map.of("href", collection + "?_lineCount=" + count + "&_lineStart=" + (start + count)));
        }
        send(exchange, 200, page);
    }

    private void create(HttpExchange exchange, String collection) throws IOException {
        String pkey = "@" + UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("PKey", pkey);
        profile.put("href", collection + "/" + pkey);
        profile.put("created", Instant.now().toString());
        Map<String, Object> location = new LinkedHashMap<>();
        for (String key : LOCATION) {
            location.put(key, "");
        }
        profile.put("location", location);
        profile.put("subscriptions", Map.of("href", collection + "/" + pkey + "/subscriptions/"));
        merge(profile, JSON.readValue(body(exchange), Map.class));
        profiles.put(pkey, profile);
        send(exchange, 201, profile);
    }

    /**
     * Writes the given fields (location key by key; PKey, href and the computed fields are not
     * written), then computes the email's domain and the postal address again.
     */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> profile, Map<String, Object> fields) {
        Map<String, Object> location = (Map<String, Object>) profile.get("location");
        fields.forEach((name, value) -> {
            if (name.equals("location")) {
                location.putAll((Map<String, Object>) value);
            } else if (!List.of("PKey", "href", "created", "subscriptions", "postalAddress", "domain").contains(name)) {
                profile.put(name, value);
            }
        });
        profile.put("lastModified", Instant.now().toString());
        String email = (String) profile.get("email");
        if (email != null) {
            profile.put("domain", email.substring(email.indexOf('@') + 1));
        }
        String name = (profile.getOrDefault("firstName", "") + " " + profile.getOrDefault("lastName", "")).trim();
        Map<String, Object> postal = new LinkedHashMap<>();
        postal.put("line1", name);
        for (int i = 1; i <= 4; i++) {
            postal.put("line" + (i + 1), location.get("address" + i));
        }
        postal.put("line6", (location.get("zipCode") + " " + location.get("city")).trim());
        profile.put("postalAddress", postal);
    }
}
