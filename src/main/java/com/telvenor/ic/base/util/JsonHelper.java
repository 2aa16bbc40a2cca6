package com.telvenor.ic.base.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON reading and writing over one shared Jackson mapper.
 */
public final class JsonHelper {

    private static JsonHelper instance;

    private final ObjectMapper mapper;

    private JsonHelper() {
        mapper = new ObjectMapper();
        // The server and push bodies carry more keys than the model classes declare.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Synchronized so threads racing on first use get one mapper. A configured ObjectMapper can be
     * shared across threads.
     */
    public static synchronized JsonHelper getInstance() {
        if (instance == null) {
            instance = new JsonHelper();
        }
        return instance;
    }

    /**
     * Parses json into the class; a body that fails to parse gives null.
     */
    public <T> T fromJson(String json, Class<T> cls) {
        try {
            // Any failure, including a null or empty body, gives null. A caller cannot tell that
            // from a body that is literally null.
            return mapper.readValue(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses json into the referenced generic type; a body that fails to parse gives null.
     */
    public <T> T fromJson(String json, TypeReference<T> typeRef) {
        try {
            return mapper.readValue(json, typeRef);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compact JSON of the object (a list of integers gives [1,2,3]); null when it cannot be
     * written.
     */
    public String toJson(Object object) {
        try {
            // A list of strings gives ["a","b"].
            return mapper.writeValueAsString(object);
        } catch (Exception e) {
            return null;
        }
    }
}
