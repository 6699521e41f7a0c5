/*
 * Runs create, update, delete and search for any sObject type over REST. Each call builds a new
 * SalesforceClient from the configuration, and the connector builds its url from the object class
 * value and, where needed, the record Id. Create and update send the properties of a
 * SalesforceResource built from the attributes. A lookup by Id reads one record from the sObject
 * url; any other search runs SOQL at the query url and then pages through or follows its batches.
 */
package org.braledex.openicf.connectors.salesforce;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.braledex.openicf.connectors.salesforce.client.SalesforceClient;
import org.braledex.openicf.connectors.salesforce.resource.SalesforceQueryResult;
import org.braledex.openicf.connectors.salesforce.resource.SalesforceResource;
import org.identityconnectors.common.Pair;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.SearchResultsHandler;

/**
 * Operations on any sObject type through the Salesforce REST API: the object class value is the
 * sObject type and the uid is the record Id.
 */
class GenericSalesforceOps {
    private static final Log logger = Log.getLog(GenericSalesforceOps.class);

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final SalesforceConnector salesforceConnector;
    private final SalesforceConfiguration configuration;

    GenericSalesforceOps(SalesforceConnector salesforceConnector, SalesforceConfiguration configuration) {
        this.salesforceConnector = salesforceConnector;
        this.configuration = configuration;
    }

    public Uid create(final ObjectClass objectClass, final Set<Attribute> createAttributes,
            final OperationOptions options) {
        final SalesforceResource resource = new SalesforceResource();
        resource.setResourceAttributes(createAttributes);
        // The url has no Id part; the first item of the returned pair is the new record's Id, and
        // the second is not read here.
        final Pair<String, String> created = new SalesforceClient(configuration).create(
                salesforceConnector.getSObjectInvocationUrl(objectClass.getObjectClassValue(), null),
                resource.getProperties());
        logger.ok("Created {0} {1}", objectClass.getObjectClassValue(), created.first);
        return new Uid(created.first);
    }

    public Uid update(final ObjectClass objectClass, final Uid uid, final Set<Attribute> replaceAttributes,
            final OperationOptions options) {
        final SalesforceResource resource = new SalesforceResource();
        resource.setResourceAttributes(replaceAttributes);
        new SalesforceClient(configuration).update(
                salesforceConnector.getSObjectInvocationUrl(objectClass.getObjectClassValue(), uid.getUidValue()),
                resource.getProperties());
        return uid;
    }

    public void delete(final ObjectClass objectClass, final Uid uid, final OperationOptions options) {
        new SalesforceClient(configuration).delete(
                salesforceConnector.getSObjectInvocationUrl(objectClass.getObjectClassValue(), uid.getUidValue()));
    }

    /**
     * The whole filter goes to the query builder, which writes it as SOQL.
     */
    public FilterTranslator<Filter> createFilterTranslator(final ObjectClass objectClass,
            final OperationOptions options) {
        // Returns a one-element list holding the filter unchanged, so executeQuery receives it
        // whole and none of the filtering is split off.
        return filter -> Collections.singletonList(filter);
    }

    /**
     * A filter on the uid alone gets that record; any other runs a SOQL query. A paged query
     * returns one batch and hands on the locator of the next, null on the last; an unpaged one
     * follows every batch.
     */
    public void executeQuery(final ObjectClass objectClass, final Filter query, final ResultsHandler handler,
            final OperationOptions options) {
        final String type = objectClass.getObjectClassValue();
        final SalesforceQuery salesforceQuery = new SalesforceQueryBuilder().addOperationOptions(options)
                .addQueryFilter(query).addObjectClassType(type).build();
        final SalesforceClient client = new SalesforceClient(configuration);
        // For a get, the query's string form is the record Id and becomes the last part of the
        // sObject url.
        if (salesforceQuery.isAGet()) {
            final Map<String, Object> object;
            try {
                // A missing record ends the search with the handler never called, so a lookup by
                // an unknown Id finds nothing instead of failing.
                object = client.get(salesforceConnector.getSObjectInvocationUrl(type, salesforceQuery.toString()));
            } catch (UnknownUidException e) {
                // no such record: nothing is found
                return;
            }
            handler.handle(OBJECT_MAPPER.convertValue(object, SalesforceResource.class).toConnectorObject(objectClass));
            return;
        }
        // A page size is sent only for a paged query; an unpaged one passes null to the client.
        final Integer pageSize = salesforceQuery.isPaged() ? options.getPageSize() : null;
        final String cookie = options == null ? null : options.getPagedResultsCookie();
        // A cookie is a locator from an earlier page: the query url plus that locator fetches the
        // next batch, so this call's SOQL goes unused.
        SalesforceQueryResult<SalesforceResource> result = cookie == null
                ? client.query(salesforceConnector.getQueryInvocationUrl(),
                        Collections.singletonMap("q", salesforceQuery.toString()), pageSize)
                : client.query(salesforceConnector.getQueryInvocationUrl() + "/" + cookie,
                        Collections.emptyMap(), pageSize);
        while (true) {
            for (SalesforceResource resource : result.getRecords()) {
                // A false answer stops at once: no more batches are fetched and no cookie is
                // reported.
                if (!handler.handle(resource.toConnectorObject(objectClass))) {
                    return;
                }
            }
            // the locator is the last part of the next batch's url
            final String next = result.getNextRecordsUrl() == null ? null
                    : result.getNextRecordsUrl().substring(result.getNextRecordsUrl().lastIndexOf('/') + 1);
            // A paged query returns one batch per call and hands back its locator as the cookie,
            // with -1 as the remaining count. Example: with page size 1 and two matches, the first
            // call gives one record and a cookie, and the second gives the other record and a null
            // cookie.
            if (salesforceQuery.isPaged()) {
                // Only a SearchResultsHandler can take the cookie; any other handler gets the
                // records alone.
                if (handler instanceof SearchResultsHandler) {
                    ((SearchResultsHandler) handler).handleResult(new SearchResult(next, -1));
                }
                return;
            }
            if (next == null) {
                return;
            }
            // An unpaged query follows the locators with no page size until the last batch, where
            // the next url is null.
            result = client.query(salesforceConnector.getQueryInvocationUrl() + "/" + next,
                    Collections.emptyMap(), null);
        }
    }
}
