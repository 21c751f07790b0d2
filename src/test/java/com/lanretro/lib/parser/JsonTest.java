package com.lanretro.lib.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.lanretro.lib.msg.CompressedJsonMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.util.Json;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonTest {

    @Test
    void parseEveryKind() throws Exception {
        Map<String, Object> m = JsonParser.to(" {\"i\":-12,\"l\":3000000000,\"d\":1.5e2,\"z\":0.25,\"t\":true,\"f\":false,"
                + "\"n\":null,\"a\":[1,[],{}],\"s\":\"q\\\"b\\\\s\\/\\b\\f\\n\\r\\t\\u00e9\\ud83d\\ude00\",\"é\":\"日本 😀\"}\n");
        assertInstanceOf(LinkedHashMap.class, m);
        assertEquals(List.of("i", "l", "d", "z", "t", "f", "n", "a", "s", "é"), List.copyOf(m.keySet()));
        assertEquals(Arrays.asList(-12, 3000000000L, 150.0, 0.25, true, false, null, List.of(1, List.of(), Map.of()),
                "q\"b\\s/\b\f\n\r\té😀", "日本 😀"), new ArrayList<>(m.values()));
        assertEquals(Integer.MIN_VALUE, JsonParser.parse("-2147483648"));
        assertEquals(1e19, JsonParser.parse("10000000000000000000".getBytes(StandardCharsets.UTF_8)));
        assertNull(JsonParser.parse("null"));
    }

    @Test
    void writeAndReadBack() throws Exception {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("s", "a\"\\\n\r\t\b\f\u0001/é😀");
        data.put("n", Arrays.asList(1, 5000000000L, -0.5, true, null, List.of(), Map.of()));
        data.put("m", Map.of("k", List.of(Map.of("x", "y"))));
        assertEquals(data, JsonParser.parse(Json.toString(data)));
        assertEquals(data, JsonParser.parse(Json.format(data)));
        assertEquals(data, JsonParser.parse(Json.toBytes(data)));
        // a message inside a collection is written as its data
        assertEquals(List.of(Map.of("x", 1)), JsonParser.parse(Json.toString(List.of(new SimpleMessage(Map.of("x", 1))))));
    }

    @Test
    void malformed() {
        for (String bad : new String[] { "", "  ", "{", "{\"a\" 1}", "{\"a\":1,}", "[1 2]", "[1,]", "{a:1}", "'a'",
                "\"abc", "\"\\x\"", "\"\\u12g4\"", "\"a\nb\"", "01", "1.", "-", "1e", "tru", "nul", "{} x", "[1] [2]", "1 2" })
            assertThrows(JsonParseException.class, () -> JsonParser.parse(bad), bad);
        assertThrows(JsonParseException.class, () -> JsonParser.parse(new byte[] { '"', (byte) 0xC3, '"' }));
        assertThrows(JsonParseException.class, () -> JsonParser.parse(new byte[] { '"', (byte) 0xC0, (byte) 0x80, '"' }));
    }

    @Test
    void streamReaderResumesAndCleansUp(@TempDir Path dir) throws Exception {
        Path dest = Files.createDirectory(dir.resolve("done"));
        File file = dir.resolve("in.json").toFile();
        Files.writeString(file.toPath(), "{\"a\":1} {\"b\":\"é\"}\n[{\"c\":3},{\"d\":4}]\n");

        // r1 and r2 stop without close, as a service stopped while reading would
        JsonStreamReader r1 = new JsonStreamReader(file, dest);
        assertEquals(Map.of("a", 1), r1.read());
        JsonStreamReader r2 = new JsonStreamReader(file, r1.position(), dest);
        assertEquals(Map.of("b", "é"), r2.read());
        try (JsonStreamReader r3 = new JsonStreamReader(file, r2.position(), dest)) {
            assertEquals(Map.of("c", 3), r3.read());
            assertEquals(Map.of("d", 4), r3.read());
            assertNull(r3.read());
            assertTrue(r3.closed());
        }
        assertFalse(file.exists());
        assertTrue(Files.exists(dest.resolve("in.json")));

        File other = dir.resolve("other.json").toFile();
        Files.writeString(other.toPath(), "[]");
        try (JsonStreamReader r = new JsonStreamReader(other)) {
            assertNull(r.read());
        }
        assertFalse(other.exists());

        // the position goes back with mark/reset
        PositionInputStream in = new PositionInputStream(new java.io.ByteArrayInputStream(new byte[] {1, 2, 3}));
        in.read();
        in.mark(8);
        in.skip(2);
        in.reset();
        assertEquals(1, in.position());
        assertEquals(2, in.read());
    }

    @Test
    void compressedJsonMessage() throws Exception {
        Map<String, Object> data = Map.of("name", "Zoë", "list", List.of(1, 2.5));
        Message msg = CompressedJsonMessage.compress(data, Map.of("k", "v"));
        assertEquals(data, msg.decode());
        assertEquals("v", msg.metadata("k"));
        assertEquals(data, CompressedJsonMessage.withMeta(msg.encode(), null).decode());
    }
}
