/*
 * Turns each incoming message into a ManageMessage that carries the decoded map and the original
 * metadata, and passes it on through put. A message that does not decode to a map is logged and
 * answered with a bad-request message instead.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.ManageMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Exceptions;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageModule extends TransformerModule<Message, Message> {
  private static final Logger logger = LoggerFactory.getLogger(ManageModule.class);

  /**
   * Sink-less variant.
   */
  public ManageModule(Settings config, Source<Message> source) {
    super(config, source);
  }

  public ManageModule(Settings config, Source<Message> source, Sink<Message> sink) {
    super(config, source, sink);
  }

  @Override
  protected void consume(Message msg) throws InterruptedException {
    try {
      put(new ManageMessage(decode(msg), msg.metadata()));
    } catch (IOException | ClassCastException e) {
      logger.warn("Unable to decode {} - exception: {}", msg, Exceptions.details(e));
      put(badRequestMessage("Unable to decode the request: " + e.getMessage(), msg));
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> decode(Message msg) throws IOException {
    // The cast to the raw Map type is checked at run time, so a non-map body throws
    // ClassCastException here; the key and value types are not checked.
    return (Map<String, Object>) msg.decode();
  }
}
