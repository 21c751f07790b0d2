/*
 * Loads settings from JSON, .properties and XML files written into a temporary folder. The JSON
 * cases check ${VAR} substitution from the environment, folder and home derived from the file
 * path, and nested settings that keep the parent's folder. loadFile reads sibling files relative
 * to that folder, with typed values. merge, valueOf and SimpleMutableSettings are checked for deep
 * merging, keeping the folder, and copying without touching the source.
 */
package com.lanretro.lib.msg;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    /**
     * JUnit makes a fresh folder for each test, so files never leak between cases.
     */
    @TempDir
    Path tmp;

    /**
     * Creates the missing parent folders first and returns the written path, so a call can feed
     * load directly.
     */
    private Path write(String name, String text) throws Exception {
        Path p = tmp.resolve(name);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, text);
    }

    @Test
    void loadsJsonWithEnvironment() throws Exception {
        Path f = write("conf/app.json", "{\"home\":\"${HOME}\",\"x\":\"${NO_SUCH_VAR_42}\",\"sub\":{\"n\":1},\"s\":\"t\"}");
        // The ".." in the path must still resolve folder() to conf.
        Settings s = SimpleSettings.load(tmp.resolve("conf/../conf/app.json").toString());
        assertEquals(System.getenv("HOME"), s.get("home"));
        // An unknown variable is left as the literal ${...} text.
        assertEquals("${NO_SUCH_VAR_42}", s.get("x"));
        assertEquals(Optional.of(f.getParent()), s.folder());
        // home is the parent of the settings folder, here tmp.
        assertEquals(Optional.of(tmp), s.home());
        Settings sub = s.getSettings("sub");
        assertEquals(1, (int) sub.get("n"));
        assertEquals(s.folder(), sub.folder());
        // A key holding a string rather than a map throws ClassCastException.
        assertThrows(ClassCastException.class, () -> s.getSettings("s"));
        assertSame(SimpleSettings.empty, s.getSettings("none", SimpleSettings.empty));
        // An empty path gives the shared empty instance.
        assertSame(SimpleSettings.empty, SimpleSettings.load(""));
    }

    @Test
    void typedPropertiesXmlAndRelativeFiles() throws Exception {
        write("conf/a.properties", "a=010\nb=1.5\nc=TRUE\nd=-x\ne= txt \nf=3000000000\n");
        write("conf/b.xml", "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
                + "<properties><entry key=\"n\">42</entry><entry key=\"f\">false</entry></properties>");
        write("other/a.properties", "a=1\n");
        Settings js = SimpleSettings.load(write("conf/app.json", "{}").toString());

        Settings p = js.loadFile("a.properties");
        // Values are typed: "010" gives 8, "TRUE" gives true, " txt " is trimmed, 3000000000
        // exceeds int and becomes Long, and "-x" stays text.
        assertEquals(Map.of("a", 8, "b", 1.5, "c", true, "d", "-x", "e", "txt", "f", 3000000000L), p.toMap());
        // A missing key returns the default js, and its loadFile reads XML properties from the
        // same folder.
        assertEquals(Map.of("n", 42, "f", false), js.getSettings("x", js).loadFile("b.xml").toMap());
        assertEquals(1, (int) js.loadFile(tmp.resolve("other"), "a.properties").get("a"));
        // With no a.properties in the given folder, the file from the settings folder is used,
        // giving 8 rather than 1.
        assertEquals(8, (int) js.loadFile(tmp.resolve("none"), "a.properties").get("a"));
    }

    @Test
    void mergeValueOfAndMutable() throws Exception {
        Settings js = SimpleSettings.load(write("app.json", "{\"a\":{\"x\":1,\"y\":2},\"b\":1}").toString());
        // The merge is deep: a keeps x, takes y = 3 over 2, and c is added.
        Settings m = SimpleSettings.merge(js, Map.of("a", Map.of("y", 3), "c", 4));
        assertEquals(Map.of("a", Map.of("x", 1, "y", 3), "b", 1, "c", 4), m.toMap());
        assertEquals(js.folder(), m.folder());
        assertEquals(js.folder(), js.valueOf(Map.of()).folder());

        SimpleMutableSettings ms = new SimpleMutableSettings(js);
        ms.put("b", 2).put("l", 5L).remove("a");
        assertEquals(Map.of("b", 2, "l", 5L), ms.toMap());
        assertEquals(1, (int) js.get("b"));
        assertEquals(js.toMap(), SimpleMutableSettings.load(tmp.resolve("app.json").toString()).toMap());
        // load(null) gives empty settings that still accept puts.
        assertTrue(SimpleMutableSettings.load(null).put("k", true).contains("k"));
    }
}
