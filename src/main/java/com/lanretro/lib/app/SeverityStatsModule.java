/*
 * Counts incoming messages per severity code and reports one counter entry per severity for each
 * collection window. The counter array is indexed by code, from 0 through Fatal's value. A missing
 * or out-of-range severity_id is counted in Unknown's slot. The constructor also builds a map from
 * severity name to color, using the color_map settings where present and each severity's default
 * color otherwise.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.event.Severity;
import com.lanretro.lib.event.StatisticsEvent;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.IntegerCounter;
import com.lanretro.lib.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SeverityStatsModule extends StatisticsModule {

    /**
     * Each severity code maps to a counter.
     */
    private final IntegerCounter[] counters =
            new IntegerCounter[Severity.Fatal.value+1];

    {
        // Severity.valueOf must yield a severity for every index from 0 to Fatal's value, and each
        // counter is named after it.
        for (int i = 0; i < counters.length; i++) {
            counters[i] = new IntegerCounter(Severity.valueOf(i).name());
        }
    }

    private static final String ColorMap = "color_map";
    private final Map<String,String> colorMap = new HashMap<>(16);

    public SeverityStatsModule(final Settings config, final Source<Message> source,
            final Sink<Message> sink) {
        super(config, source, sink);
        updateColorMap(config.getSettings(ColorMap), colorMap);
    }

    @Override
    protected void count(final Message msg) {
        counters[severity(msg)].inc();
    }

    /**
     * Obtain the severity code from the message, if "severity_id" is missing in
     * message it will return the "Unknown" value, if code is out of range will
     * return also the "Unknown" value.
     *
     * @param msg A message
     * @return The severity code associated with the message
     */
    private int severity(final Message msg) {
        final int code = msg.get("severity_id", Severity.Unknown.value);
        // Example: a severity_id of -1, or one equal to or above the array length, is counted as
        // Unknown.
        return code < 0 || code >= counters.length ? Severity.Unknown.value : code;
    }

    @Override
    protected Collection<Map<String,Object>> collect(final long start,
            final long now) {
        // Window length in milliseconds, cast to int, taken from the start and end times passed by
        // the collector.
        final int dur = (int) (now - start);
        final Collection<Map<String,Object>> counters = new ArrayList<>();
        // Every severity gets an entry, including those with no messages in the window.
        for (final IntegerCounter counter : this.counters) {
            counters.add(StatisticsEvent.b(counter, dur));
        }
        return counters;
    }

    private static void updateColorMap(final Settings colors, final Map<String,String> colorMap) {
        if (colors == null) {
            for (final Severity s : Severity.values()) {
                colorMap.put(s.toString(), s.color);
            }
        } else {
            for (final Severity s : Severity.values()) {
                final String name = s.toString();
                // The settings are looked up by the lower-case severity name, but the map key
                // keeps the toString form; an empty or missing color falls back to the default.
                final String color = colors.get(name.toLowerCase());
                if (Strings.isEmpty(color)) {
                    colorMap.put(name, s.color);
                } else {
                    colorMap.put(name,  color);
                }
            }
        }
    }
}
