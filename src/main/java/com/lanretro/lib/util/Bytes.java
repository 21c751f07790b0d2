/*
 * Static helpers that convert between bytes and hex text, parse UUID strings into 16 bytes, and
 * read or write big-endian integers in byte arrays. Hex output uses the lower-case digits table;
 * the parsing helpers accept hex digits in either case.
 */
package com.lanretro.lib.util;

import java.nio.charset.CharacterCodingException;

public final class Bytes {
	private static final byte[] digits = { '0' , '1' , '2' , '3' , '4' , '5' , 
            '6' , '7' , '8' , '9' , 'a' , 'b' , 'c' , 'd' , 'e' , 'f' };

    private static final byte[] values = new byte[128];

    static {
        for (int i = 0; i < values.length; i++) {
            if (i >= '0' && i <= '9') {
                values[i] = (byte) (i - '0');
            } else if (i >= 'A' && i <= 'F') {
                values[i] = (byte) (10 + (i - 'A'));
            } else if (i >= 'a' && i <= 'f') {
                values[i] = (byte) (10 + (i - 'a'));
            }
            else {
                values[i] = -1;
            }
        }
    }

    public static final byte[] toHex(byte[] buf) {
        int len = buf.length;
        byte[] a = new byte[len*2];
        for (int i = 0, j = 0; i < len; i++) {
            // The mask after the shift removes sign extension, so the byte -1 (0xff) becomes "ff"
            // instead of a negative table index.
            a[j++] = digits[(buf[i] >> 4) & 0xf]; 
            a[j++] = digits[buf[i] & 0xf]; 
        }
        return a;
    }

    public static final byte[] toHex(byte[] buf, int offset, int len) {
        byte[] a = new byte[len*2];
        // Converts only buf[offset] through buf[offset+len-1]; the result always has len*2 bytes.
        for (int i = offset, j=0; i < offset+len; i++) {
            a[j++] = digits[(buf[i] >> 4) & 0xf]; 
            a[j++] = digits[buf[i] & 0xf]; 
        }
        return a;
    }

    public static final String toHexString(byte[] buf) {
        try {
            return Strings.decode(toHex(buf));
        } catch (CharacterCodingException e) {
            throw new RuntimeException("", e);
        }
    }

    public static final String toHexString(byte[] buf, int offset, int len) {
        return new String(toHex(buf, offset, len));
    }

    public static final byte[] fromHexString(String hexString) throws NumberFormatException {
        // An odd-length string gets a leading zero, so "abc" is parsed as "0abc", giving the bytes
        // 0x0a and 0xbc.
        if (hexString.length() % 2 != 0)
            hexString = '0' + hexString;

        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i<bytes.length; i++)
        {
            bytes[i] =(byte) (Character.digit(hexString.charAt(i*2), 16) << 4);
            bytes[i] += (byte) Character.digit(hexString.charAt((i*2)+1), 16);
        }
        return bytes;
    }    


    public final static byte[] uuidToBytes(String uuid) throws NumberFormatException{
        char[] chars = uuid.toCharArray();
        byte[] bytes = new byte[16];
        int ch1, ch2;

        // Non-hex characters such as dashes are skipped, and each pair of hex digits fills one
        // byte, so "12-34" gives 0x12, 0x34. Parsing stops after 16 bytes, and fewer than 32
        // digits leave the remaining bytes zero.
        for (int i =0, j=0; i<chars.length && j<bytes.length; i++) {
            if ((ch1 = charToInt(chars[i])) < 0)
                continue;

            for (i++; i<chars.length && j<bytes.length; i++) {
                if ((ch2 = charToInt(chars[i])) < 0)
                    continue;

                bytes[j++] = (byte)((ch1<<4) | ch2);
                break;
            }
        }

        return bytes;
    }

    /**
     * Returns the value of a hex digit in either case, or -1 for any other character.
     */
    public static final int charToInt(int ch) {
        if (ch >= '0' && ch <= '9')
            return (ch - '0');
        if (ch >= 'A' && ch <= 'F')
            return (10 + (ch - 'A'));
        if (ch >= 'a' && ch <= 'f')
            return (10 + (ch - 'a'));

        return -1;
    }

    public final static int getIntB(byte[] buf, int bi) {
        return makeInt(buf[bi], buf[bi+1], buf[bi+2], buf[bi+3]);
    }

    public final static void getBytesB(int n, byte[] buf, int offset) { 
        // Writes n big-endian, so 0x12345678 becomes 0x12, 0x34, 0x56, 0x78 from offset onward;
        // getIntB reads it back.
        buf[offset  ] = (byte)(n>>24);
        buf[offset+1] = (byte)(n>>16);
        buf[offset+2] = (byte)(n>>8);
        buf[offset+3] = (byte)(n);
    }

    public final static int makeInt(byte b3, byte b2, byte b1, byte b0) {
        // The lower three bytes are masked so negative bytes do not spread ones into higher bits;
        // b3 needs no mask because shifting by 24 pushes its sign bits out.
        return  b3 << 24 |
            (b2 & 0xff) << 16 |
            (b1 & 0xff) << 8 |
            b0 & 0xff;
    }

    public static byte[] putLongNum(long num, byte[] buf, int offset, int len) {
        // Fills from the last position backward, so the value lands big-endian in
        // buf[offset..offset+len-1]; 0x0102 with len 3 gives 00 01 02, and higher bytes that do
        // not fit are dropped.
        for (int i = len; i > 0; i--) {
            buf[offset + i - 1] = (byte)num;
            num = num >>> 8;
        }
        return buf;
    }

    public static byte[] putIntNum(int num, byte[] buf, int offset, int len) {
        for (int i = len; i > 0; i--) {
            buf[offset + i - 1] = (byte)num;
            num = num >>> 8;
        }
        return buf;
    }
}
