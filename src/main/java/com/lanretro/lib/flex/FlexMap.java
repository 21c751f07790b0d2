package com.lanretro.lib.flex;

import static com.lanretro.lib.flex.FlexUtils.appendArrayElementScope;
import static com.lanretro.lib.flex.FlexUtils.simpleClass;
import static com.lanretro.lib.flex.FlexUtils.simpleType;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Json;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Provides helpful, easy access to the entries of a JSON-like map. Familiar values and structures
 * are unwrappable as strings, booleans, 32-bit ints, 64-bit longs, float-point doubles, nested
 * maps or flex-maps, lists, or typed lists, and arrays of strings.
 *
 * <p>The values of entries in a map that is being wrapped in a FlexMap should all be one of:
 *
 * <ul>
 *   <li>null
 *   <li>Boolean
 *   <li>Long (64-bit signed integer)
 *   <li>Double (64-bit floating-point, only supports numbers in the range ±4.9e-324 to ±1.7976931348623157e308.
 *   <li>String (UTF-16)
 *   <li>List (of values of types in this list)
 *   <li>Map (string keys, values of types in this list)
 * </ul>
 *
 * <p>Object instances of other types are not expected. Map keys may only be Strings. Nested types
 * must all be specific, such as Map&lt;String, Object&gt; or List&lt;Object&gt;.
 */
public class FlexMap {
  private final Map<String, Object> map;
  private final String scope;

  /**
   * Wraps the given map. The entries in the map must fit the requirements framed out in the
   * documentation of {@link FlexMap}.
   *
   * <p>Note: Map entries may, in general, map from keys of some other type than String, too;
   * however, {@code FlexMap}s <em>cannot</em> treat the data thus, returning {@code null} for any
   * key that is not a String.
   *
   * @param map the wrapped map
   */
  public FlexMap(Map<String, Object> map, String scope) {
    // map must be non-null; scope may be null, meaning keys are reported unprefixed.
    this.map = Objects.requireNonNull(map, "map");
    this.scope = scope;
  }

  public FlexMap(Map<String, Object> map) {
    this(map, null);
  }

  public static FlexMap over(Map<String, Object> map, String scope) {
    return new FlexMap(map, scope);
  }

  public static FlexMap over(Map<String, Object> map) {
    return new FlexMap(map);
  }

  public static FlexMap over(Settings settings) {
    return new FlexMap(settings.toMap());
  }

  /**
   * Checks that the given object is a Map&lt;String, Object&gt; and returns a new FlexMap over it.
   *
   * <p>Yes, this method is slightly dangerous. Its contract can not be upheld if the
   * Map&lt;String,Object&gt; the generic Object &lt;? object&gt; is in fact contains non-String
   * keys.
   *
   * @param object an Object which is expected to be a Map&lt;String, Object&gt;.
   * @return a new FlexMap over the map equivalent to {@code object}
   * @throws BadValueException if object is not a Map
   */
  public static FlexMap over(Object object) {
    // A null object fails this test and reaches the exception. The cast checks only that object is
    // a Map, so non-String keys and value types go unchecked until read.
    if (object instanceof Map) {
      Map<String, Object> map = (Map<String, Object>) object;
      return over(map);
    }
    throw new BadValueException(String.format(
        "Expected %s but got %s: %s",
        simpleClass(Map.class), simpleType(object), object));
  }

  @Override
  public final String toString() {
    // scope() turns a null scope into an empty string, so an unscoped map prints as FlexMap "":
    // {...}.
    return getClass().getSimpleName() + " \"" + scope() + "\": " + Json.mapToString(map);
  }

  public final String scope() {
    return scope != null ? scope : "";
  }

  /**
   * Returns the {@code key} prefixed with this map's {@code scope} and a dot, or, if this
   * {@code FlexMap} has no {@code scope}, the {@code key} itself.
   */
  public final String scoped(String key) {
    // Only a null scope leaves the key bare. Scope "a" with key "b" gives "a.b".
    return scope != null ? scope + '.' + key : key;
  }

  private void appendScoped(StringBuilder sb, String key) {
    if (scope != null) {
      sb.append(scope).append('.');
    }
    sb.append(key);
  }

  /** Returns the underlying wrapped map of this {@code FlexMap}. */
  public final Map<String, Object> raw() {
    return map;
  }

  /**
   * Looks up the raw value of an entry. All the typed {@code get…()} methods read values through
   * this method, so a subclass overriding it changes what they all return; methods such as
   * {@link #containsKey(String)} use the underlying map directly.
   */
  protected Object rawGet(String key) {
    return map.get(key);
  }

  public final boolean containsKey(String key) {
    return map.containsKey(key);
  }

  public final int size() {
    return map.size();
  }

  /**
   * A null value, whether the key is absent or mapped to null, yields defaultValue. A non-null
   * value of the wrong type throws rather than falling back.
   */
  public final <T> T get(String key, Class<T> c, T defaultValue) {
    Object val = rawGet(key);
    if (val == null) {
      return defaultValue;
    }
    if (c.isInstance(val)) { // Note: if c is primitive (like int.class), this will always be false
      return c.cast(val);
    }
    throw new BadValueException(String.format("Bad type for value of \"%s\" - expected %s but got %s: %s",
        scoped(key), simpleClass(c), simpleType(val), Json.toString(val)));
  }

  public final <T> T get(String key, Class<T> c) {
    return get(key, c, null);
  }

  /**
   * Uses the underlying map rather than rawGet to tell an absent key from one explicitly mapped to
   * null, and gives each case its own message.
   */
  private <T> T requiredTest(String key, Class<T> c, T val) {
    if (val == null) {
      if (!map.containsKey(key)) {
        throw new BadValueException(String.format("Required field \"%s\" (%s) is missing", scoped(key), simpleClass(c)));
      }
      throw new BadValueException(String.format("Required field \"%s\" (%s) is null", scoped(key), simpleClass(c)));
    }
    return val;
  }

  public final <T> T getRequired(String key, Class<T> c) {
    T val = get(key, c, null);
    if (val == null) {
      if (!map.containsKey(key)) {
        throw new BadValueException(String.format("Required field \"%s\" (%s) is missing", scoped(key), simpleClass(c)));
      }
      throw new BadValueException(String.format("Required field \"%s\" (%s) is null", scoped(key), simpleClass(c)));
    }
    return val;
  }

  public final Object get(String key) {
    return rawGet(key);
  }

  public final String getString(String key, String defaultValue) {
    return get(key, String.class, defaultValue);
  }

  public final String getString(String key) {
    return get(key, String.class);
  }

  public final String getRequiredString(String key) {
    return getRequired(key, String.class);
  }

  public final String getRequiredStringNonEmpty(String key) {
    String s = this.getRequired(key, String.class);
    // Only a zero-length string is rejected; a string of spaces passes.
    if (s.isEmpty()) {
      throw new BadValueException(String.format("Required field \"%s\" (String) is empty", scoped(key)));
    }
    return s;
  }

  private Instant _parseInstant(String key, String value) {
    // Null comes through only from the optional getter and is passed on. Parse failures are
    // rethrown with the scoped key, and the parse exception is kept as the cause.
    if (value == null) {
      return null;
    }
    try {
      return Instant.parse(value);
    } catch (DateTimeParseException e) {
      throw new BadValueException(String.format(
          "Value of \"%s\" could not be parsed as an ISO-8601 instant in UTC: \"%s\"",
          scoped(key), value), e);
    }
  }

  public final Instant getStringAsInstant(String key) {
    return _parseInstant(key, getString(key));
  }

  public final Instant getRequiredStringAsInstant(String key) {
    return _parseInstant(key, getRequiredString(key));
  }

  public final Boolean getBoolean(String key, Boolean defaultValue) {
    return get(key, Boolean.class, defaultValue);
  }

  public final Boolean getBoolean(String key) {
    return get(key, Boolean.class);
  }

  public final boolean getRequiredBoolean(String key) {
    // Unboxing cannot fail here because getRequired throws rather than return null.
    return getRequired(key, Boolean.class);
  }

  public final Integer getInteger(String key, Integer defaultValue) {
    Object val = rawGet(key);
    // The Long case is range-checked before narrowing, so 3_000_000_000L throws instead of
    // wrapping to -1_294_967_296. A null value matches neither instanceof test and falls through
    // to the default.
    if (val instanceof Long) {
      Long l = (Long) val;
      if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
        throw new BadValueException(String.format(
            "Value of \"%s\" is out of Integer range: %s", scoped(key), Json.toString(val)));
      }
      return l.intValue();
    }
    if (val instanceof Integer) {
      return ((Integer) val);
    }
    if (val == null) {
      return defaultValue;
    }
    throw new BadValueException(String.format(
        "Bad type for value of \"%s\" - expected %s or %s but got %s: %s",
        scoped(key), simpleClass(Long.class), simpleClass(Integer.class), simpleType(val), Json.toString(val)));
  }

  public final Integer getInteger(String key) {
    return getInteger(key, null);
  }

  public final int getRequiredInteger(String key) {
    Integer i = getInteger(key, null); // no default to ensure type is boxed & nullable
    return requiredTest(key, Integer.class, i); // implict type unox and op return behaviours guarantee null never returned
  }

  public final Integer getPositiveInteger(String key, Integer defaultValue) {
    Integer val = getInteger(key, defaultValue);
    // Zero is accepted. A negative default also throws, because the default passes through the
    // same check.
    if (val != null && val < 0) {
      throw new BadValueException(String.format(
          "Value of \"%s\" must be positive (>= 0): %d", scoped(key), val));
    }
    return val;
  }

  public final Integer getPositiveInteger(String key) {
    return getPositiveInteger(key, null);
  }

  public final int getRequiredPositiveInteger(String key) {
    int val = getRequiredInteger(key);
    if (val < 0) {
      throw new BadValueException(String.format("Value of \"%s\" must be positive (>= 0): %d", scoped(key), val));
    }
    return val;
  }

  public final Long getLong(String key, Long defaultValue) {
    Object val = rawGet(key);
    if (val instanceof Long) {
      return (Long) val;
    }
    if (val instanceof Integer) {
      return ((Integer) val).longValue();
    }
    if (val == null) {
      return defaultValue;
    }
    throw new BadValueException(String.format(
        "Bad type for value of \"%s\" - expected %s or %s but got %s: %s",
        scoped(key), simpleClass(Long.class), simpleClass(Integer.class), simpleType(val), Json.toString(val)));
  }

  public final Long getLong(String key) {
    return getLong(key, null);
  }

  public final long getRequiredLong(String key) {
    Long l = getLong(key, null); // no default to ensure type is boxed & nullable
    return requiredTest(key, Long.class, l); // implict type unox and op behaviours guarantee null never returned
  }

  public final Long getPositiveLong(String key, Long defaultValue) {
    Long val = getLong(key, defaultValue);
    if (val != null && val < 0) {
      throw new BadValueException(String.format(
          "Value of \"%s\" must be positive (>= 0): %d", scoped(key), val));
    }
    return val;
  }

  public final long getRequiredPositiveLong(String key) {
    long val = getRequiredLong(key);
    if (val < 0) {
      throw new BadValueException(String.format("Value of \"%s\" must be positive (>= 0): %d", scoped(key), val));
    }
    return val;
  }

  public final Double getDouble(String key, Double defaultValue) {
    Object val = rawGet(key);
    // Any Number is accepted, including Long, so precision is lost past 2^53: 9007199254740993L
    // comes back as 9007199254740992.0.
    if (val instanceof Number) {
      return ((Number) val).doubleValue();
    }
    if (val == null) {
      return defaultValue;
    }
    throw new BadValueException(String.format("Bad type for value of \"%s\" - expected number but got %s: %s",
        scoped(key), simpleType(val), Json.toString(val)));
  }

  public final double getRequiredDouble(String key) {
    Double d = getDouble(key, null); // no default to ensure type is boxed & nullable
    return requiredTest(key, Double.class, d); // implict type unox and op behaviours guarantee null never returned
  }

  public final Double getPositiveDouble(String key, Double defaultValue) {
    Double val = getDouble(key, defaultValue);
    if (val != null && val < 0) {
      throw new BadValueException(String.format(
          "Value of \"%s\" must be positive (>= 0): %f", scoped(key), val));
    }
    return val;
  }

  public final double getRequiredPositiveDouble(String key) {
    double val = getRequiredDouble(key);
    if (val < 0) {
      throw new BadValueException(String.format("Value of \"%s\" must be positive (>= 0): %f", scoped(key), val));
    }
    return val;
  }

  private <T extends Number & Comparable<T>>
  T withinRangeTest(String key, T number, T start, T end) {
    // Both bounds are inclusive and null passes through unchecked. If start is greater than end,
    // every non-null number fails.
    if (number != null && (number.compareTo(start) < 0 || number.compareTo(end) > 0)) {
      throw new BadValueException(String.format(
          "Value of \"%s\" must from %s to %s: %s", scoped(key), start, end, number));
    }
    return number;
  }

  public final Integer getIntegerWithinRange(String key, int start, int end) {
    Integer value = getInteger(key, null);
    return withinRangeTest(key, value, start, end);
  }

  public final Integer getIntegerWithinRange(String key, int defaultValue, int start, int end) {
    // The default is also run through the range test, so a default outside start..end throws when
    // the key is absent or null.
    Integer value = getInteger(key, defaultValue);
    return withinRangeTest(key, value, start, end);
  }

  public final Integer getRequiredIntegerWithinRange(String key, int start, int end) {
    Integer value = getInteger(key, null); // no default to ensure type is boxed & nullable
    // The presence check runs before the range test, so an absent or null value is reported as
    // missing or null rather than returned as null.
    requiredTest(key, Integer.class, value); // any successive unbox & op behaviours guarantee null never returned
    return withinRangeTest(key, value, start, end);
  }

  public final Long getLongWithinRange(String key, long start, long end) {
    Long value = getLong(key, null);
    return withinRangeTest(key, value, start, end);
  }

  public final Long getLongWithinRange(String key, long defaultValue, long start, long end) {
    Long value = getLong(key, defaultValue);
    return withinRangeTest(key, value, start, end);
  }

  public final Long getRequiredLongWithinRange(String key, long start, long end) {
    Long value = getLong(key, null); // no default to ensure type is boxed & nullable
    requiredTest(key, Long.class, value); // any successive unbox & op behaviours guarantee null never returned
    return withinRangeTest(key, value, start, end);
  }

  @SuppressWarnings("unchecked")
  public final Map<String, Object> getMap(String key) {
    // Only the Map type is checked; key and value types inside it are taken on trust.
    return get(key, Map.class, null);
  }

  @SuppressWarnings("unchecked")
  public final Map<String, Object> getRequiredMap(String key) {
    return getRequired(key, Map.class);
  }

  @SuppressWarnings("unchecked")
  public final FlexMap getFlexMap(String key) {
    Map<String, Object> m = get(key, Map.class, null);
    if (m == null) {
      return null;
    }
    // The child takes the dotted path as its scope, so its error messages name the full path from
    // the root, e.g. "a.b".
    return new FlexMap(m, scoped(key));
  }

  @SuppressWarnings("unchecked")
  public final FlexMap getRequiredFlexMap(String key) {
    Map<String, Object> m = getRequired(key, Map.class);
    return new FlexMap(m, scoped(key));
  }

  @SuppressWarnings("rawtypes")
  public final List<Object> getList(String key) {
    return get(key, List.class, null);
  }

  @SuppressWarnings("rawtypes")
  public final List<Object> getListRequired(String key) {
    return getRequired(key, List.class);
  }

  @SuppressWarnings("unchecked")
  private <T> List<T> validateTypes(List rawList, String key, Class<T> c) {
    for (Object item : rawList) {
      if (!c.isInstance(item)) {
        throw new BadValueException(String.format(
            "Bad type for array element of \"%s\" - expected %s but got %s: %s",
            scoped(key), simpleClass(c), simpleType(item), Json.toString(item)));
      }
    }
    // Returns the same list instance cast, not a copy, so elements added to it later are never
    // rechecked. isInstance is false for null, so null elements are rejected.
    return (List<T>) rawList;
  }

  @SuppressWarnings("rawtypes")
  public final <T> List<T> getListOf(String key, Class<T> c) {
    List l = get(key, List.class, null);
    if (l == null) {
      return null;
    }
    return validateTypes(l, key, c);
  }

  @SuppressWarnings("rawtypes")
  public final <T> List<T> getRequiredListOf(String key, Class<T> c) {
    // getRequired throws on a missing or null list before any element is checked.
    return validateTypes(getRequired(key, List.class), key, c);
  }

  public final String[] getStringArray(String key) {
    List<String> l = getListOf(key, String.class);
    if (l == null) {
      return null;
    }
    String[] strings = new String[l.size()];
    int i = 0;
    for (String item : l) {
      strings[i++] = item;
    }
    return strings;
  }

  @SuppressWarnings("unchecked")
  private List<FlexMap> toFlexMaps(String key, List rawList) {
    // Every element is checked before any FlexMap is built, so one non-map element, or a null one,
    // throws and nothing is returned.
    validateTypes(rawList, key, Map.class);
    List<Map<String, Object>> listOfMaps = (List<Map<String, Object>>) rawList;
    List<FlexMap> maps = new ArrayList<>(listOfMaps.size());
    int i = 0;
    for (Map<String, Object> map : listOfMaps) {
      StringBuilder sb = new StringBuilder();
      // Each child scope is this scope, the key, then the index: scope "a", key "items" and index
      // 2 give "a.items[2]".
      appendScoped(sb, key);
      appendArrayElementScope(sb, i);
      // Each element map is wrapped directly, so changes made through a child FlexMap show in the
      // list held by this map.
      maps.add(new FlexMap(map, sb.toString()));
      ++i;
    }
    return maps;
  }

  @SuppressWarnings("rawtypes")
  public final List<FlexMap> getFlexMaps(String key) {
    List rawList = get(key, List.class, null);
    if (rawList == null) {
      return null;
    }
    return toFlexMaps(key, rawList);
  }

  @SuppressWarnings("rawtypes")
  public final List<FlexMap> getRequiredFlexMaps(String key) {
    List rawList = getRequired(key, List.class);
    return toFlexMaps(key, rawList);
  }
}
