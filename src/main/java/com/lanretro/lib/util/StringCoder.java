package com.lanretro.lib.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Output is the hex form of the 4-byte UTF-8 length of the text followed by raw deflate data with
 * no zlib header. The shared Deflater and Inflater allow only one call at a time per instance.
 */
public class StringCoder
{
    private final Deflater compresser = new Deflater(Deflater.DEFAULT_COMPRESSION, true);

    private final Inflater decompresser = new Inflater(true);

    public StringCoder()
    {
    }

    public String encode(String message)
    {
        byte[] input = message.getBytes(StandardCharsets.UTF_8);
        byte[] buf = new byte[input.length * 2 + 4];

        compresser.reset();
        compresser.setInput(input);
        compresser.finish();
        int l = compresser.deflate(buf, 4, buf.length - 4);
        // A very short text can deflate to more than the buffer holds, so it grows until done.
        while (!compresser.finished())
        {
            buf = Arrays.copyOf(buf, buf.length * 2);
            l += compresser.deflate(buf, 4 + l, buf.length - 4 - l);
        }

        Bytes.getBytesB(input.length, buf, 0);
        return Bytes.toHexString(buf, 0, l + 4);
    }

    public String decode(String message) throws DataFormatException
    {
        byte[] buf = Bytes.fromHexString(message);
        int limit = Bytes.getIntB(buf, 0);
        // A negative header is rejected here, before it can size the chunk buffer.
        if (limit < 0)
            throw new DataFormatException("invalid length: " + limit);

        decompresser.reset();
        decompresser.setInput(buf, 4, (buf.length - 4));

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(limit, 8192)];
        // Stops at limit bytes, at the end of the stream, or when inflate makes no progress, as on
        // truncated input.
        while (output.size() < limit && !decompresser.finished())
        {
            int n = decompresser.inflate(chunk, 0, Math.min(chunk.length, limit - output.size()));
            if (n == 0)
                break;
            output.write(chunk, 0, n);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
