/*
 * Declares the connector schema: an account class supporting create, search and delete, plus
 * search-only classes for roles, application privileges and system privileges. The ObjectClass
 * constants here are the same ones the filter translator compares against, so their names tie the
 * schema to the query mapping. Account attributes and their flags come from the constant sets in
 * SapHanaDBConstants, while role attributes are listed here directly.
 */
package org.braledex.openicf.connectors.saphanadb;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.braledex.openicf.connectors.saphanadb.util.SapHanaDBConstants;
import org.braledex.openicf.connectors.saphanadb.util.Utility;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.AttributeInfoBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfoBuilder;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SchemaBuilder;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.SearchOp;

public class SapHanaDBSchema {

    private static final Log logger = Log.getLog(SapHanaDBSchema.class);

    public static ObjectClass ROLE_OBJECT_CLASS = new ObjectClass("ROLES");

    public static ObjectClass SYSTEM_PRIVILEGES_OBJECT_CLASS = new ObjectClass(
            "SYSTEM_PRIVILEGES");

    public static ObjectClass APPLICATION_PRIVILEGES_OBJECT_CLASS = new ObjectClass(
            "APPLICATION_PRIVILEGES");

    public static Schema buildSchema(SchemaBuilder schemaBuilder) {
        logger.ok("Sap Hana db schema");
        ObjectClassInfoBuilder accountObjectInfoBuilder = new ObjectClassInfoBuilder();
        accountObjectInfoBuilder.setType(ObjectClass.ACCOUNT_NAME);
        accountObjectInfoBuilder.addAttributeInfo(Name.INFO);
        // Merging the three name sets into one HashSet drops any name that appears in more than
        // one set, so each attribute is declared once. Iteration order, and with it attribute
        // order in the schema, is not fixed.
        Set<String> activeUserAttributes = new HashSet<>();
        activeUserAttributes.addAll(SapHanaDBConstants.USER_ATTRIBUTES);
        activeUserAttributes.addAll(SapHanaDBConstants.USER_MULTIVALUES_ATTRIBUTES);
        activeUserAttributes.addAll(SapHanaDBConstants.USER_PARAMETERS);
        activeUserAttributes.forEach(attr -> {
            AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
            attributeBuilder.setName(attr);
            // The type comes from Utility.getAttributeType. An attribute is multi-valued only if
            // its name is in the multi-value set.
            attributeBuilder.setType(Utility.getAttributeType(attr));
            attributeBuilder.setMultiValued(SapHanaDBConstants.USER_MULTIVALUES_ATTRIBUTES.contains(attr));
            // Each flag is the negation of membership in an exclusion set, so a name listed in
            // none of them is updatable, readable, creatable and returned by default.
            attributeBuilder.setUpdateable(!SapHanaDBConstants.NON_UPDATABLE_ATTRIBUTES.contains(attr));
            attributeBuilder.setReadable(!SapHanaDBConstants.NON_READABLE_ATTRIBUTES.contains(attr));
            attributeBuilder.setCreateable(!SapHanaDBConstants.NON_CREATABLE_ATTRIBUTES.contains(attr));
            // Returned-by-default follows the same non-readable set as readability, so an
            // attribute that cannot be read is never requested by default.
            attributeBuilder.setReturnedByDefault(!SapHanaDBConstants.NON_READABLE_ATTRIBUTES.contains(attr));
            // This overrides the type set above for this one attribute, which is declared as a
            // Map.
            if (attr.equals("SAML_PROVIDERS")) {
                attributeBuilder.setType(Map.class);
            }
            accountObjectInfoBuilder.addAttributeInfo(attributeBuilder.build());
        });
        // Accounts support create, search and delete.
        schemaBuilder.defineObjectClass(accountObjectInfoBuilder.build(),
                CreateOp.class, SearchOp.class, DeleteOp.class);

        ObjectClassInfoBuilder rolesObjectInfoBuilder = new ObjectClassInfoBuilder();
        rolesObjectInfoBuilder.setType(ROLE_OBJECT_CLASS.getObjectClassValue());

        // Built from a name alone, each role attribute takes the builder's default String type and
        // default flags.
        rolesObjectInfoBuilder.addAttributeInfo(AttributeInfoBuilder.build("ROLE_ID"));
        rolesObjectInfoBuilder.addAttributeInfo(AttributeInfoBuilder.build("ROLE_NAME"));
        rolesObjectInfoBuilder.addAttributeInfo(AttributeInfoBuilder.build("ROLE_SCHEMA_NAME"));
        rolesObjectInfoBuilder.addAttributeInfo(AttributeInfoBuilder.build("ROLE_MODE"));
        rolesObjectInfoBuilder.addAttributeInfo(AttributeInfoBuilder.build("GLOBAL_IDENTITY"));

        // define ROLES only SearchOp op.
        schemaBuilder.defineObjectClass(rolesObjectInfoBuilder.build(), SearchOp.class);

        // Neither privilege class declares attributes of its own here.
        ObjectClassInfoBuilder applicationPrivilegesObjectClassInfoBuilder = new ObjectClassInfoBuilder();
        applicationPrivilegesObjectClassInfoBuilder.setType(APPLICATION_PRIVILEGES_OBJECT_CLASS.getObjectClassValue());

        // define APPLICATION_PRIVILEGES only SearchOp op.
        schemaBuilder.defineObjectClass(applicationPrivilegesObjectClassInfoBuilder.build(), SearchOp.class);

        ObjectClassInfoBuilder systemPrivilegesObjectClassInfoBuilder = new ObjectClassInfoBuilder();
        systemPrivilegesObjectClassInfoBuilder.setType(SYSTEM_PRIVILEGES_OBJECT_CLASS.getObjectClassValue());

        // define SYSTEM_PRIVILEGES only SearchOp op.
        schemaBuilder.defineObjectClass(systemPrivilegesObjectClassInfoBuilder.build(), SearchOp.class);

        // Build the schema and return it to the caller
        return schemaBuilder.build();
    }

}
