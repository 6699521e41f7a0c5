/*
 * Collects what one SaaS request needs (resource, path, method, payload, filter, and paging,
 * attribute and sort options) through chained add methods that each return the builder, and leaves
 * turning it into a SaaSQuery to a subclass's build. addSaasResource sets path, method and payload
 * from the resource, so addResourcePath, addMethod or addPayload change those values only when
 * called after it, and calls made before it are overwritten. Anything not set keeps its default:
 * GET method, zero page size and offset, and null filter, options, path, cookie, lists and
 * payload.
 */
package org.braledex.openicf.misc.saascommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.braledex.openicf.misc.saascommon.operations.SaaSOperations;
import org.braledex.openicf.misc.saascommon.resource.SaaSQueryBuilder;
import org.braledex.openicf.misc.saascommon.resource.SaaSResource;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.SortKey;
import org.identityconnectors.framework.common.objects.filter.Filter;

public abstract class AbstractSaaSQueryBuilder implements SaaSQueryBuilder {

	private SaaSResource saaSResource;
	private Filter filter = null;
	private OperationOptions options;
	private String resourcePath = null;
	private int pageSize = 0;
	private String pageCookie = null;
	private int pageOffset = 0;
	private List<String> attributesToGet = null;
	private List<SortKey> sortKeys = null;
	private boolean isRetrieve = false;
	private SaaSOperations method;
	private String payload = null;

	public AbstractSaaSQueryBuilder() {
		// GET is set here so that a builder given no resource still has a method.
		this.method = SaaSOperations.GET;
	}

	@Override
	public SaaSQueryBuilder addSaasResource(final SaaSResource saaSResource) {
		this.saaSResource = saaSResource;
		// The resource must not be null, since its path, method and JSON are read straight away. A
		// leading slash is added when missing, so "users" becomes "/users" and "/users" stays as
		// it is; addResourcePath uses the same rule.
		if(saaSResource.getResourcePath().startsWith("/")) {
			this.resourcePath = saaSResource.getResourcePath();
		} else {
			this.resourcePath = new StringBuilder("/").append(saaSResource.getResourcePath()).toString();
		}
		this.method = saaSResource.getMethod();
		this.payload = saaSResource.toJson();
		return this;
	}
	
	@Override
	public SaaSQueryBuilder addOperationOptions(final OperationOptions options) {
		// A null argument is replaced by an empty OperationOptions, so getOptions is non-null
		// after this call, while the paging fields keep their current values.
		if(options == null) {
			this.options = new OperationOptionsBuilder().build();
		} else {
			this.options = options;
			// Only positive page size and offset are copied, and zero or negative ones leave the
			// current value in place, so 0 from the getters means no paging was requested.
			if((null != options.getPageSize()) && (0 < options.getPageSize().intValue())) {
				this.pageSize = options.getPageSize();
			}
			if((null != options.getPagedResultsOffset()) && (0 < options.getPagedResultsOffset())) {
				this.pageOffset = options.getPagedResultsOffset();
			}
			// An empty cookie is treated the same as no cookie.
			if((null != options.getPagedResultsCookie()) && (!options.getPagedResultsCookie().isEmpty())) {
				this.pageCookie = options.getPagedResultsCookie();
			}
			// Attribute names and sort keys are copied into new lists only when the arrays are
			// non-empty, so the getters return null, not an empty list, when none were given.
			if((null != options.getAttributesToGet()) && (0 < options.getAttributesToGet().length)) {
				this.attributesToGet = new ArrayList<String>();
				this.attributesToGet.addAll(Arrays.asList(options.getAttributesToGet()));
			}
			if((null != options.getSortKeys()) && (0 < options.getSortKeys().length)) {
				this.sortKeys = new ArrayList<SortKey>();
				this.sortKeys.addAll(Arrays.asList(options.getSortKeys()));
			}
		}
		return this;
	}

	@Override
	public SaaSQueryBuilder addQueryFilter(final Filter filter) {
		this.filter = filter;
		return this;
	}
	
	@Override
	public SaaSQueryBuilder addRetrieve(boolean isRetrieve) {
		this.isRetrieve = isRetrieve;
		return this;
	}
	
	public AbstractSaaSQueryBuilder addResourcePath(final String resourcePath) {
		// A null path throws NullPointerException. Calling this after addSaasResource replaces the
		// path taken from the resource.
		if(resourcePath.startsWith("/")) {
			this.resourcePath = resourcePath;
		} else {
			this.resourcePath = new StringBuilder("/").append(resourcePath).toString();
		}
		return this;
	}
	
	public AbstractSaaSQueryBuilder addMethod(final SaaSOperations method) {
		this.method = method;
		return this;
	}
	
	public AbstractSaaSQueryBuilder addPayload(final String payload) {
		this.payload = payload;
		return this;
	}
	
	public SaaSResource getSaaSResource() {
		return saaSResource;
	}
	
	public Filter getFilter() {
		return filter;
	}

	public int getPageSize() {
		return pageSize;
	}

	public String getPageCookie() {
		return pageCookie;
	}

	public int getPageOffset() {
		return pageOffset;
	}

	public boolean isRetrieve() {
		return isRetrieve;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public List<String> getAttributesToGet() {
		return attributesToGet;
	}

	public List<SortKey> getSortKeys() {
		return sortKeys;
	}
	
	public OperationOptions getOptions() {
		return options;
	}

	public SaaSOperations getMethod() {
		return method;
	}

	public String getPayload() {
		return payload;
	}

	/**
	 * Subclasses assemble the query from the getters above.
	 */
	@Override
	public abstract SaaSQuery build();
}
