package org.braledex.openicf.connectors.as400;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400ConnectionPool;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.User;
import com.ibm.as400.access.UserList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.braledex.openicf.connectors.as400.util.As400Constants;
import org.braledex.openicf.connectors.as400.util.As400FilterTranslator;
import org.braledex.openicf.connectors.as400.util.As400Utility;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.AlreadyExistsException;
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
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SchemaBuilder;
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
 * Manages AS400 user profiles as accounts and group profiles as groups by running CL commands over
 * connections taken from the pool held by the configuration.
 */
@ConnectorClass(configurationClass = As400Configuration.class, displayNameKey = "Connector.displayName")
public class As400Connector
        implements Connector, SchemaOp, TestOp, SearchOp<String>, CreateOp, UpdateOp, DeleteOp {

    /**
     * Logger for the As400 Connector
     */
    private static final Log logger = Log.getLog(As400Connector.class);

    /**
     * Characters permitted in an As400 user profile name
     */
    private static final Pattern USER_PROFILE_NAME = Pattern.compile("[A-Za-z0-9$#@_.]+");

    /**
     * Configuration for the As400 Connector
     */
    private As400Configuration configuration;

    /**
     * Schema for the As400 Connector
     */
    private static Schema schema;

    // the As400 ConnectionPool
    private AS400ConnectionPool as400ConnectionPool;

    // the As400 Connection object
    private AS400 as400Connection;


    /**
     * Gets the Configuration context for this connector.
     */
    @Override
    public Configuration getConfiguration() {
        return this.configuration;
    }

    /**
     * Callback method to receive the {@link Configuration}.
     */
    @Override
    public void init(Configuration cfg) {
        this.configuration = (As400Configuration) cfg;
        // Fetching the pool also creates the client that configuration.getConnection() relies on,
        // so every later operation can take a connection.
        as400ConnectionPool = this.configuration.getConnectionPool();
    }

    /**
     * Disposes of the {@code As400Connector}. This
     * method will be called when the ConnectorFramework doesn't need this
     * connector any more. Returns an open connection to the pool.
     */
    @Override
    public void dispose() {
        logger.info("As400 connector disposed");

        // if connection already established make it return to pool
        if (as400Connection != null && (as400Connection.isConnectionAlive() || as400Connection.isConnected())) {
            // Only a live or connected connection is returned to the pool.
            as400ConnectionPool.returnConnectionToPool(as400Connection);
        }
        // With the configuration dropped, this instance can run no further operations.
        configuration = null;
    }

    /**
     * As400 connector test operation
     */
    @Override
    public void test() {
        logger.ok("As400 test operation");
        as400Connection = configuration.getConnection();

        try {
            // Success is logged only when the connection's user id equals the configured user
            // name; a different id neither logs nor throws. Any failure, including a null user id,
            // is wrapped as a ConnectorException.
            if (as400Connection.getUserId().equals(configuration.getUserName())) {
                logger.ok("Test connection is successful");
            }
        } catch (Exception ex) {
            logger.error("Test operation failed: {0}", As400Utility.getErrorTrace(ex));
            throw ConnectorException.wrap(ex);
        }
    }

    /**
     * Generates schema object class for user and group
     */
    @Override
    public Schema schema() {
        logger.info("As400 schema");

        // get the schema if it is built before
        if (schema != null) {
            // The schema is static, so the first build is reused by every instance of this class.
            // Its content comes only from constants, so every build would be equal.
            return schema;
        }
        SchemaBuilder schemaBuilder = new SchemaBuilder(As400Connector.class);

        // create object class info for account
        ObjectClassInfoBuilder objectClassInfoBuilder = new ObjectClassInfoBuilder();
        objectClassInfoBuilder.setType(ObjectClass.ACCOUNT_NAME);

        // get all the optional attributes that are supported by this connector
        Set<String> attributes = new HashSet<>();
        // A set is used so that Name appears only once even if the optional list contains it too.
        attributes.add(Name.NAME);
        attributes.addAll(As400Constants.AS400_USER_PROFILE_OPTIONAL_ATTRIBUTES);

        // create each attribute and add it to the object class info builder
        for (String attr : attributes) {
            AttributeInfoBuilder attributeInfoBuilder = new AttributeInfoBuilder();
            attributeInfoBuilder.setName(attr);
            attributeInfoBuilder.setType(As400Utility.getAttributeType(attr));
            attributeInfoBuilder.setCreateable(!As400Constants.AUTO_GENERATED_ATTRIBUTES.contains(attr));
            attributeInfoBuilder.setUpdateable(!As400Constants.NOT_UPDATABLE_ATTRIBUTES.contains(attr));
            attributeInfoBuilder.setReadable(!As400Constants.NOT_RETURNABLE_ATTRIBUTES.contains(attr));
            attributeInfoBuilder.setReturnedByDefault(!As400Constants.NOT_RETURNABLE_ATTRIBUTES.contains(attr));

            // this is used to make sure the Name Attribute is only required attribute
            attributeInfoBuilder.setRequired(attr.equals(Name.NAME));
            attributeInfoBuilder.setMultiValued(As400Constants.MULTIVALUED_ATTRIBUTES.contains(attr));
            // add each attribute to the object class info builder
            objectClassInfoBuilder.addAttributeInfo(attributeInfoBuilder.build());
        }

        // Create object class info for group
        ObjectClassInfoBuilder groupObjectClassInfoBuilder = new ObjectClassInfoBuilder();
        groupObjectClassInfoBuilder.setType(ObjectClass.GROUP_NAME);

        // Apart from required, group attributes keep the builder defaults for every flag.
        Set<String> groupAttributes = new HashSet<>(As400Constants.GROUP_ATTRIBUTES);

        //create each attribute through lambda and add it to object class builder group
        groupAttributes.forEach(attr -> {
            AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
            attributeBuilder.setName(attr);
            attributeBuilder.setType(As400Utility.getAttributeType(attr));

            // this is used to make sure the Name Attribute is only required attribute
            attributeBuilder.setRequired(attr.equals(Name.NAME));
            groupObjectClassInfoBuilder.addAttributeInfo(attributeBuilder.build());
        });

        // add object class info for the above created attributes
        ObjectClassInfo objectClassInfo = objectClassInfoBuilder.build();
        ObjectClassInfo groupObjectClassInfo = groupObjectClassInfoBuilder.build();

        // add object class info to schema builder
        schemaBuilder.defineObjectClass(objectClassInfo);

        // defineObjectClass registers each class for every operation this connector implements.
        // Clearing and then re-adding below limits accounts and groups to their own operation
        // lists.
        schemaBuilder.defineObjectClass(groupObjectClassInfo);

        // clear any the object class previously added by operations
        schemaBuilder.clearSupportedObjectClassesByOperation();

        // add supported object class to the given ACCOUNT_OPERATIONS
        As400Constants.ACCOUNT_OPERATIONS.forEach((operation) -> schemaBuilder.addSupportedObjectClass(operation, objectClassInfo));

        // add supported object class to the given GROUP_OBJECT_OPERATIONS
        As400Constants.GROUP_OBJECT_OPERATIONS.forEach((operation) -> schemaBuilder.addSupportedObjectClass(operation, groupObjectClassInfo));

        // built the schema from the above schema builder
        schema = schemaBuilder.build();
        return schema;
    }

    /**
     * This method returns the filter translator object of type As400 filter translator
     *
     * @param objectClass
     * @param operationOptions
     * @return the As400 filter translator
     */
    @Override
    public FilterTranslator<String> createFilterTranslator(final ObjectClass objectClass,
                                                           final OperationOptions operationOptions) {
        logger.info("As400 filter translator");
        // The object class is checked here, before any search begins.
        As400Utility.validateObjectClass(objectClass, configuration);
        return new As400FilterTranslator();
    }

    /**
     * Get the user/group information from As400
     *
     * @param objectClass,      object class account type for user operations and group type for group operations.
     * @param filter,           As400 filter.
     * @param resultsHandler,   the connector object will be added to this resultHandler.
     * @param operationOptions, return all the default attributes else the attributes found in operations options.
     */
    @Override
    public void executeQuery(ObjectClass objectClass, String filter,
                             ResultsHandler resultsHandler, OperationOptions operationOptions) {
        logger.info("As400 search operation");

        As400Utility.validateObjectClass(objectClass, configuration);
        String[] attributesToGet = operationOptions.getAttributesToGet();

        // Creates AS400 connection
        as400Connection = configuration.getConnection();

        try {
            // A non-blank filter is used as a profile name. A profile that does not exist yields
            // no result and no error.
            if (!StringUtil.isBlank(filter)) {

                // search user object identified by filter provider
                User user = new User(as400Connection, filter);

                if (user.exists()) {
                    // build a connector object and pass it to result handler
                    ConnectorObject connectorObject = As400Utility.buildConnectorObject(attributesToGet, user, objectClass);
                    logger.ok("Connector object: {0}", connectorObject.getAttributes());

                    if (!resultsHandler.handle(connectorObject)) {

                        // stop the search
                        return;
                    }
                } // filter
            } else {

                //get all users
                int offset = As400Constants.DEFAULT_OFFSET;
                // Defaults: start at the first profile and read 50 per page.
                int limit = As400Constants.DEFAULT_LIMIT;

                if (operationOptions.getPageSize() != null) {
                    // A page size below 1 is ignored and the limit stays 50. A negative offset is
                    // ignored and the offset stays 0.
                    if (operationOptions.getPageSize() < As400Constants.MINIMUM_LIMIT) {
                        logger.warn(
                                "Minimum limit should be greater than: {0}", limit);
                    } else {
                        limit = operationOptions.getPageSize();
                    }
                }

                if (operationOptions.getPagedResultsOffset() != null) {
                    if (operationOptions.getPagedResultsOffset() < 0) {
                        logger.warn(
                                "Minimum offset should be greater than: {0}", offset);
                    } else {
                        offset = operationOptions.getPagedResultsOffset();
                    }
                }

                //get the user attributes for the userlist and group
                UserList userList = null;

                // *USER lists ordinary profiles for accounts and *GROUP lists group profiles for
                // groups.
                if (objectClass.equals(ObjectClass.ACCOUNT)) {
                    userList = new UserList(as400Connection, "*USER", "*NONE");
                } else if (objectClass.equals(ObjectClass.GROUP)) {
                    userList = new UserList(as400Connection, "*GROUP", "*NONE");
                }

                // The profile count is read once, before paging begins. The loop stops as soon as
                // the offset reaches it.
                int userCount = userList.getLength();

                // Example with no page size and 120 profiles at the default limit of 50: pages are
                // read at offsets 0, 50 and 100, and the offset of 150 ends the loop. The body
                // always runs once before the check.
                do {
                    // get the current page of user records
                    User[] listOfUser = userList.getUsers(offset, limit);

                    for (User user : listOfUser) {

                        // build a connector object and pass it to result handler
                        ConnectorObject connectorObject =
                                As400Utility.buildConnectorObject(attributesToGet, user, objectClass);
                        logger.ok("Connector object: {0}", connectorObject.getAttributes());

                        if (!resultsHandler.handle(connectorObject)) {
                            // stop processing
                            return;
                        }
                    }

                    // With a positive page size only the page at the requested offset is returned.
                    // For example, pageSize 20 with offset 40 returns profiles 40 to 59.
                    if (operationOptions.getPageSize() != null && operationOptions.getPageSize() > 0) {

                        // when page size is specified then this return only the current page
                        return;
                    }
                    offset += limit;
                } while (offset < userCount);
            }
        } catch (ConnectorException connectorEx) {

            // ConnectorException and its subclasses are rethrown unchanged so the caller keeps
            // their type. This catch must stay ahead of the generic one, which wraps everything
            // else.
            logger.error(
                    "As400 user search failed while performing GET, because of exception: {0}",
                    As400Utility.getErrorTrace(connectorEx));

            throw connectorEx;
        } catch (Exception ex) {

            logger.error(
                    "As400 user search failed while performing GET, because of exception: {0}",
                    As400Utility.getErrorTrace(ex));

            throw ConnectorException.wrap(ex);
        }
    }

    /**
     * Create the user/group in AS400
     *
     * @param objectClass,      object class account
     * @param attributes,       attributes set
     * @param operationOptions
     * @return uid of the As400 user
     */
    @Override
    public Uid create(final ObjectClass objectClass, final Set<Attribute> attributes,
                      final OperationOptions operationOptions) {
        logger.ok("As400 create operation");

        As400Utility.validateObjectClass(objectClass, configuration);

        // Creates As400 connection
        as400Connection = configuration.getConnection();

        try {
            // The payload is checked against the schema before any command runs, so a rejected
            // request sends nothing to the system.
            As400Utility.validateRequestPayload(attributes, configuration, schema());
            //build the command
            CommandCall command = new CommandCall(as400Connection);

            // get the user name from the attributeset
            String uid = AttributeUtil.getAsStringValue(AttributeUtil.getNameFromAttributes(attributes));

            // The command does not signal failure by throwing; the outcome is read only from the
            // message list below.
            command.run(As400Utility.buildRequestPayload(uid, attributes, "CREATE"));

            // get any message list if the creation is falied
            AS400Message[] messages = command.getMessageList();
            List<String> errorList = new ArrayList<>();
            List<String> errorListId = new ArrayList<>();

            boolean userCreated = false;

            // check for empty help
            for (AS400Message message : messages) {

                // Only messages with non-empty help text count as errors. Other messages are left
                // out of the error report.
                if (message.getHelp() != null) {
                    if (!message.getHelp().isEmpty()) {
                        errorList.add(message.getText());
                        errorListId.add(message.getID());
                    }
                }
                // CPC2204 marks a successful create and outweighs any error messages in the same
                // list.
                if (message.getID().equals("CPC2204")) {
                    userCreated = true;
                }
            }
            // show the conditions when created user or an error occured
            if (errorList.isEmpty() || userCreated) {
            } else if (errorListId.contains("CPF2214")) {
                // Reached only when errors exist and no success message came back. CPF2214 among
                // them becomes AlreadyExistsException; any other error becomes a generic failure
                // that lists the error texts.
                logger.error("User with same name already exists in As400: {0}", uid);
                throw new AlreadyExistsException(configuration.getMessage("ex.userAlreadyExists", uid));
            } else {
                logger.error(
                        "As400 user creation failed with attributes {0} while performing POST,"
                                + "because of exception: {1}", attributes, As400Utility.getErrorTrace(new ConnectorException()));

                throw new ConnectorException(configuration.getMessage("ex.operationFailed", errorList));

            }
            // The returned Uid is the Name value, so for accounts Name and Uid are the same.
            return new Uid(uid);
        } catch (ConnectorException connectorEx) {

            logger.error(
                    "As400 user creation failed with attributes {0} while performing POST, "
                            + "because of exception: {1}", attributes, As400Utility.getErrorTrace(connectorEx));

            throw connectorEx;
        } catch (Exception ex) {

            logger.error(
                    "As400 user creation failed with attributes {0} while performing POST, "
                            + "because of exception: {1}", attributes, As400Utility.getErrorTrace(ex));

            throw ConnectorException.wrap(ex);
        }
    }

    /**
     * Update the user/group attributes in AS400
     *
     * @param objectClass,      object class account to update the user/group info.
     * @param uid,              uid of the user.
     * @param attributes,       attributes of the user.
     * @param operationOptions
     * @return uid of the As400 user.
     */
    @Override
    public Uid update(final ObjectClass objectClass, final Uid uid, final Set<Attribute> attributes,
            final OperationOptions operationOptions) {
        logger.ok("As400 update operation");
        As400Utility.validateObjectClass(objectClass, configuration);

        // Creates AS400 connection
        as400Connection = configuration.getConnection();

        try {
            As400Utility.validateRequestPayload(attributes, configuration, schema());

            //build the command
            CommandCall command = new CommandCall(as400Connection);
            // The uid value serves as the profile name in the update command.
            command.run(As400Utility.buildRequestPayload(uid.getUidValue(), attributes, "UPDATE"));

            AS400Message[] messages = command.getMessageList();
            List<String> errorList = new ArrayList<>();
            List<String> errorListId = new ArrayList<>();

            boolean userUpdate = false;

            for (AS400Message message : messages) {
                if (message.getHelp() != null) {
                    if (!message.getHelp().isEmpty()) {
                        errorList.add(message.getText());
                        errorListId.add(message.getID());
                    }
                }
                // CPC2205 marks a successful update and outweighs any errors. Without it, CPF2204
                // is reported as an unknown uid.
                if (message.getID().equals("CPC2205")) {
                    userUpdate = true;
                }
            }

            if (errorList.isEmpty() || userUpdate) {
            } else if (errorListId.contains("CPF2204")) {

                logger.error("As400 user not found: {0}", uid.getUidValue());
                throw new UnknownUidException(configuration.getMessage("ex.unknownUid", uid.getUidValue()));
            } else {
                logger.error(
                        "As400 user update failed with attributes {0} while performing PUT,"
                                + "because of exception: {1}", attributes, As400Utility.getErrorTrace(new ConnectorException()));

                throw new ConnectorException(configuration.getMessage("ex.operationFailed", errorList));
            }

            return uid;
        } catch (ConnectorException connectorEx) {

            logger.error(
                    "As400 user update failed with attributes {0} while performing PUT,"
                            + " because of exception: {1}", attributes, As400Utility.getErrorTrace(connectorEx));

            throw connectorEx;
        } catch (Exception ex) {

            logger.error(
                    "As400 user update failed with attributes {0} while performing PUT,"
                            + " because of exception: {1}", attributes, As400Utility.getErrorTrace(ex));

            throw ConnectorException.wrap(ex);
        }
    }

    /**
     * Delete the user/group from As400
     *
     * @param objectClass,      object class account to delete the user/group.
     * @param uid,              uid of the user.
     * @param operationOptions
     */
    @Override
    public void delete(final ObjectClass objectClass, final Uid uid, final OperationOptions operationOptions) {
        logger.ok("As400 delete operation");
        As400Utility.validateObjectClass(objectClass, configuration);

        // Creates AS400 connection
        as400Connection = configuration.getConnection();

        try {
            // build a command to run for delete call
            String profileName = uid.getUidValue();
            // The profile name is pasted directly into the DLTUSRPRF command text, so only the
            // characters in USER_PROFILE_NAME are accepted. Anything else, such as a space or a
            // parenthesis that would end USRPRF( ) early, is reported as an unknown uid and no
            // command runs. A null uid value is treated the same way.
            if (profileName == null || !USER_PROFILE_NAME.matcher(profileName).matches()) {
                logger.error("As400 user not found: {0}", profileName);
                throw new UnknownUidException(configuration.getMessage("ex.unknownUid", profileName));
            }
            CommandCall command = new CommandCall(as400Connection);
            String deleteCommand = "DLTUSRPRF USRPRF(" + profileName + ")";
            command.run(deleteCommand);

            AS400Message[] messages = command.getMessageList();
            List<String> errorList = new ArrayList<>();
            List<String> errorListId = new ArrayList<>();
            // it will be set as true when the user is deleted
            boolean userDelete = false;

            for (AS400Message message : messages) {
                if (message.getHelp() != null && !message.getHelp().isEmpty()) {
                    errorList.add(message.getText());
                    errorListId.add(message.getID());
                }

                // CPC2191 marks a successful delete. Without it, CPF2204 among the errors is
                // reported as an unknown uid.
                if (message.getID().equals("CPC2191")) {
                    userDelete = true;
                }
            }

            // When there are no error messages at all, the delete is reported as done even if no
            // success message arrived.
            if (errorList.isEmpty() || userDelete) {
                logger.info("User deleted successfully: {0}", uid);
            } else if (errorListId.contains("CPF2204")) {

                logger.error("As400 user not found: {0}", uid.getUidValue());
                throw new UnknownUidException(configuration.getMessage("ex.unknownUid", uid.getUidValue()));
            } else {
                logger.error(
                        "As400 user delete failed with id: {0} while performing DELETE,"
                                + "because of the exception: {1}", uid.getUidValue(), As400Utility.getErrorTrace(new ConnectorException()));

                throw new ConnectorException(configuration.getMessage("ex.operationFailed", errorList));
            }
        } catch (ConnectorException connectorEx) {

            logger.error(
                    "As400 user delete failed with id: {0} while performing DELETE,"
                            + " because of the exception: {1}", uid.getUidValue(), As400Utility.getErrorTrace(connectorEx));

            throw connectorEx;
        } catch (Exception ex) {

            logger.error(
                    "As400 user delete failed with id: {0} while performing DELETE, "
                            + "because of the exception: {1}", uid.getUidValue(), As400Utility.getErrorTrace(ex));

            throw ConnectorException.wrap(ex);
        }
    }
}
