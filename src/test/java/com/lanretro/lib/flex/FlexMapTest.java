/*
 * Checks FlexMap, which reads typed values from a map and reports errors with the full scoped key
 * path. F is a shared fixture under the scope "root"; nested maps and list elements extend that
 * scope, as in root.c.items[1]. Getters come in optional forms, which take defaults or return
 * null, and required forms; some also check for positive values or a range. The tests pin the
 * exact wording of each BadValueException message.
 */
package com.lanretro.lib.flex;

import static org.junit.jupiter.api.Assertions.*;

import com.lanretro.lib.msg.SimpleSettings;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class FlexMapTest {
    /**
     * A mutable HashMap is used because the null value added below cannot go into Map.of.
     */
    private static final FlexMap F = new FlexMap(new java.util.HashMap<>(Map.of("s", "x", "e", "", "b", true, "i", 5,
            "l", 3000000000L, "neg", -2, "d", 1.5, "t", "2020-01-01T00:00:00Z", "ls", List.of("a", "b"),
            "c", Map.of("n", 1, "items", List.of(Map.of("k", 1), Map.of("k", "v")), "mixed", List.of("a", 1)))), "root");

    static {
        // raw() gives access to the backing map, so a null value can be stored for the null
        // checks.
        F.raw().put("nul", null);
    }

    /**
     * Asserts the full exception message, since the wording is part of what is tested.
     */
    private static void bad(String message, Executable call) {
        assertEquals(message, assertThrows(BadValueException.class, call).getMessage());
    }

    @Test
    void readsSettingsTyped() throws Exception {
        // A FlexMap built over Settings has an empty scope, so the nested key is just "tls.on".
        FlexMap f = FlexMap.over(new SimpleSettings("{\"port\": 80, \"host\": \"h\", \"tls\": {\"on\": true, \"ciphers\": [\"a\"]}}"));
        assertEquals(80, f.getRequiredPositiveInteger("port"));
        assertEquals("h", f.getRequiredStringNonEmpty("host"));
        FlexMap tls = f.getRequiredFlexMap("tls");
        assertTrue(tls.getRequiredBoolean("on"));
        assertArrayEquals(new String[] {"a"}, tls.getStringArray("ciphers"));
        assertEquals("tls.on", tls.scoped("on"));
        // A missing key returns the default, which must itself be inside the range.
        assertEquals(8080, f.getIntegerWithinRange("none", 8080, 1, 65535));
    }

    @Test
    void typedGettersAndDefaults() {
        assertEquals("x", F.getString("s"));
        // A null value is treated as missing and the default is returned.
        assertEquals("d", F.getString("nul", "d"));
        assertEquals(5L, F.getLong("i"));
        assertEquals(3000000000L, F.getRequiredLong("l"));
        // An Integer is widened when read as Long or Double.
        assertEquals(5.0, F.getRequiredDouble("i"));
        assertEquals(-2, F.getInteger("neg"));
        // Zero counts as positive here, because the check is >= 0.
        assertEquals(0, F.getPositiveInteger("none", 0));
        assertEquals(1.5, F.getPositiveDouble("d", null));
        assertEquals(3000000000L, F.getRequiredPositiveLong("l"));
        assertEquals(Instant.parse("2020-01-01T00:00:00Z"), F.getRequiredStringAsInstant("t"));
        assertNull(F.getStringAsInstant("none"));
        assertNull(F.getFlexMap("none"));
        assertNull(F.getFlexMaps("none"));
        // Both bounds of the range are inclusive.
        assertEquals(5, F.getRequiredIntegerWithinRange("i", 5, 5));
        assertEquals(3000000000L, F.getRequiredLongWithinRange("l", 0, 3000000000L));
        assertEquals(List.of("a", "b"), F.getRequiredListOf("ls", String.class));
        assertEquals(1, F.getRequiredMap("c").get("n"));
        List<FlexMap> items = F.getFlexMap("c").getRequiredFlexMaps("items");
        assertEquals(1, items.get(0).getInteger("k"));
        assertEquals("root.c.items[1]", items.get(1).scope());
        // A map wrapped without a scope prints an empty name and its contents as JSON.
        assertEquals("FlexMap \"\": {\"a\":1}", FlexMap.over((Object) Map.of("a", 1)).toString());
    }

    @Test
    void errorsNameTheScopedKey() {
        bad("Required field \"root.none\" (String) is missing", () -> F.getRequiredString("none"));
        bad("Required field \"root.nul\" (Integer (JSON number, 32-bit signed)) is null", () -> F.getRequiredInteger("nul"));
        bad("Required field \"root.e\" (String) is empty", () -> F.getRequiredStringNonEmpty("e"));
        bad("Bad type for value of \"root.s\" - expected Boolean but got String: \"x\"", () -> F.getBoolean("s"));
        bad("Bad type for value of \"root.d\" - expected Long (JSON number, 64-bit signed) or Integer (JSON number, 32-bit signed)"
                + " but got Double (JSON number, floating-point): 1.5", () -> F.getLong("d"));
        bad("Bad type for value of \"root.s\" - expected number but got String: \"x\"", () -> F.getDouble("s", 1.0));
        // A Long that is too large for an int is rejected rather than cut to fit.
        bad("Value of \"root.l\" is out of Integer range: 3000000000", () -> F.getInteger("l"));
        bad("Value of \"root.neg\" must be positive (>= 0): -2", () -> F.getRequiredPositiveInteger("neg"));
        // A default value is also checked, not just a stored one.
        bad("Value of \"root.none\" must be positive (>= 0): -1", () -> F.getPositiveLong("none", -1L));
        bad("Value of \"root.i\" must from 6 to 9: 5", () -> F.getLongWithinRange("i", 6, 9));
        bad("Value of \"root.s\" could not be parsed as an ISO-8601 instant in UTC: \"x\"", () -> F.getStringAsInstant("s"));
        bad("Bad type for array element of \"root.c.mixed\" - expected String but got Integer (JSON number, 32-bit signed): 1",
                () -> F.getFlexMap("c").getListOf("mixed", String.class));
        bad("Bad type for array element of \"root.c.mixed\" - expected Map (JSON object) but got String: \"a\"",
                () -> F.getFlexMap("c").getFlexMaps("mixed"));
        // over on a List fails, and no scope is shown because none was given.
        bad("Expected Map (JSON object) but got List (JSON array): [a, b]", () -> FlexMap.over(F.get("ls")));
    }
}
