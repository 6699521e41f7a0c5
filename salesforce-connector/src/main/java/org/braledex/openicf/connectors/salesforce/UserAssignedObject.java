/*
 * Manages assignment records that link an assignee, by id, to a referenced object, for two record
 * kinds that differ only in object class and attribute names. queryAllAssigned and update page
 * through the records whose assignee attribute equals a given id. They request each next page with
 * the cookie reported to the result handler and stop when no cookie comes back. update compares
 * the stored references with the wanted list and deletes unwanted records page by page. It then
 * passes the references not yet stored to create, which makes one record per id through the
 * connector.
 */
package org.braledex.openicf.connectors.salesforce;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.identityconnectors.common.CollectionUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributesAccessor;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.framework.spi.SearchResultsHandler;

enum UserAssignedObject {

    /**
     * Each constant gives the object class, then the attribute holding the assignee id, then the
     * attribute holding the referenced object's id.
     */
    PERMISSION_SET_ASSIGNMENT(new ObjectClass("PermissionSetAssignment"), "AssigneeId", "PermissionSetId"),
    GROUP_MEMBER(new ObjectClass("GroupMember"), "UserOrGroupId", "GroupId");

    private static final Log logger = Log.getLog(UserAssignedObject.class);

    /**
     * Number of assignment records requested per page in both paging loops.
     */
    public static final int REF_OBJECT_QUERY_PAGE_SIZE = 1000;

    private final String assigneeAttributeName;
    private final String referencedObjectIdAttributeName;
    private final ObjectClass assignmentObjectClass;

    UserAssignedObject(ObjectClass assignmentObjectClass, String assigneeAttributeName, String referencedObjectIdAttributeName) {
        this.assigneeAttributeName = assigneeAttributeName;
        this.referencedObjectIdAttributeName = referencedObjectIdAttributeName;
        this.assignmentObjectClass = assignmentObjectClass;
    }

    ObjectClass getObjectClass() {
        return assignmentObjectClass;
    }

    String getAssigneeAttributeName() {
        return assigneeAttributeName;
    }

    String getReferencedObjectIdAttributeName() {
        return referencedObjectIdAttributeName;
    }

    /**
     * Returns the referenced ids in the order the connector delivers the records; an assignee with
     * no records gives an empty list.
     */
    List<String> queryAllAssigned(String assigneeId, SalesforceConnector salesforceConnector) {
        List<String> foundReferencedIds = new ArrayList<>();
        // paged results cookie; empty before the first page
        AtomicReference<String> cookie = new AtomicReference<>("");
        do {
            // Only the referenced id attribute is requested, and the query builder adds Id on its
            // own.
            OperationOptionsBuilder operationOptionsBuilder = new OperationOptionsBuilder()
                    .setPageSize(REF_OBJECT_QUERY_PAGE_SIZE)
                    // we want only the Id of the referenced object
                    .setAttributesToGet(new String[]{referencedObjectIdAttributeName});

            // if we have an offset prepare query to start from there
            if (!cookie.get().isEmpty()) {
                operationOptionsBuilder.setPagedResultsCookie(cookie.get());
            }

            // query the assignment objects of the assignee and collect the referenced ids
            salesforceConnector.executeQuery(assignmentObjectClass, FilterBuilder.equalTo(buildAssigneeIdAttribute(assigneeId)), new SearchResultsHandler() {
                @Override
                public void handleResult(SearchResult result) {
                    // The cookie sits in an AtomicReference because the anonymous handler can only
                    // capture effectively final locals. A null or empty cookie ends the loop, and
                    // if this method is never called the cookie stays empty, so only one page is
                    // read.
                    cookie.set(result.getPagedResultsCookie());
                }

                @Override
                public boolean handle(ConnectorObject connectorObject) {
                    AttributesAccessor accessor = new AttributesAccessor(connectorObject.getAttributes());
                    foundReferencedIds.add(accessor.findString(referencedObjectIdAttributeName));

                    return true;
                }
            }, operationOptionsBuilder.build());
        } while (cookie.get() != null && !cookie.get().isEmpty()); // continue until cookie shows there's no next page

        return foundReferencedIds;
    }

    void create(List<String> referenceIds, String assigneeId, SalesforceConnector salesforceConnector) {
        // Each creation is attempted in turn. A failure is logged and thrown to the caller, and the
        // ids after it are not created.
        referenceIds.forEach(referenceId -> {
            try {
                // No operation options are passed; each call creates one record from the two
                // attributes built by buildAttributes.
                Uid assignmentObjectId = salesforceConnector.create(assignmentObjectClass, buildAttributes(assigneeId, referenceId), null);

                logger.ok("Created {0}:{1}({2}:{3}, {4}:{5})",
                        assignmentObjectClass,
                        assignmentObjectId.getUidValue(),
                        assigneeAttributeName,
                        assigneeId,
                        getReferencedObjectIdAttributeName(),
                        referenceId);
            } catch (Exception e) {
                logger.warn(e, "Attempt to create reference object of type {0} failed to create for assignee {1}", assignmentObjectClass.getObjectClassValue(), assigneeId);
                throw new ConnectorException(e.getMessage(), e);
            }
        });
    }

    /**
     * Brings the stored assignments in line with updatedReferences. Example: with wanted [A, B]
     * and stored [B, C], B is struck from the pending list, C's record is deleted, and afterwards
     * A is created. An empty wanted list deletes every stored record and creates nothing.
     */
    void update(List<String> updatedReferences, String assigneeId, SalesforceConnector salesforceConnector) {
        // Works on a copy so the caller's list is left as is; entries are struck off as matching
        // records are found.
        List<String> newAssignments = new ArrayList<>(updatedReferences);

        AtomicReference<String> cookie = new AtomicReference<>("");

        do {
            OperationOptionsBuilder operationOptionsBuilder = new OperationOptionsBuilder()
                    .setPageSize(REF_OBJECT_QUERY_PAGE_SIZE)
                    // we want only the Id of the referenced object
                    .setAttributesToGet(new String[]{referencedObjectIdAttributeName});

            // if we have an offset prepare query to start from there
            if (!cookie.get().isEmpty()) {
                operationOptionsBuilder.setPagedResultsCookie(cookie.get());
            }

            // Filled for one page and emptied by the deletes right after that page's query, so it
            // holds at most one page of uids.
            List<Uid> assignmentsToDelete = new ArrayList<>();

            salesforceConnector.executeQuery(assignmentObjectClass, FilterBuilder.equalTo(buildAssigneeIdAttribute(assigneeId)), new SearchResultsHandler() {
                @Override
                public void handleResult(SearchResult result) {
                    cookie.set(result.getPagedResultsCookie());
                }

                @Override
                public boolean handle(ConnectorObject connectorObject) {
                    AttributesAccessor accessor = new AttributesAccessor(connectorObject.getAttributes());
                    // remove the assignments that are already created from the updated list
                    String referencedId = accessor.findString(referencedObjectIdAttributeName);
                    newAssignments.remove(referencedId);

                    // assignment object is not in updated assignments; delete it
                    if (!updatedReferences.contains(referencedId)) {
                        assignmentsToDelete.add(connectorObject.getUid());
                    }

                    return true;
                }
            }, operationOptionsBuilder.build());

            // A failed delete is only logged and the loop goes on, whereas a failed create throws
            // and stops the remaining creates.
            assignmentsToDelete.forEach(uid -> {
                try {
                    salesforceConnector.delete(assignmentObjectClass, uid, null);
                } catch (Exception e) {
                    logger.warn(e, "Attempt to delete reference object of type {0} failed to create for assignee {1}", assignmentObjectClass.getObjectClassValue(), assigneeId);
                }
            });

        } while (cookie.get() != null && !cookie.get().isEmpty()); // continue until cookie shows there's no next page

        // Runs once after all pages, so only references with no stored record on any page are
        // created.
        create(newAssignments, assigneeId, salesforceConnector);
    }

    private Attribute buildAssigneeIdAttribute(String assigneeId) {
        return AttributeBuilder.build(assigneeAttributeName, assigneeId);
    }

    /**
     * Builds the body of a new record; for PERMISSION_SET_ASSIGNMENT with assignee u and reference
     * p it is AssigneeId=u and PermissionSetId=p.
     */
    private Set<Attribute> buildAttributes(String assigneeId, String referencedObjectId) {
        return CollectionUtil.newSet(
                buildAssigneeIdAttribute(assigneeId),
                AttributeBuilder.build(referencedObjectIdAttributeName, referencedObjectId)
        );
    }
}
