package org.braledex.openicf.connectors.as400;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.api.operations.CreateApiOp;
import org.identityconnectors.framework.api.operations.SearchApiOp;
import org.identityconnectors.framework.common.exceptions.AlreadyExistsException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.jupiter.api.Test;

/**
 * Drives the connector through the framework against the in-memory IBM i of stubs/; each test
 * signs on to a system of its own.
 */
class As400ConnectorTests {

    private static int systems;

    private final ConnectorFacade facade = facade("secret");

    private static ConnectorFacade facade(String password) {
        As400Configuration config = new As400Configuration();
        config.setHostName("system" + ++systems);
        config.setUserName("QSECOFR");
        config.setPassword(new GuardedString(password.toCharArray()));
        APIConfiguration api = TestHelpers.createTestConfiguration(As400Connector.class, config);
        api.getResultsHandlerConfiguration().setFilteredResultsHandlerInValidationMode(true);
        return ConnectorFacadeFactory.getInstance().newInstance(api);
    }

    private Uid create(String name, String text, String password) {
        return facade.create(ObjectClass.ACCOUNT, Set.of(new Name(name), AttributeBuilder.build("TEXT", text),
                AttributeBuilder.buildPassword(password.toCharArray()), AttributeBuilder.build("SPCAUT", "*SECADM", "*AUDIT")),
                null);
    }

    private ConnectorObject get(String uid) {
        return facade.getObject(ObjectClass.ACCOUNT, new Uid(uid),
                new OperationOptionsBuilder().setAttributesToGet("TEXT", "SPCAUT", "__ENABLE__", "IsPasswordNone", "ActionAuditLevel").build());
    }

    private List<String> names(ObjectClass objectClass, OperationOptionsBuilder options) {
        List<String> names = new ArrayList<>();
        facade.search(objectClass, null, object -> names.add(object.getName().getNameValue()), options.build());
        return names;
    }

    @Test
    void testSignsOnWithTheConfiguredUserOnly() {
        facade.test();
        assertThrows(InvalidCredentialException.class, () -> facade("wrong").test());
    }

    @Test
    void schemaHasAccountsAndSearchOnlyGroups() {
        Schema schema = facade.schema();
        assertTrue(schema.findObjectClassInfo(ObjectClass.ACCOUNT_NAME).getAttributeInfo().stream()
                .anyMatch(info -> info.getName().equals("SPCAUT") && info.isMultiValued()));
        assertEquals(Set.of(schema.findObjectClassInfo(ObjectClass.ACCOUNT_NAME)),
                schema.getSupportedObjectClassesByOperation(CreateApiOp.class));
        assertEquals(2, schema.getSupportedObjectClassesByOperation(SearchApiOp.class).size());
    }

    @Test
    void createdAccountReadsBackWithItsPasswordAuthoritiesAndText() {
        assertEquals("JDOE", create("JDOE", "John Doe", "correct horse").getUidValue());
        ConnectorObject account = get("JDOE");
        assertEquals("John Doe", AttributeUtil.getStringValue(account.getAttributeByName("TEXT")));
        assertEquals(List.of("*SECADM", "*AUDIT"), account.getAttributeByName("SPCAUT").getValue());
        assertFalse(AttributeUtil.getBooleanValue(account.getAttributeByName("IsPasswordNone")));
        assertEquals(List.of("*NONE"), account.getAttributeByName("ActionAuditLevel").getValue());
    }

    @Test
    void searchPagesAccountsByOffsetAndListsGroups() {
        create("ANN", "Ann", "pw");
        create("BOB", "Bob", "pw");
        create("CAT", "Cat", "pw");
        assertEquals(List.of("ANN", "BOB"), names(ObjectClass.ACCOUNT, new OperationOptionsBuilder().setPageSize(2)));
        assertEquals(List.of("CAT"), names(ObjectClass.ACCOUNT,
                new OperationOptionsBuilder().setPageSize(2).setPagedResultsOffset(2)));
        assertEquals(List.of("PAYROLL", "SALES"), names(ObjectClass.GROUP, new OperationOptionsBuilder()));
    }

    @Test
    void searchByNegatedNameFindsTheOtherProfiles() {
        create("ANN", "Ann", "pw");
        create("BOB", "Bob", "pw");
        As400Configuration config = new As400Configuration();
        config.setHostName("system" + systems);
        config.setUserName("QSECOFR");
        config.setPassword(new GuardedString("secret".toCharArray()));
        ConnectorFacade filtering = ConnectorFacadeFactory.getInstance()
                .newInstance(TestHelpers.createTestConfiguration(As400Connector.class, config));
        List<String> names = new ArrayList<>();
        filtering.search(ObjectClass.ACCOUNT, FilterBuilder.not(FilterBuilder.equalTo(new Name("ANN"))),
                object -> names.add(object.getName().getNameValue()), null);
        assertEquals(List.of("BOB"), names);
    }

    @Test
    void updateDisablesAndRetextsThenDeleteRemoves() {
        create("JDOE", "John Doe", "pw");
        facade.update(ObjectClass.ACCOUNT, new Uid("JDOE"), Set.of(AttributeBuilder.buildEnabled(false),
                AttributeBuilder.build("TEXT", "O'Brien (left)")), null);
        ConnectorObject account = get("JDOE");
        assertFalse(AttributeUtil.getBooleanValue(account.getAttributeByName("__ENABLE__")));
        assertEquals("O'Brien (left)", AttributeUtil.getStringValue(account.getAttributeByName("TEXT")));
        facade.delete(ObjectClass.ACCOUNT, new Uid("JDOE"), null);
        assertNull(get("JDOE"));
    }

    @Test
    void messagesOfTheSystemBecomeFrameworkExceptions() {
        create("JDOE", "John Doe", "pw");
        assertThrows(AlreadyExistsException.class, () -> create("JDOE", "John Doe", "pw"));
        Set<Attribute> text = Set.of(AttributeBuilder.build("TEXT", "x"));
        assertThrows(UnknownUidException.class, () -> facade.update(ObjectClass.ACCOUNT, new Uid("NOBODY"), text, null));
        assertThrows(UnknownUidException.class, () -> facade.delete(ObjectClass.ACCOUNT, new Uid("NOBODY"), null));
    }

    @Test
    void requestsOutsideTheRulesAreRefused() {
        Set<Attribute> unknown = Set.of(new Name("JDOE"), AttributeBuilder.build("COLOUR", "red"));
        assertThrows(ConnectorException.class, () -> facade.create(ObjectClass.ACCOUNT, unknown, null));
        assertThrows(UnknownUidException.class, () -> facade.delete(ObjectClass.ACCOUNT, new Uid("JDOE) STATUS(*DISABLED"), null));
        assertThrows(ConnectorException.class, () -> facade.getObject(new ObjectClass("printer"), new Uid("JDOE"), null));
    }
}
