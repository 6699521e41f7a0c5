package org.braledex.openicf.connectors.salesforce;

/**
 * A query to execute: either a SOQL statement or the uid of a single object to get directly,
 * together with whether the result is paged.
 */
public class SalesforceQuery {

    private final String query;
    private final boolean isAGet;
    private final boolean isPaged;

    /**
     * The flag is inverted when stored. When isAQuery is false, query holds the uid value of a
     * single object to get.
     */
    SalesforceQuery(String query, boolean isAQuery, boolean isPaged) {
        this.query = query;
        this.isAGet = !isAQuery;
        this.isPaged = isPaged;
    }

    boolean isAGet() {
        return isAGet;
    }

    boolean isPaged() {
        return isPaged;
    }

    @Override
    public String toString() {
        // This is either the SOQL statement or, for a get, the bare uid value.
        return query;
    }
}
