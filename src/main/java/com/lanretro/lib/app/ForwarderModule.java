/*
 * Consumer base class that dispatches each message to one of four forward overloads by its shape.
 * Batches are forwarded and then checkpointed, which acknowledges them; lists are forwarded as a
 * whole; any other message is decoded, then forwarded as a single map or as a collection of maps
 * with its metadata. Subclasses supply the forwarding and may override checkpoint.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ForwarderModule extends ConsumerModule<Message> {
  private static final Logger logger = LoggerFactory.getLogger(ForwarderModule.class);

  protected ForwarderModule(Settings config, Source<Message> source) {
    super(config, source);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void consume(Message msg) throws InterruptedException {
    // The batch is acknowledged only after forward returns; if forward throws, checkpoint is
    // skipped and the batch stays unacknowledged.
    if (msg instanceof MessageBatch) {
      forward((MessageBatch) msg);
      checkpoint((MessageBatch) msg);

    } else if (msg instanceof MessageList) {
      forward((MessageList) msg);

    } else {
      try {
        Object data = msg.decode();
        // The collection's elements are not checked, so a non-map element surfaces only inside the
        // subclass.
        if (data instanceof Map) {
          forward((Map<String, Object>) data, msg.metadata());
        } else if (data instanceof Collection) {
          forward((Collection<Map<String, Object>>) data, msg.metadata());
        } else {
          logger.warn("Invalid message class: {}", data.getClass().getName());
        }
      } catch (IOException e) {
        logger.warn("Unable to decode message", e);
      }
    }
  }

  protected void checkpoint(MessageBatch msg) {
    msg.ack();
    if (logger.isDebugEnabled()) {
      logger.debug("saved checkpoint: {}", msg);
    }
  }

  protected abstract void forward(MessageBatch msg) throws InterruptedException;

  protected abstract void forward(MessageList msgs) throws InterruptedException;

  protected abstract void forward(Map<String, Object> data, Map<String, Object> metadata) throws InterruptedException;

  protected abstract void forward(Collection<Map<String, Object>> data, Map<String, Object> metadata)
      throws InterruptedException;
}
