/*
 * Base SaaS resource that keeps the id, revision, ICF operation and attribute set, and leaves
 * path, JSON body and response handling to subclasses. getMethod turns the stored ICF operation
 * into a SaaSOperations value, so setICFOperation must run before getMethod. The setters return
 * this for chaining.
 */
package org.braledex.openicf.misc.saascommon;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.braledex.openicf.misc.saascommon.operations.ICFOperations;
import org.braledex.openicf.misc.saascommon.operations.SaaSOperations;
import org.braledex.openicf.misc.saascommon.resource.SaaSResource;
import org.identityconnectors.framework.common.exceptions.ConnectorException;

public abstract class AbstractSaaSResource implements SaaSResource {
	
	private String id = null;
	private String revision = null;
	private ICFOperations icfOperation;
	private Set<SaaSAttribute> attributes;

	@Override
	public String getResourceId() {
		return this.id;
	}

	@Override
	public SaaSResource setResourceId(final String id) {
		this.id = id;
		return this;
	}

	@Override
	public String getResourceRevision() {
		return this.revision;
	}

	@Override
	public SaaSResource setResourceRevision(final String resourceRevision) {
		this.revision = resourceRevision;
		return this;
	}

	@Override
	public SaaSResource setICFOperation(final ICFOperations operation) {
		this.icfOperation = operation;
		return this;
	}

	public ICFOperations getICFOperation() {
		return this.icfOperation;
	}

	@Override
	public SaaSResource setSaaSAttributes(final Set<SaaSAttribute> attributes) {
		this.attributes = attributes;
		return this;
	}

	public Set<SaaSAttribute> getSaaSAttributes() {
		// A missing set gives a fresh empty set, so callers can iterate without a null check, but
		// anything added to that returned set is not kept.
		if (this.attributes != null) {
			return this.attributes;
		} else {
			return new HashSet<SaaSAttribute>();
		}
	}

	/**
	 * Returns the same field as getResourceId.
	 */
	public String getId() {
		return this.id;
	}

	public String getRevision() {
		return this.revision;
	}
	
	@Override
	public abstract String getResourcePath();
	
	@Override
	public HashMap<String, String> getExtraHttpHeaders() {
		// Null here means no extra headers are supplied, rather than an empty map.
		return null;
	}

	@Override
	public SaaSOperations getMethod() {
		// Switching on a null operation throws NullPointerException, so the operation has to be
		// set first. For example, CREATE gives POST and REMOVE_VALUES gives PATCH, and any
		// constant not listed raises ConnectorException.
		switch (this.icfOperation) {
			case CREATE:
				return SaaSOperations.POST;
			case GET:
			case QUERY:
			case SYNC:
			case GET_SYNC_TOKEN:
				return SaaSOperations.GET;
			case UPDATE:
			case ADD_VALUES:
			case REMOVE_VALUES:
				return SaaSOperations.PATCH;
			case DELETE:
				return SaaSOperations.DELETE;
			default:
				throw new ConnectorException("Unknown ICF operation: " + this.icfOperation);
		}
	}
	
	@Override
	public abstract String toJson();

	@Override
	public abstract Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException;
}
