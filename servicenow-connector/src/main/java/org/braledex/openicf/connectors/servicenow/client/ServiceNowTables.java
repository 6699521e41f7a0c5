/*
 * Maps connector object class names to ServiceNow table names and holds those names as constants
 * for building table URLs. getTableName is a single switch on the object class value; any name it
 * does not list is rejected with an exception rather than being given a default table.
 */
package org.braledex.openicf.connectors.servicenow.client;

import java.text.MessageFormat;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.ObjectClass;

public class ServiceNowTables {

    public static final String USERS = "sys_user";
    public static final String USER_ROLE = "sys_user_has_role";
    public static final String USER_GROUP = "sys_user_grmember";
    public static final String USER_DELEGATE = "sys_user_delegate";
    public static final String ROLE = "sys_user_role";
    public static final String GROUP = "sys_user_group";
    public static final String COMPANY = "core_company";
    public static final String DEPARTMENT = "cmn_department";
    public static final String COST_CENTER = "cmn_cost_center";
    public static final String LOCATION = "cmn_location";
    public static final String SYS_AUDIT = "sys_audit";
    /**
     * Private, so this table is reachable only through getTableName with "groupHasRole".
     */
    private static final String GROUP_ROLE = "sys_group_has_role";
    private static final Log logger = Log.getLog(ServiceNowTables.class);

    public static String getTableName(ObjectClass objectClass) {

        // The match is exact and case-sensitive: "user" gives "sys_user", but "User" and framework
        // names such as __ACCOUNT__ fall to the default. A null objectClass throws
        // NullPointerException here.
        switch (objectClass.getObjectClassValue()) {
            case ("user"):
                return USERS;
            case ("userHasRole"):
                return USER_ROLE;
            case ("userHasGroup"):
                return USER_GROUP;
            case ("delegate"):
                return USER_DELEGATE;
            case ("role"):
                return ROLE;
            case ("group"):
                return GROUP;
            case ("groupHasRole"):
                return GROUP_ROLE;
            case ("company"):
                return COMPANY;
            case ("department"):
                return DEPARTMENT;
            case ("costCenter"):
                return COST_CENTER;
            case ("location"):
                return LOCATION;

            default:
                logger.warn("Resource is not supported ObjectClass");
                // UnsupportedOperationException is a plain runtime exception, not a
                // ConnectorException, so callers that catch only connector exceptions will not
                // intercept it.
                throw new UnsupportedOperationException(MessageFormat.format("ObjectClass of type {0} is not supported",
                        objectClass.getObjectClassValue()));
        }
    }
}
