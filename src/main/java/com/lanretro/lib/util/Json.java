/*
 * Turns a value tree into JSON text by recursive descent. write dispatches on the runtime type,
 * recursing into map values and collection elements, while quote escapes keys and strings. The
 * compact and indented forms share one walker: a null indent means compact, and nl carries the
 * line break plus the current indentation, growing by one indent per level. A message is decoded
 * and its data written in its place, and any other object becomes its quoted toString().
 */
package com.lanretro.lib.util;

import com.lanretro.lib.msg.Message;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes maps, collections, strings, numbers, booleans and null as JSON; JsonParser reads it back.
 * A message inside a collection is written as its data.
 */
public final class Json {

    private Json() { }

    public static String toString(Object value) {
        final StringBuilder sb = new StringBuilder();
        // A null indent with an empty nl gives compact output with no whitespace at all.
        write(sb, value, null, "");
        return sb.toString();
    }

    public static String mapToString(Map<?, ?> map) {
        return toString(map);
    }

    public static byte[] toBytes(Object value) {
        return toString(value).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return indented JSON, two spaces a level
     */
    public static String format(Object value) {
        final StringBuilder sb = new StringBuilder();
        // Starting nl at "\n" with no indentation puts the top-level value at column zero.
        write(sb, value, "  ", "\n");
        return sb.toString();
    }

    /**
     * indent is null for compact output; nl is the new line and the current indentation.
     */
    private static void write(StringBuilder sb, Object value, String indent, String nl) {
        if (value instanceof Map) {
            final Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            sb.append('{');
            // inner is the line break plus one more level. Under format, the top level has nl "\n"
            // and so inner "\n  "; one level down it becomes "\n    ". In compact mode it stays
            // empty.
            final String inner = indent == null ? "" : nl + indent;
            while (it.hasNext()) {
                final Map.Entry<?, ?> e = it.next();
                sb.append(inner);
                // Keys go through String.valueOf, so a numeric key becomes a quoted string and a
                // null key becomes "null".
                quote(sb, String.valueOf(e.getKey()));
                sb.append(indent == null ? ":" : ": ");
                // The value is passed inner as its nl, so its own children indent one level deeper
                // than this entry.
                write(sb, e.getValue(), indent, inner);
                if (it.hasNext()) sb.append(',');
            }
            // The closing brace drops to the parent's indentation only when there were entries, so
            // an empty map stays "{}". For example, format(Map.of("a", 1)) yields {, then a line
            // with two spaces and "a": 1, then }.
            if (indent != null && !((Map<?, ?>) value).isEmpty()) sb.append(nl);
            sb.append('}');
        } else if (value instanceof Collection) {
            final Iterator<?> it = ((Collection<?>) value).iterator();
            sb.append('[');
            final String inner = indent == null ? "" : nl + indent;
            while (it.hasNext()) {
                sb.append(inner);
                write(sb, it.next(), indent, inner);
                if (it.hasNext()) sb.append(',');
            }
            if (indent != null && !((Collection<?>) value).isEmpty()) sb.append(nl);
            sb.append(']');
        } else if (value instanceof Message) {
            try {
                // The decoded data is written at the message's own level with the same indent.
                // Because write has no throws clause, a decode failure is rethrown as
                // UncheckedIOException.
                write(sb, ((Message) value).decode(), indent, nl);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else if (value == null || value instanceof Number || value instanceof Boolean) {
            // null, numbers and booleans are appended bare through their string form, giving null,
            // 3 or true with no quotes.
            sb.append(value);
        } else {
            quote(sb, value.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
