/*
 * Base for modules that consume messages of one type and send results of another type to a
 * downstream sink. Subclasses call offer or put to send. Each send the sink accepts increments the
 * produced counter, which init registers with the module's stats. When an x-headers map is
 * configured, each outgoing message is wrapped so that its metadata also carries copies of
 * selected message fields. On termination a shutdown message is sent to the sink, and then the
 * parent's termination runs.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.Counter;
import com.lanretro.lib.stats.IntegerCounter;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class TransformerModule<S extends Message, T extends Message> extends ConsumerModule<S> implements Module.Transformer {

    /**
     * Config key for a map from metadata key to message field name; each outgoing message's field
     * value is copied into its metadata under that key.
     */
    final static String XtraHeaders = "x-headers";

    private final Map<String, String> headers;

    private final Sink<Message> sink;

    private final Counter produced = new IntegerCounter("produced");

    /**
     * Without a sink, output goes to the null sink, so sends succeed even with no downstream
     * module.
     */
    protected TransformerModule(Settings config, Source<S> source) {
        this(config, source, Sink.nullSink());
    }

    /**
     * The raw cast lets the T-typed sink be stored as a Message sink; a null sink falls back to
     * the null sink, so the send methods need no null check.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected TransformerModule(Settings config, Source<S> source, Sink<T> sink) {
        super(config, source);

        // noinspection rawtypes, unchecked
        this.sink = sink != null ? ((Sink) sink) : Sink.nullSink();

        this.headers = config.get(XtraHeaders);
    }

    @Override
    public void init() throws Exception {
        super.init();

        add(produced);
    }

    @Override
    protected void terminated() {
        // The shutdown message is sent before the parent's termination steps run.
        sendShutdownMessage(sink);
        super.terminated();
    }

    /**
     * A null message returns false without touching the sink; produced counts only messages the
     * sink accepted within the timeout.
     */
    public boolean offer(T msg, long timeout, TimeUnit unit) throws InterruptedException {
        if (msg != null && sink.offer(message(msg), timeout, unit)) {
            produced.inc();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null message returns false without touching the sink; a rejected offer is not counted.
     */
    public boolean offer(T msg) {
        if (msg != null && sink.offer(message(msg))) {
            produced.inc();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null messages are skipped silently; otherwise this blocks until the sink takes the message,
     * then counts it.
     */
    public void put(T msg) throws InterruptedException {
        if (msg != null) {
            sink.put(message(msg));

            produced.inc();
        }
    }

    /**
     * With no configured headers the message is forwarded as is; otherwise it is wrapped so that
     * only its metadata differs.
     */
    private Message message(Message msg) {
        if (!Maps.isEmpty(headers)) {
            return new ResponseMessage(msg, metadata(msg));
        } else {
            return msg;
        }
    }

    /**
     * Copies the original metadata and adds one entry per header. For example, headers {trace: id}
     * on a message whose id field is "42" yield metadata with trace = "42"; a missing field is
     * read with a null default.
     */
    private Map<String, Object> metadata(Message msg) {
        final Map<String, Object> meta = new HashMap<>(msg.metadata());

        for (Map.Entry<String, String> header : headers.entrySet()) {
            Maps.put(meta, header.getKey(), msg.getString(header.getValue(), null));
        }

        return meta;
    }

    /**
     * Delegates every read to the wrapped message except metadata, which comes from the map built
     * by metadata(Message), so payload, encoding and format stay those of the original.
     */
    private static final class ResponseMessage implements Message {
        private final Message msg;

        private final Map<String, Object> meta;

        ResponseMessage(Message msg, Map<String, Object> meta) {
            this.msg = msg;
            this.meta = meta;
        }

        @Override
        public final boolean isEmpty() {
            return msg.isEmpty();
        }

        @Override
        public final Map<String, Object> toMap() {
            return msg.toMap();
        }

        @Override
        public final boolean contains(String name) {
            return msg.contains(name);
        }

        @Override
        public final <T> T get(String name) {
            return msg.get(name);
        }

        @Override
        public final <T> T get(String name, T value) {
            return msg.get(name, value);
        }

        @Override
        public final String getString(String name) {
            return msg.getString(name);
        }

        @Override
        public final String getString(String name, String value) {
            return msg.getString(name, value);
        }

        @Override
        public final byte[] encode() {
            return msg.encode();
        }

        @Override
        public final Object decode() throws IOException {
            return msg.decode();
        }

        @Override
        public final Map<String, Object> metadata() {
            return meta;
        }

        @SuppressWarnings("unchecked")
        @Override
        public final <M> M metadata(String name) {
            return (M) meta.get(name);
        }

        @Override
        public final String format() {
            return msg.format();
        }

        @Override
        public final String toString() {
            return msg.toString();
        }
    }
}
