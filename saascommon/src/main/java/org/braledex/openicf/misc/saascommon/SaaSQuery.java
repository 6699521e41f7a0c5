/*
 * Carries one request to a SaaS service as an immutable value: the operation, a query string, an
 * optional JSON body, and paging settings made of a page size and the cookie returned by the
 * previous page. Through SaaSBase it supplies the operation, the body as toJson() and no extra
 * headers.
 */
package org.braledex.openicf.misc.saascommon;

import java.util.HashMap;

import org.braledex.openicf.misc.saascommon.operations.SaaSOperations;
import org.braledex.openicf.misc.saascommon.resource.SaaSBase;

public class SaaSQuery implements SaaSBase {

    private final SaaSOperations method;
    private final String previousCookie;
    private final String payload;
    private final String query;
    private final int pageSize;
    private final boolean retrieve;

    public SaaSQuery(String query, boolean retrieve, int pageSize, String previousCookie,  SaaSOperations method, String payload) {
        this.method = method;
        this.pageSize=pageSize;
        this.previousCookie=previousCookie;
        this.query=query;
        this.payload = payload;
        this.retrieve=retrieve;
    }

    public boolean isRetrieve() {
        return retrieve;
    }

    /**
     * Paging applies only for a positive pageSize; zero or a negative size means a single unpaged
     * request.
     */
    public boolean isPaged() {
        if (pageSize>0) {
            return true;
        } else {
            return false;
        }
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getPreviousCookie() {
        return previousCookie;
    }

    public  String getQuery() {
        return query;
    }

    @Override
    public SaaSOperations getMethod() {
        return method;
    }

    @Override
    public  HashMap<String,String> getExtraHttpHeaders() {
        // Returns null rather than an empty map.
        return null;
    }

    @Override
    public String toJson() {
        return payload;
    }

    @Override
    public String toString() {
        // Joins the operation text and the query with no separator between them.
        return method.toString()+getQuery();
    }

}
