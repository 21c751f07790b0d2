package com.lanretro.lib.queue;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

/**
 * Prints each message on a line of its own, to a stream or to a file in UTF-8.
 */
public class PrintSink<T> implements Sink<T> {
    private final PrintStream out;

    public PrintSink(PrintStream out) {
        this.out = out;
    }

    public PrintSink(String fileName) throws FileNotFoundException, UnsupportedEncodingException {
        this(new PrintStream(fileName, "UTF-8"));
    }

    @Override
    public void put(T msg) {
        if (!Sink.isControl(msg)) {
            out.println(msg);
            out.flush();
        }
    }

    @Override
    public boolean offer(T msg, long timeout, TimeUnit unit) {
        put(msg);
        return true;
    }

    @Override
    public boolean offer(T msg) {
        put(msg);
        return true;
    }

    /**
     * Closes a file; System.out and System.err stay open.
     */
    @Override
    public void close() {
        if (out != System.out && out != System.err) {
            out.close();
        }
    }
}
