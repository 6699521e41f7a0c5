/*
 * Creates SaaS resources per object class and operation: a subclass builds the instance in
 * createNewSaaSResource, then getNewSaasResource sets the operation on it through setICFOperation
 * and returns that call's result.
 */
package org.braledex.openicf.misc.saascommon;

import org.braledex.openicf.misc.saascommon.operations.ICFOperations;
import org.braledex.openicf.misc.saascommon.resource.SaaSResource;
import org.identityconnectors.framework.common.objects.ObjectClass;

public abstract class AbstractSaaSResourceFactory {

	public SaaSResource getNewSaasResource(final ObjectClass objectClass, final ICFOperations operation) {
		return createNewSaaSResource(objectClass, operation).setICFOperation(operation);
	}

	protected abstract SaaSResource createNewSaaSResource(final ObjectClass objectClass, final ICFOperations operation);
}
