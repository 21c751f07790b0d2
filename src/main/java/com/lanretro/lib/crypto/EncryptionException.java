/*
 * CryptoException subtype for encryption failures; its one constructor takes message and cause.
 */
package com.lanretro.lib.crypto;

public class EncryptionException extends CryptoException {

  public EncryptionException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
