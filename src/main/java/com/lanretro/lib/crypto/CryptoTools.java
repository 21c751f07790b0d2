package com.lanretro.lib.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption and decryption of Strings.
 */

/*
  Keys are defined in the environment (or in the system properties, if "symc_icdx_use_properties" is true)
  using variables named "symc_icdx_key_<alias>".
  Key values are Base64 encoded.
  The name of the current key to use for encryption is defined in the variable: symc_icdx_current_key

  Encryptions are stored as a single String:

    <type>:<key-alias>:<iv>:<ciphertext>

  where the IV and ciphertext are Base64 encoded without padding.
*/
public final class CryptoTools {

  private CryptoTools(){}

  /**
   * Type prefix written first in every encrypted string; only "1" is accepted when decrypting.
   */
  private static final String TYPE_1 = "1";
  private static final String TYPE_1_ALGORITHM = "AES";
  private static final String TYPE_1_TRANSFORMATION = "AES/GCM/NoPadding";

  // GCM authentication tag length in bits
  private static final int TYPE_1_GCM_TAG_LENGTH = 128;

  private static final Base64.Decoder base64Decoder = Base64.getDecoder();
  private static final Base64.Encoder base64Encoder = Base64.getEncoder().withoutPadding();

  private static final Map<String, byte[]> keyAliasToKey; // Map key alias to key
  private static final String currentKeyAlias; // Used for encryption, must be an alias for one of the keys
  private static final byte[] currentKey; // The actual key value

  static {
    final Map<String, String> source;
    // The source is chosen once, at class load; changing the flag later has no effect.
    if (Boolean.parseBoolean(System.getProperty(CryptoConstants.USE_PROPERTIES))) {
      // A snapshot copy, so properties set later are never seen.
      final Map<String, String> copy = new HashMap<>(System.getProperties().size());
      System.getProperties().stringPropertyNames().forEach(key -> copy.put(key, System.getProperty(key)));
      source = copy;
    } else {
      source = System.getenv();
    }

    final Map<String,byte[]> map = new HashMap<>();
    source.forEach((key, value) -> {
      // The map keeps the full name, so aliases in encrypted strings include the prefix, for
      // example "symc_icdx_key_1".
      if (key.startsWith(CryptoConstants.KEY_PREFIX)) {
        final byte[] bytes = base64Decoder.decode(value);
        map.put(key, bytes);
      }
    });

    // Errors thrown here fail class initialization, leaving CryptoTools unusable for the rest of
    // the process.
    if (map.isEmpty()) {
      throw new Error("No keys found in with key alias prefix: " + CryptoConstants.KEY_PREFIX);
    }

    keyAliasToKey = Collections.unmodifiableMap(map);
    currentKeyAlias = source.get(CryptoConstants.CURRENT_KEY);
    if (currentKeyAlias == null || currentKeyAlias.isEmpty()) {
      throw new Error("Current key alias not found: " + CryptoConstants.CURRENT_KEY);
    }
    currentKey = keyAliasToKey.get(currentKeyAlias);
    if (currentKey == null) {
      throw new Error(String.format("Value of current key alias (%s) does not match any key alias: %s", CryptoConstants.CURRENT_KEY, currentKeyAlias));
    }
  }

  /**
   * Encrypts a string.
   *
   * @param plaintext The string to encrypt
   * @return The encrypted string, never null
   * @exception NullPointerException if {@code plaintext} is null
   * @exception EncryptionException if encryption failed
   */
  public static String encryptToString(final String plaintext) {
    Objects.requireNonNull(plaintext, "plaintext");
    try {
      //GCM suggested 12 byte IV
      final byte[] iv = new byte[12];
      SecureRandomHolder.instance.nextBytes(iv);
      final Cipher cipher = Cipher.getInstance(TYPE_1_TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(currentKey, TYPE_1_ALGORITHM), new GCMParameterSpec(TYPE_1_GCM_TAG_LENGTH, iv));
      // The output includes the 16-byte authentication tag appended to the ciphertext.
      final byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
      final String ivEncoded = base64Encoder.encodeToString(iv);
      final String ciphertextEncoded = base64Encoder.encodeToString(ciphertext);
      // The 4 extra characters are the type and three colons. For example, a 12-byte IV gives 16
      // characters, and a 5-byte plaintext gives 21 bytes and 28 characters.
      return new StringBuilder(4 + currentKeyAlias.length() + ivEncoded.length() + ciphertextEncoded.length())
          .append(TYPE_1).append(':')
          .append(currentKeyAlias).append(':')
          .append(ivEncoded).append(':')
          .append(ciphertextEncoded)
          .toString();
    } catch (final GeneralSecurityException e) {
      throw new EncryptionException("Failed to encrypt string", e);
    }
  }

  /**
   * Decrypts an encrypted string.
   * <p>
   * The format of an encrypted string is {@code <type>:<key-alias>:<iv>:<ciphertext>}. The only type currently supported
   * is {@code 1}.
   * <p>
   * The key alias is used to lookup the key used for decryption.
   * <p>
   * If the {@code keyAlias} is unknown this method fails with an exception.
   *
   * @param encrypted The encrypted string
   * @return The decrypted string, never null
   * @exception NullPointerException if {@code encrypted} is null
   * @exception DecryptionException if decryption failed
   */
  public static String decryptFromString(final String encrypted) {
    Objects.requireNonNull(encrypted, "encrypted");

    // Splitting on ':' means key aliases must not contain a colon.
    final String[] split = encrypted.split(":");
    if (split.length < 1) {
      throw new DecryptionException("Invalid encryption string (no colons)");
    }

    final String type = split[0];
    if (!TYPE_1.equals(type)) {
      throw new DecryptionException("Invalid encryption type (only type 1 supported): " + type);
    }
    if (split.length != 4) {
      throw new DecryptionException("Invalid type 1 encryption string, expected 4 tuples but got " + split.length);
    }

    final String keyAlias = split[1];
    // Any loaded alias can decrypt, so old keys stay usable after the current alias changes.
    final byte[] key = keyAliasToKey.get(keyAlias);
    if (key == null) {
      throw new DecryptionException("Unknown key alias: " + keyAlias);
    }

    final String ivEncoded = split[2];
    final String ciphertextEncoded = split[3];
    final byte[] iv = base64Decoder.decode(ivEncoded);
    final byte[] ciphertext = base64Decoder.decode(ciphertextEncoded);

    try {
      final Cipher cipher = Cipher.getInstance(TYPE_1_TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, TYPE_1_ALGORITHM), new GCMParameterSpec(TYPE_1_GCM_TAG_LENGTH, iv));
      // doFinal checks the tag; a wrong key or altered data fails with a GeneralSecurityException.
      return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }
    catch (GeneralSecurityException e) {
      throw new DecryptionException("Failed to decrypt string", e);
    }

  }

  // Decrypts the single argument if possible, otherwise encrypts it
  public static void main(final String... args) {
    // Other argument counts do nothing. Input that does not decrypt is encrypted instead.
    if (args.length == 1) {
      try {
        System.out.println(CryptoTools.decryptFromString(args[0]));
      }
      catch (final DecryptionException e) {
        try { System.out.println(CryptoTools.encryptToString(args[0])); } catch (final EncryptionException ex) {
          System.err.printf("ERROR: unable to encrypt: %s. %s", args[0], ex);
          System.exit(1);
        }
      }
    }
  }

}
