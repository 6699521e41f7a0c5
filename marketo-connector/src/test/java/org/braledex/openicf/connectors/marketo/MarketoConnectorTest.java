/*
 * Runs MarketoConnector's example scripts through a ConnectorFacade against a local MarketoServer
 * that each test starts and stops. Every facade gets the same setup, with client id client, the
 * list IAM Leads and four lead fields; only the secret varies, which lets testConnection show a
 * refused token. The helpers create leads from an email and a last name, and they collect the Uids
 * a search hands back, returning the paged-results cookie through a one-element array.
 */
package org.braledex.openicf.connectors.marketo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.braledex.openicf.stubs.MarketoServer;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the Marketo connector through the framework, with the worked example's scripts, against
 * the Marketo stand-in.
 */
class MarketoConnectorTest {

    private MarketoServer server;
    private ConnectorFacade facade;

    @BeforeEach
    void start() throws Exception {
        // The server is started with port 0, and facade() reads its port back through getPort();
        // client and secret are the credentials it accepts, as testConnection shows.
        server = (MarketoServer) new MarketoServer(0, "client", "secret").start();
        facade = facade("secret");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private ConnectorFacade facade(String secret) {
        MarketoConfiguration config = new MarketoConfiguration();
        config.setInstance("localhost:" + server.getPort());
        config.setClientId("client");
        config.setClientSecret(new GuardedString(secret.toCharArray()));
        config.setListName("IAM Leads");
        config.setLeadFields("email,firstName,lastName,company");
        config.setTestScriptFileName("example/TestScript.groovy");
        config.setCreateScriptFileName("example/CreateScript.groovy");
        config.setUpdateScriptFileName("example/UpdateScript.groovy");
        config.setDeleteScriptFileName("example/DeleteScript.groovy");
        config.setSearchScriptFileName("example/SearchScript.groovy");
        APIConfiguration api = TestHelpers.createTestConfiguration(MarketoConnector.class, config);
        // Puts the framework's filtered results handler in validation mode, so a search filter has
        // to be applied by the search script rather than being left to the framework.
        api.getResultsHandlerConfiguration().setFilteredResultsHandlerInValidationMode(true);
        return ConnectorFacadeFactory.getInstance().newInstance(api);
    }

    private Uid create(String email, String lastName) {
        return facade.create(ObjectClass.ACCOUNT, Set.of(new Name(email), AttributeBuilder.build("lastName", lastName)),
                null);
    }

    /**
     * pageSize and cookie are set only when given; next is a one-element array through which the
     * caller gets the cookie for the following page, or null when there is none.
     */
    private List<String> search(Filter filter, Integer pageSize, String cookie, String[] next) {
        List<String> uids = new ArrayList<>();
        OperationOptionsBuilder options = new OperationOptionsBuilder();
        if (pageSize != null) {
            options.setPageSize(pageSize);
        }
        if (cookie != null) {
            options.setPagedResultsCookie(cookie);
        }
        SearchResult result = facade.search(ObjectClass.ACCOUNT, filter, obj -> uids.add(obj.getUid().getUidValue()),
                options.build());
        // A null SearchResult is read as no further page.
        next[0] = result == null ? null : result.getPagedResultsCookie();
        return uids;
    }

    @Test
    void testConnection() {
        facade.test();
        // the token request is refused
        assertThrows(IllegalStateException.class, () -> facade("wrong").test());
    }

    @Test
    void createdLeadsJoinTheListAndArePagedThrough() {
        create("ada@example.com", "Lovelace");
        create("alan@example.com", "Turing");
        create("grace@example.com", "Hopper");
        String[] next = new String[1];
        // The leads get Uids 1, 2 and 3 in creation order, and a search with no filter returns all
        // three.
        assertEquals(List.of("1", "2", "3"), search(null, null, null, next));
        // With page size 2, the first page holds 1 and 2 and sets next[0]; passing that cookie
        // back gives 3 and a null cookie, which marks the last page.
        assertEquals(List.of("1", "2"), search(null, 2, null, next));
        assertEquals(List.of("3"), search(null, 2, next[0], next));
        assertNull(next[0]);
    }

    @Test
    void updateThenGetById() {
        Uid uid = create("alan@example.com", "Turing");
        facade.update(ObjectClass.ACCOUNT, uid, Set.of(AttributeBuilder.build("company", "Bletchley"),
                AttributeBuilder.build("firstName", "Zoë")), null);
        assertEquals("Bletchley", facade.getObject(ObjectClass.ACCOUNT, uid, null)
                .getAttributeByName("company").getValue().get(0));
        // the tests run with a Latin-1 default charset (pom); the body and the reply are UTF-8
        assertEquals("Zoë", facade.getObject(ObjectClass.ACCOUNT, uid, null)
                .getAttributeByName("firstName").getValue().get(0));
        // An unknown Uid gives null rather than an exception.
        assertNull(facade.getObject(ObjectClass.ACCOUNT, new Uid("99"), null));
        // A second lead with an email that is already in use is refused with a ConnectorException.
        assertThrows(ConnectorException.class, () -> create("alan@example.com", "Again"));
    }

    @Test
    void searchByEmail() {
        create("ada@example.com", "Lovelace");
        Uid alan = create("alan@example.com", "Turing");
        assertEquals(List.of(alan.getUidValue()), search(FilterBuilder.equalTo(AttributeBuilder.build("email",
                "alan@example.com")), null, null, new String[1]));
        // A + in a query string reads as a space unless it is encoded, so this search checks that
        // the email reaches the server intact.
        Uid plus = create("ada+news@example.com", "Lovelace");
        assertEquals(List.of(plus.getUidValue()), search(FilterBuilder.equalTo(AttributeBuilder.build("email",
                "ada+news@example.com")), null, null, new String[1]));
    }

    @Test
    void delete() {
        Uid uid = create("ada@example.com", "Lovelace");
        // After the delete the lead can no longer be read, so getObject returns null.
        facade.delete(ObjectClass.ACCOUNT, uid, null);
        assertNull(facade.getObject(ObjectClass.ACCOUNT, uid, null));
    }
}
