package com.lanretro.lib.crypto;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.flex.FlexUtils;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports encryption in SIC apps.
 */
public final class CryptoHelp {

  private CryptoHelp(){}

  private static final Logger logger = LoggerFactory.getLogger(CryptoHelp.class);

  /**
   * Reads the keys file into the system properties if it exists, otherwise creates a new keys file with a new key.
   *
   * @param keysFile the path of the keys file
   * @throws NullPointerException if {@code keysFile} is {@code null}
   * @throws CryptoException if an error occurs reading or creating the keys file
   */
  public static void initializeKeysFile(final Path keysFile) {
    Objects.requireNonNull(keysFile, "keysFile");

    if (logger.isInfoEnabled()) {
      logger.info("Initializing keys - keys file: {}", keysFile);
    }

    // Tell CryptoTools to read keys from system properties
    System.setProperty(CryptoConstants.USE_PROPERTIES, Boolean.TRUE.toString());

    // The flag and key properties must be set before CryptoTools is first used, because its static
    // initializer reads the key source only once.
    try {
      // If the key file exists, then read it and load it into the system properties
      if (Files.exists(keysFile)) {
        if (logger.isInfoEnabled()) {
          logger.info("Keys file exists - reading keys file: {}", keysFile);
        }
        final Properties keysProperties = new Properties();
        // Entries from the file replace any system property of the same name.
        keysProperties.load(Files.newBufferedReader(keysFile, StandardCharsets.UTF_8));
        keysProperties.stringPropertyNames()
            .forEach(key -> System.setProperty(key, keysProperties.getProperty(key)));
      }

      // If the key file does not exist, then create a new keys file with a new key
      else {
        if (logger.isInfoEnabled()) {
          logger.info("Keys file does not exist - creating new keys file: {}", keysFile);
        }

        // The first key always gets alias "symc_icdx_key_1", and the current-key entry points at
        // it.
        final String keyAlias = CryptoConstants.KEY_PREFIX + "1";

        // Generate a 16-byte random key
        final byte[] key = new byte[16];
        // 16 random bytes make an AES-128 key.
        SecureRandomHolder.instance.nextBytes(key);

        // Base64-encode the key, without padding
        final Base64.Encoder base64Encoder = Base64.getEncoder().withoutPadding();
        // 16 bytes encode to 22 characters without padding; the Java decoder accepts unpadded
        // input.
        final String keyEncoded = base64Encoder.encodeToString(key);

        final String newline = System.lineSeparator();
        // This writes Properties text, for example "symc_icdx_key_1=<22 chars>" then
        // "symc_icdx_current_key=symc_icdx_key_1", which the branch above can load on the next
        // start.
        final String contents = new StringBuilder()
            .append(keyAlias).append('=').append(keyEncoded).append(newline)
            .append(CryptoConstants.CURRENT_KEY).append('=').append(keyAlias).append(newline)
            .toString();

        // CREATE_NEW fails if the file appeared after the exists check, so an existing key file is
        // never overwritten.
        Files.write(keysFile, contents.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
        if (logger.isDebugEnabled()) {
          logger.debug("Created keys file with key alias: {}", keyAlias);
        }
        // Setting the properties here leaves the process in the same state as if the new file had
        // just been read.
        System.setProperty(keyAlias, keyEncoded);
        System.setProperty(CryptoConstants.CURRENT_KEY, keyAlias);
      }
    } catch (final Exception e) {
      // Every failure, including I/O and the CREATE_NEW conflict, surfaces as a CryptoException.
      throw new CryptoException("Failed to initialize keys file: " + keysFile, e);
    }

  }

  /*
    Converts a field name to a "is encrypted" field name.
    <p>
    For example, if {@code key} is "password", then this method returns "_is_encrypted:password".

    @param key the field name, for example "password"
    @return the corresponding "is encrypted" field name, for example "_is_encrypted:password"
          Never null.
  */
  public static String toIsEncryptedKey(final String key) {
    return "_is_encrypted:" + key;
  }

  /**
   * The key is the scoped field path; it is added only to the error message, and the original
   * exception is kept as the cause.
   */
  private static String decryptFromString(final String key, final String encrypted) {
    try {
      return CryptoTools.decryptFromString(encrypted);
    } catch (final DecryptionException e) {
      // Include key name in exception to aid in debugging, but also keep the original exception in the cause chain
      throw new DecryptionException(e.getMessage() + " at key \"" + key + '"', e);
    }
  }

  /**
   * Scope tracks the path for error messages. The index counts every element, so "[i]" matches the
   * real position. Strings directly inside lists are never decrypted, because only map entries
   * have flags.
   */
  private static void decryptInPlace(final String scope, final Collection coll) {
    int i = 0;
    for (final Object item : coll) {
      if (item instanceof Collection) {
        decryptInPlace(scope + FlexUtils.arrayElementScope(i), (Collection) item);
      }
      else if (item instanceof Map) {
        final Map<String, Object> map = (Map) item;
        decryptInPlace(FlexMap.over(map, scope + FlexUtils.arrayElementScope(i)));
      }
      i++;
    }
  }

  /**
   * Only a string whose companion "_is_encrypted:" flag equals true is decrypted; any other flag
   * value leaves it unchanged.
   */
  public static void decryptInPlace(final FlexMap map) {
    for (final Map.Entry<String, Object> entry : map.raw().entrySet()) {
      final Object value = entry.getValue();
      if (value instanceof String) {
        final String key = entry.getKey();
        final String isEncryptedKey = toIsEncryptedKey(key);
        if (Boolean.TRUE.equals(map.getBoolean(isEncryptedKey))) {
          // Both keys already exist, so these puts only replace values and add no entries while
          // the entry set is being iterated.
          map.raw().put(key, decryptFromString(map.scoped(key), (String) value));
          // Resetting the flag to false stops a second pass over the same map from decrypting the
          // value again.
          map.raw().put(isEncryptedKey, false); // Indicate decrypted
        }
      }
      else if (value instanceof Collection) {
        decryptInPlace(map.scoped(entry.getKey()), (Collection) value);
      }
      else if (value instanceof Map) {
        // Recursing through a FlexMap keeps the scoped path for nested error messages.
        decryptInPlace(map.getRequiredFlexMap(entry.getKey()));
      }
    }
  }

  /**
   * Decrypts the fields that have been encrypted, in-place.
   * <p>
   * If a field has been encrypted, then another a complementary field must exist with the same name prefixed with
   * {@code "_is_encrypted:"} and set to {@code true}.
   * <p>
   * For example, if the "password" field has been encrypted, then there must exist another field with the name
   * {@code "_is_encrypted:password"} that is set to {@code true}.
   * <p>
   *
   * @param map the raw configuration, will be modified in-place, with decrypted configuration
   * @see CryptoHelp#toIsEncryptedKey(String)
   */
  public static void decryptInPlace(final Map<String, Object> map) {
    decryptInPlace(FlexMap.over(map));
  }

  /**
   * Returns environment variables based on configuration data, formatters, and specific field values.
   * <p>
   * For each key, there is a "mapping".
   *
<pre><code>{
  "&lt;environment-variable&gt;": {
    "format": "&lt;format&gt;",
    "fields": [&lt;field-name&gt;, ...]
  }
}</code></pre>
   *
   * @param path configuration file with mappings
   * @return environment variables
   */
  public static Map<String, String> readEnvFile(final Path path) throws IOException {

    // Includes are merged into configMap before the mappings are read, so fields can name values
    // from included files.
    final Map<String, Object> configMap = SimpleSettings.load(path.toString()).toMap();
    final Map<String, String> environment = new HashMap<>();

    optionalIncludes(path,configMap);
    final FlexMap config = FlexMap.over(configMap);

    final FlexMap environmentConfig = config.getFlexMap("config");
    if (environmentConfig != null) {
      for (final String environmentKey : environmentConfig.raw().keySet()) {
        final FlexMap keyConfig = environmentConfig.getRequiredFlexMap(environmentKey);
        final String format = keyConfig.getString("format");
        // A mapping takes one of three forms: format with fields, format with one field, or field
        // alone. An entry with neither format nor field is skipped.
        if (format != null) {
          final List<String> fields = keyConfig.getListOf("fields", String.class);
          if (fields != null) {
            final Object[] args = new Object[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
              // For example, format "%s:%s" with fields values "guest" and 5672 gives
              // "guest:5672".
              args[i] = Maps.getNestedLenient(configMap, fields.get(i));
            }
            environment.put(environmentKey, String.format(format, args));
          }
          else {
            final String field = keyConfig.getString("field");
            if (field != null) {
              final String environmentValue = String.format(format, Maps.getNestedLenient(configMap, field));
              environment.put(environmentKey, environmentValue);
            }
          }
        }
        else {
          final String field = keyConfig.getString("field");
          if (field != null) {
            // A null value becomes the text "null".
            final String environmentValue = String.valueOf(Maps.getNestedLenient(configMap, field));
            environment.put(environmentKey, environmentValue);
          }
        }
      }
    }

    if (logger.isDebugEnabled()) logger.debug("environment: {}", Json.toString(environment));

    return environment;
  }


  private static void optionalIncludes(Path appPath, final Map<String,Object> configMap) throws IOException {
    final FlexMap config = FlexMap.over(configMap);
    final List<FlexMap> includes = config.getFlexMaps("includes");
    if (includes != null) {
      for (final FlexMap include : includes) {
        final String field = include.getRequiredStringNonEmpty("field");
        final String file = include.getRequiredStringNonEmpty("file");
        final boolean isRequired = include.getRequiredBoolean("required");
        final Path path;
        // Absolute paths are used as-is, relative paths are resolved against the parent directory of appPath
        if (file.startsWith(File.separator)) {
          path = Paths.get(file);
        } else {
          path = appPath.toAbsolutePath().getParent().resolve(file);
        }
        // A missing optional file is skipped silently; a missing required file fails while being
        // read.
        if (!isRequired && !Files.exists(path)) continue;
        final Map<String, Object> included = com.lanretro.lib.util.Files.readJson(path);
        decryptInPlace(included);
        configMap.put(field, included);
      }
    }
  }
}
