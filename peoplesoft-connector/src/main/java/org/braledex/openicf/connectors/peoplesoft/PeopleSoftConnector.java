package org.braledex.openicf.connectors.peoplesoft;

import PeopleSoft.Generated.CompIntfc.ICiPermList;
import PeopleSoft.Generated.CompIntfc.ICiPermListCollection;
import PeopleSoft.Generated.CompIntfc.ICiPersonalData;
import PeopleSoft.Generated.CompIntfc.ICiPersonalDataCollection;
import PeopleSoft.Generated.CompIntfc.IDeleteUserProfile;
import PeopleSoft.Generated.CompIntfc.IHrsAppCi;
import PeopleSoft.Generated.CompIntfc.IHrsAppCiCollection;
import PeopleSoft.Generated.CompIntfc.IRoleMaint;
import PeopleSoft.Generated.CompIntfc.IRoleMaintCollection;
import PeopleSoft.Generated.CompIntfc.IUserProfile;
import PeopleSoft.Generated.CompIntfc.IUserProfileCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.openicf.connectors.peoplesoft.util.PeopleSoftConstants;
import org.braledex.openicf.connectors.peoplesoft.util.PeopleSoftFilterTranslator;
import org.braledex.openicf.connectors.peoplesoft.util.PeopleSoftUtility;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeInfoBuilder;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfo;
import org.identityconnectors.framework.common.objects.ObjectClassInfoBuilder;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SchemaBuilder;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.PoolableConnector;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.SchemaOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;

import psft.pt8.joa.ISession;
import psft.pt8.joa.JOAException;

/**
 * Main implementation of the PeopleSoft Connector.
 */
@ConnectorClass(configurationClass = PeopleSoftConfiguration.class, displayNameKey = "connector.displayName")
public class PeopleSoftConnector implements PoolableConnector, SchemaOp, CreateOp, UpdateOp, TestOp, SearchOp<String>,
        DeleteOp {
    private static final Log logger = Log.getLog(PeopleSoftConnector.class);

    private PeopleSoftConfiguration peopleSoftConfiguration;
    /**
     * Set only in init from the configuration. Every operation reads this field instead of asking
     * the configuration again.
     */
    private volatile ISession peoplesoftSession;
    /**
     * Static, so one schema is shared by every connector instance in the JVM. The first schema()
     * call builds it, and later calls return that same object whatever configuration they run
     * under.
     */
    private static Schema schema = null;

    @Override
    public void init(Configuration configuration) {
        this.peopleSoftConfiguration = (PeopleSoftConfiguration) configuration;
        // The session is taken once per init. A pooled instance keeps using it until init runs
        // again.
        peoplesoftSession = peopleSoftConfiguration.getSession();
    }

    @Override
    public Configuration getConfiguration() {
        return peopleSoftConfiguration;
    }

    /**
     * Schema operation returns the ICF schema of the PeopleSoft connector: account, permission, role, external job
     * applicant and employee object classes.
     */
    @Override
    public Schema schema() {

        logger.ok("PeopleSoft schema");

        //Return the cached schema if it was already built.
        if (null != schema) {
            return schema;
        }

        //Create the Build for the schema
        final ObjectClassInfoBuilder objectClassInfoBuilder = new ObjectClassInfoBuilder();
        objectClassInfoBuilder.setType(ObjectClass.ACCOUNT_NAME);

        final Set<String> attributes = new HashSet<>();
        attributes.addAll(PeopleSoftConstants.REQUIRED_ATTRIBUTES);
        attributes.addAll(PeopleSoftConstants.OPTIONAL_ATTRIBUTES);

        //For each of the attributes in the USER component interface add the attributes in the Builder.
        attributes.forEach(attr -> {
            final AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
            attributeBuilder.setName(attr);
            attributeBuilder.setType(PeopleSoftUtility.getAttributeType(attr));
            // WorklistEntriesCount is the only account attribute that cannot be supplied on
            // create.
            attributeBuilder.setCreateable(!attr.equals("WorklistEntriesCount"));
            attributeBuilder.setUpdateable(!PeopleSoftConstants.NON_UPDATABLE_ATTRIBUTES.contains(attr));
            // One list drives both readable and returned-by-default, so an attribute in it is
            // hidden in both senses at once.
            attributeBuilder.setReadable(!PeopleSoftConstants.NON_READABLE_RETURNBYDEFAULT_ATTRIBUTES.contains(attr));
            attributeBuilder.setRequired(PeopleSoftConstants.REQUIRED_ATTRIBUTES.contains(attr));
            attributeBuilder.setReturnedByDefault(
                    !PeopleSoftConstants.NON_READABLE_RETURNBYDEFAULT_ATTRIBUTES.contains(attr));
            attributeBuilder.setMultiValued(PeopleSoftConstants.MULTI_VALUED_ATTRIBUTES.contains(attr));
            objectClassInfoBuilder.addAttributeInfo(attributeBuilder.build());
        });
        //Create the Build for the schema
        final ObjectClassInfoBuilder permissionObjectClassInfoBuilder = new ObjectClassInfoBuilder();
        permissionObjectClassInfoBuilder.setType(PeopleSoftConstants.PERMISSION);

        final Set<String> permissionAttributes = new HashSet<>(PeopleSoftConstants.PERMISION_ATTRIBUTES);

        //For each of the attributes in the PERMISSION component interface add the attributes in the Builder.
        permissionAttributes.forEach(attr -> {
            // Createable and updateable are never set for permissions, roles, applicants or
            // employees, so those flags keep the builder defaults.
            final AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
            attributeBuilder.setName(attr);
            attributeBuilder.setType(PeopleSoftUtility.getAttributeType(attr));
            attributeBuilder.setReadable(!PeopleSoftConstants.NON_READABLE_RETURNBYDEFAULT_ATTRIBUTES.contains(attr));
            // Required is tested against the same list the attributes come from, so every
            // permission attribute is marked required.
            attributeBuilder.setRequired(PeopleSoftConstants.PERMISION_ATTRIBUTES.contains(attr));
            attributeBuilder.setReturnedByDefault(
                    !PeopleSoftConstants.NON_READABLE_RETURNBYDEFAULT_ATTRIBUTES.contains(attr));
            attributeBuilder.setMultiValued(PeopleSoftConstants.MULTI_VALUED_ATTRIBUTES.contains(attr));
            permissionObjectClassInfoBuilder.addAttributeInfo(attributeBuilder.build());
        });
        //Create the Build for the schema
        final ObjectClassInfoBuilder roleObjectClassInfoBuilder = new ObjectClassInfoBuilder();
        roleObjectClassInfoBuilder.setType(PeopleSoftConstants.ROLE);

        final Set<String> roleAttributes = new HashSet<>(PeopleSoftConstants.ROLE_ATTRIBUTES);

        //For each of the attributes in the ROLE component interface add the attributes in the Builder.
        roleAttributes.forEach(attr -> {
            final AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
            attributeBuilder.setName(attr);
            attributeBuilder.setType(PeopleSoftUtility.getAttributeType(attr));
            attributeBuilder.setReadable(!PeopleSoftConstants.NON_READABLE_RETURNBYDEFAULT_ATTRIBUTES.contains(attr));
            // Only the Uid attribute is required for a role. Multi-valued uses the role-specific
            // list, not the shared MULTI_VALUED_ATTRIBUTES.
            attributeBuilder.setRequired(Uid.NAME.equals(attr));
            attributeBuilder.setReturnedByDefault(
                    !PeopleSoftConstants.NON_READABLE_RETURNBYDEFAULT_ATTRIBUTES.contains(attr));
            attributeBuilder.setMultiValued(PeopleSoftConstants.ROLE_MULTI_VAL_ATTRIBUTES.contains(attr));
            roleObjectClassInfoBuilder.addAttributeInfo(attributeBuilder.build());
        });
        //Create the Build for the schema
        final ObjectClassInfoBuilder ejaObjectClassInfoBuilder = new ObjectClassInfoBuilder();
        ejaObjectClassInfoBuilder.setType(PeopleSoftConstants.EXTERNAL_JOB_APPLICANT);

        final Set<String> ejaAttributes = new HashSet<>(PeopleSoftConstants.EJA_ATTRIBUTES);

        //For each of the attributes in the EJA component interface add the attributes in the Builder.
        ejaAttributes.forEach(attr -> {
            final AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
            attributeBuilder.setName(attr);
            attributeBuilder.setType(PeopleSoftUtility.getAttributeType(attr));
            attributeBuilder.setReadable(!PeopleSoftConstants.NON_READABLE_RETURNBYDEFAULT_ATTRIBUTES.contains(attr));
            // As with roles, only the Uid attribute is required for an external job applicant.
            attributeBuilder.setRequired(Uid.NAME.equals(attr));
            attributeBuilder.setReturnedByDefault(
                    !PeopleSoftConstants.NON_READABLE_RETURNBYDEFAULT_ATTRIBUTES.contains(attr));
            attributeBuilder.setMultiValued(PeopleSoftConstants.MULTI_VALUED_ATTRIBUTES.contains(attr));
            ejaObjectClassInfoBuilder.addAttributeInfo(attributeBuilder.build());
        });

        //Create the Build for the schema
        final ObjectClassInfoBuilder employeeObjectClassInfoBuilder = new ObjectClassInfoBuilder();
        employeeObjectClassInfoBuilder.setType(PeopleSoftConstants.EMPLOYEE);

        // The three employee lists may overlap. The HashSet keeps one entry per name, and required
        // and multi-valued are decided by membership in their own lists.
        final Set<String> employeeAttributes = new HashSet<>();
        employeeAttributes.addAll(PeopleSoftConstants.EMP_REQUIRED_ATTRIBUTES);
        employeeAttributes.addAll(PeopleSoftConstants.EMP_MULTIVAL_ATTRIBUTES);
        employeeAttributes.addAll(PeopleSoftConstants.EMP_ATTRIBUTES);

        //For each of the attributes in the EMPLOYEE component interface add the attributes in the Builder.
        employeeAttributes.forEach(attr -> {
            final AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
            attributeBuilder.setName(attr);
            attributeBuilder.setType(PeopleSoftUtility.getAttributeType(attr));
            attributeBuilder.setReadable(!PeopleSoftConstants.NON_READABLE_RETURNBYDEFAULT_ATTRIBUTES.contains(attr));
            attributeBuilder.setRequired(PeopleSoftConstants.EMP_REQUIRED_ATTRIBUTES.contains(attr));
            attributeBuilder.setReturnedByDefault(
                    !PeopleSoftConstants.NON_READABLE_RETURNBYDEFAULT_ATTRIBUTES.contains(attr));
            attributeBuilder.setMultiValued(PeopleSoftConstants.EMP_MULTIVAL_ATTRIBUTES.contains(attr));
            employeeObjectClassInfoBuilder.addAttributeInfo(attributeBuilder.build());
        });

        final SchemaBuilder schemaBuilder = new SchemaBuilder(PeopleSoftConnector.class);
        final ObjectClassInfo permissionObjectClassInfo = permissionObjectClassInfoBuilder.build();
        schemaBuilder.defineObjectClass(permissionObjectClassInfo);
        final ObjectClassInfo roleObjectClassInfo = roleObjectClassInfoBuilder.build();
        schemaBuilder.defineObjectClass(roleObjectClassInfo);
        final ObjectClassInfo ejaObjectClassInfo = ejaObjectClassInfoBuilder.build();
        schemaBuilder.defineObjectClass(ejaObjectClassInfo);
        final ObjectClassInfo employeeObjectClassInfo = employeeObjectClassInfoBuilder.build();
        schemaBuilder.defineObjectClass(employeeObjectClassInfo);

        //Generate the object based on the  builder and return the schema.
        final ObjectClassInfo objectClassInfo = objectClassInfoBuilder.build();
        schemaBuilder.defineObjectClass(objectClassInfo);
        // defineObjectClass registers each class for every operation the connector implements.
        // Clearing here and re-adding below limits each class to the operations listed in
        // ACCOUNT_OPERATIONS or OTH_OBJ_OPERATIONS.
        schemaBuilder.clearSupportedObjectClassesByOperation();

        //Account Supported object classes.
        PeopleSoftConstants.ACCOUNT_OPERATIONS.forEach(operation -> schemaBuilder
                .addSupportedObjectClass(operation, objectClassInfo));

        // Permission, role, applicant and employee always share one operation list. Moving a class
        // to its own list needs a separate loop.
        PeopleSoftConstants.OTH_OBJ_OPERATIONS.forEach(operation -> {
            schemaBuilder.addSupportedObjectClass(operation, permissionObjectClassInfo);
            schemaBuilder.addSupportedObjectClass(operation, roleObjectClassInfo);
            schemaBuilder.addSupportedObjectClass(operation, ejaObjectClassInfo);
            schemaBuilder.addSupportedObjectClass(operation, employeeObjectClassInfo);
        });

        schema = schemaBuilder.build();
        logger.ok("Schema: {0}", schema);
        return schema;
    }

    /**
     * Test the configuration and connection to PeopleSoft. This calls the internal testOp of the PeopleSoft
     * utility.
     */

    @Override
    public void test() {
        logger.ok("PeopleSoft test operation");
        // Only delegates, so the outcome depends entirely on PeopleSoftUtility.testOp and the
        // stored configuration.
        PeopleSoftUtility.testOp(peopleSoftConfiguration);
    }

    @Override
    public FilterTranslator<String> createFilterTranslator(ObjectClass objectClass, OperationOptions operationOptions) {
        // The object class is validated before any translator exists, so an unsupported class
        // fails here and never reaches filter translation.
        PeopleSoftUtility.validateObjectClass(objectClass, peopleSoftConfiguration);
        return new PeopleSoftFilterTranslator(peopleSoftConfiguration);
    }

    /**
     * executeQuery operation returns PeopleSoft objects for Search and Filter operations, paged when a page size is
     * given.
     *
     * @param objectClass      the object class whose instances are to be searched on target PeopleSoft
     * @param filter           the filter produced by the filter translator
     * @param resultHandler    the handlers to retrieve the search results
     * @param operationOptions the options to retrieve the search results
     *
     * @throws {@link ConnectorException} when invalid parameters are given and exception occurs during search
     *                operation on peopleSoft connector
     */
    @Override
    public void executeQuery(ObjectClass objectClass, String filter, ResultsHandler resultHandler,
            OperationOptions operationOptions) {
        logger.ok("PeopleSoft search operation");

        PeopleSoftUtility.validateObjectClass(objectClass, peopleSoftConfiguration);

        try {
            // Follows the framework contract: null when the caller asked for no specific
            // attributes. It is passed as-is to every fetch and generate call.
            final String[] attributesToGet = operationOptions.getAttributesToGet();

            // All five component interfaces are obtained up front for every search, whatever the
            // object class. Only the one matching the class is used afterwards.
            IUserProfile oUserProfile = PeopleSoftUtility.userProfileComponentInterface(peoplesoftSession);
            List<Map<String, Object>> responseList = new ArrayList<>();

            Map<String, Object> responsePayload = new HashMap<>();

            //Page Size and offset of records
            Integer offset = PeopleSoftConstants.DEFAULT_OFFSET;
            // Defaults used when the caller sends no paging options: start at record 0 and emit
            // results in batches of 50.
            Integer pageSize = PeopleSoftConstants.DEFAULT_LIMIT;

            ICiPermList oCiPermList = PeopleSoftUtility.permissionListComponentInterface(peoplesoftSession);
            IRoleMaint oRoleMaint = PeopleSoftUtility.roleComponentInterface(peoplesoftSession);
            IHrsAppCi oHrsAppCi = PeopleSoftUtility.externalJobApplicantComponentInterface(peoplesoftSession);
            ICiPersonalData oCiPersonalData = PeopleSoftUtility.employeeComponentInterface(peoplesoftSession);

            //No filter, or a complex filter containing "&&" or "-": list the collection page by page.
            if (filter == null || filter.contains("&&")
                    || filter.contains("-")) {

                // These helpers act on the same interface instance whose find() is called below,
                // so they must run before find() to affect it.
                if (filter != null) {
                    if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.EMPLOYEE)) {
                        PeopleSoftUtility.getComplexFilterEmployeeInformation(oCiPersonalData, filter);
                    }
                    if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.ROLE)) {
                        PeopleSoftUtility.getComplexFilterRoleInformation(oRoleMaint, filter);
                    }
                }

                // For accounts, create() is called on the profile before find(). A false result is
                // reported through createUserProfileError.
                if (objectClass.equals(ObjectClass.ACCOUNT) && !oUserProfile.create()) {
                    PeopleSoftUtility.createUserProfileError();
                }

                // The offset is read only when a page size is also given. An offset on its own is
                // ignored and the walk starts at 0.
                if (null != operationOptions.getPageSize()) {
                    pageSize = operationOptions.getPageSize();
                    // Out-of-range sizes fall back to 50, not to the nearest bound. For example, a
                    // requested 500 becomes 50, and a requested 0 becomes 50.
                    if (pageSize > PeopleSoftConstants.MAX_LIMIT) {
                        logger.warn("Exceeds maximum page limit {0}", pageSize);
                        pageSize = PeopleSoftConstants.DEFAULT_LIMIT;
                    }
                    if (pageSize < PeopleSoftConstants.MIN_LIMIT) {
                        logger.warn("Minimum page limit should be greater than {0}", pageSize);
                        pageSize = PeopleSoftConstants.DEFAULT_LIMIT;
                    }
                    if (null != operationOptions.getPagedResultsOffset()) {
                        offset = operationOptions.getPagedResultsOffset();
                        if (offset < 0) {
                            logger.warn("Minimum offset should be greater than {0}", offset);
                            offset = PeopleSoftConstants.DEFAULT_OFFSET;
                        }
                    }
                }

                // Index just past the current page. For example, offset 100 and page size 50 give
                // 150, so the page ends when i reaches 149.
                int pageEnd = offset + pageSize;

                /**
                 * PeopleSoft collection count from the Component interface.
                 */
                long count = 0;
                //Initialise the Collection interfaces.
                IUserProfileCollection oUserProfileCollection = null;
                ICiPermListCollection oCiPermListCollection = null;
                IRoleMaintCollection oRoleMaintCollection = null;
                IHrsAppCiCollection oHrsAppCiCollection = null;
                ICiPersonalDataCollection oCiPersonalDataCollection = null;

                //Initialise the Collection interfaces and get the total records in the collection from Peoplesoft.
                if (objectClass.equals(ObjectClass.ACCOUNT)) {
                    // count is the full collection size, not the page size. When count <= offset
                    // the loop never runs and the handler receives nothing.
                    oUserProfileCollection = oUserProfile.find();
                    count = oUserProfileCollection.getCount();
                } else if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.PERMISSION)) {
                    oCiPermListCollection = oCiPermList.find();
                    count = oCiPermListCollection.getCount();
                } else if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.ROLE)) {
                    oRoleMaintCollection = oRoleMaint.find();
                    count = oRoleMaintCollection.getCount();
                } else if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.EMPLOYEE)) {
                    oCiPersonalDataCollection = oCiPersonalData.find();
                    count = oCiPersonalDataCollection.getCount();
                } else if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.EXTERNAL_JOB_APPLICANT)) {
                    oHrsAppCiCollection = oHrsAppCi.find();
                    count = oHrsAppCiCollection.getCount();
                }

                /**
                 * Walk the collection from the offset:
                 * 1. Build a payload map for each item and add it to the response list.
                 * 2. At the end of each page hand the list to generateConnectObject; if a page size was requested,
                 *    stop after the first page, otherwise continue with the next page.
                 */
                for (int i = offset; i < count; i++) {
                    // Each branch replaces the interface variable with the i-th item and then
                    // fetches it into a fresh payload map. Only the branch matching the object
                    // class fires.
                    if (objectClass.equals(ObjectClass.ACCOUNT) && oUserProfileCollection != null) {
                        oUserProfile = oUserProfileCollection.item(i);
                        oUserProfile.get();
                        responsePayload = PeopleSoftUtility.fetchSingleUser(oUserProfile, attributesToGet);
                    }
                    if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.PERMISSION)
                            && oCiPermListCollection != null) {
                        oCiPermList = oCiPermListCollection.item(i);
                        oCiPermList.get();
                        responsePayload = PeopleSoftUtility.fetchSinglePermissionList(oCiPermList);
                    }
                    if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.ROLE)
                            && oRoleMaintCollection != null) {
                        oRoleMaint = oRoleMaintCollection.item(i);
                        oRoleMaint.get();
                        responsePayload = PeopleSoftUtility.fetchSingleRole(oRoleMaint, attributesToGet);
                    }
                    if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.EMPLOYEE)
                            && oCiPersonalDataCollection != null) {
                        oCiPersonalData = oCiPersonalDataCollection.item(i);
                        oCiPersonalData.get();
                        responsePayload = PeopleSoftUtility.fetchSingleEmployee(oCiPersonalData, attributesToGet);
                    }
                    if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.EXTERNAL_JOB_APPLICANT)
                            && oHrsAppCiCollection != null) {
                        oHrsAppCi = oHrsAppCiCollection.item(i);
                        responsePayload = PeopleSoftUtility.fetchSingleExternalJobApplicant(oHrsAppCi, attributesToGet);
                    }
                    // Records build up across the page until a boundary below flushes them to the
                    // handler.
                    responseList.add(responsePayload);
                    // Page boundary. For example, with no paging options and count 120, batches of
                    // 50, 50 and 20 are emitted at i = 49, 99 and 119. With count 100, the last
                    // batch goes out here at i = 99 and the end-of-records branch does not fire.
                    if (i == (pageEnd - 1)) {
                        boolean more = PeopleSoftUtility.generateConnectObject(responseList, resultHandler,
                                attributesToGet, objectClass);
                        // This reads the raw option, not the adjusted pageSize. A requested 500
                        // (reset to 50) stops after 50 records. A requested 0 or negative size
                        // (also reset to 50) does not stop, so every record is returned in batches
                        // of 50. A handler that asked to stop ends the walk too.
                        if (!more || null != operationOptions.getPageSize() && operationOptions.getPageSize() > 0) {
                            break;
                        } else {
                            pageEnd += pageSize;
                            // A new list per batch, so records already handed over are not sent
                            // again with the next page.
                            responseList = new ArrayList<>();
                        }
                    } else if (i == (count - 1)) {
                        // reached the end of the records, generate the connector framework objects
                        PeopleSoftUtility.generateConnectObject(responseList, resultHandler, attributesToGet, objectClass);
                    }
                }
            } else if (!filter.isEmpty()) {

                // An empty filter reaches neither branch, so the search returns no records and the
                // handler is never called.
                if (objectClass.equals(ObjectClass.ACCOUNT)) {
                    responsePayload = PeopleSoftUtility.getFilterUserInformation(oUserProfile, peopleSoftConfiguration,
                            peoplesoftSession, filter, responsePayload, attributesToGet);
                } else if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.PERMISSION)) {
                    responsePayload = PeopleSoftUtility.getFilterPermissionInformation(oCiPermList, peopleSoftConfiguration,
                            peoplesoftSession, filter, responsePayload, attributesToGet);
                } else if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.ROLE)) {
                    responsePayload = PeopleSoftUtility.getFilterRoleInformation(oRoleMaint, peopleSoftConfiguration,
                            peoplesoftSession, filter, responsePayload, attributesToGet);
                } else if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.EMPLOYEE)) {
                    responsePayload = PeopleSoftUtility.getFilterEmployeeInformation(oCiPersonalData, peopleSoftConfiguration,
                            peoplesoftSession, filter, responsePayload, attributesToGet);
                } else if (objectClass.getObjectClassValue().equals(PeopleSoftConstants.EXTERNAL_JOB_APPLICANT)) {
                    responsePayload = PeopleSoftUtility.getFilterExternalJobApplicantInformation(oHrsAppCi, peopleSoftConfiguration,
                            peoplesoftSession, filter, responsePayload, attributesToGet);
                }
                // Exactly one payload map is added on this path. Each helper receives the caller's
                // map and returns the one to emit.
                responseList.add(responsePayload);

                // generate the connector framework object for the single filtered record
                PeopleSoftUtility.generateConnectObject(responseList, resultHandler, attributesToGet, objectClass);
            }
        } catch (JOAException exception) {
            // Only JOAException is converted here. Other runtime exceptions from the utility calls
            // pass through unwrapped.
            logger.error("Exception occurred during search operation {0}", exception);
            throw ConnectorException.wrap(exception);
        }
    }

    /**
     * The PeopleSoft create operation implementation. A request is received to create an account on the target
     * PeopleSoft application with a set of attributes. Parameters identify the object class, the attributes with
     * values, and any operation options that might impact how the operation is performed.
     *
     * @param objectClass      the object class whose instance is to be created on PeopleSoft
     * @param createAttributes the attributes set that contains the attribute name as Key and Value for the attributes.
     * @param operationOptions the operation options that filter the information returned by a read/search operation.
     *
     * @return uid unique identifier of the user account
     *
     * @throws {@link ConnectorException} when invalid parameters are given and exception occurs during create
     *                operation on peopleSoftConnector
     */
    @Override
    public Uid create(ObjectClass objectClass, Set<Attribute> createAttributes, OperationOptions operationOptions) {
        logger.ok("PeopleSoft create operation");

        PeopleSoftUtility.validateObjectClass(objectClass, peopleSoftConfiguration);

        try {
            final IUserProfile oUserProfile = PeopleSoftUtility.userProfileComponentInterface(peoplesoftSession);

            // The payload is built from the attributes before the interface enters create mode, so
            // bad input can fail before any PeopleSoft state changes.
            Map<String, Object> requestMap = PeopleSoftUtility.requestPayload(createAttributes, peopleSoftConfiguration,
                    "CREATE");

            // create() must precede setting fields. createUpdateOperation then populates the new
            // profile.
            if (!oUserProfile.create()) {
                PeopleSoftUtility.createUserProfileError();
            }

            PeopleSoftUtility.createUpdateOperation(requestMap, oUserProfile, "CREATE",
                    peopleSoftConfiguration);

            /**
             * It will return a true, if it saves successfully or it returns false to indicate that the transaction
             * backed out.
             */

            final boolean status = oUserProfile.save();
            // A false status from save() is reported through checkResultStatus together with the
            // session.
            PeopleSoftUtility.checkResultStatus(status, "CREATE", peopleSoftConfiguration, peoplesoftSession);
            // The Uid is the user ID as read back from the profile after save, not a value taken
            // from the request attributes.
            return new Uid(oUserProfile.getUserID());
        } catch (ConnectorException exception) {
            logger.error(
                    "Peoplesoft user creation failed with attributes {0} while performing POST, because of exception: {1}",
                    new Object[] { createAttributes, exception.getMessage() });
            // Rethrown unchanged so the caller sees the original exception rather than a second
            // wrapper. This catch exists only to log.
            throw exception;
        } catch (JOAException exception) {
            logger.error(
                    "Peoplesoft user creation failed with attributes {0} while performing POST, because of exception: {1}",
                    new Object[] { createAttributes, exception.getMessage() });
            // The checked JOA exception is turned into the framework's runtime ConnectorException.
            throw ConnectorException.wrap(exception);
        }
    }

    /**
     * The PeopleSoft update method. A request is received to update an account on the target PeopleSoft application
     * with a set of attributes. Parameters identify the object class, the modifications to apply, and any operation
     * options that might impact how the operation is performed.
     *
     * @param objectClass      the object class whose instance is to be updated on PeopleSoft
     * @param uid              unique identifier that was returned by create operation / search operation.
     * @param updateAttributes the attributes set that contains the attribute name as Key and Value for the attributes.
     * @param operationOptions the operation options that filter the information returned by a read/search operation.
     *
     * @return uid unique identifier of the user account
     *
     * @throws {@link ConnectorException} when invalid parameters are given and exception occurs during update
     *                operation on peopleSoft connector
     */

    @Override
    public Uid update(ObjectClass objectClass, Uid uid, Set<Attribute> updateAttributes,
            OperationOptions operationOptions) {
        logger.ok("PeopleSoft update operation");

        PeopleSoftUtility.validateObjectClass(objectClass, peopleSoftConfiguration);

        try {
            final IUserProfile oUserProfile = PeopleSoftUtility.userProfileComponentInterface(peoplesoftSession);

            Map<String, Object> requestMap = PeopleSoftUtility.requestPayload(updateAttributes, peopleSoftConfiguration,
                    "UPDATE");

            // The key must be set before get(), which loads the existing profile for that user ID.
            oUserProfile.setUserID(uid.getUidValue());

            if (!oUserProfile.get()) {
                PeopleSoftUtility.getComponentInterfaceError(peopleSoftConfiguration, peoplesoftSession,
                        "UPDATE");
            }

            // Changes are applied to the loaded profile, so attributes not in the request keep
            // their stored values.
            PeopleSoftUtility.createUpdateOperation(requestMap, oUserProfile, "UPDATE",
                    peopleSoftConfiguration);

            /**
             * It will return a true, if it saves successfully or it returns false to indicate that the transaction
             * backed out.
             */
            final boolean status = oUserProfile.save();
            PeopleSoftUtility.checkResultStatus(status, "UPDATE", peopleSoftConfiguration, peoplesoftSession);
            // The incoming uid is returned unchanged, so this operation never yields a different
            // identifier.
            return uid;
        } catch (ConnectorException exception) {
            logger.error(
                    "Peoplesoft user update failed with attributes {0} while performing PUT, because of exception: {1}",
                    new Object[] { updateAttributes, exception.getMessage() });
            throw exception;
        } catch (JOAException exception) {
            logger.error(
                    "Peoplesoft user update failed with attributes {0} while performing PUT, because of exception: {1}",
                    new Object[] { updateAttributes, exception.getMessage() });
            throw ConnectorException.wrap(exception);
        }
    }

    /**
     * The PeopleSoft delete method. A request is received to delete an account on the target PeopleSoft application;
     * the uid of the object must be provided.
     *
     * @param objectClass      the object class whose instance is to be deleted on PeopleSoft
     * @param uid              unique identifier that was returned by create operation / search operation
     * @param operationOptions the operation options that filter the information returned by a read/search operation.
     *
     * @throws {@link ConnectorException} when invalid parameters are given and exception occurs during delete
     *                operation on peopleSoft connector
     */
    @Override
    public void delete(ObjectClass objectClass, Uid uid, OperationOptions operationOptions) {
        logger.ok("PeopleSoft delete operation");

        PeopleSoftUtility.validateObjectClass(objectClass, peopleSoftConfiguration);

        try {
            // Deletion uses its own component interface, separate from the user profile one used
            // by create and update.
            final IDeleteUserProfile oDeleteUserProfile = PeopleSoftUtility
                    .deleteUserProfileComponentInterface(peoplesoftSession);

            // The operator ID must be set before get() loads the profile to delete.
            oDeleteUserProfile.setOprid(uid.getUidValue());

            if (!oDeleteUserProfile.get()) {
                PeopleSoftUtility.getComponentInterfaceError(peopleSoftConfiguration, peoplesoftSession,
                        "DELETE");
            }

            /**
             * It will return a true, if it saves successfully or it returns false to indicate that the transaction
             * backed out.
             */
            final boolean status = oDeleteUserProfile.save();
            // The deletion takes effect through save(). A false status is reported like create and
            // update.
            PeopleSoftUtility.checkResultStatus(status, "DELETE", peopleSoftConfiguration, peoplesoftSession);
        } catch (ConnectorException exception) {
            logger.error(
                    "Peoplesoft user deletion failed with id: {0} while performing DELETE, because of exception: {1}",
                    new Object[] { uid.getUidValue(), exception.getMessage() });
            throw exception;
        } catch (JOAException exception) {
            logger.error(
                    "Peoplesoft user deletion failed with id: {0} while performing DELETE, because of exception: {1}",
                    new Object[] { uid.getUidValue(), exception.getMessage() });
            throw ConnectorException.wrap(exception);
        }
    }

    @Override
    public void checkAlive() {
        logger.ok("Check alive");
        // Only checks that a session reference exists. It makes no call to the application server.
        if (null == peoplesoftSession) {
            logger.error("Session is null");
            throw new ConnectorException("Unable to connect to the Application Server");
        }
    }

    @Override
    public void dispose() {
        logger.ok("Configuration disposed");
        // Only the configuration reference is cleared. The session and the static schema are left
        // as they are.
        peopleSoftConfiguration = null;
    }
}
