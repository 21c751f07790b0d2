/*
 * Runs a module on its own thread and turns failures on that thread into exits. start() creates a
 * thread with the configured stack size. Its run() records that thread in the shared volatile
 * field, calls the subclass loop run(Thread), and clears the field at the end. shutdown, isRunning
 * and join all act on that same field. An Exception in the loop starts an abnormal exit,
 * OutOfMemoryError halts the JVM with ENOMEM, and any other Error is logged before an abnormal
 * exit. Static helpers build reply messages whose metadata carries an HTTP-style status code.
 */
package com.lanretro.lib.app;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Maps;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RunnableModule extends SimpleModule implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(RunnableModule.class);

    /**
     * Metadata keys that metadata() carries into a reply when the request had them, so the reply
     * can be matched to its request and routed back.
     */
    private static final String CorrelationId = "correlation-id";
    private static final String ReplyTo = "reply-to";

    /**
     * Set by prepare() on the running thread and cleared in run()'s finally block; volatile so
     * that shutdown, isRunning and join called from other threads see the current value.
     */
    private volatile Thread thread;

    private final long stackSize;

    protected RunnableModule(final Settings config) {
        super(config);
        // The setting is in KiB and is stored in bytes, e.g. 256 becomes 262144; the default 0
        // lets the Thread constructor ignore the stack size argument.
        stackSize = config.get("stack_size", 0L) * 1024;
    }

    protected static Message okReplyMessage(final String text,
            final Map<String, Object> meta) {
        // The payload is a map {"message": text} and the metadata gets status 200.
        return message(Maps.create("message", text), meta, HTTP_OK);
    }

    protected static Message okReplyMessage(final String text,
            final Message msg) {
        return okReplyMessage(text, msg.metadata());
    }

    protected static Message okMessage(final Object data,
            final Map<String, Object> meta) {
        return message(data, meta, HTTP_OK);
    }

    protected static Message okMessage(final Object data, final Message msg) {
        return okMessage(data, msg.metadata());
    }

    protected static Message notFoundMessage(final String text,
            final Map<String, Object> meta) {
        return message(Maps.create("message", text), meta, HTTP_NOT_FOUND);
    }

    protected static Message notFoundMessage(final String text,
            final Message msg) {
        return notFoundMessage(text, msg.metadata());
    }

    protected static Message badRequestMessage(final String text,
            final Map<String, Object> meta) {
        return message(Maps.create("message", text), meta, HTTP_BAD_REQUEST);
    }

    protected static Message badRequestMessage(final String text,
            final Message msg) {
        return badRequestMessage(text, msg.metadata());
    }

    protected static Message serverErrorMessage(final String text,
            final Map<String, Object> meta) {
        return message(Maps.create("message", text), meta, HTTP_INTERNAL_ERROR);
    }

    protected static Message serverErrorMessage(final String text,
            final Message msg) {
        return serverErrorMessage(text, msg.metadata());
    }

    protected static Message message(final Map<String, Object> data,
            final Map<String, Object> meta, final int status) {
        // Overload for map payloads, which go through SimpleMessage.withMeta; the Object overload
        // below uses SimpleMessage.message instead.
        return SimpleMessage.withMeta(data, metadata(meta, status));
    }

    protected static Message message(final Object data,
            final Map<String, Object> meta, final int status) {
        return SimpleMessage.message(data, metadata(meta, status));
    }

    protected static Map<String, Object> metadata(final Map<String, Object> meta,
            final int status) {
        // When Maps.isEmpty reports no metadata, the result holds only the status entry.
        if (Maps.isEmpty(meta)) {
            return Maps.create("status", status);
        }
        // Works on a copy so the caller's map is left unchanged; any status already present is
        // overwritten.
        final Map<String, Object> m = new HashMap<>(meta);
        m.put("status", status);
        if (meta.containsKey(CorrelationId)) {
            Maps.put(m, CorrelationId, meta.get(CorrelationId));
            Maps.put(m, ReplyTo, meta.get(ReplyTo));
        }
        return m;
    }

    /**
     * Provides the stack size to use by the underlying thread.
     *
     * @return the stack size to use by the underlying thread
     */
    final long stackSize() {
        return stackSize;
    }

    @Override
    public void shutdown() {
        // The interrupt comes first so the loop in run(Thread) sees the flag and ends; it does
        // nothing when no thread is recorded.
        interrupt(thread);
        super.shutdown();
    }

    protected void started() {
        if (logger.isInfoEnabled()) {
            logger.info("{} thread is running", name);
        }
    }

    public void start() {
        if (logger.isDebugEnabled()) {
            logger.debug("Starting thread with name " + name);
        }
        // The new thread runs this module's run(), where prepare() records it as the module
        // thread.
        new Thread(null, this, name, stackSize()).start();
    }

    protected void stopped() {
        if (logger.isInfoEnabled()) {
            logger.info("{} has been stopped", name);
        }
    }

    protected void terminated() {
        if (logger.isInfoEnabled()) {
            logger.info("{} has been terminated", name);
        }
    }

    /**
     * Returns "true" if a module thread still is running. There is no
     * guarantee that a module is still running when this method returns "true".
     *
     * @return "true" if a module thread still is running
     */
    public boolean isRunning() {
        // The volatile field is read once, so the null check and isInterrupted test the same
        // thread.
        final Thread t = thread;
        return t != null && !t.isInterrupted();
    }

    protected abstract void run(final Thread thread) throws InterruptedException;

    @Override
    public final void run() {
        // Runs outside the try so that a second, concurrent run() fails here without reaching the
        // finally block that would clear the first thread's reference.
        prepare();
        try {
            started();
            run(thread);
            // stopped() is reached on normal return and on interruption, but not when an Exception
            // or Error ends the loop.
            stopped();
        } catch (final InterruptedException e) {
            // restore interrupted status
            stopped();
            Thread.currentThread().interrupt();
        } catch (final Exception e) {
            logger.warn(name + " caught unhandled exception", e);
            initiateAbnormalExit(Exceptions.details(e));
        } catch (final OutOfMemoryError e) {
            try {
                System.err.println("JVM cannot allocate an object because it is out of memory");
                logger.error("JVM cannot allocate an object because it is out of memory");
            } catch (final Throwable ignored) {
            }
            // The messages above sit in their own try because allocating may fail again; halt ends
            // the JVM without running shutdown hooks.
            Runtime.getRuntime().halt(ENOMEM);
        } catch (final Error e) {
            halt(e);
        } finally {
            // Takes the interrupt flag off so that terminated(), which may block while waiting, is
            // not cut short by a pending interrupt; the flag is put back on the thread afterwards.
            final boolean isInterrupted = Thread.interrupted();
            terminated();
            if (isInterrupted) {
                thread.interrupt();
            }
            // Clearing the field lets isRunning report false and lets a later run pass prepare().
            thread = null;
        }
    }

    /**
     * Waits at most timeout milliseconds, and only for a live non-daemon thread; a thread still
     * alive afterwards is only logged.
     */
    void join(final long timeout) throws InterruptedException {
        final Thread thread = this.thread;
        if (thread != null) {
            if (logger.isInfoEnabled()) {
                logger.info("waiting for {} thread to stop", name);
            }
            if (thread.isAlive() && !thread.isDaemon()) {
                thread.join(timeout);
                if (thread.isAlive()) {
                    logger.warn("{} thread is still alive", name);
                }
            }
        }
    }

    /**
     * Prepares threads name and set the reference to the thread.
     */
    private void prepare() {
        // Precondition: no thread is recorded yet; otherwise the module is treated as already
        // running and the call fails.
        if (thread == null) {
            thread = Thread.currentThread();
            thread.setName(name);
        } else {
            logger.error("{} already running", name);
            throw new IllegalThreadStateException();
        }
    }

    private static void interrupt(final Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void halt(final Error e) {
        try {
            // Logging is guarded because it may fail again under the same Error; the exit itself
            // runs on a separate thread started by initiateAbnormalExit.
            logger.error("{} thread had an error; terminating application", name, e);
        } catch (final Throwable ignored) {
        }
        initiateAbnormalExit("Error in module %s due to %s", name, Exceptions.details(e));
    }
}
