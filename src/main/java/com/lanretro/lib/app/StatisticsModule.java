/*
 * Consumes messages on the module thread and periodically publishes statistics about them. Each
 * message goes to the subclass count() and updates the last-event time. A single-thread scheduled
 * executor started in init() runs StatsCollector every interval seconds. StatsCollector asks
 * collect() for counter entries over the rounded window and puts one message to the sink. count()
 * and collect() run on different threads, so state they share crosses threads. On termination the
 * executor is stopped, then a shutdown message is sent downstream.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.event.StatisticsEvent;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.TimeUtils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StatisticsModule extends RunnableModule implements Module.Transformer {

    private static final Logger logger = LoggerFactory.getLogger(SeverityStatsModule.class);

    /**
     * Static, so it holds the class load time, shared by all instances and reported as start_time.
     */
    private static final long startTime = System.currentTimeMillis();

    /**
     * Written by the module thread and read by the collector thread; it stays 0 until the first
     * event.
     */
    private transient volatile long lastEventTime;

    private final ScheduledExecutorService executor;

    private final Source<Message> source;

    private final Sink<Message> sink;

    private final int interval;

    private final Map<String, Object> application;

    public StatisticsModule(final Settings config, final Source<Message> source,
            final Sink<Message> sink) {
        super(config);
        required(source, "source is required");
        application = config.get("application");
        this.source = source;
        // ensure() replaces a null sink with Sink.nullSink().
        this.sink = ensure(sink);
        interval = interval(config);
        // The single worker thread is named "Statistics" and is not a daemon, so terminated() must
        // shut it down.
        executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Statistics"));
    }

    @Override
    public void init() throws Exception {
        super.init();
        if (logger.isInfoEnabled()) {
            logger.info("Started statistics module: {} with interval: {}", name, interval);
        }
        // The initial delay of 0 makes the first report run right after init.
        executor.scheduleAtFixedRate(new StatsCollector(), 0, interval, TimeUnit.SECONDS);
    }

    @Override
    protected final void run(final Thread thread) throws InterruptedException {
        // The loop ends on interrupt or on the Shutdown sentinel, compared by identity; an
        // exception from count() is logged, lastEventTime is not updated, and the loop goes on.
        while (!thread.isInterrupted()) {
            final Message msg = source.get();
            try {
                if (msg != Message.Shutdown) {
                    count(msg);
                    lastEventTime = System.currentTimeMillis();
                } else {
                    break;
                }
            } catch (final Exception e) {
                logger.error("Unable to process the event", e);
            }
        }
    }

    @Override
    protected void terminated() {
        logger.info("attempt to shutdown executor");
        try {
            // Runs from RunnableModule.run's finally block after the interrupt flag was cleared,
            // so the wait can last up to 5 seconds before shutdownNow cancels remaining work.
            executor.shutdown();
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            logger.warn("tasks interrupted");
        } finally {
            if (!executor.isTerminated()) {
                logger.error("cancel non-finished tasks");
            }
            executor.shutdownNow();
            logger.info("shutdown finished");
        }
        // Downstream receives the shutdown message only after the collector has stopped, so no
        // statistics message follows it.
        sendShutdownMessage(sink);
        super.terminated();
    }

    protected abstract void count(final Message msg);

    protected abstract Collection<Map<String,Object>> collect(final long start,
            final long now);

    private static int interval(final Settings config) {
        final Number n = config.get("interval");
        // A missing, zero or negative interval becomes 15 seconds.
        return n != null && n.intValue() > 0 ? n.intValue() : 15;
    }

    private class StatsCollector implements Runnable {

        /**
         * The time period, in milliseconds, to use for stats collection.
         */
        final int period = interval * 1000;

        /**
         * The start time, to be rounded.
         */
        long start = now();

        private long now() {
            // Both ends of every window pass through TimeUtils.round with this period.
            return TimeUtils.round(System.currentTimeMillis(), period);
        }

        @Override
        public void run() {
            final long time = now();
            try {
                final Maps.FMap<String, Object> data = StatisticsEvent.b(start, time);
                if (application != null) {
                    data.putAll(application);
                }
                data.p("start_time", startTime) //
                .p("last_event_time", lastEventTime) //
                .p("stats", collect(start, time));

                sink.put(new SimpleMessage(data));
                // start advances only after a successful put, so an interrupted put widens the
                // next window instead of losing this one.
                start = time;
            } catch (final InterruptedException e) {
                logger.warn("StatsCollector thread has been interrupted");
                Thread.currentThread().interrupt();
            }
        }
    }
}
