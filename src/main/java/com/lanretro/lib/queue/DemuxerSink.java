package com.lanretro.lib.queue;

import java.util.List;

/**
 * Sends each message to the first guarded sink whose guard accepts it; a message no guard accepts
 * is dropped. Control messages go to every sink.
 */
public class DemuxerSink<T> extends MulticastSink<T> {

    public DemuxerSink(List<GuardedSink<T>> sinks) {
        super(sinks);
    }

    @Override
    protected boolean delivered(T msg) {
        return !Sink.isControl(msg);
    }
}
