/*
 * Writes Java values as MessagePack bytes into a ByteBuffer the caller supplies, and reads them
 * back. encodeObject picks a writer by runtime type and recurses into map values and collection
 * elements. decode reads one type byte, then recurses for arrays and maps. Both advance the
 * buffer's position, so several values can be written or read one after another. Multi-byte fields
 * use the buffer's byte order.
 */
package com.lanretro.lib.util;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MessagePack
{
    /**
     * Returns the same buffer so calls can be chained; a buffer too small for the output makes
     * ByteBuffer.put throw BufferOverflowException.
     */
    public static ByteBuffer encode(Object obj, ByteBuffer bb) throws CharacterCodingException
    {
        return encodeObject(obj, bb);
    }

    public static ByteBuffer encodeObject(Object obj, ByteBuffer bb) throws CharacterCodingException
    {
        if (obj == null)
            return bb.put((byte) 0xc0);

        // Map keys must be Strings, since encodeMap writes every key with encodeString.
        if (obj instanceof Map)
            return encodeMap((Map<String, Object>) obj, bb);


        if (obj instanceof String)
            return encodeString((String) obj, bb);

        if (obj instanceof Number)
            return encodeNumber((Number) obj, bb);

        if (obj instanceof Boolean)
            return (Boolean) obj ? bb.put((byte) 0xc3) : bb.put((byte) 0xc2);

        // byte[] is tested before the general array check, so it becomes binary while other arrays
        // throw; any type left unmatched, such as a Character, is written as its toString text.
        if (obj instanceof byte[])
            return encodeBinary((byte[]) obj, bb);


        if (obj instanceof Collection)
            return encodeCollection((Collection<Object>) obj, bb);

        if (obj.getClass().isArray())
            throw new UnsupportedOperationException("Array is not supported");

        return encodeString(obj.toString(), bb);
    }

    public static ByteBuffer encodeCollection(Collection<Object> value, ByteBuffer bb) throws CharacterCodingException
    {
        int size = value.size();
        // Up to 15 elements fit in the header byte itself, e.g. 3 gives 0x93; counts below 65536
        // take 0xdc plus 16 bits, larger ones 0xdd plus 32 bits.
        if (size <= 0x0F)
            bb.put((byte) (0x90 | size));
        else if (size < 65536)
            bb.put((byte) 0xdc).putShort((short) size);
        else
            bb.put((byte) 0xdd).putInt(size);

        for (Object obj : value)
            encodeObject(obj, bb);


        return bb;
    }

    public static ByteBuffer encodeBinary(byte[] value, ByteBuffer bb) throws CharacterCodingException
    {
        int size = value.length;
        // A 200-byte array is written as 0xc4 0xc8 followed by the bytes.
        if (size < 256)
            bb.put((byte) 0xc4).put((byte) size);
        else if (size < 65536)
            bb.put((byte) 0xc5).putShort((short) size);
        else
            bb.put((byte) 0xc6).putInt(size);

        return bb.put(value);
    }

    public static ByteBuffer encodeNumber(Number value, ByteBuffer bb)
    {
        // Each boxed type always gets its fixed-width signed form, so Integer 1 takes five bytes
        // (0xd2 plus four) and decodes back as an Integer.
        if (value instanceof Double)
            bb.put((byte) 0xcb).putDouble((Double) value);

        else if (value instanceof Float)
            bb.put((byte) 0xca).putFloat((Float) value);

        else if (value instanceof Long)
            bb.put((byte) 0xd3).putLong((Long) value);

        else if (value instanceof Integer)
            bb.put((byte) 0xd2).putInt((Integer) value);

        else if (value instanceof Short)
            bb.put((byte) 0xd1).putShort((Short) value);

        else if (value instanceof Byte)
            bb.put((byte) 0xd0).put((Byte) value);

        // Any other number, such as a BigDecimal or an AtomicLong, is written as its text.
        else
            encodeString(value.toString(), bb);

        return bb;
    }

    public static ByteBuffer encodeMap(Map<String, Object> map, ByteBuffer bb) throws CharacterCodingException
    {
        int size = map.size();
        if (size <= 0x0F)
            bb.put((byte) (0x80 | map.size()));
        else if (size < 65536)
            bb.put((byte) 0xde).putShort((short) size);
        else
            bb.put((byte) 0xdf).putInt(size);

        // The key is written first and encodeString returns the buffer, so the value lands right
        // after its key.
        for (Map.Entry<String, Object> e : map.entrySet())
            encodeObject(e.getValue(), encodeString(e.getKey(), bb));


        return bb;
    }

    public static ByteBuffer encodeString(String str, ByteBuffer bb)
    {
        // the length prefix counts encoded bytes, not characters
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        int size = bytes.length;
        // Up to 15 bytes fit in the header byte, e.g. a 6-byte text gives 0xa6; 16 to 255 bytes
        // take 0xd9 plus one length byte.
        if (size <= 0x0F)
            bb.put((byte) (0xa0 | size));
        else if (size < 256)
            bb.put((byte) 0xd9).put((byte) size);
        else if (size < 65536)
            bb.put((byte) 0xda).putShort((short) size);
        else
            bb.put((byte) 0xdb).putInt(size);

        return bb.put(bytes);
    }

    public static Object decode(byte[] value) throws CharacterCodingException
    {
        return value == null ? null : decode(ByteBuffer.wrap(value));
    }

    public static Object decode(ByteBuffer bb) throws CharacterCodingException
    {
        // An empty buffer gives null, the same result as a nil byte.
        if ((bb == null) || !bb.hasRemaining())
            return null;

        // Masking to 0..255 lets the byte match the positive case constants.
        int c = bb.get() & 0xff;
        switch (c)
        {
            case 0xc0:
                return null;

            case 0xc2:
                return false;

            case 0xc3:
                return true;

            case 0xca:
                return bb.getFloat();

            case 0xcb:
                return bb.getDouble();

            // Unsigned forms are widened: 0xcc and 0xcd give an Integer, 0xce a Long because
            // values up to 4294967295 overflow int.
            case 0xcc:
                return Byte.toUnsignedInt(bb.get());

            case 0xcd:
                return Short.toUnsignedInt(bb.getShort());

            case 0xce:
                return Integer.toUnsignedLong(bb.getInt());

            case 0xcf:
                return bb.getLong();

            case 0xd0:
                return bb.get();

            case 0xd1:
                return bb.getShort();

            case 0xd2:
                return bb.getInt();

            case 0xd3:
                return bb.getLong();

            case 0xd9:
                return string(bb, Byte.toUnsignedInt(bb.get()));

            case 0xda:
                return string(bb, Short.toUnsignedInt(bb.getShort()));

            case 0xdb:
            {
                return string(bb, bb.getInt());
            }
            case 0xdc:
                return array(bb, Short.toUnsignedInt(bb.getShort()));

            case 0xdd:
                return array(bb, bb.getInt());

            case 0xc4:
                return binary(bb, Byte.toUnsignedInt(bb.get()));

            case 0xc5:
                return binary(bb, Short.toUnsignedInt(bb.getShort()));

            case 0xc6:
                return binary(bb, bb.getInt());

            case 0xde:
                return map(bb, Short.toUnsignedInt(bb.getShort()));

            case 0xdf:
                return map(bb, bb.getInt());
        }
        // Codes 0x00 to 0x7f are the value itself, e.g. 0x2a gives 42.
        if ((c & 0x80) == 0)
            return c;

        // Codes 0xe0 to 0xff are sign-extended, so 0xff gives -1 and 0xe0 gives -32.
        if ((c & 0xe0) == 0xe0)
            return (int) (byte) c;

        // The decoder accepts lengths up to 31 here, though encodeString writes this form only up
        // to 15.
        if ((c & 0xe0) == 0xa0)
            return string(bb, c & 31);

        if ((c & 0xf0) == 0x90)
            return array(bb, c & 0xf);

        if ((c & 0xf0) == 0x80)
            return map(bb, c & 0xf);

        // Codes matching no case, such as 0xc1 or the extension types 0xc7 to 0xc9 and 0xd4 to
        // 0xd8, end here; the message shows the signed byte, so 0xc1 appears as -63.
        throw new IllegalArgumentException("Invalid type code: " + Byte.toString((byte) c));
    }

    private static Map<String, Object> map(ByteBuffer bb, int length) throws CharacterCodingException
    {
        // Each entry takes at least one byte, so a count above the remaining bytes fails before
        // any allocation.
        Map<String, Object> map = new LinkedHashMap<>(checkLength(bb, length));
        for (int i = 0; i < length; i++)
            map.put(String.valueOf(decode(bb)), decode(bb));

        return map;
    }

    private static Object[] array(ByteBuffer bb, int length) throws CharacterCodingException
    {
        Object[] a = new Object[checkLength(bb, length)];
        for (int i = 0; i < a.length; i++)
        {
            a[i] = decode(bb);
        }

        return a;
    }

    private static byte[] binary(ByteBuffer bb, int length)
    {
        byte[] array = new byte[checkLength(bb, length)];
        bb.get(array);
        return array;
    }

    private static int checkLength(ByteBuffer bb, int length)
    {
        // A negative length comes from a 32-bit count above Integer.MAX_VALUE read as signed; it
        // fails the same way as a count too large.
        if (length < 0 || length > bb.remaining())
            throw new BufferUnderflowException();
        return length;
    }

    private static String string(ByteBuffer bb, int length)
    {
        checkLength(bb, length);
        try
        {
            // The text is read straight from the backing array, so the buffer must be
            // array-backed; the finally block moves past the bytes even if building the String
            // throws.
            return new String(bb.array(), bb.position(), length, StandardCharsets.UTF_8);
        }
        finally
        {
            bb.position(bb.position() + length);
        }
    }
}
