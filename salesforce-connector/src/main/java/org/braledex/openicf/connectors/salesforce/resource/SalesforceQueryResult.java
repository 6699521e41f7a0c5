package org.braledex.openicf.connectors.salesforce.resource;

import java.util.List;

/**
 * Jackson holder of a query reply: one batch of records, and the url of the next batch while the
 * reply is not done.
 */
public class SalesforceQueryResult<T> {

    private List<T> records;
    private boolean done;
    private int totalSize;
    private String nextRecordsUrl;

    public List<T> getRecords() {
        return records;
    }

    public boolean isDone() {
        return done;
    }

    public int getTotalSize() {
        return totalSize;
    }

    /**
     * Null on the last batch.
     */
    public String getNextRecordsUrl() {
        return nextRecordsUrl;
    }
}
