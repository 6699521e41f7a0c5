package org.braledex.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the scripted-connector framework's JSON value wrapper, with only the members the
 * Marketo connector calls: a JSON value (a Map, List, String, Number, Boolean or null) with typed
 * views of it, whose text is the JSON it holds.
 */
public class JsonValue {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Object object;

    public JsonValue(Object object) {
        this.object = object instanceof JsonValue ? ((JsonValue) object).getObject() : object;
    }

    public static JsonValue json(Object object) {
        return new JsonValue(object);
    }

    public static List<Object> array(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    @SafeVarargs
    public static Map<String, Object> object(Map.Entry<String, Object>... fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : fields) {
            map.put(field.getKey(), field.getValue());
        }
        return map;
    }

    public static Map.Entry<String, Object> field(String key, Object value) {
        return new AbstractMap.SimpleEntry<>(key, value);
    }

    public Object getObject() {
        return object;
    }

    /**
     * The member of an object; a missing member gives a null value.
     */
    public JsonValue get(String key) {
        return json(object instanceof Map ? ((Map<?, ?>) object).get(key) : null);
    }

    /**
     * The element of a list; an index past its end gives a null value.
     */
    public JsonValue get(int index) {
        return json(isList() && index < asList().size() ? asList().get(index) : null);
    }

    public boolean isDefined(String key) {
        return object instanceof Map && ((Map<?, ?>) object).containsKey(key);
    }

    public boolean isList() {
        return object instanceof List;
    }

    public boolean isNull() {
        return object == null;
    }

    public boolean isNotNull() {
        return object != null;
    }

    public JsonValue defaultTo(Object value) {
        return isNull() ? json(value) : this;
    }

    @SuppressWarnings("unchecked")
    public List<Object> asList() {
        return (List<Object>) object;
    }

    public <T> List<T> asList(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object element : asList()) {
            list.add(type.cast(element));
        }
        return list;
    }

    public String asString() {
        return (String) object;
    }

    public Long asLong() {
        return object == null ? null : ((Number) object).longValue();
    }

    public Integer asInteger() {
        return object == null ? null : ((Number) object).intValue();
    }

    public Boolean asBoolean() {
        return (Boolean) object;
    }

    /**
     * Puts a member into this object.
     */
    @SuppressWarnings("unchecked")
    public JsonValue add(String key, Object value) {
        ((Map<String, Object>) object).put(key, value instanceof JsonValue ? ((JsonValue) value).getObject() : value);
        return this;
    }

    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
