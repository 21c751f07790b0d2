/*
 * Carries UTF-8 JSON bytes and parses them again on each decode. withMeta attaches a metadata map
 * through an anonymous subclass, and toMap adapts any JSON value to a map.
 */
package com.lanretro.lib.msg;

import com.lanretro.lib.parser.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JsonMessage demarcates a Message implementation using JSON form as a TextMessage. A JsonMessage is typically lazy
 * evaluated as UTF-8 JSON with optional metadata.
 */
public class JsonMessage extends TextMessage {
    /**
     * Standard HTTP header.
     */
    public static final String ContentType = "application/json";

    public JsonMessage(String s) {
        super(s);
    }

    public JsonMessage(byte[] bytes) {
        super(bytes);
    }

    @Override
    public String contentType() {
        return ContentType;
    }

    public static Message withMeta(byte[] bytes, Map<String, Object> meta) {
        return new JsonMessage(bytes) {
            @Override
            public final Map<String, Object> metadata() {
                return meta;
            }
        };
    }

    public static Message withMeta(String s, Map<String, Object> meta) {
        // The string is encoded as UTF-8 and then passed to the byte-array form.
        return withMeta(s.getBytes(StandardCharsets.UTF_8), meta);
    }

    /**
     * A JSON object is returned as is; any other value is wrapped under "data", so [1,2] gives
     * {"data": [1,2]}. Any decode failure returns null instead of throwing.
     */
    @Override
    public Map<String, Object> toMap() {
        try {
            final Object data = decode();
            if (data instanceof Map) {
                return Message.cast(data);
            }
            final Map<String, Object> map = new LinkedHashMap<>();
            map.put("data", data);
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Object decode() throws IOException {
        return JsonParser.parse(bytes);
    }
}
