/*
 * Runs MongoDBConnector's example scripts through a ConnectorFacade against a local MongoDBServer
 * started for each test, with database directory, hired as a date attribute and groups as an array
 * attribute. The configuration stays in a field, so a test can change it and build a second facade
 * from it. stored reads documents straight through the MongoDB driver, which checks what the
 * connector actually wrote without going through its own read path. Teardown disposes the
 * framework's facades before it stops the server.
 */
package org.braledex.openicf.connectors.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.braledex.openicf.stubs.MongoDBServer;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.SortKey;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the MongoDB connector through the framework against the MongoDB stand-in, with the
 * worked example's scripts.
 */
class MongoDBConnectorTest {

    private MongoDBServer server;
    private MongoDBConfiguration config;
    private ConnectorFacade facade;

    @BeforeEach
    void start() {
        // Started with port 0; the configuration takes the port the server reports.
        server = new MongoDBServer(0).start();
        config = new MongoDBConfiguration();
        config.setPort(server.getPort());
        config.setSslEnabled(false);
        config.setDatabase("directory");
        config.setDateAttributes(new String[] {"hired"});
        config.setArrayAttributes(new String[] {"groups"});
        config.setTestScriptFileName("example/TestScript.groovy");
        config.setCreateScriptFileName("example/CreateScript.groovy");
        config.setUpdateScriptFileName("example/UpdateScript.groovy");
        config.setDeleteScriptFileName("example/DeleteScript.groovy");
        config.setSearchScriptFileName("example/SearchScript.groovy");
        facade = facade();
    }

    @AfterEach
    void stop() {
        // Facades and their connectors are disposed before the server stops, so none built in this
        // test carries over into the next.
        ConnectorFacadeFactory.getInstance().dispose();
        server.stop();
    }

    /**
     * Built from the current config, so a setting changed after start() takes effect only in a
     * facade made afterwards.
     */
    private ConnectorFacade facade() {
        APIConfiguration api = TestHelpers.createTestConfiguration(MongoDBConnector.class, config);
        api.getResultsHandlerConfiguration().setFilteredResultsHandlerInValidationMode(true);
        return ConnectorFacadeFactory.getInstance().newInstance(api);
    }

    private Uid create(String name, String mail, String hired) {
        return facade.create(ObjectClass.ACCOUNT, Set.of(new Name(name), AttributeBuilder.build("mail", mail),
                AttributeBuilder.build("hired", hired), AttributeBuilder.build("groups", "staff")), null);
    }

    /**
     * Looks the document up by its name field in the collection named after
     * ObjectClass.ACCOUNT_NAME, using a separate client that try-with-resources closes.
     */
    private Document stored(String name) {
        try (MongoClient client = new MongoClient("localhost", server.getPort())) {
            return client.getDatabase("directory").getCollection(ObjectClass.ACCOUNT_NAME)
                    .find(Filters.eq("name", name)).first();
        }
    }

    @Test
    void test() {
        facade.test();
        // With a connection URI set, port 1 does not make the test fail, so the URI is what the
        // connector connects with.
        config.setConnectionURI("mongodb://localhost:" + server.getPort());
        config.setPort(1);
        facade().test();
    }

    @Test
    void createConvertsDatesAndArrays() {
        Uid uid = create("alice", "alice@example.org", "2026-01-05T09:00:00Z");
        create("albert", "albert@example.org", "not a date");

        Document alice = stored("alice");
        // The Uid is the hex form of the stored ObjectId.
        assertEquals(uid.getUidValue(), alice.getObjectId("_id").toHexString());
        // The ISO instant is stored as a BSON date that holds the same epoch milliseconds.
        assertEquals(new Date(1767603600000L), alice.get("hired"));
        // groups is an array attribute, so even a single value is stored as a list.
        assertEquals(List.of("staff"), alice.get("groups"));
        // A hired value that does not parse as a date is stored as an empty list.
        assertEquals(List.of(), stored("albert").get("hired"));
        // Without array attributes a single value is stored as a scalar.
        assertEquals("a", new MongoDBUtils.DocumentBuilder(Set.of(AttributeBuilder.build("mail", "a")))
                .build().get("mail"));
    }

    @Test
    void updateAndGet() {
        Uid uid = create("alice", "alice@example.org", "2026-01-05T09:00:00Z");
        // update returns the same Uid it was given.
        assertEquals(uid, facade.update(ObjectClass.ACCOUNT, uid,
                Set.of(AttributeBuilder.build("mail", "al@example.org")), null));

        ConnectorObject alice = facade.getObject(ObjectClass.ACCOUNT, uid, null);
        assertEquals("alice", alice.getName().getNameValue());
        assertEquals(List.of("al@example.org"), alice.getAttributeByName("mail").getValue());
        // The stored date comes back in the ISO form it was created with.
        assertEquals(List.of("2026-01-05T09:00:00Z"), alice.getAttributeByName("hired").getValue());
        // A date attribute set to null clears the date.
        config.setIncludeNullValue(true);
        // A new facade is needed for includeNullValue to apply; the next two checks show the key
        // kept with a null value.
        facade().update(ObjectClass.ACCOUNT, uid, Set.of(AttributeBuilder.build("hired", (Object) null)), null);
        assertTrue(stored("alice").containsKey("hired"));
        assertNull(stored("alice").get("hired"));
        assertThrows(UnknownUidException.class, () -> facade.update(ObjectClass.ACCOUNT,
                new Uid("000000000000000000000000"), Set.of(AttributeBuilder.build("mail", "x")), null));
    }

    @Test
    void searchByEqualityAndPagedStartsWith() {
        create("alice", "alice@example.org", "2026-01-05T09:00:00Z");
        Uid albert = create("albert", "albert@example.org", "2025-03-01T08:30:00Z");
        create("bob", "bob@example.org", "2024-07-01T08:30:00Z");

        List<ConnectorObject> found = new ArrayList<>();
        facade.search(ObjectClass.ACCOUNT, FilterBuilder.equalTo(AttributeBuilder.build("mail", "albert@example.org")),
                found::add, null);
        // Equality on mail finds albert only, not alice.
        assertEquals(List.of(albert), found.stream().map(ConnectorObject::getUid).toList());

        List<String> names = new ArrayList<>();
        List<String> cookies = new ArrayList<>();
        // Sorted by name in descending order, one entry per page: alice comes before albert
        // because at the third letter i comes after b.
        OperationOptionsBuilder paged = new OperationOptionsBuilder().setPageSize(1)
                .setSortKeys(new SortKey("name", false));
        SearchResult result = null;
        // Each pass hands back the previous page's cookie until a page returns none.
        do {
            if (result != null) {
                paged.setPagedResultsCookie(result.getPagedResultsCookie());
            }
            result = facade.search(ObjectClass.ACCOUNT, FilterBuilder.startsWith(new Name("al")),
                    o -> names.add(o.getName().getNameValue()), paged.build());
            cookies.add(result.getPagedResultsCookie());
        } while (result.getPagedResultsCookie() != null);
        assertEquals(List.of("alice", "albert"), names);
        // Cookies 1 and 2 follow the two full pages; the third search adds no name and returns a
        // null cookie, which ends the loop.
        assertEquals(Arrays.asList("1", "2", null), cookies);
        // The prefix is matched as written, not as a regular expression.
        found.clear();
        // Read as a regular expression, al. would match both alice and albert; matched as written,
        // it finds nothing.
        facade.search(ObjectClass.ACCOUNT, FilterBuilder.startsWith(new Name("al.")), found::add, null);
        assertEquals(List.of(), found);

        // An equality filter on Name is refused, and the message begins with Name.NAME.
        ConnectorException e = assertThrows(ConnectorException.class, () -> facade.search(ObjectClass.ACCOUNT,
                FilterBuilder.equalTo(new Name("alice")), o -> true, null));
        assertTrue(e.getMessage().startsWith(Name.NAME));
    }

    @Test
    void delete() {
        Uid uid = create("alice", "alice@example.org", "2026-01-05T09:00:00Z");
        facade.delete(ObjectClass.ACCOUNT, uid, null);
        assertNull(facade.getObject(ObjectClass.ACCOUNT, uid, null));
        // A second delete of the same Uid fails with UnknownUidException.
        assertThrows(UnknownUidException.class, () -> facade.delete(ObjectClass.ACCOUNT, uid, null));
    }
}
