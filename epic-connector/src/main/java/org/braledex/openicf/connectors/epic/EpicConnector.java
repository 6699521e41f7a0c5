/*
 * Connects the identity-connector framework to a remote personnel system and serves five kinds of
 * object class: accounts, "Provider", "Department", and classes read from configured CSV files.
 * The framework calls init first, and every other operation relies on the configuration and the
 * two connections set there. Account create, update and delete, and single-account reads, are REST
 * calls through EpicConnection. Provider writes go to one REST import endpoint, and Provider reads
 * combine a SOAP record with a REST Practitioner lookup. Searches without a filter on classes not
 * backed by CSV page through EpicSOAPConnection, using a SearchStateContext map that is carried
 * between calls or handed back to the caller as a paged-results cookie.
 */
package org.braledex.openicf.connectors.epic;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openicf.connectors.epic.util.EpicConnection;
import org.braledex.openicf.connectors.epic.util.EpicConstants;
import org.braledex.openicf.connectors.epic.util.EpicCsvBuilder;
import org.braledex.openicf.connectors.epic.util.EpicFilterTranslator;
import org.braledex.openicf.connectors.epic.util.EpicSOAPConnection;
import org.braledex.openicf.connectors.epic.util.EpicUtility;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeInfoBuilder;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfo;
import org.identityconnectors.framework.common.objects.ObjectClassInfoBuilder;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.OperationalAttributes;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SchemaBuilder;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.SyncDelta;
import org.identityconnectors.framework.common.objects.SyncResultsHandler;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.Connector;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.SearchResultsHandler;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.SchemaOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;

/**
 * The framework finds this class through the annotation and binds EpicConfiguration as its
 * configuration type. One instance keeps its configuration and connections from init until
 * dispose.
 */
@ConnectorClass(displayNameKey = "connector.displayName", configurationClass = EpicConfiguration.class)
public class EpicConnector implements Connector, SchemaOp, CreateOp, TestOp, DeleteOp, UpdateOp, SearchOp<String> {

    private static Log log = Log.getLog(EpicConnector.class);
    /**
     * Set by init and cleared by dispose. Every operation reads it, so operations only work
     * between those two calls. The paged search also writes its page size into this object.
     */
    private EpicConfiguration configuration;
    /**
     * REST client shared by test, account create, update and delete, single-account reads,
     * Provider import calls and Practitioner lookups.
     */
    private EpicConnection connection;
    /**
     * SOAP client used to list records for every class not backed by CSV, and for filtered reads
     * of such classes other than accounts.
     */
    private EpicSOAPConnection epicSOAPConnection;
    /**
     * Shared mapper that turns loosely typed response values into typed lists and maps. It also
     * writes the paging context to JSON and reads it back.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public Configuration getConfiguration() {
        // Returns null before init and after dispose.
        return configuration;
    }

    @Override
    public void init(Configuration config) {
        // The cast throws ClassCastException for any other Configuration type. Both connections
        // are built from this same configuration object.
        this.configuration = (EpicConfiguration) config;
        this.connection = new EpicConnection(this.configuration);
        this.epicSOAPConnection = new EpicSOAPConnection(configuration);
    }

    @Override
    public void dispose() {
        log.info("Connection disposed");
        // Only the configuration reference is dropped. Operations need init to run again before
        // they are used.
        configuration = null;
    }

    @Override
    public Schema schema() {
        log.info("Building Schema");
        SchemaBuilder schemaBuilder = new SchemaBuilder(EpicConnector.class);

        //Build User Schema
        ObjectClassInfoBuilder accountObjectInfoBuilder = new ObjectClassInfoBuilder();
        accountObjectInfoBuilder.setType(ObjectClass.ACCOUNT_NAME);

        /**
         * Default Attribute Setup for User Schema
         */
        Set<String> attributes = new HashSet<>();
        // Both lists go into one set, so an attribute that appears in both is defined once. It is
        // still marked required, because required is decided only by membership in the mandatory
        // set.
        attributes.addAll(EpicConstants.EPIC_MANDATORY_ATTRIBUTES);
        attributes.addAll(EpicConstants.EPIC_OPTIONAL_ATTRIBUTES);

        // A HashSet has no fixed iteration order, so the order of attributes in the schema can
        // differ between runs.
        attributes.forEach(attr -> {
            AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
            attributeBuilder.setName(attr);
            attributeBuilder.setType(EpicUtility.getAttributeType(attr));
            attributeBuilder.setRequired(EpicConstants.EPIC_MANDATORY_ATTRIBUTES.contains(attr));
            // The __GROUP__ attribute carries group memberships and is always multi-valued.
            // create, update and executeQuery read it by this same name.
            attributeBuilder.setMultiValued(attr.equals(ObjectClass.GROUP_NAME) || EpicConstants.EPIC_MULTI_VALUED_ATTR_SET.contains(attr));
            // Readable and returned-by-default come from the same set, so an attribute is either
            // both or neither.
            attributeBuilder.setReadable(!EpicConstants.EPIC_NOT_READEABLE_ATTRIBUTES.contains(attr));
            attributeBuilder.setReturnedByDefault(!EpicConstants.EPIC_NOT_READEABLE_ATTRIBUTES.contains(attr));
            // Createable is not set here, so it keeps the builder's default. Only updateability
            // depends on a set.
            attributeBuilder.setUpdateable(!EpicConstants.EPIC_NOT_UPDATEABLE_ATTRIBUTES.contains(attr));

            accountObjectInfoBuilder.addAttributeInfo(attributeBuilder.build());
        });

        // Build Provider Object Class
        ObjectClassInfoBuilder providerObjectInfoBuilder = new ObjectClassInfoBuilder();
        // This literal must match the "Provider" string compared in create, update and
        // executeQuery.
        providerObjectInfoBuilder.setType("Provider");

        Set<String> serAttributes = new HashSet<>();
        serAttributes.addAll(EpicConstants.EPIC_SER_REQUIRED_ATTRIBUTE_SET);
        serAttributes.addAll(EpicConstants.EPIC_PROVIDER_ATTRIBUTES);

        // Provider attributes are all single-valued and readable. Required, createable and
        // updateable come from three separate sets, so an attribute can be required at create and
        // still not updatable.
        serAttributes.forEach(serAttr -> {
            AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
            attributeBuilder.setName(serAttr);
            attributeBuilder.setType(EpicUtility.getAttributeType(serAttr));
            attributeBuilder.setRequired(EpicConstants.EPIC_SER_REQUIRED_ATTRIBUTE_SET.contains(serAttr));
            attributeBuilder.setMultiValued(false);
            attributeBuilder.setReadable(true);
            attributeBuilder.setReturnedByDefault(true);
            attributeBuilder.setCreateable(!EpicConstants.EPIC_SER_NOT_CREATABLE_ATTRIBUTE_SET.contains(serAttr));
            attributeBuilder.setUpdateable(!EpicConstants.EPIC_SER_NOT_UPDATABLE_ATTRIBUTE_SET.contains(serAttr));

            providerObjectInfoBuilder.addAttributeInfo(attributeBuilder.build());
        });

        ObjectClassInfo providerObjectClass = providerObjectInfoBuilder.build();
        schemaBuilder.defineObjectClass(providerObjectClass);

        //Building Department Schema
        ObjectClassInfoBuilder departmentObjectInfoBuilder = new ObjectClassInfoBuilder();
        // Department is read-only: Name and Uid are required Strings, and every other listed
        // attribute is an optional String returned by default.
        departmentObjectInfoBuilder.setType("Department");

        departmentObjectInfoBuilder.addAttributeInfo(new AttributeInfoBuilder().setName(Name.NAME).setType(String.class).setRequired(true).build());
        departmentObjectInfoBuilder.addAttributeInfo(new AttributeInfoBuilder().setName(Uid.NAME).setType(String.class).setRequired(true).build());
        EpicConstants.EPIC_DEPARTMENT_ATTRIBUTES.forEach(depAttr -> {
            departmentObjectInfoBuilder.addAttributeInfo(new AttributeInfoBuilder().setName(depAttr).setType(String.class).setReturnedByDefault(true).build());
        });

        ObjectClassInfo departmentObjectClass = departmentObjectInfoBuilder.build();
        schemaBuilder.defineObjectClass(departmentObjectClass);

        //Build Group Schema
        Set<ObjectClassInfo> csvObjectSet = new HashSet<>();
        // One CSV builder is shared by all CSV classes while the schema is built.
        EpicCsvBuilder csvBuilder=new EpicCsvBuilder(configuration);

        EpicConstants.EPIC_CSV_OBJECTS_SET.forEach(csvObject -> {
            // A CSV class enters the schema only when its configured file path is not blank. With
            // no path, the class is absent and cannot be searched.
            String objectPath = EpicUtility.getCsvObjectPath(csvObject, configuration);
            if (!StringUtil.isBlank(objectPath)) {
                // The class's attribute info comes from the object name, its path and the shared
                // builder.
                ObjectClassInfo csvObjectClassInfo = EpicUtility.csvObjectBuilder(csvObject, objectPath, csvBuilder, configuration).build();
                schemaBuilder.defineObjectClass(csvObjectClassInfo);
                // Collected so the CSV classes can be given their operations after the default
                // mapping is cleared below.
                csvObjectSet.add(csvObjectClassInfo);
            }
        });

        //Build User Schema
        ObjectClassInfo objectClassInfo = accountObjectInfoBuilder.build();
        schemaBuilder.defineObjectClass(objectClassInfo);

        //Set Schema capabilities
        schemaBuilder.clearSupportedObjectClassesByOperation();

        // Accounts support all six operations.
        schemaBuilder.addSupportedObjectClass(TestOp.class, objectClassInfo);
        schemaBuilder.addSupportedObjectClass(SchemaOp.class, objectClassInfo);
        schemaBuilder.addSupportedObjectClass(SearchOp.class, objectClassInfo);
        schemaBuilder.addSupportedObjectClass(CreateOp.class, objectClassInfo);
        schemaBuilder.addSupportedObjectClass(UpdateOp.class, objectClassInfo);
        schemaBuilder.addSupportedObjectClass(DeleteOp.class, objectClassInfo);

        // Provider gets every operation except DeleteOp.
        schemaBuilder.addSupportedObjectClass(TestOp.class, providerObjectClass);
        schemaBuilder.addSupportedObjectClass(SchemaOp.class, providerObjectClass);
        schemaBuilder.addSupportedObjectClass(SearchOp.class, providerObjectClass);
        schemaBuilder.addSupportedObjectClass(CreateOp.class, providerObjectClass);
        schemaBuilder.addSupportedObjectClass(UpdateOp.class, providerObjectClass);

        // Department and every CSV class support only schema and search.
        schemaBuilder.addSupportedObjectClass(SchemaOp.class, departmentObjectClass);
        schemaBuilder.addSupportedObjectClass(SearchOp.class, departmentObjectClass);

        if (!csvObjectSet.isEmpty()) {
            csvObjectSet.forEach(csvObjectClass -> {
                schemaBuilder.addSupportedObjectClass(SchemaOp.class, csvObjectClass);
                schemaBuilder.addSupportedObjectClass(SearchOp.class, csvObjectClass);
            });

        }

        return schemaBuilder.build();
    }

    @Override
    public void test() {

        log.info("Epic Test Operation");
        Map<String, Object> paramRequestMap = new HashMap<>();
        paramRequestMap.put("UserID", configuration.getUserName());
        paramRequestMap.put("UserIDType", "External");

        connection.executeRequest(configuration.getRestEndpoint() + "api/epic/2014/Security/PersonnelManagement/ViewUser",
                EpicConnection.HttpOperationType.GET, paramRequestMap, new HashMap<>(), TRUE);

    }

    @Override
    public Uid create(ObjectClass objectClass, Set<Attribute> createAttributes, OperationOptions operationOptions) {
        // Runs before the try, so a rejected object class is not logged by the catch blocks below.
        EpicUtility.validateObjectClass(objectClass, configuration);
        log.ok("Creating User with attributes: {0}", createAttributes);

        try {
            // A map holds the single "uid" entry because the lambda below cannot assign a local
            // variable. Both branches write to it.
            Map<String, String> uidMap = new HashMap<>();

            if (objectClass.equals(ObjectClass.ACCOUNT)) {
                // Required attributes are checked before any request is built or sent.
                EpicUtility.validateCreateRequestRequiredAttributeInPayload(createAttributes, configuration);

                Map<String, Object> paramRequestMap = new HashMap<>();
                Map<String, Object> bodyRequestMap = new HashMap<>();

                Map<String, Object> requestMap = EpicUtility.buildRequestPayload(createAttributes, configuration);
                requestMap.forEach((attrName, attrValue) -> {
                    // Complex, multi-valued and the listed named attributes go in the request
                    // body; all others become URL parameters. For example, {UserID:"u1",
                    // LinkedProviderID:"p9"} gives params {UserID:"u1"} and body
                    // {LinkedProviderID:"p9"}.
                    if (EpicConstants.EPIC_COMPLEX_TYPE_ATTR_SET.contains(attrName)
                            || EpicConstants.EPIC_MULTI_VALUED_ATTR_SET.contains(attrName)
                            || attrName.equals("LinkedTemplatesConfig") || attrName.equals("UserComplexName")
                            || attrName.equals("DefaultLoginDepartmentID") || attrName.equals("PrimaryManager")
                            || attrName.equals("DefaultTemplateID") || attrName.equals("LinkedProviderID")) {
                        bodyRequestMap.put(attrName, attrValue);
                    } else {
                        paramRequestMap.put(attrName, attrValue);
                    }
                });

                // IsActive defaults to true only when the caller left it out. A supplied value has
                // already been routed above.
                if (!requestMap.containsKey("IsActive")) {
                    paramRequestMap.put("IsActive", true);
                }

                // CreateUser takes the caller's UserID as UserInternalID. When UserID was not
                // supplied, the key is still added, with a null value. The password stays out of
                // the CreateUser URL; it is set through its own call below.
                paramRequestMap.put("UserInternalID", paramRequestMap.get("UserID"));
                paramRequestMap.remove("UserID");
                paramRequestMap.remove(OperationalAttributes.PASSWORD_NAME);

                // PUT, with the parameter map sent on the URL and the body map as the request
                // body.
                Map<String, Object> response = connection.executeRequest(configuration.getRestEndpoint() + "api/epic/2014/Security/PersonnelManagement/CreateUser",
                        EpicConnection.HttpOperationType.PUT, paramRequestMap, bodyRequestMap, TRUE);

                // An empty reply counts as a failure just like a null one.
                if (response == null || response.isEmpty()) {
                    log.error("User creation Failed with null response");
                    throw new ConnectorException("ex.userCreateFailure");
                }

                // Without the UserIDs list no identifier can be returned, so the create is
                // reported as failed.
                if (!response.containsKey("UserIDs")) {
                    log.error("User creation Failed: {0}", response);
                    throw new ConnectorException("ex.userCreateFailure");
                }

                // Each element is expected to be a map with "Type" and "ID" entries.
                List<Map<String, String>> idsList = objectMapper.convertValue(response.get("UserIDs"), new TypeReference<List<Map<String, String>>>() {
                });

                // Picks the ID whose Type is "External", ignoring case. For
                // [{Type:"Internal",ID:"1"},{Type:"External",ID:"E7"}] the uid becomes "E7". If
                // several External entries exist, the last one overwrites the earlier ones.
                idsList.forEach(data -> {
                    if (data.get("Type").equalsIgnoreCase("External")) {
                        uidMap.put("uid", data.get("ID"));
                    }
                });

                // No External ID in the reply means there is no Uid to return, so this fails.
                if (uidMap == null || uidMap.isEmpty()) {
                    log.error("User creation Failed: {0}", response);
                    throw new ConnectorException("ex.userCreateFailure");
                }

                log.ok("Epic user created successfully with Uid: {0}", uidMap.get("uid"));

                // The password is set only after CreateUser, because the call needs the new
                // External ID. A null or empty value skips the call.
                if (requestMap.containsKey(OperationalAttributes.PASSWORD_NAME) && requestMap.get(OperationalAttributes.PASSWORD_NAME) != null
                        && !requestMap.get(OperationalAttributes.PASSWORD_NAME).toString().isEmpty()) {
                    String password = requestMap.get(OperationalAttributes.PASSWORD_NAME).toString();
                    EpicUtility.setUserPassword(connection, password, uidMap.get("uid"), configuration);
                    log.ok("Epic user password added successfully");
                }

                // Groups are read from the raw attributes, not from the built payload. Only the
                // first __GROUP__ attribute is used, and a null value skips the group call.
                List<Attribute> groupList = createAttributes.stream().filter(attr -> attr.getName().equals(ObjectClass.GROUP_NAME)).collect(Collectors.toList());
                if (groupList.size() > 0) {
                    List<Object> userGroups = groupList.get(0).getValue();
                    if (userGroups != null) {
                        EpicUtility.setUserGroups(connection, uidMap.get("uid"), userGroups, configuration);
                    }
                }

            } else if (objectClass.getObjectClassValue().equals("Provider")) {

                // Provider creation posts one import payload with the shared constant parameters.
                // The null identifier marks this as a create, unlike update, which passes the Uid.
                Map<String, Object> serResponse = connection.executeRequest(configuration.getRestEndpoint() + "api/epic/2019/Core/DataUtility/ImportData/ImportData",
                        EpicConnection.HttpOperationType.POST, EpicConstants.PARAM_REQUEST_MAP, EpicUtility.buildSerRequestPayload(createAttributes, null), true);

                // The import reply is checked before any Uid is returned.
                EpicUtility.checkSerLogResponse(serResponse, configuration, connection);

                // The Provider's Uid is whatever the caller sent as providerId, not a value taken
                // from the reply.
                uidMap.put("uid", AttributeUtil.getAsStringValue(AttributeUtil.find("providerId", createAttributes)));

            }

            return new Uid(uidMap.get("uid"));

        } catch (ConnectorException ex) {
            log.error("Epic User creation failed with attributes {0} while performing {1}, because of the exception: {2}", createAttributes,
                    EpicConnection.HttpOperationType.POST, EpicUtility.getErrorTrace(ex));
            throw ex;
        } catch (Exception ex) {
            log.error("Epic User creation failed with attributes {0} while performing {1}, because of the exception: {2}", createAttributes,
                    EpicConnection.HttpOperationType.POST, EpicUtility.getErrorTrace(ex));
            throw ConnectorException.wrap(ex);
        }
    }

    @Override
    public void delete(ObjectClass objectClass, Uid uid, OperationOptions operationOptions) {

        EpicUtility.validateObjectClass(objectClass, configuration);
        try {

            Map<String, Object> paramRequestMap = new HashMap<>();
            Map<String, Object> bodyRequestMap = new HashMap<>();

            // The ID goes on the URL and UserIDType in the body, unlike ViewUser, where both are
            // URL parameters.
            paramRequestMap.put("UserID", uid.getUidValue());
            bodyRequestMap.put("UserIDType", "External");

            connection.executeRequest(configuration.getRestEndpoint() + "api/epic/2012/Security/PersonnelManagement/DeleteUser/Personnel/User/Delete",
                    EpicConnection.HttpOperationType.POST, paramRequestMap, bodyRequestMap, TRUE);
            log.ok("Epic user deleted with ID: {0}", uid.getUidValue());

        } catch (ConnectorException ex) {
            log.error("Epic User deletion failed with ID: {0} while performing {1}, because of the exception: {2}", uid.getUidValue(),
                    EpicConnection.HttpOperationType.POST, EpicUtility.getErrorTrace(ex));
            throw ex;
        } catch (Exception ex) {
            log.error("Epic User deletion failed with ID: {0} while performing {1}, because of the exception: {2}", uid.getUidValue(),
                    EpicConnection.HttpOperationType.POST, EpicUtility.getErrorTrace(ex));
            throw ConnectorException.wrap(ex);
        }
    }

    @Override
    public Uid update(ObjectClass objectClass, Uid uid, Set<Attribute> updateAttributes, OperationOptions operationOptions) {
        EpicUtility.validateObjectClass(objectClass, configuration);
        log.info("Updating user with following attributes: {0}", updateAttributes);

        try {

            if (objectClass.equals(ObjectClass.ACCOUNT)) {
                Map<String, Object> bodyRequestMap = EpicUtility.buildRequestPayload(updateAttributes, configuration);
                // Once the password is set and removed, a password-only update leaves the map
                // empty and skips UpdateUser.
                if (bodyRequestMap.containsKey(OperationalAttributes.PASSWORD_NAME) && bodyRequestMap.get(OperationalAttributes.PASSWORD_NAME) != null
                        && !bodyRequestMap.get(OperationalAttributes.PASSWORD_NAME).toString().isEmpty()) {
                    String password = bodyRequestMap.get(OperationalAttributes.PASSWORD_NAME).toString();
                    EpicUtility.setUserPassword(connection, password, uid.getUidValue(), configuration);
                    log.info("Epic user password updated successfully");
                    bodyRequestMap.remove(OperationalAttributes.PASSWORD_NAME);
                }

                // For {A:"x"} the body becomes {A:"x", items:[{name:"A", Mode:"Replace"}],
                // UserID:uid, UserIDType:"External"}.
                if (bodyRequestMap.size() > 0) {
                    // The items list is built before UserID and UserIDType are added, so those two
                    // are never listed as replaced attributes.
                    bodyRequestMap = includeUpdatableAttrsInItemsArray(bodyRequestMap);
                    bodyRequestMap.put("UserID", uid.getUidValue());
                    bodyRequestMap.put("UserIDType", "External");
                    // Everything travels in the body, and the parameter map is empty.
                    connection.executeRequest(configuration.getRestEndpoint() + "api/epic/2014/Security/PersonnelManagement/UpdateUser/Personnel/User",
                            EpicConnection.HttpOperationType.POST, new HashMap<>(), bodyRequestMap, FALSE);
                } else {
                    log.info("No attribute to update");
                }

                // Groups follow the same rules as in create: only the first __GROUP__ attribute is
                // used, and a null value skips the call.
                List<Attribute> groupList = updateAttributes.stream().filter(attr -> attr.getName().equals(ObjectClass.GROUP_NAME)).collect(Collectors.toList());
                if (groupList.size() > 0) {
                    List<Object> userGroups = groupList.get(0).getValue();
                    if (userGroups != null) {
                        EpicUtility.setUserGroups(connection, uid.getUidValue(), userGroups, configuration);
                    }
                }
            } else if (objectClass.getObjectClassValue().equals("Provider")) {

                // Passing the existing Uid to the payload builder is what separates an update from
                // a create, which passes null.
                Map<String, Object> responseLog = connection.executeRequest(configuration.getRestEndpoint() + "api/epic/2019/Core/DataUtility/ImportData/ImportData",
                        EpicConnection.HttpOperationType.POST, EpicConstants.PARAM_REQUEST_MAP, EpicUtility.buildSerRequestPayload(updateAttributes, uid.getUidValue()), true);

                EpicUtility.checkSerLogResponse(responseLog, configuration, connection);
            }
        } catch (ConnectorException ex) {
            log.error("Epic User update failed with attributes {0} while performing {1}, because of the exception: {2}", updateAttributes,
                    EpicConnection.HttpOperationType.POST, EpicUtility.getErrorTrace(ex));
            throw ex;
        } catch (Exception ex) {
            log.error("Epic User update failed with attributes {0} while performing {1}, because of the exception: {2}", updateAttributes,
                    EpicConnection.HttpOperationType.POST, EpicUtility.getErrorTrace(ex));
            throw ConnectorException.wrap(ex);
        }

        return uid;
    }

    @Override
    public FilterTranslator<String> createFilterTranslator(ObjectClass objectClass, OperationOptions operationOptions) {
        EpicUtility.validateObjectClass(objectClass, configuration);
        return new EpicFilterTranslator();
    }

    @Override
    public void executeQuery(ObjectClass objectClass, String filter, ResultsHandler resultsHandler, OperationOptions operationOptions) {
        EpicUtility.validateObjectClass(objectClass, configuration);

        // May be null; each use below checks for that before reading it.
        String[] attributesToGet = operationOptions.getAttributesToGet();

        if (filter != null) {
            log.info("Epic User search with Filter using Uid: {0} ", filter);
            if (objectClass.equals(ObjectClass.ACCOUNT)) {
                try {
                    Map<String, Object> paramRequestMap = new HashMap<>();
                    Map<String, Object> bodyRequestMap = new HashMap<>();

                    // The filter is used directly as the External user ID.
                    paramRequestMap.put("UserID", filter);
                    paramRequestMap.put("UserIDType", "External");

                    Map<String, Object> searchResponse = connection.executeRequest(configuration.getRestEndpoint() + "api/epic/2014/Security/PersonnelManagement/ViewUser",
                            EpicConnection.HttpOperationType.GET, paramRequestMap, bodyRequestMap, TRUE);

                    // A reply carrying Message or ExceptionMessage is treated as not found:
                    // nothing is handed out and no error is raised.
                    if(searchResponse.containsKey("Message") || searchResponse.containsKey("ExceptionMessage")) {
                        return;
                    }

                    // Group membership costs an extra call, so it is fetched only when __GROUP__
                    // is named explicitly. It is stored in the reply under __GROUP__ before the
                    // object is built.
                    if (attributesToGet != null && Arrays.stream(attributesToGet).anyMatch(input -> input.equals(ObjectClass.GROUP_NAME))) {
                        try {
                            searchResponse.put(ObjectClass.GROUP_NAME, EpicUtility.getUserGroups(connection, filter, configuration));
                            log.ok("User Group obtained for ", filter);
                        } catch (Exception ex) {
                            log.error("Failed to handle Group Attribute");
                            throw ConnectorException.wrap(ex);
                        }
                    }

                    log.info("Building User Object for {0} with attributes: {1}", filter, attributesToGet);

                    // A null object is skipped without calling the handler.
                    ConnectorObject connectorObject = EpicUtility.buildConnectorObject(searchResponse, objectClass, attributesToGet, configuration);

                    if (connectorObject != null) {
                        boolean isHandled = resultsHandler.handle(connectorObject);
                        if (!isHandled) {
                            log.warn("Result Handler can not handle Get of Connector Object");
                        }
                    }
                } catch (Exception ex) {
                    log.error("Unable to get the user from Epic with uid: {0}", filter);
                    throw ConnectorException.wrap(ex);
                }
            } else {
                // For CSV classes, entry 0 of the list is a key map, and its "objectId" value
                // names the identifier column. Each later row counts only if that column has a
                // value. With keyMap {objectId:"ID"} and rows [{ID:"5"},{ID:null}], only the first
                // row is returned.
                if (EpicConstants.EPIC_CSV_OBJECTS_SET.contains(objectClass.getObjectClassValue())) {
                    List<Map<String, Object>> searchList = new EpicCsvBuilder(configuration).buildObjectMaps(getConfigPath(objectClass), filter, null);
                    // A size of 1 or less means no rows besides the key map, which is reported as
                    // an unknown Uid.
                    if (searchList.size() > 1) {
                        Map<String, Object> keyMap = searchList.get(0);
                        searchList.stream().skip(1).forEach(attr -> {
                            if (attr.get(keyMap.get("objectId")) != null) {
                                ConnectorObject connectorObject = EpicUtility.buildCsvObject(attr, objectClass, keyMap, attributesToGet);
                                boolean isHandled = resultHandle(connectorObject, resultsHandler);
                                if (!isHandled) {
                                    log.warn("Result Handler can not handle Connector Object {0}", objectClass.getObjectClassValue());
                                    return;
                                }
                            }
                        });
                    } else {
                        log.error("{0} not found:", objectClass.getObjectClassValue());
                        throw new UnknownUidException(configuration.getMessage("ex.unknownUid", filter));
                    }
                } else {

                    // The SOAP lookup runs first for both the Provider and the generic branch
                    // below.
                    Map<String, Object> searchResponse = epicSOAPConnection.callSoapService(null, objectClass, filter);

                    ConnectorObject connectorObject;

                    // A Provider read takes the first Practitioner entry found for this
                    // identifier. When that resource has no "issue" key, the first SOAP record is
                    // merged into it and one object is built.
                    if (objectClass.getObjectClassValue().equals("Provider")) {

                        Map<String, Object> providerParamRequestMap = new HashMap<>();
                        providerParamRequestMap.put("identifier", "External%7C" + filter);

                        Map<String, Object> practitionerSearchResult = connection.executeRequest(configuration.getRestEndpoint() + "api/FHIR/R4/Practitioner",
                                EpicConnection.HttpOperationType.GET, providerParamRequestMap, null, TRUE);

                        List<Map<String, Object>> practitionerEntryList = objectMapper.convertValue(practitionerSearchResult.get("entry"), new TypeReference<List<Map<String, Object>>>() {
                        });

                        Map<String, Object> practitionerResourceMap = objectMapper.convertValue(practitionerEntryList.get(0).get("resource"), new TypeReference<Map<String, Object>>() {
                        });

                        if (!practitionerResourceMap.containsKey("issue")) {
                            if (searchResponse.containsKey("recordList")) {
                                List<Map<String, Object>> searchList = objectMapper.convertValue(searchResponse.get("recordList"), new TypeReference<List<Map<String, Object>>>() {
                                });
                                // The SOAP record is merged last, so its values replace same-named
                                // keys from the Practitioner resource.
                                practitionerResourceMap.putAll(searchList.get(0));
                            }

                            connectorObject = EpicUtility.resultObjectBuilder(practitionerResourceMap, objectClass, attributesToGet);

                            if (connectorObject != null) {
                                boolean isHandled = resultsHandler.handle(connectorObject);
                                if (!isHandled) {
                                    log.warn("Result Handler can not handle result Object list {0}", objectClass.getObjectClassValue());
                                    return;
                                }
                            }
                        }
                    } else {
                        // Records are kept only when their trimmed ExternalID equals the filter
                        // exactly. " P12 " matches "P12", but "p12" does not.
                        if (searchResponse.containsKey("recordList")) {
                            List<Map<String, Object>> searchList = objectMapper.convertValue(searchResponse.get("recordList"), new TypeReference<List<Map<String, Object>>>() {
                            });
                            searchList.forEach(attr -> {

                                if(attr.get("ExternalID").toString().trim().equals(filter)) {
                                    ConnectorObject matchedObject = EpicUtility.resultObjectBuilder(attr, objectClass, attributesToGet);
                                    if (matchedObject != null) {
                                        boolean isHandled = resultsHandler.handle(matchedObject);
                                        if (!isHandled) {
                                            log.warn("Result Handler can not handle result Object list {0}", objectClass.getObjectClassValue());
                                            return;
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } else {
            // Holds the SOAP paging state. Null starts from the first page.
            Map<String, Object> contextMap = null;
            Integer pageSize = operationOptions.getPageSize();
            // The page size is written into the shared configuration, so it stays set for later
            // calls that read that configuration.
            if (pageSize != null && pageSize > 0) {
                configuration.setMaxRecords(pageSize);
                // The cookie is the JSON text of a SearchStateContext map written after an earlier
                // page, parsed back so the next call resumes there.
                if (operationOptions.getPagedResultsCookie() != null) {
                    try {
                        contextMap = objectMapper.readValue(operationOptions.getPagedResultsCookie(), new TypeReference<Map<String, Object>>() {
                        });
                    } catch (JsonProcessingException ex) {
                        throw new ConnectorException(configuration.getMessage("ex.jsonParseResponse", EpicUtility.getErrorTrace(ex)));
                    }
                }

                // The CSV builder receives the operation options, so any paging of file rows is
                // left to it. Entry 0 is the key map, as in the filtered read, and handling stops
                // at the first row the handler rejects.
                if (EpicConstants.EPIC_CSV_OBJECTS_SET.contains(objectClass.getObjectClassValue())) {
                    List<Map<String, Object>> searchList = new EpicCsvBuilder(configuration).buildObjectMaps(getConfigPath(objectClass), null, operationOptions);
                    Map<String, Object> keyMap = searchList.get(0);
                    for (Map<String, Object> attr : searchList.subList(1, searchList.size())) {
                        if (attr.get(keyMap.get("objectId")) != null) {
                            ConnectorObject connectorObject = EpicUtility.buildCsvObject(attr, objectClass, keyMap, attributesToGet);
                            boolean isHandled = resultHandle(connectorObject, resultsHandler);
                            if (!isHandled) {
                                log.warn("Result Handler can not handle result Object list {0}", objectClass.getObjectClassValue());
                                return;
                            }
                        }
                    }
                } else {
                    // Fetches a single page, starting from the context in the cookie or from the
                    // beginning.
                    Map<String, Object> searchResponse = epicSOAPConnection.callSoapService(contextMap, objectClass, null);

                    // A missing recordList becomes an empty list, so a page with no records hands
                    // out nothing, but its context is still checked below.
                    List<Map<String, Object>> searchList = objectMapper.convertValue(Optional.ofNullable(searchResponse.get("recordList"))
                            .orElse(Collections.emptyList()), new TypeReference<List<Map<String, Object>>>() {
                    });

                    for (Map<String, Object> attr : searchList) {
                            // When any requested attribute is in the optional set, each account is
                            // re-read through the single-object path with its ExternalID as the
                            // filter. The one-element array lets the lambda report whether the
                            // handler accepted the object.
                            if (objectClass.equals(ObjectClass.ACCOUNT)) {
                                if (attributesToGet != null && Arrays.stream(attributesToGet).anyMatch(atrName -> EpicConstants.EPIC_OPTIONAL_ATTRIBUTES.contains(atrName))) { // Do GET call
                                    OperationOptionsBuilder builder = new OperationOptionsBuilder();
                                    builder.setAttributesToGet(operationOptions.getAttributesToGet());
                                    boolean[] handled = {true};
                                    this.executeQuery(ObjectClass.ACCOUNT, attr.get("ExternalID").toString(), object -> handled[0] = resultsHandler.handle(object), builder.build());
                                    if (!handled[0]) {
                                        return;
                                    }
                                } else {

                                    // Otherwise the object is built straight from the SOAP record,
                                    // with no extra call.
                                    ConnectorObject connectorObject = EpicUtility.buildResponseObject(attr, objectClass, attributesToGet, configuration);

                                    if (connectorObject != null) {
                                        boolean isHandled = resultsHandler.handle(connectorObject);
                                        if (!isHandled) {
                                            log.warn("Result Handler can not handle Data fetch of Connector Object");
                                            return;
                                        }
                                    }
                                }
                            } else if (objectClass.getObjectClassValue().equals("Provider")) {

                                // Each Provider record needs its own Practitioner lookup, so one
                                // page costs one REST call per record.
                                Map<String, Object> providerParamRequestMap = new HashMap<>();
                                providerParamRequestMap.put("identifier", "External%7C" + attr.get("ExternalID"));

                                Map<String, Object> practitionerGetAllResult = connection.executeRequest(configuration.getRestEndpoint() + "api/FHIR/R4/Practitioner",
                                        EpicConnection.HttpOperationType.GET, providerParamRequestMap, null, TRUE);

                                List<Map<String, Object>> practitionerGetAllEntryList = objectMapper.convertValue(practitionerGetAllResult.get("entry"), new TypeReference<List<Map<String, Object>>>() {
                                });

                                Map<String, Object> practitionerGetAllResourceMap = objectMapper.convertValue(practitionerGetAllEntryList.get(0).get("resource"), new TypeReference<Map<String, Object>>() {
                                });

                                if (!practitionerGetAllResourceMap.containsKey("issue")) {
                                    // Here the Practitioner resource is merged into the SOAP
                                    // record, so its values win on shared keys. The filtered read
                                    // merges the other way.
                                    attr.putAll(practitionerGetAllResourceMap);

                                    ConnectorObject otherConnectorObject = EpicUtility.resultObjectBuilder(attr, objectClass, attributesToGet);
                                    if (otherConnectorObject != null) {
                                        boolean isHandled = resultsHandler.handle(otherConnectorObject);
                                        if (!isHandled) {
                                            log.warn("Result Handler can not handle result Object list {0}", objectClass.getObjectClassValue());
                                            return;
                                        }
                                    }
                                }
                            } else {
                                ConnectorObject otherConnectorObject = EpicUtility.resultObjectBuilder(attr, objectClass, attributesToGet);
                                if (otherConnectorObject != null) {
                                    boolean isHandled = resultsHandler.handle(otherConnectorObject);
                                    if (!isHandled) {
                                        log.warn("Result Handler can not handle result Object list {0}", objectClass.getObjectClassValue());
                                        return;
                                    }
                                }
                            }


                    }

                    // A non-null SearchStateContext means more records follow. It is sent back to
                    // the caller as the paged-results cookie. The -1 reports that the remaining
                    // count is unknown.
                    if (searchResponse.get("SearchStateContext") != null) {
                        contextMap = objectMapper.convertValue(searchResponse.get("SearchStateContext"), new TypeReference<Map<String, Object>>() {
                        });
                        if (contextMap != null) {
                            try {
                                String contextDetails = objectMapper.writeValueAsString(contextMap);
                                // Only a SearchResultsHandler can receive the cookie. With a plain
                                // handler, only the warning is logged and the caller has no cookie
                                // to request the next page.
                                if (resultsHandler instanceof SearchResultsHandler) {
                                    ((SearchResultsHandler) resultsHandler).handleResult(new SearchResult(contextDetails, -1));
                                } else {
                                    log.warn("Result handler is NOT SearchResultsHandler, it is {0}", resultsHandler.getClass());
                                }
                            } catch (JsonProcessingException ex) {
                                throw new ConnectorException(configuration.getMessage("ex.jsonParseResponse", EpicUtility.getErrorTrace(ex)));
                            }
                        }
                    }
                }
            } else {

                if (EpicConstants.EPIC_CSV_OBJECTS_SET.contains(objectClass.getObjectClassValue())) {
                    // Without paging, every row of the file is read; the key map and row rules are
                    // the same as above.
                    List<Map<String, Object>> searchList = new EpicCsvBuilder(configuration).buildObjectMaps(getConfigPath(objectClass), null, null);
                    Map<String, Object> keyMap = searchList.get(0);
                    for (Map<String, Object> attr : searchList.subList(1, searchList.size())) {
                        if (attr.get(keyMap.get("objectId")) != null) {
                            ConnectorObject connectorObject = EpicUtility.buildCsvObject(attr, objectClass, keyMap, attributesToGet);
                            boolean isHandled = resultHandle(connectorObject, resultsHandler);
                            if (!isHandled) {
                                log.error("Result Handler can not handle Connector Object {0}", objectClass.getObjectClassValue());
                                return;
                            }
                        }
                    }
                } else {
                    // contextMap is still null here, so the first call starts at the beginning.
                    // Each reply's context feeds the next call. Contexts c1, c2 and then none give
                    // three calls.
                    do {

                        Map<String, Object> searchResponse = epicSOAPConnection.callSoapService(contextMap, objectClass, null);

                        List<Map<String, Object>> searchList = objectMapper.convertValue(Optional.ofNullable(searchResponse.get("recordList"))
                                .orElse(Collections.emptyList()), new TypeReference<List<Map<String, Object>>>() {
                        });

                        for (Map<String, Object> attr : searchList) {
                                if (objectClass.equals(ObjectClass.ACCOUNT)) {
                                    if (attributesToGet != null && Arrays.stream(attributesToGet).anyMatch(atrName -> EpicConstants.EPIC_OPTIONAL_ATTRIBUTES.contains(atrName))) { // Do GET call
                                        OperationOptionsBuilder builder = new OperationOptionsBuilder();
                                        builder.setAttributesToGet(operationOptions.getAttributesToGet());
                                        boolean[] handled = {true};
                                        // Same per-account re-read as in the paged branch,
                                        // stopping the whole loop when the handler refuses an
                                        // object.
                                        this.executeQuery(ObjectClass.ACCOUNT, attr.get("ExternalID").toString(), object -> handled[0] = resultsHandler.handle(object), builder.build());
                                        if (!handled[0]) {
                                            return;
                                        }
                                    } else {
                                        ConnectorObject connectorObject = EpicUtility.buildResponseObject(attr, objectClass, attributesToGet, configuration);
                                        if (connectorObject != null) {
                                            boolean isHandled = resultsHandler.handle(connectorObject);
                                            if (!isHandled) {
                                                log.warn("Result Handler can not handle Data fetch of Connector Object");
                                                return;
                                            }
                                        }
                                    }
                                } else if (objectClass.getObjectClassValue().equals("Provider")) {
                                    Map<String, Object> providerParamRequestMap = new HashMap<>();
                                    providerParamRequestMap.put("identifier", "External%7C" + attr.get("ExternalID"));

                                    Map<String, Object> practitionerPagedResult = connection.executeRequest(configuration.getRestEndpoint() + "api/FHIR/R4/Practitioner",
                                            EpicConnection.HttpOperationType.GET, providerParamRequestMap, null, TRUE);

                                    List<Map<String, Object>> practitionerPagedEntryList = objectMapper.convertValue(practitionerPagedResult.get("entry"), new TypeReference<List<Map<String, Object>>>() {
                                    });

                                    Map<String, Object> practitionerPagedResourceMap = objectMapper.convertValue(practitionerPagedEntryList.get(0).get("resource"), new TypeReference<Map<String, Object>>() {
                                    });

                                    if (!practitionerPagedResourceMap.containsKey("issue")) {
                                        // Same merge order as the paged branch: Practitioner
                                        // values replace SOAP values on shared keys.
                                        attr.putAll(practitionerPagedResourceMap);

                                        ConnectorObject connectorObject = EpicUtility.resultObjectBuilder(attr, objectClass, attributesToGet);
                                        boolean isHandled = resultHandle(connectorObject, resultsHandler);
                                        if (!isHandled) {
                                            log.warn("Result Handler can not handle result Object list {0}", objectClass.getObjectClassValue());
                                            return;
                                        }
                                    }
                                } else {
                                    ConnectorObject connectorObject = EpicUtility.resultObjectBuilder(attr, objectClass, attributesToGet);
                                    boolean isHandled = resultHandle(connectorObject, resultsHandler);
                                    if (!isHandled) {
                                        log.warn("Result Handler can not handle result Object list {0}", objectClass.getObjectClassValue());
                                        return;
                                    }
                                }


                        }

                        // Converting a missing context gives null, which ends the loop after this
                        // page.
                        contextMap = objectMapper.convertValue(searchResponse.get("SearchStateContext"), new TypeReference<Map<String, Object>>() {
                        });
                    } while (contextMap != null);
                }

            }
        }
    }

    /**
     * Adds an "items" list naming every key already in the map, each with Mode "Replace"; the
     * values stay at the top level. The map is changed in place and returned. Because "items" is
     * added after the loop, it never lists itself. For {A:1, B:2} the result gains items [{name:A,
     * Mode:Replace}, {name:B, Mode:Replace}].
     */
    private Map<String, Object> includeUpdatableAttrsInItemsArray(Map<String, Object> requestMap) {
        List<Map<String, Object>> items = new ArrayList<>();
        requestMap.forEach((key, value) -> {
            Map<String, Object> item = new HashMap<>();
            item.put("name", key);
            item.put("Mode", "Replace");
            items.add(item);
        });
        requestMap.put("items", items);
        return requestMap;
    }

    /**
     * Maps each of the four CSV class names to its configured file path. Any other class throws,
     * so a name added to the CSV set also needs a branch here.
     */
    private String getConfigPath(ObjectClass objectClass) {
        String filePath = null;
        if (objectClass.getObjectClassValue().equals("UserTemplate"))
            filePath = configuration.getUserTemplatesFilePath();
        else if (objectClass.getObjectClassValue().equals("UserSubTemplate"))
            filePath = configuration.getSubTemplatesFilePath();
        else if (objectClass.getObjectClassValue().equals("InBasketClassifications"))
            filePath = configuration.getInBasketFilePath();
        else if (ObjectClass.GROUP.equals(objectClass))
            filePath = configuration.getGroupsFilePath();
        else {
            log.error("ObjectClass " + objectClass.getObjectClassValue() + " is invalid");
            throw new ConnectorException(configuration.getMessage("ex.invalidObjectClass", objectClass));
        }
        return filePath;
    }

    /**
     * Hands a result to the handler that matches its runtime type. Null or any unmatched type
     * returns false, which every caller treats as a signal to stop handing out results.
     */
    private boolean resultHandle(Object result, ResultsHandler resultsHandler) {
        if (result instanceof ConnectorObject) {
            return resultsHandler.handle((ConnectorObject) result);
        } else if (result instanceof SearchResult && resultsHandler instanceof SearchResultsHandler) {
            ((SearchResultsHandler) resultsHandler).handleResult((SearchResult) result);
            return true;
        } else if (result instanceof SyncDelta) {
            return ((SyncResultsHandler) resultsHandler).handle((SyncDelta) result);
        }
        return false;
    }


}
