/*
 * A plain-text message that keeps its content as UTF-8 bytes in the DataMessage base. decode and
 * toString turn the bytes back into a String with the same charset, and withMeta attaches metadata
 * through an anonymous subclass.
 */
package com.lanretro.lib.msg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class TextMessage extends DataMessage
{

  public TextMessage(String text)
  {
    this(text.getBytes(StandardCharsets.UTF_8));
  }

  public TextMessage(byte[] bytes)
  {
    super(bytes);
  }

  public String contentType()
  {
    return ContentType;
  }

  public static Message withMeta(byte[] bytes, Map<String,Object> meta)
  {
    return new TextMessage(bytes) {
      public final Map<String,Object> metadata() {
        return meta;
      }
    };
  }

  public static Message withMeta(String s, Map<String,Object> meta)
  {
    return TextMessage.withMeta(s.getBytes(StandardCharsets.UTF_8), meta);
  }

  public Object decode() throws IOException {
    return this.toString();
  }

  public String toString()
  {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public final static String ContentType = "text/plain";
}
