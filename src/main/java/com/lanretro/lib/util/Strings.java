/*
 * Small string helpers: a null-or-empty test, double quoting, strict UTF-8 decoding and ${name}
 * template expansion. format finds placeholders with one precompiled regex and builds the result
 * with Matcher.appendReplacement and appendTail.
 */
package com.lanretro.lib.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Strings {
    /**
     * Group 1 captures every character up to the first closing brace, so "${}" yields an empty
     * name.
     */
    private static final Pattern Placeholder = Pattern.compile("\\$\\{([^}]*)\\}");

    private Strings() { }

    /**
     * @return true when the string is null or empty
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String doubleQuote(String s) {
        // A null s gives "null" inside the quotes, because string concatenation turns null into
        // "null".
        return '"' + s + '"';
    }

    public static String listToString(List<?> list) {
        return String.valueOf(list);
    }

    /**
     * Strict UTF-8 decoding: malformed input throws instead of being replaced.
     */
    public static String decode(byte[] bytes) throws CharacterCodingException {
        // Each call makes a new decoder, and its default action for malformed or unmappable input
        // is to report, not replace.
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * Replaces each ${name} in the template with f.apply(name, values.get(name)).
     */
    public static String format(String template, Map<String, ?> values, F2<String, Object, String> f) {
        final Matcher m = Placeholder.matcher(template);
        // The template length is only an initial capacity; the builder grows as needed.
        final StringBuilder sb = new StringBuilder(template.length());
        while (m.find()) {
            final String name = m.group(1);
            // quoteReplacement keeps $ and \ in a value from being read as group references. A
            // name missing from values reaches f as null, and String.valueOf turns a null result
            // into "null". For example, "v=${v}" with v=1, and an f that returns the value's text,
            // gives "v=1".
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(f.apply(name, values.get(name)))));
        }
        // appendTail copies the text after the last placeholder, or the whole template when there
        // is none.
        m.appendTail(sb);
        return sb.toString();
    }
}
