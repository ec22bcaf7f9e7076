/*
 * Wraps one shared ObjectMapper, so callers get JSON text of any object and typed lists back.
 * Jackson's checked JsonProcessingException is turned into a KDBizException that carries its
 * message.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;

/**
 * JSON text of objects and lists of objects from JSON text (Jackson).
 */
public class JacksonJsonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJSON(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Blank text gives an empty list. */
    public static <T> List<T> fromJSONList(String json, Class<T> itemClass) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // The collection type makes Jackson build each element as itemClass rather than as a
            // generic map.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, itemClass));
        } catch (JsonProcessingException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
