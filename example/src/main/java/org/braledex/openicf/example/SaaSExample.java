/*
 * Runs one command-line pass against a REST service through the saascommon client: it builds an
 * OAuth configuration with the client-credentials grant from the four arguments, creates one Group
 * record, prints the id the reply gives it, then runs one query and prints the Id and Name of each
 * record found. Group, GroupQueryBuilder and GroupQueryResult each supply the path, body or reply
 * parsing that SaaSClient needs. Both reply parsers go through read, which rejects any status but
 * the expected one. The create has to run before the Group's id is read, since only its
 * handleResponse sets it.
 */
package org.braledex.openicf.example;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.braledex.openicf.misc.saascommon.AbstractSaaSQueryBuilder;
import org.braledex.openicf.misc.saascommon.AbstractSaaSQueryResult;
import org.braledex.openicf.misc.saascommon.AbstractSaaSResource;
import org.braledex.openicf.misc.saascommon.SaaSConfiguration;
import org.braledex.openicf.misc.saascommon.SaaSQuery;
import org.braledex.openicf.misc.saascommon.client.SaaSClient;
import org.braledex.openicf.misc.saascommon.operations.ICFOperations;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.ObjectClass;

/**
 * Does a caller's part with the SaaS connectors' common library (saascommon) against the
 * Salesforce stand-in: an OAuth configuration with the client-credentials grant, one Group record
 * created through {@link SaaSClient#execute} and the Group records listed through
 * {@link SaaSClient#query}:
 * <pre>
 * java -cp example.jar org.braledex.openicf.example.SaaSExample &lt;instanceUrl&gt; &lt;clientId&gt; &lt;clientSecret&gt; &lt;groupName&gt;
 * </pre>
 */
public final class SaaSExample {

    /**
     * Captured when the class loads, before main sends System.out to standard error, so the
     * example's own lines still reach standard output while anything else printed to System.out
     * does not.
     */
    private static final PrintStream OUT = System.out;
    private static final ObjectClass GROUP = new ObjectClass("Group");

    private SaaSExample() {
    }

    public static void main(String[] args) {
        if (args.length < 4) {
            System.err.println("usage: java -cp example.jar " + SaaSExample.class.getName()
                    + " <instanceUrl> <clientId> <clientSecret> <groupName>");
            // Exit status 2 marks wrong usage; status 1 is used for a failure while running.
            System.exit(2);
        }
        System.setOut(System.err);
        SaaSConfiguration configuration = new SaaSConfiguration();
        configuration.setServiceUri(args[0] + "/services/data/v48.0");
        configuration.setTokenEndpoint(args[0] + "/services/oauth2/token");
        configuration.setClientId(args[1]);
        configuration.setClientSecret(new GuardedString(args[2].toCharArray()));
        configuration.setGrantType("client_credentials");
        configuration.setUseBasicAuthForOauthTokenNeg(false);
        try {
            configuration.validate();
            SaaSClient client = new SaaSClient(configuration.getHttpClientInstance(), configuration.getServiceUri());

            Group group = new Group(args[3]);
            // The operation is set before execute; Group.handleResponse then stores the id from
            // the 201 reply, which the next line prints.
            group.setICFOperation(ICFOperations.CREATE);
            client.execute(group);
            OUT.println("created: " + group.getResourceId());

            // build appends ?q= and the form-encoded query, where spaces become + and the comma
            // %2C, so the text reads SELECT+Id%2C+Name+FROM+Group+ORDER+BY+Name.
            SaaSQuery query = new GroupQueryBuilder().addResourcePath("query").build();
            // The result carries the object class, the query and the handler that GroupQueryResult
            // feeds; the handler returns true for each record, so no record stops the listing.
            client.query(query, new GroupQueryResult().setObjectClass(GROUP).setSaaSQuery(query)
                    .setResultsHandler(object -> {
                        OUT.println(object.getUid().getUidValue() + " " + object.getName().getNameValue());
                        return true;
                    }));
        } catch (Throwable e) {
            OUT.println(e.getClass().getName() + ": " + e.getMessage());
            System.exit(1);
        } finally {
            configuration.release();
        }
    }

    /**
     * Reads the JSON body of a reply, failing on any status but the expected one.
     */
    private static JsonNode read(HttpResponse response, int expected) throws IOException {
        // The body is read before the status is checked, so a rejected reply's text ends up in the
        // exception message.
        String body = EntityUtils.toString(response.getEntity());
        if (response.getStatusLine().getStatusCode() != expected) {
            throw new ConnectorException(response.getStatusLine() + ": " + body);
        }
        return SaaSClient.OBJECT_MAPPER.readTree(body);
    }

    /**
     * A Group record with its name; its id is the one the create returns.
     */
    private static final class Group extends AbstractSaaSResource {

        private final String name;

        Group(String name) {
            this.name = name;
        }

        @Override
        public String getResourcePath() {
            // Before the create, getId() is null and the path is /sobjects/Group; with an id such
            // as abc it becomes /sobjects/Group/abc.
            return "/sobjects/Group" + (getId() == null ? "" : "/" + getId());
        }

        @Override
        public String toJson() {
            // valueToTree makes the name a JSON string node, so quotes and backslashes are
            // escaped: the name a"b gives {"Name":"a\"b"}.
            return "{\"Name\":" + SaaSClient.OBJECT_MAPPER.valueToTree(name) + "}";
        }

        @Override
        public Void handleResponse(HttpResponse response) throws IOException {
            setResourceId(read(response, 201).get("id").asText());
            return null;
        }
    }

    /**
     * Asks for the Id and Name of every Group in one SOQL query.
     */
    private static final class GroupQueryBuilder extends AbstractSaaSQueryBuilder {

        @Override
        public SaaSQuery build() {
            // Only the path gets the query text; the retrieve flag, page size, cookie, method and
            // payload pass through from the builder unchanged.
            return new SaaSQuery(getResourcePath() + "?q="
                    + URLEncoder.encode("SELECT Id, Name FROM Group ORDER BY Name", StandardCharsets.UTF_8),
                    isRetrieve(), getPageSize(), getPageCookie(), getMethod(), getPayload());
        }
    }

    /**
     * Hands each record of the query's reply to the results handler as a connector object.
     */
    private static final class GroupQueryResult extends AbstractSaaSQueryResult {

        @Override
        public Void handleResponse(HttpResponse response) throws IOException {
            // Expects status 200 and a records array; each element has to carry Id and Name, which
            // become the Uid and Name of the object handed on.
            for (JsonNode record : read(response, 200).get("records")) {
                getResultsHandler().handle(new ConnectorObjectBuilder().setObjectClass(getObjectClass())
                        .setUid(record.get("Id").asText()).setName(record.get("Name").asText()).build());
            }
            return null;
        }
    }
}
