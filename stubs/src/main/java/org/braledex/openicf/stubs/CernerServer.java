/*
 * Serves an in-memory imitation of the personnel and organization REST calls over HTTP, handling
 * one request at a time because serve is synchronized: after the bearer check, serve splits the
 * path after the API prefix and routes to list or create for a collection, to item for one record,
 * or to the membership branch for group links. Records live in stores by type and id, and members
 * maps each record id to the ids linked to it, which seed, store and DELETE keep in step. New
 * records get numeric ids counting up from 1000 and are refused with 409 when one of their aliases
 * matches another record's value and system. Lists filter, sort case-insensitively and page 20 at
 * a time by default.
 */
package org.braledex.openicf.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in for Cerner's personnel and organization REST APIs, as the Cerner connector calls them:
 * personnel (kept in memory, created, updated and deleted for real), personnel groups,
 * organizations and organization groups (seed data the connector only searches), and their
 * memberships. Lists take {@code limit}, {@code offset}, {@code orderBy} and the filter
 * parameters, and carry a {@code nextLink} except on the last page.
 * <p>
 * The connector builds {@code https://<tenant>.api.<region>.healtheintent.com/<api path>}; with
 * the tenant set to {@code localhost:<port>/<anything>} it reaches this server, which drops all
 * before {@code /personnel/v1} or {@code /organization/v1}. Every call needs the bearer token
 * given to the server (system property {@code cerner.token}, default {@code cerner-token}).
 */
public class CernerServer extends StubServer {

    private static final Set<String> PAGING = Set.of("limit", "offset", "orderBy", "memberPersonnelId");

    private final String token;
    private final Map<String, Map<String, Map<String, Object>>> stores = new HashMap<>();
    /** Members of each personnel group, organization and organization group, by its id. */
    private final Map<String, Set<String>> members = new HashMap<>();
    private int nextId = 1000;

    public CernerServer(int port, String token) throws IOException {
        super(port);
        this.token = token;
        for (String type : List.of("personnel", "personnel-groups", "organizations", "organization-groups")) {
            stores.put(type, new LinkedHashMap<>());
        }
        seed("personnel-groups", "pg-1", "name", "Nurses", "mnemonic", "NURSES");
        seed("personnel-groups", "pg-2", "name", "Physicians", "mnemonic", "PHYSICIANS");
        seed("personnel-groups", "pg-3", "name", "Medication error review", "mnemonic", "MEDERR");
        seed("organizations", "org-1", "name", "North Clinic");
        seed("organizations", "org-2", "name", "South Clinic");
        seed("organization-groups", "og-1", "name", "Clinics");
        members.get("og-1").add("org-1");
    }

    public static void main(String[] args) throws IOException {
        new CernerServer(Integer.parseInt(args[0]), System.getProperty("cerner.token", "cerner-token")).start();
    }

    private void seed(String type, String id, String... fields) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            record.put(fields[i], fields[i + 1]);
        }
        record.put("aliases", List.of(Map.of("type", "EXTERNAL", "value", id.toUpperCase(), "system", "seed")));
        store(type, id, record);
    }

    private void store(String type, String id, Map<String, Object> record) {
        String now = Instant.now().toString();
        record.put("id", id);
        record.putIfAbsent("createdAt", now);
        record.put("updatedAt", now);
        stores.get(type).put(id, record);
        members.putIfAbsent(id, new LinkedHashSet<>());
    }

    @Override
    protected synchronized void serve(HttpExchange exchange) throws IOException {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "Unauthorized", "The bearer token is missing or not valid.");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        int api = Math.max(path.indexOf("/personnel/v1/"), path.indexOf("/organization/v1/"));
        String[] parts = api < 0 ? new String[0] : path.substring(api + 1).split("/");
        // parts: api, v1, type, [id, [members|organizations, [memberId]]]
        Map<String, Map<String, Object>> store = parts.length > 2 ? stores.get(parts[2]) : null;
        if (store == null) {
            error(exchange, 404, "Not Found", "No resource at " + path);
            return;
        }
        String method = exchange.getRequestMethod();
        if (parts.length == 3) {
            if ("GET".equals(method)) {
                list(exchange, parts[2], store);
            } else if ("POST".equals(method)) {
                create(exchange, parts[2], store);
            } else {
                error(exchange, 405, "Method Not Allowed", method + " " + path);
            }
            return;
        }
        Map<String, Object> record = store.get(parts[3]);
        if (record == null) {
            error(exchange, 404, "Not Found", parts[2] + " " + parts[3] + " was not found.");
        } else if (parts.length == 4) {
            item(exchange, parts[2], record);
        } else if (parts.length == 5 && "organizations".equals(parts[4])) {
            send(exchange, 200, Map.of("items", members.get(parts[3]).stream()
                    .map(stores.get("organizations")::get).collect(Collectors.toList())));
        } else {
            String member = parts.length == 6 ? parts[5] : "";
            String memberType = "organizations".equals(parts[4]) ? "organizations" : "personnel";
            if (!stores.get(memberType).containsKey(member)) {
                error(exchange, 404, "Not Found", memberType + " " + member + " was not found.");
                return;
            }
            if ("PUT".equals(method)) {
                members.get(parts[3]).add(member);
            } else {
                members.get(parts[3]).remove(member);
            }
            send(exchange, 204, null);
        }
    }

    private void create(HttpExchange exchange, String type, Map<String, Map<String, Object>> store)
            throws IOException {
        Map<String, Object> record = readRecord(exchange);
        for (Map<String, Object> other : store.values()) {
            for (Map<String, Object> alias : aliasesOf(other)) {
                if (aliasesOf(record).stream().anyMatch(mine -> Objects.equals(mine.get("value"), alias.get("value"))
                        && Objects.equals(mine.get("system"), alias.get("system")))) {
                    error(exchange, 409, "Conflict", "An object with the alias " + alias + " already exists.");
                    return;
                }
            }
        }
        store(type, String.valueOf(nextId++), formatName(record));
        send(exchange, 201, record);
    }

    private void item(HttpExchange exchange, String type, Map<String, Object> record) throws IOException {
        switch (exchange.getRequestMethod()) {
            case "GET":
                send(exchange, 200, record);
                break;
            case "PUT":
                Map<String, Object> changes = readRecord(exchange);
                record.putAll(changes);
                store(type, (String) record.get("id"), formatName(record));
                send(exchange, 200, record);
                break;
            case "DELETE":
                stores.get(type).remove(record.get("id"));
                members.remove(record.get("id"));
                members.values().forEach(set -> set.remove(record.get("id")));
                send(exchange, 204, null);
                break;
            default:
                error(exchange, 405, "Method Not Allowed", exchange.getRequestMethod());
        }
    }

    /**
     * Lists a collection: the filter parameters select, orderBy sorts, limit and offset page.
     */
    private void list(HttpExchange exchange, String type, Map<String, Map<String, Object>> store)
            throws IOException {
        Map<String, String> query = query(exchange);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> record : store.values()) {
            boolean match = true;
            for (Map.Entry<String, String> param : query.entrySet()) {
                match &= PAGING.contains(param.getKey()) || matches(type, record, param.getKey(), param.getValue());
            }
            String member = query.get("memberPersonnelId");
            if (match && (member == null || members.get(record.get("id")).contains(member))) {
                items.add(record);
            }
        }
        String orderBy = query.getOrDefault("orderBy", "");
        if (!orderBy.isEmpty()) {
            String key = orderBy.startsWith("-") ? orderBy.substring(1) : orderBy;
            Comparator<Map<String, Object>> order = Comparator.comparing(record -> sortValue(record, key),
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            items.sort(orderBy.startsWith("-") ? order.reversed() : order);
        }
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("items", items.subList(Math.min(offset, items.size()), Math.min(offset + limit, items.size())));
        page.put("totalResults", items.size());
        if (offset + limit < items.size()) {
            Map<String, String> next = new LinkedHashMap<>(query);
            next.put("offset", String.valueOf(offset + limit));
            next.put("limit", String.valueOf(limit));
            page.put("nextLink", "https://" + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI().getRawPath() + "?" + next.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&")));
        }
        send(exchange, 200, page);
    }

    private boolean matches(String type, Map<String, Object> record, String param, String value) {
        switch (param) {
            case "formattedName":
                return value.equals(sortValue(record, param));
            case "manualOnly":
                return !"true".equals(value) || Boolean.TRUE.equals(record.get("isManual"));
            case "aliasValue":
            case "aliasSystem":
            case "aliasType":
                String key = param.substring(5).toLowerCase();
                return aliasesOf(record).stream().anyMatch(alias -> value.equals(alias.get(key)));
            case "groupMnemonic":
                return stores.get("personnel-groups").values().stream().anyMatch(group ->
                        value.equals(group.get("mnemonic")) && members.get(group.get("id")).contains(record.get("id")));
            default:
                return value.equals(String.valueOf(record.get(param)));
        }
    }

    private static String sortValue(Map<String, Object> record, String key) {
        Object name = record.get("name");
        if (name instanceof Map) {
            String part = Map.of("formattedName", "formatted", "givenName", "given", "familyName", "family")
                    .get(key);
            if (part != null) {
                return (String) ((Map<?, ?>) name).get(part);
            }
        }
        return Objects.toString(record.get(key), null);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> aliasesOf(Map<String, Object> record) {
        Object aliases = record.get("aliases");
        return aliases instanceof List ? (List<Map<String, Object>>) aliases : List.of();
    }

    /**
     * A personnel name is formatted "family, given" when the request gives no formatted name.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> formatName(Map<String, Object> record) {
        if (record.get("name") instanceof Map) {
            Map<String, Object> name = (Map<String, Object>) record.get("name");
            name.putIfAbsent("formatted", name.get("family") + ", " + name.get("given"));
        }
        return record;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readRecord(HttpExchange exchange) throws IOException {
        Map<String, Object> record = JSON.readValue(body(exchange), LinkedHashMap.class);
        record.remove("id");
        return record;
    }

    private static void error(HttpExchange exchange, int status, String error, String message) throws IOException {
        send(exchange, status, Map.of("error", error, "message", message));
    }
}
