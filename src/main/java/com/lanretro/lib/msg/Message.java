package com.lanretro.lib.msg;

import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.util.Map;

/**
 * Message is a unit of consumption. The raw bytes can be decoded with this class's decode() method.
 */
public interface Message {

    /**
     * Unchecked cast. A wrong type fails with ClassCastException only where the caller uses the
     * result.
     */
    static <T> T cast(Object value) {
        return (T) value;
    }

    /**
     * @return true when the message is an empty message
     */
    boolean isEmpty();

    /**
     * @return the message in byte array.
     */
    byte[] encode();

    /**
     * Returns the object that is this Message.
     *
     * @return the object
     */
    Object decode() throws IOException;

    /**
     * @return the optional metadata map
     */
    Map<String, Object> metadata();

    /**
     * Returns metadata object for this message.
     *
     * @param <T>  the type parameter
     * @param name metadata object name key
     * @return the metadata object.
     * @see Message#metadata()
     */
    <T> T metadata(String name);

    /**
     * Equivalent to metadata(), but returns the default value when a metadata field is not found.
     *
     * @param <T>  the type parameter
     * @param name the input metadata object name
     * @param def  the default value
     * @return the metadata object
     * @see Message#metadata(String)
     */
    default <T> T metadata(String name, T def) {
        final T value = metadata(name);
        // The default applies both when the name is absent and when it maps to null.
        return value == null ? def : value;
    }

    /**
     * Returns true when the message have a specific key.
     *
     * @param key the key to look for
     * @return true when the key exists
     */
    default boolean contains(String key) {
        // These defaults behave as a message with no keys. Messages that hold data must override
        // them.
        return false;
    }

    /**
     * Gets the value for the given key
     *
     * @param key the key to look for
     * @return the object the user is looking for
     */
    default <T> T get(String key) {
        return null;
    }

    /**
     * Gets the value for the given key or return the default value
     *
     * @param key the key to look for
     * @return the object the user is looking for
     */
    default <T> T get(String key, T def) {
        return def;
    }

    /**
     * Gets the value of the given key, but throw BadValueException if it doesn't exist
     *
     * @param key the key to look for.
     * @return the object the user is looking for
     */
    default <T> T mustGet(String key) {
        // A key mapped to null is treated the same as a missing key and throws.
        final T v = get(key);
        if (v == null) {
            throw new BadValueException("Required value is missing: " + key);
        }
        return v;
    }

    /**
     * Gets object using nested key.
     *
     * @param key the nested key.
     * @return the nested object.
     */
    default Object getNested(String key) {
        // The default toMap() throws UnsupportedOperationException, so this works only where
        // toMap() is overridden.
        return Maps.getNestedLenient(toMap(), key);
    }


    default String getString(String key) {
        return null;
    }

    default String getString(String key, String def) {
        return def;
    }

    /**
     * @return the input message data as map.
     */
    default Map<String, Object> toMap() {
        throw new UnsupportedOperationException("no map object");
    }

    /**
     * Formats the message.
     *
     * @return the message.toString
     */
    default String format() {
        return this.toString();
    }

    /**
     * Interface defining common HTTP Status Code for message status
     */
    interface StatusCode {
        int OK = 200;
        int Created = 201;
        int Accepted = 202;
        int NoContent = 204;
        int BadRequest = 400;
        int Unauthorized = 401;
        int Forbidden = 403;
        int NotFound = 404;
        int Timeout = 408;
        int Conflict = 409;
        int Gone = 410;
        int RequestEntityTooLarge = 413;
        int InternalServerError = 500;
        int NotImplemented = 501;
        int BadGateway = 502;
        int ServiceUnvailable = 503;
        int GatewayTimeout = 504;
    }

    /**
     * Carries nothing. Every accessor returns null or empty.
     */
    class EmptyMessage implements Message {
        @Override
        public final boolean isEmpty() {
            return true;
        }

        @Override
        public final byte[] encode() {
            // Returns a new empty array on each call.
            return new byte[0];
        }

        @Override
        public final Object decode() {
            return null;
        }

        @Override public final Map<String, Object> metadata() {
            return null;
        }

        @Override
        public final <T> T metadata(String name) {
            return null;
        }
    }

    /**
     * Message identity key string constant
     */
    String Id = "id";

    /**
     * Request duration message key constant.
     */
    String RequestDuration = "duration";

    /**
     * ReplyStatus message status field key constant
     */
    String ReplyStatus = "status";

    /**
     * ErrorCode field key error code constant
     */
    String ErrorCode = "code";
    /**
     * Error code values are negative.
     */
    int InvalidJson = -1;
    int MissingReqParam = -2;
    int InvalidParam = -3;

    /**
     * Reply error message key constant
     */
    String ReplyMessage = "message";


    /**
     * EmptyMessage does not override equals, and isEmpty() is true for both, so Shutdown can be
     * told from Empty only by identity.
     */
    Message Shutdown = new EmptyMessage() {
        @Override
        public String toString() {
            return "Shutdown";
        }
    };
    Message Empty = new EmptyMessage() {
        @Override
        public String toString() {
            return "Empty";
        }
    };


}
