/*
 * Base for transformer modules that rewrite message data through subclass translate methods and
 * forward the result downstream. consume dispatches on the message kind: batches translate
 * themselves, lists are translated as one collection of maps, and other messages are decoded into
 * a map or collection first. Rebuilt messages keep their original metadata. When the translate
 * setting is zero, the message is empty, or translation fails with anything other than
 * interruption, the original message is forwarded unchanged.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TranslatorModule extends TransformerModule<Message, Message> {
    private static final Logger logger = LoggerFactory.getLogger(TranslatorModule.class);

    private final boolean enabled;

    /**
     * Mode read from the translate setting; any value above TranslateNone enables translation, and
     * the assertions bound it to 0 through 3 when assertions are on.
     */
    protected final int translate;

    protected static final int TranslateNone = 0;

    public TranslatorModule(Settings config, Source<Message> source, Sink<Message> sink) {
        super(config, source, sink);

        this.translate = config.get("translate", TranslateNone);
        this.enabled = translate > 0;

        assert translate >= 0;
        assert translate <= 3;
    }

    /**
     * Translates a single record; used for plain messages whose decoded data is a map.
     */
    protected abstract Map<String, Object> translate(Map<String, Object> data);

    /**
     * Translates records together; for message lists the result must keep the input's size,
     * because entries are paired with input metadata by position.
     */
    protected abstract Collection<Map<String, Object>> translate(Collection<Map<String, Object>> data);

    @Override
    protected void consume(Message msg) throws InterruptedException {
        if (enabled && !msg.isEmpty()) {
            try {
                if (msg instanceof MessageBatch) {
                    put(translate((MessageBatch) msg));
                } else if (msg instanceof MessageList) {
                    put(translate((MessageList) msg));
                } else {
                    put(translate(msg));
                }
                // The return skips the fallback put below, so a translated message is not followed
                // by its original.
                return;
            } catch (InterruptedException ex) {
                throw ex;
            } catch (Exception e) {
                logger.warn("Unexpected failure", e);
            }
        }

        put(msg);
    }

    private Message translate(MessageBatch msg) {
        return msg.translate(this::translate);
    }

    private Message translate(MessageList msg) {
        final Collection<Map<String, Object>> translated = translate(collect(msg));
        // A size mismatch can't be paired back to metadata by position, so, for example, 3 inputs
        // with 2 results forward the original list.
        if (msg.size() == translated.size()) {
            return toMessageList(msg, translated);
        } else {
            logger.warn("Invalid translated data size: {}, expected: {}", translated.size(), msg.size());
            return msg;
        }
    }

    private Message translate(Message msg) {
        try {
            final Object data = msg.decode();

            if (data instanceof Map) {
                //noinspection unchecked
                return translate((Map<String, Object>) data, msg.metadata());
            } else if (data instanceof Collection) {
                //noinspection unchecked
                return translate((Collection<Map<String, Object>>) data, msg.metadata());
            } else {
                logger.warn("Invalid message class: {}", data.getClass().getName());
            }
        } catch (IOException e) {
            logger.warn("Unable to decode the message", e);
        }
        // Reached when decoding fails or yields neither a map nor a collection.
        return msg;
    }

    private Message translate(Collection<Map<String, Object>> list, Map<String, Object> meta) {
        return SimpleMessage.message(translate(list), meta);
    }

    private Message translate(Map<String, Object> data, Map<String, Object> meta) {
        return SimpleMessage.message(translate(data), meta);
    }

    private static Collection<Map<String, Object>> collect(MessageList messages) {
        final List<Map<String, Object>> list = new ArrayList<>(messages.size());

        for (Message msg : messages) {
            list.add(msg.toMap());
        }

        return list;
    }

    private static MessageList toMessageList(MessageList messages, Collection<Map<String, Object>> translated) {
        final Iterator<Message> it = messages.iterator();

        // The iterator advances once per translated entry, so the i-th result gets the i-th
        // original message's metadata; the size check in translate(MessageList) keeps it from
        // running past the end.
        final Collection<Message> list = translated.stream().map(data -> SimpleMessage.message(data, it.next().metadata())).collect(Collectors.toList());

        return new MessageList(list);
    }
}
