/*
 * Exposes a Salesforce org through the identity connector framework. Create, update, delete,
 * filter and query callbacks each pick an operator by object class and delegate to it, while
 * schema, test and sync call the REST API directly through a SalesforceClient. The configuration
 * given to init is shared state: it supplies the instance URL and API version for every URL built
 * here, caches SObject describes per type, and stores the last covered sync date that
 * getLatestSyncToken hands out. init must run before any other callback, because every path reads
 * that configuration. Sync reads a bounded time window of updated ids, fetches each record, then
 * reports deleted ids, and finally returns a new token.
 */
package org.braledex.openicf.connectors.salesforce;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openicf.connectors.salesforce.client.SalesforceClient;
import org.braledex.openicf.connectors.salesforce.resource.SFieldDescribe;
import org.braledex.openicf.connectors.salesforce.resource.SObjectDescribe;
import org.braledex.openicf.connectors.salesforce.resource.SalesforceResource;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.script.ScriptExecutor;
import org.identityconnectors.common.script.ScriptExecutorFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeInfoBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfo;
import org.identityconnectors.framework.common.objects.ObjectClassInfoBuilder;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SchemaBuilder;
import org.identityconnectors.framework.common.objects.ScriptContext;
import org.identityconnectors.framework.common.objects.SyncDelta;
import org.identityconnectors.framework.common.objects.SyncDeltaBuilder;
import org.identityconnectors.framework.common.objects.SyncDeltaType;
import org.identityconnectors.framework.common.objects.SyncResultsHandler;
import org.identityconnectors.framework.common.objects.SyncToken;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.Connector;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.SyncTokenResultsHandler;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.SchemaOp;
import org.identityconnectors.framework.spi.operations.ScriptOnConnectorOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.SyncOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateAttributeValuesOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;

/**
 * Main implementation of the Salesforce Connector
 *
 */
@ConnectorClass(displayNameKey = "Salesforce.connector.display",
                configurationClass = SalesforceConfiguration.class)
public class SalesforceConnector implements Connector, TestOp, CreateOp, UpdateOp,
        SearchOp<Filter>, DeleteOp, ScriptOnConnectorOp, SchemaOp, SyncOp,
        UpdateAttributeValuesOp {

    /**
     * Setup logging for the {@link SalesforceConnector}.
     */
    private static final Log logger = Log.getLog(SalesforceConnector.class);

    /**
     * Object mapper
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Place holder for the {@link Configuration} passed into the ConnectorClass
     * when it's building.
     */
    private SalesforceConfiguration configuration;

    /**
     * Key of the latest covered date in a range response
     */
    private static final String latestDateCovered = "latestDateCovered";

    /**
     * Gets the Configuration context for this connector.
     */
    public Configuration getConfiguration() {
        return this.configuration;
    }

    /**
     * Callback method to receive the {@link Configuration}.
     *
     * @see org.identityconnectors.framework.spi.Connector#init(org.identityconnectors.framework.spi.Configuration)
     */
    public void init(final Configuration configuration) {
        // The framework must pass a SalesforceConfiguration here; any other Configuration class
        // fails this cast with a ClassCastException.
        this.configuration = (SalesforceConfiguration) configuration;
    }

    /**
     * Disposes of the {@link SalesforceConnector}'s resources.
     *
     * @see org.identityconnectors.framework.spi.Connector#dispose()
     */
    public void dispose() {
        // After dispose, methods that read configuration fields, such as schema, sync and the URL
        // builders, throw NullPointerException until init runs again.
        configuration = null;
    }

    /**
     * Generic helper to calculate which SalesforceOperator should be used for a request
     *
     * @param objectClass
     * @return
     */
    private GenericSalesforceOps getOperator(ObjectClass objectClass){
        // A new operator is built on every call, so no operator instance is reused between
        // callbacks. Matching uses ObjectClass equality, and any class other than the user and
        // feature-license classes falls through to the generic operator.
        if (objectClass.equals(UserSalesforceOps.OBJECT_CLASS))
            return new UserSalesforceOps(this, configuration);
        else if (objectClass.equals(FeatureLicenseSalesforceOps.OBJECT_CLASS))
            return new FeatureLicenseSalesforceOps(this, configuration);
        return new GenericSalesforceOps(this, configuration);
    }

    /**
     * Callback for the create operation
     */
    public Uid create(final ObjectClass objectClass, final Set<Attribute> createAttributes, final OperationOptions options) {
        return this.getOperator(objectClass).create(objectClass, createAttributes, options);
    }

    /**
     * Callback for the update operation
     */
    public Uid update(final ObjectClass objectClass, final Uid uid, final Set<Attribute> replaceAttributes,
                      final OperationOptions options) {

        return this.getOperator (objectClass).update(objectClass, uid, replaceAttributes, options);
    }

    /**
     * Callback for add attribute values operation
     */
    public Uid addAttributeValues(final ObjectClass objectClass, final Uid uid, final Set<Attribute> valuesToAdd,
                                  final OperationOptions options) {
        // This throws for every input, whether the attribute is single- or multi-valued.
        throw new UnsupportedOperationException("Patch add on a MULTIVALUED attribute is not supported");
    }

    /**
     * Callback for remove attribute values operation
     */
    public Uid removeAttributeValues(final ObjectClass objectClass, final Uid uid, final Set<Attribute> valuesToRemove,
                                     final OperationOptions options) {

        // Each attribute to remove becomes a replace of that attribute with one empty string, and
        // the whole set then goes through update, so operator selection works as it does for a
        // normal update.
        final Set<Attribute> updateAttributes = new HashSet<Attribute> ();
        for (Attribute attr : valuesToRemove){
            // Example: removing ["a"] from attribute X turns into replacing X with [""], while
            // removing ["a","b"] in one call throws before any update is sent.
            if (attr.getValue().size() > 1)
                throw new UnsupportedOperationException("Patch remove on a MULTIVALUED attribute is not supported");
            // Removing a single value clears the attribute
            updateAttributes.add(AttributeBuilder.build(attr.getName(), new Object[]{""}));
        }
        return this.update(objectClass, uid, updateAttributes, options);
    }
    
    /**
     * Callback for delete operation
     */
    public void delete(final ObjectClass objectClass, final Uid uid, final OperationOptions options) {
        getOperator(objectClass).delete(objectClass, uid, options);
    }

    /**
     * Creates a FilterTranslator that translates filters specific to the
     * connector.
     */
    public FilterTranslator<Filter> createFilterTranslator(ObjectClass objectClass, OperationOptions options) {
        return this.getOperator(objectClass).createFilterTranslator(objectClass, options);
    }

    /**
     * Looks up objects specified by the Filter.
     */
    @Override
    public void executeQuery(ObjectClass objectClass, Filter query, ResultsHandler handler, OperationOptions options) {
        getOperator(objectClass).executeQuery(objectClass, query, handler, options);
    }

    /* (non-Javadoc)
     * @see org.identityconnectors.framework.spi.operations.ScriptOnConnectorOp#runScriptOnConnector(org.identityconnectors.framework.common.objects.ScriptContext, org.identityconnectors.framework.common.objects.OperationOptions)
     */
    @Override
    public Object runScriptOnConnector(final ScriptContext request, final OperationOptions options) {
        // The factory is chosen by the request's script language, and the executor uses the
        // connector's own class loader so that scripts can see the connector's classes.
        ScriptExecutorFactory factory = ScriptExecutorFactory.newInstance(request.getScriptLanguage());
        ScriptExecutor executor = factory.newScriptExecutor(this.getClass().getClassLoader(), request
                .getScriptText(), true);

        final Set<Map.Entry<String, Object>> scriptArguments = request.getScriptArguments().entrySet();
        // Arguments are copied into a fresh map so that adding the connector binding does not
        // change the request's own argument map.
        final Map<String, Object> bindings = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : scriptArguments){
            bindings.put(entry.getKey(), entry.getValue());
        }
        // The connector is bound after the arguments are copied, so it overrides any script
        // argument that is also named "connector".
        bindings.put("connector", this);
        try {
            return executor.execute(bindings);
        } catch (Exception e) {
            // Any failure raised while the script runs reaches the caller as a ConnectorException.
            throw ConnectorException.wrap(e);
        }
    }

    /**
     * Returns the schema from the Salesforce instance
     */
    @Override
    public Schema schema() {
        final String[] supportedTypes = configuration.getSupportedObjectTypes();
        // An empty list of supported types is rejected before any describe request is made.
        if(supportedTypes.length == 0) {
            throw new ConnectorException("No object types provided to create schema.");
        }
        final SchemaBuilder builder = new SchemaBuilder(SalesforceConnector.class);
        for (final String objectType : supportedTypes) {
            // Each type's describe comes from the configuration cache or from one REST call. The
            // object class is then registered for search, create, update and delete only.
            final SObjectDescribe sObjectDescribe = getSObjectDescribe(objectType);
            builder.defineObjectClass(getObjectClassInfo(sObjectDescribe), SearchOp.class, CreateOp.class, UpdateOp.class, DeleteOp.class);
        }
        return builder.build();
    }

    /**
     * Tests the Connector. It will throw an exception on failure
     */
    @Override
    public void test() {
        try {
            // A single GET on the versioned base URL is the whole check. A blank instance URL also
            // fails inside the try block, so it too is rewrapped with the test-connection message.
            // Exceptions of other types pass through unchanged.
            SalesforceClient client = new SalesforceClient(configuration);
            client.get(getBaseInvocationUrl());
        } catch (ConnectorException e) {
            throw new ConnectorException("Exception during test connection", e);
        }
    }

    /* (non-Javadoc)
     * @see org.identityconnectors.framework.spi.operations.SyncOp#sync(org.identityconnectors.framework.common.objects.ObjectClass, org.identityconnectors.framework.common.objects.SyncToken, org.identityconnectors.framework.common.objects.SyncResultsHandler, org.identityconnectors.framework.common.objects.OperationOptions)
     */
    @Override
    public void sync(final ObjectClass objectClass, final SyncToken syncToken, final SyncResultsHandler handler, final OperationOptions operationOptions) {
        SalesforceClient client = new SalesforceClient(configuration);
        // The current time is truncated to whole seconds in UTC, so all window bounds are whole
        // epoch seconds.
        Instant now = Instant.now ().atOffset (ZoneOffset.UTC)
                .with (ChronoField.MILLI_OF_SECOND, 0)
                .toInstant ();
        // The window's lower limit is 30 days minus one minute before now.
        Instant thirtyDaysAgo = now.minus (30, ChronoUnit.DAYS).plus(1, ChronoUnit.MINUTES);
        // The token value must be an Integer holding epoch seconds, because casting the Object to
        // int unboxes it.
        int start = (int) syncToken.getValue();
        // Example: a token of 0 lies before the limit, so start moves up to now minus 30 days plus
        // 60 seconds. A token from a few minutes ago is kept as it is.
        if (Instant.ofEpochSecond (start).isBefore (thirtyDaysAgo)) {
            // Limit the range start to the last 30 days
            start = (int) (thirtyDaysAgo.toEpochMilli () / 1000);
        }
        String startString = Instant.ofEpochSecond (start).toString ();
        // End comes from a second clock read, truncated the same way, so it can be one second
        // later than now.
        int end = (int) Instant.now ().atOffset (ZoneOffset.UTC)
                .with (ChronoField.MILLI_OF_SECOND, 0)
                .toEpochSecond ();
        String endString = Instant.ofEpochSecond (end).toString ();

        // Bail out if we haven't passed a minute yet - AKA more than 60 secs between start and end
        if (end - start <= 60)
            return;

        // Execution reaches this point only when the window spans more than 60 seconds. For
        // example, start 1000 and end 1061 pass, but end 1060 returns without any request.
        logger.ok("Fetching updated Salesforce {0} resources in range {1} - {2}", objectClass.getObjectClassValue(), startString, endString);
        // The updated-range response supplies both the list of changed ids and the latest date the
        // server covered.
        Map<String, Object> updated = client.get(getSObjectRangeUrl(objectClass.getObjectClassValue(), "updated", startString, endString));
        // Skip the run when the latest covered date has not moved past the current token
        int latestDateCoveredEpoch = getLatestDate (updated);
        // The comparison is against the incoming token value, not the clamped start. When they
        // match, nothing is delivered, even if ids were returned.
        if (latestDateCoveredEpoch == (int) syncToken.getValue ())
            // We're up to date - exit
            return;
        // The value -1 means no delta has been delivered yet. It stays -1 when both the updated
        // and deleted lists are empty.
        int syncedUpTo = -1;
        // Every delta in this run carries the same token, the server's latest covered date, rather
        // than a time for each record.
        SyncToken newToken = new SyncToken(latestDateCoveredEpoch);

        @SuppressWarnings("unchecked") List<String> updatedIds = (List<String>) updated.get("ids");
        for (String id : updatedIds) {
            // When the handler returns false, the whole sync stops here, before deletions are
            // fetched and before any token is saved.
            if (!handleOneSyncUpdateResult(client, objectClass, id, handler, newToken)) {
                // Ok, we're not processing anymore - just leave
                return;
            }
            // This is set to the same value after each delivered record, so it only records that
            // at least one delta went out.
            syncedUpTo = latestDateCoveredEpoch;
        }

        logger.ok("Fetching deleted Salesforce {0} resources in range {1} - {2}", objectClass.getObjectClassValue(), startString, endString);
        // Deletions are read over the same start and end window as the updates.
        Map<String, Object> deleted = client.get(getSObjectRangeUrl(objectClass.getObjectClassValue(), "deleted", startString, endString));

        @SuppressWarnings("unchecked") List<Map<String, Object>> deletedRecords = (List<Map<String, Object>>) deleted.get("deletedRecords");
        for (Map<String, Object> deletedRecord : deletedRecords) {
            // Each deleted record contributes only its id, which must be present in the entry.
            if (!handleOneSyncDeleteResult(objectClass, deletedRecord.get("id").toString(), handler, newToken)) {
                // Ok, we're not processing anymore - just leave
                return;
            }
            syncedUpTo = latestDateCoveredEpoch;
        }

        // The token is stored and reported only when at least one delta was delivered. Otherwise
        // the stored date is unchanged and the next run rebuilds its window from the caller's
        // token. The handler must also implement SyncTokenResultsHandler for this cast to succeed.
        if (syncedUpTo != -1) {
            configuration.setLastLatestDateCovered(syncedUpTo);
            ((SyncTokenResultsHandler) handler).handleResult(new SyncToken(syncedUpTo));
        }

        logger.ok("Salesforce {0} resources synced", objectClass.getObjectClassValue());
    }

    /**
     * Fetches the full record by id, converts the JSON map into a SalesforceResource with Jackson,
     * and wraps it as a create-or-update delta. It returns the handler's flag for whether to
     * continue.
     */
    private boolean handleOneSyncUpdateResult (SalesforceClient client, ObjectClass objectClass, String id, SyncResultsHandler handler, SyncToken newToken) {
        Map<String, Object> object = client.get (getSObjectInvocationUrl (objectClass.getObjectClassValue (), id));
        // The anonymous TypeReference subclass carries the target type for Jackson's conversion.
        SalesforceResource resource = OBJECT_MAPPER.convertValue (object, new TypeReference<SalesforceResource> () {
            // Noop
        });
        SyncDelta syncDelta = new SyncDeltaBuilder ()
                .setObjectClass (objectClass)
                .setDeltaType (SyncDeltaType.CREATE_OR_UPDATE)
                .setObject (resource.toConnectorObject (objectClass))
                .setToken (newToken)
                .build ();
        return handler.handle (syncDelta);
    }

    /**
     * A deleted record is no longer available, so its delta carries an object whose Uid and Name
     * are both the id, with no other attributes.
     */
    private boolean handleOneSyncDeleteResult (ObjectClass objectClass, String id, SyncResultsHandler handler, SyncToken newToken) {
        SyncDelta syncDelta = new SyncDeltaBuilder ()
                .setObjectClass (objectClass)
                .setDeltaType (SyncDeltaType.DELETE)
                .setObject (new ConnectorObjectBuilder ().setObjectClass (objectClass).setUid (id).setName (id).build ())
                .setToken (newToken)
                .build ();
        return handler.handle (syncDelta);
    }

    /* (non-Javadoc)
     * @see org.identityconnectors.framework.spi.operations.SyncOp#getLatestSyncToken(org.identityconnectors.framework.common.objects.ObjectClass)
     */
    @Override
    public SyncToken getLatestSyncToken(final ObjectClass objectClass) {
        // The stored date lives in the shared configuration, so every object class receives the
        // same token.
        return new SyncToken (configuration.getLastLatestDateCovered ());
    }

    /**
     * Cache lookup with a re-check under a lock on the schema map. Two callers that race on the
     * same uncached type therefore make only one describe call between them.
     */
    SObjectDescribe getSObjectDescribe(final String type) {
        SObjectDescribe describe = configuration.getSchemas().get(type);
        if (describe != null)
            return describe;
        synchronized (configuration.getSchemas()){
            // Check again now that the lock is held
            describe = configuration.getSchemas().get(type);
            if (describe != null)
                return describe;
            SalesforceClient client = new SalesforceClient(configuration);
            // Feature licenses use a fixed resource definition instead of a describe call
            Map<String, Object> resource = type.equalsIgnoreCase(FeatureLicenseSalesforceOps.OBJECT_CLASS.getObjectClassValue())
                    ? FeatureLicenseSalesforceOps.resourceDefinition
                            : client.get(this.getSObjectInvocationUrl(type, "describe"));
            SObjectDescribe localDescribe = SObjectDescribe.newInstance(resource);
            // A null describe throws, and nothing is cached, so a later call for the same type
            // tries again.
            if (localDescribe == null) {
                throw new UnsupportedOperationException("Metadata not found for type " + type);
            }
            configuration.getSchemas().put(type, localDescribe);
            return localDescribe;
        }
    }

    private String getBaseInvocationUrl() {
        // Example: an instance URL without a trailing slash and version 52.0 gives the instance
        // URL, then "/services/data/v52.0". A URL that already ends in a slash does not gain a
        // second one.
        if(StringUtil.isBlank(this.configuration.getInstanceUrl())) {
            throw new ConnectorException("The configuration instance url needs to be defined");
        }
        final String instanceUrl = this.configuration.getInstanceUrl();
        final StringBuilder stringBuilder = new StringBuilder(instanceUrl);
        if (!instanceUrl.endsWith("/")) {
            stringBuilder.append("/");
        }
        stringBuilder.append("services/data/").append(getVersion());
        return  stringBuilder.toString();
    }

    String getSObjectInvocationUrl(final String type, final String id) {
        final StringBuilder sb = new StringBuilder(getBaseInvocationUrl());
        sb.append("/sobjects");
        // A null type yields the bare sobjects URL, and in that case the id is ignored even if it
        // is given.
        if(type != null) {
            sb.append('/').append(type);
            if(id != null) {
                sb.append('/').append(id);
            }
        }
        return sb.toString();
    }

    /**
     * Builds sobjects/{type}/{operation}?start=...&end=... with both bounds URL-encoded, so the
     * colons in an ISO instant become %3A. The end bound is added only when a start is present.
     */
    private String getSObjectRangeUrl(final String type, final String operation, final String start, final String end) {
        final StringBuilder sb = new StringBuilder(getBaseInvocationUrl());
        sb.append("/sobjects");
        if(type != null) {
            sb.append('/').append(type).append('/').append(operation);
            if (start != null) {
                try {
                    // The "?start=" prefix is appended before encoding, so if encoding fails the
                    // parameter stays in the URL with no value and only an error is logged.
                    sb.append ("?start=").append (URLEncoder.encode (start, "UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    logger.error ("Unable to URL encode range start: {0}", start);
                }
                if (end != null) {
                    try {
                        sb.append("&end=").append (URLEncoder.encode (end, "UTF-8"));
                    } catch (UnsupportedEncodingException uee) {
                        logger.error ("Unable to URL encode range end: {0}", end);
                    }
                }
            }
        }
        return sb.toString();
    }

    String getQueryInvocationUrl() {
        // Appends "/query" to the versioned base URL, giving services/data/v{version}/query.
        return new StringBuilder(this.getBaseInvocationUrl()).append("/query").toString();
    }
    private String getVersion() {
        // The Double is printed with Java's default conversion, so version 52.0 becomes "v52.0",
        // not "v52".
        return new StringBuilder("v").append(this.getAPIVersion()).toString();
    }

    public Double getAPIVersion() {
        return configuration.getVersion();
    }
    /**
     * Attributes are added in the order the describe lists its fields. Address fields are typed as
     * Map, and boolean fields as Boolean but never marked required. Every other field keeps the
     * builder's default type.
     */
    private ObjectClassInfo getObjectClassInfo(final SObjectDescribe sObjectDescribe) {
        final ObjectClassInfoBuilder builder = new ObjectClassInfoBuilder();
        builder.setType(sObjectDescribe.getName());
        for (int i = 0; i < sObjectDescribe.getFields().size(); i++) {
            final SFieldDescribe field = sObjectDescribe.getFields().get(i);
              AttributeInfoBuilder attributeInfoBuilder;
              final String fieldType = field.getType();
              switch (fieldType) {
                    case "address":
                        // Deal with this as a map for now
                        attributeInfoBuilder = AttributeInfoBuilder.define(field.getName()).setRequired(field.isCreateable() && !field.isNillable() && !field.isDefaultedOnCreate()).setType(Map.class);
                        break;
                    case "boolean":
                        attributeInfoBuilder = AttributeInfoBuilder.define(field.getName()).setType(Boolean.class);
                        break;
                    default:
                        // A field is required only when it is createable, not nillable and not
                        // defaulted on create. A createable non-nillable field that has a default
                        // is therefore optional.
                        attributeInfoBuilder = AttributeInfoBuilder.define(field.getName()).setRequired(field.isCreateable() && !field.isNillable() && !field.isDefaultedOnCreate());
                        break;
                }
                builder.addAttributeInfo(attributeInfoBuilder.build());
        }
        return builder.build();
    }

    Set<String> getFeatureLicenseList() {
        // Duplicate license names in the configuration collapse into one entry of the set.
        return Arrays.stream(configuration.getSupportedFeatureLicenses()).collect(Collectors.toSet());
    }
    
    /**
     * Helper - parses the latest covered date of a range response into epoch seconds
     * @param object
     */
    private static int getLatestDate (Map<String, Object> object) {
        // The pattern expects milliseconds and a numeric offset without a colon, such as
        // "T10:00:00.000+0000".
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // The offset is applied before converting to epoch seconds, and the result is narrowed to
        // int. A response without the latestDateCovered key fails with a NullPointerException.
        return (int) OffsetDateTime.parse(object.get(latestDateCovered).toString(), dtf).toEpochSecond();
    }
}
