/*
 * Holds one SecureRandom shared by key generation and IV generation.
 */
package com.lanretro.lib.crypto;

import java.security.SecureRandom;

final class SecureRandomHolder {
  private SecureRandomHolder() {}
  /**
   * Created once, when this class is first loaded.
   */
  static SecureRandom instance = new SecureRandom();
}
