/*
 * serve handles the token path first, then requires an unexpired bearer token from token before it
 * routes API paths to sobject, to select followed by page, or to the updated and deleted ranges.
 * All records, deletions, query results and tokens sit in maps that every request shares. A
 * query's whole result is copied under a locator at once, and page slices that copy, so paging
 * never sees later changes. Parser turns the WHERE text into a predicate over the stored records.
 */
package org.braledex.openicf.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stands in for Salesforce: the OAuth token endpoint (/services/oauth2/token) and the REST API
 * calls the Salesforce connector makes under /services/data/v&lt;version&gt;: the API root, sObject
 * describe, create, get, update and delete, SOQL queries paged through nextRecordsUrl, and the
 * updated and deleted ranges for sync. Records of any sObject type live in memory; User, Group,
 * GroupMember, PermissionSet and PermissionSetAssignment have fixed describes, any other type has Id
 * and Name. The connected app is {@link #CLIENT_ID} / {@link #CLIENT_SECRET}, and the one refresh
 * token it takes is {@link #REFRESH_TOKEN}.
 */
public class SalesforceServer extends StubServer {

    public static final String CLIENT_ID = "connector";
    public static final String CLIENT_SECRET = "secret";
    public static final String REFRESH_TOKEN = "refresh";

    /**
     * How long an access token lasts, in seconds.
     */
    private static final int TOKEN_LIFETIME = 3600;
    private static final String NOT_FOUND = "The requested resource does not exist";
    private static final Pattern API = Pattern.compile("/services/data/(v[\\d.]+)(/.*)?");
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:\\\\.|[^'\\\\])*'|!=|<=|>=|[=<>(),]|[^\\s=<>!(),']+)");
    private static final String SYSTEM = "Id:id- LastModifiedDate:datetime- ";
    private static final Map<String, String> FIELDS = Map.of(
            "User", SYSTEM + "Username:string! LastName:string! FirstName:string Email:email! Alias:string!"
                    + " Title:string IsActive:boolean ProfileId:reference" + String.join(":boolean ",
                    " UserPermissionsChatterAnswersUser", "UserPermissionsInteractionUser",
                    "UserPermissionsKnowledgeUser", "UserPermissionsLiveAgentUser", "UserPermissionsMarketingUser",
                    "UserPermissionsOfflineUser", "UserPermissionsSFContentUser", "UserPermissionsSupportUser",
                    "UserPermissionsSiteforceContributorUser", "UserPermissionsSiteforcePublisherUser",
                    "UserPermissionsWorkDotComUserFeature:boolean"),
            "Group", SYSTEM + "Name:string! DeveloperName:string Type:picklist",
            "GroupMember", SYSTEM + "GroupId:reference! UserOrGroupId:reference!",
            "PermissionSet", SYSTEM + "Name:string! Label:string!",
            "PermissionSetAssignment", SYSTEM + "AssigneeId:reference! PermissionSetId:reference!");
    private static final Map<String, String> KEY_PREFIXES = Map.of("User", "005", "Group", "00G",
            "GroupMember", "011", "PermissionSet", "0PS", "PermissionSetAssignment", "0Pa");

    private final Map<String, Map<String, Map<String, Object>>> records = new HashMap<>();
    private final List<Map<String, Object>> deleted = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> locators = new HashMap<>();
    /**
     * The access tokens given, each with the time it expires at (epoch milliseconds).
     */
    private final Map<String, Long> accessTokens = new HashMap<>();
    private int counter;

    public SalesforceServer(int port) throws IOException {
        super(port);
    }

    public static void main(String[] args) throws IOException {
        new SalesforceServer(Integer.parseInt(args[0])).start();
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher api = API.matcher(path);
        if ("/services/oauth2/token".equals(path) && "POST".equals(method)) {
            token(exchange);
        } else if (!api.matches()) {
            error(exchange, 404, "NOT_FOUND", NOT_FOUND);
        } else if (accessTokens.getOrDefault(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
                .replaceFirst("^Bearer ", ""), 0L) < System.currentTimeMillis()) {
            error(exchange, 401, "INVALID_SESSION_ID", "Session expired or invalid");
        } else {
            String base = "/services/data/" + api.group(1);
            String[] parts = (api.group(2) == null ? "" : api.group(2)).split("/");
            if (parts.length < 2) {
                send(exchange, 200, Map.of("sobjects", base + "/sobjects", "query", base + "/query"));
            } else if ("query".equals(parts[1]) && parts.length == 2) {
                String locator = "01g" + locators.size();
                try {
                    // Only SELECT, FROM, a WHERE of comparisons and LIKE, and one ORDER BY field
                    // are parsed. IN, LIMIT and the like fail here as MALFORMED_QUERY. Locators
                    // stay for the server's whole life, unlike Salesforce, where query locators
                    // expire.
                    locators.put(locator, select(base, query(exchange).get("q")));
                } catch (RuntimeException e) {
                    error(exchange, 400, "MALFORMED_QUERY", String.valueOf(e.getMessage()));
                    return;
                }
                page(exchange, base, locator, 0);
            } else if ("query".equals(parts[1])) {
                int dash = parts[2].lastIndexOf('-');
                page(exchange, base, parts[2].substring(0, dash), Integer.parseInt(parts[2].substring(dash + 1)));
            } else if ("sobjects".equals(parts[1]) && parts.length >= 3) {
                sobject(exchange, base, method, parts[2], parts.length > 3 ? parts[3] : null);
            } else {
                error(exchange, 404, "NOT_FOUND", NOT_FOUND);
            }
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(body(exchange));
        String grant = form.get("grant_type");
        if (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret"))) {
            send(exchange, 401, Map.of("error", "invalid_client", "error_description", "invalid client credentials"));
        } else if (!"client_credentials".equals(grant)
                && !("refresh_token".equals(grant) && REFRESH_TOKEN.equals(form.get("refresh_token")))) {
            send(exchange, 400, Map.of("error", "invalid_grant", "error_description", "authentication failure"));
        } else {
            String accessToken = UUID.randomUUID().toString();
            accessTokens.put(accessToken, System.currentTimeMillis() + TOKEN_LIFETIME * 1000L);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("access_token", accessToken);
            reply.put("instance_url", "https://localhost:" + getPort());
            reply.put("token_type", "Bearer");
            reply.put("issued_at", String.valueOf(System.currentTimeMillis()));
            reply.put("expires_in", TOKEN_LIFETIME);
            if ("refresh_token".equals(grant)) {
                reply.put("refresh_token", REFRESH_TOKEN);
            }
            send(exchange, 200, reply);
        }
    }

    private void sobject(HttpExchange exchange, String base, String method, String type, String id)
            throws IOException {
        // Any type name is accepted and gets an empty table, where Salesforce answers 404 for an
        // sObject type it does not know.
        Map<String, Map<String, Object>> ofType = records.computeIfAbsent(type, t -> new LinkedHashMap<>());
        Map<String, String> range = query(exchange);
        if (id == null && "POST".equals(method)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> record = new LinkedHashMap<>(JSON.readValue(body(exchange), Map.class));
            // Salesforce ids end in a three-character checksum of the first fifteen characters.
            // Here the suffix is always AAA and the middle is a counter, so the first User is
            // 005000000000001AAA.
            id = String.format("%s%012dAAA", KEY_PREFIXES.getOrDefault(type, "a00"), ++counter);
            record.put("Id", id);
            record.put("LastModifiedDate", DATE.format(Instant.now()));
            ofType.put(id, record);
            exchange.getResponseHeaders().set("Location", base + "/sobjects/" + type + "/" + id);
            send(exchange, 201, Map.of("id", id, "success", true, "errors", List.of()));
        } else if ("describe".equals(id)) {
            List<Map<String, Object>> fields = new ArrayList<>();
            // Each field gets only name, type, createable, nillable and defaultedOnCreate, far
            // fewer attributes than a Salesforce describe returns.
            for (String field : FIELDS.getOrDefault(type, SYSTEM + "Name:string").split(" ")) {
                String[] spec = field.split(":");
                boolean system = spec[1].endsWith("-");
                boolean required = spec[1].endsWith("!");
                fields.add(Map.of("name", spec[0], "type", spec[1].replaceAll("[-!]", ""), "createable", !system,
                        "nillable", !system && !required, "defaultedOnCreate", system));
            }
            send(exchange, 200, Map.of("name", type, "fields", fields));
        } else if ("updated".equals(id) || "deleted".equals(id)) {
            Instant start = Instant.parse(range.get("start")).truncatedTo(ChronoUnit.SECONDS);
            Instant end = Instant.parse(range.get("end"));
            Predicate<Object> within = date -> {
                Instant at = DATE.parse((String) date, Instant::from).truncatedTo(ChronoUnit.SECONDS);
                return !at.isBefore(start) && !at.isAfter(end);
            };
            String covered = DATE.format(end.truncatedTo(ChronoUnit.MINUTES));
            if ("updated".equals(id)) {
                send(exchange, 200, Map.of("latestDateCovered", covered, "ids", ofType.values().stream()
                        .filter(r -> within.test(r.get("LastModifiedDate"))).map(r -> r.get("Id"))
                        .collect(Collectors.toList())));
            } else {
                send(exchange, 200, Map.of("latestDateCovered", covered, "deletedRecords", deleted.stream()
                        .filter(r -> type.equals(r.get("type")) && within.test(r.get("deletedDate")))
                        .map(r -> Map.of("id", r.get("id"), "deletedDate", r.get("deletedDate")))
                        .collect(Collectors.toList())));
            }
        } else if (id == null || !ofType.containsKey(id)) {
            error(exchange, 404, "NOT_FOUND", NOT_FOUND);
        } else if ("GET".equals(method)) {
            // Only the fields the record holds are sent back, while Salesforce returns every field
            // of the type, with null where it is unset.
            send(exchange, 200, withAttributes(base, type, ofType.get(id), ofType.get(id).keySet()));
        } else if ("PATCH".equals(method)) {
            Map<String, Object> record = ofType.get(id);
            @SuppressWarnings("unchecked")
            Map<String, Object> changes = JSON.readValue(body(exchange), Map.class);
            // a blank value clears the field
            changes.forEach((name, value) -> {
                if (value == null || "".equals(value)) {
                    record.remove(name);
                } else {
                    record.put(name, value);
                }
            });
            record.put("LastModifiedDate", DATE.format(Instant.now()));
            send(exchange, 204, null);
        } else if ("DELETE".equals(method)) {
            ofType.remove(id);
            deleted.add(Map.of("type", type, "id", id, "deletedDate", DATE.format(Instant.now())));
            send(exchange, 204, null);
        } else {
            error(exchange, 405, "METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed");
        }
    }

    private static Map<String, Object> withAttributes(String base, String type, Map<String, Object> record,
            Iterable<String> fields) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("attributes", Map.of("type", type, "url", base + "/sobjects/" + type + "/" + record.get("Id")));
        for (String field : fields) {
            reply.put(field, record.get(field));
        }
        return reply;
    }

    /**
     * Sends the batch from the offset on: as many records as the batchSize query option asks
     * (2000 when it is missing), and the url of the next batch while any are left.
     */
    private void page(HttpExchange exchange, String base, String locator, int offset) throws IOException {
        List<Map<String, Object>> all = locators.get(locator);
        if (all == null) {
            error(exchange, 400, "INVALID_QUERY_LOCATOR", "invalid query locator");
            return;
        }
        String options = exchange.getRequestHeaders().getFirst("Sforce-Query-Options");
        // Salesforce keeps batchSize between 200 and 2000, but here any number is used as given.
        int batchSize = options == null ? 2000 : Integer.parseInt(options.replaceAll(".*batchSize=(\\d+).*", "$1"));
        int end = Math.min(all.size(), offset + batchSize);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("totalSize", all.size());
        reply.put("done", end == all.size());
        if (end < all.size()) {
            reply.put("nextRecordsUrl", base + "/query/" + locator + "-" + end);
        }
        reply.put("records", all.subList(offset, end));
        send(exchange, 200, reply);
    }

    /**
     * Runs SELECT fields FROM type [WHERE condition] [ORDER BY field [ASC|DESC] [NULLS FIRST|LAST]].
     */
    private List<Map<String, Object>> select(String base, String soql) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(soql);
        while (matcher.lookingAt()) {
            tokens.add(matcher.group(1));
            matcher.region(matcher.end(), soql.length());
        }
        tokens.add("");
        Parser parser = new Parser(tokens);
        parser.expect("SELECT");
        List<String> fields = new ArrayList<>();
        while (!parser.accept("FROM")) {
            if (!parser.accept(",")) {
                fields.add(parser.next());
            }
        }
        String type = parser.next();
        Predicate<Map<String, Object>> where = parser.accept("WHERE") ? parser.or() : r -> true;
        Comparator<Map<String, Object>> order = null;
        if (parser.accept("ORDER")) {
            parser.expect("BY");
            String field = parser.next();
            order = Comparator.comparing(r -> r.get(field), Comparator.nullsFirst(SalesforceServer::compare));
            if (!parser.accept("ASC") && parser.accept("DESC")) {
                order = order.reversed();
            }
            if (parser.accept("NULLS")) {
                // The FIRST or LAST word is read and dropped, unlike Salesforce, which honours it.
                // Nulls sort first, or last once DESC reverses the order, whatever the query asks.
                parser.next();
            }
        }
        parser.expect("");
        List<Map<String, Object>> found = records.getOrDefault(type, Map.of()).values().stream()
                .filter(where).collect(Collectors.toList());
        if (order != null) {
            found.sort(order);
        }
        return found.stream().map(r -> withAttributes(base, type, r, fields)).collect(Collectors.toList());
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    /**
     * A SOQL condition as a test of a record: OR binds looser than AND, NOT and parentheses
     * tightest; text compares ignoring case.
     */
    private static final class Parser {
        private final List<String> tokens;
        private int position;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        String next() {
            return tokens.get(position++);
        }

        boolean accept(String word) {
            if (tokens.get(position).equalsIgnoreCase(word)) {
                position++;
                return true;
            }
            return false;
        }

        void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("SOQL: expected '" + word + "' at '" + tokens.get(position) + "'");
            }
        }

        Predicate<Map<String, Object>> or() {
            Predicate<Map<String, Object>> test = and();
            while (accept("OR")) {
                test = test.or(and());
            }
            return test;
        }

        Predicate<Map<String, Object>> and() {
            Predicate<Map<String, Object>> test = unary();
            while (accept("AND")) {
                test = test.and(unary());
            }
            return test;
        }

        Predicate<Map<String, Object>> unary() {
            if (accept("NOT")) {
                return unary().negate();
            }
            if (accept("(")) {
                Predicate<Map<String, Object>> test = or();
                expect(")");
                return test;
            }
            String field = next();
            String operator = next().toUpperCase();
            String token = next();
            if ("LIKE".equals(operator)) {
                // % and _ are wildcards unless a backslash escapes them
                StringBuilder regex = new StringBuilder();
                for (int i = 1; i < token.length() - 1; i++) {
                    char c = token.charAt(i);
                    regex.append(c == '%' ? ".*" : c == '_' ? "."
                            : Pattern.quote(String.valueOf(c == '\\' ? token.charAt(++i) : c)));
                }
                Pattern like = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                return r -> r.get(field) != null && like.matcher(String.valueOf(r.get(field))).matches();
            }
            Object value = token.startsWith("'") ? token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1")
                    : "null".equalsIgnoreCase(token) ? null
                    : token.matches("(?i)true|false") ? (Object) Boolean.valueOf(token)
                    : token.matches("-?[\\d.]+") ? new BigDecimal(token) : token;
            switch (operator) {
                case "=":
                    return r -> value == null ? r.get(field) == null : r.get(field) != null && compare(r.get(field), value) == 0;
                case "!=":
                    return r -> value == null ? r.get(field) != null : r.get(field) == null || compare(r.get(field), value) != 0;
                case "<":
                    return r -> r.get(field) != null && value != null && compare(r.get(field), value) < 0;
                case "<=":
                    return r -> r.get(field) != null && value != null && compare(r.get(field), value) <= 0;
                case ">":
                    return r -> r.get(field) != null && value != null && compare(r.get(field), value) > 0;
                case ">=":
                    return r -> r.get(field) != null && value != null && compare(r.get(field), value) >= 0;
                default:
                    throw new IllegalArgumentException("SOQL: unknown operator " + operator);
            }
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, List.of(Map.of("errorCode", code, "message", message)));
    }
}
