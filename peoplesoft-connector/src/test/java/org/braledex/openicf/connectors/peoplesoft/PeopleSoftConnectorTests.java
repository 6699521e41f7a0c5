/*
 * Exercises the PeopleSoft connector end to end through a ConnectorFacade. Each helper call builds
 * a fresh facade from the same configuration, so only the server's data carries over between
 * calls. Accounts created here use a UserID unique to their test, and the all-accounts search
 * checks only containment, because the tests share one data set. Facades run the framework's
 * filtered results handler in validation mode, so a connector that returns objects not matching a
 * filter fails the search; the negated-filter test builds its own facade without it.
 */
package org.braledex.openicf.connectors.peoplesoft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.AlreadyExistsException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeInfo;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.OperationalAttributes;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.jupiter.api.Test;

/**
 * Drives the connector through the framework against the in-memory stand-in of PeopleSoft
 * (stubs/), which starts from its seed data in every test JVM.
 */
public class PeopleSoftConnectorTests {

    /**
     * Roles have no predefined ObjectClass constant, so the class is built from its type name, the
     * same one the schema test expects.
     */
    private static final ObjectClass ROLE = new ObjectClass("__ROLE__");

    /**
     * Names the complex and multi-valued account attributes explicitly, so the account reads below
     * get them regardless of what the schema marks as returned by default.
     */
    private static final OperationOptions USER_ATTRS = new OperationOptionsBuilder()
            .setAttributesToGet("IDTypes", "Roles", "EmailAddresses", "UserDescription", "AlternateUserID").build();

    /**
     * Builds the connector configuration for host localhost, port 9000 and user PS, varying only
     * the sign-in password; TestHelpers wraps it as an API configuration for the local
     * PeopleSoftConnector class.
     */
    private static APIConfiguration configuration(String password) {
        PeopleSoftConfiguration config = new PeopleSoftConfiguration();
        config.setHost("localhost");
        config.setPort(9000);
        config.setUserId("PS");
        config.setPassword(new GuardedString(password.toCharArray()));
        config.setDomainConnectPassword(new GuardedString("DOMstandin".toCharArray()));
        return TestHelpers.createTestConfiguration(PeopleSoftConnector.class, config);
    }

    private static ConnectorFacade facade(String password) {
        APIConfiguration api = configuration(password);
        // In validation mode the framework's filter checks each object the connector returns
        // against the search filter and raises an error on a mismatch instead of dropping it, so
        // the connector's own filtering is what the search tests see.
        api.getResultsHandlerConfiguration().setFilteredResultsHandlerInValidationMode(true);
        return ConnectorFacadeFactory.getInstance().newInstance(api);
    }

    /**
     * Default facade, signed in with the password that testSignsInWithTheConfiguredCredentialsOnly
     * shows is accepted.
     */
    private static ConnectorFacade facade() {
        return facade("PSstandin");
    }

    /**
     * Minimal valid account: Name is the lower-cased UserID, and the EMP IDType value is the
     * UserID prefixed with E, so user("TCREATE", ...) gives Name tcreate and AttributeValue
     * ETCREATE, as the create test reads back. Set.of is immutable, so tests that add a password
     * copy the set into a HashSet first.
     */
    private static Set<Attribute> user(String userId, String role, String email) {
        return Set.of(new Name(userId.toLowerCase()), AttributeBuilder.build("UserID", userId),
                AttributeBuilder.build("IDTypes", Map.of("IDType", "EMP", "AttributeValue", "E" + userId)),
                AttributeBuilder.build("Roles", Map.of("RoleName", role)),
                AttributeBuilder.build("EmailAddresses",
                        Map.of("EmailType", "BUS", "EmailAddress", email, "PrimaryEmail", "Y")));
    }

    /**
     * Runs the search on a new facade and collects every object; List.add returns true, so the
     * handler never stops the search early. Results keep the connector's order, which the uid list
     * assertions depend on.
     */
    private static List<ConnectorObject> search(ObjectClass objectClass, Filter filter, OperationOptions options) {
        List<ConnectorObject> found = new ArrayList<>();
        facade().search(objectClass, filter, found::add, options);
        return found;
    }

    private static List<String> uids(List<ConnectorObject> objects) {
        return objects.stream().map(o -> o.getUid().getUidValue()).collect(Collectors.toList());
    }

    /**
     * Returns the whole value list, so even single values are compared as one-element lists; an
     * attribute missing from the object makes this throw a NullPointerException.
     */
    private static Object value(ConnectorObject object, String name) {
        return object.getAttributeByName(name).getValue();
    }

    /**
     * The default password must pass, and a facade built with any other password must fail with
     * InvalidCredentialException rather than a generic error.
     */
    @Test
    public void testSignsInWithTheConfiguredCredentialsOnly() {
        facade().test();
        assertThrows(InvalidCredentialException.class, () -> facade("wrong").test());
    }

    /**
     * The schema must list exactly these five object class types, and UserID must be required yet
     * not updateable; no update test sends it.
     */
    @Test
    public void schemaDefinesEveryObjectClass() {
        Schema schema = facade().schema();
        assertEquals(Set.of("__ACCOUNT__", "__PERMISSION__", "__ROLE__", "__EMPLOYEE__", "__EXTERNAL_JOB_APPLICANT__"),
                schema.getObjectClassInfo().stream().map(o -> o.getType()).collect(Collectors.toSet()));
        AttributeInfo userId = schema.findObjectClassInfo("__ACCOUNT__").getAttributeInfo().stream()
                .filter(a -> a.getName().equals("UserID")).findFirst().get();
        assertTrue(userId.isRequired() && !userId.isUpdateable());
    }

    /**
     * Password and current password match here; the mismatching case is rejected in
     * createRejectsAnIncompleteRequest.
     */
    @Test
    public void createsAndGetsAnAccountWithIdTypesRolesAndEmails() {
        Set<Attribute> attributes = new HashSet<>(user("TCREATE", "EMPLOYEE", "tc@example.com"));
        attributes.add(AttributeBuilder.buildPassword("Secret1".toCharArray()));
        attributes.add(AttributeBuilder.build(OperationalAttributes.CURRENT_PASSWORD_NAME,
                new GuardedString("Secret1".toCharArray())));
        attributes.add(AttributeBuilder.build("AlternateUserID", "JSMITH"));
        // The Uid is the UserID as given, not the lower-cased Name.
        assertEquals(new Uid("TCREATE"), facade().create(ObjectClass.ACCOUNT, attributes, null));

        ConnectorObject user = facade().getObject(ObjectClass.ACCOUNT, new Uid("TCREATE"), USER_ATTRS);
        assertEquals("tcreate", user.getName().getNameValue());
        assertEquals(List.of(Map.of("IDType", "EMP", "AttributeValue", "ETCREATE")), value(user, "IDTypes"));
        // Roles read back carry an extra Dynamic key with an empty value that was not sent on
        // create.
        assertEquals(List.of(Map.of("RoleName", "EMPLOYEE", "Dynamic", "")), value(user, "Roles"));
        assertEquals(List.of(Map.of("EmailType", "BUS", "EmailAddress", "tc@example.com", "PrimaryEmail", "Y")),
                value(user, "EmailAddresses"));
        assertEquals(List.of("JSMITH"), value(user, "AlternateUserID"));
    }

    /**
     * Two requests must fail: one without IDTypes, roles or emails, and one whose password differs
     * from the current password.
     */
    @Test
    public void createRejectsAnIncompleteRequest() {
        Set<Attribute> noIdTypes = Set.of(new Name("x"), AttributeBuilder.build("UserID", "TREJECT"));
        assertThrows(ConnectorException.class, () -> facade().create(ObjectClass.ACCOUNT, noIdTypes, null));
        Set<Attribute> mismatch = new HashSet<>(user("TREJECT", "EMPLOYEE", "tr@example.com"));
        mismatch.add(AttributeBuilder.buildPassword("Secret1".toCharArray()));
        mismatch.add(AttributeBuilder.build(OperationalAttributes.CURRENT_PASSWORD_NAME,
                new GuardedString("Other1".toCharArray())));
        assertThrows(ConnectorException.class, () -> facade().create(ObjectClass.ACCOUNT, mismatch, null));
        // Neither failed create may leave an account behind; getObject returns null for an unknown
        // Uid.
        assertNull(facade().getObject(ObjectClass.ACCOUNT, new Uid("TREJECT"), null));
    }

    /**
     * Update replaces the Roles and EmailAddresses lists as a whole, so the EMPLOYEE role and the
     * BUS email are gone afterwards, while IDTypes, which is not sent, keeps its created value.
     */
    @Test
    public void updateReplacesRolesAndEmails() {
        facade().create(ObjectClass.ACCOUNT, user("TUPDATE", "EMPLOYEE", "old@example.com"), null);
        facade().update(ObjectClass.ACCOUNT, new Uid("TUPDATE"), Set.of(
                AttributeBuilder.build("Roles", Map.of("RoleName", "MANAGER"), Map.of("RoleName", "PS_ADMIN")),
                AttributeBuilder.build("EmailAddresses",
                        Map.of("EmailType", "HOME", "EmailAddress", "new@example.com", "PrimaryEmail", "Y"))), null);

        ConnectorObject user = facade().getObject(ObjectClass.ACCOUNT, new Uid("TUPDATE"), USER_ATTRS);
        // Only RoleName is compared, since roles read back carry extra keys such as Dynamic.
        assertEquals(List.of("MANAGER", "PS_ADMIN"), ((List<?>) value(user, "Roles")).stream()
                .map(r -> ((Map<?, ?>) r).get("RoleName")).collect(Collectors.toList()));
        assertEquals(List.of(Map.of("EmailType", "HOME", "EmailAddress", "new@example.com", "PrimaryEmail", "Y")),
                value(user, "EmailAddresses"));
        assertEquals(List.of(Map.of("IDType", "EMP", "AttributeValue", "ETUPDATE")), value(user, "IDTypes"));
    }

    /**
     * Updating a Uid that does not exist must surface as UnknownUidException, not as a generic
     * connector error.
     */
    @Test
    public void updateOfAnUnknownUidIsUnknownUid() {
        assertThrows(UnknownUidException.class, () -> facade().update(ObjectClass.ACCOUNT, new Uid("NOBODY"),
                Set.of(AttributeBuilder.build("UserDescription", "x")), null));
    }

    /**
     * One facade serves all three calls: a getObject that finds nothing runs between the two
     * creates, and the second create of TDUP must still fail as AlreadyExistsException.
     */
    @Test
    public void duplicateCreateAfterASearchMissIsAlreadyExists() {
        ConnectorFacade facade = facade();
        facade.create(ObjectClass.ACCOUNT, user("TDUP", "EMPLOYEE", "dup@example.com"), null);
        assertNull(facade.getObject(ObjectClass.ACCOUNT, new Uid("NOBODY"), null));
        assertThrows(AlreadyExistsException.class,
                () -> facade.create(ObjectClass.ACCOUNT, user("TDUP", "EMPLOYEE", "dup@example.com"), null));
    }

    /**
     * Deleting twice checks both outcomes: after the first delete getObject returns null, and the
     * second delete must give UnknownUidException.
     */
    @Test
    public void deleteRemovesTheAccount() {
        facade().create(ObjectClass.ACCOUNT, user("TDELETE", "EMPLOYEE", "td@example.com"), null);
        facade().delete(ObjectClass.ACCOUNT, new Uid("TDELETE"), null);
        assertNull(facade().getObject(ObjectClass.ACCOUNT, new Uid("TDELETE"), null));
        assertThrows(UnknownUidException.class, () -> facade().delete(ObjectClass.ACCOUNT, new Uid("TDELETE"), null));
    }

    /**
     * The full search may hold accounts from other tests, so it checks containment only. Paging
     * returns the seeded PS and JSMITH first; the offset counts skipped objects from zero, so
     * offset 1 with page size 1 gives the second account, JSMITH.
     */
    @Test
    public void searchesAccountsAllAndByPage() {
        facade().create(ObjectClass.ACCOUNT, user("TSEARCH", "EMPLOYEE", "ts@example.com"), null);
        assertTrue(uids(search(ObjectClass.ACCOUNT, null, null)).containsAll(List.of("PS", "JSMITH", "TSEARCH")));
        assertEquals(List.of("PS", "JSMITH"),
                uids(search(ObjectClass.ACCOUNT, null, new OperationOptionsBuilder().setPageSize(2).build())));
        assertEquals(List.of("JSMITH"), uids(search(ObjectClass.ACCOUNT, null,
                new OperationOptionsBuilder().setPageSize(1).setPagedResultsOffset(1).build())));
    }

    /**
     * Uses a facade without validation mode, so for a NOT filter the framework drops the excluded
     * objects itself. Excluding roles whose DESCR starts with Self leaves PS_ADMIN, because
     * EMPLOYEE and MANAGER both match that prefix in searchesRolesByDescriptionAndByName; DESCR is
     * requested so the framework has the attribute to test.
     */
    @Test
    public void negatedFiltersAreLeftToTheFramework() {
        ConnectorFacade facade = ConnectorFacadeFactory.getInstance().newInstance(configuration("PSstandin"));
        List<ConnectorObject> found = new ArrayList<>();
        facade.search(ObjectClass.ACCOUNT, FilterBuilder.not(FilterBuilder.equalTo(new Uid("PS"))), found::add, null);
        assertTrue(uids(found).contains("JSMITH") && !uids(found).contains("PS"));
        found.clear();
        facade.search(ROLE, FilterBuilder.not(FilterBuilder.startsWith(AttributeBuilder.build("DESCR", "Self"))),
                found::add, new OperationOptionsBuilder().setAttributesToGet("DESCR").build());
        assertEquals(List.of("PS_ADMIN"), uids(found));
    }

    /**
     * Permission lists come back in this order, and their Name is a description separate from the
     * Uid: PSPL_QUERY is named Query access.
     */
    @Test
    public void searchesPermissionLists() {
        List<ConnectorObject> permissions = search(new ObjectClass("__PERMISSION__"), null, null);
        assertEquals(List.of("PSPL_ALL", "PSPL_QUERY", "PSPL_SELF"), uids(permissions));
        assertEquals("Query access", permissions.get(1).getName().getNameValue());
    }

    /**
     * A prefix filter on DESCR matches EMPLOYEE and MANAGER, and combining it with the MANAGER Uid
     * narrows the result to one; DESCR is read back as a one-element list.
     */
    @Test
    public void searchesRolesByDescriptionAndByName() {
        OperationOptions descr = new OperationOptionsBuilder().setAttributesToGet("DESCR").build();
        List<ConnectorObject> roles = search(ROLE, FilterBuilder.startsWith(AttributeBuilder.build("DESCR", "Self")),
                descr);
        assertEquals(List.of("EMPLOYEE", "MANAGER"), uids(roles));
        assertEquals(List.of("Self service for managers"), value(roles.get(1), "DESCR"));
        assertEquals(List.of("MANAGER"), uids(search(ROLE, FilterBuilder.and(
                FilterBuilder.equalTo(new Uid("MANAGER")),
                FilterBuilder.startsWith(AttributeBuilder.build("DESCR", "Self"))), descr)));
    }

    /**
     * LAST_NAME is requested alongside the filtered PROP_NAME so the first match can also be
     * checked by its surname.
     */
    @Test
    public void searchesEmployeesByNamePrefix() {
        List<ConnectorObject> employees = search(new ObjectClass("__EMPLOYEE__"),
                FilterBuilder.startsWith(AttributeBuilder.build("PROP_NAME", "Jan")),
                new OperationOptionsBuilder().setAttributesToGet("PROP_NAME", "LAST_NAME").build());
        assertEquals(List.of("E1001", "E1003"), uids(employees));
        assertEquals(List.of("Smith"), value(employees.get(0), "LAST_NAME"));
    }

    /**
     * Applicants have bare numeric Uids; both the unfiltered search and getObject must find them.
     */
    @Test
    public void searchesExternalJobApplicants() {
        ObjectClass applicant = new ObjectClass("__EXTERNAL_JOB_APPLICANT__");
        assertEquals(List.of("1001", "1002"), uids(search(applicant, null, null)));
        assertNotNull(facade().getObject(applicant, new Uid("1002"), null));
    }
}
