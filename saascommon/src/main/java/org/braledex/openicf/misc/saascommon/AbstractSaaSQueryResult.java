/*
 * Holds the results handler, object class and originating query that a subclass's handleResponse
 * works with when it processes an HTTP response. The three setters return this so they can be
 * chained, and any value not set before handleResponse runs reads back as null.
 */
package org.braledex.openicf.misc.saascommon;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.braledex.openicf.misc.saascommon.resource.SaaSQueryResult;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ResultsHandler;

public abstract class AbstractSaaSQueryResult implements SaaSQueryResult {
	
	private ResultsHandler resultsHandler;
	private ObjectClass objectClass;
	private SaaSQuery saaSQuery;

	@Override
	public SaaSQueryResult setResultsHandler(final ResultsHandler resultsHandler) {
		this.resultsHandler = resultsHandler;
		return this;
	}
	
	@Override	
	public SaaSQueryResult setObjectClass(final ObjectClass objectClass) {
		this.objectClass = objectClass;
		return this;
	}
	
	@Override	
	public SaaSQueryResult setSaaSQuery(final SaaSQuery saaSQuery) {
		this.saaSQuery = saaSQuery;
		return this;
	}

	public ResultsHandler getResultsHandler() {
		return resultsHandler;
	}

	public ObjectClass getObjectClass() {
		return objectClass;
	}

	public SaaSQuery getSaaSQuery() {
		return saaSQuery;
	}
	
	/**
	 * Because the return type is Void, implementations can only return null or throw.
	 */
	@Override
	public abstract Void handleResponse(HttpResponse response) throws IOException;
}
