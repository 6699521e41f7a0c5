/*
 * Serves one request at a time from in-memory maps that last only as long as the process. Each
 * token handed out stays valid until the process ends, unlike Marketo, whose access tokens expire
 * after the reported expires_in seconds.
 */
package org.braledex.openicf.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Marketo's REST API, as the Marketo connector's client calls it: the client
 * credentials token exchange, and with its bearer token the leads (kept in memory: described,
 * read, searched by a field, created, updated and deleted) and the static lists (seed data) and
 * their members. Lists of leads are paged with {@code batchSize} and {@code nextPageToken}.
 * The client id and secret are the server's own settings (system properties
 * {@code marketo.clientId} and {@code marketo.clientSecret}, defaults {@code marketo-client} and
 * {@code marketo-secret}).
 */
public class MarketoServer extends StubServer {

    private static final List<String> FIELDS = List.of("id", "email", "firstName", "lastName", "company",
            "createdAt", "updatedAt");
    private static final int BATCH_SIZE = 300;

    private final String clientId;
    private final String clientSecret;
    private final Set<String> tokens = new LinkedHashSet<>();
    private final Map<Integer, Map<String, Object>> leads = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> lists = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> listMembers = new LinkedHashMap<>();
    private int nextId = 1;

    public MarketoServer(int port, String clientId, String clientSecret) throws IOException {
        super(port);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        lists.put(1001, new LinkedHashMap<>(Map.of("id", 1001, "name", "IAM Leads")));
        lists.put(1002, new LinkedHashMap<>(Map.of("id", 1002, "name", "Newsletter")));
        lists.keySet().forEach(id -> listMembers.put(id, new LinkedHashSet<>()));
    }

    public static void main(String[] args) throws IOException {
        new MarketoServer(Integer.parseInt(args[0]), System.getProperty("marketo.clientId", "marketo-client"),
                System.getProperty("marketo.clientSecret", "marketo-secret")).start();
    }

    @Override
    protected synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.equals("/identity/oauth/token")) {
            if ("client_credentials".equals(query.get("grant_type")) && clientId.equals(query.get("client_id"))
                    && clientSecret.equals(query.get("client_secret"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                // The reported expires_in is never enforced and tokens are never removed, so this
                // stub never answers with Marketo's expired-token error 602, only with 601 for an
                // unknown token.
                send(exchange, 200, Map.of("access_token", token, "token_type", "bearer", "expires_in", 3600,
                        "scope", clientId));
            } else {
                send(exchange, 401, Map.of("error", "unauthorized", "error_description", "Bad client credentials"));
            }
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            failure(exchange, "601", "Access token invalid");
            return;
        }
        String[] parts = path.replaceFirst("^/rest/v1/", "").replaceFirst("\\.json$", "").split("/");
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (parts[0].equals("leads") && parts.length == 2 && parts[1].equals("describe")) {
            List<Object> fields = new ArrayList<>();
            for (String field : FIELDS) {
                // The same seven fields are always described, unlike Marketo, which describes
                // every lead field defined in the instance.
                fields.add(Map.of("displayName", field, "dataType", field.endsWith("At") ? "datetime" : "string",
                        "rest", Map.of("name", field, "readOnly", field.equals("id") || field.endsWith("At"))));
            }
            success(exchange, fields, null);
        } else if (parts[0].equals("lead") && parts.length == 2) {
            Map<String, Object> lead = leads.get(Integer.valueOf(parts[1]));
            success(exchange, lead == null ? List.of() : List.of(view(lead, query.get("fields"))), null);
        } else if (parts[0].equals("leads") && post && "delete".equals(query.get("_method"))) {
            List<Object> results = new ArrayList<>();
            for (Map<String, Object> input : input(exchange)) {
                Integer id = Integer.valueOf(String.valueOf(input.get("id")));
                boolean deleted = leads.remove(id) != null;
                listMembers.values().forEach(members -> members.remove(id));
                results.add(status(id, deleted ? "deleted" : "skipped"));
            }
            success(exchange, results, null);
        } else if (parts[0].equals("leads") && post) {
            upsert(exchange);
        } else if (parts[0].equals("leads")) {
            List<Map<String, Object>> found = new ArrayList<>();
            List<String> values = Arrays.asList(query.getOrDefault("filterValues", "").split(","));
            for (Map<String, Object> lead : leads.values()) {
                if (values.contains(String.valueOf(lead.get(query.get("filterType"))))) {
                    found.add(lead);
                }
            }
            page(exchange, found, query);
        } else if (parts[0].equals("lists") && parts.length == 1) {
            success(exchange, new ArrayList<>(lists.values()), null);
        } else if (parts.length == 3 && parts[2].equals("leads") && lists.containsKey(Integer.valueOf(parts[1]))) {
            Set<Integer> members = listMembers.get(Integer.valueOf(parts[1]));
            if (post) {
                Integer id = Integer.valueOf(query.get("id"));
                boolean known = leads.containsKey(id) && members.add(id);
                success(exchange, List.of(status(id, known ? "added" : "skipped")), null);
            } else {
                List<Map<String, Object>> found = new ArrayList<>();
                members.forEach(id -> found.add(leads.get(id)));
                page(exchange, found, query);
            }
        } else {
            send(exchange, 404, Map.of("error", "No resource at " + path));
        }
    }

    /**
     * Creates (createOnly, looked up by email) or updates (updateOnly, looked up by id) each input
     * lead.
     */
    @SuppressWarnings("unchecked")
    private void upsert(HttpExchange exchange) throws IOException {
        Map<String, Object> request = JSON.readValue(body(exchange), Map.class);
        // Any action other than createOnly, including a missing one, updates by id here, whereas
        // Marketo's default is createOrUpdate looked up by email; a lookupField in the request is
        // ignored.
        boolean create = "createOnly".equals(request.get("action"));
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> input : (List<Map<String, Object>>) request.get("input")) {
            Map<String, Object> lead = null;
            for (Map<String, Object> other : leads.values()) {
                if (create ? input.get("email") != null && input.get("email").equals(other.get("email"))
                        : String.valueOf(other.get("id")).equals(String.valueOf(input.get("id")))) {
                    lead = other;
                }
            }
            String now = Instant.now().toString();
            if (create == (lead != null)) {
                // A skipped result carries no reasons array here, unlike Marketo's skipped
                // results.
                results.add(status(lead == null ? null : (Integer) lead.get("id"), "skipped"));
                continue;
            }
            if (create) {
                lead = new LinkedHashMap<>(Map.of("id", nextId++, "createdAt", now));
                leads.put((Integer) lead.get("id"), lead);
            }
            for (Map.Entry<String, Object> field : input.entrySet()) {
                if (FIELDS.contains(field.getKey()) && !field.getKey().equals("id")) {
                    lead.put(field.getKey(), field.getValue());
                }
            }
            lead.put("updatedAt", now);
            results.add(status((Integer) lead.get("id"), create ? "created" : "updated"));
        }
        success(exchange, results, null);
    }

    private void page(HttpExchange exchange, List<Map<String, Object>> found, Map<String, String> query)
            throws IOException {
        // The page token is a plain decimal offset into the matches, where Marketo hands out
        // opaque token strings.
        int offset = Integer.parseInt(query.getOrDefault("nextPageToken", "0"));
        int size = Integer.parseInt(query.getOrDefault("batchSize", String.valueOf(BATCH_SIZE)));
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> lead : found.subList(Math.min(offset, found.size()), Math.min(offset + size, found.size()))) {
            page.add(view(lead, query.get("fields")));
        }
        success(exchange, page, offset + size < found.size() ? String.valueOf(offset + size) : null);
    }

    /**
     * A lead with the fields asked for, or the default fields.
     */
    private static Map<String, Object> view(Map<String, Object> lead, String fields) {
        Map<String, Object> view = new LinkedHashMap<>();
        for (String field : fields == null ? FIELDS : Arrays.asList(("id," + fields).split(","))) {
            view.put(field, lead.get(field));
        }
        return view;
    }

    private static Map<String, Object> status(Integer id, String status) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", id);
        result.put("status", status);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> input(HttpExchange exchange) throws IOException {
        return (List<Map<String, Object>>) JSON.readValue(body(exchange), Map.class).get("input");
    }

    private static void success(HttpExchange exchange, List<?> result, String nextPageToken) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("requestId", UUID.randomUUID().toString().substring(0, 8));
        reply.put("success", true);
        reply.put("result", result);
        if (nextPageToken != null) {
            reply.put("nextPageToken", nextPageToken);
        }
        send(exchange, 200, reply);
    }

    private static void failure(HttpExchange exchange, String code, String message) throws IOException {
        send(exchange, 200, Map.of("requestId", UUID.randomUUID().toString().substring(0, 8), "success", false,
                "errors", List.of(Map.of("code", code, "message", message))));
    }
}
