/*
 * Performs record operations against the ServiceNow table API. Each method hands a URL to
 * HttpClient and unwraps the "result" member of the JSON reply. Failures are handled differently
 * per method: createRecord, getRecord, deleteRecord and testConnection throw ConnectorException,
 * while getRecords, updateRecord and the three sync queries log an IOException and return null.
 * The sync queries and testConnection build their URLs with UrlBuilder from the configured
 * instance.
 */
package org.braledex.openicf.connectors.servicenow.client;

import java.io.IOException;

import org.braledex.openicf.connectors.servicenow.ServiceNowConfiguration;
import org.braledex.openicf.connectors.servicenow.UrlBuilder;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceNowClient {
    private static final Log logger = Log.getLog(ServiceNowClient.class);

    /**
     * Shares the configuration with OAuth through HttpClient, so tokens obtained on one call are
     * reused by later ones.
     */
    private final HttpClient client;
    private final ServiceNowConfiguration config;

    public ServiceNowClient(ServiceNowConfiguration config) {
        this.client = new HttpClient(config);
        this.config = config;
    }

    public JSONObject createRecord(String url, JSONObject record) {

        try {
            // Catching Exception also wraps a JSONException from a missing "result" and the
            // handler's runtime exceptions, such as InvalidCredentialException.
            return client.postRequest(url, record).getJSONObject("result");

        } catch (Exception e) {
            logger.info("Failed to create record");
            throw new ConnectorException("Failed to create record.", e);
        }
    }

    public JSONObject getRecord(String url){
        // A missing record (UnknownUidException for 404) turns into null; an IOException is
        // rethrown as ConnectorException. Other connector exceptions from the handler propagate.
        try {
            // A reply without a "result" object throws JSONException, which is not caught here.
            return client.getRequest(url).getJSONObject("result");

        } catch (UnknownUidException e) {
            logger.info("Failed to get record");
            return null;
        } catch (IOException e) {
            logger.info("Failed to get record");
            throw new ConnectorException("Failed to get record.", e);
        }
    }

    public JSONArray getRecords(String url){
        try {
            // Callers must handle null, which means an I/O failure. A 404 or 401 still propagates
            // as a runtime connector exception.
            return client.getRequest(url).getJSONArray("result");

        } catch (IOException e) {
            logger.info("Failed to get records");
            return null;
        }
    }

    public JSONObject updateRecord(String url, JSONObject record){
        try {
            // Returns null on I/O failure, so a caller cannot tell a failed update from a missing
            // result without checking for null.
            return client.patchRequest(url, record).getJSONObject("result");

        } catch (IOException e) {
            logger.info("Failed to update record");
            return null;
        }
    }

    /**
     * Failures are rethrown as ConnectorException.
     */
    public void deleteRecord(String url) {
        try {
             // The reply body is discarded; a 404 propagates as UnknownUidException rather than
             // being wrapped.
             client.deleteRequest(url);
             return;

        } catch (IOException e) {
            logger.info("Failed to delete user");
            throw new ConnectorException("Failed to delete record.", e);
        }
    }

    public JSONArray getAllRecordsUpdatedAfter(String table, String date){
        try {
            // date is appended unescaped, so it must already be in the form the query expects;
            // table sys_user with date D queries sys_user for sys_updated_on>=D.
            UrlBuilder url = new UrlBuilder(config.getInstance())
                    .setTableUrl(table)
                    .setQuery("sys_updated_on>=" + date);
            return client.getRequest(url.build()).getJSONArray("result");

        } catch (IOException e) {
            logger.info("Failed to get Updated records for Sync method");
            return null;
        }
    }

    public JSONArray getAllRecordsCreatedAfter(String table, String date){
        try {
            UrlBuilder url = new UrlBuilder(config.getInstance())
                    .setTableUrl(table)
                    .setQuery("sys_created_on>=" + date);
            return client.getRequest(url.build()).getJSONArray("result");

        } catch (IOException e) {
            logger.info("Failed to get Created records for Sync method");
            return null;
        }
    }

    public JSONArray getAllRecordsDeletedAfter(String table, String date){
        try {
            // Deletions are read from the audit table: entries for this table with field name
            // DELETED, created at or after date. ^ joins the conditions.
            UrlBuilder url = new UrlBuilder(config.getInstance())
                    .setTableUrl(ServiceNowTables.SYS_AUDIT)
                    .setQuery("tablename=" + table + "^fieldname=DELETED^sys_created_on>=" + date);
            // The array holds audit entries describing the deletions, not the deleted records
            // themselves.
            return client.getRequest(url.build()).getJSONArray("result");

        } catch (IOException e) {
            logger.info("Failed to get Deleted records for Sync method");
            return null;
        }
    }

    public void testConnection() {
        try {
            // A one-row page of roles at offset 0 is a cheap probe: it succeeds only if the
            // instance is reachable and token acquisition works. The returned data is ignored.
            UrlBuilder urlBuilder = new UrlBuilder(config.getInstance())
                    .setTableUrl(ServiceNowTables.ROLE)
                    .setPageSize(1)
                    .setOffset(0L);
            client.getRequest(urlBuilder.build());
            return;
        } catch (IOException e) {
            logger.info("Test connection failed: " + e.toString());
            throw new ConnectorException("Test connection failed", e);
        }
    }
}
