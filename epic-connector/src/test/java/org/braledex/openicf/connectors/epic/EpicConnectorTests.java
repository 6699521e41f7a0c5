/*
 * Exercises the connector end to end through a ConnectorFacade against an in-process stub server
 * started once for the whole class. start gives the stub the same client id, user name, password
 * and a freshly generated RSA private key that the connector's configuration then carries, so the
 * two agree on every credential; the facade helpers vary the key or password to force failures.
 * All tests share one facade and one stub, so users created in one test remain for the others, and
 * assertions look for their own records within listings rather than counting them. The uids helper
 * reads listings and optionally collects each search's paged results cookie.
 */
package org.braledex.openicf.connectors.epic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.braledex.openicf.stubs.EpicServer;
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
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EpicConnectorTests {

    /**
     * Object classes other than accounts are named by plain strings that must match the schema
     * names checked in schemaHasTheRestSoapAndCsvClasses.
     */
    private static final ObjectClass PROVIDER = new ObjectClass("Provider");
    private static final ObjectClass DEPARTMENT = new ObjectClass("Department");

    /**
     * Shared by every test; whatever a test creates on the stub persists until stop.
     */
    private static EpicServer server;
    private static String privateKey;
    private static ConnectorFacade facade;

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("clientId", "test-client");
        settings.setProperty("userName", "IDMSVC");
        settings.setProperty("password", "secret");
        privateKey = newKey();
        settings.setProperty("privateKey", privateKey);
        // The stub is started on port 0 and both endpoints are built from getPort, so they follow
        // whatever port it ends up on.
        server = new EpicServer(0, settings);
        server.start();
        // The default facade uses the key and password the stub was given, so its calls
        // authenticate.
        facade = facade(privateKey, "secret");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * PrivateKey.getEncoded gives the PKCS#8 bytes of the 2048-bit RSA key, turned into Base64
     * text, the form both the stub settings and the configuration take.
     */
    private static String newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
    }

    private static ConnectorFacade facade(String privateKey, String password) {
        return facade(configuration(privateKey, password));
    }

    /**
     * Both endpoints point at the stub on localhost over https; the four CSV paths are relative
     * and back the CSV classes read in searchesEachCsvClassByIdAndListsIt.
     */
    private static EpicConfiguration configuration(String privateKey, String password) {
        EpicConfiguration config = new EpicConfiguration();
        config.setClientId("test-client");
        config.setPrivateKey(new GuardedString(privateKey.toCharArray()));
        config.setUserName("IDMSVC");
        config.setPassword(new GuardedString(password.toCharArray()));
        config.setRestEndpoint("https://localhost:" + server.getPort() + "/");
        config.setSoapEndpoint("https://localhost:" + server.getPort() + "/");
        config.setUserTemplatesFilePath("example/user-templates.csv");
        config.setSubTemplatesFilePath("example/sub-templates.csv");
        config.setInBasketFilePath("example/in-basket.csv");
        config.setGroupsFilePath("example/groups.csv");
        return config;
    }

    private static ConnectorFacade facade(EpicConfiguration config) {
        APIConfiguration api = TestHelpers.createTestConfiguration(EpicConnector.class, config);
        api.getResultsHandlerConfiguration().setFilteredResultsHandlerInValidationMode(true);
        return ConnectorFacadeFactory.getInstance().newInstance(api);
    }

    /**
     * Asks for just the named attributes; attributes not returned by default, such as __ENABLE__
     * or __GROUP__, are named here whenever a test reads them.
     */
    private static OperationOptions attrs(String... names) {
        return new OperationOptionsBuilder().setAttributesToGet(names).build();
    }

    /**
     * Each test user gets the given UserID, a fixed FirstName and a LastName equal to the id, plus
     * any extra attributes passed in.
     */
    private static Uid createUser(String userId, Attribute... more) {
        Set<Attribute> attributes = new HashSet<>(List.of(more));
        attributes.add(AttributeBuilder.build("UserID", userId));
        attributes.add(AttributeBuilder.build("FirstName", "Jane"));
        attributes.add(AttributeBuilder.build("LastName", userId));
        return facade.create(ObjectClass.ACCOUNT, attributes, null);
    }

    /**
     * Lists the uids of the class in the order the handler receives them; when cookies is not null
     * the search's paged results cookie is appended, null both when no SearchResult came back and
     * when there is no further page.
     */
    private static List<String> uids(ObjectClass objectClass, OperationOptions options, List<String> cookies) {
        List<String> uids = new ArrayList<>();
        // The handler returns the result of List.add, which is true, so the search is never
        // stopped early.
        SearchResult result = facade.search(objectClass, null, object -> uids.add(object.getUid().getUidValue()), options);
        if (cookies != null) {
            cookies.add(result == null ? null : result.getPagedResultsCookie());
        }
        return uids;
    }

    @Test
    void testGetsATokenWithTheSignedAssertionOnly() throws Exception {
        // The shared facade, signing with the key the stub knows, passes.
        facade.test();
        // A freshly generated key that the stub never saw must be refused with
        // InvalidCredentialException even though the password is right.
        assertThrows(InvalidCredentialException.class, () -> facade(newKey(), "secret").test());

        EpicConfiguration unsetPool = configuration(privateKey, "secret");
        // A null pool size must still let test succeed.
        unsetPool.setMaxConnections(null);
        facade(unsetPool).test();
    }

    @Test
    void schemaHasTheRestSoapAndCsvClasses() {
        Schema schema = facade.schema();
        // REST, SOAP and CSV-backed classes must all appear; the CSV classes must also expose
        // their own attributes, such as Description and Category.
        for (String type : List.of("__ACCOUNT__", "Provider", "Department", "UserSubTemplate", "__GROUP__")) {
            assertNotNull(schema.findObjectClassInfo(type), type);
        }
        assertTrue(schema.findObjectClassInfo("UserTemplate").getAttributeInfo().stream()
                .anyMatch(info -> info.getName().equals("Description")));
        assertTrue(schema.findObjectClassInfo("InBasketClassifications").getAttributeInfo().stream()
                .anyMatch(info -> info.getName().equals("Category")));
    }

    @Test
    void createsUpdatesGetsAndDeletesAUser() {
        // The user is created with a password and two groups; reading back requires both groups in
        // that order and an enabled account.
        Uid uid = createUser("JDOE", AttributeBuilder.buildPassword("Welcome.1".toCharArray()),
                AttributeBuilder.build("__GROUP__", "G100", "G200"));
        ConnectorObject user = facade.getObject(ObjectClass.ACCOUNT, uid, attrs("__GROUP__", "LastName", "__ENABLE__"));
        assertEquals(List.of("G100", "G200"), user.getAttributeByName("__GROUP__").getValue());
        assertEquals(List.of(true), user.getAttributeByName("__ENABLE__").getValue());

        // One update replaces LastName, disables the user and replaces the group list with G300
        // alone, while FirstName, not sent, must survive.
        facade.update(ObjectClass.ACCOUNT, uid, Set.of(AttributeBuilder.build("LastName", "Smith"),
                AttributeBuilder.buildEnabled(false), AttributeBuilder.build("__GROUP__", "G300")), null);
        user = facade.getObject(ObjectClass.ACCOUNT, uid, attrs("__GROUP__", "LastName", "FirstName", "__ENABLE__"));
        assertEquals(List.of("G300"), user.getAttributeByName("__GROUP__").getValue());
        assertEquals(List.of("Smith"), user.getAttributeByName("LastName").getValue());
        assertEquals(List.of("Jane"), user.getAttributeByName("FirstName").getValue());
        assertEquals(List.of(false), user.getAttributeByName("__ENABLE__").getValue());

        // After delete the object reads as null, and a second delete of the same uid must fail
        // with UnknownUidException.
        facade.delete(ObjectClass.ACCOUNT, uid, null);
        assertNull(facade.getObject(ObjectClass.ACCOUNT, uid, null));
        assertThrows(UnknownUidException.class, () -> facade.delete(ObjectClass.ACCOUNT, uid, null));
    }

    @Test
    void namesOutsideAsciiArriveIntact() {
        // Names with characters outside ASCII must survive the round trip to the server and back
        // unchanged.
        Uid uid = facade.create(ObjectClass.ACCOUNT, Set.of(AttributeBuilder.build("UserID", "ZLUK"),
                AttributeBuilder.build("FirstName", "Zoë"), AttributeBuilder.build("LastName", "Łukasiewicz")), null);
        ConnectorObject user = facade.getObject(ObjectClass.ACCOUNT, uid, attrs("FirstName", "LastName"));
        assertEquals(List.of("Zoë"), user.getAttributeByName("FirstName").getValue());
        assertEquals(List.of("Łukasiewicz"), user.getAttributeByName("LastName").getValue());
    }

    @Test
    void aDuplicateUserIdIsRefused() {
        createUser("DUP");
        // A second create with the same UserID must raise AlreadyExistsException instead of adding
        // another user.
        assertThrows(AlreadyExistsException.class, () -> createUser("DUP"));
    }

    @Test
    void listsUsersPageByPageThroughTheSearchStateContext() {
        // Three new users make sure a page size of 2 needs at least two pages.
        List<String> created = List.of(createUser("PAGE1").getUidValue(), createUser("PAGE2").getUidValue(),
                createUser("PAGE3").getUidValue());
        // The unpaged listing is the reference order for the paged one.
        List<String> all = uids(ObjectClass.ACCOUNT, null, null);
        assertTrue(all.containsAll(created));

        List<String> paged = new ArrayList<>();
        List<String> cookies = new ArrayList<>();
        // Each pass asks for 2 uids, sending the last cookie after the first pass, and the loop
        // ends once a null cookie is appended; with five accounts, say, the pages hold 2, 2 and 1
        // and the cookies run c1, c2, null.
        do {
            OperationOptionsBuilder options = new OperationOptionsBuilder().setPageSize(2);
            if (!cookies.isEmpty()) {
                options.setPagedResultsCookie(cookies.get(cookies.size() - 1));
            }
            List<String> page = uids(ObjectClass.ACCOUNT, options.build(), cookies);
            assertTrue(page.size() <= 2);
            paged.addAll(page);
        } while (cookies.get(cookies.size() - 1) != null);
        // Paging must give exactly the unpaged listing, the same uids in the same order, with no
        // gap or repeat across page boundaries.
        assertEquals(all, paged);
    }

    @Test
    void listsAUserWhoseNameHasNoFirstPart() {
        // createUser also sends FirstName and LastName, yet the single-word Name must win: the
        // listing returns it as LastName and no FirstName attribute at all.
        Uid uid = createUser("CHER", AttributeBuilder.build("Name", "Cher"));
        List<ConnectorObject> users = new ArrayList<>();
        facade.search(ObjectClass.ACCOUNT, null, users::add, attrs("FirstName", "LastName"));
        ConnectorObject cher = users.stream().filter(user -> user.getUid().equals(uid)).findFirst().orElseThrow();
        assertEquals(List.of("Cher"), cher.getAttributeByName("LastName").getValue());
        assertNull(cher.getAttributeByName("FirstName"));
    }

    @Test
    void createsUpdatesGetsAndListsProviders() {
        Uid uid = facade.create(PROVIDER, Set.of(AttributeBuilder.build("providerId", "P1"),
                AttributeBuilder.build("__NAME__", "House, Greg"), AttributeBuilder.build("clinicalTitle", "MD"),
                AttributeBuilder.build("dateOfBirth", "06/11/1959")), null);
        // A provider's uid is the providerId it was created with.
        assertEquals("P1", uid.getUidValue());
        // An update sending only specialties must leave the attributes set at creation in place.
        facade.update(PROVIDER, uid, Set.of(AttributeBuilder.build("specialties", "Nephrology")), null);

        ConnectorObject provider = facade.getObject(PROVIDER, uid, attrs("clinicalTitle", "specialties", "dateOfBirth"));
        assertEquals("House, Greg", provider.getName().getNameValue());
        assertEquals(List.of("MD"), provider.getAttributeByName("clinicalTitle").getValue());
        assertEquals(List.of("Nephrology"), provider.getAttributeByName("specialties").getValue());
        assertEquals(List.of("06/11/1959"), provider.getAttributeByName("dateOfBirth").getValue());
        assertTrue(uids(PROVIDER, null, null).contains("P1"));

        // Creating a provider without __NAME__ must fail with a message saying it has no name.
        ConnectorException error = assertThrows(ConnectorException.class,
                () -> facade.create(PROVIDER, Set.of(AttributeBuilder.build("providerId", "P2")), null));
        assertTrue(error.getMessage().contains("has no name"), error.getMessage());
    }

    @Test
    void getsAProviderThatTheSoapSearchDoesNotList() {
        // The provider is created disabled; getObject must still find it by uid.
        Uid uid = facade.create(PROVIDER, Set.of(AttributeBuilder.build("providerId", "PX105"),
                AttributeBuilder.build("__NAME__", "Vance, Ola"), AttributeBuilder.buildEnabled(false)), null);
        assertEquals(uid, facade.getObject(PROVIDER, uid, null).getUid());
    }

    @Test
    void getsAndListsDepartments() {
        ConnectorObject department = facade.getObject(DEPARTMENT, new Uid("1002"), attrs("Center"));
        assertEquals(List.of("Main Campus"), department.getAttributeByName("Center").getValue());
        // Departments come from the stub's fixed data and must be listed in exactly this order.
        assertEquals(List.of("1001", "1002", "1003"), uids(DEPARTMENT, null, null));
    }

    @Test
    void searchesEachCsvClassByIdAndListsIt() {
        // Each row is an object class, a uid present in its CSV file and an attribute that object
        // must carry.
        String[][] cases = {{"UserTemplate", "T200", "Description"}, {"UserSubTemplate", "S120", "Setting"},
                {"InBasketClassifications", "IB2", "Category"}, {"__GROUP__", "G300", "Kind"}};
        for (String[] csv : cases) {
            ObjectClass objectClass = new ObjectClass(csv[0]);
            ConnectorObject object = facade.getObject(objectClass, new Uid(csv[1]), null);
            assertNotNull(object.getAttributeByName(csv[2]), csv[0]);
            // Listing must return more than one object for each class.
            assertTrue(uids(objectClass, null, null).size() > 1, csv[0]);
        }
        // An id absent from the file gives UnknownUidException rather than null.
        assertThrows(UnknownUidException.class, () -> facade.getObject(new ObjectClass("UserTemplate"), new Uid("T999"), null));
    }

    @Test
    void aSoapFaultBecomesAConnectorException() {
        ConnectorException error = assertThrows(ConnectorException.class,
                () -> facade(privateKey, "wrong").search(DEPARTMENT, null, object -> true, null));
        assertTrue(error.getMessage().contains("FailedAuthentication"), error.getMessage());
    }
}
