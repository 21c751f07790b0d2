/*
 * Tests the crypto helpers both in this JVM and through the CryptoTools command line run as a
 * child. The static block gives this JVM a current 16-byte key in system properties before any
 * test runs, so encryptToString and decryptFromString work in-process. The run helper starts a
 * child whose only keys come from its environment. The tests cover the encrypted string format,
 * round trips, rejection of malformed or tampered values, the keys-file setup, in-place decryption
 * of flagged values in nested data, and the env file reader with its includes.
 */
package com.lanretro.lib.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The one test class that gives this JVM its keys; CryptoTools reads them once, when it loads. */
class CryptoTest {
  static {
    // Runs when the class loads, before any test. Tells CryptoTools to take its keys from system
    // properties and makes key 1 current.
    System.setProperty(CryptoConstants.USE_PROPERTIES, "true");
    System.setProperty("symc_icdx_key_1", Base64.getEncoder().encodeToString(new byte[16]));
    System.setProperty(CryptoConstants.CURRENT_KEY, "symc_icdx_key_1");
  }

  @TempDir Path dir;

  /** Runs CryptoTools as the README does, with the given keys as its only ones. */
  static String[] run(Map<String, String> keys, String arg) throws Exception {
    // Starts CryptoTools with the single argument to encrypt or decrypt.
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
        + "java", "-cp", System.getProperty("java.class.path"), CryptoTools.class.getName(), arg);
    // Drops every inherited symc_icdx_ variable, so the child sees only the keys passed in.
    pb.environment().keySet().removeIf(k -> k.startsWith("symc_icdx_"));
    pb.environment().putAll(keys);
    Process p = pb.start();
    // Returns trimmed stdout, raw stderr and the exit status as a string.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    return new String[] {out, err, String.valueOf(p.waitFor())};
  }

  @Test
  void commandLineEncryptsThenDecrypts() throws Exception {
    Map<String, String> keys = Map.of("symc_icdx_key_1", Base64.getEncoder().encodeToString(new byte[32]),
        "symc_icdx_current_key", "symc_icdx_key_1");
    String[] enc = run(keys, "some secret");
    assertEquals("0", enc[2], enc[1]);
    // An encrypted value has four colon-separated fields: version 1, the key alias, a 16-character
    // Base64 field, and a Base64 body.
    assertTrue(enc[0].matches("1:symc_icdx_key_1:[A-Za-z0-9+/]{16}:[A-Za-z0-9+/]+"), enc[0]);
    // Passing the encrypted string back decrypts it: the plain text comes out on stdout, nothing
    // on stderr, and the status is 0.
    assertArrayEquals(new String[] {"some secret", "", "0"}, run(keys, enc[0]));

    String[] none = run(Map.of(), "x");
    assertEquals("1", none[2]);
    assertTrue(none[1].contains("No keys found"), none[1]);
    // a key AES cannot use: the failure to encrypt is reported, not thrown
    String[] bad = run(Map.of("symc_icdx_key_1", "AAAAAAAAAAAAAA", "symc_icdx_current_key", "symc_icdx_key_1"), "x");
    assertEquals("1", bad[2]);
    assertTrue(bad[1].startsWith("ERROR: unable to encrypt: x."), bad[1]);
  }

  @Test
  void decryptFromStringRejectsBadInput() {
    // Uses the in-JVM key from the static block; the non-ASCII text checks that characters survive
    // the round trip.
    String enc = CryptoTools.encryptToString("é");
    assertEquals("é", CryptoTools.decryptFromString(enc));
    // Replaces the last two characters with a different pair, so the body is always changed.
    String tampered = enc.substring(0, enc.length() - 2) + (enc.endsWith("AA") ? "BB" : "AA");
    // Covers no separators, an unknown version, too few fields, an unknown alias, and a tampered
    // body.
    for (String bad : new String[] {"plain", "2:a:b:c", "1:symc_icdx_key_1:x", "1:nokey:AAAA:AAAA", tampered}) {
      assertThrows(DecryptionException.class, () -> CryptoTools.decryptFromString(bad), bad);
    }
  }

  @Test
  void initializeKeysFileCreatesThenReadsBack() throws IOException {
    Path keys = dir.resolve("keys.properties");
    // With no file present, it writes key 1 (16 random bytes, Base64) and the current-key name,
    // and copies the key into the system property.
    CryptoHelp.initializeKeysFile(keys);
    Properties p = new Properties();
    p.load(Files.newBufferedReader(keys));
    assertEquals("symc_icdx_key_1", p.getProperty("symc_icdx_current_key"));
    String key = p.getProperty("symc_icdx_key_1");
    assertEquals(16, Base64.getDecoder().decode(key).length);
    assertEquals(key, System.getProperty("symc_icdx_key_1"));

    // With the file already present, a second call reads it back and restores the property from
    // the file, replacing "other". It also sets the use-properties switch.
    System.setProperty("symc_icdx_key_1", "other");
    CryptoHelp.initializeKeysFile(keys);
    assertEquals(key, System.getProperty("symc_icdx_key_1"));
    assertEquals("true", System.getProperty(CryptoConstants.USE_PROPERTIES));
    // A file whose parent folders do not exist cannot be created, which is reported as a
    // CryptoException.
    assertThrows(CryptoException.class, () -> CryptoHelp.initializeKeysFile(dir.resolve("no/such/dir/keys")));
  }

  /**
   * Builds a mutable map holding an encrypted value and its flag key set to true; for "password"
   * the flag key is "_is_encrypted:password".
   */
  private static Map<String, Object> flagged(String key, String plain) {
    Map<String, Object> m = new HashMap<>();
    m.put(key, CryptoTools.encryptToString(plain));
    m.put(CryptoHelp.toIsEncryptedKey(key), true);
    return m;
  }

  @Test
  void decryptInPlaceOnlyFlaggedStrings() {
    String other = CryptoTools.encryptToString("y");
    Map<String, Object> map = flagged("password", "p1");
    map.put("plain", other);
    map.put("off", other);
    map.put("_is_encrypted:off", false);
    // The list mixes a flagged map, a bare encrypted string, and a nested list holding a flagged
    // map, so the walk must enter lists at any depth.
    List<Object> list = new ArrayList<>(List.of(flagged("token", "t"), other, List.of(flagged("k", "deep"))));
    map.put("inner", new HashMap<>(Map.of("list", list, "map", flagged("secret", "s"))));

    CryptoHelp.decryptInPlace(map);
    assertEquals("p1", map.get("password"));
    assertEquals(false, map.get("_is_encrypted:password"));
    assertEquals(other, map.get("plain"));
    assertEquals(other, map.get("off"));
    assertEquals(Map.of("token", "t", "_is_encrypted:token", false), list.get(0));
    assertEquals(other, list.get(1));
    assertEquals(List.of(Map.of("k", "deep", "_is_encrypted:k", false)), list.get(2));
    assertEquals(Map.of("secret", "s", "_is_encrypted:secret", false), ((Map<?, ?>) map.get("inner")).get("map"));
    // Each decrypted value has its flag set to false, so a second pass changes nothing.
    CryptoHelp.decryptInPlace(map); // flags are false now: nothing decrypts twice
    assertEquals("p1", map.get("password"));

    Map<String, Object> wrong = new HashMap<>(Map.of("pw", "1:nokey:AAAA:AAAA", "_is_encrypted:pw", true));
    // The outer maps are immutable; the call fails on the bad value before writing anything.
    Map<String, Object> outer = Map.of("a", Map.of("list", List.of(wrong)));
    DecryptionException e = assertThrows(DecryptionException.class, () -> CryptoHelp.decryptInPlace(outer));
    // The error message locates the value: map keys are joined with dots and list positions are
    // shown in brackets, as in a.list[0].pw.
    assertEquals("Unknown key alias: nokey at key \"a.list[0].pw\"", e.getMessage());
  }

  @Test
  void readEnvFileWithIncludes() throws IOException {
    // The included file holds a password that is encrypted and flagged, and it comes back
    // decrypted in the URL.
    Files.writeString(dir.resolve("rabbit.json"), "{\"user\": \"guest\", \"port\": 5672, \"password\": \""
        + CryptoTools.encryptToString("pw") + "\", \"_is_encrypted:password\": true}");
    Path env = dir.resolve("env.json");
    // The "rabbit" include loads rabbit.json into that field; the optional include of a missing
    // file is skipped. Config entries build values from a format with several fields, a format
    // with one field, a bare field, or nothing at all, and an empty entry yields no key.
    Files.writeString(env, "{\"host\": \"mq\", \"includes\": ["
        + "{\"field\": \"rabbit\", \"file\": \"rabbit.json\", \"required\": true},"
        + "{\"field\": \"opt\", \"file\": \"missing.json\", \"required\": false}],"
        + "\"config\": {\"URL\": {\"format\": \"amqp://%s:%s@%s\", \"fields\": [\"rabbit.user\", \"rabbit.password\", \"host\"]},"
        + "\"PORT\": {\"format\": \"port=%d\", \"field\": \"rabbit.port\"}, \"HOST\": {\"field\": \"host\"}, \"NONE\": {}}}");
    assertEquals(Map.of("URL", "amqp://guest:pw@mq", "PORT", "port=5672", "HOST", "mq"), CryptoHelp.readEnvFile(env));

    // A missing file marked as required makes the read fail.
    Files.writeString(env, "{\"includes\": [{\"field\": \"x\", \"file\": \"missing.json\", \"required\": true}]}");
    assertThrows(IOException.class, () -> CryptoHelp.readEnvFile(env));
  }
}
