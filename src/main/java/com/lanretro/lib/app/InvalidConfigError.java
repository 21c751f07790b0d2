/*
 * Error raised when configuration is invalid, for example a duplicate or unloadable global module.
 */
package com.lanretro.lib.app;

/**
 * Misconfiguration
 */
public class InvalidConfigError extends Error {
  private static final long serialVersionUID = 42L;

  public InvalidConfigError(String message) {
    super(message);
  }

  public InvalidConfigError(String message, Throwable cause) {
    super(message, cause);
  }
}
