/*
 * Each test starts a new SalesforceServer, points a connector facade at it through OAuth
 * refresh-token settings, and works the connector only through facade calls. Small helpers build
 * attribute sets, create records and collect search results in arrival order. The tests cover the
 * schema and a bad secret; user groups, permission sets and feature licenses through create,
 * update and delete; filtered, sorted and paged user search; groups; the configured feature
 * licenses; sync; and a Groovy script.
 */
package org.braledex.openicf.connectors.salesforce;

import static org.braledex.openicf.connectors.salesforce.UserSalesforceOps.USER_ATTR_FEATURE_LICENSES;
import static org.braledex.openicf.connectors.salesforce.UserSalesforceOps.USER_ATTR_GROUP_IDS;
import static org.braledex.openicf.connectors.salesforce.UserSalesforceOps.USER_ATTR_PERMISSION_SET_IDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openicf.stubs.SalesforceServer;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeInfoUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfo;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.ScriptContext;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.SortKey;
import org.identityconnectors.framework.common.objects.SyncDelta;
import org.identityconnectors.framework.common.objects.SyncDeltaType;
import org.identityconnectors.framework.common.objects.SyncToken;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the Salesforce connector through the framework against the Salesforce stand-in.
 */
class SalesforceConnectorTest {

    private static final ObjectClass USER = new ObjectClass("User");
    private static final ObjectClass GROUP = new ObjectClass("Group");

    private SalesforceServer server;
    private ConnectorFacade facade;

    @BeforeEach
    void start() throws Exception {
        // Port 0 is passed in, and the login and instance urls read the real port back through
        // getPort.
        server = new SalesforceServer(0);
        server.start();
        // This facade uses the right secret; testAndSchema builds a second one with a wrong
        // secret.
        facade = facade(SalesforceServer.CLIENT_SECRET);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private ConnectorFacade facade(String secret) {
        SalesforceConfiguration config = new SalesforceConfiguration();
        config.setClientId(SalesforceServer.CLIENT_ID);
        config.setClientSecret(new GuardedString(secret.toCharArray()));
        config.setRefreshToken(new GuardedString(SalesforceServer.REFRESH_TOKEN.toCharArray()));
        config.setLoginUrl("https://localhost:" + server.getPort() + "/services/oauth2/token");
        config.setInstanceUrl("https://localhost:" + server.getPort());
        config.setSupportedObjectTypes(new String[] {"User", "Group", "FeatureLicense"});
        // These two names are what featureLicensesAreTheConfiguredOnes expects to find as
        // FeatureLicense objects.
        config.setSupportedFeatureLicenses(new String[] {"UserPermissionsMarketingUser", "UserPermissionsSupportUser"});
        APIConfiguration api = TestHelpers.createTestConfiguration(SalesforceConnector.class, config);
        // In validation mode the framework does not drop objects that fail the search filter but
        // throws for them, so any filtering the connector gets wrong shows up as an error.
        api.getResultsHandlerConfiguration().setFilteredResultsHandlerInValidationMode(true);
        return ConnectorFacadeFactory.getInstance().newInstance(api);
    }

    /**
     * Attributes from name, value pairs; a list value gives a multi-valued attribute.
     */
    private static Set<Attribute> attributes(Object... pairs) {
        Set<Attribute> attributes = new HashSet<>();
        // Pairs are read two at a time, so an odd count throws on the last name. Example:
        // ("Title", List.of("a", "b")) makes one Title attribute with two values, while ("Title",
        // "a") makes a single-valued one.
        for (int i = 0; i < pairs.length; i += 2) {
            attributes.add(pairs[i + 1] instanceof List ? AttributeBuilder.build((String) pairs[i], (List<?>) pairs[i + 1])
                    : AttributeBuilder.build((String) pairs[i], pairs[i + 1]));
        }
        return attributes;
    }

    private Uid create(String type, Object... pairs) {
        return facade.create(new ObjectClass(type), attributes(pairs), null);
    }

    private List<ConnectorObject> search(ObjectClass objectClass, Filter filter, String... attributesToGet) {
        List<ConnectorObject> found = new ArrayList<>();
        // Results are added in the order the handler receives them, so assertions on order check
        // the connector's sort.
        facade.search(objectClass, filter, found::add,
                new OperationOptionsBuilder().setAttributesToGet(attributesToGet).build());
        return found;
    }

    private static List<Object> values(List<ConnectorObject> objects, String name) {
        // Only the first value is taken; an object without that attribute throws a
        // NullPointerException here.
        return objects.stream().map(o -> o.getAttributeByName(name).getValue().get(0)).collect(Collectors.toList());
    }

    @Test
    void testAndSchema() {
        facade.test();
        Schema schema = facade.schema();
        ObjectClassInfo user = schema.findObjectClassInfo("User");
        assertTrue(AttributeInfoUtil.find("Username", user.getAttributeInfo()).isRequired());
        assertEquals(Boolean.class, AttributeInfoUtil.find("IsActive", user.getAttributeInfo()).getType());
        assertNotNull(schema.findObjectClassInfo("Group"));
        assertNotNull(AttributeInfoUtil.find("Id", schema.findObjectClassInfo("FeatureLicense").getAttributeInfo()));

        // A wrong secret fails with a ConnectorException, and the credential failure is its cause,
        // which is what the assertion checks.
        ConnectorException e = assertThrows(ConnectorException.class, () -> facade("wrong").test());
        assertInstanceOf(InvalidCredentialException.class, e.getCause());
    }

    @Test
    void userWithGroupsPermissionSetsAndLicenses() {
        // The groups and the permission set are made first so that their Ids can be given to the
        // new user.
        String sales = create("Group", "Name", "Sales").getUidValue();
        String support = create("Group", "Name", "Support").getUidValue();
        String reports = create("PermissionSet", "Name", "Reports", "Label", "Reports").getUidValue();
        Uid user = create("User", "Username", "ada@example.com", "LastName", "Lovelace", "Title", "Engineer",
                USER_ATTR_GROUP_IDS, sales, USER_ATTR_PERMISSION_SET_IDS, reports,
                USER_ATTR_FEATURE_LICENSES, "UserPermissionsMarketingUser");
        // Every read of the user below asks for Title and the three membership attributes by name.
        OperationOptionsBuilder all = new OperationOptionsBuilder().setAttributesToGet("Title", USER_ATTR_GROUP_IDS,
                USER_ATTR_PERMISSION_SET_IDS, USER_ATTR_FEATURE_LICENSES);
        ConnectorObject got = facade.getObject(USER, user, all.build());
        assertEquals(List.of(sales), got.getAttributeByName(USER_ATTR_GROUP_IDS).getValue());
        assertEquals(List.of(reports), got.getAttributeByName(USER_ATTR_PERMISSION_SET_IDS).getValue());
        assertEquals(List.of("UserPermissionsMarketingUser"), got.getAttributeByName(USER_ATTR_FEATURE_LICENSES).getValue());

        // The update sets Title and replaces the group list, Sales for Support. Permission sets
        // are not in the set, so the next read still shows Reports.
        facade.update(USER, user, attributes("Title", "Architect", USER_ATTR_GROUP_IDS, List.of(support)), null);
        got = facade.getObject(USER, user, all.build());
        assertEquals(List.of("Architect"), got.getAttributeByName("Title").getValue());
        assertEquals(List.of(support), got.getAttributeByName(USER_ATTR_GROUP_IDS).getValue());
        assertEquals(List.of(reports), got.getAttributeByName(USER_ATTR_PERMISSION_SET_IDS).getValue());

        // Removing two values from Title throws UnsupportedOperationException, while removing its
        // one current value clears it, so Title is absent on the next read.
        assertThrows(UnsupportedOperationException.class,
                () -> facade.removeAttributeValues(USER, user, attributes("Title", List.of("a", "b")), null));
        facade.removeAttributeValues(USER, user, attributes("Title", "Architect"), null);
        assertNull(facade.getObject(USER, user, all.build()).getAttributeByName("Title"));

        // After delete, getObject gives null instead of throwing, but a second delete throws
        // UnknownUidException.
        facade.delete(USER, user, null);
        assertNull(facade.getObject(USER, user, null));
        assertThrows(UnknownUidException.class, () -> facade.delete(USER, user, null));
    }

    @Test
    void searchUsersByFieldAndPrefixSortedAndPaged() {
        // Four users are made, one with an apostrophe in its name, so equality matching is checked
        // on a value holding a quote.
        for (String name : List.of("alan", "ada", "grace", "o'neil")) {
            create("User", "Username", name + "@example.com", "LastName", name);
        }
        assertEquals(List.of("grace"), values(search(USER,
                FilterBuilder.equalTo(AttributeBuilder.build("Username", "grace@example.com")), "Username", "LastName"),
                "LastName"));
        assertEquals(List.of("o'neil"), values(search(USER,
                FilterBuilder.equalTo(AttributeBuilder.build("LastName", "o'neil")), "LastName"), "LastName"));
        // _ in a prefix is no wildcard
        assertEquals(List.of(), search(USER, FilterBuilder.startsWith(AttributeBuilder.build("Username", "a_")),
                "Username"));

        // Pages through users whose Username starts with a, one per page, sorted by Username
        // descending. alan comes before ada: the first search returns a cookie and the second
        // returns null, so the loop ends after two pages.
        List<ConnectorObject> found = new ArrayList<>();
        String cookie = null;
        int pages = 0;
        do {
            OperationOptionsBuilder options = new OperationOptionsBuilder().setPageSize(1)
                    .setSortKeys(new SortKey("Username", false)).setAttributesToGet("Username");
            // Only the second and later searches carry a cookie, which resumes where the last page
            // stopped.
            if (cookie != null) {
                options.setPagedResultsCookie(cookie);
            }
            SearchResult result = facade.search(USER, FilterBuilder.startsWith(AttributeBuilder.build("Username", "a")),
                    found::add, options.build());
            cookie = result.getPagedResultsCookie();
            pages++;
        } while (cookie != null);
        assertEquals(List.of("alan@example.com", "ada@example.com"), values(found, "Username"));
        assertEquals(2, pages);
    }

    @Test
    void groupCreateSearchDelete() {
        // A group created with Name and Type is found by Name together with its Type, and after
        // delete the same search finds nothing.
        Uid group = create("Group", "Name", "Sales", "Type", "Regular");
        Filter sales = FilterBuilder.equalTo(AttributeBuilder.build("Name", "Sales"));
        assertEquals(List.of("Regular"), values(search(GROUP, sales, "Name", "Type"), "Type"));
        facade.delete(GROUP, group, null);
        assertEquals(List.of(), search(GROUP, sales, "Name"));
    }

    @Test
    void featureLicensesAreTheConfiguredOnes() {
        // The licenses come from the configuration, not from created records. They come back
        // sorted by name, which here matches the configured order.
        ObjectClass licenses = FeatureLicenseSalesforceOps.OBJECT_CLASS;
        assertEquals(List.of("UserPermissionsMarketingUser", "UserPermissionsSupportUser"),
                values(search(licenses, null), "Id"));
        // A lookup by uid finds a configured license by its name.
        assertNotNull(facade.getObject(licenses, new Uid("UserPermissionsSupportUser"), null));
    }

    @Test
    void syncReportsChangesAndDeletesSinceTheToken() {
        // With no changes yet, the latest token is 0.
        assertEquals(new SyncToken(0), facade.getLatestSyncToken(USER));
        Uid kept = create("User", "Username", "ada@example.com");
        Uid gone = create("User", "Username", "alan@example.com");
        facade.delete(USER, gone, null);

        List<SyncDelta> deltas = new ArrayList<>();
        // The token is in epoch seconds, so starting two minutes back covers both creations and
        // the delete. kept comes back as one CREATE_OR_UPDATE and gone only as a DELETE that still
        // carries the User class, and the returned token equals the latest one.
        SyncToken last = facade.sync(USER, new SyncToken((int) Instant.now().getEpochSecond() - 120), deltas::add, null);
        assertEquals(2, deltas.size());
        assertEquals(SyncDeltaType.CREATE_OR_UPDATE, deltas.get(0).getDeltaType());
        assertEquals(kept, deltas.get(0).getUid());
        assertEquals(SyncDeltaType.DELETE, deltas.get(1).getDeltaType());
        assertEquals(gone, deltas.get(1).getUid());
        assertEquals(USER, deltas.get(1).getObject().getObjectClass());
        assertEquals(last, facade.getLatestSyncToken(USER));
    }

    @Test
    void groovyScriptRunsOnTheConnector() {
        // x is bound to 2 and the script multiplies the connector's API version by it, so 96.0
        // holds only when getAPIVersion returns 48.
        assertEquals(96.0, facade.runScriptOnConnector(
                new ScriptContext("Groovy", "connector.getAPIVersion() * x", Map.of("x", 2)), null));
    }
}
