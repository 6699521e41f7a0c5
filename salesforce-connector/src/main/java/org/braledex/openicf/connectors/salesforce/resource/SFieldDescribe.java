/*
 * Jackson fills these fields from one entry of a describe map's fields list, such as the Id entry
 * that FeatureLicenseSalesforceOps writes; other properties are skipped.
 */
package org.braledex.openicf.connectors.salesforce.resource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One field of an sObject describe reply, with only the properties the schema reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SFieldDescribe {

    private String name;
    private String type;
    /**
     * A flag missing from the map stays false, the Java default for boolean.
     */
    private boolean createable;
    private boolean nillable;
    private boolean defaultedOnCreate;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isCreateable() {
        return createable;
    }

    public boolean isNillable() {
        return nillable;
    }

    public boolean isDefaultedOnCreate() {
        return defaultedOnCreate;
    }
}
