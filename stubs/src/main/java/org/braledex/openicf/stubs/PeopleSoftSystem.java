package org.braledex.openicf.stubs;

import PeopleSoft.Generated.CompIntfc.ICiPermList;
import PeopleSoft.Generated.CompIntfc.ICiPersonalData;
import PeopleSoft.Generated.CompIntfc.IDeleteUserProfile;
import PeopleSoft.Generated.CompIntfc.IHrsAppCi;
import PeopleSoft.Generated.CompIntfc.IRoleMaint;
import PeopleSoft.Generated.CompIntfc.IUserProfile;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import psft.pt8.joa.IPSMessage;
import psft.pt8.joa.IPSMessageCollection;
import psft.pt8.joa.ISession;
import psft.pt8.joa.JOAException;

/**
 * Stands in for a PeopleSoft application server as PeopleTools' Java object adapter
 * ({@code psft.pt8.joa}) reaches it: sessions, their pending messages, and the component
 * interfaces USER_PROFILE, DELETE_USER_PROFILE, CI_PERM_LIST, ROLE_MAINT, HRS_APP_CI and
 * CI_PERSONAL_DATA over records kept in memory. No network is involved: the server lives in the
 * process that opens the session.
 * <p>
 * Its data start from {@code peoplesoft.json} beside this class: the user profiles (the sign-in
 * user among them), the domain connect password, the attributes of each ID type, and the
 * permission lists, roles, job applicants and employees. A role's members are not kept with the
 * role: ROLE_MAINT reads them from the roles of the user profiles. When the system property
 * {@code peoplesoft.store} names a file, the data are read from that file if it exists and written
 * to it after each save, so that separate runs share them.
 * <p>
 * A proxy serves each generated interface: {@code getX} reads field X of the record or row,
 * {@code setX} writes it, and a getter of a collection type serves the child rows of that name.
 */
public final class PeopleSoftSystem {

    private static final String STORE = "peoplesoft.store";


    /**
     * The component interfaces served, by name.
     */
    private static final Map<String, Component> COMPONENTS = Map.of(
            "USER_PROFILE", new Component(IUserProfile.class, "USER_PROFILE", "UserID", "UserID"),
            "DELETE_USER_PROFILE", new Component(IDeleteUserProfile.class, "USER_PROFILE", "Oprid"),
            "CI_PERM_LIST", new Component(ICiPermList.class, "CI_PERM_LIST", "KeypropClassid", "KeypropClassid"),
            "ROLE_MAINT", new Component(IRoleMaint.class, "ROLE_MAINT", "Rolename", "Rolename", "Descr"),
            "HRS_APP_CI", new Component(IHrsAppCi.class, "HRS_APP_CI", "HrsPersonId", "HrsPersonId"),
            "CI_PERSONAL_DATA", new Component(ICiPersonalData.class, "CI_PERSONAL_DATA", "KeypropEmplid",
                    "KeypropEmplid", "PropName", "PropLastNameSrch"));

    private static Map<String, Object> data;

    private PeopleSoftSystem() {
    }

    public static ISession createSession() {
        return new Session();
    }

    /**
     * A component interface: its generated type, the table of its records, the field that keys a
     * record, and the fields whose values {@code find} takes as prefixes.
     */
    private record Component(Class<?> type, String table, String key, String... search) {

        /**
         * The field that keys a record of the table.
         */
        String column() {
            return COMPONENTS.get(table).key;
        }
    }

    private static synchronized Map<String, Object> data() {
        if (data == null) {
            String store = System.getProperty(STORE);
            try (InputStream in = store != null && new File(store).exists() ? new FileInputStream(store)
                    : PeopleSoftSystem.class.getResourceAsStream("peoplesoft.json")) {
                data = StubServer.JSON.readValue(in, new TypeReference<Map<String, Object>>() {});
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return data;
    }

    private static synchronized void write() {
        String store = System.getProperty(STORE);
        if (store != null) {
            try {
                StubServer.JSON.writerWithDefaultPrettyPrinter().writeValue(new File(store), data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> table(String name) {
        return (List<Map<String, Object>>) data().get(name);
    }

    private static Map<String, Object> record(String table, String column, Object key) {
        return table(table).stream().filter(r -> String.valueOf(r.get(column)).equals(String.valueOf(key)))
                .findFirst().orElse(null);
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static Map<String, Object> copy(Map<String, Object> record) {
        return StubServer.JSON.convertValue(StubServer.JSON.valueToTree(record), new TypeReference<Map<String, Object>>() {});
    }

    /**
     * A signed-in session; it holds its messages until they are deleted.
     */
    private static final class Session implements ISession, IPSMessageCollection {

        private final List<IPSMessage> messages = new ArrayList<>();

        private boolean connected;

        @Override
        public boolean connectS(long applicationServerType, String applicationServer, String userId,
                String password, String hostServer, String domainConnectPassword) {
            Map<String, Object> user = record("USER_PROFILE", "UserID", userId);
            connected = user != null && Objects.equals(password, user.get("Password"))
                    && Objects.equals(domainConnectPassword, data().get("DomainConnectPassword"));
            return connected;
        }

        @Override
        public Object getCompIntfc(String name) throws JOAException {
            if (!connected) {
                throw new JOAException("The session is not connected");
            }
            Component component = COMPONENTS.get(name);
            return component == null ? null : proxy(component.type, new Row(this, component, new LinkedHashMap<>()));
        }

        @Override
        public boolean getErrorPending() {
            return !messages.isEmpty();
        }

        @Override
        public boolean getWarningPending() {
            return false;
        }

        @Override
        public IPSMessageCollection getPSMessages() {
            return this;
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public long getCount() {
            return messages.size();
        }

        @Override
        public IPSMessage item(long index) {
            return messages.get((int) index);
        }

        @Override
        public boolean deleteAll() {
            messages.clear();
            return true;
        }

        void error(String text) {
            messages.add(new Message(text));
        }
    }

    private record Message(String text) implements IPSMessage {

        @Override
        public long getMessageSetNumber() {
            return 0;
        }

        @Override
        public String getText() {
            return text;
        }
    }

    /**
     * A record of a component interface, or a child row (with no component).
     */
    private static final class Row implements InvocationHandler {

        private final Session session;

        private final Component component;

        private Map<String, Object> fields;

        private boolean created;

        Row(Session session, Component component, Map<String, Object> fields) {
            this.session = session;
            this.component = component;
            this.fields = fields;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            switch (name) {
                case "create":
                    fields = new LinkedHashMap<>();
                    created = true;
                    return true;
                case "get":
                    return get();
                case "save":
                    return save();
                case "find":
                    return find(method.getReturnType());
                case "resetPassword":
                    fields.remove("Password");
                    return null;
                case "setInteractiveMode":
                case "setGetHistoryItems":
                case "setEditHistoryItems":
                    return null;
                case "setIDType":
                    fields.put("Attributes", idTypeAttributes(args[0]));
                    break;
                default:
                    break;
            }
            if (name.startsWith("set")) {
                fields.put(name.substring(3), args[0]);
                return null;
            }
            return value(method.getReturnType(), name.substring(3));
        }

        /**
         * Loads the record named by the key set before; a missing one leaves a message. A role's
         * members are the user profiles that hold it.
         */
        private boolean get() {
            Object key = fields.get(component.key);
            Map<String, Object> record = record(component.table, component.column(), key);
            if (record == null) {
                session.error("No rows exist for the specified keys.");
                return false;
            }
            fields = copy(record);
            fields.put(component.key, key);
            if (component.type == IRoleMaint.class) {
                fields.put("Psrolemember", members(key));
            }
            created = false;
            return true;
        }

        @SuppressWarnings("unchecked")
        private static List<Map<String, Object>> members(Object role) {
            List<Map<String, Object>> members = new ArrayList<>();
            for (Map<String, Object> user : table("USER_PROFILE")) {
                for (Map<String, Object> held : (List<Map<String, Object>>) user.getOrDefault("Roles", List.of())) {
                    if (String.valueOf(role).equals(held.get("RoleName"))) {
                        members.add(new LinkedHashMap<>(Map.of("Rolename", role, "Roleuser", user.get("UserID"))));
                    }
                }
            }
            return members;
        }

        /**
         * Inserts a created record, replaces a loaded one, or deletes it for DELETE_USER_PROFILE.
         */
        private boolean save() {
            List<Map<String, Object>> table = table(component.table);
            Map<String, Object> existing = record(component.table, component.column(),
                    fields.get(component.column()));
            if (component.type == IDeleteUserProfile.class) {
                table.remove(existing);
            } else if (created && existing != null) {
                session.error("The data being added conflicts with existing data.");
                return false;
            } else if (existing != null) {
                table.set(table.indexOf(existing), copy(fields));
            } else {
                table.add(copy(fields));
            }
            created = false;
            write();
            return true;
        }

        /**
         * The records whose search fields start with the values set, in the table's order, each
         * with its key set.
         */
        private Object find(Class<?> type) {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> record : table(component.table)) {
                boolean matches = true;
                for (String field : component.search) {
                    Object prefix = fields.get(field);
                    matches &= prefix == null || String.valueOf(record.get(field)).startsWith(prefix.toString());
                }
                if (matches) {
                    found.add(new LinkedHashMap<>(Map.of(component.key, record.get(component.key))));
                }
            }
            return proxy(type, new Rows(session, found));
        }

        private static List<Map<String, Object>> idTypeAttributes(Object idType) {
            List<Map<String, Object>> rows = new ArrayList<>();
            Object names = ((Map<?, ?>) data().get("IDTypes")).get(idType);
            if (names != null) {
                for (Object attributeName : (List<?>) names) {
                    rows.add(new LinkedHashMap<>(Map.of("AttributeName", attributeName)));
                }
            }
            return rows;
        }

        /**
         * A field's value in the getter's type: a string getter gives "" for a missing field.
         */
        @SuppressWarnings("unchecked")
        private Object value(Class<?> type, String field) {
            Object value = fields.get(field);
            if (type.getSimpleName().endsWith("Collection")) {
                return proxy(type, new Rows(session, (List<Map<String, Object>>) fields.computeIfAbsent(field,
                        f -> new ArrayList<>())));
            } else if (type == String.class) {
                return value == null ? "" : value.toString();
            } else if (type == BigDecimal.class && value != null) {
                return new BigDecimal(value.toString());
            }
            return value;
        }
    }

    /**
     * The child rows of a record, or the records that {@code find} gave.
     */
    private static final class Rows implements InvocationHandler {

        private final Session session;

        private final List<Map<String, Object>> rows;

        Rows(Session session, List<Map<String, Object>> rows) {
            this.session = session;
            this.rows = rows;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            switch (method.getName()) {
                case "getCount":
                    return (long) rows.size();
                case "item":
                    return row(rows.get((int) (long) args[0]), method.getReturnType());
                case "insertItem":
                    Map<String, Object> row = new LinkedHashMap<>();
                    rows.add((int) (long) args[0], row);
                    return row(row, method.getReturnType());
                case "deleteItem":
                    rows.remove((int) (long) args[0]);
                    return true;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }

        private Object row(Map<String, Object> row, Class<?> type) {
            Component component = COMPONENTS.values().stream().filter(c -> c.type == type).findFirst().orElse(null);
            return proxy(type, new Row(session, component, row));
        }
    }
}
