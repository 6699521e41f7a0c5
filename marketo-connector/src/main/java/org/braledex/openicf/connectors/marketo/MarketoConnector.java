package org.braledex.openicf.connectors.marketo;

import groovy.lang.Binding;

import java.util.Set;

import org.braledex.openicf.connectors.groovy.OperationType;
import org.braledex.openicf.connectors.groovy.ScriptedConnectorBase;
import org.braledex.openicf.connectors.marketo.client.MarketoClient;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.Connector;
import org.identityconnectors.framework.spi.ConnectorClass;

/**
 * Extends the abstract {@link ScriptedConnectorBase} class to create a
 * Connector that communicates with Marketo via it's HTTPS REST API.
 */
@ConnectorClass(displayNameKey = "marketo.connector.display",
        configurationClass = MarketoConfiguration.class,
        messageCatalogPaths = { "org/braledex/openicf/connectors/groovy/Messages",
                "org/braledex/openicf/connectors/marketo/Messages" })
public class MarketoConnector extends ScriptedConnectorBase<MarketoConfiguration> implements
        Connector {

    /** Setup logging for the {@link MarketoConnector}. */
    private static final Log logger = Log.getLog(MarketoConnector.class);

    /** Binding variable used to customize Marketo mappings and extend the connector */
    public static final String CUSTOMIZED_CONNECTION = "customizedConnection";

    // Only delegates, so all configuration setup happens in the base class.
    @Override
    public void init(Configuration config) {
        super.init(config);
    }

    @Override
    /**
     * Setup the calling class to invoke this method to dispose of any Connector
     * resources that may need to be cleaned up.
     */
    public void dispose() {
        // The base class is disposed first, and then the configuration's own resources are
        // released.
        super.dispose();
        // The configuration can be null if the connector is disposed before it was ever
        // configured.
        if (null != getScriptedConfiguration()) {
            getScriptedConfiguration().release();
        }
    }

    @Override
    /**
     * Creates a Groovy {@link Binding} that will contain the arguments and the
     * configuration of a {@link ScriptedConnector}.
     * 
     * @param arguments The input arguments.
     * @param action The {@link OperationType} that is invoked.
     * @param objectClass The input ObjectClass.
     * @param uid The uid attribute used to identify an object.
     * @param attributes The set of attributes that is used for the {@link AttributeInfo}.
     * @option options The {@link OperationOptions} that are additional options
     * that may be used while processing of the operation.
     * @return The populated {@link Binding} that is used to pass through the
     * bindings to the script context.
     */
    protected Binding createBinding(Binding arguments, OperationType action, ObjectClass objectClass,
            Uid uid, Set<Attribute> attributes, OperationOptions options) {
        // Create base bindings using parent ScriptedConnectorBase
        Binding binding =
                super.createBinding(arguments, action, objectClass, uid, attributes, options);

        // Get our MarketoClient and expose it, plain and decorated, to the scripts
        MarketoClient client = getScriptedConfiguration().getHttpClient();
        // These are set after the base bindings, so they win over any base variable with the same
        // name.
        binding.setVariable("connection", client);
        // Scripts get the same client twice: "connection" is the plain client, and this name is
        // the configuration's decorated wrapper of it.
        binding.setVariable(CUSTOMIZED_CONNECTION, getScriptedConfiguration().getDecoratedObject(client));
        return binding;
    }
}
