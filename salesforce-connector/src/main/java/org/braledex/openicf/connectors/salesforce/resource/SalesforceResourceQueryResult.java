package org.braledex.openicf.connectors.salesforce.resource;

/**
 * This class is the convertValue target in SalesforceClient.query.
 */
public class SalesforceResourceQueryResult extends SalesforceQueryResult<SalesforceResource> {
    // Empty implementation. Class required for correct parameter type deserialization
    // when handling JSON response
}
