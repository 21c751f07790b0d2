package com.lanretro.lib.crypto;

import com.lanretro.lib.app.Module;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.stats.Statistics;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Strings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Module} used to initialize the keys file and create the RabbitMQ config file, if defined.
 */
public final class CryptoModule implements Module {

  /** the logger */
  private static final Logger logger = LoggerFactory.getLogger(CryptoModule.class);

  /**
   * @param _config not used
   */
  public CryptoModule(final Settings _config) {}

  /** {@inheritDoc} */
  @Override
  public void init() throws Exception {

    // Initialize keys file based on environment variable "keys_file", if defined
    final String keysFile = System.getenv("keys_file");
    // If "keys_file" is unset, no keys file is set up here, and CryptoTools reads keys from
    // wherever its flag points.
    if (keysFile != null) {
      final Path keysFilePath = Paths.get(keysFile).normalize();

      // Ensure the parent directory exists
      Files.createDirectories(keysFilePath.toAbsolutePath().getParent());
      // Keys must be initialized before the RabbitMQ file is written, because the encryption there
      // loads CryptoTools, which fixes its key source on first use.
      CryptoHelp.initializeKeysFile(keysFilePath);
    }

    // Create RabbitMQ config file based on environment variable "rabbitmq_config_file", if defined
    final String configFile = System.getenv("rabbitmq_config_file");
    if (configFile != null) {
      final Path configFilePath = Paths.get(configFile).normalize();

      // Ensure the parent directory exists
      Files.createDirectories(configFilePath.toAbsolutePath().getParent());
      createRabbitMQConfig(configFilePath);

      if (logger.isInfoEnabled()) {
        logger.info("Created RabbitMQ configuration file: {}", configFilePath);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public void shutdown() {
    // Do nothing
  }

  /** {@inheritDoc} */
  @Override
  public Statistics statistics() {
    // This module reports no statistics.
    return null;
  }

  /**
   * Creates the RabbitMQ configuration file using values from environment variables.
   *
   * @param configFile the name of the configuration file; given from environment variable "rabbitmq_config_file"
   * @throws Error if unable to create the configuration file, for example because one or more environment variables is missing
   */
  private static void createRabbitMQConfig(final Path configFile) {
    // All four variables are read before failing, so one error lists every missing name.
    final List<String> missing = new ArrayList<>();
    final String username = getFromEnvironment("rabbitmq_username", missing);
    final String password = getFromEnvironment("rabbitmq_password", missing);
    final String portAsString = getFromEnvironment("rabbitmq_port", missing);
    final String vhost = getFromEnvironment("rabbitmq_vhost", missing);
    if (!missing.isEmpty()) {
      // Error is thrown instead of an exception, so init stops when configuration is incomplete.
      throw new Error("Required RabbitMQ environment variables are missing: " + String.join(", ", missing));
    }
    try {
      final int port = Integer.parseInt(portAsString);
      // The password is encrypted with the current key, and the flag is written next to it so
      // decryptInPlace can reverse it later.
      final String encryptedPassword = CryptoTools.encryptToString(password);

      // LinkedHashMap keeps this key order in the written JSON. The write below replaces any
      // existing file.
      final Map<String, Object> config = new LinkedHashMap<>(6);
      config.put("username", username);
      config.put("password", encryptedPassword);
      config.put("_is_encrypted:password", true);
      config.put("host", "localhost");
      config.put("port", port);
      config.put("vhost", vhost);

      // Write the json file
      Files.write(
          configFile,
          Json.format(config).getBytes(StandardCharsets.UTF_8));
    }
    catch (final NumberFormatException e) {
      throw new Error("Failed to parse rabbitmq_port: " + portAsString, e);
    }
    catch (final IOException e) {
      throw new Error("Failed to write RabbitMQ config file: " + configFile, e);
    }
  }

  /**
   * Returns the value of the specified environment variable.
   *
   * @param key the name of the environment variable
   * @param missing the "missing list" to add the specified key to if the value of the specified environment
   *                value is empty
   * @return the value of the specified environment variable, which may be null
   */
  private static String getFromEnvironment(final String key, final List<String> missing) {
    final String value = System.getenv(key);
    // Empty values count as missing, but the value is still returned.
    if (Strings.isEmpty(value)) {
      missing.add(key);
    }
    return value;
  }

}
