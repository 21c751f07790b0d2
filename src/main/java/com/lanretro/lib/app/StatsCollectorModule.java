/*
 * Periodically emits one message that lists the counters of every other module that has
 * statistics. modules() fills the list, leaving out this module and modules whose statistics are
 * empty. run() then loops: it builds a message for the window since the previous emission, puts
 * it, and sleeps for the interval. Each module appears as an entry with its statistics name and
 * its counter entries.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.event.StatisticsEvent;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.stats.Statistics;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Collects all stats from all modules.
 */
public class StatsCollectorModule extends ProducerModule implements Module.Monitor {

    private final int interval;

    private final List<Module> modules = new ArrayList<>();

    private final Map<String, Object> application;

    public StatsCollectorModule(final Settings config, final Sink<Message> sink) {
        super(config, sink);
        // The setting is in seconds and is stored in milliseconds; the default 15 becomes 15000.
        interval = config.get("interval", 15) * 1000;
        application = config.get("application");
    }

    @Override
    protected void run(final Thread thread) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (!thread.isInterrupted()) {
            // Each window runs from the previous call's now to the current time; the first starts
            // when the thread starts.
            start = stats(start, System.currentTimeMillis());
            // An interrupt during sleep throws InterruptedException, which ends run and is handled
            // by RunnableModule.run.
            Thread.sleep(interval);
        }
    }

    private long stats(final long start, final long now) throws InterruptedException {
        // Both ends are rounded with TimeUtils.round by the interval before the window length is
        // computed.
        put(new SimpleMessage(collect(TimeUtils.round(start, interval), TimeUtils.round(now, interval))));
        return now;
    }

    private Map<String,Object> collect(final long start, final long now) {
        final List<Map<String,Object>> list = new ArrayList<>(modules.size());
        final int dur = (int) (now - start);
        modules.forEach(module -> {
            final Statistics stats = module.statistics();
            final Collection<Map<String, Object>> counters = new ArrayList<>();
            stats.forEach(counter -> counters.add(StatisticsEvent.b(counter, dur)));
            // subfeature_name comes from Statistics.toString.
            list.add(Maps.of("subfeature_name", stats.toString(), "counters", counters));
        });

        final Maps.FMap<String, Object> data = StatisticsEvent.b(start, now);
        if (application != null) {
            data.putAll(application);
        }

        data.p("stats", list);

        return data;
    }

    @Override
    public void modules(final List<Module> list) {
        list.forEach(module -> {
            // Excluding itself keeps the collector from listing its own statistics.
            if (!module.statistics().isEmpty() && module != this) {
                modules.add(module);
            }
        });
    }
}
