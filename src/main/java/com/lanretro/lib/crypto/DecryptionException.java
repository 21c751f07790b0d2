/*
 * Unchecked CryptoException subtype for decryption failures, optionally keeping the underlying
 * cause.
 */
package com.lanretro.lib.crypto;

public class DecryptionException extends CryptoException {

  public DecryptionException(final String message) {
    super(message);
  }

  public DecryptionException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
