package org.braledex.openicf.connectors.marketo.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads JSON text into plain Java values: Map, List, String, Integer (Long, Double where the
 * number needs it), Boolean or null.
 */
public final class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    public static Object readJson(String text) throws IOException {
        return MAPPER.readValue(text, Object.class);
    }
}
