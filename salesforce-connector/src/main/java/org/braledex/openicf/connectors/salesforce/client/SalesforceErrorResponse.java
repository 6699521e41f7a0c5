package org.braledex.openicf.connectors.salesforce.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Jackson holder of one entry of a Salesforce error reply. Only the message is read; the error
 * code and fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesforceErrorResponse {

    private String message;

    public String getMessage() {
        return message;
    }
}
