/*
 * Exercises the RACF connector through a ConnectorFacade against a RacfServer started fresh for
 * each test on a free port. Every test therefore begins from the server's seed data, the
 * administrator IBMUSER and the group SYS1, which the assertions rely on. The helpers build
 * accounts and groups from name/value pairs and read attributes back as single values or lists.
 * Facades put the framework's results filter in validation mode, so returning objects that do not
 * match a filter fails the search; the negated-filter check builds a facade without it. A segments
 * setting adds segment attributes such as OMVS_UID to the account schema.
 */
package org.braledex.openicf.connectors.racf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openicf.stubs.RacfServer;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeInfo;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.OperationalAttributes;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the RACF connector through the framework against the RACF stand-in.
 */
class RacfConnectorTest {

    /**
     * Reads back the account's NAME, enabled state and group connections, the last under the
     * framework's __GROUP__ name.
     */
    private static final OperationOptions USER_ATTRS = new OperationOptionsBuilder()
            .setAttributesToGet("NAME", OperationalAttributes.ENABLE_NAME, ObjectClass.GROUP_NAME).build();
    /**
     * Group reads ask for the superior group, the subgroups and the member Users by name.
     */
    private static final OperationOptions GROUP_ATTRS = new OperationOptionsBuilder()
            .setAttributesToGet("SUPGROUP", "SUBGROUP", "Users").build();

    /**
     * Replaced in every start(), so no test sees data written by another.
     */
    private RacfServer server;
    private ConnectorFacade facade;

    /**
     * Port 0 lets the server pick a free port; the facade is built only after start() because
     * facade() reads server.getPort().
     */
    @BeforeEach
    void start() throws Exception {
        server = (RacfServer) new RacfServer(0).start();
        facade = facade("SYS1", null);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Signs in as IBMUSER with the given password. Segments is passed through as is, and null
     * gives the plain schema without segment attributes, as schemaAddsTheSegmentsAskedFor checks.
     */
    private ConnectorFacade facade(String password, String segments) {
        RacfConfiguration config = new RacfConfiguration();
        config.setHostName("localhost");
        config.setPort(server.getPort());
        config.setUserId("IBMUSER");
        config.setPassword(new GuardedString(password.toCharArray()));
        config.setSegments(segments);
        APIConfiguration api = TestHelpers.createTestConfiguration(RacfConnector.class, config);
        api.getResultsHandlerConfiguration().setFilteredResultsHandlerInValidationMode(true);
        return ConnectorFacadeFactory.getInstance().newInstance(api);
    }

    /**
     * Sets Name and the id attribute to id, with userId for accounts and GID for any other class,
     * then reads extra as alternating names and values. For example create(ACCOUNT, "AJONES",
     * "NAME", "Ann Jones", GROUP_NAME, List.of("DEV")) sends Name, userId, NAME and a one-value
     * group list.
     */
    private Uid create(ObjectClass objectClass, String id, Object... extra) {
        Set<Attribute> attrs = new HashSet<>(Set.of(new Name(id),
                AttributeBuilder.build(ObjectClass.ACCOUNT.equals(objectClass) ? "userId" : "GID", id)));
        for (int i = 0; i < extra.length; i += 2) {
            // A List is cast so its elements become separate values; passed as a plain Object
            // through build(String, Object...), it would be one value that is itself a list. Any
            // other value, a GuardedString or Boolean included, becomes one value. An odd count of
            // extras fails here with an index out of bounds.
            attrs.add(extra[i + 1] instanceof List ? AttributeBuilder.build((String) extra[i], (List<?>) extra[i + 1])
                    : AttributeBuilder.build((String) extra[i], extra[i + 1]));
        }
        return facade.create(objectClass, attrs, null);
    }

    private List<ConnectorObject> search(ObjectClass objectClass, Filter filter, OperationOptions options) {
        List<ConnectorObject> found = new ArrayList<>();
        facade.search(objectClass, filter, found::add, options);
        return found;
    }

    /**
     * Null both when the attribute is missing and when it has no values;
     * AttributeUtil.getSingleValue rejects an attribute with more than one value.
     */
    private static Object value(ConnectorObject object, String name) {
        Attribute attr = object.getAttributeByName(name);
        return attr == null ? null : AttributeUtil.getSingleValue(attr);
    }

    /**
     * Whole value list for multi-valued attributes; unlike value(), this throws a
     * NullPointerException when the attribute is missing.
     */
    private static List<Object> values(ConnectorObject object, String name) {
        return object.getAttributeByName(name).getValue();
    }

    private static List<String> uids(List<ConnectorObject> objects) {
        return objects.stream().map(o -> o.getUid().getUidValue()).collect(Collectors.toList());
    }

    /**
     * IBMUSER with SYS1 passes test(), and a wrong password must raise InvalidCredentialException.
     */
    @Test
    void testChecksTheCredentials() {
        facade.test();
        assertThrows(InvalidCredentialException.class, () -> facade("WRONG", null).test());
    }

    /**
     * Without segments the account schema has no OMVS_UID; asking for the OMVS segment adds it,
     * typed as Integer.
     */
    @Test
    void schemaAddsTheSegmentsAskedFor() {
        Set<String> plain = facade.schema().findObjectClassInfo(ObjectClass.ACCOUNT_NAME).getAttributeInfo().stream()
                .map(AttributeInfo::getName).collect(Collectors.toSet());
        assertEquals(false, plain.contains("OMVS_UID"));
        AttributeInfo uid = facade("SYS1", "OMVS").schema().findObjectClassInfo(ObjectClass.ACCOUNT_NAME)
                .getAttributeInfo().stream().filter(a -> a.getName().equals("OMVS_UID")).findFirst().get();
        assertEquals(Integer.class, uid.getType());
    }

    /**
     * DEV is created first so AJONES can be connected to it. ENABLE false creates the user
     * revoked, while JSMITH, created without ENABLE, reads back enabled. The group list reads back
     * as SYS1 then DEV, so the user is also connected to SYS1 although only DEV was sent.
     */
    @Test
    void createsARevokedUserConnectedToAGroup() {
        create(ObjectClass.GROUP, "DEV");
        create(ObjectClass.ACCOUNT, "JSMITH", "NAME", "John Smith", OperationalAttributes.PASSWORD_NAME,
                new GuardedString("secret1".toCharArray()));
        assertEquals("AJONES", create(ObjectClass.ACCOUNT, "AJONES", "NAME", "Ann Jones",
                OperationalAttributes.ENABLE_NAME, false, ObjectClass.GROUP_NAME, List.of("DEV")).getUidValue());

        ConnectorObject ann = facade.getObject(ObjectClass.ACCOUNT, new Uid("AJONES"), USER_ATTRS);
        assertEquals("Ann Jones", value(ann, "NAME"));
        assertEquals(false, value(ann, OperationalAttributes.ENABLE_NAME));
        assertEquals(List.of("SYS1", "DEV"), values(ann, ObjectClass.GROUP_NAME));
        ConnectorObject john = facade.getObject(ObjectClass.ACCOUNT, new Uid("JSMITH"), USER_ATTRS);
        assertEquals(true, value(john, OperationalAttributes.ENABLE_NAME));
    }

    /**
     * Update replaces the whole group list: AJONES leaves DEV, joins QA and stays in SYS1.
     */
    @Test
    void updatesNameAndGroups() {
        create(ObjectClass.GROUP, "DEV");
        create(ObjectClass.GROUP, "QA");
        create(ObjectClass.ACCOUNT, "AJONES", "NAME", "Ann Jones", ObjectClass.GROUP_NAME, List.of("DEV"));

        facade.update(ObjectClass.ACCOUNT, new Uid("AJONES"), Set.of(AttributeBuilder.build("NAME", "Ann Smith"),
                AttributeBuilder.build(ObjectClass.GROUP_NAME, "SYS1", "QA")), null);
        ConnectorObject ann = facade.getObject(ObjectClass.ACCOUNT, new Uid("AJONES"), USER_ATTRS);
        assertEquals("Ann Smith", value(ann, "NAME"));
        assertEquals(List.of("SYS1", "QA"), values(ann, ObjectClass.GROUP_NAME));

        // an empty value clears an integer segment attribute
        ConnectorFacade omvs = facade("SYS1", "OMVS");
        // OMVS_UID exists only in the schema of a facade that asks for the OMVS segment, so both
        // updates and the read go through omvs. Setting 25 first gives the later empty update a
        // value to clear.
        omvs.update(ObjectClass.ACCOUNT, new Uid("AJONES"), Set.of(AttributeBuilder.build("OMVS_UID", 25)), null);
        omvs.update(ObjectClass.ACCOUNT, new Uid("AJONES"), Set.of(AttributeBuilder.build("OMVS_UID", List.of())), null);
        assertNull(value(omvs.getObject(ObjectClass.ACCOUNT, new Uid("AJONES"),
                new OperationOptionsBuilder().setAttributesToGet("OMVS_UID").build()), "OMVS_UID"));
    }

    /**
     * Users come back sorted by id: AJONES, IBMUSER, JSMITH. A page of 2 gives the first two, and
     * offset 2 skips those two, so the same builder then returns JSMITH alone.
     */
    @Test
    void searchesAllUsersByPageWithTheirBaseAttributesAndById() {
        create(ObjectClass.ACCOUNT, "AJONES", "NAME", "Ann Jones");
        create(ObjectClass.ACCOUNT, "JSMITH", "NAME", "John Smith");

        OperationOptionsBuilder paged = new OperationOptionsBuilder()
                .setAttributesToGet(OperationalAttributes.ENABLE_NAME).setPageSize(2);
        List<ConnectorObject> first = search(ObjectClass.ACCOUNT, null, paged.build());
        assertEquals(List.of("AJONES", "IBMUSER"), uids(first));
        assertEquals(true, value(first.get(0), OperationalAttributes.ENABLE_NAME));
        assertEquals(List.of("JSMITH"), uids(search(ObjectClass.ACCOUNT, null, paged.setPagedResultsOffset(2).build())));
        // Without paging, all three users come back.
        assertEquals(3, search(ObjectClass.ACCOUNT, null, USER_ATTRS).size());

        // The Uid filter must return JSMITH alone; in validation mode any extra object would fail
        // the search.
        List<ConnectorObject> byId = search(ObjectClass.ACCOUNT, FilterBuilder.equalTo(new Uid("JSMITH")), USER_ATTRS);
        assertEquals(List.of("JSMITH"), uids(byId));
        assertEquals("John Smith", value(byId.get(0), "NAME"));

        // a negated id is left to the framework's filter, which drops only that id
        RacfConfiguration config = new RacfConfiguration();
        config.setHostName("localhost");
        config.setPort(server.getPort());
        config.setUserId("IBMUSER");
        config.setPassword(new GuardedString("SYS1".toCharArray()));
        List<ConnectorObject> others = new ArrayList<>();
        // This facade is built without validation mode, so the framework itself removes JSMITH
        // from what the connector returns for the NOT filter.
        ConnectorFacadeFactory.getInstance().newInstance(TestHelpers.createTestConfiguration(RacfConnector.class, config))
                .search(ObjectClass.ACCOUNT, FilterBuilder.not(FilterBuilder.equalTo(new Uid("JSMITH"))), others::add, null);
        assertEquals(List.of("AJONES", "IBMUSER"), uids(others));

        // an error while handing over an object fails the search instead of dropping the object
        assertThrows(ConnectorException.class, () -> search(ObjectClass.ACCOUNT,
                FilterBuilder.equalTo(AttributeBuilder.build("NAME", "John Smith")), USER_ATTRS));
    }

    /**
     * After one delete getObject returns null, and a second delete of the same id must raise
     * UnknownUidException.
     */
    @Test
    void deletesAUser() {
        create(ObjectClass.ACCOUNT, "JSMITH");
        facade.delete(ObjectClass.ACCOUNT, new Uid("JSMITH"), null);
        assertNull(facade.getObject(ObjectClass.ACCOUNT, new Uid("JSMITH"), USER_ATTRS));
        assertThrows(UnknownUidException.class, () -> facade.delete(ObjectClass.ACCOUNT, new Uid("JSMITH"), null));
    }

    /**
     * DEV is created under SYS1 and TEAM under DEV, so DEV reports TEAM as its subgroup, and
     * value() gives null for Users because no user is connected. The group list is sorted by id.
     * TEAM is deleted before its superior group DEV, which leaves only the seeded SYS1.
     */
    @Test
    void createsGetsListsUpdatesAndDeletesGroups() {
        create(ObjectClass.GROUP, "DEV", "DATA", "Developers", "SUPGROUP", "SYS1");
        create(ObjectClass.GROUP, "TEAM", "SUPGROUP", "DEV");

        // DEV has a subgroup and no users
        ConnectorObject dev = facade.getObject(ObjectClass.GROUP, new Uid("DEV"), GROUP_ATTRS);
        assertEquals("SYS1", value(dev, "SUPGROUP"));
        assertEquals(List.of("TEAM"), values(dev, "SUBGROUP"));
        assertNull(value(dev, "Users"));
        assertEquals(List.of("DEV", "SYS1", "TEAM"), uids(search(ObjectClass.GROUP, null, null)));

        facade.update(ObjectClass.GROUP, new Uid("DEV"), Set.of(AttributeBuilder.build("DATA", "Dev team")), null);
        assertEquals("Dev team", value(facade.getObject(ObjectClass.GROUP, new Uid("DEV"),
                new OperationOptionsBuilder().setAttributesToGet("DATA").build()), "DATA"));

        facade.delete(ObjectClass.GROUP, new Uid("TEAM"), null);
        facade.delete(ObjectClass.GROUP, new Uid("DEV"), null);
        assertEquals(List.of("SYS1"), uids(search(ObjectClass.GROUP, null, null)));
    }

    /**
     * Duplicate account or group ids only need to fail with some ConnectorException, not
     * specifically AlreadyExistsException. An unknown id reads back as null but fails an update
     * with UnknownUidException.
     */
    @Test
    void duplicateOrUnknownIdsGiveTheConnectorsError() {
        create(ObjectClass.ACCOUNT, "JSMITH");
        create(ObjectClass.GROUP, "DEV");
        assertThrows(ConnectorException.class, () -> create(ObjectClass.ACCOUNT, "JSMITH"));
        assertThrows(ConnectorException.class, () -> create(ObjectClass.GROUP, "DEV"));

        assertNull(facade.getObject(ObjectClass.ACCOUNT, new Uid("NOBODY"), USER_ATTRS));
        assertThrows(UnknownUidException.class, () -> facade.update(ObjectClass.ACCOUNT, new Uid("NOBODY"),
                Set.of(AttributeBuilder.build(ObjectClass.GROUP_NAME, "SYS1")), null));
    }
}
