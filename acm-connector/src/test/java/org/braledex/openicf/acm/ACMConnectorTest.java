package org.braledex.openicf.acm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.braledex.openicf.stubs.AdobeCampaignServer;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeInfo;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfo;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the ACM connector through the framework against the Adobe Campaign stand-in, which pages
 * its profiles one a page so that every search follows the next links.
 */
class ACMConnectorTest {

    private static KeyPair keys;

    private AdobeCampaignServer server;
    private ConnectorFacade facade;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    @BeforeEach
    void start() throws Exception {
        server = (AdobeCampaignServer) new AdobeCampaignServer(0, "tenant", "api-key", "secret",
                (RSAPublicKey) keys.getPublic(), 1).start();
        facade = facade(config("secret"));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private ACMConfiguration config(String secret) {
        ACMConfiguration config = new ACMConfiguration();
        config.setEndpoint("localhost:" + server.getPort());
        config.setImsHost("localhost:" + server.getPort());
        config.setTenant("tenant");
        config.setApiKey(new GuardedString("api-key".toCharArray()));
        config.setTechnicalAccountID("tech@techacct.adobe.com");
        config.setOrganizationID("org@AdobeOrg");
        config.setClientSecret(new GuardedString(secret.toCharArray()));
        config.setPrivateKey(new GuardedString(
                Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()).toCharArray()));
        return config;
    }

    private static ConnectorFacade facade(ACMConfiguration config) {
        APIConfiguration api = TestHelpers.createTestConfiguration(ACMConnector.class, config);
        api.getResultsHandlerConfiguration().setFilteredResultsHandlerInValidationMode(true);
        return ConnectorFacadeFactory.getInstance().newInstance(api);
    }

    private List<ConnectorObject> search(Filter filter) {
        List<ConnectorObject> found = new ArrayList<>();
        facade.search(ObjectClass.ACCOUNT, filter, found::add, null);
        return found;
    }

    private Uid createTwo() {
        facade.create(ObjectClass.ACCOUNT, Set.of(new Name("ann@example.com")), null);
        return facade.create(ObjectClass.ACCOUNT, Set.of(new Name("bob@example.com"),
                AttributeBuilder.build("firstName", "Bob"), AttributeBuilder.build("location_city", "Paris"),
                AttributeBuilder.build("location_zipCode", "75001")), null);
    }

    @Test
    void testChecksTheCredentials() {
        facade.test();
        assertThrows(InvalidCredentialException.class, () -> facade(config("wrong")).test());
        ACMConfiguration withToken = config("secret");
        withToken.setAccessToken(new GuardedString("not-issued".toCharArray()));
        ConnectorException e = assertThrows(ConnectorException.class, () -> facade(withToken).test());
        assertTrue(e.getMessage().contains("401"), e.getMessage());
    }

    @Test
    void validateRefusesAnOrganizationOutsideAdobeOrg() {
        facade.validate();
        ACMConfiguration config = config("secret");
        config.setOrganizationID("bad");
        RuntimeException e = assertThrows(RuntimeException.class, () -> facade(config).validate());
        assertTrue(e.getMessage().contains("@AdobeOrg"), e.getMessage());
    }

    @Test
    void schemaDescribesTheFlattenedProfile() {
        ObjectClassInfo account = facade.schema().findObjectClassInfo(ObjectClass.ACCOUNT_NAME);
        AttributeInfo city = account.getAttributeInfo().stream()
                .filter(info -> info.getName().equals("location_city")).findFirst().orElseThrow();
        AttributeInfo line1 = account.getAttributeInfo().stream()
                .filter(info -> info.getName().equals("postalAddress_line1")).findFirst().orElseThrow();
        assertTrue(city.isCreateable());
        assertFalse(line1.isCreateable());
    }

    @Test
    void createAndSearch() {
        Uid bob = createTwo();
        List<ConnectorObject> all = search(null);
        assertEquals(2, all.size());
        ConnectorObject found = all.get(1);
        assertEquals(bob, found.getUid());
        assertEquals("bob@example.com", found.getName().getNameValue());
        assertEquals("Paris", found.getAttributeByName("location_city").getValue().get(0));
        assertEquals("", found.getAttributeByName("location_address1").getValue().get(0));
        assertEquals("75001 Paris", found.getAttributeByName("postalAddress_line6").getValue().get(0));
        assertTrue(found.getAttributeByName("subscriptions").getValue().get(0).toString()
                .endsWith(bob.getUidValue() + "/subscriptions/"));

        List<ConnectorObject> ann = search(FilterBuilder.equalTo(AttributeBuilder.build("email", "ann@example.com")));
        assertEquals(1, ann.size());
        assertEquals("ann@example.com", ann.get(0).getName().getNameValue());
    }

    @Test
    void updateAddAndRemoveValues() {
        Uid bob = createTwo();
        assertEquals(bob, facade.update(ObjectClass.ACCOUNT, bob, Set.of(AttributeBuilder.build("firstName", "Robert"),
                AttributeBuilder.build("location_city", "Lyon")), null));
        assertEquals(bob, facade.addAttributeValues(ObjectClass.ACCOUNT, bob,
                Set.of(AttributeBuilder.build("phone", "555-0100"), AttributeBuilder.build("mobilePhone", "555-0199")), null));
        assertEquals(bob, facade.removeAttributeValues(ObjectClass.ACCOUNT, bob,
                Set.of(AttributeBuilder.build("blackList", true), AttributeBuilder.build("mobilePhone", "555-0199")), null));
        ConnectorObject found = search(FilterBuilder.equalTo(AttributeBuilder.build("email", "bob@example.com"))).get(0);
        assertEquals("Robert", found.getAttributeByName("firstName").getValue().get(0));
        assertEquals("75001 Lyon", found.getAttributeByName("postalAddress_line6").getValue().get(0));
        assertEquals("555-0100", found.getAttributeByName("phone").getValue().get(0));
        assertEquals("", found.getAttributeByName("mobilePhone").getValue().get(0));
        assertEquals(false, found.getAttributeByName("blackList").getValue().get(0));
    }

    @Test
    void deleteAndDeleteUnknown() {
        Uid bob = createTwo();
        facade.delete(ObjectClass.ACCOUNT, bob, null);
        List<ConnectorObject> left = search(null);
        assertEquals(1, left.size());
        assertEquals("ann@example.com", left.get(0).getName().getNameValue());
        assertThrows(UnknownUidException.class, () -> facade.delete(ObjectClass.ACCOUNT, bob, null));
    }
}
