/*
 * Wraps the Marketo REST API for leads. It builds request URIs under the instance's /rest/v1/
 * root, sends them through one HttpClient whose OAuth2Signer adds a bearer token, and reads the
 * JSON replies. Searches return a list of maps and keep the reply's next-page token in the
 * instance, so paging runs as withPaging, then a search, then getNextPageToken. An unfiltered
 * search and each created lead use the list named in the configuration, whose id is looked up once
 * and cached. Failures inside the lead methods are logged and rethrown as a ConnectorException.
 */
package org.braledex.openicf.connectors.marketo.client;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.openicf.connectors.marketo.MarketoConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Uid;

/**
 * A Marketo specific client that can make API calls and manage sessions.
 * 
 */
public class MarketoClient {

    private static final Log logger = Log.getLog(MarketoClient.class);

    public static final String SEPARATOR = "/";

    private static final ObjectMapper mapper = new ObjectMapper();

    // Invoke/testConnection, create, delete, update
    private final HttpClient httpClient;
    private final String listIdSemaphore = ""; // lock for the listId lookup
    /**
     * Null until getListId finds the list whose name matches the configuration; once set it is
     * never looked up again.
     */
    private Long listId = null;
    /**
     * On filtered searches this is sent only together with a page token, but list reads always
     * send it; it is 300 until withPaging changes it.
     */
    private Integer batchSize = 300;
    /**
     * Set by withPaging and overwritten by each search with the reply's token, or with null when
     * the reply has none. Because it is instance state, it belongs to the last search made through
     * this client.
     */
    private String nextPageToken = null;
    private MarketoConfiguration configuration = null;

    public MarketoClient(MarketoConfiguration configuration) {
        this.configuration = configuration;
        // Every request from this client is signed with a token obtained using the configuration's
        // credentials.
        this.httpClient = new HttpClient(new OAuth2Signer(configuration, ""));
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Returns the same client so a search can be chained; a null token starts from the first page.
     */
    public MarketoClient withPaging(Integer batchSize, String pageToken) {
        this.batchSize = batchSize;
        this.nextPageToken = pageToken;
        return this;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    private String getRootMarketoUri() {
        return new StringBuilder().append("https://").append(configuration.getInstance()).append(
                "/rest/v1/").toString();
    }

    /**
     * Query parts are joined with ? for the first and & after that: fields, then the filter with
     * optional paging, then each extra param. Filter values, the page token and param values are
     * URL-encoded, but the resource and fields go in as given. For example, resource leads, fields
     * email, the Uid attribute name as filterType and filterValues 5,7 give the root plus
     * leads.json?fields=email&filterType=id&filterValues=5%2C7.
     */
    public URI getMarketoUri(String resource, String fields, String filterType,
            String filterValues, Map<String, String> params) {
        String uri = getRootMarketoUri();
        uri += resource + ".json";

        String append = "?";
        if (fields != null) {
            uri += (append + "fields=" + fields);
            append = "&";
        }

        if (filterType != null && filterValues != null) {
            if (filterType.equals(Uid.NAME))
                filterType = "id";

            uri += (append + "filterType=" + filterType + "&filterValues="
                    + URLEncoder.encode(filterValues, StandardCharsets.UTF_8));
            append = "&";
            // Page parameters are added only to filtered searches and only once a token exists, so
            // a first-page search sends neither batchSize nor a token.
            if (nextPageToken != null) {
                uri += (append + "batchSize=" + batchSize + "&nextPageToken="
                        + URLEncoder.encode(nextPageToken, StandardCharsets.UTF_8));
            }
        }

        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                uri += (append + key + "="
                        + URLEncoder.encode(params.get(key), StandardCharsets.UTF_8));
                append = "&";
            }
        }

        // A malformed result, such as one with a space in the resource, is logged and rethrown as
        // a ConnectorException.
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            logger.warn(e, "Bad URI syntax: {0}", uri);
            throw new ConnectorException(e);
        }
    }

    public URI getMarketoUri(String resource, String fields, String filterType,
            String filterValues) {
        return getMarketoUri(resource, fields, filterType, filterValues, null);
    }

    public URI getMarketoUri(String resource, String fields) {
        return getMarketoUri(resource, fields, null, null);
    }

    public URI getMarketoUri(String resource) {
        return getMarketoUri(resource, null, null, null);
    }

    /**
     * Fails with the IllegalStateException from HttpClient if the describe GET, or a token refresh
     * that it needs, gets a non-2xx reply.
     */
    public void testConnection() throws URISyntaxException {
        httpClient.sendGetRequest(getMarketoUri("leads/describe"));
    }

    ///////////////////////////////////////////
    // LEADS (PEOPLE)
    ///////////////////////////////////////////

    public JsonValue getLead(String uid) {
        try {
            // The request goes to "lead/<uid>.json". The first element of "result" is returned.
            JsonValue result =
                    httpClient.sendGetRequest(getMarketoUri("lead" + SEPARATOR + uid,
                            configuration.getLeadFields()));

            return result.get("result").get(0);
        } catch (Exception e) {
            logger.error(e, "Failed to retrieve lead: {0}", uid);
            throw new ConnectorException("Failed to retrieve lead", e);
        }
    }

    /**
     * A null filterType ignores filterValues and reads the configured list instead. The result
     * holds the maps under result and is empty when the reply has no such list.
     */
    public List<Map<String, Object>> getLeads(String filterType, String filterValues) {
        if (filterType == null)
            return getAllLeadIds();

        try {
            List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
            JsonValue result =
                    httpClient.sendGetRequest(getMarketoUri("leads", configuration.getLeadFields(),
                            filterType, filterValues));
            if (result != null && result.isDefined("result") && result.get("result").isList()) {
                for (Map object : result.get("result").defaultTo(json(array())).asList(Map.class)) {
                    objects.add(object);
                }
            }

            // Written on every successful call, so a reply without nextPageToken resets paging to
            // null and marks the last page.
            nextPageToken =
                    (result != null && result.get("nextPageToken").isNotNull()) ? result.get(
                            "nextPageToken").asString() : null;

            return objects;
        } catch (Exception e) {
            logger.error(e, "Failed to retrieve leads: {0}={1}", filterType, filterValues);
            throw new ConnectorException("Failed to retrieve leads", e);
        }
    }

    private List<Map<String, Object>> getAllLeadIds() {
        try {
            List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
            // The first use triggers the list lookup by name. The page size and the token of the
            // next page are sent as for a filtered search.
            Map<String, String> params = new HashMap<String, String>();
            // Unlike a filtered search, batchSize is always sent here, as an extra parameter,
            // because no filter is passed to getMarketoUri.
            params.put("batchSize", String.valueOf(batchSize));
            if (nextPageToken != null) {
                params.put("nextPageToken", nextPageToken);
            }
            JsonValue result =
                    httpClient.sendGetRequest(getMarketoUri("list/" + getListId() + "/leads", null,
                            null, null, params));
            if (result != null && result.isDefined("result") && result.get("result").isList()) {
                for (Map object : result.get("result").defaultTo(json(array())).asList(Map.class)) {
                    objects.add(object);
                }
            }

            nextPageToken =
                    (result != null && result.get("nextPageToken").isNotNull()) ? result.get(
                            "nextPageToken").asString() : null;

            return objects;
        } catch (Exception e) {
            logger.error(e, "Failed to retrieve all lead ids");
            throw new ConnectorException("Failed to retrieve lead ids", e);
        }
    }

    /**
     * The outer lock serialises callers, so one caller performs the lookup and the others then
     * read the cached id. If no returned list has the configured name, listId stays null, null is
     * returned and the lookup runs again on the next call.
     */
    private Long getListId() {
        synchronized (listIdSemaphore) {
            if (listId == null) {
                synchronized (listIdSemaphore) {
                    // Lookup the listId
                    JsonValue result = httpClient.sendGetRequest(getMarketoUri("lists"));
                    if (result != null && result.isDefined("result")
                            && result.get("result").isList()) {
                        for (Map object : result.get("result").defaultTo(json(array())).asList(
                                Map.class)) {
                            // Names are compared exactly, case included; the first match wins, and
                            // its id, read as an Integer, is cached as a Long.
                            if (object.get("name").equals(configuration.getListName())) {
                                listId = ((Integer) object.get("id")).longValue();
                                return listId;
                            }
                        }
                    }
                }
            }
        }

        return listId;
    }

    /**
     * Makes two calls: a createOnly POST of the lead, then a POST that adds the new id to the
     * configured list. The new id is returned as a string.
     */
    public String createLead(JsonValue jsonObject) {
        try {
            String leadsPath = "leads";
            JsonValue content =
                    json(object(field("action", "createOnly"),
                            field("input", array(jsonObject.getObject()))));
            if (configuration.getPartitionName() != null) {
                content.add("partitionName", configuration.getPartitionName());
            }

            JsonValue result =
                    httpClient.sendPostRequest(getMarketoUri(leadsPath), "application/json",
                            content.toString());
            if (result.isNull() || !result.get("success").asBoolean())
                throw new ConnectorException("Request failed");
            else {
                // Only the first result entry is checked, and any status other than created is
                // reported as an existing object.
                if (!result.get("result").get(0).get("status").asString().equals("created")) {
                    throw new ConnectorException("Object already exists");
                }
                String objectId =
                        json(result.get("result").asList().get(0)).get("id").asInteger().toString();

                // Create user succeeded - appending to List
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", objectId);

                // Builds lists/<listId>/leads with the id as a query parameter and no body.
                result =
                        httpClient.sendPostRequest(getMarketoUri(leadsPath.replace("leads", "lists")
                                + "/" + getListId() + "/" + leadsPath, null, null, null, params),
                                "application/json", null);
                // A failed list add is only logged; the lead has already been created, so its id
                // is still returned.
                if (result.isNull() || !result.get("success").asBoolean()) {
                    logger.warn("Failed to add lead {0} to list {1}", objectId, getListId());
                }

                return objectId;
            }
        } catch (Exception e) {
            logger.error(e, "Failed to create lead");
            throw new ConnectorException("Failed to create lead", e);
        }
    }

    public void deleteLead(String uid) {
        try {
            String leadsPath = "leads";
            Map<String, String> params = new HashMap<String, String>();
            // The delete is sent as a POST with _method=delete, and the ids go in a JSON body.
            params.put("_method", "delete");

            JsonValue content =
                    json(object(field("input", array(object(field("id", uid))))));

            JsonValue result =
                    httpClient.sendPostRequest(getMarketoUri(leadsPath, null, null, null, params),
                            "application/json", content.toString());
            if (result.isNull() || !result.get("success").asBoolean())
                throw new ConnectorException("Request failed");
        } catch (Exception e) {
            logger.error(e, "Failed to delete lead: {0}", uid);
            throw new ConnectorException("Failed to delete lead", e);
        }
    }

    public String updateLead(String uid, JsonValue jsonObject) {
        try {
            // The uid is written into the caller's object as id, which matches the lookupField id
            // below.
            jsonObject.add("id", uid);

            String leadsPath = "leads";
            JsonValue content =
                    json(object(field("action", "updateOnly"), field("lookupField", "id"),
                            field("input",
                                    array(jsonObject.getObject()))));
            if (configuration.getPartitionName() != null) {
                content.add("partitionName", configuration.getPartitionName());
            }

            JsonValue result =
                    httpClient.sendPostRequest(getMarketoUri(leadsPath), "application/json",
                            content.toString());
            if (result.isNull() || !result.get("success").asBoolean())
                throw new ConnectorException("Request failed");

            // The uid is returned as given; nothing in the reply is read beyond the success flag.
            return uid;
        } catch (Exception e) {
            logger.error(e, "Failed to update lead: {0}", jsonObject.get("id"));
            throw new ConnectorException("Failed to update lead", e);
        }
    }
}
