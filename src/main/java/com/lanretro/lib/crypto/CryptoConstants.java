package com.lanretro.lib.crypto;

/**
 * Names shared by CryptoHelp and CryptoTools when looking up keys; the class holds only constants.
 */
public final class CryptoConstants {

  private CryptoConstants() {}

  /** The key alias prefix. */
  /*package*/ static final String KEY_PREFIX = "symc_icdx_key_";

  /** The current key reference. */
  /*package*/ static final String CURRENT_KEY = "symc_icdx_current_key";

  /** True if keys stored in properties, false if keys stored in environment. */
  public static final String USE_PROPERTIES = "symc_icdx_use_properties";

}
