/*
 * Being a ResponseHandler of Void, handling a response returns nothing. Any results must therefore
 * leave through the ResultsHandler given by a setter; the setters chain.
 */
package org.braledex.openicf.misc.saascommon.resource;

import org.apache.http.client.ResponseHandler;
import org.braledex.openicf.misc.saascommon.SaaSQuery;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ResultsHandler;

public interface SaaSQueryResult extends ResponseHandler<Void> {

    SaaSQueryResult setResultsHandler(ResultsHandler handler);
    SaaSQueryResult setObjectClass(ObjectClass objectClass);
    SaaSQueryResult setSaaSQuery(SaaSQuery saaSQuery);
}
