/*
 * Describes three membership links as constants. Each holds an object class for the link, the
 * record field naming the assignee, the field naming the referenced record, and an attribute name
 * taken from ServiceNowConnector. It also holds a second object class built from the assignee
 * type. The constructor builds both ObjectClass instances once per constant.
 */
package org.braledex.openicf.connectors.servicenow;

import org.identityconnectors.framework.common.objects.ObjectClass;

enum ReferenceObject {
    USER_GROUP_MEMBERSHIP("userHasGroup", "user", "group", ServiceNowConnector.USER_GROUPS_ATTRIBUTE, "user"),
    USER_ROLE_MEMBERSHIP("userHasRole", "user", "role", ServiceNowConnector.USER_ROLES_ATTRIBUTE, "user"),
    /**
     * Unlike the other constants, this one has "role" as the assignee field and "group" as the
     * referenced field, so role is also its assignee class.
     */
    GROUP_ROLE_MEMBERSHIP("groupHasRole", "role", "group", ServiceNowConnector.ROLE_GROUPS_ATTRIBUTE, "role");

    private final ObjectClass objectClass;
    private final String assigneeField;
    private final String referenceField;
    private final String nativeName;
    private final ObjectClass validationObjectClass;

    /**
     * Example: USER_ROLE_MEMBERSHIP yields object class "userHasRole" and an assignee object class
     * "user".
     */
    ReferenceObject(String objectClassType, String assigneeField, String referenceField, String nativeName, String assigneeObjectClassType) {
        this.objectClass = new ObjectClass(objectClassType);
        this.assigneeField = assigneeField;
        this.referenceField = referenceField;
        this.nativeName = nativeName;
        this.validationObjectClass = new ObjectClass(assigneeObjectClassType);
    }

    public ObjectClass getObjectClass() {
        return objectClass;
    }

    public String getAssigneeField() {
        return assigneeField;
    }

    public String getReferenceField() {
        return referenceField;
    }

    public String getNativeName() {
        return nativeName;
    }

    public ObjectClass getValidationObjectClass() {
        return validationObjectClass;
    }
}
