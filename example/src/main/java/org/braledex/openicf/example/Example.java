/*
 * Loads a connector bundle through the framework's local connector manager, configures it from a
 * properties file and runs one operation named on the command line. OUT is captured when the class
 * initializes, before main redirects System.out to standard error, so only the operation's results
 * reach standard output. load converts each setting to its property's declared type with convert;
 * operation arguments of the form name=value become attributes, filters or options, and their
 * values are typed from the connector schema, which schema fetches once and caches. A failure
 * prints the exception class and message to OUT and exits with status 1; too few arguments exit
 * with status 2.
 */
package org.braledex.openicf.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConfigurationProperties;
import org.identityconnectors.framework.api.ConfigurationProperty;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.api.ConnectorInfo;
import org.identityconnectors.framework.api.ConnectorInfoManagerFactory;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeInfo;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfo;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.OperationalAttributes;
import org.identityconnectors.framework.common.objects.ScriptContext;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.SortKey;
import org.identityconnectors.framework.common.objects.SyncToken;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;

/**
 * Plays the host that loads a connector bundle, as an identity manager does through the
 * framework, and runs one operation on it:
 * <pre>
 * java -jar example.jar &lt;bundle.jar&gt; &lt;settings.properties&gt; &lt;operation&gt; [arguments]
 * </pre>
 * Operations: test, validate, schema, create &lt;objectClass&gt; name=value..., update &lt;objectClass&gt;
 * &lt;uid&gt; name=value..., delete &lt;objectClass&gt; &lt;uid&gt;, get &lt;objectClass&gt;
 * &lt;uid&gt; [attrs=a,b], search &lt;objectClass&gt; [name=value | name^=prefix]... [pageSize=N]
 * [offset=N] [sortBy=name[:desc]] [attrs=a,b], addvalues|removevalues &lt;objectClass&gt; &lt;uid&gt;
 * name=value..., sync &lt;objectClass&gt; [token], token &lt;objectClass&gt;, script
 * &lt;language&gt; &lt;file&gt;.
 */
public final class Example {

    /**
     * What the operation returns; the framework's own log goes to standard error.
     */
    private static final PrintStream OUT = System.out;

    private final ConnectorFacade facade;
    /**
     * Object class infos keyed by type name; null until schema first runs, never null after.
     */
    private Map<String, ObjectClassInfo> schema;

    private Example(ConnectorFacade facade) {
        this.facade = facade;
    }

    public static void main(String[] args) {
        // Bundle, settings file and operation are required; anything after them is passed on as
        // the operation's arguments.
        if (args.length < 3) {
            System.err.println("usage: java -jar example.jar <bundle.jar> <settings.properties> <operation> [arguments]");
            System.exit(2);
        }
        // From here on anything written to System.out, by the framework or the connector, lands on
        // standard error; only OUT still prints to standard output.
        System.setOut(System.err);
        try {
            // subList(3, ...) is empty when only the three required arguments are given.
            new Example(load(new File(args[0]), new File(args[1])))
                    .run(args[2], Arrays.asList(args).subList(3, args.length));
        } catch (Throwable e) {
            // Any Throwable, Errors included, is reported as class name and message, then the
            // process exits with status 1.
            OUT.println(e.getClass().getName() + ": " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Loads the bundle through the framework's local manager, takes its one connector and sets its
     * configuration from the settings file.
     */
    private static ConnectorFacade load(File bundle, File settingsFile) throws Exception {
        // Only the first connector info of the bundle is used, so a bundle holding several
        // connectors runs its first listed one.
        ConnectorInfo info = ConnectorInfoManagerFactory.getInstance()
                .getLocalManager(bundle.toURI().toURL()).getConnectorInfos().get(0);
        APIConfiguration api = info.createDefaultAPIConfiguration();
        Properties settings = new Properties();
        // The file is read through a UTF-8 reader, whereas Properties.load on a byte stream would
        // assume ISO-8859-1.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(settingsFile), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        ConfigurationProperties properties = api.getConfigurationProperties();
        // Each setting must name an existing configuration property or the run stops; values are
        // trimmed and converted to the property's type, and properties absent from the file keep
        // their defaults.
        for (String name : settings.stringPropertyNames()) {
            ConfigurationProperty property = properties.getProperty(name);
            if (property == null) {
                throw new IllegalArgumentException("No configuration property " + name);
            }
            properties.setPropertyValue(name, convert(property.getType(), settings.getProperty(name).trim()));
        }
        api.getResultsHandlerConfiguration().setFilteredResultsHandlerInValidationMode(true);
        return ConnectorFacadeFactory.getInstance().newInstance(api);
    }

    /**
     * Turns a text into a value of the given type; a list takes comma-separated values. A type
     * without valueOf(String), such as BigDecimal, is made from its String constructor.
     */
    private static Object convert(Class<?> type, String text) throws Exception {
        // Arrays split on commas and convert each trimmed part to the component type, so for int[]
        // the text 1, 2,3 gives {1, 2, 3}; an empty text gives an empty array rather than one
        // empty element.
        if (type.isArray()) {
            String[] parts = text.isEmpty() ? new String[0] : text.split(",");
            Object values = Array.newInstance(type.getComponentType(), parts.length);
            for (int i = 0; i < parts.length; i++) {
                Array.set(values, i, convert(type.getComponentType(), parts[i].trim()));
            }
            return values;
        }
        // MethodType.wrap maps a primitive to its wrapper, int to Integer for instance, so one set
        // of checks serves both; reference types pass through unchanged.
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        if (boxed == String.class || boxed == Object.class) {
            return text;
        } else if (boxed == GuardedString.class) {
            return new GuardedString(text.toCharArray());
        } else if (boxed == Character.class) {
            // A char takes the first character of the text.
            return text.charAt(0);
        } else if (boxed == File.class) {
            return new File(text);
        } else if (boxed == URI.class) {
            return URI.create(text);
        } else if (boxed == Map.class) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String entry : text.split(",")) {
                map.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
            }
            return map;
        }
        try {
            // Remaining types go through a static valueOf(String): Integer.valueOf for 42,
            // Boolean.valueOf for true, an enum's valueOf for a constant name.
            return boxed.getMethod("valueOf", String.class).invoke(null, text);
        } catch (NoSuchMethodException e) {
            // A type with neither valueOf(String) nor a String constructor fails here and ends the
            // run.
            return boxed.getConstructor(String.class).newInstance(text);
        }
    }

    private void run(String operation, List<String> args) throws Exception {
        switch (operation) {
            case "test":
                facade.test();
                OUT.println("test: OK");
                break;
            case "validate":
                facade.validate();
                OUT.println("validate: OK");
                break;
            case "schema":
                // One line per object class, then one per attribute with its type's simple name;
                // multi and required are flagged when set, while createable, updateable and
                // returned by default are flagged only when absent.
                for (ObjectClassInfo info : schema().values()) {
                    OUT.println(info.getType());
                    for (AttributeInfo attr : info.getAttributeInfo()) {
                        OUT.println("  " + attr.getName() + " : " + attr.getType().getSimpleName()
                                + (attr.isMultiValued() ? " [multi]" : "") + (attr.isRequired() ? " [required]" : "")
                                + (attr.isCreateable() ? "" : " [not createable]")
                                + (attr.isUpdateable() ? "" : " [not updateable]")
                                + (attr.isReturnedByDefault() ? "" : " [not returned by default]"));
                    }
                }
                break;
            case "create":
                // Attributes start after the object class, at index 1; update and the value
                // operations start at index 2, after the uid.
                OUT.println("uid: " + facade.create(objectClass(args), attributes(args, 1), null).getUidValue());
                break;
            case "update":
                OUT.println("uid: " + facade.update(objectClass(args), new Uid(args.get(1)),
                        attributes(args, 2), null).getUidValue());
                break;
            case "addvalues":
                OUT.println("uid: " + facade.addAttributeValues(objectClass(args), new Uid(args.get(1)),
                        attributes(args, 2), null).getUidValue());
                break;
            case "removevalues":
                OUT.println("uid: " + facade.removeAttributeValues(objectClass(args), new Uid(args.get(1)),
                        attributes(args, 2), null).getUidValue());
                break;
            case "delete":
                facade.delete(objectClass(args), new Uid(args.get(1)), null);
                OUT.println("deleted: " + args.get(1));
                break;
            case "get":
                ConnectorObject object = facade.getObject(objectClass(args), new Uid(args.get(1)),
                        options(args.subList(2, args.size())).build());
                // A missing object is reported as not found rather than as an error.
                OUT.println(object == null ? "not found: " + args.get(1) : format(object));
                break;
            case "search":
                search(objectClass(args), args.subList(1, args.size()));
                break;
            case "sync":
                // The token argument is optional; without it sync starts from a null token.
                SyncToken token = args.size() > 1 ? new SyncToken(tokenValue(args.get(1))) : null;
                // Each delta prints its type, class, uid and token, plus the object when it
                // carries one; returning true asks for the next delta.
                SyncToken last = facade.sync(objectClass(args), token, delta -> {
                    OUT.println(delta.getDeltaType() + " " + delta.getObjectClass() + " uid=" + delta.getUid()
                            .getUidValue() + " token=" + delta.getToken().getValue()
                            + (delta.getObject() == null ? "" : "\n" + format(delta.getObject())));
                    return true;
                }, null);
                // The token that sync returns is printed so it can be passed to a later sync run.
                OUT.println("token: " + (last == null ? null : last.getValue()));
                break;
            case "token":
                SyncToken latest = facade.getLatestSyncToken(objectClass(args));
                OUT.println("token: " + (latest == null ? null : latest.getValue()));
                break;
            case "script":
                // The script file is read as UTF-8; args.get(0) names the language and the script
                // gets an empty argument map.
                String text = Files.readString(new File(args.get(1)).toPath(), StandardCharsets.UTF_8);
                OUT.println("result: " + facade.runScriptOnConnector(
                        new ScriptContext(args.get(0), text, new HashMap<>()), null));
                break;
            default:
                // An unknown operation name reaches main's catch and ends the run with status 1.
                throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    /**
     * Runs a search, page by page when a page size is given, following the paged results cookie.
     */
    private void search(ObjectClass objectClass, List<String> args) throws Exception {
        // Filter arguments are ANDed in the order given; with none the filter stays null and the
        // search lists the whole class.
        Filter filter = null;
        List<String> rest = new ArrayList<>();
        for (String arg : args) {
            // Option arguments are caught first, so pageSize=5 is never read as an equality filter
            // on an attribute named pageSize.
            if (arg.matches("(pageSize|offset|sortBy|attrs)=.*")) {
                rest.add(arg);
            } else if (arg.contains("^=")) {
                String name = arg.substring(0, arg.indexOf("^="));
                filter = and(filter, FilterBuilder.startsWith(AttributeBuilder.build(name,
                        value(objectClass, name, arg.substring(arg.indexOf("^=") + 2)))));
            } else {
                String name = arg.substring(0, arg.indexOf('='));
                filter = and(filter, FilterBuilder.equalTo(AttributeBuilder.build(name,
                        value(objectClass, name, arg.substring(arg.indexOf('=') + 1)))));
            }
        }
        OperationOptionsBuilder options = options(rest);
        String cookie = null;
        int page = 1;
        do {
            // Paging applies only when a page size was given; then each pass after the first sends
            // back the previous cookie and prints a page header.
            if (options.getOptions().containsKey(OperationOptions.OP_PAGE_SIZE)) {
                if (cookie != null) {
                    options.setPagedResultsCookie(cookie);
                }
                OUT.println("page " + page++);
            }
            // The handler prints each object and returns true, so the connector keeps delivering.
            SearchResult result = facade.search(objectClass, filter, object -> {
                OUT.println(format(object));
                return true;
            }, options.build());
            // A null SearchResult counts as no further page, and without a page size the loop runs
            // once.
            cookie = result == null ? null : result.getPagedResultsCookie();
        } while (cookie != null && options.getOptions().containsKey(OperationOptions.OP_PAGE_SIZE));
    }

    /**
     * Several filter arguments must all match.
     */
    private static Filter and(Filter filter, Filter next) {
        // a=1 b^=x gives and(equalTo(a,1), startsWith(b,x)); a third filter nests as and(and(f1,
        // f2), f3).
        return filter == null ? next : FilterBuilder.and(filter, next);
    }

    private static OperationOptionsBuilder options(List<String> args) {
        OperationOptionsBuilder options = new OperationOptionsBuilder();
        for (String arg : args) {
            // The value is the text after the first =; the prefix then picks the option, and
            // anything unrecognised stops the run.
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.startsWith("pageSize=")) {
                options.setPageSize(Integer.valueOf(value));
            } else if (arg.startsWith("offset=")) {
                options.setPagedResultsOffset(Integer.valueOf(value));
            } else if (arg.startsWith("sortBy=")) {
                String[] sort = value.split(":");
                // sortBy=name sorts ascending and sortBy=name:desc descending; any other suffix,
                // such as name:asc, also counts as ascending.
                options.setSortKeys(new SortKey(sort[0], sort.length == 1 || !"desc".equals(sort[1])));
            } else if (arg.startsWith("attrs=")) {
                // attrs=a,b asks for the attributes a and b only.
                options.setAttributesToGet(value.split(","));
            } else {
                throw new IllegalArgumentException("Unknown option " + arg);
            }
        }
        return options;
    }

    /**
     * An integer token is passed as a number, any other as text.
     */
    private static Object tokenValue(String text) {
        // 42 becomes an Integer and 5000000000, which does not fit an int, a Long; abc stays a
        // String, and digits too many for a long make parseLong throw.
        if (text.matches("-?\\d+")) {
            long value = Long.parseLong(text);
            return value == (int) value ? (Object) (int) value : (Object) value;
        }
        return text;
    }

    /**
     * Every operation that takes an object class expects it first, right after the operation name.
     */
    private static ObjectClass objectClass(List<String> args) {
        return new ObjectClass(args.get(0));
    }

    /**
     * Builds attributes from name=value arguments; a repeated name gives a multi-valued
     * attribute.
     */
    private Set<Attribute> attributes(List<String> args, int from) throws Exception {
        ObjectClass objectClass = objectClass(args);
        // Values are grouped by name in first-seen order: group=A group=B gives one attribute
        // group holding [A, B].
        Map<String, List<Object>> values = new LinkedHashMap<>();
        for (String arg : args.subList(from, args.size())) {
            String name = arg.substring(0, arg.indexOf('='));
            String text = arg.substring(arg.indexOf('=') + 1);
            // Each value is typed through the schema before it is grouped.
            values.computeIfAbsent(name, n -> new ArrayList<>()).add(value(objectClass, name, text));
        }
        Set<Attribute> attributes = new HashSet<>();
        values.forEach((name, list) -> attributes.add(AttributeBuilder.build(name, list)));
        return attributes;
    }

    /**
     * A value takes its type from the connector's schema where it has one, String otherwise; the
     * password is a GuardedString.
     */
    private Object value(ObjectClass objectClass, String name, String text) throws Exception {
        // The __PASSWORD__ attribute is always wrapped in a GuardedString and never looked up in
        // the schema.
        if (OperationalAttributes.PASSWORD_NAME.equals(name)) {
            return new GuardedString(text.toCharArray());
        }
        // An unknown object class or attribute name leaves the value as text; otherwise the
        // schema's declared type decides, so an Integer attribute given 7 gets the Integer 7.
        ObjectClassInfo info = schema().get(objectClass.getObjectClassValue());
        if (info != null) {
            for (AttributeInfo attr : info.getAttributeInfo()) {
                if (attr.getName().equals(name)) {
                    return convert(attr.getType(), text);
                }
            }
        }
        return text;
    }

    private Map<String, ObjectClassInfo> schema() {
        // Fetched at most once per run; if the connector has no schema operation the map stays
        // empty, and later calls return it without asking again.
        if (schema == null) {
            schema = new LinkedHashMap<>();
            try {
                for (ObjectClassInfo info : facade.schema().getObjectClassInfo()) {
                    schema.put(info.getType(), info);
                }
            } catch (UnsupportedOperationException e) {
                // no schema: values stay text
            }
        }
        return schema;
    }

    /**
     * Prints the class and uid on one line, then each other attribute indented and sorted by name
     * with its value list, for example Department uid=1002 followed by Center: [Main Campus].
     */
    private static String format(ConnectorObject object) {
        StringBuilder text = new StringBuilder(object.getObjectClass().getObjectClassValue())
                .append(" uid=").append(object.getUid().getUidValue());
        Map<String, List<Object>> sorted = new TreeMap<>();
        for (Attribute attr : object.getAttributes()) {
            // The uid is already on the header line, so its attribute is skipped here.
            if (!Uid.NAME.equals(attr.getName())) {
                sorted.put(attr.getName(), attr.getValue());
            }
        }
        sorted.forEach((name, value) -> text.append("\n  ").append(name).append(": ").append(value));
        return text.toString();
    }
}
