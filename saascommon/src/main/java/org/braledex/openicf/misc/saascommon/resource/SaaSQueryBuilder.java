/*
 * Fluent builder: each add method returns the builder so calls chain, ending with build, which
 * yields a SaaSQuery from the resource, operation options, filter and retrieve flag.
 */
package org.braledex.openicf.misc.saascommon.resource;

import org.braledex.openicf.misc.saascommon.SaaSQuery;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.filter.Filter;

public interface SaaSQueryBuilder {

    SaaSQueryBuilder addSaasResource(SaaSResource saaSResource);
    SaaSQueryBuilder addOperationOptions(OperationOptions operationOptions);
    SaaSQueryBuilder addQueryFilter(Filter filter);
    SaaSQueryBuilder addRetrieve(boolean retrieve);
    SaaSQuery build();
}
