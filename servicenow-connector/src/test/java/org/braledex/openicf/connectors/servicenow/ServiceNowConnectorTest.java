/*
 * Drives every connector operation through a framework ConnectorFacade against an embedded
 * ServiceNowServer, which start builds anew before each test and stop shuts down after it. Helpers
 * build the configuration, create users and other records, and read the relationship rows
 * userHasGroup, userHasRole and groupHasRole by assignee to check references. The tests cover
 * create, update, attribute removal, delete, filtered and sorted search, paging by cookie, sync by
 * token and the refresh of an expired access token.
 */
package org.braledex.openicf.connectors.servicenow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openicf.stubs.ServiceNowServer;
import org.identityconnectors.common.CollectionUtil;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.SortKey;
import org.identityconnectors.framework.common.objects.SyncResultsHandler;
import org.identityconnectors.framework.common.objects.SyncToken;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the ServiceNow connector through the framework against the ServiceNow stand-in.
 */
class ServiceNowConnectorTest {

    /**
     * Object class names as the connector exposes them. The relationship classes are built inline
     * where they are used.
     */
    private static final ObjectClass USER = new ObjectClass("user");
    private static final ObjectClass GROUP = new ObjectClass("group");
    private static final ObjectClass ROLE = new ObjectClass("role");

    private ServiceNowServer server;
    private ConnectorFacade facade;

    @BeforeEach
    void start() throws Exception {
        // start returns a value that is cast back to ServiceNowServer and kept, because the tests
        // need its getPort, grants and stop.
        server = (ServiceNowServer) new ServiceNowServer(0, 1800).start();
        facade = facade(ServiceNowServer.PASSWORD);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Takes the password as an argument so that testAndSchema can build a second facade with a
     * wrong one. In validation mode the framework checks each object the connector returns against
     * the search filter and fails instead of silently dropping it, so any filter the connector
     * turns into a query too loosely breaks the test.
     */
    private ConnectorFacade facade(String password) {
        APIConfiguration api = TestHelpers.createTestConfiguration(ServiceNowConnector.class, configuration(password));
        api.getResultsHandlerConfiguration().setFilteredResultsHandlerInValidationMode(true);
        return ConnectorFacadeFactory.getInstance().newInstance(api);
    }

    private ServiceNowConfiguration configuration(String password) {
        ServiceNowConfiguration config = new ServiceNowConfiguration();
        config.setInstance("localhost:" + server.getPort());
        config.setClientID(ServiceNowServer.CLIENT_ID);
        config.setClientSecret(new GuardedString(ServiceNowServer.CLIENT_SECRET.toCharArray()));
        config.setUsername(ServiceNowServer.USERNAME);
        config.setPassword(new GuardedString(password.toCharArray()));
        // Two is below the three or four records that several tests create, so those searches
        // cover more than one page of this size.
        config.setPageSize(2);
        return config;
    }

    private Uid create(ObjectClass objectClass, Attribute... attributes) {
        return facade.create(objectClass, CollectionUtil.newSet(attributes), null);
    }

    /**
     * The user's name goes into user_name after any extra attributes.
     */
    private Uid user(String name, Attribute... more) {
        List<Attribute> attributes = new ArrayList<>(List.of(more));
        attributes.add(AttributeBuilder.build("user_name", name));
        return create(USER, attributes.toArray(new Attribute[0]));
    }

    /**
     * Returns one field of every relationship row whose assigneeField equals the uid, sorted so
     * the comparison does not depend on server order. For example, values(userHasGroup, "group",
     * "user", alice) lists the uid values of alice's groups.
     */
    private List<String> values(ObjectClass objectClass, String field, String assigneeField, Uid assignee) {
        return TestHelpers.searchToList(facade, objectClass,
                FilterBuilder.equalTo(AttributeBuilder.build(assigneeField, assignee.getUidValue()))).stream()
                .map(object -> AttributeUtil.getStringValue(object.getAttributeByName(field)))
                .sorted().collect(Collectors.toList());
    }

    /**
     * Keeps the server's order, unlike values, so tests can check sorting and paging.
     */
    private static List<String> names(List<ConnectorObject> objects) {
        return objects.stream().map(object -> AttributeUtil.getStringValue(object.getAttributeByName("user_name")))
                .collect(Collectors.toList());
    }

    @Test
    void testAndSchema() {
        facade.test();
        assertTrue(facade.schema().findObjectClassInfo("user").getAttributeInfo().stream()
                .anyMatch(info -> info.getName().equals("user_password")));
        // With the wrong password the token fetch fails, so test surfaces a ConnectorException.
        assertThrows(ConnectorException.class, () -> facade("wrong").test());
    }

    @Test
    void createUserAndRoleWithReferences() {
        // The group and role are created first because the role and the user refer to them by uid
        // value.
        Uid admins = create(GROUP, AttributeBuilder.build("name", "Admins"));
        Uid role = create(ROLE, AttributeBuilder.build("name", "itil"),
                AttributeBuilder.build(ServiceNowConnector.ROLE_GROUPS_ATTRIBUTE, admins.getUidValue()));
        Uid alice = user("alice", AttributeBuilder.build(ServiceNowConnector.USER_GROUPS_ATTRIBUTE, admins.getUidValue()),
                AttributeBuilder.build(ServiceNowConnector.USER_ROLES_ATTRIBUTE, role.getUidValue()));

        assertEquals(List.of(admins.getUidValue()), values(new ObjectClass("userHasGroup"), "group", "user", alice));
        assertEquals(List.of(role.getUidValue()), values(new ObjectClass("userHasRole"), "role", "user", alice));
        assertEquals(List.of(admins.getUidValue()), values(new ObjectClass("groupHasRole"), "group", "role", role));
        // Only user_name and the roles attribute are requested, and the roles come back as the
        // list of role uid values.
        ConnectorObject read = facade.getObject(USER, alice, new OperationOptionsBuilder()
                .setAttributesToGet("user_name", ServiceNowConnector.USER_ROLES_ATTRIBUTE).build());
        assertEquals("alice", AttributeUtil.getStringValue(read.getAttributeByName("user_name")));
        assertEquals(List.of(role.getUidValue()), read.getAttributeByName(ServiceNowConnector.USER_ROLES_ATTRIBUTE).getValue());
    }

    @Test
    void updateReplacesGroups() {
        Uid admins = create(GROUP, AttributeBuilder.build("name", "Admins"));
        Uid helpdesk = create(GROUP, AttributeBuilder.build("name", "Helpdesk"));
        Uid audit = create(GROUP, AttributeBuilder.build("name", "Audit"));
        Uid alice = user("alice", AttributeBuilder.build(ServiceNowConnector.USER_GROUPS_ATTRIBUTE,
                admins.getUidValue(), helpdesk.getUidValue()));

        // Giving the groups attribute on update replaces the whole set: admins is dropped,
        // helpdesk kept and audit added, while title is set in the same call.
        facade.update(USER, alice, CollectionUtil.newSet(AttributeBuilder.build("title", "Engineer"),
                AttributeBuilder.build(ServiceNowConnector.USER_GROUPS_ATTRIBUTE, helpdesk.getUidValue(),
                        audit.getUidValue())), null);

        // values returns sorted uid values, so the expected list is sorted the same way.
        List<String> expected = List.of(helpdesk.getUidValue(), audit.getUidValue()).stream().sorted()
                .collect(Collectors.toList());
        assertEquals(expected, values(new ObjectClass("userHasGroup"), "group", "user", alice));
        assertEquals("Engineer", AttributeUtil.getStringValue(
                facade.getObject(USER, alice, null).getAttributeByName("title")));
    }

    @Test
    void removingEveryRoleLeavesNone() {
        Uid itil = create(ROLE, AttributeBuilder.build("name", "itil"));
        Uid admin = create(ROLE, AttributeBuilder.build("name", "admin"));
        Uid alice = user("alice", AttributeBuilder.build(ServiceNowConnector.USER_ROLES_ATTRIBUTE,
                itil.getUidValue(), admin.getUidValue()));

        // Removing both role values must leave no userHasRole rows; the search then returns an
        // empty list.
        facade.removeAttributeValues(USER, alice, Set.of(AttributeBuilder.build(
                ServiceNowConnector.USER_ROLES_ATTRIBUTE, itil.getUidValue(), admin.getUidValue())), null);
        assertEquals(List.of(), values(new ObjectClass("userHasRole"), "role", "user", alice));
    }

    @Test
    void deleteAndGetMissing() {
        Uid bob = user("bob");
        facade.delete(USER, bob, null);
        // Reading a deleted uid gives null rather than an exception.
        assertNull(facade.getObject(USER, bob, null));
    }

    @Test
    void searchByFieldAndNameSorted() {
        Uid alice = user("alice");
        for (String name : List.of("carol", "bob", "adam")) {
            user(name);
        }

        OperationOptions byNameDesc = new OperationOptionsBuilder().setSortKeys(new SortKey("user_name", false)).build();
        // Trace over alice, carol, bob and adam: starts with "a" gives alice and adam, ends with
        // "b" adds bob, and the not-contains "dam" drops adam. Descending user_name order then
        // gives bob, alice.
        assertEquals(List.of("bob", "alice"), names(TestHelpers.searchToList(facade, USER, FilterBuilder.and(
                FilterBuilder.or(FilterBuilder.startsWith(AttributeBuilder.build("user_name", "a")),
                        FilterBuilder.endsWith(AttributeBuilder.build("user_name", "b"))),
                FilterBuilder.not(FilterBuilder.contains(AttributeBuilder.build("user_name", "dam")))), byNameDesc)));
        // Name is matched against alice's uid value and only alice comes back, so the test expects
        // Name to carry the same value as Uid.
        assertEquals(List.of("alice"), names(TestHelpers.searchToList(facade, USER,
                FilterBuilder.equalTo(AttributeBuilder.build(Name.NAME, alice.getUidValue())))));
        List<String> byUid = TestHelpers.searchToList(facade, USER, null, new OperationOptionsBuilder()
                .setSortKeys(new SortKey(Uid.NAME, true)).build()).stream()
                .map(object -> object.getUid().getUidValue()).collect(Collectors.toList());
        // The order is checked by comparing the returned list with a sorted copy of itself (string
        // order), since uid values are not known in advance.
        assertEquals(byUid.stream().sorted().collect(Collectors.toList()), byUid);
    }

    @Test
    void negatedAndGroupedFilters() {
        for (String name : List.of("alice", "bob", "carol")) {
            // alice and bob get title Dev and carol gets Lead, which drives the expected results
            // of the three filters below.
            user(name, AttributeBuilder.build("title", name.equals("carol") ? "Lead" : "Dev"));
        }
        Filter alice = FilterBuilder.equalTo(AttributeBuilder.build("user_name", "alice"));
        Filter dev = FilterBuilder.equalTo(AttributeBuilder.build("title", "Dev"));
        Filter lead = FilterBuilder.equalTo(AttributeBuilder.build("title", "Lead"));
        // not(alice and Dev) removes only alice; not(alice or Lead) removes alice and carol;
        // (alice and Dev) or Lead keeps alice and carol.
        assertEquals(List.of("bob", "carol"), names(TestHelpers.searchToList(facade, USER,
                FilterBuilder.not(FilterBuilder.and(alice, dev)))));
        assertEquals(List.of("bob"), names(TestHelpers.searchToList(facade, USER,
                FilterBuilder.not(FilterBuilder.or(alice, lead)))));
        assertEquals(List.of("alice", "carol"), names(TestHelpers.searchToList(facade, USER,
                FilterBuilder.or(FilterBuilder.and(alice, dev), lead))));
        // No encoded query negates starts-with: the connector leaves it out and the framework filters.
        ConnectorFacade plain = ConnectorFacadeFactory.getInstance().newInstance(
                TestHelpers.createTestConfiguration(ServiceNowConnector.class, configuration(ServiceNowServer.PASSWORD)));
        assertEquals(List.of("bob"), names(TestHelpers.searchToList(plain, USER, FilterBuilder.and(
                FilterBuilder.not(FilterBuilder.startsWith(AttributeBuilder.build("user_name", "a"))), dev))));
    }

    @Test
    void pagedSearchFollowsCookie() {
        for (String name : List.of("u1", "u2", "u3")) {
            user(name);
        }
        List<String> seen = new ArrayList<>();
        // With a page size of 2 and three users, the first call returns u1 and u2 with cookie "2",
        // and the call given that cookie returns u3 with no cookie.
        OperationOptionsBuilder options = new OperationOptionsBuilder().setPageSize(2)
                .setSortKeys(new SortKey("user_name", true));
        SearchResult first = facade.search(USER, null, object -> seen.add(
                AttributeUtil.getStringValue(object.getAttributeByName("user_name"))), options.build());
        assertEquals("2", first.getPagedResultsCookie());
        SearchResult last = facade.search(USER, null, object -> seen.add(
                AttributeUtil.getStringValue(object.getAttributeByName("user_name"))),
                options.setPagedResultsCookie(first.getPagedResultsCookie()).build());
        assertNull(last.getPagedResultsCookie());
        assertEquals(List.of("u1", "u2", "u3"), seen);
    }

    @Test
    void syncReportsCreatedUpdatedDeleted() throws Exception {
        Uid kept = user("kept");
        Uid gone = user("gone");
        // Pauses of over one second on both sides of taking the token place kept and gone before
        // the token's second and the later changes after it.
        Thread.sleep(1100);
        SyncToken token = facade.getLatestSyncToken(USER);
        Thread.sleep(1100);
        Uid added = user("added");
        facade.update(USER, kept, Set.of(AttributeBuilder.build("title", "Lead")), null);
        facade.delete(USER, gone, null);

        List<String> deltas = new ArrayList<>();
        facade.sync(USER, token, delta -> deltas.add(delta.getDeltaType() + " " + delta.getUid().getUidValue()), null);
        // The deletion is reported first. added yields both a CREATE and an UPDATE, while kept,
        // created before the token, yields only an UPDATE.
        assertEquals(List.of("DELETE " + gone.getUidValue(), "CREATE " + added.getUidValue(),
                "UPDATE " + kept.getUidValue(), "UPDATE " + added.getUidValue()), deltas);
    }

    @Test
    void syncReportsAChangeInTheTokensOwnSecond() {
        Uid added = user("added");
        String created = AttributeUtil.getStringValue(facade.getObject(USER, added, new OperationOptionsBuilder()
                .setAttributesToGet("sys_created_on").build()).getAttributeByName("sys_created_on"));

        List<String> deltas = new ArrayList<>();
        SyncResultsHandler handler = delta -> deltas.add(delta.getDeltaType() + " " + delta.getUid().getUidValue());
        // A token equal to added's own sys_created_on still reports it, so a change in the token's
        // second is included.
        facade.sync(USER, new SyncToken(created), handler, null);
        assertEquals(List.of("CREATE " + added.getUidValue(), "UPDATE " + added.getUidValue()), deltas);
        // A first sync has no token and reports every record.
        deltas.clear();
        facade.sync(USER, null, handler, null);
        assertEquals(List.of("CREATE " + added.getUidValue(), "UPDATE " + added.getUidValue()), deltas);
    }

    @Test
    void accessTokenIsRefreshedOnceExpired() throws Exception {
        server.stop();
        // The server is restarted with 0 as its second argument instead of 1800, and the 5 ms
        // pause before the next call is enough for the server to see the token as expired.
        server = (ServiceNowServer) new ServiceNowServer(0, 0).start();
        facade = facade(ServiceNowServer.PASSWORD);
        facade.test();
        Thread.sleep(5);
        user("alice");
        // The token is taken once by password; the calls after it has expired refresh it.
        assertEquals("password", server.grants.get(0));
        assertTrue(server.grants.size() > 1);
        assertTrue(server.grants.subList(1, server.grants.size()).stream().allMatch("refresh_token"::equals));
    }

    @Test
    void otherTables() {
        // Each of the four other classes must accept a name and find the record by it again,
        // returning exactly the created uid.
        for (String objectClass : List.of("location", "department", "company", "costCenter")) {
            Uid uid = create(new ObjectClass(objectClass), AttributeBuilder.build("name", "Zurich"));
            assertEquals(List.of(uid), TestHelpers.searchToList(facade, new ObjectClass(objectClass),
                    FilterBuilder.equalTo(AttributeBuilder.build("name", "Zurich"))).stream()
                    .map(ConnectorObject::getUid).collect(Collectors.toList()));
        }
    }
}
