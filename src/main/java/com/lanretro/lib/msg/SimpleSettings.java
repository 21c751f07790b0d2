/*
 * Settings backed by a map and optionally tied to the directory of the file they came from. load
 * picks a reader by file extension. JSON text has environment variables substituted before
 * parsing, while XML and properties files become maps whose string values are decoded into numbers
 * and booleans. The remembered folder is passed on to nested settings, merges and valueOf, so
 * relative names in loadFile resolve against the same directory.
 */
package com.lanretro.lib.msg;

import com.lanretro.lib.crypto.CryptoHelp;
import com.lanretro.lib.parser.JsonParseException;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleSettings extends SimpleMessage implements Settings {


    /**
     * Returned by load for an empty file name; its map is the immutable empty map from
     * SimpleMessage.
     */
    public static final SimpleSettings empty = new SimpleSettings();

    public SimpleSettings(Map<String,Object> data)
    {
        super(data);
        this.folder = null;
    }

    public SimpleSettings(String json) throws JsonParseException
    {
        super((Map)JsonParser.to(json));
        this.folder = null;
    }

    public SimpleSettings(Map<String,Object> data, Path folder)
    {
        super(data);
        this.folder = folder;
    }

    public SimpleSettings(Map<String,Object> data, String filename)
    {
        super(data);
        this.folder = folder(filename);
    }

    public static final Settings merge(Settings source, Map<String, Object> map)
    {
       if (source instanceof SimpleSettings) {
          // The folder survives only when the source is a SimpleSettings, so other Settings give a
          // result without a folder.
          return new SimpleSettings(Maps.merge(source.toMap(), map), ((SimpleSettings)source).folder);
       }
       return new SimpleSettings(Maps.merge(source.toMap(), map));
    }

    public static Settings load(String file) throws IOException
    {
      return Strings.isEmpty(file) ? empty : loadFromFile(file);
    }

    @Override
    public Settings loadFile(Path folder, String filename) throws IOException
    {
      if (folder != null) {
        // The explicit folder is used only if the file there is readable; otherwise lookup falls
        // back to this settings' own folder.
        final Path path = resolve(folder, filename);
        if (Files.isReadable(path)) {
          return SimpleSettings.load(path.toString());
        }
      }
      return loadFile(filename);
    }

    @Override
    public Settings loadFile(String filename) throws IOException
    {
      if (folder == null) {
        // Without a folder the name is used as given, so a relative name resolves against the
        // working directory.
        return SimpleSettings.load(filename);
      } else {
        return SimpleSettings.load(resolve(folder, filename).toString());
      }
    }

    @Override
    public final void decrypt()
    {
        // Passes the data map itself to CryptoHelp, and no copy is made here.
        CryptoHelp.decryptInPlace(data);
    }

    @Override
    public Optional<Path> folder()
    {
      return Optional.ofNullable(folder);
    }

    @Override
    public Optional<Path> home()
    {
      // For settings loaded from /opt/app/conf/x.json, folder is /opt/app/conf and home is
      // /opt/app.
      return folder == null ? Optional.empty() : Optional.ofNullable(folder.getParent());
    }

    public Settings valueOf(Map<String,Object> data)
    {
      return new SimpleSettings(data, folder);
    }

    private final Path folder;

    private SimpleSettings()
    {
      this.folder = null;
    }

    private SimpleSettings(Properties props, String filename)
    {
      // Values are decoded as they are copied, so a properties line port=8080 yields an Integer
      // rather than a string.
      this(new LinkedHashMap(props.size()), folder(filename));
      for (Map.Entry<Object,Object> e : props.entrySet()) {
        data.put(e.getKey().toString(), decode(e.getValue()));
      }
    }

    private static final Path folder(String filename)
    {
      // Made absolute first, so a bare name like app.json still has a parent: the working
      // directory.
      return Paths.get(filename).toAbsolutePath().normalize().getParent();
    }
    private static final Path resolve(Path folder, String filename)
    {
      return folder.resolve(filename).normalize();
    }

    private static Settings loadFromFile(String file) throws IOException
    {
      // Any extension other than .json and .xml, including none, is read as a Java properties
      // file.
      switch (com.lanretro.lib.util.Files.getFileExt(file)) {
        case ".json": return readJsonFile(file);
        case ".xml": return readXmlFile(file);
        default: return readPropertiesFile(file);
      }
    }

    private static Settings readJsonFile(String filename) throws IOException
    {
      try {
        String json = com.lanretro.lib.util.Files.readFile(filename);
        String formatted = Strings.format(json, System.getenv(),
                (name, value) -> {
                  if (value != null)
                    return escapeJsonString(value.toString());

                  // Names with no environment value are written back as ${name}, escaped the same
                  // way.
                  return escapeJsonString(String.format("${%s}", name));
                });

        if (logger.isTraceEnabled()) {
          logger.trace("readJsonFile - Raw JSON: {}", json);
          logger.trace("readJsonFile - JSON formatted with environment variable replacement: {}", formatted);
        }

        // The raw cast requires the top-level JSON value to be an object.
        Map<String,Object> map = (Map)JsonParser.parse(formatted);

        return new SimpleSettings(map, filename);
      } catch (JsonParseException e) {
        throw new IOException("Invalid JSON file: " + filename, e);
      }
    }

    private static String escapeJsonString(String jsonString)
    {
      // Backslashes are doubled, and quotes and newlines escaped, so substituted values such as
      // C:\dir stay valid inside JSON strings and parse back to C:\dir.
      return jsonString.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    private static Settings readXmlFile(String filename) throws IOException
    {
      try (InputStream in = new FileInputStream(filename)) {
        final Properties props = new Properties();
        props.loadFromXML(in);
        return new SimpleSettings(props, filename);
      }
    }

    private static Settings readPropertiesFile(String filename) throws IOException
    {
      try (InputStream in = new FileInputStream(filename)) {
        final Properties props = new Properties();
        props.load(in);
        return new SimpleSettings(props, filename);
      }
    }

    private static Object decode(Object value)
    {
      if (value instanceof String) {
          // attempt to convert numeric values and boolean values
        final String s = ((String)value).trim();
        if (!s.isEmpty()) {
          final char ch = s.charAt(0);
          // Only strings that start like a number are tried, and a failed parse keeps the trimmed
          // string, so "1.2.3" stays text.
          if (Character.isDigit(ch) || ch == '-' || ch == '.') {
            try {
              return decodeNumber(s);
            } catch (NumberFormatException e) {
              return s;
            }
          }
          if ("true".equalsIgnoreCase(s)) return Boolean.TRUE;
          if ("false".equalsIgnoreCase(s)) return Boolean.FALSE;
        }
        return s;
      }
      return value;
    }

    private static Number decodeNumber(String s) throws NumberFormatException
    {
      if (s.indexOf('.') < 0) {
        // it's an integer
        try {
          // Integer.decode reads 0x as hex and a leading 0 as octal, so "0x1F" gives 31 and "010"
          // gives 8. Values beyond int range, such as 3000000000, fall back to Long.
          return Integer.decode(s);
        } catch (NumberFormatException e) {
          return Long.decode(s);
        }
      }
      // Any dot selects Double, so "1.50" becomes 1.5.
      return Double.valueOf(s);
    }

    @Override
    public Settings getSettings(String name)
    {
      return getSettings(name, null);
    }

    @Override
    public Settings getSettings(String name, Settings defaultValue)
    {
      // Nested maps become settings with the same folder. A missing key gives the default, and any
      // other type throws ClassCastException.
      final Object o = data.get(name);
      if (o instanceof Map) {
        return new SimpleSettings((Map)o, folder);
      } else {
        if (o == null) return defaultValue;
        throw new ClassCastException(name + " not a Map instance");
      }
    }

    @Override
    public String toString()
    {
      return folder + ", " + super.toString();
    }


    private static final Logger logger = LoggerFactory.getLogger(SimpleSettings.class);
}
