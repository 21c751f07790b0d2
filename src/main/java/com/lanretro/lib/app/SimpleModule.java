package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.stats.Counter;
import com.lanretro.lib.stats.Statistics;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class SimpleModule implements Module {

    private static final Logger logger = LoggerFactory.getLogger(SimpleModule.class);

    /**
     * The module's name.
     */
    public final String name;

    /**
     * The module's statistics.
     */
    private final Statistics stats;

    private Supervisor sup;


    protected SimpleModule(final Settings config) {
        // The assert only runs with assertions enabled. Otherwise a null config fails on the next
        // line with a NullPointerException.
        assert(config != null);
        name = config.getString("name");
        stats = new Statistics(config);
        // The name check runs after Statistics is built from the same config.
        required(name, "Module 'name' cannot be null");
        if (logger.isInfoEnabled()) {
            logger.info("{} created new module", name);
        }
    }

    protected void sendShutdownMessage(final Sink<Message> sink) {
        try {
            // Waits up to 5 seconds for room in the sink. The sink is closed in every case:
            // delivered, full or interrupted.
            if (!sink.offer(Message.Shutdown, 5, TimeUnit.SECONDS)) {
                logger.warn("{} unable to put the shutdown message (sink {} is full)",
                        name, sink);
            }
        } catch (final InterruptedException e) {
            logger.warn("{} unable to put the shutdown message (interrupted)", name);
            // Restores the interrupt flag cleared by the exception so the caller's loop can still
            // see it.
            Thread.currentThread().interrupt();
        }
        sink.close();
    }

    /**
     * Force the termination of the application with the respective status code.
     * This could be used in case of critical failures, such as low memory or
     * error allocating thread. (Called asynchronously in another thread)
     *
     * @param status Exit status
     * @param causeFormat Format string in case an error occurs
     * @param causeArgs Arguments to format string
     */
    protected final void initiateExit(final int status, final String causeFormat, final Object... causeArgs) {
        // System.exit blocks its caller while shutdown hooks run. Running it on a separate thread
        // with a 4 KB stack lets the calling module thread return and finish.
        new Thread(null, () -> {
            try {
                // Formatting happens inside the try so a bad format string or argument cannot
                // prevent the exit.
                final String cause = String.format(causeFormat, causeArgs);
                logger.error("{} - Terminating application with exit status {} due to: {}", //
                        name, status, cause);
            } catch (final Throwable ignored) { // NOSONAR
                // ensure error is ignored
            }
            System.exit(status);
        }, "shutdown", 1024 * 4).start();
    }

    /**
     * Shutdown the application and exit with status 1, due to module error.
     *
     * @param causeFormat The cause for this termination
     * @param causeArgs Arguments to format string
     */
    protected final void initiateAbnormalExit(final String causeFormat, final Object... causeArgs) {
        initiateExit(FAILED, causeFormat, causeArgs);
    }

    @Override
    public void init() throws Exception {
        if (logger.isInfoEnabled()) {
            logger.info("{} initialized", name);
        }
    }

    @Override
    public void shutdown() {
        if (logger.isInfoEnabled()) {
            logger.info("{} shutdown request", name);
        }
    }

    @Override
    public final Statistics statistics() {
        return stats;
    }

    protected final void add(final Counter c) {
        stats.add(c);
    }

    protected void addAll(final Statistics stats) {
        for (final Counter counter : stats) {
            add(counter);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Replaces a missing sink with Sink.nullSink(), so modules never need a null check before
     * sending.
     */
    public static <T> Sink<T> ensure(final Sink<T> sink) {
        return sink != null ? sink : Sink.nullSink();
    }

    protected Optional<Sink<Message>> getSink(final String name) {
        // Stays empty until setSup() attaches a supervisor.
        return sup != null ? sup.moduleSink(name) : Optional.empty();
    }

    protected final Supervisor supervisor() {
        return sup;
    }

    final void setSup(final Supervisor sup) {
        this.sup = sup;
    }

    public static void required(final Object o, final String message) {
        if (o == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * application.name, when present, takes precedence over the module's own name.
     */
    public static String appName(final Settings config) {
        final String name = config.getString("name");
        final Map<String, Object> app = config.get("application");
        if (app != null) {
            return (String) app.getOrDefault("name", name);
        }
        return name;
    }

    /**
     * Returns null when there is no application section or it has no uuid.
     */
    public static String appUuid(final Settings config) {
        final Map<String, Object> app = config.get("application");
        if (app != null) {
            return (String) app.get("uuid");
        }
        return null;
    }

    /**
     * Clear (remove) all MDC context local properties.
     */
    protected static void clearMDCContext() {
        // Removes every key setMDCContext can set, plus jti.
        MDC.remove("sessionId");
        MDC.remove("customerId");
        MDC.remove("domainId");
        MDC.remove("jti");
    }

    /**
     * Sets all MDC context local thread properties (when present).
     *
     * @param msg The message whose metadata is used
     */
    protected static void setMDCContext(final Message msg) {
        if (msg != null) {
            setMDCContext(msg.metadata());
        }
    }

    private static void setMDCParam(final String name, final Object value) {
        if (value != null) {
            // Header values must be Strings; any other type throws ClassCastException.
            MDC.put(name, (String) value);
        }
    }

    /**
     * Sets all MDC context (Message decorator) variables, for the current
     * thread.
     *
     * @param headers The headers containing the session, customer and domain ids
     */
    protected static void setMDCContext(final Map<String, Object> headers) {
        if (headers != null) {
            // Absent headers leave any earlier MDC value in place, so clearMDCContext() is needed
            // between messages from different sessions.
            setMDCParam("sessionId", headers.get("x-epmp-session-id"));
            setMDCParam("customerId", headers.get("x-epmp-customer-id"));
            setMDCParam("domainId", headers.get("x-epmp-domain-id"));
        }
    }
}
