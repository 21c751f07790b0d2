package com.lanretro.lib.util;

import com.lanretro.lib.msg.Message;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows to create a byte array key from any object, ideally
 * to be used as key in a map
 * 
 * std API have the following issues:
 * - type erasure (Object arrays) makes Arrays.hashcode(...) fairly useless
 * - strings are horribly slow to build (or require a library such as Google Guava)
 * 
 * This class hides all the nastiness of having to encodes all objects in a way 
 * that generate the same byte[] when primites values are encoded: ints, longs,
 * booleans, Integers, Longs, etc. Now Strings with the letters "42" have no chance
 * of generating the same value as Integer with the value 42
 */
public class BinaryKeyBuilder {    
    private final static Logger logger = LoggerFactory.getLogger(BinaryKeyBuilder.class);
    private final static Set<String> unhandledClasses = new CopyOnWriteArraySet<String>();

    /**
     * Every added value starts with a divider and then a type tag, so the string "42" and the
     * integer 42 feed different bytes to the hash.
     */
    private final static byte TYPE_DIVIDER = (byte)0xAA; // b10101010
    private final static byte TYPE_UNKNOWN = (byte)0x55; // b01010101 
    private final static byte TYPE_NULL = (byte)0xFF; // b11111111 
    private final static byte TYPE_BOOLEAN_FALSE = 0;
    private final static byte TYPE_BOOLEAN_TRUE = 1;
    private final static byte TYPE_CHARACTER = 2;
    private final static byte TYPE_DOUBLE = 3;
    private final static byte TYPE_NUMBER = 4;
    private final static byte TYPE_STRING = 5;
    
    private final static String HASH_ALGORITHM = "SHA-256";    
    private final MessageDigest md;
    
    public BinaryKeyBuilder() {
        try {
            // SHA-256 must be present on every Java platform. A failure to obtain it is wrapped in
            // an unchecked exception.
            this.md = MessageDigest.getInstance(HASH_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new BinaryKeyBuilderException("Failed to create message digest for algorithm " + HASH_ALGORITHM, e);
        }
    }
    
    private static byte[] longToBytes(long v) {
        return ByteBuffer.allocate(Long.BYTES).putLong(v).array();
    }
    
    private static byte[] doubleToBytes(double v) {
        return ByteBuffer.allocate(Double.BYTES).putDouble(v).array();
    }

    private static byte[] charToBytes(char v) {
        return ByteBuffer.allocate(Character.BYTES).putChar(v).array();
    }
    
    private void _updateString(String s) {
        // The length prefix keeps ("ab","c") apart from ("a","bc"). It counts UTF-16 chars, not
        // the UTF-8 bytes that follow.
        byte[] size = ByteBuffer.allocate(Integer.BYTES).putInt(s.length()).array();
        this.md.update(size);
        this.md.update(s.getBytes(StandardCharsets.UTF_8));        
    }
    
    public BinaryKeyBuilder add(Object o) {
        // Uses short circuit to gain speed and define the order in the if...elese chain below!
        md.update(TYPE_DIVIDER);

        if (o == null) {
            md.update(TYPE_NULL);
        } else if (o instanceof String) {
            md.update(TYPE_STRING);
            _updateString((String)o);
        } else if (o instanceof Integer ) {
            md.update(TYPE_NUMBER);
            md.update(longToBytes((Integer)o));
        } else if (o instanceof Long) {
            md.update(TYPE_NUMBER);
            md.update(longToBytes((Long)o));
        } else if (o instanceof Double) {
            md.update(TYPE_DOUBLE);
            md.update(doubleToBytes((Double)o));
        } else if (o instanceof Character) {
            md.update(TYPE_CHARACTER);
            md.update(charToBytes((Character)o));
        } else if (o instanceof Boolean) {
            md.update( ((Boolean)o) ? TYPE_BOOLEAN_TRUE : TYPE_BOOLEAN_FALSE );
        } else {
            // The set holds each class name once, so the warning is logged only the first time a
            // class is seen.
            if (unhandledClasses.add(o.getClass().getName())) {
                logger.warn("Unhandled class {} during key creation - falling back to (potential flawed) toString encoding", o.getClass().getName());
            }
            // Values of this kind are keyed by toString, so two objects with equal text give equal
            // keys.
            md.update(TYPE_UNKNOWN);
            _updateString(o.toString());
        }
                
        return this;
    }
    
    public BinaryKeyBuilder add(Map<String,Object> m, List<String> keys) {
        // A null map adds a single TYPE_NULL byte with no divider, unlike a null value. Otherwise
        // each key's value is added in key order.
        if (m == null) {
            md.update(TYPE_NULL);            
        } else {
            for(String key : keys) {
                add(Maps.getNestedLenient(m, key));
            }
        }

        return this;
    }

    public BinaryKeyBuilder add(Map<String,Object> m, String... keys) {
        if (m == null) {
            md.update(TYPE_NULL);            
        } else {
            for(String key : keys) {
                add(Maps.getNestedLenient(m, key));
            }
        }

        return this;
    }

    public BinaryKeyBuilder add(Message m, List<String> keys) {
        if (m == null) {
            md.update(TYPE_NULL);            
        } else {
            for(String key : keys) {
                add(m.getNested(key));
            }
        }

        return this;
    }

    public BinaryKeyBuilder add(Message m, String... keys) {
        if (m == null) {
            md.update(TYPE_NULL);            
        } else {
            for(String key : keys) {
                add(m.getNested(key));
            }
        }

        return this;
    }

    /**
     * digest() resets the digest, so the builder starts a fresh key after key() or keyBytes(). The
     * builder holds one MessageDigest, so one instance must not be used from several threads at
     * once.
     */
    public BinaryKey key() {
        return new BinaryKey(this.md.digest());
    }
    public byte[] keyBytes() {
        return this.md.digest();
    }
}
