/*
 * Joins SaaSBase's request description with handling its own HTTP response, which yields Void.
 */
package org.braledex.openicf.misc.saascommon.resource;

import java.util.Set;

import org.apache.http.client.ResponseHandler;
import org.braledex.openicf.misc.saascommon.SaaSAttribute;
import org.braledex.openicf.misc.saascommon.operations.ICFOperations;

public interface SaaSResource extends SaaSBase, ResponseHandler<Void> {


    String getResourcePath();

    String getResourceId();
    SaaSResource setResourceId(String resourceId);


    String getResourceRevision();
    SaaSResource setResourceRevision(String resourceRevision);


    /**
     * Each setter returns this resource, so the ICF operation, attributes, id and revision can be
     * set in one chained call.
     */
    SaaSResource setICFOperation(ICFOperations operation);
    SaaSResource setSaaSAttributes(Set<SaaSAttribute> saasAttributes);

}
