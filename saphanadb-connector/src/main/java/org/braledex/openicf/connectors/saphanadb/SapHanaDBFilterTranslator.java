/*
 * Maps each filter attribute to the SQL column name and value that DatabaseFilterTranslator uses
 * to build queries, choosing the mapping by object class. Attributes of classes not handled here
 * get no mapping.
 */
package org.braledex.openicf.connectors.saphanadb;

import org.identityconnectors.dbcommon.DatabaseFilterTranslator;
import org.identityconnectors.dbcommon.SQLParam;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.Uid;

public class SapHanaDBFilterTranslator extends DatabaseFilterTranslator {

    public SapHanaDBFilterTranslator(ObjectClass oclass, OperationOptions options) {
        super(oclass, options);
    }

    @Override
    protected SQLParam getSQLParam(Attribute attr, ObjectClass oclass, OperationOptions options) {
        String columnName = attr.getName();
        // For accounts, the Uid matches USER_ID as given and the Name matches USER_NAME
        // upper-cased. Any other attribute keeps its own name with an upper-cased value, so a name
        // filter of jdoe compares against JDOE.
        if (oclass.equals(ObjectClass.ACCOUNT)) {
            if (columnName.equals(Uid.NAME)) {
                return new SQLParam("USER_ID", AttributeUtil.getAsStringValue(attr));
            } else if (attr.getName().equals(Name.NAME)) {
                return new SQLParam("USER_NAME", AttributeUtil.getAsStringValue(attr).toUpperCase());
            } else {
                return new SQLParam(columnName, AttributeUtil.getAsStringValue(attr).toUpperCase());
            }
        } else if (oclass.equals(SapHanaDBSchema.SYSTEM_PRIVILEGES_OBJECT_CLASS)
                || oclass.equals(SapHanaDBSchema.APPLICATION_PRIVILEGES_OBJECT_CLASS)) {
            // Both privilege classes match Uid and Name on the same NAME column. Any other
            // attribute of these classes falls through to the final null.
            if (columnName.equals(Uid.NAME)) {
                return new SQLParam("NAME", AttributeUtil.getAsStringValue(attr));
            } else if (attr.getName().equals(Name.NAME)) {
                return new SQLParam("NAME", AttributeUtil.getAsStringValue(attr));
            }
        } else if (oclass.equals(SapHanaDBSchema.ROLE_OBJECT_CLASS)) {
            // For roles, values are kept unchanged and only the Uid is renamed, to ROLE_ID.
            if (columnName.equals(Uid.NAME)) {
                return new SQLParam("ROLE_ID", AttributeUtil.getAsStringValue(attr));
            } else {
                return new SQLParam(columnName, AttributeUtil.getAsStringValue(attr));
            }
        }
        return null;
    }

}
