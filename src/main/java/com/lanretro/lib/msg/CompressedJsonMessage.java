/*
 * Holds a gzip-compressed JSON payload and inflates it on decode with a streaming parser. The
 * static compress methods gzip raw bytes or data serialized by Json.toBytes. The withMeta and
 * compress factories wrap the bytes in an anonymous subclass whose metadata() returns the supplied
 * map.
 */
package com.lanretro.lib.msg;

import com.lanretro.lib.parser.JsonStreamParser;
import com.lanretro.lib.util.Json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedJsonMessage extends JsonMessage {
    /**
     * Standard HTTP header.
     */
    public static final String ContentEncoding = "gzip";

    public CompressedJsonMessage(byte[] bytes) {
        super(bytes);
    }

    @Override
    public String contentType() {
        return ContentType;
    }

    /**
     * Expects bytes that are already gzip-compressed; nothing is compressed here.
     */
    public static Message withMeta(byte[] bytes, Map<String, Object> meta) {
        return new CompressedJsonMessage(bytes) {
            @Override
            public final Map<String, Object> metadata() {
                return meta;
            }
        };
    }

    public static Message compress(byte[] bytes, Map<String, Object> meta) throws IOException {
        return new CompressedJsonMessage(compress(bytes)) {
            @Override
            public final Map<String, Object> metadata() {
                return meta;
            }
        };
    }

    public static Message compress(Object data, Map<String, Object> meta) throws IOException {
        return new CompressedJsonMessage(compress(data)) {
            @Override
            public final Map<String, Object> metadata() {
                return meta;
            }
        };
    }

    public static byte[] compress(byte[] bytes) throws IOException {
        // The buffer starts at a fifth of the input size but never below 256 bytes: 10,000 input
        // bytes start a 2,000-byte buffer.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(256, bytes.length / 5));
        try (GZIPOutputStream zos = new GZIPOutputStream(bos)) {
            zos.write(bytes);
            // finish writes the gzip trailer before toByteArray copies the buffer, so the returned
            // array is a complete stream even though close has not run yet.
            zos.finish();
            return bos.toByteArray();
        }
    }

    public static byte[] compress(Object data) throws IOException {
        return compress(Json.toBytes(data));
    }

    @Override
    public Object decode() throws IOException {
        // Each call inflates and parses the bytes again; nothing is cached.
        try (JsonStreamParser parser = new JsonStreamParser(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            return parser.parse();
        }
    }

    @Override
    public String toString() {
        return "gzip, size: " + bytes.length;
    }
}
