/*
 * Jackson bean for one record that, while being populated, mirrors every value into an OpenICF
 * ConnectorObjectBuilder. JSON "id" and "attributes" go to their setters, and every other field
 * goes through the any-setter into propertyMap and the builder. setResourceAttributes fills the
 * same structures from connector attributes, and toJson writes id, attributes and the property map
 * entries as top-level fields with nulls omitted. toConnectorObject finishes the builder, using
 * the "Id" property as both name and uid.
 */
package org.braledex.openicf.connectors.salesforce.resource;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.identityconnectors.framework.common.exceptions.ConnectorIOException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.ObjectClass;

public class SalesforceResource {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    static {
        OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
    public static final String UID_ATTRIBUTE = "Id";

    private String id;
    @JsonIgnore
    private Map<String, Object> propertyMap = new HashMap<String, Object>();
    private Map<String, Object> attributes;
    @JsonIgnore
    private ConnectorObjectBuilder coBuilder = new ConnectorObjectBuilder();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        this.coBuilder.setUid(id);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        // The whole map becomes a single value of an attribute named "attributes".
        this.coBuilder.addAttribute("attributes", new Object[]{attributes});
    }

    private ConnectorObjectBuilder getCoBuilder() {
        return coBuilder;
    }

    /**
     * Every value is recorded in propertyMap. Only non-null values reach the builder: a non-empty
     * list becomes a multi-valued attribute, for example ["a","b"] gives two values, while an
     * empty list is skipped.
     */
    @JsonAnySetter
    private void setProperty(String name, Object value) {
        propertyMap.put(name, value);
        if (null != value) {
            if (value instanceof List) {
                if (!((List) value).isEmpty()) {
                    Iterator<?> iterator = ((List) value).iterator();
                    List<Object> collection = new ArrayList<Object>();
                    while (iterator.hasNext()) {
                        collection.add(iterator.next());
                    }

                    this.coBuilder.addAttribute(name, collection);
                }
            } else {
                coBuilder.addAttribute(name, new Object[]{value});
            }
        }
    }

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return propertyMap;
    }

    public void setResourceAttributes(Set<Attribute> attributes) {

        for (Attribute attribute : attributes) {
            // Values with more than one element go in as a list. Otherwise getSingleValue passes
            // the lone element, or null for a null or empty value.
            if (null != attribute.getValue() && attribute.getValue().size() > 1) {
                setProperty(attribute.getName(), attribute.getValue());
            } else {
                setProperty(attribute.getName(), AttributeUtil.getSingleValue(attribute));
            }
        }
    }

    public ConnectorObject toConnectorObject(ObjectClass oclass) {
        // Reads the "Id" property, not the id field. Its uid is set last, so it overrides any uid
        // from setId.
        String uid = (String) getProperties().get("Id");

        return getCoBuilder().setObjectClass(oclass).setName(uid).setUid(uid).build();
    }

    public String toJson() {
        try {
            return OBJECT_MAPPER.writer().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new ConnectorIOException(e.getMessage(), e);
        }
    }
}
