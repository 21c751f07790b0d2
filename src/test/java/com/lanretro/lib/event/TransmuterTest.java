/*
 * Checks the Translator that Transmuter builds from a JSON rule map, given as a file, a map or a
 * string. Each rule key names a field, or a dotted path, and holds an operation such as $rename,
 * $copy, $remove, $value, $lookup, $random or $typecast. Nested objects and lists apply their
 * rules to inner fields or to each list element. apply returns a new map and leaves its input
 * unchanged.
 */
package com.lanretro.lib.event;

import static org.junit.jupiter.api.Assertions.*;

import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.util.BinaryKeyBuilder;
import com.lanretro.lib.util.TimeUtils;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransmuterTest {
    private static Map<String, Object> json(String s) throws Exception {
        // Single quotes become double quotes so JSON can be written inline.
        return (Map<String, Object>) JsonParser.parse(s.replace('\'', '"'));
    }

    @Test
    void translatorFromFile(@TempDir Path tmp) throws Exception {
        // 'msgid' matches the input key 'MsgId' despite the case. $value only fills a missing
        // field unless 'overwrite' is set. The $lookup sees 'level' after it was overwritten to
        // 'info', so 'sev' becomes 2. The entry 'bad', which is not an operation, leaves no trace
        // in the output.
        Path rules = Files.writeString(tmp.resolve("rules.json"), ("{'msgid': {'$rename': 'user.msg_id'},"
                + "'src': {'$copy': {'name': 'src_port', 'type': 'integer'}}, 'junk': {'$remove': ''},"
                + "'host': {'$value': 'h0'}, 'site': {'$value': 's0'}, 'level': {'$value': {'value': 'info', 'overwrite': true}},"
                + "'sev': {'$lookup': [{'when': 'level == \\'low\\'', 'value': 1}, {'when': 'level == \\'info\\'', 'value': 2}]},"
                + "'port': {'$random': {'range': [10, 12]}}, 'bad': 5,"
                + "'user': {'pw': {'$remove': ''}}, 'items': [{'id': {'$typecast': 'string'}}]}").replace('\'', '"'));
        Transmuter.Translator t = Transmuter.translator(rules.toFile());
        Map<String, Object> in = json("{'MsgId': 'm1', 'src': '80', 'junk': 1, 'site': 'x', 'level': 'debug',"
                + "'user': {'pw': 'p', 'name': 'n'}, 'items': [{'id': 1}, {'id': 2}]}");
        Map<String, Object> out = t.apply(in);
        // The input still has its original key, so apply worked on a copy.
        assertTrue(in.containsKey("MsgId"));
        // The random value lies within both bounds of 'range', inclusive; it is removed so the
        // rest can be compared exactly.
        int port = (int) out.remove("port");
        assertTrue(port >= 10 && port <= 12, "port " + port);
        assertEquals(json("{'user': {'name': 'n', 'msg_id': 'm1'}, 'src': '80', 'src_port': 80, 'host': 'h0', 'site': 'x',"
                + "'level': 'info', 'sev': 2, 'items': [{'id': '1'}, {'id': '2'}]}"), out);
    }

    @Test
    void typecastsEachType() throws Exception {
        // ' 12 ' is trimmed to 12. A bad integer takes its 'default' (-1), or 0 if none is given.
        // A bad time also takes its default. A timestamp becomes epoch milliseconds. Text that
        // fails to parse as JSON stays unchanged. 'anonymize' replaces a string with the Base64 of
        // its BinaryKeyBuilder key bytes but leaves a number alone. An unknown type changes
        // nothing, and the dotted key reaches the nested field.
        Map<String, Object> out = Transmuter.translator(json("{'s': {'$typecast': 'string'}, 'dn': {'$typecast': 'downcase'},"
                + "'up': {'$typecast': 'UPCASE'}, 'i': {'$typecast': 'integer'}, 'ib': {'$typecast': {'type': 'integer', 'default': -1}},"
                + "'i0': {'$typecast': 'integer'}, 'l': {'$typecast': 'long'}, 'f': {'$typecast': 'float'}, 'd': {'$typecast': 'double'},"
                + "'t': {'$typecast': 'time'}, 'tb': {'$typecast': {'type': 'time', 'default': 'none'}}, 'ts': {'$typecast': 'timestamp'},"
                + "'j': {'$typecast': 'json'}, 'jb': {'$typecast': 'json'}, 'a': {'$typecast': 'anonymize'}, 'an': {'$typecast': 'anonymize'},"
                + "'x': {'$typecast': 'other'}, 'nested.v': {'$typecast': 'long'}}")).apply(json("{'s': 5, 'dn': 'AbC', 'up': 'AbC', 'i': ' 12 ',"
                + "'ib': 'x', 'i0': 'x', 'l': '3000000000', 'f': 1, 'd': '1.5', 't': 0, 'tb': 'x', 'ts': '2020-01-01T00:00:00Z',"
                + "'j': '{\\'k\\': [1]}', 'jb': '{', 'a': 'ab', 'an': 7, 'x': 'y', 'nested': {'v': 3}}"));
        assertEquals(Map.ofEntries(Map.entry("s", "5"), Map.entry("dn", "abc"), Map.entry("up", "ABC"), Map.entry("i", 12),
                Map.entry("ib", -1), Map.entry("i0", 0), Map.entry("l", 3000000000L), Map.entry("f", 1.0f), Map.entry("d", 1.5),
                Map.entry("t", TimeUtils.toIso8601String(0)), Map.entry("tb", "none"), Map.entry("ts", 1577836800000L),
                Map.entry("j", Map.of("k", List.of(1))), Map.entry("jb", "{"),
                Map.entry("a", Base64.getEncoder().encodeToString(new BinaryKeyBuilder().add("ab").keyBytes())), Map.entry("an", 7),
                Map.entry("x", "y"), Map.entry("nested", Map.of("v", 3L))), out);
    }

    @Test
    void lookupValueForms() throws Exception {
        // A lookup value can be an object that reads another field by path, with a 'default' or a
        // 'type'. It can also be a constant; 'in' matches any member of a list.
        Transmuter.Translator t = Transmuter.translator("{\"out\": {\"$lookup\": ["
                + "{\"when\": \"k == 1\", \"value\": {\"name\": \"a.b\", \"default\": \"dflt\"}},"
                + "{\"when\": \"k == 2\", \"value\": {\"name\": \"n\", \"type\": \"string\"}},"
                + "{\"when\": \"k == 6\", \"value\": {\"name\": \"a.b\", \"type\": \"integer\"}},"
                + "{\"when\": \"k in [3, 4]\", \"value\": \"c\"}]}}");
        assertEquals("x", t.apply(json("{'k': 1, 'a': {'b': 'x'}}")).get("out"));
        assertEquals("dflt", t.apply(json("{'k': 1}")).get("out"));
        // The number 7 becomes the string "7", and below the string "8" becomes the integer 8.
        assertEquals("7", t.apply(json("{'k': 2, 'n': 7}")).get("out"));
        assertEquals("c", t.apply(json("{'k': 4}")).get("out"));
        assertEquals(8, t.apply(json("{'k': 6, 'a': {'b': '8'}}")).get("out"));
        // When no condition matches, the output key is not set at all.
        assertFalse(t.apply(json("{'k': 5}")).containsKey("out"));
    }
}
