/*
 * Answers OAuth token requests and Table API calls over HTTPS, keeping every table in memory.
 * serve sends a POST to /oauth_token.do to token, which stores new access tokens with their expiry
 * in accessTokens. Every table call must carry one of those tokens. A GET on a table runs list,
 * which turns each sysparm_query term into a predicate with term, sorts, pages and passes each row
 * to render. A POST or PATCH passes the JSON body to write, and a DELETE adds a sys_audit row.
 */
package org.braledex.openicf.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a ServiceNow instance as the ServiceNow connector calls it: the OAuth token
 * endpoint (password and refresh_token grants for one client and one user) and the Table API of
 * the tables the connector maps, kept in memory. Records hold string values, with reference fields
 * answered as {"value": sys_id}; a delete writes a sys_audit row. Every Table API call needs a
 * bearer token that has not expired; the token lifetime (expires_in) is 1800 seconds unless given.
 * <pre>
 * java [-Dservicenow.tokenLifetime=&lt;seconds&gt;] -cp stubs/target/stubs.jar org.braledex.openicf.stubs.ServiceNowServer &lt;port&gt;
 * </pre>
 */
public class ServiceNowServer extends StubServer {

    public static final String CLIENT_ID = "idm-client";
    public static final String CLIENT_SECRET = "idm-client-secret";
    public static final String USERNAME = "admin";
    public static final String PASSWORD = "admin-password";

    private static final Set<String> TABLES = Set.of("sys_user", "sys_user_has_role", "sys_user_grmember",
            "sys_user_delegate", "sys_user_role", "sys_user_group", "sys_group_has_role", "core_company",
            "cmn_department", "cmn_cost_center", "cmn_location", "sys_audit");
    private static final Set<String> REFERENCES = Set.of("user", "group", "role", "delegate", "manager", "parent",
            "company", "department", "location", "cost_center");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern TABLE_PATH = Pattern.compile("/api/now/table/(\\w+)(?:/(\\w+))?");
    private static final Pattern TERM = Pattern.compile(
            "(\\w+?)(ISNOTEMPTY|ISEMPTY|NOT LIKE|LIKE|STARTSWITH|ENDSWITH|!=|>=|<=|=|>|<)(.*)");

    private final long tokenLifetime;
    private final Map<String, Map<String, Map<String, String>>> tables = new ConcurrentHashMap<>();
    /** Access token to the time it expires, in milliseconds. */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    /** The grant type of each token request that was granted, in order. */
    public final List<String> grants = Collections.synchronizedList(new ArrayList<>());

    public ServiceNowServer(int port, long tokenLifetime) throws IOException {
        super(port);
        this.tokenLifetime = tokenLifetime;
    }

    public static void main(String[] args) throws IOException {
        new ServiceNowServer(Integer.parseInt(args[0]), Long.getLong("servicenow.tokenLifetime", 1800)).start();
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/oauth_token.do") && exchange.getRequestMethod().equals("POST")) {
            token(exchange, form(body(exchange)));
            return;
        }
        Matcher matcher = TABLE_PATH.matcher(path);
        if (!matcher.matches()) {
            send(exchange, 404, error("Invalid path " + path));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Long expires = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
        // An expired token is refused once a second of clock skew has passed.
        if (expires == null || expires + 1000 < System.currentTimeMillis()) {
            send(exchange, 401, error("User Not Authenticated"));
            return;
        }
        if (!TABLES.contains(matcher.group(1))) {
            send(exchange, 400, error("Invalid table " + matcher.group(1)));
            return;
        }
        Map<String, Map<String, String>> table = tables.computeIfAbsent(matcher.group(1),
                name -> Collections.synchronizedMap(new LinkedHashMap<>()));
        String id = matcher.group(2);
        Map<String, String> record = id == null ? null : table.get(id);
        String method = exchange.getRequestMethod();
        if (id == null && method.equals("GET")) {
            send(exchange, 200, Map.of("result", list(table, query(exchange))));
        } else if (id == null && method.equals("POST")) {
            record = new LinkedHashMap<>();
            record.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
            record.put("sys_created_on", now());
            write(record, body(exchange));
            table.put(record.get("sys_id"), record);
            send(exchange, 201, Map.of("result", render(record, null)));
        } else if (id == null || !Set.of("GET", "PATCH", "DELETE").contains(method)) {
            send(exchange, 405, error("Method not supported"));
        } else if (record == null) {
            send(exchange, 404, error("No Record found"));
        } else if (method.equals("GET")) {
            send(exchange, 200, Map.of("result", render(record, query(exchange).get("sysparm_fields"))));
        } else if (method.equals("DELETE")) {
            table.remove(id);
            Map<String, String> audit = new LinkedHashMap<>();
            audit.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
            audit.put("tablename", matcher.group(1));
            audit.put("fieldname", "DELETED");
            audit.put("documentkey", id);
            audit.put("sys_created_on", now());
            audit.put("sys_updated_on", audit.get("sys_created_on"));
            tables.computeIfAbsent("sys_audit", name -> Collections.synchronizedMap(new LinkedHashMap<>()))
                    .put(audit.get("sys_id"), audit);
            send(exchange, 204, null);
        } else {
            write(record, body(exchange));
            send(exchange, 200, Map.of("result", render(record, null)));
        }
    }

    /**
     * The password grant checks the client and the user; the refresh grant checks the client and a
     * refresh token this server gave. Both answer a new access token.
     */
    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String grant = form.get("grant_type");
        boolean client = CLIENT_ID.equals(form.get("client_id")) && CLIENT_SECRET.equals(form.get("client_secret"));
        boolean granted = "password".equals(grant) ? client && USERNAME.equals(form.get("username"))
                && PASSWORD.equals(form.get("password"))
                : "refresh_token".equals(grant) && client && refreshTokens.contains(form.get("refresh_token"));
        if (!granted) {
            send(exchange, 401, Map.of("error", "access_denied", "error_description", "access_denied"));
            return;
        }
        grants.add(grant);
        String access = UUID.randomUUID().toString();
        String refresh = "password".equals(grant) ? UUID.randomUUID().toString() : form.get("refresh_token");
        accessTokens.put(access, System.currentTimeMillis() + tokenLifetime * 1000);
        refreshTokens.add(refresh);
        System.out.println("token: " + grant + " grant");
        send(exchange, 200, Map.of("access_token", access, "refresh_token", refresh, "scope", "useraccount",
                "token_type", "Bearer", "expires_in", tokenLifetime));
    }

    /**
     * Sets each field of the JSON body as text and stamps the update time.
     */
    private static void write(Map<String, String> record, String body) throws IOException {
        JSON.readTree(body).fields().forEachRemaining(field -> {
            if (!field.getKey().equals("sys_id")) {
                // Any field name in the body is stored, even one the table does not define,
                // whereas ServiceNow ignores fields that are not in the table's schema.
                record.put(field.getKey(), field.getValue().asText());
            }
        });
        record.put("sys_updated_on", now());
    }

    private static List<Map<String, Object>> list(Map<String, Map<String, String>> table, Map<String, String> params) {
        List<Predicate<Map<String, String>>> terms = new ArrayList<>();
        Comparator<Map<String, String>> order = null;
        String query = params.getOrDefault("sysparm_query", "");
        // Terms joined by ^ are ANDed; a term after ^OR is ORed with the one before it.
        for (String term : query.split("\\^")) {
            if (term.isEmpty()) {
                continue;
            } else if (term.startsWith("ORDERBY")) {
                boolean desc = term.startsWith("ORDERBYDESC");
                String field = term.substring(desc ? 11 : 7);
                Comparator<Map<String, String>> next = Comparator.comparing(record -> record.getOrDefault(field, ""));
                next = desc ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            } else if (term.startsWith("OR") && !terms.isEmpty()) {
                terms.add(terms.remove(terms.size() - 1).or(term(term.substring(2))));
            } else {
                terms.add(term(term));
            }
        }
        List<Map<String, String>> records;
        synchronized (table) {
            records = new ArrayList<>(table.values());
        }
        terms.forEach(term -> records.removeIf(term.negate()));
        if (order != null) {
            records.sort(order);
        }
        int offset = Integer.parseInt(params.getOrDefault("sysparm_offset", "0"));
        int limit = Integer.parseInt(params.getOrDefault("sysparm_limit", "10000"));
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, String> record : records.subList(Math.min(offset, records.size()),
                Math.min(offset + limit, records.size()))) {
            result.add(render(record, params.get("sysparm_fields")));
        }
        return result;
    }

    private static Predicate<Map<String, String>> term(String term) {
        Matcher matcher = TERM.matcher(term);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid query term " + term);
        }
        String field = matcher.group(1);
        String value = matcher.group(3);
        switch (matcher.group(2)) {
            case "ISNOTEMPTY": return record -> !record.getOrDefault(field, "").isEmpty();
            case "ISEMPTY": return record -> record.getOrDefault(field, "").isEmpty();
            case "NOT LIKE": return record -> !record.getOrDefault(field, "").contains(value);
            case "LIKE": return record -> record.getOrDefault(field, "").contains(value);
            case "STARTSWITH": return record -> record.getOrDefault(field, "").startsWith(value);
            case "ENDSWITH": return record -> record.getOrDefault(field, "").endsWith(value);
            case "!=": return record -> !record.getOrDefault(field, "").equals(value);
            case "=": return record -> record.getOrDefault(field, "").equals(value);
            case ">": return record -> record.getOrDefault(field, "").compareTo(value) > 0;
            case ">=": return record -> record.getOrDefault(field, "").compareTo(value) >= 0;
            case "<": return record -> record.getOrDefault(field, "").compareTo(value) < 0;
            default: return record -> record.getOrDefault(field, "").compareTo(value) <= 0;
        }
    }

    /**
     * The record's fields, only those named when a field list is given; a reference field as an
     * object with its value.
     */
    private static Map<String, Object> render(Map<String, String> record, String fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<String> wanted = fields == null || fields.isEmpty() ? null : Arrays.asList(fields.split(","));
        record.forEach((name, value) -> {
            if (wanted == null || wanted.contains(name)) {
                // A reference comes back as an object holding only "value", whereas ServiceNow
                // also gives a "link" to the referenced record.
                out.put(name, REFERENCES.contains(name) && !value.isEmpty() ? Map.of("value", value) : value);
            }
        });
        return out;
    }

    private static Map<String, Object> error(String message) {
        return Map.of("error", Map.of("message", message, "detail", ""), "status", "failure");
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE);
    }
}
