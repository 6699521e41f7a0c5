package org.braledex.openicf.connectors.groovy;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConfigurationException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.Connector;
import org.identityconnectors.framework.spi.SearchResultsHandler;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;

/**
 * Stand-in for the scripted-connector base of the connectors' maker, written anew from its
 * callers: each operation evaluates the Groovy script file that the configuration names for it,
 * with the operation's arguments bound to the script. Bindings: {@code configuration},
 * {@code operation} (an {@link OperationType}), {@code objectClass}, {@code uid}, {@code id} (the
 * {@code __NAME__} value of a create or an update, else null), {@code attributes} (a copy the
 * script may change), {@code options}, {@code log}, and for a search {@code query} (the
 * framework's filter) and {@code handler}. A create or update script returns the uid (or its
 * text); a search script hands each object to {@code handler} and may return the
 * {@link SearchResult} of a paged search.
 */
public abstract class ScriptedConnectorBase<C extends ScriptedConfiguration> implements Connector, CreateOp,
        UpdateOp, DeleteOp, SearchOp<Filter>, TestOp {

    private static final Log logger = Log.getLog(ScriptedConnectorBase.class);

    private C configuration = null;

    @Override
    @SuppressWarnings("unchecked")
    public void init(Configuration config) {
        this.configuration = (C) config;
    }

    /**
     * Holds nothing to free; the configuration keeps its state until the framework releases it.
     */
    @Override
    public void dispose() {
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    protected C getScriptedConfiguration() {
        return configuration;
    }

    @Override
    public Uid create(ObjectClass objectClass, Set<Attribute> createAttributes, OperationOptions options) {
        return toUid(run(configuration.getCreateScriptFileName(), new Binding(), OperationType.CREATE, objectClass,
                null, createAttributes, options));
    }

    @Override
    public Uid update(ObjectClass objectClass, Uid uid, Set<Attribute> replaceAttributes, OperationOptions options) {
        return toUid(run(configuration.getUpdateScriptFileName(), new Binding(), OperationType.UPDATE, objectClass,
                uid, replaceAttributes, options));
    }

    @Override
    public void delete(ObjectClass objectClass, Uid uid, OperationOptions options) {
        run(configuration.getDeleteScriptFileName(), new Binding(), OperationType.DELETE, objectClass, uid, null,
                options);
    }

    /**
     * The search script gets the framework's filter as it is.
     */
    @Override
    public FilterTranslator<Filter> createFilterTranslator(ObjectClass objectClass, OperationOptions options) {
        return filter -> filter == null ? Collections.<Filter>emptyList() : Collections.singletonList(filter);
    }

    @Override
    public void executeQuery(ObjectClass objectClass, Filter query, ResultsHandler handler, OperationOptions options) {
        Binding arguments = new Binding();
        arguments.setVariable("query", query);
        arguments.setVariable("handler", handler);
        Object result = run(configuration.getSearchScriptFileName(), arguments, OperationType.SEARCH, objectClass,
                null, null, options);
        if (result instanceof SearchResult && handler instanceof SearchResultsHandler) {
            ((SearchResultsHandler) handler).handleResult((SearchResult) result);
        }
    }

    @Override
    public void test() {
        run(configuration.getTestScriptFileName(), new Binding(), OperationType.TEST, null, null, null, null);
    }

    /**
     * Adds the operation's bindings to the arguments and returns them.
     */
    protected Binding createBinding(Binding arguments, OperationType action, ObjectClass objectClass,
            Uid uid, Set<Attribute> attributes, OperationOptions options) {
        Name name = attributes == null ? null : AttributeUtil.getNameFromAttributes(attributes);
        arguments.setVariable("configuration", configuration);
        arguments.setVariable("operation", action);
        arguments.setVariable("objectClass", objectClass);
        arguments.setVariable("uid", uid);
        arguments.setVariable("id", name == null ? null : name.getNameValue());
        arguments.setVariable("attributes", attributes == null ? null : new HashSet<>(attributes));
        arguments.setVariable("options", options);
        arguments.setVariable("log", logger);
        return arguments;
    }

    /**
     * Runs the script through the evaluator, which takes the script's file name and its bindings.
     */
    protected Object evaluateScript(String scriptName, Binding arguments, Closure<Object> scriptEvaluator)
            throws Exception {
        return scriptEvaluator.call(scriptName, arguments);
    }

    private Object run(String scriptName, Binding arguments, OperationType action, ObjectClass objectClass,
            Uid uid, Set<Attribute> attributes, OperationOptions options) {
        if (StringUtil.isBlank(scriptName)) {
            throw new ConfigurationException("No script file is set for " + action);
        }
        Binding binding = createBinding(arguments, action, objectClass, uid, attributes, options);
        // The scripts see the connector's classes and libraries.
        final ClassLoader loader = getClass().getClassLoader();
        try {
            return evaluateScript(scriptName, binding, new Closure<Object>(this) {
                @Override
                public Object call(Object... args) {
                    try {
                        return new GroovyShell(loader, (Binding) args[1])
                                .evaluate(new GroovyCodeSource(new File((String) args[0]), "UTF-8"));
                    } catch (IOException e) {
                        throw ConnectorException.wrap(e);
                    }
                }
            });
        } catch (Exception e) {
            throw ConnectorException.wrap(e);
        }
    }

    private static Uid toUid(Object result) {
        return result == null || result instanceof Uid ? (Uid) result : new Uid(result.toString());
    }
}
