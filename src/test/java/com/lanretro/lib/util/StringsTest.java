/*
 * Checks placeholder substitution in two places. Environment variables are expanded inside a JSON
 * settings file. Event fields are expanded inside a print pattern, with the date format taken from
 * a PrintModule.
 */
package com.lanretro.lib.util;

import static org.junit.jupiter.api.Assertions.*;

import com.lanretro.lib.app.PrintModule;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.BlockingQueue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StringsTest {

    @Test
    void environmentInJsonConfig(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("app.json");
        // An unset variable's placeholder is kept verbatim, and the number n passes through as a
        // number.
        Files.writeString(file, "{\"home\": \"${HOME}/x\", \"keep\": \"${NO_SUCH_VAR_42}\", \"n\": 1}");
        Settings s = SimpleSettings.load(file.toString());
        assertEquals(System.getenv("HOME") + "/x", s.getString("home"));
        assertEquals("${NO_SUCH_VAR_42}", s.getString("keep"));
        assertEquals(1, (int) s.get("n"));
    }

    @Test
    void printModulePattern() {
        Map<String, Object> config = Map.of("name", "print", "pattern", "${host} $x ${sev}/${none}: ${time}",
                "date_format", "yyyy-MM-dd");
        // The module supplies the date_format used to render ${time}.
        PrintModule f = new PrintModule(new SimpleSettings(config), new BlockingQueue<>("q", 1));
        Map<String, Object> event = new HashMap<>(Map.of("host", "h$1\\", "sev", 3, "time", 1714557600000L));
        // Substituted text is taken literally, so the $ and backslash in the host value survive; a
        // bare $x without braces is left alone, and a missing field prints as null.
        assertEquals("h$1\\ $x 3/null: 2024-05-01", Strings.format((String) config.get("pattern"), event, f));
        assertEquals("no placeholders", Strings.format("no placeholders", event, f));
    }
}
