/*
 * Unchecked exception for key-building failures, such as the SHA-256 digest being unavailable.
 */
package com.lanretro.lib.util;

public class BinaryKeyBuilderException extends RuntimeException {
    public BinaryKeyBuilderException(String message) {
        super(message);
    }
    public BinaryKeyBuilderException(String message, Throwable cause) {
        super(message, cause);
    }
}
