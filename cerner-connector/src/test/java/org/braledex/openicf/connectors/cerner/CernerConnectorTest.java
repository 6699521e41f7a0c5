package org.braledex.openicf.connectors.cerner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openicf.stubs.CernerServer;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.AlreadyExistsException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfo;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.SortKey;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the Cerner connector through the framework against the Cerner stand-in.
 */
class CernerConnectorTest {

    private static final ObjectClass PERSONNEL_GROUP = new ObjectClass("__PERSONNELGROUP__");
    private static final ObjectClass ORGANIZATION_GROUP = new ObjectClass("__ORGANIZATIONGROUP__");
    private static final OperationOptions MEMBERSHIPS = new OperationOptionsBuilder()
            .setAttributesToGet("name", "formattedName", "personnelGroupId", "organizationId").build();

    private CernerServer server;
    private ConnectorFacade facade;

    @BeforeEach
    void start() throws Exception {
        server = (CernerServer) new CernerServer(0, "token").start();
        facade = facade("token");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private ConnectorFacade facade(String token) {
        CernerConfiguration config = new CernerConfiguration();
        config.setBearerToken(new GuardedString(token.toCharArray()));
        config.setTenant("localhost:" + server.getPort() + "/cerner");
        APIConfiguration api = TestHelpers.createTestConfiguration(CernerConnector.class, config);
        api.getResultsHandlerConfiguration().setFilteredResultsHandlerInValidationMode(true);
        return ConnectorFacadeFactory.getInstance().newInstance(api);
    }

    private Uid create(String alias, String given, String family, Object... extra) {
        Set<Attribute> attrs = new HashSet<>(Set.of(
                new Name(alias + ",hr"), AttributeBuilder.build("aliasType", "EXTERNAL"),
                AttributeBuilder.build("given", given), AttributeBuilder.build("family", family)));
        for (int i = 0; i < extra.length; i += 2) {
            attrs.add(AttributeBuilder.build((String) extra[i], extra[i + 1]));
        }
        return facade.create(ObjectClass.ACCOUNT, attrs, null);
    }

    private List<String> search(ObjectClass objectClass, Filter filter, OperationOptions options) {
        List<String> uids = new ArrayList<>();
        facade.search(objectClass, filter, obj -> uids.add(obj.getUid().getUidValue()), options);
        return uids;
    }

    @Test
    void testConnection() {
        facade.test();
        assertThrows(InvalidCredentialException.class, () -> facade("wrong").test());
    }

    @Test
    void schema() {
        Set<String> classes = facade.schema().getObjectClassInfo().stream().map(ObjectClassInfo::getType)
                .collect(Collectors.toSet());
        assertEquals(Set.of("__ACCOUNT__", "__PERSONNELGROUP__", "__ORGANIZATION__", "__ORGANIZATIONGROUP__"), classes);
    }

    @Test
    void createAccountWithMembershipsAndGetIt() {
        Uid uid = create("E100", "Łukasz", "Nowak", "personnelGroupId", "pg-1", "organizationId", "org-1");
        ConnectorObject account = facade.getObject(ObjectClass.ACCOUNT, uid, MEMBERSHIPS);
        assertEquals("E100,hr", account.getName().getNameValue());
        assertEquals("Nowak, Łukasz", account.getAttributeByName("formattedName").getValue().get(0));
        assertEquals(List.of("pg-1"), account.getAttributeByName("personnelGroupId").getValue());
        assertEquals(List.of("org-1"), account.getAttributeByName("organizationId").getValue());
        assertThrows(AlreadyExistsException.class, () -> create("E100", "Other", "Person"));
    }

    @Test
    void updateAccountAndMemberships() {
        Uid uid = create("E101", "Anna", "Berg", "personnelGroupId", "pg-1");
        facade.update(ObjectClass.ACCOUNT, uid, Set.of(new Name("E101,hr"), AttributeBuilder.build("given", "Anne"),
                AttributeBuilder.build("family", "Berg"), AttributeBuilder.build("personnelGroupId", "pg-2", "pg-3")), null);
        ConnectorObject account = facade.getObject(ObjectClass.ACCOUNT, uid, MEMBERSHIPS);
        assertEquals("Berg, Anne", account.getAttributeByName("formattedName").getValue().get(0));
        assertEquals(List.of("pg-2", "pg-3"), account.getAttributeByName("personnelGroupId").getValue());
        // an account without aliases reads back with the name "," and is updated with it
        Uid bare = facade.create(ObjectClass.ACCOUNT, Set.of(AttributeBuilder.build("given", "Eva")), null);
        Name name = facade.getObject(ObjectClass.ACCOUNT, bare, null).getName();
        assertEquals(bare, facade.update(ObjectClass.ACCOUNT, bare, Set.of(name, AttributeBuilder.build("given", "Eve")), null));
    }

    @Test
    void deleteAccount() {
        Uid uid = create("E102", "Carl", "Dahl");
        facade.delete(ObjectClass.ACCOUNT, uid, null);
        assertNull(facade.getObject(ObjectClass.ACCOUNT, uid, null));
    }

    @Test
    void unknownUidIsTheConnectorsError() {
        Uid unknown = new Uid("999");
        assertThrows(UnknownUidException.class, () -> facade.delete(ObjectClass.ACCOUNT, unknown, null));
        assertThrows(UnknownUidException.class, () -> facade.update(ObjectClass.ACCOUNT, unknown,
                Set.of(AttributeBuilder.build("gender", "female")), null));
    }

    @Test
    void searchWithFilterAndSort() {
        Uid berg = create("E103", "Anna", "Berg");
        Uid nowak = create("E104", "Jan", "Nowak");
        assertEquals(List.of(nowak.getUidValue()), search(ObjectClass.ACCOUNT,
                FilterBuilder.equalTo(AttributeBuilder.build("formattedName", "Nowak, Jan")), MEMBERSHIPS));
        assertEquals(List.of(nowak.getUidValue(), berg.getUidValue()), search(ObjectClass.ACCOUNT, null,
                new OperationOptionsBuilder().setSortKeys(new SortKey("formattedName", false)).build()));
        assertEquals(List.of("pg-2"), search(PERSONNEL_GROUP,
                FilterBuilder.equalTo(AttributeBuilder.build("mnemonic", "PHYSICIANS")),
                new OperationOptionsBuilder().setAttributesToGet("mnemonic").build()));
        assertEquals(List.of("pg-3"), search(PERSONNEL_GROUP, FilterBuilder.and(FilterBuilder.and(
                FilterBuilder.equalTo(AttributeBuilder.build("aliasValue", "PG-3")),
                FilterBuilder.equalTo(AttributeBuilder.build("aliasSystem", "seed"))),
                FilterBuilder.equalTo(AttributeBuilder.build("name", "Medication error review"))),
                new OperationOptionsBuilder().setAttributesToGet("name", "aliasValue", "aliasSystem").build()));
        // the framework's default results handlers, unbuffered, so that a handler's answer reaches
        // the connector: a negated filter is left to the framework, and false stops the search
        CernerConfiguration config = new CernerConfiguration();
        config.setBearerToken(new GuardedString("token".toCharArray()));
        config.setTenant("localhost:" + server.getPort() + "/cerner");
        APIConfiguration api = TestHelpers.createTestConfiguration(CernerConnector.class, config);
        api.setProducerBufferSize(0);
        ConnectorFacade plain = ConnectorFacadeFactory.getInstance().newInstance(api);
        List<String> others = new ArrayList<>();
        plain.search(ObjectClass.ACCOUNT, FilterBuilder.not(FilterBuilder.equalTo(AttributeBuilder.build("formattedName", "Nowak, Jan"))),
                obj -> others.add(obj.getUid().getUidValue()), MEMBERSHIPS);
        assertEquals(List.of(berg.getUidValue()), others);
        List<String> first = new ArrayList<>();
        plain.search(ObjectClass.ACCOUNT, null, obj -> first.add(obj.getUid().getUidValue()) && false, null);
        assertEquals(List.of(berg.getUidValue()), first);
    }

    @Test
    void pagedList() {
        for (int i = 0; i < 22; i++) {
            create("P" + i, "Given" + i, String.format("Family%02d", i));
        }
        // without a page size the connector follows the next links to the end
        assertEquals(22, search(ObjectClass.ACCOUNT, null, null).size());
        List<String> page = search(ObjectClass.ACCOUNT, null,
                new OperationOptionsBuilder().setPageSize(5).setPagedResultsOffset(20).build());
        assertEquals(List.of("1020", "1021"), page);
    }

    @Test
    void organizationGroupMembershipUpdate() {
        facade.update(ORGANIZATION_GROUP, new Uid("og-1"), Set.of(AttributeBuilder.build("organizationId", "org-2")), null);
        ConnectorObject group = facade.getObject(ORGANIZATION_GROUP, new Uid("og-1"),
                new OperationOptionsBuilder().setAttributesToGet("organizationId").build());
        assertEquals(List.of("org-2"), group.getAttributeByName("organizationId").getValue());
    }
}
