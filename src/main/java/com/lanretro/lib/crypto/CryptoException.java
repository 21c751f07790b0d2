package com.lanretro.lib.crypto;

/**
 * Unchecked, so callers of the crypto helpers need not declare it.
 */
public class CryptoException extends RuntimeException {

  public CryptoException(final String message) {
    super(message);
  }

  public CryptoException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
