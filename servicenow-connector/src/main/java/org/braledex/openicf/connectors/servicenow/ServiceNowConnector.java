/*
 * Exposes ServiceNow table records to the identity connector framework by turning create, update,
 * delete, search, sync, schema and test calls into REST requests made through the client held by
 * the configuration. Records travel as JSON: attributesToJson builds request bodies from framework
 * attributes, and jsonToAttributes and jsonToConnectorObject turn responses back, with sys_id
 * serving as both Uid and Name. Reference attributes such as role or group assignments are not
 * columns of the base record but rows of a separate table. Create and update therefore write or
 * reconcile those rows after the base record, and searches read them back through queryAssigned,
 * which pages through executeQuery itself. init must run before any operation because every method
 * reads the configuration field, and the schema is built once and cached until dispose clears both
 * fields.
 */
package org.braledex.openicf.connectors.servicenow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.braledex.openicf.connectors.servicenow.client.ServiceNowTables;
import org.identityconnectors.common.CollectionUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeInfoBuilder;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.AttributesAccessor;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfoBuilder;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SchemaBuilder;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.SyncDeltaBuilder;
import org.identityconnectors.framework.common.objects.SyncDeltaType;
import org.identityconnectors.framework.common.objects.SyncResultsHandler;
import org.identityconnectors.framework.common.objects.SyncToken;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.PoolableConnector;
import org.identityconnectors.framework.spi.SearchResultsHandler;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.SchemaOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.SyncOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main implementation of the ServiceNow Connector.
 */
@ConnectorClass(displayNameKey = "servicenow.connector.display",
        configurationClass = ServiceNowConfiguration.class)
public class ServiceNowConnector implements PoolableConnector, CreateOp, DeleteOp, SchemaOp,
        SearchOp<Filter>, TestOp, SyncOp, UpdateOp {

    /**
     * Used only to warn about failed writes of reference rows in create and update; those failures
     * are logged here instead of being thrown to the caller.
     */
    private static final Log logger = Log.getLog(ServiceNowConnector.class);

    /**
     * Page size for each executeQuery call made by queryAssigned. A full page of 1000 rows yields
     * a cookie and another request, so an object with 2500 assignments takes three requests
     * returning 1000, 1000 and 500 rows.
     */
    private static final int REF_OBJECT_QUERY_PAGE_SIZE = 1000;
    /**
     * Name of the password attribute. attributesToJson decrypts its GuardedString value into plain
     * text for the request body, and jsonToAttributes wraps any returned value back into a
     * GuardedString.
     */
    private static final String USERPASS = "user_password";
    /**
     * Optional.ofNullable(...).orElse(emptyArray) turns a null attributes-to-get list into this
     * empty array, so the stream pipelines in executeQuery and queryAllReferences iterate nothing
     * instead of failing on null.
     */
    private static final String[] emptyArray = new String[] { };

    /**
     * JSON key of the record id. getRecordId reads it from every record, and its value becomes the
     * Uid and the Name of each connector object built here.
     */
    static final String SERVICE_NOW_ID = "sys_id";

    /** Special attribute names carrying the ids of the reference objects assigned to an object. */
    static final String USER_ROLES_ATTRIBUTE      = AttributeUtil.createSpecialName("user_role_ids");
    static final String USER_GROUPS_ATTRIBUTE     = AttributeUtil.createSpecialName("user_group_ids");
    static final String ROLE_GROUPS_ATTRIBUTE     = AttributeUtil.createSpecialName("role_group_ids");

    /**
     * Indexes every ReferenceObject constant by its native name, which is the key used to
     * recognise reference attributes in attribute sets and attributes-to-get lists.
     * Collectors.toMap throws on duplicate keys, so two constants sharing a native name would make
     * class initialisation fail.
     */
    private static final Map<String, ReferenceObject> refObjects =
            Arrays.stream(ReferenceObject.values()).collect(
                    Collectors.toMap(ReferenceObject::getNativeName, referenceObject -> referenceObject));

    /**
     * Set by init and cleared by dispose. Every operation reaches the REST client, the instance
     * and the page size through this field, so a call before init or after dispose fails with a
     * NullPointerException.
     */
    private ServiceNowConfiguration configuration;
    /**
     * Built lazily by schema() on its first call and reused afterwards; dispose resets it, so a
     * later schema() call builds it again.
     */
    private Schema schema;

    /**
     * Makes the same connection check as test(); the framework calls checkAlive to validate a
     * pooled instance, so an exception from the client marks that instance as unusable.
     */
    public void checkAlive() {
        configuration.getClient().testConnection();
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public void init(final Configuration configuration) {
        // The cast requires a ServiceNowConfiguration; the @ConnectorClass annotation names that
        // class as the configuration class, so the framework passes one.
        this.configuration = (ServiceNowConfiguration) configuration;
    }

    @Override
    public void dispose() {
        // Both fields are nulled, so this instance serves no calls until init runs again, and the
        // cached schema is rebuilt on the next schema() call.
        configuration = null;
        schema = null;
    }

    @Override
    public Uid create(final ObjectClass objectClass, final Set<Attribute> createAttributes,
            final OperationOptions options) {
        // URL of the object class's table, built from the configured instance; the base record is
        // posted there.
        final String url = new UrlBuilder(configuration.getInstance()).setTableUrl(
                ServiceNowTables.getTableName(objectClass)).build();

        // Splits the attributes into base columns and reference id lists; a reference attribute
        // that belongs to a different object class is dropped by the extractor.
        final AttributeExtractor attributeExtractor = new AttributeExtractor(createAttributes, objectClass);

        // The base record has to exist before any reference row, because each row stores the
        // sys_id taken from this response.
        final JSONObject record = configuration.getClient().createRecord(url, attributesToJson(attributeExtractor.baseObjectAttributes));
        // One assignment row is created per id in each reference attribute; for example, a
        // reference attribute holding ids [A, B] yields two rows, each holding the new record's id
        // together with A or B.
        attributeExtractor.referenceAttributes.forEach((name, refIdsList) -> {
            // Never null here, because the extractor only keeps names that are keys of refObjects.
            final ReferenceObject refObject = refObjects.get(name);
            final String refUrl = new UrlBuilder(configuration.getInstance()).setTableUrl(
                    ServiceNowTables.getTableName(refObject.getObjectClass())).build();
            refIdsList.forEach(refId -> {
                // A failed row is logged and skipped, so the remaining ids are still attempted and
                // the Uid of the created record is still returned; the caller gets no error for
                // assignments that were not written.
                try {
                    configuration.getClient().createRecord(refUrl,
                            buildAttributeJson(refObject, getRecordId(record), refId));
                } catch (final ConnectorException e) {
                    logger.warn("The primary {0} was created, but an attempt to create reference object for {1} "
                            + "failed.", new Object[]{objectClass.getObjectClassValue(), refObject.getReferenceField()});
                }
            });
        });

        // The Uid comes from the server-assigned sys_id in the create response, not from any input
        // attribute.
        return new Uid(getRecordId(record));
    }

    @Override
    public Uid update(final ObjectClass objectClass, final Uid uid,
            final Set<Attribute> replaceAttributes, final OperationOptions options) {
        final AttributeExtractor attributeExtractor = new AttributeExtractor(replaceAttributes, objectClass);

        // The caller's Uid addresses both the base record URL and the assignee filter for
        // reference rows, while the Uid returned at the end is read from the update response.
        final String objectId = uid.getUidValue();
        final String url = new UrlBuilder(configuration.getInstance()).getUrlToSingleId(
                ServiceNowTables.getTableName(objectClass), objectId);

        // Update the base object; reference attributes are handled below
        final JSONObject record = configuration.getClient().updateRecord(url,
                attributesToJson(attributeExtractor.baseObjectAttributes));

        // Each reference kind is reconciled on its own, with a separate query of its existing rows
        // and separate delete and create passes.
        attributeExtractor.referenceAttributes.forEach((name, refIdsList) -> {
            final ReferenceObject refObject = refObjects.get(name);

            // The assignment table of this reference kind. refUrl serves as the table URL when
            // rows are created and as the base for per-row URLs when rows are deleted.
            final String table = ServiceNowTables.getTableName(refObject.getObjectClass());
            final UrlBuilder refUrl = new UrlBuilder(configuration.getInstance()).setTableUrl(table);

            // Only the reference field is requested, because reconciliation needs just each row's
            // referenced id plus its Uid, and executeQuery always sets the Uid from sys_id.
            final OperationOptionsBuilder opsBuilder = new OperationOptionsBuilder().setAttributesToGet(
                    refObject.getReferenceField());
            // The desired ids are reconciled against the existing assignment rows. Rows whose id
            // is still wanted are kept, the rest are deleted, and only ids not yet assigned are
            // created. The list is copied so that matches can be removed without touching the
            // extractor's list. Only reference attributes present in the update are reconciled,
            // and an empty list, or none when the framework has removed every value, removes every
            // assignment of that kind.
            final List<String> refsToCreate = new ArrayList<>(CollectionUtil.nullAsEmpty(refIdsList));
            // Holds the sys_id values of assignment rows, not referenced ids; they are deleted
            // only after the query has finished.
            final List<String> entriesToDelete = new ArrayList<>();
            // Example: the desired ids are [A, B] and the existing rows are r1→A and r2→C. r1
            // removes A from refsToCreate, and r2 is queued for deletion; afterwards r2 is deleted
            // and one row for B is created. With existing rows r1→A and r3→A and desired [A], r1
            // is kept and r3 is deleted, because A is already gone from the list when r3 arrives.
            queryAssigned(refObject, objectId, opsBuilder.build(), connectorObject -> {
                // Rows are matched by the id held in their reference field, not by their own row
                // id.
                final String refId = getReferenceId(connectorObject, refObject);
                // If the queried entry exists in the list of refs we want to assign, then we can
                // remove it from the list of entries we have to create, because it already exists.
                if (refsToCreate.contains(refId)) {
                    // refId is a String, so this calls List.remove(Object), which drops the first
                    // equal entry rather than an element at an index.
                    refsToCreate.remove(refId);
                // If the queried entry doesn't exist in the list of refs we want to assign, then
                // the entry is extra (i.e. the object had more assignees before the update, and
                // thus must be deleted).
                } else if (!refsToCreate.contains(refId)) {
                    // The row's own Uid is queued, because deletion addresses the assignment row,
                    // not the referenced object.
                    entriesToDelete.add(connectorObject.getUid().getUidValue());
                }
                // Returning true keeps queryAssigned paging, so every existing row is seen before
                // any deletion or creation runs.
                return true;
            });
            // Deleting only after paging has finished keeps rows from disappearing between pages,
            // which would shift the offsets that queryAssigned pages by.
            entriesToDelete.forEach(entryId -> {
                try {
                    // A failed delete is logged and the loop goes on, so an update can finish with
                    // an unwanted assignment still in place.
                    configuration.getClient().deleteRecord(refUrl.getUrlToSingleId(table, entryId));
                } catch (final ConnectorException e) {
                    logger.warn("The primary {0} was updated, but an attempt to delete reference object for {1} "
                            + "failed.",
                            new Object[]{objectClass.getObjectClassValue(), refObject.getReferenceField()});}
            });
            // The ids still in the list had no existing row, and each gets one new row linking
            // objectId to it; as with deletions, a failed creation is only logged.
            refsToCreate.forEach(refId -> {
                try {
                    configuration.getClient().createRecord(refUrl.build(),
                            buildAttributeJson(refObject, objectId, refId));
                } catch (final ConnectorException e) {
                    logger.warn("The primary {0} was updated, but an attempt to create reference object for {1} "
                            + "failed.",
                            new Object[]{objectClass.getObjectClassValue(), refObject.getReferenceField()});}
            });
        });

        // Returns the id read from the sys_id of the update response; org.json getString throws if
        // the response lacks that key.
        return new Uid(getRecordId(record));
    }

    @Override
    public void delete(final ObjectClass objectClass, final Uid uid, final OperationOptions options) {
        // Deletes only the base record; this method removes no assignment rows that point at it.
        final String url = new UrlBuilder(configuration.getInstance()).getUrlToSingleId(
                ServiceNowTables.getTableName(objectClass), uid.getUidValue());

        configuration.getClient().deleteRecord(url);
    }

    @Override
    public Schema schema() {
        // The schema is built once per connector instance, and later calls return the same object
        // until dispose clears it.
        if (schema == null) {
            // Eleven object classes are defined below, each with a fixed attribute list written
            // into this method rather than read from the instance.
            final SchemaBuilder builder = new SchemaBuilder(ServiceNowConnector.class);

            // User attributes. sys_id and the server-maintained sys_* fields are marked neither
            // creatable nor updateable. Most attributes are typed String, with a few Boolean flags
            // and the password as GuardedString.
            final ObjectClassInfoBuilder profileBuilder = new ObjectClassInfoBuilder();
            profileBuilder.setType("user")
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_id", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("calendar_integration", String.class)
                            .setCreateable(false).setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("country", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("last_login_time", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("source", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_on", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("building", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("web_service_access_only", Boolean.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("notification", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_by", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_on", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_domain", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("vip", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_by", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("zip", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("time_format", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define( "last_login", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("default_perspective", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("active", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_domain_path", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("employee_number", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("gender", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("city", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("failed_attempts", String.class)
                            .setCreateable(false).setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("roles", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_class_name", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("internal_integration_user", Boolean.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("ldap_server", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("street", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("introduction", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("preferred_language", String.class)
                            .setCreateable(false).setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_mod_count", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("photo", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("middle_name", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_tags", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("time_zone", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("schedule", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("date_format", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("user_name", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("first_name", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("last_name", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("title", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define(USERPASS, GuardedString.class).setReadable(false)
                            .setReturnedByDefault(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("password_needs_reset",  String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("locked_out", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("email", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("phone", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("mobile_phone", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("home_phone", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("department", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("company", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("location", String.class).build())
                ;
            // Registers the user class. Its USERPASS attribute is declared unreadable and not
            // returned by default, so it goes out in create and update bodies but is not offered
            // back in search results.
            builder.defineObjectClass(profileBuilder.build());

            // Cost center class; only sys_id, sys_updated_on, sys_updated_by and sys_tags are
            // locked against create and update.
            final ObjectClassInfoBuilder costCenterBuilder = new ObjectClassInfoBuilder();
            costCenterBuilder.setType("costCenter")
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_id", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("account_number", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("parent", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("code",  String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("manager", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_mod_count", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("valid_from", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_on", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_tags", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_by", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_on", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("valid_to", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("name", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("location", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_by", String.class).build())
                ;
            builder.defineObjectClass(costCenterBuilder.build());

            // Role class; its name is the only attribute marked required anywhere in this schema.
            final ObjectClassInfoBuilder roleBuilder = new ObjectClassInfoBuilder();
            roleBuilder.setType("role")
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_id", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("grantable", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_mod_count", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("description", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("elevated_privilege", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_on", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("suffix", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_tags", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_class_name", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("can_delegate", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("includes_roles", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_package", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_update_name", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_by", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_on", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("name", String.class).setRequired(true).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_name", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_scope", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("assignable_by", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_by", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_policy", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                ;
            builder.defineObjectClass(roleBuilder.build());

            // Rows linking a user to a role through the user and role fields; inh_map,
            // included_in_role_instance and granted_by are read-only here, as are the sys_* update
            // fields.
            final ObjectClassInfoBuilder userHasRole = new ObjectClassInfoBuilder();
            userHasRole.setType("userHasRole")
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_id", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("role", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("user",  String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("inh_map", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("inh_count", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("included_in_role", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("included_in_role_instance", String.class)
                            .setCreateable(false).setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_on", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_by", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_on", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_by", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_tags", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_mod_count", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("granted_by", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("inherited", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("state", String.class).build())
                ;
            builder.defineObjectClass(userHasRole.build());

            // Location class; besides the sys_* fields, time_zone and full_name are read-only.
            final ObjectClassInfoBuilder locationBuilder = new ObjectClassInfoBuilder();
            locationBuilder.setType("location")
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_id", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("country", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("parent",  String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("city", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("latitude", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_on", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_by", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("stock_room", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("street", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_on", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("contact", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("phone_territory", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("company", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("lat_long_error", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("state", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_by", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("longitude", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("zip", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_mod_count", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_tags", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("time_zone", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("full_name", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("fax_phone", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("phone", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("name", String.class).build())
                ;
            builder.defineObjectClass(locationBuilder.build());

            // Group class; roles here is a plain String attribute of the group record, separate
            // from the special reference attributes handled by AttributeExtractor.
            final ObjectClassInfoBuilder groupBuilder = new ObjectClassInfoBuilder();
            groupBuilder.setType("group")
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_id", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("parent", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("manager", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("roles", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_mod_count", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("active", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("description", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("source", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_on", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_tags", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("type", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_by", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("cost_center", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("default_assignee", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_on", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("name", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("exclude_manager", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("email", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("include_members", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_by", String.class).build())
                    ;
            builder.defineObjectClass(groupBuilder.build());

            // Rows linking a user to a group through the user and group fields.
            final ObjectClassInfoBuilder userHasGroup = new ObjectClassInfoBuilder();
            userHasGroup.setType("userHasGroup")
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_id", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_by", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_on", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_mod_count", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_on", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_tags", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("user", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_by", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("group", String.class).build())
                    ;
            builder.defineObjectClass(userHasGroup.build());

            // Company class; manufacturer, customer and primary are its Boolean attributes, and
            // rank_tier is read-only.
            final ObjectClassInfoBuilder companyBuilder = new ObjectClassInfoBuilder();
            companyBuilder.setType("company")
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_id", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("banner_image_light", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("country", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("parent", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("notes", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("city", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("stock_symbol", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("latitude", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("discount", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_on", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_class_name", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("manufacturer", Boolean.class).build())
                            .addAttributeInfo(AttributeInfoBuilder.define("apple_icon", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("market_cap", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_by", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("num_employees", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("fiscal_year", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("rank_tier", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("street", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_on", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("vendor", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("contact", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("lat_long_error", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("stock_price", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("theme", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("banner_image", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("state", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_by", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("longitude", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("vendor_type", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("zip", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("profits", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("revenue_per_year", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("website", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("publicly_traded", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_mod_count", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_tags", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("fax_phone", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("phone", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("vendor_manager", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("banner_text", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("name", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("customer", Boolean.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("primary", Boolean.class).build())
            ;
            builder.defineObjectClass(companyBuilder.build());

            // Department class; dept_head, cost_center, company and primary_contact are plain
            // String attributes.
            final ObjectClassInfoBuilder departmentBuilder = new ObjectClassInfoBuilder();
            departmentBuilder.setType("department")
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_id", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("parent", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_mod_count", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("description", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("head_count", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_on", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_tags", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("dept_head", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_by", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("cost_center", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_on", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("name", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("company", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("id", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("primary_contact", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_by", String.class).build())
            ;
            builder.defineObjectClass(departmentBuilder.build());

            // Delegate class; invitations, approvals and notifications are Boolean, while starts
            // and ends are kept as strings.
            final ObjectClassInfoBuilder delegateBuilder = new ObjectClassInfoBuilder();
            delegateBuilder.setType("delegate")
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_id", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("assignments", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_mod_count", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_on", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_tags", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("delegate", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_by", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("invitations", Boolean.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_on", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("approvals", Boolean.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("ends", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("starts", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("user", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("notifications", Boolean.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_by", String.class).build())
            ;
            builder.defineObjectClass(delegateBuilder.build());

            // Rows linking a group to a role through the group and role fields.
            final ObjectClassInfoBuilder groupHasRoleBuilder = new ObjectClassInfoBuilder();
            groupHasRoleBuilder.setType("groupHasRole")
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_id", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_on", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_created_by", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("granted_by", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("group", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("inherits", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("role", String.class).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_tags", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_on", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_updated_by", String.class).setCreateable(false)
                            .setUpdateable(false).build())
                    .addAttributeInfo(AttributeInfoBuilder.define("sys_mod_count", String.class).setCreateable(false)
                            .setUpdateable(false).build())
            ;
            builder.defineObjectClass(groupHasRoleBuilder.build());
            // Built once and stored, so every later call returns this same Schema instance.
            schema = builder.build();
        }
        return schema;
    }

    @Override
    public FilterTranslator<Filter> createFilterTranslator(final ObjectClass objectClass,
            final OperationOptions options) {
        // Passes each filter through untranslated as a single query, so executeQuery receives the
        // whole filter tree and converts it itself.
        return filter -> CollectionUtil.newList(filter);
    }

    @Override
    public void executeQuery(final ObjectClass objectClass, final Filter query,
            final ResultsHandler handler, final OperationOptions options) {
        // Table of the object class, used both for table searches and for single-record gets.
        final String table = ServiceNowTables.getTableName(objectClass);

        // We can't just pass the list of attributes to get into our query, as ServiceNow doesn't
        // recognize the attribute names used for reference data.
        final String[] attributesToGet = Arrays.stream(Optional.ofNullable(
                options.getAttributesToGet()).orElse(emptyArray)).filter(attribute ->
                !isReferenceField(attribute)).toArray(String[]::new);

        // The filtered attribute list is applied to the URL in every branch below, single-id gets
        // included.
        final UrlBuilder urlBuilder = new UrlBuilder(configuration.getInstance()).setAttributesToGet(attributesToGet);

        // A get fetches one record by its id instead of searching the table; any other filter
        // leads to a search.
        final Uid uid = getUidIfGetOperation(query);
        if (uid == null) {
            urlBuilder.setTableUrl(table);

            // Sort keys from the options are handed to the URL builder as given.
            urlBuilder.setOrderBy(options.getSortKeys());

            if (query != null) {
                // ServiceNowFilter visits the filter tree and its result becomes the URL query;
                // with a null filter no query is set, so the whole table is searched.
                urlBuilder.setQuery(query.accept(ServiceNowFilter.INSTANCE, null));
            }

            final Integer pageSize = options.getPageSize();
            // If the caller hasn't demarcated a limit of how many entries should be returned per
            // query, return them all
            if (pageSize == null || pageSize <= 0) {
                // An unpaged request is still fetched in pages of the configured size, looping
                // until a page comes back short.
                urlBuilder.setPageSize(configuration.getPageSize());
                boolean doContinue = true;
                // Offsets advance by the count handled from each page. With a page size of 100 and
                // 250 matches, pages start at 0, 100 and 200, the third returns 50 rows and the
                // loop ends.
                while (doContinue) {
                    int count = 0;
                    final JSONArray records = configuration.getClient().getRecords(urlBuilder.build());
                    for (int index = 0; index < records.length(); index++) {
                        final ConnectorObject obj = queryAllReferences(records.getJSONObject(index), objectClass,
                                options);
                        if (!handler.handle(obj)) {
                            // break leaves only the for loop; because count is not incremented for
                            // the rejected object, it stays below the page size and the while loop
                            // ends as well.
                            break;
                        }
                        count++;
                    }
                    // A page exactly as large as the page size always triggers one more request;
                    // for example, 200 matches with a page size of 100 cause a third request that
                    // returns nothing.
                    if (count != configuration.getPageSize()) {
                        doContinue = false;
                    }
                    // The next page starts at the previous offset plus this page's count.
                    if (urlBuilder.getOffset() != 0) {
                        count += urlBuilder.getOffset();
                    }
                    urlBuilder.setOffset(count);
                }
            } else {
                // Caller-driven paging makes exactly one request, starting at the offset or cookie
                // the caller supplied.
                urlBuilder.setPageSize(pageSize);

                // The offset is taken from the paged results offset if given, otherwise from the
                // paged results cookie; without either, this is the first page of results.
                final Integer pageOffset = options.getPagedResultsOffset();
                final String cookie = options.getPagedResultsCookie();
                // An explicit positive offset takes precedence over the cookie; zero or a negative
                // value falls through to the cookie check.
                if (pageOffset != null && pageOffset > 0) {
                    urlBuilder.setOffset(pageOffset);
                } else if (cookie != null && Long.parseLong(cookie) > 0) {
                    // The cookie has to be a decimal number, as produced below; Long.parseLong
                    // throws NumberFormatException on any other text, and a cookie of zero or less
                    // is ignored.
                    urlBuilder.setOffset(Long.parseLong(cookie));
                }

                final JSONArray records = configuration.getClient().getRecords(urlBuilder.build());
                // count decides the cookie below. With a page size of 1000 and offset 2000, a full
                // page returns cookie "3000", while a short page, or one cut off by the handler,
                // returns a result with no cookie. Both branches cast handler to
                // SearchResultsHandler, so a caller on this paged path must pass one, as
                // queryAssigned's referenceHandler does.
                int count = 0;
                // Each record is expanded with its requested reference attributes before it is
                // handed over; a false return stops the rest of the page from being handed over.
                for (int index = 0; index < records.length(); index++) {
                    final ConnectorObject obj = queryAllReferences(records.getJSONObject(index), objectClass,
                            options);
                    if (!handler.handle(obj)) {
                        break;
                    }
                    count++;
                }

                // ServiceNow doesn't provide any 'hasNext()' equivalent, so the page count decides
                // whether a further page may exist.
                if (count < options.getPageSize()) {
                    // A page that isn't full is the last one, so no cookie is returned. Note that
                    // 'handleResult' requires a SearchResultsHandler instead of a generic
                    // 'ResultsHandler'.
                    ((SearchResultsHandler) handler).handleResult(new SearchResult());
                } else if (count == options.getPageSize()) {
                    // We assume that since a page was fully-returned, that it is possible (but not
                    // guaranteed) that a further page exists
                    final String newCookie = String.valueOf(urlBuilder.getOffset() + count);
                    ((SearchResultsHandler) handler).handleResult(new SearchResult(newCookie, -1));
                }
            }
        } else {
            // Get path: the record is fetched by id, and the paging, sort and query settings are
            // not used.
            final String url = urlBuilder.getUrlToSingleId(table, uid.getUidValue());
            final JSONObject record = configuration.getClient().getRecord(url);
            // A null record means no match, and the handler is then not called at all.
            if (record != null) {
                handler.handle(queryAllReferences(record, objectClass, options));
            }
        }
    }

    @Override
    public void test() {
        // Makes the same connection check that checkAlive uses for pooled instances.
        configuration.getClient().testConnection();
    }

    // Transform an attribute set (generally provided by the framework) to a JSON object.
    // The __NAME__ attribute is skipped and the password is decrypted.
    private static JSONObject attributesToJson(final Set<Attribute> attributes) {
        // Only the first value of each attribute is written, so a multi-valued attribute sends a
        // single value; null or empty values are left out of the body entirely.
        final JSONObject record = new JSONObject();
        for (final Attribute attr : attributes) {
            if (attr.getValue() != null && !attr.getValue().isEmpty()
                    && !attr.getName().equals(Name.NAME)) {
                // The password is the only attribute that gets decrypted; SecurityUtil.decrypt
                // yields plain text, which goes into the JSON body.
                if (attr.getName().equals(USERPASS)) {
                    record.put(attr.getName(), SecurityUtil.decrypt((GuardedString) attr.getValue().get(0)));
                } else {
                    record.put(attr.getName(), attr.getValue().get(0));
                }
            }
        }
        return record;
    }

    /**
     * Builds one single-valued attribute for each JSON key whose value, once unwrapped, is a
     * non-empty string.
     */
    private Set<Attribute> jsonToAttributes(final JSONObject record) {
        final Set<Attribute> attributes = new HashSet<>();
        // names() is null for an empty record, but the loop is bounded by record.length(), which
        // is then 0, so keys is never dereferenced.
        final JSONArray keys = record.names();
        for (int index = 0; index < record.length(); index++) {
            final Object valObj = record.get(keys.getString(index));
            // Nested objects are reduced to their "value" string; any other value has to be a
            // String, or the cast throws ClassCastException.
            final String value = valObj instanceof JSONObject ? ((JSONObject) valObj).getString("value") :
                    (String) valObj;
            // Empty strings are dropped, so a blank column yields no attribute rather than an
            // empty value.
            if (!value.isEmpty()) {
                final AttributeBuilder attrBuilder = new AttributeBuilder().setName(keys.getString(index));
                if (keys.getString(index).equals(USERPASS)) {
                    // A password returned by the server is wrapped back into a GuardedString,
                    // matching the schema type for that attribute.
                    attrBuilder.addValue(new GuardedString(value.toCharArray()));
                } else {
                    attrBuilder.addValue(value);
                }
                attributes.add(attrBuilder.build());
            }
        }
        return attributes;
    }

    /**
     * sys_id serves as both Uid and Name, and it also stays among the regular attributes, because
     * jsonToAttributes does not skip it.
     */
    private ConnectorObject jsonToConnectorObject(final JSONObject record, final ObjectClass objectClass) {
        final String recordId = getRecordId(record);
        return new ConnectorObjectBuilder()
                .setObjectClass(objectClass)
                .setUid(new Uid(recordId))
                .setName(recordId)
                .addAttributes(jsonToAttributes(record))
                .build();
    }

    @Override
    public void sync(final ObjectClass objectClass, final SyncToken lastToken, final SyncResultsHandler handler,
            final OperationOptions options) {
        // The new token is taken before the three queries run, and they include the token's own
        // second. A change made while they run, or in that second, is therefore reported again on
        // the next sync rather than missed.
        final SyncToken newToken = new SyncToken(getFormattedDate());
        // All three queries use the same table and the same lower bound.
        final String table = ServiceNowTables.getTableName(objectClass);
        // The token value is used as a string timestamp in the same format getFormattedDate
        // produces. A first sync, with no token, reads from the start of 1970.
        final String token = lastToken == null ? "1970-01-01 00:00:00" : (String) lastToken.getValue();
        // Three separate requests are made, and their results are reported in the order deleted,
        // created, updated.
        final JSONArray recordsCreated = configuration.getClient().getAllRecordsCreatedAfter(table, token);
        final JSONArray recordsUpdated = configuration.getClient().getAllRecordsUpdatedAfter(table, token);
        final JSONArray recordsDeleted = configuration.getClient().getAllRecordsDeletedAfter(table, token);
        for (int index = 0; index < recordsDeleted.length(); index++) {
            // Deleted entries carry the id of the removed record in documentkey, not sys_id, and
            // only a Uid is reported for them, with no object.
            final Uid recordUid = new Uid(recordsDeleted.getJSONObject(index).getString("documentkey"));
            final SyncDeltaBuilder sdb = new SyncDeltaBuilder()
                    .setObjectClass(objectClass)
                    .setDeltaType(SyncDeltaType.DELETE)
                    .setUid(recordUid)
                    .setToken(newToken);
            // The handler's boolean result is not checked, so every delta in all three lists is
            // delivered.
            handler.handle(sdb.build());
        }
        for (int index = 0; index < recordsCreated.length(); index++) {
            final JSONObject record = recordsCreated.getJSONObject(index);
            final Uid uid = new Uid(getRecordId(record));
            // Created and updated records are converted without reference attributes, since
            // jsonToConnectorObject does not call queryAllReferences.
            final ConnectorObject obj = jsonToConnectorObject(record, objectClass);
            final SyncDeltaBuilder udb = new SyncDeltaBuilder()
                    .setObjectClass(objectClass)
                    .setDeltaType(SyncDeltaType.CREATE)
                    .setUid(uid)
                    .setObject(obj)
                    .setToken(newToken);
            handler.handle(udb.build());
        }
        for (int index = 0; index < recordsUpdated.length(); index++) {
            final JSONObject record = recordsUpdated.getJSONObject(index);
            final Uid uid = new Uid(getRecordId(record));
            final ConnectorObject obj = jsonToConnectorObject(record, objectClass);
            // The previous and the current Uid are both set to the record's sys_id. Every delta
            // carries the same newToken, so resuming from any delta's token starts again at the
            // time this sync began.
            final SyncDeltaBuilder udb = new SyncDeltaBuilder()
                    .setObjectClass(objectClass)
                    .setDeltaType(SyncDeltaType.UPDATE)
                    .setPreviousUid(uid)
                    .setUid(uid)
                    .setObject(obj)
                    .setToken(newToken);
            handler.handle(udb.build());
        }
    }

    /**
     * Returns the current time as yyyy-MM-dd HH:mm:ss in UTC, the form that sync and
     * getLatestSyncToken put in tokens and the form of the first-sync default. A new
     * SimpleDateFormat is made on each call because that class is not thread-safe and cannot be
     * shared between concurrent calls.
     */
    private String getFormattedDate() {
        final Date now = new Date();
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(now);
    }

    /**
     * Body of one assignment row: the assignee field set to the base record id and the reference
     * field set to one referenced id, for example {assigneeField: objectId, referenceField: A}. It
     * goes through attributesToJson, so an empty value is left out.
     */
    private static JSONObject buildAttributeJson(final ReferenceObject referenceObject, final String assigneeId,
            final String refId) {
        return attributesToJson(CollectionUtil.newSet(
                AttributeBuilder.build(referenceObject.getAssigneeField(), assigneeId),
                AttributeBuilder.build(referenceObject.getReferenceField(), refId)));
    }

    /**
     * org.json getString throws JSONException if sys_id is missing or is not a string, so every
     * record passed here must carry one.
     */
    private static String getRecordId(final JSONObject record) {
        return record.getString(SERVICE_NOW_ID);
    }

    // For each requested reference field that is valid for the base object class, query the
    // assigned reference objects and add their ids to the connector object.
    private ConnectorObject queryAllReferences(final JSONObject baseRecord, final ObjectClass baseObjectClass,
            final OperationOptions options) {
        // Starts from the plain converted record and adds one list attribute for each requested
        // reference field.
        final ConnectorObjectBuilder connectorObjectBuilder =
                new ConnectorObjectBuilder().add(jsonToConnectorObject(baseRecord, baseObjectClass));
        // Reference attributes are added only when they are named in attributes-to-get and are
        // valid for this object class; without an explicit list, no reference queries run.
        Arrays.stream(Optional.ofNullable(options.getAttributesToGet()).orElse(emptyArray))
                .filter(attribute -> isValidReferenceField(baseObjectClass, attribute))
                .map(refObjects::get).forEach(field -> {
                    // A base record with no assignments still gets the attribute, holding an empty
                    // list.
                    final List<String> refIds = new ArrayList<>();
                    final OperationOptionsBuilder opsBuilder = new OperationOptionsBuilder().setAttributesToGet(
                            field.getReferenceField());
                    // One paged query series runs for each requested reference field of each base
                    // record, so searching n records with two reference fields requested issues at
                    // least 2n extra queries.
                    queryAssigned(field, getRecordId(baseRecord), opsBuilder.build(), connectorObject -> {
                        final AttributesAccessor accessor = new AttributesAccessor(connectorObject.getAttributes());
                        refIds.add(accessor.findString(field.getReferenceField()));
                        return true;
                    });
                    // The attribute is stored under the special native name, the same name that
                    // callers pass in create and update.
                    connectorObjectBuilder.addAttribute(field.getNativeName(), refIds);
                });
        return connectorObjectBuilder.build();
    }

    // Pages through all reference objects assigned to the given assignee, REF_OBJECT_QUERY_PAGE_SIZE
    // entries at a time, until no further paged results cookie is returned.
    private void queryAssigned(final ReferenceObject referenceObject, final String assigneeId,
            final OperationOptions ops, final ResultsHandler resultsHandler) {
        // An empty string marks the first page; handleResult overwrites it with the next cookie,
        // or with null after the last page.
        final AtomicReference<String> cookie = new AtomicReference<>("");
        // Wraps the caller's handler in a SearchResultsHandler, which the paged branch of
        // executeQuery needs for its casts and which records the cookie of each page.
        final ResultsHandler handler = referenceHandler(resultsHandler, cookie);
        final Filter filter = buildAssigneeFilter(referenceObject, assigneeId);
        // Each pass builds fresh options with a page size of 1000, which forces executeQuery into
        // its paged branch; for example, 2500 rows give the cookies "1000" and "2000" and then
        // null, for three requests.
        do {
            final OperationOptionsBuilder opsBuilder =
                    new OperationOptionsBuilder().setAttributesToGet(ops.getAttributesToGet())
                            .setPageSize(REF_OBJECT_QUERY_PAGE_SIZE);
            // The first pass sends no cookie, so executeQuery starts at offset 0.
            if (!cookie.get().isEmpty()) {
                opsBuilder.setPagedResultsCookie(cookie.get());
            }
            executeQuery(referenceObject.getObjectClass(), filter, handler, opsBuilder.build());
        } while (cookie.get() != null && !cookie.get().isEmpty());
    }

    /**
     * The uid of a get: the framework searches for one object with an equals filter on __UID__.
     * Any other filter, and no filter, gives null.
     */
    private static Uid getUidIfGetOperation(final Filter query) {
        if (query instanceof EqualsFilter && Uid.NAME.equals(((EqualsFilter) query).getName())) {
            return new Uid(AttributeUtil.getStringValue(((EqualsFilter) query).getAttribute()));
        }
        return null;
    }

    private static Filter buildAssigneeFilter(final ReferenceObject referenceObject, final String assigneeId) {
        // Equality filter on the assignee field that selects every row assigned to the given id;
        // ServiceNowFilter turns it into the URL query.
        return FilterBuilder.equalTo(AttributeBuilder.build(referenceObject.getAssigneeField(), assigneeId));
    }

    /**
     * Uses the clock of the connector host, not the server's, so a clock difference between the
     * two shifts what later syncs treat as new.
     */
    @Override
    public SyncToken getLatestSyncToken(final ObjectClass objectClass) {
        // The SyncToken is a timestamp in string format
        return new SyncToken(getFormattedDate());
    }

    private String getReferenceId(final ConnectorObject connectorObject, final ReferenceObject refObj) {
        // findString returns the single string value of the reference field, or null when the row
        // lacks that field.
        return new AttributesAccessor(connectorObject.getAttributes()).findString(refObj.getReferenceField());
    }

    private ResultsHandler referenceHandler(final ResultsHandler handler, final AtomicReference<String> cookie) {
        // Only the cookie is captured; object handling is delegated unchanged, including a false
        // return that stops the page.
        return new SearchResultsHandler() {
            @Override
            public void handleResult(final SearchResult result) {
                // A null cookie from a short page ends the loop in queryAssigned.
                cookie.set(result.getPagedResultsCookie());
            }

            @Override
            public boolean handle(final ConnectorObject connectorObject) {
                return handler.handle(connectorObject);
            }
        };
    }

    // Checks whether an attribute name is one of the known reference fields.
    private static boolean isReferenceField(final String attributeName) {
        // True for any known reference name, whatever object class the name belongs to.
        return refObjects.containsKey(attributeName);
    }

    // Checks that the reference field belongs to the given base object class.
    private static boolean baseObjectClassMatchesExpected(final ObjectClass baseObjectClass,
            final String attributeName) {
        // Requires attributeName to be a key of refObjects, since get returns null for unknown
        // names; callers check isReferenceField first.
        return refObjects.get(attributeName).getValidationObjectClass().equals(baseObjectClass);
    }

    private static boolean isValidReferenceField(final ObjectClass baseObjectClass, final String attributeName) {
        // Both checks must hold, so a reference name belonging to another object class is
        // rejected; the && keeps baseObjectClassMatchesExpected from running on unknown names.
        if (isReferenceField(attributeName) && baseObjectClassMatchesExpected(baseObjectClass, attributeName)) {
            return true;
        }
        return false;
    }

    /**
     * Helper class so that on create/update, we can differentiate between attributes that are part
     * of the baseObjectClass and attributes that represent reference fields for reference objects.
     */
    private static class AttributeExtractor {
        /**
         * Attributes sent as base record columns, including __NAME__, which attributesToJson later
         * skips.
         */
        private final Set<Attribute> baseObjectAttributes = new HashSet<>();
        /**
         * Maps each reference name to its id list; findStringList may give null when the attribute
         * carries no values, which update treats as an empty list.
         */
        private final Map<String, List<String>> referenceAttributes = new HashMap<>();
        AttributeExtractor(final Set<Attribute> objectAttributes, final ObjectClass baseObjectClass) {
            final AttributesAccessor attributesAccessor = new AttributesAccessor(objectAttributes);
            // Each attribute takes one of three paths: ordinary names go to the base set,
            // reference names valid for this class go to the map, and reference names for another
            // class are dropped without error.
            objectAttributes.forEach(attribute -> {
                final String attributeName = attribute.getName();
                if (!isReferenceField(attributeName)) {
                    baseObjectAttributes.add(attribute);
                } else if (isValidReferenceField(baseObjectClass, attributeName)) {
                    referenceAttributes.put(attributeName, attributesAccessor.findStringList(attributeName));
                }
            });
        }
    }
}
