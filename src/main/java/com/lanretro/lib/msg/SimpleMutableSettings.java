/*
 * Adds in-place writes to SimpleSettings: every put overload boxes its value and stores it in the
 * shared data map, and put and remove return this so calls can chain. Instances built by the
 * public constructors start from a ConcurrentHashMap, while load and wrap keep the map they are
 * given without copying it.
 */
package com.lanretro.lib.msg;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleMutableSettings extends SimpleSettings implements MutableSettings {


    public static SimpleMutableSettings load(String filename) throws IOException
    {
       // A null filename gives a fresh empty instance rather than an error.
       return filename != null ? wrap(SimpleSettings.load(filename).toMap()) : new SimpleMutableSettings();

    }

    public static SimpleMutableSettings wrap(Map<String,Object> value)
    {
      return new SimpleMutableSettings(value);
    }


    public SimpleMutableSettings()
    {
      super(new ConcurrentHashMap());
    }

    public SimpleMutableSettings(Settings value)
    {
      // The source map is copied, so later writes here do not change the source settings.
      super(new ConcurrentHashMap(value.toMap()));
    }

    public MutableSettings put(String name, Object value)
    {
      // When data is a ConcurrentHashMap, a null name or value throws NullPointerException.
      data.put(name, value);
      return this;
    }

    @Override
    public MutableSettings put(String name, boolean value)
    {
      return put(name, (Object)value);
    }

    @Override
    public MutableSettings put(String name, int value)
    {
      return put(name, (Object)value);
    }

    @Override
    public MutableSettings put(String name, long value)
    {
      return put(name, (Object)value);
    }

    @Override
    public MutableSettings put(String name, double value)
    {
      return put(name, (Object)value);
    }

    @Override
    public MutableSettings put(String name, Collection<?> value)
    {
      return put(name, (Object)value);
    }

    @Override
    public MutableSettings put(String name, Map<String,?> value)
    {
      return put(name, (Object)value);
    }

    @Override
    public MutableSettings remove(String name)
    {
      data.remove(name);
      return this;
    }

    protected SimpleMutableSettings(Map<String,Object> value)
    {
      super(value);
    }
}
