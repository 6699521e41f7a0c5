/*
 * Handles one request at a time and keeps its database only in memory, so each start begins again
 * from IBMUSER and SYS1. Commands run with no authority check: any signed-in user, SPECIAL or not,
 * may add, change or delete any profile, unlike RACF, which checks SPECIAL, ownership or group
 * authority.
 */
package org.braledex.openicf.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stands in for RACF on z/OS behind its REST interface, which cannot be had here: the one TSO
 * command endpoint {@code PUT /rseapi/api/v1/tso?command=<command>} with basic authentication,
 * answering {@code {"output": [lines]}}. It holds a RACF database of users, groups and connections
 * in memory and runs ADDUSER, ALTUSER, DELUSER, LISTUSER, SEARCH CLASS(USER|GROUP), ADDGROUP,
 * ALTGROUP, DELGROUP, LISTGRP, CONNECT and REMOVE on it, printing the LISTUSER and LISTGRP
 * layouts that the RACF connector parses and no more. Segments (OMVS, TSO, ...) are kept as plain
 * field lists. A command on a profile that is not there answers 404; a wrong user or password
 * answers 401. It starts with the user IBMUSER (password SYS1, SPECIAL) in the group SYS1.
 */
public class RacfServer extends StubServer {

    private static final Set<String> SEGMENTS = Set.of("TSO", "CICS", "DFP", "DCE", "KERB", "OPERPARM", "OMVS",
            "NETVIEW", "LANGUAGE", "WORKATTR", "LNOTES", "NDS", "OVM", "PROXY", "TME");

    private static final Set<String> USER_FLAGS = Set.of("SPECIAL", "OPERATIONS", "AUDITOR", "ROAUDIT", "GRPACC",
            "ADSP", "OIDCARD", "UAUDIT", "RESTRICTED");

    private static final class User {
        String id, name = "UNKNOWN", owner, defaultGroup, password, created, model, data;
        boolean revoked;
        final Set<String> flags = new LinkedHashSet<>();
        final Set<String> classes = new LinkedHashSet<>();
        final Set<String> groups = new LinkedHashSet<>();
        final Map<String, Map<String, String>> segments = new TreeMap<>();
    }

    private static final class Group {
        String id, owner, superior, created, model, data;
        boolean termuacc = true, universal;
        final Map<String, Map<String, String>> segments = new TreeMap<>();
    }

    /**
     * A command on a profile that is not there.
     */
    private static final class NotFound extends RuntimeException {
        final List<String> lines;

        NotFound(List<String> lines) {
            this.lines = lines;
        }
    }

    private final Map<String, User> users = new TreeMap<>();
    private final Map<String, Group> groups = new TreeMap<>();

    public RacfServer(int port) throws IOException {
        super(port);
        Group sys1 = new Group();
        sys1.id = "SYS1";
        sys1.owner = "IBMUSER";
        groups.put(sys1.id, sys1);
        User admin = new User();
        admin.id = "IBMUSER";
        admin.owner = "IBMUSER";
        admin.password = "SYS1";
        admin.defaultGroup = "SYS1";
        admin.flags.add("SPECIAL");
        admin.groups.add("SYS1");
        users.put(admin.id, admin);
        admin.created = sys1.created = today();
    }

    public static void main(String[] args) throws IOException {
        new RacfServer(Integer.parseInt(args[0])).start();
    }

    @Override
    protected synchronized void serve(HttpExchange exchange) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())
                || !"/rseapi/api/v1/tso".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, Map.of("error", "no such endpoint"));
            return;
        }
        User issuer = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        if (issuer == null) {
            send(exchange, 401, Map.of("error", "invalid user or password"));
            return;
        }
        String command = query(exchange).getOrDefault("command", "");
        try {
            send(exchange, 200, Map.of("output", run(issuer, operands(command))));
        } catch (NotFound e) {
            send(exchange, 404, Map.of("output", e.lines));
        } catch (IllegalArgumentException e) {
            send(exchange, 200, Map.of("output", List.of(e.getMessage())));
        }
    }

    private User authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        User user = users.get(credentials[0]);
        // The password must match exactly, case included, whereas RACF folds a password to upper
        // case unless mixed-case passwords are enabled.
        return user != null && !user.revoked && credentials.length == 2 && credentials[1].equals(user.password)
                ? user : null;
    }

    private List<String> run(User issuer, List<String[]> ops) {
        String verb = ops.isEmpty() ? "" : ops.get(0)[0];
        List<String> ids = ops.size() > 1 ? ids(ops.get(1)) : List.of();
        List<String[]> rest = ops.size() > 2 ? ops.subList(2, ops.size()) : List.of();
        // Verbs and keywords match only in upper case and in full, while TSO folds a command to
        // upper case and RACF also takes short forms such as LU or AU.
        switch (verb) {
            case "LISTUSER":
                return listUsers(ids.isEmpty() ? List.of(issuer.id) : ids, rest);
            case "LISTGRP":
                return listGroups(ids, rest);
            case "SEARCH":
                String type = value(ops, "CLASS");
                return new ArrayList<>("GROUP".equals(type) ? groups.keySet() : users.keySet());
            case "ADDUSER":
                return addUser(issuer, ids.get(0), rest);
            case "ALTUSER":
                alterUser(user(ids.get(0)), rest);
                return done();
            case "DELUSER":
                User gone = user(ids.get(0));
                users.remove(gone.id);
                return done();
            case "ADDGROUP":
                return addGroup(issuer, ids.get(0), rest);
            case "ALTGROUP":
                alterGroup(group(ids.get(0)), rest);
                return done();
            case "DELGROUP":
                Group group = group(ids.get(0));
                if (users.values().stream().anyMatch(u -> u.groups.contains(group.id))
                        || groups.values().stream().anyMatch(g -> group.id.equals(g.superior))) {
                    throw new IllegalArgumentException("INVALID GROUP, " + group.id + " STILL HAS USERS OR SUBGROUPS");
                }
                groups.remove(group.id);
                return done();
            case "CONNECT":
                // Any AUTH, UACC, OWNER or REVOKE operand of CONNECT is ignored and only the group
                // name is kept, unlike RACF, which records each connection's authority, owner and
                // date.
                user(ids.get(0)).groups.add(group(value(ops, "GROUP")).id);
                return done();
            case "REMOVE":
                User member = user(ids.get(0));
                String name = group(value(ops, "GROUP")).id;
                if (name.equals(member.defaultGroup)) {
                    throw new IllegalArgumentException("INVALID GROUP, " + name + " IS THE DEFAULT GROUP OF " + member.id);
                }
                member.groups.remove(name);
                return done();
            default:
                throw new IllegalArgumentException("IKJ56500I COMMAND " + verb + " NOT FOUND");
        }
    }

    /**
     * A successful change prints a single blank line.
     */
    private static List<String> done() {
        return List.of(" ");
    }

    private List<String> addUser(User issuer, String id, List<String[]> ops) {
        if (users.containsKey(id)) {
            throw new IllegalArgumentException("INVALID USERID, " + id + " IS ALREADY DEFINED TO RACF");
        }
        User user = new User();
        user.id = id;
        user.owner = issuer.id;
        user.defaultGroup = issuer.defaultGroup;
        user.created = today();
        alterUser(user, ops);
        user.groups.add(group(user.defaultGroup).id);
        users.put(id, user);
        return done();
    }

    private void alterUser(User user, List<String[]> ops) {
        for (String[] op : ops) {
            String keyword = op[0];
            String value = unquote(op[1]);
            if ("NAME".equals(keyword)) {
                user.name = value;
            } else if ("OWNER".equals(keyword)) {
                user.owner = value;
            } else if ("DFLTGRP".equals(keyword)) {
                user.defaultGroup = group(value).id;
            } else if ("PASSWORD".equals(keyword) || "PHRASE".equals(keyword)) {
                // A phrase overwrites the password here and either one signs in at once, whereas
                // RACF keeps a password and a phrase apart and marks a password set this way as
                // expired unless NOEXPIRED is given.
                user.password = value;
            } else if ("REVOKE".equals(keyword) || "RESUME".equals(keyword)) {
                user.revoked = "REVOKE".equals(keyword);
            } else if ("CLAUTH".equals(keyword)) {
                user.classes.addAll(List.of(value.trim().split("\\s+")));
            } else if ("MODEL".equals(keyword) || "NOMODEL".equals(keyword)) {
                user.model = value;
            } else if ("DATA".equals(keyword) || "NODATA".equals(keyword)) {
                user.data = value;
            } else if (USER_FLAGS.contains(keyword)) {
                user.flags.add(keyword);
            } else if (keyword.startsWith("NO") && USER_FLAGS.contains(keyword.substring(2))) {
                user.flags.remove(keyword.substring(2));
            } else {
                segment(user.segments, keyword, op[1]);
            }
        }
    }

    private List<String> addGroup(User issuer, String id, List<String[]> ops) {
        if (groups.containsKey(id)) {
            throw new IllegalArgumentException("INVALID GROUP, " + id + " IS ALREADY DEFINED TO RACF");
        }
        Group group = new Group();
        group.id = id;
        group.owner = issuer.id;
        group.superior = issuer.defaultGroup;
        group.created = today();
        alterGroup(group, ops);
        groups.put(id, group);
        return done();
    }

    private void alterGroup(Group group, List<String[]> ops) {
        for (String[] op : ops) {
            String keyword = op[0];
            String value = unquote(op[1]);
            if ("SUPGROUP".equals(keyword)) {
                group.superior = group(value).id;
            } else if ("OWNER".equals(keyword)) {
                group.owner = value;
            } else if ("MODEL".equals(keyword) || "NOMODEL".equals(keyword)) {
                group.model = value;
            } else if ("DATA".equals(keyword) || "NODATA".equals(keyword)) {
                group.data = value;
            } else if ("TERMUACC".equals(keyword) || "NOTERMUACC".equals(keyword)) {
                group.termuacc = "TERMUACC".equals(keyword);
            } else if ("UNIVERSAL".equals(keyword)) {
                group.universal = true;
            } else {
                segment(group.segments, keyword, op[1]);
            }
        }
    }

    /**
     * Sets the fields of a segment from "FIELD(value) NOFIELD ..."; NOSEGMENT deletes it.
     */
    private static void segment(Map<String, Map<String, String>> segments, String keyword, String fields) {
        if (keyword.startsWith("NO") && SEGMENTS.contains(keyword.substring(2))) {
            segments.remove(keyword.substring(2));
        } else if (SEGMENTS.contains(keyword)) {
            Map<String, String> segment = segments.computeIfAbsent(keyword, k -> new TreeMap<>());
            for (String[] field : operands(fields == null ? "" : fields)) {
                if (field[1] != null) {
                    segment.put(field[0], unquote(field[1]).trim());
                } else if (field[0].startsWith("NO")) {
                    segment.remove(field[0].substring(2));
                }
            }
        } else {
            throw new IllegalArgumentException("IKJ56712I INVALID KEYWORD, " + keyword);
        }
    }

    private List<String> listUsers(List<String> ids, List<String[]> ops) {
        List<String> out = new ArrayList<>();
        boolean found = false;
        for (String id : ids) {
            User user = users.get(id);
            if (user == null) {
                out.add("ICH21009I UNABLE TO LOCATE USER " + id);
                continue;
            }
            found = true;
            out.add("USER=" + user.id + (has(ops, "NORACF") ? "" : "  NAME=" + user.name + "  OWNER=" + user.owner
                    + "  CREATED=" + user.created));
            if (!has(ops, "NORACF")) {
                Set<String> flags = new LinkedHashSet<>(user.flags);
                if (user.revoked) {
                    flags.add("REVOKED");
                }
                // PASSDATE is always the creation date and PASS-INTERVAL always 180, however the
                // password has changed; logons are not recorded, so LAST-ACCESS stays UNKNOWN.
                out.add(" DEFAULT-GROUP=" + user.defaultGroup + "  PASSDATE=" + user.created
                        + "  PASS-INTERVAL=180  PHRASEDATE=N/A");
                out.add(" ATTRIBUTES=" + (flags.isEmpty() ? "NONE" : String.join(" ", flags)));
                out.add(" REVOKE DATE=NONE  RESUME DATE=NONE");
                out.add(" LAST-ACCESS=UNKNOWN");
                out.add(" CLASS AUTHORIZATIONS=" + (user.classes.isEmpty() ? "NONE" : String.join(" ", user.classes)));
                out.add(user.data == null ? " NO-INSTALLATION-DATA" : " INSTALLATION-DATA=" + user.data);
                out.add(user.model == null ? " NO-MODEL-NAME" : " MODEL-NAME=" + user.model);
                out.add(" LOGON ALLOWED   (DAYS)          (TIME)");
                out.add(" ---------------------------------------------");
                out.add(" ANYDAY                          ANYTIME");
                for (String group : user.groups) {
                    // Connect owner and date are the user's own owner and creation date, and the
                    // authority is always USE, since no connection data are kept.
                    out.add("  GROUP=" + group + "  AUTH=USE  CONNECT-OWNER=" + user.owner + "  CONNECT-DATE=" + user.created);
                    out.add("    CONNECTS=    00  UACC=NONE  LAST-CONNECT=UNKNOWN");
                    out.add("    CONNECT ATTRIBUTES=NONE");
                    out.add("    REVOKE DATE=NONE  RESUME DATE=NONE");
                }
                out.add(" SECURITY-LEVEL=NONE SPECIFIED");
                out.add(" CATEGORY-AUTHORIZATION");
                out.add("  NONE SPECIFIED");
                out.add(" SECURITY-LABEL=NONE SPECIFIED");
            }
            listSegments(out, user.segments, ops);
        }
        if (!found) {
            throw new NotFound(out);
        }
        return out;
    }

    private List<String> listGroups(List<String> ids, List<String[]> ops) {
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            Group group = group(id);
            out.add("INFORMATION FOR GROUP " + group.id);
            if (!has(ops, "NORACF")) {
                out.add("    SUPERIOR GROUP=" + (group.superior == null ? "NONE" : group.superior) + "  OWNER="
                        + group.owner + "  CREATED=" + group.created);
                out.add(group.data == null ? "    NO INSTALLATION DATA" : "    INSTALLATION DATA=" + group.data);
                out.add(group.model == null ? "    NO MODEL DATA SET" : "    MODEL DATA SET=" + group.model);
                out.add(group.termuacc ? "    TERMUACC" : "    NOTERMUACC");
                if (group.universal) {
                    out.add("    UNIVERSAL");
                }
                List<String> subgroups = new ArrayList<>();
                groups.values().stream().filter(g -> group.id.equals(g.superior)).forEach(g -> subgroups.add(g.id));
                out.add(subgroups.isEmpty() ? "    NO SUBGROUPS" : "    SUBGROUP(S)= " + String.join("  ", subgroups));
                List<User> members = new ArrayList<>();
                users.values().stream().filter(u -> u.groups.contains(group.id)).forEach(members::add);
                if (members.isEmpty()) {
                    out.add("    NO USERS");
                } else {
                    out.add("    USER(S)=      ACCESS=      ACCESS COUNT=      UNIVERSAL ACCESS=");
                    for (User user : members) {
                        out.add("      " + user.id + "        USE           000000              NONE");
                        out.add("         CONNECT ATTRIBUTES=NONE");
                        out.add("         REVOKE DATE=NONE                  RESUME DATE=NONE");
                    }
                }
                out.add("");
            }
            listSegments(out, group.segments, ops);
        }
        return out;
    }

    /**
     * Prints each segment asked for: a header, a rule and a "FIELD= value" line a field.
     */
    private static void listSegments(List<String> out, Map<String, Map<String, String>> segments, List<String[]> ops) {
        for (String[] op : ops) {
            if (SEGMENTS.contains(op[0])) {
                Map<String, String> fields = segments.get(op[0]);
                if (fields == null) {
                    out.add("NO " + op[0] + " INFORMATION");
                    continue;
                }
                out.add(op[0] + " INFORMATION");
                out.add("----------------");
                fields.forEach((field, value) -> out.add(field + "= " + value));
                out.add("");
            }
        }
    }

    private User user(String id) {
        User user = users.get(id);
        if (user == null) {
            throw new NotFound(List.of("ICH21009I UNABLE TO LOCATE USER " + id));
        }
        return user;
    }

    private Group group(String id) {
        Group group = id == null ? null : groups.get(id);
        if (group == null) {
            throw new NotFound(List.of("ICH51003I NAME NOT FOUND IN RACF DATA SET, GROUP " + id));
        }
        return group;
    }

    /**
     * The ids a command names: "ID" or "(ID1 ID2)".
     */
    private static List<String> ids(String[] op) {
        return op[1] == null ? List.of(op[0]) : List.of(op[1].trim().split("[\\s,]+"));
    }

    private static boolean has(List<String[]> ops, String keyword) {
        return ops.stream().anyMatch(op -> keyword.equals(op[0]));
    }

    private static String value(List<String[]> ops, String keyword) {
        return ops.stream().filter(op -> keyword.equals(op[0])).map(op -> unquote(op[1])).findFirst().orElse(null);
    }

    /**
     * Splits a TSO command into its operands, each a keyword and the text in its parentheses (or
     * null): "ALTUSER X NAME('A B') OMVS(HOME(/u/x))" gives ALTUSER, X, NAME='A B', OMVS=HOME(/u/x).
     * A list in parentheses with no keyword has the keyword "".
     */
    private static List<String[]> operands(String text) {
        List<String[]> ops = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            if (Character.isWhitespace(text.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '(') {
                i++;
            }
            String keyword = text.substring(start, i);
            String value = null;
            if (i < text.length() && text.charAt(i) == '(') {
                int depth = 0;
                boolean quoted = false;
                int from = i + 1;
                for (; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '\'') {
                        quoted = !quoted;
                    } else if (!quoted && c == '(') {
                        depth++;
                    } else if (!quoted && c == ')' && --depth == 0) {
                        break;
                    }
                }
                if (i == text.length()) {
                    throw new IllegalArgumentException("IKJ56702I INVALID " + keyword + ", MISSING RIGHT PARENTHESIS");
                }
                value = text.substring(from, i++).trim();
            }
            ops.add(new String[] {keyword, value});
        }
        return ops;
    }

    private static String unquote(String value) {
        if (value != null && value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }

    private static String today() {
        return LocalDate.now().format(DateTimeFormatter.ofPattern("yy.DDD"));
    }
}
