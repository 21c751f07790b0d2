/*
 * Wraps a string-keyed map as a Message: typed getters read from it, encode, format and toString
 * render it through Json, and equality and hash code follow its contents. The map is held as
 * given, so whoever built it shares it with the message. Static factories attach metadata through
 * anonymous subclasses whose metadata() returns the supplied map, while the base version returns
 * null. message() keeps Map data on this path and wraps any other value in a bare Message.
 */
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SimpleMessage implements Message {

    public SimpleMessage()
    {
      // Collections.emptyMap() is immutable, so a message made this way holds no entries and
      // cannot gain any.
      this(Collections.emptyMap());
    }

    public SimpleMessage(Map<String,Object> data)
    {
      this.data = data;
    }

    public final Map<String, Object> toMap()
    {
      return data;
    }
    
    public final <T> T get(String name)
    {
      // The cast is unchecked, so a value of another type surfaces as a ClassCastException where
      // the caller uses the result.
      return (T)data.get(name);
    }

    public final <T> T get(String name, T defaultValue)
    {
      final T o = (T)data.get(name);
      // A key that maps to null is treated like a missing key and yields the default.
      return o != null ? o : defaultValue;
    }

    public final String getString(String name)
    {
      return getString(name, null);
    }

    public final String getString(String name, String defaultValue)
    {
      final Object o = get(name);
      // Non-string values are rendered with toString, so a stored 42 comes back as "42".
      return o != null ? o.toString() : defaultValue;
    }

    public final <T> T metadata(String name)
    {
      final Map<String, Object> meta = metadata();
      return meta != null ? (T)meta.get(name) : null;
    }

    public final boolean contains(String name)
    {
      return data.containsKey(name);
    }

    public final boolean isEmpty()
    {
      return data.isEmpty();
    }

    public byte[] encode()
    {
      return Json.toBytes(data);
    }

    public Object decode()
    {
      return toMap();
    }

    public Map<String,Object> metadata()
    {
      return null;
    }

    @Override
    public String format()
    {
      return Json.format(data);
    }

    @Override
    public final boolean equals(Object obj)
    {
      // Only the data maps are compared, so metadata is ignored and the factories' anonymous
      // subclasses equal plain instances with the same entries.
      return obj == this || (obj instanceof SimpleMessage && data.equals(((SimpleMessage)obj).data));
    }

    @Override
    public final int hashCode()
    {
      return data.hashCode();
    }

    @Override
    public String toString()
    {
      return Json.toString(data);
    }

    public static String toString(Object obj)
    {
      return Json.toString(obj);
    }

    @SafeVarargs
    public static Message create(Pair<String,Object> ... value)
    {
      final Map<String, Object> map = new HashMap<>();
      for (Pair<String,Object> p : value) {
        // With duplicate names the later pair overwrites the earlier one.
        map.put(p.name, p.value);
      }
      return new SimpleMessage(map);
    }

    public static Message withMeta(Map<String, Object> map, Map<String, Object> meta)
    {
      return new SimpleMessage(map) {
        public final Map<String,Object> metadata() {
          return meta;
        }
      };
    }

    public static Message meta(Map<String, Object> meta)
    {
      return new SimpleMessage() {
        public Map<String,Object> metadata() {
          return meta;
        }
      };
    }

    public static Message message(Object data, Map<String, Object> meta)
    {
      if (data instanceof Map) {
        return SimpleMessage.withMeta((Map) data, meta);
      }
      // Non-map data gets a minimal Message that is empty only when data is null and renders the
      // raw value through Json.
      return new Message() {
        public boolean isEmpty()
        {
          return data == null;
        }
        public final byte[] encode()
        {
          return Json.toBytes(data);
        }
        public Object decode()
        {
          return data;
        }
        public final Map<String,Object> metadata() {
          return meta;
        }
        public final <T> T metadata(String name)
        {
          return meta != null ? (T)meta.get(name) : null;
        }
        public String format() {
          return Json.format(data);
        }
        public String toString()
        {
          return Json.toString(data);
        }
      };
    }

    SimpleMessage(Object value)
    {
      // Any non-null value that is not a Map fails here with a ClassCastException.
      this.data = (Map) value;
    }

    @Deprecated
    public static String toString(int _indent, Object obj)
    {
      return Json.format(obj);
    }


    protected final Map<String,Object> data;

}
