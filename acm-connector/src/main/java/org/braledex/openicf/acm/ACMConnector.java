package org.braledex.openicf.acm;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeInfoBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfoBuilder;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SchemaBuilder;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.PoolableConnector;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.SchemaOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateAttributeValuesOp;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exposes a single object class, ACCOUNT. Every operation except schema, test and checkAlive
 * starts with checkAccount and rejects any other class. Because it is poolable, instances are
 * reused and checkAlive decides whether a pooled one is kept.
 */
@ConnectorClass(displayNameKey = "acm.connector.display",
        configurationClass = ACMConfiguration.class)
public class ACMConnector
        implements PoolableConnector, CreateOp, DeleteOp, SchemaOp, SearchOp, TestOp, UpdateAttributeValuesOp {

    /**
     * Setup logging for the {@link ACMConnector}.
     */
    private static final Log logger = Log.getLog(ACMConnector.class);

    /**
     * Place holder for the {@link Configuration} passed into the init() method.
     * {@link ACMConnector#init(Configuration)}
     */
    private ACMConfiguration configuration;

    /**
     * Place holder for the {@link Schema}
     */
    private Schema schema;

    /**
     * Gets the Configuration instance
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Callback method to receive the {@link Configuration}.
     *
     * @param configuration the new {@code Configuration}
     * @see {@link Connector#init}
     */
    public void init(Configuration configuration) {
        // The framework supplies an instance of the configurationClass named above. Any other
        // Configuration type fails here with a ClassCastException.
        this.configuration = (ACMConfiguration) configuration;
    }

    /**
     * Disposes of the {@link ACMConnector}'s resources.
     *
     * @see {@link Connector#dispose()}
     */
    public void dispose() {
        // The client lives on the configuration and is cleared only by ACMConfiguration.release(),
        // not here.
        configuration = null;
        schema = null;
    }

    /**
     * Checks if host still alive
     *
     * @see {@link PoolableConnector#checkAlive()}
     */
    public void checkAlive() {
        // This reuses the same remote call as test(). Any exception thrown here tells the pool
        // that this instance can no longer be used.
        configuration.getClient().testConnection();
    }

    private void checkAccount(ObjectClass objectClass) {
        if (!ObjectClass.ACCOUNT.equals(objectClass)) {
            logger.warn("Resource is not ACCOUNT");
            throw new UnsupportedOperationException(MessageFormat.format(
                    "Operation of type {0} is not supported", objectClass.getObjectClassValue()));
        }
    }

    /**
     * Creates an object and its uid.
     *
     * @param objectClass the natural type of the object (e.g., "Account" or "Group").
     * @param createAttributes the values to use when creating the object (optional).
     * @param options options that affect the way the method is performed (optional).
     * @return the Uid of the newly created object.
     */
    public Uid create(ObjectClass objectClass, Set<Attribute> createAttributes, OperationOptions options) {
        checkAccount(objectClass);
        JSONObject response = configuration.getClient().createUser(attributesToAccount(createAttributes));
        // PKey is the key the service returns. It becomes the Uid that delete, update and search
        // all pass back.
        return new Uid(response.getString("PKey"));
    }

    /**
     * Deletes an object and its uid.
     *
     * @param objectClass the natural type of the object (e.g., "Account" or "Group").
     * @param uid the Uid of the object to delete.
     * @param options options that affect the way the method is performed (optional).
     */
    public void delete(ObjectClass objectClass, Uid uid, OperationOptions options) {
        checkAccount(objectClass);
        configuration.getClient().deleteUser(uid.getUidValue());
    }

    /**
     * Returns a Schema object describing the types of objects and operations supported by the {@link ACMConnector}.
     *
     * @return a {@code schema} object.
     * @see {@link SchemaOp#schema()}
     */
    public Schema schema() {
        // The schema is built once per connector instance and cached until dispose() clears it.
        if (schema == null) {
            SchemaBuilder builder = new SchemaBuilder(ACMConnector.class);
            // No type is set on this builder, so it defaults to the ACCOUNT object class, matching
            // the class that checkAccount accepts.
            ObjectClassInfoBuilder profileBuilder = new ObjectClassInfoBuilder();
            // Attributes marked not creatable and not updatable are values the service fills in.
            // They appear in search results but are not meant to be sent.
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("age", Integer.class)
                    .setCreateable(false)
                    .setUpdateable(false).build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("birthDay", String.class)
                    .setCreateable(false)
                    .setUpdateable(false).build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("blackList", Boolean.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("blackListEmail", Boolean.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("blackListFax", Boolean.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("blackListMobile", Boolean.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("blackListPhone", Boolean.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("blackListPostalMail", Boolean.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("created", String.class)
                    .setCreateable(false)
                    .setUpdateable(false).build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("cryptedId", String.class)
                    .setCreateable(false)
                    .setUpdateable(false).build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("domain", String.class)
                    .setCreateable(false)
                    .setUpdateable(false).build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("email", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("emailFormat", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("fax", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("firstName", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("gender", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("lastModified", String.class)
                    .setCreateable(false)
                    .setUpdateable(false).build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("lastName", String.class)
                    .build());
            // The service returns location as a nested object. Here it is flattened into
            // location_<field> attributes, and executeQuery and attributesToAccount rely on this
            // exact prefix to convert between the two shapes.
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("location_address1", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("location_address2", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("location_address3", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("location_address4", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("location_city", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("location_zipCode", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("location_stateCode", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("location_countryCode", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("middleName", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("mobilePhone", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("phone", String.class)
                    .build());
            // postalAddress is flattened the same way as postalAddress_line1 to
            // postalAddress_line6, but is exposed read-only.
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("postalAddress_line1", String.class)
                    .setCreateable(false)
                    .setUpdateable(false).build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("postalAddress_line2", String.class)
                    .setCreateable(false)
                    .setUpdateable(false).build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("postalAddress_line3", String.class)
                    .setCreateable(false)
                    .setUpdateable(false).build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("postalAddress_line4", String.class)
                    .setCreateable(false)
                    .setUpdateable(false).build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("postalAddress_line5", String.class)
                    .setCreateable(false)
                    .setUpdateable(false).build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("postalAddress_line6", String.class)
                    .setCreateable(false)
                    .setUpdateable(false).build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("salutation", String.class)
                    .build());
            // Exposed as a plain string holding the href of the nested subscriptions object.
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("subscriptions", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("thumbnail", String.class)
                    .build());
            profileBuilder.addAttributeInfo(AttributeInfoBuilder.define("title", String.class)
                    .setCreateable(false)
                    .setUpdateable(false).build());

            builder.defineObjectClass(profileBuilder.build());

            schema = builder.build();
        }
        return schema;
    }

    /**
     * @see {@link SearchOp#createFilterTranslator(ObjectClass, OperationOptions)}
     */
    public FilterTranslator<Filter> createFilterTranslator(ObjectClass objectClass, OperationOptions options) {
        // The translator hands filters back unchanged, so no filter reaches the service.
        // executeQuery applies them in memory.
        return ACMFilterTranslator.INSTANCE;
    }


    /**
     * Executes the query provided in the {@link Filter} and passes each resulting {@link ConnectorObject} to the
     * {@link ResultsHandler} provided. If the {@link Filter} is null, all values corresponding to the specified
     * {@link ObjectClass} are returned by the method.
     *
     * @param objectClass the natural type of the objects to search for (e.g., "Account" or "Group").
     * @param query the {@link Filter} to limit the objects returned by the method (optional).
     * @param handler result handler
     * @param options options that affect the way the method is performed (optional).
     */
    public void executeQuery(ObjectClass objectClass, Object query, ResultsHandler handler, OperationOptions options) {
        checkAccount(objectClass);
        // All users are fetched in one call and every one is converted before filtering. The cost
        // therefore grows with the total user count, whatever the filter.
        JSONArray users = configuration.getClient().getUsers();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            JSONArray names = user.names();
            ConnectorObjectBuilder userObjectBuilder = new ConnectorObjectBuilder();
            // Every record must carry PKey and email as strings, otherwise getString throws and
            // the whole search fails. PKey becomes the Uid and email becomes the Name.
            userObjectBuilder.setUid(new Uid(user.getString("PKey")));
            userObjectBuilder.setName(user.getString("email"));
            ArrayList<String> props = new ArrayList<String>();
            for (int j = 0; j < names.length(); j++)
                props.add(names.get(j).toString());
            for (String name : props) {
                // Keys not listed below are added with their raw JSON value under the same name.
                Object val = user.get(name);
                switch (name) {
                    case "subscriptions":
                        // For example, a record with {"subscriptions":{"href":"X"}} yields
                        // subscriptions = "X".
                        userObjectBuilder.addAttribute(name, ((JSONObject) val).getString("href"));
                        break;
                    case "location":
                        // All eight location keys must be present as strings, otherwise getString
                        // throws. For example, {"city":"Paris","zipCode":"75001",...} yields
                        // location_city = "Paris" and location_zipCode = "75001".
                        JSONObject loc = (JSONObject) val;
                        userObjectBuilder.addAttribute("location_address1", loc.getString("address1"));
                        userObjectBuilder.addAttribute("location_address2", loc.getString("address2"));
                        userObjectBuilder.addAttribute("location_address3", loc.getString("address3"));
                        userObjectBuilder.addAttribute("location_address4", loc.getString("address4"));
                        userObjectBuilder.addAttribute("location_city", loc.getString("city"));
                        userObjectBuilder.addAttribute("location_zipCode", loc.getString("zipCode"));
                        userObjectBuilder.addAttribute("location_stateCode", loc.getString("stateCode"));
                        userObjectBuilder.addAttribute("location_countryCode", loc.getString("countryCode"));
                        break;
                    case "postalAddress":
                        // All six line keys must be present as strings for the same reason.
                        JSONObject addr = (JSONObject) val;
                        userObjectBuilder.addAttribute("postalAddress_line1", addr.getString("line1"));
                        userObjectBuilder.addAttribute("postalAddress_line2", addr.getString("line2"));
                        userObjectBuilder.addAttribute("postalAddress_line3", addr.getString("line3"));
                        userObjectBuilder.addAttribute("postalAddress_line4", addr.getString("line4"));
                        userObjectBuilder.addAttribute("postalAddress_line5", addr.getString("line5"));
                        userObjectBuilder.addAttribute("postalAddress_line6", addr.getString("line6"));
                        break;
                    default:
                        userObjectBuilder.addAttribute(name, val);
                        break;
                }
            }
            ConnectorObject userObject = userObjectBuilder.build();
            // The filter is evaluated against the flattened object. Filters must therefore name
            // location_city rather than location, for example. A null query passes every user to
            // the handler.
            if (query == null || ((Filter) query).accept(userObject))
                handler.handle(userObject);
        }
    }

    /**
     * Test the connector.
     */
    public void test() {
        configuration.getClient().testConnection();
    }

    /**
     * Method to update the values for a set of attributes.
     * <p>
     * Only the first value of each attribute is sent to the user update.
     *
     * @param objectClass the natural type of the objects to search for (e.g., "Account" or "Group").
     * @param uid the uid of the object to update the attribute values.
     * @param replaceAttributes the attribtes and their values that should replace current values.
     * @param options options that affect the way the method is performed (optional).
     * @return updated Uid, if any
     */
    public Uid update(ObjectClass objectClass, Uid uid, Set<Attribute> replaceAttributes, OperationOptions options) {
        checkAccount(objectClass);
        // Only attributes that have a value are sent, so an update cannot clear a field by passing
        // an empty value.
        JSONObject user = configuration.getClient().updateUser(uid.getUidValue(), attributesToAccount(replaceAttributes));
        return new Uid(user.getString("PKey"));
    }

    /**
     * Method to add values to an attribute. The values are sent as a regular user update.
     *
     * @param valuesToAdd - the attributes and their values that should be added to current values.
     * @param options options that affect the way the method is performed (optional).
     * @return updated Uid, if any
     */
    public Uid addAttributeValues(ObjectClass objectClass, Uid uid, Set<Attribute> valuesToAdd, OperationOptions options) {
        checkAccount(objectClass);
        // The request body is built exactly as in update(), so adding values gives the same result
        // as replacing them with the same set.
        JSONObject user = configuration.getClient().updateUser(uid.getUidValue(), attributesToAccount(valuesToAdd));
        return new Uid(user.getString("PKey"));
    }

    /**
     * Method to remove values from an attribute. A profile field holds one value, so each field
     * named is sent emptied in a regular user update: "" for text, false for a flag.
     *
     * @param valuesToRemove - the attributes and their values that should be removed from current values.
     * @param options options that affect the way the method is performed (optional).
     * @return updated Uid, if any
     */
    public Uid removeAttributeValues(ObjectClass objectClass, Uid uid, Set<Attribute> valuesToRemove, OperationOptions options) {
        checkAccount(objectClass);
        Set<Attribute> emptied = new HashSet<Attribute>();
        for (Attribute attr : valuesToRemove)
            if (attr.getValue() != null && !attr.getValue().isEmpty())
                emptied.add(AttributeBuilder.build(attr.getName(), attr.getValue().get(0) instanceof Boolean ? Boolean.FALSE : ""));
        JSONObject user = configuration.getClient().updateUser(uid.getUidValue(), attributesToAccount(emptied));
        return new Uid(user.getString("PKey"));
    }

    /**
     * This builds the request body and reverses the flattening done in executeQuery. For example,
     * location_city = "Paris" and location_zipCode = "75001" become
     * {"location":{"city":"Paris","zipCode":"75001"}}. Only the first value of each attribute is
     * used. Attributes with null or empty values are skipped, and __NAME__ is written as "email",
     * the field that executeQuery reads the name from.
     */
    private JSONObject attributesToAccount(Set<Attribute> attributes) {
        JSONObject account = new JSONObject();
        for (Attribute attr : attributes) {
            if (attr.getValue() == null || attr.getValue().isEmpty())
                continue;
            if (attr.getName().equals(Name.NAME)) {
                account.put("email", attr.getValue().get(0));
                continue;
            }
            // This reverses the search mapping, so a plain href string goes back inside {"href":
            // ...}.
            if (attr.getName().equals("subscriptions")) {
                JSONObject sub = new JSONObject();
                sub.put("href", attr.getValue().get(0));
                account.put(attr.getName(), sub);
            } else if (attr.getName().startsWith("postalAddress_")) {
                // The nested object is created on the first prefixed attribute, so later
                // attributes with the same prefix merge into it whatever the set's iteration
                // order.
                if (!account.has("postalAddress"))
                    account.put("postalAddress", new JSONObject());
                // For example, postalAddress_line2 = "Suite 4" becomes postalAddress.line2 =
                // "Suite 4".
                account.getJSONObject("postalAddress").put(attr.getName().replace("postalAddress_", ""), attr.getValue().get(0));
            } else if (attr.getName().startsWith("location_")) {
                if (!account.has("location"))
                    account.put("location", new JSONObject());
                account.getJSONObject("location").put(attr.getName().replace("location_", ""), attr.getValue().get(0));
            } else {
                account.put(attr.getName(), attr.getValue().get(0));
            }
        }
        return account;
    }
}
