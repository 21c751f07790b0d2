/*
 * Compiles a rule document (JSON text, a file, or an already parsed map) into a list of named
 * rules, then returns a Translator that runs those rules in list order over the map produced by
 * Maps.toLowerCase. Each top-level entry maps a field name to an object with one operator key
 * ($rename, $copy, $remove, $value, $typecast, $lookup, $random). Otherwise the entry holds a
 * nested rule document, given as an object or a one-element list, which is compiled recursively
 * and applied to the sub-map or to each list item. Entries that fail to compile are logged and
 * dropped, so the translator runs with whatever rules remain. $lookup conditions are parsed once
 * at compile time and evaluated against each map. $rename, $copy, $typecast and $lookup share one
 * conversion routine, typecast(Object, String, Object).
 */
package com.lanretro.lib.event;

import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.parser.Evaluator;
import com.lanretro.lib.parser.InvalidExpressionException;
import com.lanretro.lib.parser.JsonParseException;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.parser.Node;
import com.lanretro.lib.parser.Parser;
import com.lanretro.lib.util.BinaryKeyBuilder;
import com.lanretro.lib.util.F;
import com.lanretro.lib.util.Files;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Pair;
import com.lanretro.lib.util.Predicate;
import com.lanretro.lib.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* This utility class provides method(s) to create a translator to support normalizing
* arbitrary Java POJO (Map data structure) using rules in JSON form.
* <p>
* To create an instance of translator:
* <pre>
*      Transmuter.Translator translator = Transmuter.translator(Text or Json representation of the rules);
* </pre>
* <p>
* The following operators are supported:
* <ul>
*   <li>$rename</li>
*   <li>$copy</li>
*   <li>$remove</li>
*   <li>$value</li>
*   <li>$typecast</li>
*   <li>$lookup</li>
*   <li>$random</li>
* </ul>
* <p>
* Translator can be invoked ...
* <pre>
*   Map<String, Object> map = ...;
*   translator.apply(map);
* </pre>
*/
public final class Transmuter
{
    /**
     * Returns a translator using the translation rules defined in the file
     *
     * @param file The rule file
     */
    public static Translator translator(File file) throws IOException {
        // The whole file is read into a string and handed to the text overload, so parse errors
        // surface as JsonParseException.
        return translator(Files.readFile(file));
    }
    /**
     * Returns a translator using the given translation rules
     *
     * @param rules The translation rules
     */
    public static Translator translator(String rules) throws JsonParseException {
        // The top-level JSON value must be an object; any other JSON value fails this unchecked
        // cast with a ClassCastException.
        return translator((Map<String,Object>)JsonParser.parse(rules));
    }
    /**
     * Returns a translator using the given translation rules
     *
     * @param rules The translation rules
     */
    public static Translator translator(Map<String,Object> rules) {
        // Compilation happens once here, and the resulting list is captured by the returned lambda
        // and reused on every call.
        final List<Pair<String,Rule>> lst = compile(rules);
        // Rules run on the map returned by Maps.toLowerCase(data), and that same map is what the
        // caller gets back.
        return data -> apply(lst, Maps.toLowerCase(data));
    }
    /**
     * Applies the compiled rules to the given map and returns it.
     * <p>
     * The following operators are supported:
     * <p>
     *   1. $rename
     *        { "messageid": { $rename: "msgid" } }  -- convert "messageid" into "msgid"
     *
     * <p>
     *   2. $copy
     *        { "messageid": { $copy: "msgid" } }    -- copy value of "messageid" also into "msgid"
     *
     * <p>
     *   3. $remove
     *        { "messageid": { $remove: "" } }       -- remove "messageid"
     *
     * <p>
     *   4. $value
     *        { "remoteip": { $value: "0.0.0.0" } }  -- add "remoteip" with default value "0.0.0.0"
     *
     * <p>
     *   5. $typecast
     *        { "remoteport": { $typecast: "string" } }  -- convert "remoteport" into string
     *
     * <p>
     *   6. $lookup
     *        { "proc.name": { $lookup: [ { "when": "proc.name==<value>", "value": <value> }, ... ] } }
     *
     * <p>
     *   7. $random
     *        { "port": { $random: { "range": [ <min>, <max> ] } } }  -- set "port" to a random integer in the range
     */
    private final static Map<String,Object> apply(List<Pair<String,Rule>> rules, Map<String,Object> data)
    {
        // Rules run strictly in list order and each one mutates the shared map, so a later rule
        // sees earlier changes. For example, a $rename of "a" to "b" followed by a $typecast on
        // "b" converts the renamed value.
        rules.forEach(rule -> rule.value.apply(data));
        return data;
    }

    private final static List<Pair<String,Rule>> compile(Map<String,Object> src)
    {
        // The list follows the iteration order of the source map's entry set, which therefore
        // fixes the order in which rules are applied.
        List<Pair<String,Rule>> rules = new ArrayList<>(src.size());
        src.entrySet().forEach(entry -> {
            try {
                rules.add(createRule(entry));
            }
            catch (Exception e) {
                // A failing entry is logged with its content and skipped, so one bad rule does not
                // prevent the others from compiling. This also catches IllegalArgumentException
                // from compileLookupRule and exceptions from nested documents.
                logger.warn("caught exception parsing normalization rule: {}", entry, e);
            }
        });

        return rules;
    }

    /**
     * Builds one named rule from a "field": operand entry and returns it paired with the field
     * name. Failures are thrown to compile, which logs them.
     */
    private final static Pair<String,Rule> createRule(Map.Entry<String, Object> entry) throws Exception {
        String left = entry.getKey();
        Object obj = entry.getValue();

        // An object operand is an operator only when it has exactly one key and that key is one of
        // the seven operators. An object with several keys, or with a single unknown key, falls
        // through to be treated as a nested rule document.
        if ( obj instanceof Map ) {
            Map<String, Object> rightMap = (Map<String, Object>) entry.getValue();

            // typical syntax is: "fieldname" : { "<op>": <value> }
            if (rightMap.size() == 1) {
                // The map is known to have exactly one entry here, so destruct yields that sole
                // operator and its argument.
                Map.Entry<String, Object> first = destruct(rightMap);

                switch (first.getKey()) {
                    case "$rename":
                        return rename(left, first.getValue());

                    case "$copy":
                        return copy(left, first.getValue());

                    case "$remove":
                        return remove(left);

                    case "$value":
                        return value(left, first.getValue());

                    case "$typecast":
                        return typecast(left, first.getValue());

                    case "$lookup":
                        return lookup(left, first.getValue());

                    case "$random":
                        return random(left, first.getValue());
                }
            }

            // must be embedded document
            return embedded(left, rightMap);
        }
        else if ( obj instanceof List ) {
            // embedded document list with one element
            Map<String,Object> rightMap = (Map<String,Object>)((List<?>)obj).get(0);
            // Only element 0 of the list is compiled as the nested document. An empty list throws
            // IndexOutOfBoundsException and a non-map element throws ClassCastException, and
            // compile logs either one.
            return embedded(left, rightMap);
        }

        // Scalar operands such as strings or numbers at field level are not valid rules.
        throw new IllegalArgumentException("Invalid rule: " + obj);
    }

    private final static Pair<String,Rule> embedded(String name, Map<String,Object> ruleData)
    {
        // The nested rules are compiled in a field initializer, so any errors in them are logged
        // when this rule is created, not when it is applied.
        return new Pair<>(name, new Rule() {
            final List<Pair<String,Rule>> rules = compile(ruleData);

            @Override
            public void apply(Map<String, Object> data) {
                if ( data != null ) {
                    // The nested value is fetched with a plain get on the literal key, not a
                    // nested-path lookup. A map value is transformed in place, each element of a
                    // list is transformed in place (elements are cast to maps), and a missing or
                    // scalar value is ignored.
                    Object value = data.get(name);

                    if (value instanceof Map)
                        Transmuter.apply(rules, (Map<String, Object>) value);
                    else if (value instanceof List)
                        ((List<Map<String, Object>>) value).forEach(item -> Transmuter.apply(rules, item));
                }
            }
        });
    }

    /**
     * Expects {"range": [min, max]} with both ends included. A missing "range" or a list shorter
     * than two fails here at compile time and is logged.
     */
    private final static Pair<String, Rule> random(String name, Object ruleData)
    {
        Map<?,?> map = (Map<?,?>)ruleData;
        List<Integer> range = (List<Integer>)map.get("range");
        int min = range.get(0);
        // The bound converts the inclusive range into the exclusive bound that nextInt takes. For
        // example, [1000, 1009] gives bound 10, so nextInt returns 0..9 and the stored value is
        // 1000..1009. When max is less than min the bound is 0 or negative, and nextInt throws at
        // apply time.
        int bound = range.get(1) - min + 1;
        // One Random instance is created per rule and shared by every translation that uses that
        // rule.
        Random rand = new Random();
        return new Pair<>(name, (Map<String,Object> data) -> Maps.putNested(data, name, min+rand.nextInt(bound)));
    }

    private final static Pair<String, Rule> lookup(String name, Object ruleData)
    {
        return new Pair<>(name, new Rule() {
            // The lookup table is built once per rule. Each pair holds a compiled "when" predicate
            // and a function that produces the value to store.
            final List<Pair<Predicate<Map<String,Object>>, F<Map<String,Object>,Object>>> lookup = compileLookupRule((List<Map<String,Object>>)ruleData);

            @Override
            public final void apply(Map<String, Object> data)
            {
                for (Pair<Predicate<Map<String, Object>>, F<Map<String, Object>, Object>> cond : lookup) {
                    // Conditions are tried in declaration order, and the first one that matches
                    // decides the result. Later entries are never evaluated after that, and if no
                    // condition matches the field is left untouched.
                    if (cond.name.apply(data)) {
                        if (cond.value != null) {
                            // The value function's result is stored as-is, even when it is null
                            // (for example, when a referenced source field is absent).
                            Maps.putNested(data, name, cond.value.apply(data));
                        }
                        return;
                    }
                }
            }
        });
    }

    private final static Pair<String,Rule> value(String name, Object ruleData)
    {
        boolean overwrite;
        final Object value;
        // The object form {"value": v, "overwrite": bool} reads both keys, with overwrite
        // defaulting to false. Any non-map operand, including a list, is itself the literal value,
        // and overwrite is false.
        if ( ruleData instanceof Map ) {
            SimpleMessage map = new SimpleMessage((Map<String, Object>) ruleData);
            overwrite = map.get(Transmuter.Overwrite, false);
            value = map.get(Transmuter.Value);
        }
        else {
            overwrite = false;
            value = ruleData;
        }

        // The same value object is passed to putNested on every application of this rule.
        return new Pair<>(name, (Map<String, Object> data) -> Maps.putNested(data, name, value, overwrite));
    }

    private final static Pair<String,Rule> remove(String name)
    {
        // The operand is ignored, so { $remove: "" } and any other operand remove the field in the
        // same way.
        return new Pair<>(name, (Map<String, Object> data) -> Maps.removeNested(data, name));
    }

    private final static Pair<String,Rule> rename(String name, Object ruleData) throws Exception
    {
        final String to;
        final String type;
        final Object defObj;
        final boolean overwrite;
        // The object form reads "name" (the target), "type" and "default" (conversion), and
        // "overwrite" (false if absent). The string form is just the target name, with no
        // conversion.
        if ( ruleData instanceof Map ) {
            SimpleMessage map = new SimpleMessage((Map<String, Object>) ruleData);
            to = map.get(Transmuter.FieldName);
            type = map.get(Transmuter.ValueType);
            defObj = map.get(Transmuter.DefaultValue);
            overwrite = map.get(Transmuter.Overwrite, false);
        }
        else if ( ruleData instanceof String ) {
            to = (String)ruleData;
            type = null;
            defObj = null;
            overwrite = false;
        }
        else
            throw new Exception("rename: unexpected data type");

        return new Pair<>(name, (Map<String, Object> data) -> {
            // The source field is removed before anything is written. If the removed value is null
            // or absent, nothing is stored under the target.
            Object value = Maps.removeNested(data, name);
            if ( value != null ) {
                // With a type, the value goes through typecast, where the default applies only
                // when conversion fails. Without a type, the raw value is moved.
                if ( type != null )
                    Maps.putNested(data, to, typecast(value, type, defObj), overwrite);
                else
                    Maps.putNested(data, to, value, overwrite);
            }
        });
    }


    /**
     * Accepts the same operand forms as rename. The difference is that the source is read with
     * getNestedLenient and left in place, so both fields end up holding a value.
     */
    private final static Pair<String,Rule> copy(String name, Object ruleData) throws Exception
    {
        final String to;
        final String type;
        final Object defObj;
        final boolean overwrite;
        if ( ruleData instanceof Map ) {
            SimpleMessage map = new SimpleMessage((Map<String, Object>) ruleData);
            to = map.get(Transmuter.FieldName);
            type = map.get(Transmuter.ValueType);
            defObj = map.get(Transmuter.DefaultValue);
            overwrite = map.get(Transmuter.Overwrite, false);
        }
        else if (ruleData instanceof String) {
            to = (String)ruleData;
            type = null;
            defObj = null;
            overwrite = false;
        }
        else
            throw new Exception("copy: unexpected data type");

        return new Pair<>(name, (Map<String, Object> data) -> {
            Object value = Maps.getNestedLenient(data, name);
            if ( value != null ) {
                if ( type != null )
                    Maps.putNested(data, to, typecast(value, type, defObj), overwrite);
                else
                    Maps.putNested(data, to, value, overwrite);
            }
        });
    }

    /**
     * Accepts either a type string, or an object with "type" and an optional "default" that is
     * returned when conversion fails.
     */
    private final static Pair<String,Rule> typecast(String name, Object ruleData) throws Exception
    {
        final String type;
        final Object defObj;
        if ( ruleData instanceof Map ) {
            Map map = (Map<?,?>) ruleData;
            type = (String) map.get(Transmuter.ValueType);
            defObj = map.get(Transmuter.DefaultValue);
        }
        else if ( ruleData instanceof String ) {
            type = (String)ruleData;
            defObj = null;
        }
        else
            throw new Exception("typecast: unexpected data type");

        // The converted value replaces the original at the same path. An absent or null field is
        // left alone rather than being given a default.
        return new Pair<>(name, (Map<String, Object> data) -> {
            Object value = Maps.getNestedLenient(data, name);
            if ( value != null ) {
                Maps.putNested(data, name, typecast(value, type, defObj));
            }
        });
    }



    // -----------------------------------------------------------------------------------------------------------------
    // [ { "when": <condition>, "value": <value> }, ... ]
    // -----------------------------------------------------------------------------------------------------------------

    private final static List<Pair<Predicate<Map<String,Object>>,F<Map<String,Object>,Object>>> compileLookupRule(List<Map<String,Object>> lookup )
    {
        // Each table entry is {"when": expr, "value": v}. An object value is a field reference
        // with keys name, type and default; any other value is a constant.
        List<Pair<Predicate<Map<String,Object>>,F<Map<String,Object>,Object>>> l = new ArrayList<>(lookup.size());
        for (Map<String,Object> cond : lookup) {
            try {
                Object value = cond.get(Transmuter.Value);
                if (value instanceof Map) {
                    final Map<String, Object> body = (Map<String, Object>) value;
                    final String type = (String)body.get(Transmuter.ValueType);
                    // With a type, the referenced field is converted, but an absent field yields
                    // null and the default is used only for values that fail to convert. Without a
                    // type, an absent field yields the default directly.
                    final F<Map<String, Object>, Object> copy =  type != null ?
                        new F<Map<String, Object>, Object>() {
                            final String name = (String) body.get(Transmuter.FieldName);
                            final Object defObj = body.get(Transmuter.DefaultValue);

                            @Override
                            public final Object apply(Map<String, Object> data) {
                                Object v = Maps.getNestedLenient(data, name);
                                return v != null ? typecast(v, type, defObj) : null;
                            }
                        } :
                        new F<Map<String, Object>, Object>() {
                            final String name = (String) body.get(Transmuter.FieldName);
                            final Object defObj = body.get(Transmuter.DefaultValue);

                            @Override
                            public final Object apply(Map<String, Object> data) {
                                Object v = Maps.getNestedLenient(data, name);
                                return v != null ? v : defObj;
                            }
                        };

                    // Raw Pair construction pairs the parsed predicate with the value function. A
                    // missing "when" would pass null to Parser.parse.
                    l.add(new Pair(compile((String) cond.get(Transmuter.Condition)), copy));
                } else {
                    // Constant values ignore the data and return the same object on every match.
                    F<Map<String, Object>, Object> constant = (ignore) -> value;
                    l.add(new Pair(compile((String) cond.get(Transmuter.Condition)), constant));
                }
            } catch (InvalidExpressionException e) {
                // Any unparsable condition rejects the whole $lookup rule. compile catches this
                // and drops the field's rule entirely.
                throw new IllegalArgumentException("Invalid lookup rule: " + cond.get(Transmuter.Condition));
            }
        }

        return l;
    }

    private final static Predicate<Map<String,Object>> compile(String when) throws InvalidExpressionException
    {
        // The expression is parsed once into a Node tree, and only evaluation is repeated per map.
        return condition(Parser.parse(when));
    }

    private final static Predicate<Map<String,Object>> condition(Node node)
    {
        // Each identifier in the expression is resolved through Maps.getNestedLenient on the map
        // currently being translated, so conditions always see that map's current state, including
        // changes made by earlier rules.
        return data -> Evaluator.evaluate(node, key -> Maps.getNestedLenient(data, (String)key));
    }

    private final static Map.Entry<String,Object> destruct(Map<String,Object> rule)
    {
        // Returns the first entry. Callers invoke this only on single-entry maps, where the first
        // entry is the only one.
        return rule.entrySet().iterator().next();
    }

    private final static Object typecast(Object o, String type, Object defaultValue)
    {
        // Type names match case-insensitively, so "Integer" and "INTEGER" both select the integer
        // branch. Unknown names fall through to the warning after the switch.
        switch ( type.toLowerCase() ) {
            case "string":
                // Uses the value's own toString, so a map or list becomes its Java string form,
                // not JSON.
                return o.toString();

            case "downcase":
                // Locale.ENGLISH keeps case mapping independent of the JVM default locale.
                // Non-string values pass through unchanged.
                return o instanceof String ? ((String)o).toLowerCase(Locale.ENGLISH) : o;

            case "upcase":
                return o instanceof String ? ((String)o).toUpperCase(Locale.ENGLISH) : o;

            case "integer":
                // A Number is narrowed with intValue, so 3.9 becomes 3. A string is trimmed before
                // parsing, so " 42 " becomes 42, while "3.5" fails and falls to the default or 0.
                if (o instanceof Number)
                    return ((Number)o).intValue();

                try {
                    if ( o instanceof String )
                        return Integer.valueOf(((String)o).trim());
                }
                catch (NumberFormatException ignore) {}

                // A supplied default is returned as-is without conversion, so a default of "0"
                // stays a string. Without a default, the result is zero.
                if ( defaultValue != null ) {
                    logger.warn("Invalid integer value: " + o);
                    return defaultValue;
                }

                return Integer.valueOf(0);

            case "long":
                // The long, float and double branches follow the integer pattern: Number
                // conversion, then trimmed string parsing, then the logged default, then a zero of
                // the matching type.
                if (o instanceof Number)
                    return ((Number)o).longValue();

                try {
                    if ( o instanceof String )
                        return Long.valueOf(((String)o).trim());
                }
                catch (NumberFormatException ignore) {}

                if ( defaultValue != null ) {
                    logger.warn("Invalid long value: " + o);
                    return defaultValue;
                }

                return Long.valueOf(0);

            case "float":
                if (o instanceof Number)
                    return ((Number)o).floatValue();

                try {
                    if ( o instanceof String )
                        return Float.valueOf(((String)o).trim());
                }
                catch (NumberFormatException ignore) {}

                if ( defaultValue != null ) {
                    logger.warn("Invalid float value: " + o);
                    return defaultValue;
                }

                return Float.valueOf(0.0f);

            case "double":
                if (o instanceof Number)
                    return ((Number)o).doubleValue();

                try {
                    if ( o instanceof String )
                        return Double.valueOf(((String)o).trim());
                }
                catch (NumberFormatException ignore) {}

                if ( defaultValue != null ) {
                    logger.warn("Invalid double value: " + o);
                    return defaultValue;
                }

                return Double.valueOf(0.0);

            case "time":
                // Numbers are passed as a long to TimeUtils.toIso8601String. Strings are parsed by
                // TimeUtils.parse and re-formatted, and any exception from either step is
                // swallowed.
                if (o instanceof Number)
                    return TimeUtils.toIso8601String(((Number)o).longValue());

                try {
                    if (o instanceof String) {
                        String time = ((String) o).trim();
                        if ( !time.isEmpty() )
                            return TimeUtils.toIso8601String(TimeUtils.parse(time));
                    }
                }
                catch ( Exception e ) {}

                if ( defaultValue != null ) {
                    logger.warn("Invalid date/time value: " + o);
                    return defaultValue;
                }

                // An empty, unparsable or non-string, non-numeric value with no default becomes
                // the current time in ISO-8601 form.
                return TimeUtils.currentIso8601Time();

            case "timestamp":
                // Strings become the result of TimeUtils.parse, while numbers are returned
                // unchanged without checking their units.
                if (o instanceof String) {
                    try {
                        String time = ((String) o).trim();
                        if ( !time.isEmpty() )
                            return TimeUtils.parse(time);
                    }
                    catch ( Exception e ) {}
                }
                else if (o instanceof Number)
                    return o;

                if ( defaultValue != null ) {
                    logger.warn("Invalid date/time value: " + o);
                    return defaultValue;
                }

                // With no default, a bad value becomes the current epoch milliseconds.
                return System.currentTimeMillis();

            case "json":
                try {
                    // The value's string form is parsed as JSON. On failure the original object is
                    // returned unchanged after a warning.
                    return JsonParser.parse(o.toString());
                }
                catch (JsonParseException e ) {
                    logger.warn("Invalid json doc: {}. Error: {}", o, e.getMessage());
                }
                return o;

            case "anonymize":
                // Anonymizes through encode; a string result and a non-string result differ in
                // form.
                return encode(o);
        }

        logger.warn("Invalid type: " + type);
        // An unrecognized type leaves the value unchanged, so a misspelled type silently performs
        // no conversion apart from this warning.
        return o;
    }

    /**
     * A single shared encoder is used; java.util.Base64.Encoder instances are safe for concurrent
     * use.
     */
    private final static java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
    /**
     * A string becomes the Base64 text of its BinaryKeyBuilder key bytes, so equal strings always
     * encode alike. Any other non-null value becomes its Integer hashCode, and null stays null.
     */
    private final static Object encode(Object value)
    {
        if (value instanceof String ) {
            return encoder.encodeToString(new BinaryKeyBuilder().add(value).keyBytes());
        }

        return value != null ? value.hashCode() : null;
    }

    private final static Logger logger = LoggerFactory.getLogger(Transmuter.class);

    /**
     * Public handle returned by every translator factory. apply returns the translated map.
     */
    @FunctionalInterface
    public static interface Translator
    {
        Map<String,Object> apply(Map<String,Object> object);
    }

    /**
     * One compiled rule, which mutates the given map in place and returns nothing.
     */
    @FunctionalInterface
    interface Rule
    {
        void apply(Map<String,Object> data);
    }

    // Reserved keys for normalization rules
    private final static String DefaultValue = "default";
    /**
     * These are the reserved operand keys used by $value, $rename, $copy, $typecast and $lookup
     * entries. "when" applies only inside $lookup tables.
     */
    private final static String ValueType = "type";
    private final static String Value = "value";
    private final static String FieldName = "name";
    private final static String Condition = "when";
    private final static String Overwrite = "overwrite";

    /**
     * Every member is static, so instances are never needed.
     */
    private Transmuter() {}
}
