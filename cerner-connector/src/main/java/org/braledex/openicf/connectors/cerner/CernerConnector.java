/*
 * Connects the identity connector framework to a remote REST service holding personnel (accounts),
 * personnel groups, organizations and organization groups. init stores the configuration and
 * builds one shared CernerConnection, which every later operation uses. Each operation builds its
 * URL from the tenant and region through CernerUtility.getBaseEndpoint and sends one or more HTTP
 * requests. Create and update send an attribute payload and then turn personnelGroupId and
 * organizationId attributes into separate membership calls. Searches go through
 * CernerFilterTranslator, whose string filter executeQuery turns into a search URL, and may follow
 * nextLink pages. The schema is built once and cached in a static field.
 */
package org.braledex.openicf.connectors.cerner;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.openicf.connectors.cerner.util.CernerConnection;
import org.braledex.openicf.connectors.cerner.util.CernerConstants;
import org.braledex.openicf.connectors.cerner.util.CernerFilterTranslator;
import org.braledex.openicf.connectors.cerner.util.CernerUtility;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeInfoBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfo;
import org.identityconnectors.framework.common.objects.ObjectClassInfoBuilder;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SchemaBuilder;
import org.identityconnectors.framework.common.objects.SortKey;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.Connector;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.SchemaOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;

/**
 * Main implementation of the Cerner Connector.
 *
 */
@ConnectorClass(displayNameKey = "connector.displayName",
        configurationClass = CernerConfiguration.class)
public class CernerConnector
        implements
        Connector,
        SchemaOp,
        TestOp,
        CreateOp,
        UpdateOp,
        DeleteOp,
        SearchOp<String> {

    private static final Log logger = Log.getLog(CernerConnector.class);
    /**
     * One Jackson mapper serves all instances and is used only to turn the "items" member of a
     * search response into a list of attribute maps.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Set by init and read by every operation for tenant, region and payload handling; it is null
     * before init and after dispose.
     */
    private CernerConfiguration configuration;
    /**
     * Created once in init from the configuration and reused for every request this instance
     * sends.
     */
    private CernerConnection connection;
    /**
     * Static, so the first schema() call on any instance builds it and every later call on any
     * instance returns that same object, whatever its configuration.
     */
    private static Schema schema;

    /**
     * Must run before any other operation, because every URL and request depends on both fields
     * set here; a configuration of another type fails the cast.
     */
    @Override
    public void init(Configuration configuration) {
        this.configuration = (CernerConfiguration) configuration;
        this.connection = new CernerConnection(this.configuration);
    }

    @Override
    public Configuration getConfiguration() {
        return this.configuration;
    }

    /**
     * Checks connectivity by requesting the smallest page of accounts; the body is discarded, so
     * the test passes exactly when executeRequest throws nothing.
     */
    @Override
    public void test() {
        logger.ok("Cerner test operation");
        // The URL is the account base endpoint followed by "?limit=" and MIN_LIMIT, which keeps
        // the response as small as the service allows.
        String baseUrl = CernerUtility.getBaseEndpoint(configuration.getTenant(),
                configuration.getRegion(), ObjectClass.ACCOUNT_NAME) + "?" +
                "limit=" + CernerConstants.MIN_LIMIT;
        this.connection.executeRequest(baseUrl, null, CernerConnection.HttpOperationType.GET);
    }

    /**
     * Builds four object classes from the attribute lists in CernerConstants, marks each
     * attribute's flags by membership in those lists, then ties each class to its own set of
     * operations.
     */
    @Override
    public Schema schema() {
        logger.ok("Cerner schema");
        // Returns the static cache, so changes to CernerConstants have no effect until a new class
        // loader builds the schema again.
        if (schema != null) {
            return schema;
        }
        ObjectClassInfoBuilder objectClassInfoBuilder = new ObjectClassInfoBuilder();
        objectClassInfoBuilder.setType(ObjectClass.ACCOUNT_NAME);
        // The attribute lists are merged into a HashSet, so a name that appears in several lists
        // becomes one attribute, and its flags are worked out from every list it belongs to.
        final Set<String> attributes = new HashSet<>(CernerConstants.REQUIRED_ATTRIBUTES);
        attributes.addAll(CernerConstants.CERNER_OPTIONAL_ATTRIBUTES);
        attributes.addAll(CernerConstants.FILTER_ATTRIBUTES);
        attributes.addAll(CernerConstants.PERSONNEL_OTHEROBJECT_ATTRIBUTES);
        attributes.forEach(attr -> {
            final AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
            attributeBuilder.setName(attr);
            attributeBuilder.setType(
                    CernerUtility.getAttributeType(attr, ObjectClass.ACCOUNT_NAME));
            attributeBuilder
                    .setRequired(CernerConstants.REQUIRED_ATTRIBUTES.contains(attr));
            // An account attribute is multi-valued when it is in the shared multi-valued list or
            // in the personnel other-object list. Every attribute of the latter is therefore
            // multi-valued, whatever else applies.
            attributeBuilder.setMultiValued(
                    CernerConstants.MULTI_VALUED_ATTRIBUTES_SCHEMA.contains(attr) ||
                            CernerConstants.PERSONNEL_OTHEROBJECT_ATTRIBUTES.contains(attr));
            attributeBuilder
                    .setCreateable(!CernerConstants.AUTO_GENERATED_ATTRIBUTES.contains(attr) &&
                            !CernerConstants.FILTER_ATTRIBUTES.contains(attr));
            attributeBuilder
                    .setUpdateable(!CernerConstants.AUTO_GENERATED_ATTRIBUTES.contains(attr) &&
                            !CernerConstants.FILTER_ATTRIBUTES.contains(attr));
            objectClassInfoBuilder.addAttributeInfo(attributeBuilder.build());
        });

        //Personnel grouping attributes
        ObjectClassInfoBuilder personnelGroupObjectClassInfoBuilder = new ObjectClassInfoBuilder();
        // This type string must match the one checked in update and executeQuery and passed to the
        // membership helpers, or those branches will not fire.
        personnelGroupObjectClassInfoBuilder.setType("__PERSONNELGROUP__");
        final Set<String> personnelGroupAttributes =
                new HashSet<>(CernerConstants.PERSONNEL_GROUP_REQUIRED_ATTRIBUTES);
        personnelGroupAttributes.addAll(CernerConstants.PERSONNEL_GROUP_OPTIONAL_ATTRIBUTES);
        // The group filter list is shared by personnel groups, organizations and organization
        // groups, so each of those filter names is search-only on all three.
        personnelGroupAttributes.addAll(CernerConstants.GRP_FILTER_ATTRIBUTES);
        personnelGroupAttributes.forEach(attr -> {
            final AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
            attributeBuilder.setName(attr);
            attributeBuilder.setType(CernerUtility
                    .getAttributeType(attr, "__PERSONNELGROUP__"));
            attributeBuilder
                    .setRequired(CernerConstants.PERSONNEL_GROUP_REQUIRED_ATTRIBUTES.contains(attr));
            attributeBuilder
                    .setMultiValued(CernerConstants.MULTI_VALUED_ATTRIBUTES_SCHEMA.contains(attr));
            attributeBuilder
                    .setCreateable(!CernerConstants.AUTO_GENERATED_ATTRIBUTES.contains(attr) &&
                            !CernerConstants.GRP_FILTER_ATTRIBUTES.contains(attr));
            attributeBuilder
                    .setUpdateable(!CernerConstants.AUTO_GENERATED_ATTRIBUTES.contains(attr) &&
                            !CernerConstants.GRP_FILTER_ATTRIBUTES.contains(attr));
            personnelGroupObjectClassInfoBuilder.addAttributeInfo(attributeBuilder.build());
        });

        //Organization attributes
        ObjectClassInfoBuilder organizationObjectClassInfoBuilder = new ObjectClassInfoBuilder();
        // Same pattern as personnel groups, except that dynamicOrganization is also kept out of
        // create and update.
        organizationObjectClassInfoBuilder.setType("__ORGANIZATION__");
        final Set<String> organizationAttributes =
                new HashSet<>(CernerConstants.ORGANIZATION_REQUIRED_ATTRIBUTES);
        organizationAttributes.addAll(CernerConstants.ORGANIZATION_OPTIONAL_ATTRIBUTES);
        organizationAttributes.addAll(CernerConstants.GRP_FILTER_ATTRIBUTES);
        organizationAttributes.forEach(attr -> {
            final AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
            attributeBuilder.setName(attr);
            attributeBuilder.setType(CernerUtility
                    .getAttributeType(attr, "__ORGANIZATION__"));
            attributeBuilder
                    .setRequired(CernerConstants.ORGANIZATION_REQUIRED_ATTRIBUTES.contains(attr));
            attributeBuilder
                    .setMultiValued(CernerConstants.MULTI_VALUED_ATTRIBUTES_SCHEMA.contains(attr));
            attributeBuilder.setCreateable(
                    !CernerConstants.AUTO_GENERATED_ATTRIBUTES.contains(attr) &&
                            !"dynamicOrganization".equals(attr) &&
                            !CernerConstants.GRP_FILTER_ATTRIBUTES.contains(attr));
            attributeBuilder.setUpdateable(
                    !CernerConstants.AUTO_GENERATED_ATTRIBUTES.contains(attr) &&
                            !"dynamicOrganization".equals(attr) &&
                            !CernerConstants.GRP_FILTER_ATTRIBUTES.contains(attr));
            organizationObjectClassInfoBuilder.addAttributeInfo(attributeBuilder.build());
        });

        //Organization grouping attributes
        ObjectClassInfoBuilder organizationGroupObjectClassInfoBuilder =
                new ObjectClassInfoBuilder();
        organizationGroupObjectClassInfoBuilder.setType("__ORGANIZATIONGROUP__");
        // Organization groups reuse the organization required list, so the same attributes are
        // required on both classes.
        final Set<String> organizationGroupAttributes =
                new HashSet<>(CernerConstants.ORGANIZATION_REQUIRED_ATTRIBUTES);
        organizationGroupAttributes.addAll(CernerConstants.ORGANIZATION_GROUP_OPTIONAL_ATTRIBUTES);
        organizationGroupAttributes.addAll(CernerConstants.GRP_FILTER_ATTRIBUTES);
        organizationGroupAttributes.forEach(attr -> {
            final AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
            attributeBuilder.setName(attr);
            attributeBuilder.setType(CernerUtility
                    .getAttributeType(attr, "__ORGANIZATIONGROUP__"));
            attributeBuilder
                    .setRequired(CernerConstants.ORGANIZATION_REQUIRED_ATTRIBUTES.contains(attr));
            // Here only organizationId is multi-valued, and the shared multi-valued list is not
            // consulted, unlike the other three classes.
            attributeBuilder.setMultiValued("organizationId".equals(attr));
            attributeBuilder
                    .setCreateable(!CernerConstants.AUTO_GENERATED_ATTRIBUTES.contains(attr) &&
                            !CernerConstants.GRP_FILTER_ATTRIBUTES.contains(attr));
            attributeBuilder
                    .setUpdateable(!CernerConstants.AUTO_GENERATED_ATTRIBUTES.contains(attr) &&
                            !CernerConstants.GRP_FILTER_ATTRIBUTES.contains(attr));
            organizationGroupObjectClassInfoBuilder.addAttributeInfo(attributeBuilder.build());
        });

        // Each class is defined before any operation is tied to it, since addSupportedObjectClass
        // refers to ObjectClassInfo objects already given to the builder.
        SchemaBuilder schemaBuilder = new SchemaBuilder(CernerConnector.class);
        ObjectClassInfo personnelGroupObjectClassInfo = personnelGroupObjectClassInfoBuilder.build();
        schemaBuilder.defineObjectClass(personnelGroupObjectClassInfo);
        ObjectClassInfo organizationObjectClassInfo = organizationObjectClassInfoBuilder.build();
        schemaBuilder.defineObjectClass(organizationObjectClassInfo);
        ObjectClassInfo organizationGroupObjectClassInfo =
                organizationGroupObjectClassInfoBuilder.build();
        schemaBuilder.defineObjectClass(organizationGroupObjectClassInfo);

        ObjectClassInfo objectClassInfo = objectClassInfoBuilder.build();
        schemaBuilder.defineObjectClass(objectClassInfo);

        // Clearing the default links leaves each class supported only by the operations in its own
        // constant list. Without it, every class would also appear under every operation the
        // connector implements.
        schemaBuilder.clearSupportedObjectClassesByOperation();
        CernerConstants.ACCOUNT_OPERATIONS.forEach(operation -> {
            schemaBuilder.addSupportedObjectClass(operation, objectClassInfo);
        });

        // Personnel groups and organizations share one operation list, while organization groups
        // get their own.
        CernerConstants.GROUP_OPERATIONS.forEach(operation -> {
            schemaBuilder.addSupportedObjectClass(operation, personnelGroupObjectClassInfo);
            schemaBuilder.addSupportedObjectClass(operation, organizationObjectClassInfo);
        });

        CernerConstants.ORG_GROUP_OPERATIONS.forEach(operation -> {
            schemaBuilder.addSupportedObjectClass(operation, organizationGroupObjectClassInfo);
        });

        schema = schemaBuilder.build();
        logger.ok("Build schema: {0}", schema);
        return schema;
    }

    /**
     * Sends one POST with the whole payload and reads the new id from the response. It then adds
     * the new record to groups or organizations with one membership call for each matching
     * attribute.
     */
    @Override
    public Uid create(ObjectClass objectClass, Set<Attribute> createAttributes,
                      OperationOptions operationOptions) {
        logger.ok("Cerner create operation");

        //Validate ObjectClass
        CernerUtility.validateObjectClass(objectClass, this.configuration, "CREATE");

        try {
            String createResponse = this.connection
                    .executeRequest(CernerUtility.getBaseEndpoint(configuration.getTenant(),
                                    configuration.getRegion(), objectClass.getObjectClassValue()),
                            CernerUtility.requestPayload(createAttributes, this.configuration),
                            CernerConnection.HttpOperationType.POST);
            Map<String, Object> responseMap =
                    CernerUtility.convertJsonToMap(createResponse, this.configuration);
            // The response must contain an "id" member. If it does not, the NullPointerException
            // is caught below and wrapped as a ConnectorException.
            Uid uid = new Uid(responseMap.get("id").toString());

            //Add personnel to a personnel group or organization
            createAttributes.forEach(attribute -> {
                if (attribute.getName().equals("personnelGroupId")) {
                    CernerUtility.addOrRemovePersonnelGroupOrOrganizationMember(attribute, uid,
                            this.connection, this.configuration,
                            "CREATE", "__PERSONNELGROUP__");
                }

                if (attribute.getName().equals("organizationId")) {
                    CernerUtility.addOrRemovePersonnelGroupOrOrganizationMember(attribute, uid,
                            this.connection, this.configuration,
                            "CREATE", "__ORGANIZATION__");
                }
            });

            logger.ok("Cerner uid: {0}", uid);
            return uid;
        } catch (ConnectorException exception) {
            logger.error("Connector exception during personnel creation: {0}",
                    exception.getMessage());
            throw exception;
        } catch (Exception exception) {
            logger.error("General exception during personnel creation: {0}", exception.getMessage());
            throw ConnectorException.wrap(exception);
        }
    }

    /**
     * Organization groups are changed only through membership calls. Every other class gets a PUT
     * of the full payload to base/uid, followed by membership changes.
     */
    @Override
    public Uid update(ObjectClass objectClass, Uid uid, Set<Attribute> updateAttributes,
                      OperationOptions operationOptions) {
        logger.ok("Cerner update operation");

        //Validate ObjectClass
        CernerUtility.validateObjectClass(objectClass, this.configuration, "UPDATE");

        try {

            // For organization groups, every attribute except organizationId is ignored, and no
            // PUT is sent.
            if (objectClass.getObjectClassValue().equals("__ORGANIZATIONGROUP__")) {
                updateAttributes.forEach(attribute -> {
                    if (attribute.getName().equals("organizationId")) {
                        // The organization group base endpoint is passed in so the helper can
                        // build the member URLs under it.
                        CernerUtility.addOrRemoveOrganizationGroupMember(attribute, uid,
                                this.connection, this.configuration,
                                "UPDATE", CernerUtility
                                        .getBaseEndpoint(configuration.getTenant(),
                                                configuration.getRegion(),
                                                objectClass.getObjectClassValue()));
                    }
                });
            } else {
                // The target is the class endpoint plus "/" and the uid. For uid "42" that is base
                // + "/42".
                this.connection
                        .executeRequest(CernerUtility.getBaseEndpoint(configuration.getTenant(),
                                        configuration.getRegion(), objectClass.getObjectClassValue()) +
                                        "/" + uid.getUidValue(),
                                CernerUtility.requestPayload(updateAttributes, this.configuration),
                                CernerConnection.HttpOperationType.PUT);

                //Add or remove personnel from a personnel group or organization
                updateAttributes.forEach(attribute -> {
                    if (attribute.getName().equals("personnelGroupId")) {
                        CernerUtility.addOrRemovePersonnelGroupOrOrganizationMember(attribute, uid,
                                this.connection, this.configuration,
                                "UPDATE", "__PERSONNELGROUP__");
                    }

                    if (attribute.getName().equals("organizationId")) {
                        CernerUtility.addOrRemovePersonnelGroupOrOrganizationMember(attribute, uid,
                                this.connection, this.configuration,
                                "UPDATE", "__ORGANIZATION__");
                    }
                });

                logger.ok("Successfully updated with uid: {0} and update attributes: {1}",
                        uid, updateAttributes);
            }

            // The same uid is always returned, because no path here changes an object's
            // identifier.
            return uid;
        } catch (ConnectorException exception) {
            logger.error("Connector exception occurred during update: {0}", exception.getMessage());
            throw exception;
        } catch (Exception exception) {
            logger.error("General exception occurred during update: {0}", exception.getMessage());
            throw ConnectorException.wrap(exception);
        }
    }

    /**
     * Sends one DELETE to base/uid for any supported class. The "Personnel" wording in the log
     * messages is used whatever the class is.
     */
    @Override
    public void delete(ObjectClass objectClass, Uid uid, OperationOptions operationOptions) {
        logger.ok("Cerner delete operation");

        //Validate ObjectClass
        CernerUtility.validateObjectClass(objectClass, this.configuration, "DELETE");

        try {
            // No membership clean-up is sent first; only the object's own URL is deleted.
            this.connection
                    .executeRequest(CernerUtility.getBaseEndpoint(configuration.getTenant(),
                                    configuration.getRegion(), objectClass.getObjectClassValue()) +
                                    "/" + uid.getUidValue(), null,
                            CernerConnection.HttpOperationType.DELETE);

            logger.ok("Personnel deleted successfully with uid: {0}", uid.getUidValue());

        } catch (ConnectorException ex) {
            logger.error("Personnel delete failed with uid: {0} and reason for connector exception: {1}",
                    uid.getUidValue(), ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            logger.error("Personnel delete failed with uid: {0} and reason for general exception: {1}",
                    uid.getUidValue(), ex.getMessage());
            throw ConnectorException.wrap(ex);
        }

    }

    /**
     * Validates the class here too, so an unsupported class fails before any filter is translated.
     */
    @Override
    public FilterTranslator<String> createFilterTranslator(ObjectClass objectClass,
                                                           OperationOptions operationOptions) {
        //Validate ObjectClass
        CernerUtility.validateObjectClass(objectClass, this.configuration, "SEARCH");
        return new CernerFilterTranslator(this.configuration,objectClass);
    }

    /**
     * Builds one search URL from the filter, paging options and sort keys, then passes each
     * returned record to the handler as a ConnectorObject. Server nextLink pages are followed only
     * when the caller gave no page size.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void executeQuery(ObjectClass objectClass, String filter, ResultsHandler resultHandler,
                             OperationOptions operationOptions) {
        logger.ok("Cerner search operation");

        //Validate ObjectClass
        CernerUtility.validateObjectClass(objectClass, this.configuration, "SEARCH");

        // Passed unchanged to buildConnectorObject for every record, including those on later
        // pages.
        final String[] attributesToGet = operationOptions.getAttributesToGet();

        // A negative offset is reset to DEFAULT_OFFSET rather than rejected. For example, -5
        // becomes DEFAULT_OFFSET.
        Integer offset = CernerConstants.DEFAULT_OFFSET;
        if (operationOptions.getPagedResultsOffset() != null) {
            offset = operationOptions.getPagedResultsOffset();
            if (offset < 0) {
                logger.warn("Minimum offset should be greater than: {0}", offset);
                offset = CernerConstants.DEFAULT_OFFSET;
            }
        }

        // Zero stands for "no page size given". It also turns on the nextLink loop further down.
        Integer limit = 0;
        if (operationOptions.getPageSize() != null) {
            limit = operationOptions.getPageSize();
            // An out-of-range size falls back to DEFAULT_LIMIT, not to the nearest bound. A size
            // above MAX_LIMIT therefore becomes DEFAULT_LIMIT, not MAX_LIMIT.
            if (limit > CernerConstants.MAX_LIMIT) {
                logger.warn("Exceeds maximum page limit: {0}", limit);
                limit = CernerConstants.DEFAULT_LIMIT;
            }
            if (limit < CernerConstants.MIN_LIMIT) {
                logger.warn("Minimum page limit should be greater than: {0}", limit);
                limit = CernerConstants.DEFAULT_LIMIT;
            }
        }

        // Stays null when no sort key is given or none is allowed for the class.
        String orderByKey = null;
        if (operationOptions.getSortKeys() != null) {
            SortKey[] keys = operationOptions.getSortKeys();
            if (keys.length > 0) {
                for (SortKey key : keys) {
                    // A descending key contributes a "-" prefix in front of the field name, and
                    // the keys are joined with ",". For example, descending on name gives "-name".
                    final String field = (key.isAscendingOrder() ? "" : "-") + key.getField();
                    // Accounts sort only on SORT_ATTR fields and personnel groups only on
                    // GROUP_SORT_ATTR. Every other class sorts only on "name". A field outside
                    // these lists adds nothing to orderByKey.
                    if (objectClass.equals(ObjectClass.ACCOUNT)) {
                        if (CernerConstants.SORT_ATTR.contains(key.getField())) {
                            // Keys are joined in the order given. An allowed ascending key a
                            // followed by an allowed descending key b gives "a,-b".
                            orderByKey = (null != orderByKey) ? orderByKey + "," + field : field;
                            logger.ok("Cerner personnel order by key: {0}", orderByKey);
                        }
                    } else if (objectClass.getObjectClassValue()
                            .equals("__PERSONNELGROUP__")) {
                        if (CernerConstants.GROUP_SORT_ATTR.contains(key.getField())) {
                            orderByKey = (null != orderByKey) ? orderByKey + "," + field : field;
                            logger.ok("Cerner personnel group order by key: {0}", orderByKey);
                        }
                    } else {
                        if ("name".equals(key.getField())) {
                            orderByKey = (null != orderByKey) ? orderByKey + "," + field : field;
                            logger.ok("Cerner organization or organization group order by key: {0}", orderByKey);
                        }                    }
                }
            }
        }

        // An empty list and map serve as the starting values before any response is read.
        List<Map<String, Object>> responseList = new ArrayList<>();
        Map<String, Object> responsePayload = new HashMap<>();

        final String searchUrl = CernerUtility
                .getSearchEndPoint(CernerUtility.getBaseEndpoint(configuration.getTenant(),
                                configuration.getRegion(), objectClass.getObjectClassValue()),
                        objectClass.getObjectClassValue(), filter, offset, limit, orderByKey);

        logger.ok("Cerner search url: {0}", searchUrl);

        // When getSearchEndPoint returns an empty string, no request is sent and the search ends
        // without handling any result.
        if (!searchUrl.isEmpty()) {
            String response = this.connection
                    .executeRequest(searchUrl, null, CernerConnection.HttpOperationType.GET);

            // A response body with an "error" member, the not-found answer to a GET, is logged and
            // the search returns with no results handled.
            responsePayload = CernerUtility.convertJsonToMap(response, this.configuration);
            if (responsePayload.containsKey("error")) {
                logger.error("Error: {0} while fetching the personnel with search URL: {1}",
                        response, searchUrl);
                return;
            } else {
                // A body with "items" is a list page. Any other body is handled as one record,
                // such as the answer to a lookup by id.
                if (responsePayload.containsKey("items")) {
                    responseList = MAPPER.convertValue(responsePayload.get("items"),
                            new TypeReference<List<Map<String, Object>>>() {
                            });
                } else {
                    responseList.add(responsePayload);
                }
                logger.ok("responsePayload: {0}", responsePayload);
                // A record that fails to convert is logged and skipped, so the rest of the page is
                // still handled. A false return from the handler ends the whole search, paging
                // included.
                for (Map<String, Object> attributes : responseList) {
                    try {
                        final ConnectorObject connectorObject = CernerUtility
                                .buildConnectorObject(attributesToGet, attributes, objectClass,
                                        this.configuration, this.connection);
                        logger.ok("Cerner connector object: {0}", connectorObject.getAttributes());

                        if (!resultHandler.handle(connectorObject)) {
                            return;
                        }
                    } catch (Exception ex) {
                        logger.error("Exception while creating connector object: {0}", ex.getMessage());
                    }
                }
                // Follow next links only when no page size was requested
                if (responsePayload.containsKey("nextLink") && limit == 0) {
                    // Each pass fetches the page named by the latest nextLink and handles its
                    // records. The loop stops when a page has no nextLink or returns an error.
                    do {
                        if (responsePayload.containsKey("nextLink")) {
                            logger.ok("Next link: {0}", responsePayload.get("nextLink"));

                            // The link is trimmed and its spaces become "+", so "a b" is sent as
                            // "a+b".
                            response = this.connection.executeRequest(
                                    responsePayload.get("nextLink").toString().trim()
                                            .replaceAll(" ", "+"), null,
                                    CernerConnection.HttpOperationType.GET);
                            responsePayload =
                                    CernerUtility.convertJsonToMap(response, this.configuration);
                            // An error partway through paging ends the search, and records from
                            // earlier pages stay handled.
                            if (responsePayload.containsKey("error")) {
                                logger.ok("Error while fetching the personnel: {0}", response);
                                return;
                            }
                            if (responsePayload.containsKey("items")) {
                                responseList = MAPPER
                                        .convertValue(responsePayload.get("items"),
                                                new TypeReference<List<Map<String, Object>>>() {
                                                });
                            } else {
                                responseList.add(responsePayload);
                            }
                            for (Map<String, Object> attributes : responseList) {
                                try {
                                    final ConnectorObject connectorObject = CernerUtility
                                            .buildConnectorObject(attributesToGet, attributes, objectClass,
                                                    this.configuration, this.connection);
                                    logger.ok("Cerner connector object: {0}", connectorObject.getAttributes());

                                    if (!resultHandler.handle(connectorObject)) {
                                        return;
                                    }
                                } catch (Exception ex) {
                                    logger.error("Exception while creating connector object: {0}", ex.getMessage());
                                }

                            }
                        }
                    } while (responsePayload.containsKey("nextLink"));
                }
            }
        }
    }

    /**
     * Only the configuration reference is dropped. Any later operation on this instance would fail
     * on the null configuration until init runs again.
     */
    @Override
    public void dispose() {
        logger.info("Configuration disposed");
        this.configuration = null;
    }
}
