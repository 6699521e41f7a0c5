/*
 * Runs the connector's Groovy scripts against MongoDB by putting driver objects into each script's
 * binding before evaluating it. evaluateScript takes the shared client from the configuration,
 * binds the configured database when one is set, the client as "mongo" and the logger as "log",
 * and calls the evaluator. For create and update operations it also binds a "document" that
 * buildDocument assembles from the operation's attributes using the configuration's conversion
 * settings.
 */
package org.braledex.openicf.connectors.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import groovy.lang.Binding;
import groovy.lang.Closure;

import java.util.Set;

import org.bson.Document;
import org.braledex.openicf.connectors.groovy.OperationType;
import org.braledex.openicf.connectors.groovy.ScriptedConnectorBase;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.spi.Connector;
import org.identityconnectors.framework.spi.ConnectorClass;

@ConnectorClass(displayNameKey = "MongoDB.connector.display",
        configurationClass = MongoDBConfiguration.class,
        messageCatalogPaths = {"org/braledex/openicf/connectors/groovy/Messages",
                "org/braledex/openicf/connectors/mongodb/Messages"})
public class MongoDBConnector extends ScriptedConnectorBase<MongoDBConfiguration> implements Connector {

    private static final Log logger = Log.getLog(MongoDBConnector.class);

    private MongoDBConfiguration configuration;
    private MongoClient mongoClient;
    private MongoDatabase database;

    @Override
    protected Object evaluateScript(final String scriptName,
                                    final Binding arguments,
                                    final Closure<Object> scriptEvaluator)
            throws Exception {
        // Read again on every call; buildDocument reads this field, so it must be set first.
        configuration = getScriptedConfiguration();
        mongoClient = configuration.getMongoClient();

        // With no database configured, the script gets no "database" variable and must open one
        // through "mongo".
        if (configuration.getDatabase() != null) {
            arguments.setVariable("database", mongoClient.getDatabase(configuration.getDatabase()));
        }

        final Document document = buildDocument(arguments);
        // buildDocument returns null for any operation other than create or update, and then no
        // "document" variable is bound.
        if (document != null) {
            arguments.setVariable("document", document);
        }
        arguments.setVariable("mongo", mongoClient);
        arguments.setVariable("log", logger);

        return scriptEvaluator.call(scriptName, arguments);
    }

    private Document buildDocument(final Binding arguments) {
        // Only create and update carry attributes to write, so every other operation gets no
        // document.
        if (arguments.getVariable("operation") != OperationType.CREATE &&
                arguments.getVariable("operation") != OperationType.UPDATE) {
            return null;
        }

        // When an id is bound, it is added to the operation's own attribute set under the
        // configured ICFName (default "name"), so the built document carries the id as an ordinary
        // field.
        if (arguments.getVariable("id") != null) {
            ((Set) arguments.getVariable("attributes")).add(
                    AttributeBuilder.build(configuration.getICFName(), arguments.getVariable("id")));
        }
        final MongoDBUtils.DocumentBuilder dbld = new MongoDBUtils.DocumentBuilder((Set) arguments.getVariable("attributes"));
        // Null values and empty lists are included only when configured; the array and date lists,
        // date format, time zone and ICFName steer how the builder converts each attribute.
        dbld.includeNullValue(configuration.isIncludeNullValue())
                .includeEmptyList(configuration.isIncludeEmptyList())
                .withArrayAttributes(configuration.fetchArrayAttributes())
                .withDateAttributes(configuration.fetchDateAttributes())
                .withDateFormat(configuration.getDateFormat())
                .withTimeZone(configuration.getTimeZone())
                .withICFName(configuration.getICFName());

        return dbld.build();
    }

}
