/*
 * Turns classes and values into readable type labels for error messages, and builds the "[i]"
 * suffix that scopes an array element.
 */
package com.lanretro.lib.flex;

import java.util.List;
import java.util.Map;

public final class FlexUtils {
  private FlexUtils() {}

  /**
   * Map and List subtypes such as HashMap match by assignability; the number wrappers must match
   * exactly, and any other class falls back to its simple name.
   */
  public static String simpleClass(Class cls) {
    if (Map.class.isAssignableFrom(cls)) {
      return "Map (JSON object)";
    }
    if (List.class.isAssignableFrom(cls)) {
      return "List (JSON array)";
    }
    if (Integer.class.equals(cls)) {
      return "Integer (JSON number, 32-bit signed)";
    }
    if (Long.class.equals(cls)) {
      return "Long (JSON number, 64-bit signed)";
    }
    if (Double.class.equals(cls)) {
      return "Double (JSON number, floating-point)";
    }
    return cls.getSimpleName();
  }

  public static String simpleType(Object obj) {
    if (obj == null) {
      return "null";
    }
    return simpleClass(obj.getClass());
  }

  /**
   * For i = 3 this yields "[3]", giving scopes like "items[3]".
   */
  public static String arrayElementScope(int i) {
    return "[" + i + ']';
  }

  public static void appendArrayElementScope(StringBuilder sb, int i) {
    sb.append('[').append(i).append(']');
  }
}
