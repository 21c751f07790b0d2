package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * MessageBatch contains a raw Collection of Map&lt;String, Object&gt;, encapsulating multiple individual messages.
 */
public class MessageBatch implements Message, Iterable<Map<String, Object>> {
    /**
     * A single counter shared by every batch in the process.
     */
    private static final AtomicInteger batchSeqNum = new AtomicInteger();

    // Positive sequence number, wrapping back to 1 on overflow
    private final int seqNum = batchSeqNum.getAndUpdate(operand -> {
        // getAndUpdate hands out the value before the update, so the first batch gets 0. When the
        // counter is at Integer.MAX_VALUE, adding 1 overflows to a negative value, so 1 is stored
        // instead.
        final int n = operand + 1;
        return n > 0 ? n : 1;
    });

    private Collection<Map<String, Object>> col;

    /**
     * Replaces this batch's collection and returns the same object. size(), iteration and encode()
     * see the translated collection afterwards.
     */
    public MessageBatch translate(Function<Collection<Map<String, Object>>, Collection<Map<String, Object>>> translator) {
        col = translator.apply(col);
        return this;
    }

    /**
     * <p>Constructor for MessageBatch.
     *
     * @param col a {@link java.util.Collection} object.
     */
    public MessageBatch(Collection<Map<String, Object>> col) {
        this.col = col;
    }

    /**
     * Does nothing here. Subclasses with a real source override it.
     */
    public void ack() {
    }

    private static final AcknowledgementFunction NO_OP_ACK = () -> {
    };


    /**
     * Returns the acknowledgement function of this batch.
     *
     * @return the acknowledgement function
     */
    public AcknowledgementFunction ackFn() {
        // Every batch shares the same no-op function unless ackFn() is overridden.
        return NO_OP_ACK;
    }

    /**
     * Deferred acknowledgement object containing an acknowledgement function for the message and a size for updating
     * metrics.
     */
    public static final class DeferredAcknowledgement {

        private final int size;
        private final AcknowledgementFunction acknowledgementFunction;

        private DeferredAcknowledgement(int size, AcknowledgementFunction acknowledgementFunction) {
            this.size = size;
            this.acknowledgementFunction = Objects.requireNonNull(acknowledgementFunction, "acknowledgementFunction");
        }

        /**
         * @return the number of acknowledged items
         */
        public int size() {
            return size;
        }

        public void ack() {
            acknowledgementFunction.ack();
        }
    }

    /**
     * The interface Acknowledgement function.
     */
    @FunctionalInterface
    public interface AcknowledgementFunction {
        void ack();
    }

    /**
     * Creates a deferred acknowledgement for the current batch.
     *
     * @return the deferred acknowledgement
     */
    public final DeferredAcknowledgement deferredAcknowledgement() {
        // The size is captured now. A later translate() does not change it.
        return new DeferredAcknowledgement(col.size(), ackFn());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return col.isEmpty();
    }

    /**
     * Returns size of the collection.
     *
     * @return int
     */
    public int size() {
        return col.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] encode() {
        return Json.toBytes(col);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Map<String, Object>> decode() {
        // Returns the live collection, not a copy.
        return col;
    }

    /**
     * Metadata map.
     *
     * @return the metadata map
     */
    @Override public Map<String, Object> metadata() {
        // An empty map rather than null, yet metadata(name) always returns null.
        return Collections.emptyMap();
    }

    @Override
    public <T> T metadata(String name) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<Map<String, Object>> iterator() {
        return col.iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forEach(Consumer<? super Map<String, Object>> action) {
        col.forEach(action);
    }

    @Override
    public String toString() {
        return "MessageBatch#" + seqNum;
    }
}
