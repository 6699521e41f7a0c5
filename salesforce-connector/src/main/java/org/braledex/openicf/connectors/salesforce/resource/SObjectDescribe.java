package org.braledex.openicf.connectors.salesforce.resource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

/**
 * The name and fields of an sObject, read from its describe reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SObjectDescribe {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private String name;
    private List<SFieldDescribe> fields;

    /**
     * Returns null when the reply has no name or no fields.
     */
    public static SObjectDescribe newInstance(final Map<String, Object> describe) {
        if (describe == null || describe.get("name") == null || describe.get("fields") == null) {
            return null;
        }
        return OBJECT_MAPPER.convertValue(describe, SObjectDescribe.class);
    }

    public String getName() {
        return name;
    }

    public List<SFieldDescribe> getFields() {
        return fields;
    }
}
