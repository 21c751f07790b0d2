package com.lanretro.lib.flex;

/**
 * A missing or badly typed value, with the scoped key in its message.
 */
public class BadValueException extends IllegalArgumentException {
  public BadValueException(String message) {
    super(message);
  }

  public BadValueException(String message, Throwable cause) {
    super(message, cause);
  }
}
