/*
 * Routes each request by its path: the token and SOAP listener endpoints are handled before any
 * bearer check, and every other path needs an access token from the set that token() fills, then
 * is matched segment by segment. The handlers all share the in-memory maps of users, groups,
 * passwords, providers and import logs, so a user or provider created by one call is what later
 * view, update, Practitioner and GetRecords calls read back.
 */
package org.braledex.openicf.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stands in for Epic's interfaces as the Epic connector (epic-connector) calls them, all on one HTTPS
 * server: the OAuth token exchange (a JWT client assertion signed with the client's RSA key), the
 * REST personnel calls (users, their password and groups), the data import of providers (SER) with
 * its log, the FHIR Practitioner search, and the SOAP GetRecords service (users, providers and
 * departments, paged). The calls that return nothing (setting a password, updating and deleting a
 * user) answer 204 No Content. Everything lives in memory; departments are seeded, since no call
 * creates them. Its settings match the connector's: clientId, userName, password, and privateKey,
 * whose public half checks the JWT's signature. Started on its own, it takes them from the system
 * properties {@code epic.clientId}, {@code epic.userName}, {@code epic.password} (defaults
 * {@code example-client}, {@code IDMSVC}, {@code example-password}) and {@code epic.keyFile}, the
 * PEM file of the key pair (default {@code epic-connector/target/epic-jwt.pem}, which the build makes).
 */
@SuppressWarnings("unchecked")
public class EpicServer extends StubServer {

    private static final DateTimeFormatter IMPORT_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    /** A record of GetRecords: its ID, name and titled fields. */
    private record Row(String id, String name, Map<String, String> fields) {
    }

    private final String clientId;
    private final String userName;
    private final String password;
    private final PublicKey jwtKey;
    private final Set<String> tokens = new HashSet<>();
    /** Users by External ID, as ViewUser reads them. */
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    /** External ID by the internal ID that the caller gave at creation. */
    private final Map<String, String> internalIds = new HashMap<>();
    private final Map<String, List<Object>> userGroups = new HashMap<>();
    private final Map<String, Object> passwords = new HashMap<>();
    /** Providers (SER) by ID: the value of each imported item number. */
    private final Map<String, Map<String, String>> providers = new LinkedHashMap<>();
    private final Map<String, List<String>> importLogs = new HashMap<>();
    private final List<Row> departments = new ArrayList<>();
    private int nextId = 10001;

    public EpicServer(int port, Properties settings) throws IOException, GeneralSecurityException {
        super(port);
        clientId = settings.getProperty("clientId");
        userName = settings.getProperty("userName");
        password = settings.getProperty("password");
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(settings.getProperty("privateKey").trim())));
        jwtKey = rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
        department("1001", "EMERGENCY DEPARTMENT", "Main Campus", "Emergency Medicine", "Building A", "North");
        department("1002", "CARDIOLOGY CLINIC", "Main Campus", "Cardiology", "Building B", "North");
        department("1003", "FAMILY MEDICINE", "West Clinic", "Family Medicine", "Suite 200", "West");
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("clientId", System.getProperty("epic.clientId", "example-client"));
        settings.setProperty("userName", System.getProperty("epic.userName", "IDMSVC"));
        settings.setProperty("password", System.getProperty("epic.password", "example-password"));
        settings.setProperty("privateKey", Files.readString(Path.of(System.getProperty("epic.keyFile",
                "epic-connector/target/epic-jwt.pem"))).replaceAll("-----[A-Z ]+-----|\\s", ""));
        new EpicServer(Integer.parseInt(args[0]), settings).start();
    }

    private void department(String id, String name, String center, String specialty, String location, String area) {
        departments.add(new Row(id, name, Map.of("Status", "Active", "Center", center, "Specialty", specialty,
                "Location", location, "Service Area", area)));
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/oauth2/token")) {
            token(exchange);
            return;
        } else if (path.endsWith("/httplistener.ashx")) {
            getRecords(exchange);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, Map.of("Message", "Authorization has been denied for this request."));
            return;
        }
        Map<String, String> query = query(exchange);
        String text = body(exchange);
        Map<String, Object> body = text.isEmpty() ? new HashMap<>() : JSON.readValue(text, Map.class);
        for (String segment : path.split("/")) {
            switch (segment) {
                case "ViewUser":
                    viewUser(exchange, query.get("UserID"));
                    return;
                case "CreateUser":
                    createUser(exchange, query, body);
                    return;
                case "SetUserPassword":
                    if (user(exchange, query.get("UserID")) != null) {
                        passwords.put(query.get("UserID"), body.get("NewPassword"));
                        send(exchange, 204, null);
                    }
                    return;
                case "UpdateUser":
                    updateUser(exchange, body);
                    return;
                case "DeleteUser":
                    if (user(exchange, query.get("UserID")) != null) {
                        internalIds.values().remove(query.get("UserID"));
                        users.remove(query.get("UserID"));
                        userGroups.remove(query.get("UserID"));
                        passwords.remove(query.get("UserID"));
                        send(exchange, 204, null);
                    }
                    return;
                case "ViewUserGroups":
                case "UpdateUserGroups":
                    String id = ((Map<String, Object>) body.get("UserID")).get("ID").toString();
                    if (user(exchange, id) != null) {
                        if (segment.equals("UpdateUserGroups")) {
                            userGroups.put(id, (List<Object>) body.get("UserGroups"));
                        }
                        send(exchange, 200, Map.of("UserGroups", userGroups.getOrDefault(id, List.of())));
                    }
                    return;
                case "ImportData":
                    importData(exchange, query, body);
                    return;
                case "GetImportLog":
                    getImportLog(exchange, query, body);
                    return;
                case "Practitioner":
                    practitioner(exchange, query.get("identifier"));
                    return;
                default:
            }
        }
        send(exchange, 404, Map.of("Message", "No HTTP resource was found that matches the request URI " + path));
    }

    /**
     * Grants a token for a client assertion that the client's key signed, issued by and for the
     * client, addressed to this endpoint and not expired.
     */
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(body(exchange));
        String audience = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        String[] jwt = form.getOrDefault("client_assertion", "").split("\\.");
        if (!"client_credentials".equals(form.get("grant_type")) || jwt.length != 3 || !validAssertion(jwt, audience)) {
            send(exchange, 400, Map.of("error", "invalid_client", "error_description", "The client assertion is not valid"));
            return;
        }
        String token = UUID.randomUUID().toString();
        // Tokens stay valid until the stub stops: none is ever removed, even though the answer
        // announces a 3600-second lifetime that an OAuth client would expect the server to
        // enforce.
        tokens.add(token);
        send(exchange, 200, Map.of("access_token", token, "token_type", "bearer", "expires_in", 3600));
    }

    private boolean validAssertion(String[] jwt, String audience) {
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            Map<String, Object> header = JSON.readValue(decoder.decode(jwt[0]), Map.class);
            Map<String, Object> claims = JSON.readValue(decoder.decode(jwt[1]), Map.class);
            String algorithm = header.get("alg").toString();
            Signature signature = Signature.getInstance("SHA" + algorithm.substring(2) + "withRSA");
            signature.initVerify(jwtKey);
            signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            return algorithm.startsWith("RS") && signature.verify(decoder.decode(jwt[2]))
                    && clientId.equals(claims.get("iss")) && clientId.equals(claims.get("sub"))
                    && audience.equals(claims.get("aud"))
                    && ((Number) claims.get("exp")).longValue() > System.currentTimeMillis() / 1000;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The user of an External ID; null, after answering 400 NO-USER-FOUND, when there is none.
     */
    private Map<String, Object> user(HttpExchange exchange, String externalId) throws IOException {
        Map<String, Object> user = users.get(externalId);
        if (user == null) {
            send(exchange, 400, Map.of("Message", "An error has occurred.", "ExceptionMessage", "NO-USER-FOUND: " + externalId));
        }
        return user;
    }

    private void viewUser(HttpExchange exchange, String externalId) throws IOException {
        Map<String, Object> user = user(exchange, externalId);
        if (user != null) {
            Map<String, Object> view = new LinkedHashMap<>(user);
            view.put("Name", name(user));
            send(exchange, 200, view);
        }
    }

    /**
     * Creates a user under the caller's internal ID, with an External ID that the server picks.
     */
    private void createUser(HttpExchange exchange, Map<String, String> query, Map<String, Object> body) throws IOException {
        String internalId = query.get("UserInternalID");
        if (internalIds.containsKey(internalId)) {
            send(exchange, 400, Map.of("Message", "An error has occurred.", "ExceptionMessage", "ID-IN-USE: " + internalId));
            return;
        }
        String externalId = String.valueOf(nextId++);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("UserIDs", List.of(Map.of("ID", internalId, "Type", "Internal"), Map.of("ID", externalId, "Type", "External")));
        user.put("LinkedTemplatesConfig", Map.of("DefaultTemplateID", List.of()));
        query.forEach((name, value) -> {
            if (!name.equals("UserInternalID") && !name.startsWith("__")) {
                write(user, name, name.equals("IsActive") ? (Object) Boolean.valueOf(value) : value);
            }
        });
        body.forEach((name, value) -> write(user, name, value));
        users.put(externalId, user);
        internalIds.put(internalId, externalId);
        send(exchange, 200, Map.of("UserIDs", user.get("UserIDs")));
    }

    /**
     * Replaces each value that the items list names.
     */
    private void updateUser(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Map<String, Object> user = user(exchange, String.valueOf(body.get("UserID")));
        if (user != null) {
            for (Map<String, Object> item : (List<Map<String, Object>>) body.getOrDefault("items", List.of())) {
                if ("Replace".equals(item.get("Mode"))) {
                    write(user, item.get("name").toString(), body.get(item.get("name")));
                }
            }
            send(exchange, 204, null);
        }
    }

    /**
     * Stores a value as ViewUser reads it back: an {ID, Type} reference becomes a list of them, an
     * indexed {Identifier, Index} entry carries an Identifiers list, and the parts of the complex
     * name are merged into those already there.
     */
    private static void write(Map<String, Object> user, String name, Object value) {
        if (name.equals("UserComplexName")) {
            Map<String, Object> complexName = new LinkedHashMap<>((Map<String, Object>) user.getOrDefault(name, Map.of()));
            complexName.putAll((Map<String, Object>) value);
            value = complexName;
        }
        user.put(name, readShape(value));
    }

    private static Object readShape(Object value) {
        if (value instanceof Map<?, ?> map) {
            if (map.containsKey("ID")) {
                return List.of(map);
            }
            Map<Object, Object> shaped = new LinkedHashMap<>();
            map.forEach((key, inner) -> shaped.put(key, inner instanceof List ? inner : readShape(inner)));
            return shaped;
        } else if (value instanceof List<?> list) {
            return list.stream().map(entry -> entry instanceof Map<?, ?> map && map.containsKey("Identifier")
                    ? Map.of("Identifiers", List.of(map.get("Identifier")), "Index", map.get("Index")) : entry)
                    .collect(Collectors.toList());
        }
        return value;
    }

    /**
     * The user's name, "Last, First" from the complex name unless a Name was set.
     */
    private static String name(Map<String, Object> user) {
        if (user.get("Name") != null) {
            return user.get("Name").toString();
        }
        Map<String, Object> complexName = (Map<String, Object>) user.getOrDefault("UserComplexName", Map.of());
        return complexName.get("LastName") + ", " + complexName.get("FirstName");
    }

    /**
     * Imports one provider record from "item,value" entries (item 1 is the ID) and keeps the log of
     * the import: five heading lines, then a line per record, an "Error" line where it fails.
     */
    private void importData(HttpExchange exchange, Map<String, String> query, Map<String, Object> body) throws IOException {
        List<String> log = new ArrayList<>(List.of("Import specification: " + query.get("ImportSpecificationID"),
                "Importing user: " + query.get("ImportingUserID"), "Master file: SER", "Records: 1", "----"));
        Map<String, String> items = new LinkedHashMap<>();
        for (Object entry : (List<Object>) body.getOrDefault("Data", List.of())) {
            String[] item = entry.toString().split(",", 2);
            items.put(item[0], item.length > 1 ? item[1] : "");
        }
        String id = items.get("1");
        if (id == null || id.isEmpty()) {
            log.add("Error: item 1 (ID) is missing");
        } else if (!providers.containsKey(id) && items.get("2") == null) {
            log.add("Error: record " + id + " is new and has no name (item 2)");
        } else if (items.containsKey("1360") && !isImportDate(items.get("1360"))) {
            log.add("Error: record " + id + " item 1360 is not a date (MM/DD/YYYY): " + items.get("1360"));
        } else {
            log.add((providers.containsKey(id) ? "Updated" : "Created") + " record " + id);
            providers.computeIfAbsent(id, key -> new LinkedHashMap<>()).putAll(items);
        }
        log.add("End of import");
        String firstIndex = String.valueOf(importLogs.size() + 1);
        importLogs.put(firstIndex + ",1", log);
        send(exchange, 200, Map.of("FirstLogIndex", firstIndex, "SecondLogIndex", "1", "LogLength", log.size()));
    }

    private static boolean isImportDate(String text) {
        try {
            LocalDate.parse(text, IMPORT_DATE);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private void getImportLog(HttpExchange exchange, Map<String, String> query, Map<String, Object> body) throws IOException {
        List<String> log = importLogs.get(query.get("FirstLogIndex") + "," + query.get("SecondLogIndex"));
        if (log == null) {
            send(exchange, 400, Map.of("Message", "An error has occurred.", "ExceptionMessage", "INVALID-LOG-INDEX"));
            return;
        }
        int start = Integer.parseInt(body.get("StartLine").toString()) - 1;
        int end = Math.min(log.size(), start + Integer.parseInt(body.get("MaximumLinesToRead").toString()));
        send(exchange, 200, Map.of("Log", log.subList(start, end)));
    }

    /**
     * FHIR Practitioner search by "External|ID": a bundle whose one entry is the practitioner, or
     * an OperationOutcome with an issue when there is none.
     */
    private void practitioner(HttpExchange exchange, String identifier) throws IOException {
        String id = identifier == null ? "" : identifier.substring(identifier.indexOf('|') + 1);
        Map<String, String> provider = providers.get(id);
        Map<String, Object> resource = new LinkedHashMap<>();
        if (provider == null) {
            resource.put("resourceType", "OperationOutcome");
            resource.put("issue", List.of(Map.of("severity", "warning", "code", "not-found", "diagnostics", "No practitioner " + id)));
        } else {
            String[] name = provider.getOrDefault("2", "").split(",", 2);
            resource.put("resourceType", "Practitioner");
            resource.put("id", id);
            resource.put("identifier", List.of(Map.of("use", "usual", "type", Map.of("text", "EXTERNAL"),
                    "system", "urn:oid:2.999.836982", "value", id)));
            resource.put("active", !"InActive".equals(provider.get("35")));
            resource.put("name", List.of(Map.of("use", "usual", "text", provider.getOrDefault("2", ""),
                    "family", name[0].trim(), "given", List.of(name.length > 1 ? name[1].trim() : ""))));
            if (provider.get("1340") != null) {
                resource.put("gender", provider.get("1340"));
            }
            if (provider.get("1360") != null) {
                resource.put("birthDate", LocalDate.parse(provider.get("1360"), IMPORT_DATE).toString());
            }
        }
        send(exchange, 200, Map.of("resourceType", "Bundle", "type", "searchset", "total", provider == null ? 0 : 1,
                "entry", List.of(Map.of("resource", resource))));
    }

    /**
     * SOAP GetRecords: the active records of the INI (EMP, SER or DEP) whose ID is the search
     * string or whose name starts with it, MaximumRecordsPerFetch at a time; a SearchStateContext
     * follows a page that is not the last, and resumes the same search when sent back.
     */
    private void getRecords(HttpExchange exchange) throws IOException {
        Document request;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            request = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body(exchange))));
        } catch (Exception e) {
            fault(exchange, "The request is not a SOAP message: " + e.getMessage());
            return;
        }
        if (!("emp:" + userName).equals(text(request, "Username")) || !password.equals(text(request, "Password"))) {
            fault(exchange, "FailedAuthentication: the user name or password is not valid");
            return;
        }
        String ini = text(request, "INI");
        String search = text(request, "SearchString");
        String state = text(request, "RecordState");
        String maximum = text(request, "MaximumRecordsPerFetch");
        String hash = Integer.toHexString(Objects.hash(ini, search, state));
        int start = 0;
        if (text(request, "ResumeInfo") != null) {
            if (!hash.equals(text(request, "CriteriaHash"))) {
                fault(exchange, "The search state context does not belong to these search criteria");
                return;
            }
            start = Integer.parseInt(text(request, "ResumeInfo"));
        }
        List<Row> rows = rows(ini).stream()
                .filter(row -> state == null || state.equals(row.fields().get("Status")))
                .filter(row -> search == null || row.id().equalsIgnoreCase(search)
                        || row.name().toLowerCase().startsWith(search.toLowerCase()))
                .collect(Collectors.toList());
        int end = Math.min(rows.size(), start + (maximum == null ? 50 : Integer.parseInt(maximum)));
        StringBuilder xml = new StringBuilder("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<GetRecordsResponse xmlns=\"urn:epicsystems-com:Core.2008-04.Services\"><GetRecordsResult><Records>");
        for (Row row : rows.subList(Math.min(start, end), end)) {
            xml.append("<ResultRecord><ExternalID>").append(escape(row.id())).append("</ExternalID><Name>")
                    .append(escape(row.name())).append("</Name><AdditionalFields>");
            row.fields().forEach((title, value) -> xml.append("<Field><Title>").append(escape(title)).append("</Title><Value>")
                    .append(escape(value)).append("</Value></Field>"));
            xml.append("</AdditionalFields></ResultRecord>");
        }
        xml.append("</Records>");
        if (end < rows.size()) {
            xml.append("<SearchStateContext><CriteriaHash>").append(hash).append("</CriteriaHash><ResumeInfo>")
                    .append(end).append("</ResumeInfo></SearchStateContext>");
        }
        send(exchange, 200, "text/xml", xml.append("</GetRecordsResult></GetRecordsResponse></s:Body></s:Envelope>").toString());
    }

    private List<Row> rows(String ini) {
        List<Row> rows = new ArrayList<>();
        if ("EMP".equals(ini)) {
            users.forEach((id, user) -> rows.add(new Row(id, name(user),
                    Map.of("Status", Boolean.FALSE.equals(user.get("IsActive")) ? "Inactive" : "Active"))));
        } else if ("SER".equals(ini)) {
            providers.forEach((id, provider) -> {
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("Status", provider.getOrDefault("35", "Active"));
                Map.of("5", "clinicalTitle", "1040", "providerType", "1050", "specialties").forEach((item, title) -> {
                    if (provider.get(item) != null) {
                        fields.put(title, provider.get(item));
                    }
                });
                rows.add(new Row(id, provider.getOrDefault("2", ""), fields));
            });
        } else if ("DEP".equals(ini)) {
            rows.addAll(departments);
        }
        return rows;
    }

    private static String text(Document document, String localName) {
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static void fault(HttpExchange exchange, String message) throws IOException {
        send(exchange, 500, "text/xml", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>" + escape(message) + "</faultstring></s:Fault></s:Body></s:Envelope>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
