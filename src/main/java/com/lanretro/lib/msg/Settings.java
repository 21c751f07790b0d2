package com.lanretro.lib.msg;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * Settings contains settings of the Node.
 *
 * <p>Decryption of values is deferred to caller discretion through #decrypt.
 */
public interface Settings extends Message {

  /**
   * Returns nested settings of own type for the given name.
   *
   * @param name String nested settings name
   * @return Settings object
   */
  Settings getSettings(String name);

  /**
   * Returns nested settings of own type for the given name, or the passed default Settings object when the
   * queried name does not exist.
   *
   * @param name String nested settings name
   * @param defaultVal Settings other Settings object to return when name does not exist in the current Settings
   *          instance.
   * @return Settings object
   */
  Settings getSettings(String name, Settings defaultVal);

  /**
   * Returns a Settings instance from a file.
   *
   * @param home Path root directory for the input file.
   * @param filename String file name of the file, relative once joined with the home.
   * @return Settings object
   * @throws java.io.IOException when file parsing fails
   */
  Settings loadFile(Path home, String filename) throws IOException;

  /**
   * Returns a Settings instance from a file, with the home assumed to be this Settings object's.
   *
   * @param filename String file name of the file, relative once joined with the home.
   * @return Settings object
   * @throws java.io.IOException when file parsing fails
   */
  Settings loadFile(String filename) throws IOException;

  /**
   * Replace all encrypted values for this Settings instance.
   */
  void decrypt();

  /**
   * If applicable, returns the parent folder defining the enclosing Scope.
   *
   * @return the folder
   */
  Optional<Path> folder();

  /**
   * Type-specific home directory.
   *
   * @return the home directory
   */
  Optional<Path> home();

  /**
   * Constructs a Settings instance from a map.
   *
   * @param map Map&lt;String, Object&gt; data map from which to construct the Settings object
   * @return Settings instance
   */
  Settings valueOf(Map<String, Object> map);

}
