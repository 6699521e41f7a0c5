/*
 * Builds ServiceNow Table API URLs for one instance host. Setters store paging, the field list,
 * the query and the sort keys, and each returns the builder for chaining. setTableUrl sets the
 * base URL that build starts from. build then appends each parameter that has a value, in a fixed
 * order, the first after ? and the rest after &. getUrlForOAuth also replaces the stored base URL.
 */
package org.braledex.openicf.connectors.servicenow;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.SortKey;

public class UrlBuilder {

    private String instance;
    private String url;
    private String query;
    private Set<String> attributesToGet;
    private SortKey[] sortKeys;
    /**
     * At zero, build leaves out the limit and offset parameters, because they are added only when
     * positive.
     */
    private int pageSize = 0;
    private long offset = 0;
    /**
     * Is reset by build, so the same builder can be built more than once.
     */
    private boolean first = true;

    public UrlBuilder(String instance) {
        this.attributesToGet = new HashSet<>();
        this.instance = instance;
    }

    private UrlBuilder() {
    }

    public UrlBuilder setOffset(long offset) {
        this.offset = offset;
        return this;
    }

    long getOffset() {
        return offset;
    }

    private int getPageSize() {
        return pageSize;
    }

    public UrlBuilder setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    private String getAttributesToGet() {
        // Field order follows HashSet iteration, so the order within sysparm_fields is not fixed.
        return String.join(",", attributesToGet);
    }

    public UrlBuilder setAttributesToGet(String[] field) {

        // A null or empty array changes nothing. Otherwise sys_id is always requested, and
        // framework special names are dropped. Example: {"__NAME__","email"} gives sys_id and
        // email. Fields added by repeated calls accumulate.
        if ((field != null) && (field.length > 0)) {
            attributesToGet.add("sys_id");
            for (String item : field) {
                if (!AttributeUtil.isSpecialName(item)) {
                    attributesToGet.add(item);
                }
            }
            return this;
        }
        return this;
    }

    private String getOrderBy() {
        StringBuilder orderBy = new StringBuilder();
        if (sortKeys != null) {
            for (SortKey sortKey : sortKeys) {
                if (sortKey.isAscendingOrder()) {
                    // %5E is an already-encoded ^, because this text bypasses utfEncode. Names go
                    // through fieldName, so __UID__ and __NAME__ sort on the connector's id field.
                    orderBy.append("%5EORDERBY");
                } else {
                    orderBy.append("%5EORDERBYDESC");
                }
                orderBy.append(ServiceNowFilter.fieldName(sortKey.getField()));
            }
        }
        return orderBy.toString();
    }

    public UrlBuilder setOrderBy(SortKey[] sortKeys) {
        this.sortKeys = sortKeys;
        return this;
    }

    private String getQuery() {
        return utfEncode(this.query);
    }

    public UrlBuilder setQuery(String query) {
        this.query = query;
        return this;
    }

    public UrlBuilder setTableUrl(String table) {
        url = MessageFormat.format("https://{0}/api/now/table/{1}", instance, table);
        return this;
    }

    public String getUrlToSingleId(String table, String sysId) {
        return MessageFormat.format("https://{0}/api/now/table/{1}/{2}", instance, table, sysId);
    }

    public String getUrlForOAuth() {
        url = MessageFormat.format("https://{0}/oauth_token.do", instance);
        return url;
    }

    public String utfEncode(String input) {
        try {
            // A null query passes through unchanged, so build can tell that no query was set.
            // Otherwise characters such as = and ^ become %3D and %5E.
            return input == null ? null : URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Example: page size 10, query "active=true" and one ascending key "name" gives
     * ...?sysparm_limit=10&sysparm_query=active%3Dtrue%5EORDERBYname.
     */
    public String build() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        first = true;

        if (getPageSize() > 0) {
            parameterCheck(urlBuilder);
            urlBuilder.append("sysparm_limit=").append(getPageSize());
        }

        if (getOffset() > 0) {
            parameterCheck(urlBuilder);
            urlBuilder.append("sysparm_offset=").append(getOffset());
        }

        if (!getAttributesToGet().isEmpty()) {
            parameterCheck(urlBuilder);
            urlBuilder.append("sysparm_fields=").append(getAttributesToGet());
        }

        if (getQuery() != null) {
            parameterCheck(urlBuilder);
            urlBuilder.append("sysparm_query=").append(getQuery());
        }

        if (!getOrderBy().isEmpty()) {
            // the ordering is appended to an existing sysparm_query value
            if (getQuery() != null) {
                urlBuilder.append(getOrderBy());
            } else {
                // With no query, the ordering alone becomes the sysparm_query value, starting with
                // its encoded ^.
                parameterCheck(urlBuilder);
                urlBuilder.append("sysparm_query=").append(getOrderBy());
            }
        }
        return urlBuilder.toString();
    }

    private void parameterCheck(StringBuilder urlBuilder) {
        if (first) {
            urlBuilder.append("?");
            first = false;
        } else {
            urlBuilder.append("&");
        }
    }
}
