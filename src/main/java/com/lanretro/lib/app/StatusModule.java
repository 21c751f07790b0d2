/*
 * Deprecated abstract transformer whose static status() builds a map describing the host. It holds
 * hostname, IP, the time this class was loaded and the memory details added by
 * ApplicationStatusModule.memoryInfo. It also holds the operating system's name, architecture,
 * version and load average.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Localhost;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.TimeUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * Provides the status of the application.
 */
@Deprecated
public abstract class StatusModule extends TransformerModule<Message, Message> {

    /**
     * Captured once at class load, so every status() call reports the same start_time.
     */
    private static final String StartTime = TimeUtils.currentTime();

    private static final OperatingSystemMXBean OSBean = ManagementFactory.getOperatingSystemMXBean();

    public StatusModule(final Settings settings, final Source<Message> source,
            final Sink<Message> sink) {
        super(settings, source, sink);
    }

    public static Maps.FMap<String, Object> status() {
        // memoryInfo receives the partly built map, and the OS entries are added to the map it
        // returns; the load average is negative when the platform cannot provide it.
        return ApplicationStatusModule.memoryInfo(Maps.<String, Object>b()
                .p("device_name", Localhost.hostname)
                .p("device_ip", Localhost.address)
                .p("start_time", StartTime))
                .p("os_name", OSBean.getName())
                .p("os_arch", OSBean.getArch())
                .p("os_version", OSBean.getVersion())
                .p("os_average_load", OSBean.getSystemLoadAverage());
    }
}
