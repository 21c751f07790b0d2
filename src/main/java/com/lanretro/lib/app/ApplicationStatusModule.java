/*
 * Answers status requests with host, JVM, OS and application details, and with per-module counters
 * when the request asks for verbose output. Each request is decoded as a map, turned into a status
 * message with HTTP 200 in its metadata, and passed on through put; decoding failures produce a
 * bad-request reply instead. The list of modules to report on comes through modules(List), and
 * version and title are read from the jar manifest during init.
 */
package com.lanretro.lib.app;

import static java.net.HttpURLConnection.HTTP_OK;

import com.lanretro.lib.event.StatisticsEvent;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.Statistics;
import com.lanretro.lib.util.Localhost;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.TimeUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ApplicationStatusModule extends TransformerModule<Message, Message> implements Module.Monitor {
  /**
   * Captured once, when the class loads, so every instance reports the same start time.
   */
  private static final String StartTime = TimeUtils.currentTime();
  private static final OperatingSystemMXBean OSBean = ManagementFactory.getOperatingSystemMXBean();

  private String title;
  private String version;
  /**
   * Optional "application" settings map; when it is null, the manifest title is used as the
   * feature name.
   */
  private final Map<String, Object> application;

  public ApplicationStatusModule(Settings settings, Source<Message> source, Sink<Message> sink) {
    super(settings, source, sink);
    this.application = settings.get("application");
  }

  @Override
  public void init() throws Exception {
    super.init();
    // Both values come from the package manifest and are null when the jar has no implementation
    // version or title.
    this.version = version();
    this.title = feature();
  }

  @Override
  protected void consume(Message msg) throws InterruptedException {
    try {
      // A body that decodes to something other than a map fails the cast and is answered with a
      // bad request.
      Map<String, Object> data = Message.cast(msg.decode());
      put(status(SimpleMessage.message(data, msg.metadata())));

    } catch (IOException | ClassCastException e) {
      put(badRequestMessage("Unable to decode the request: " + e.getMessage(), msg.metadata()));
    }
  }

  private Message status(Message msg) {
    long time = System.currentTimeMillis();
    if (verbose(msg)) {
      return SimpleMessage.withMeta(status(time).p("stats", collect()), Maps.put(msg.metadata(), "status", HTTP_OK));
    }
    return SimpleMessage.withMeta(status(time), Maps.put(msg.metadata(), "status", HTTP_OK));
  }

  /**
   * A "verbose" field in the body takes precedence and enables detail only when it is Boolean
   * true, so the string "true" disables it; otherwise a substring match on the query string is
   * used, e.g. "a=1&verbose=true".
   */
  private static boolean verbose(Message msg) {
    Object verbose = msg.get("verbose");
    if (verbose != null) {
      return Boolean.TRUE.equals(verbose);
    }
    String query = msg.metadata("x-rest-querystring");
    return !Strings.isEmpty(query) && query.contains("verbose=true");
  }

  private Maps.FMap<String, Object> status(long time) {
    Maps.FMap<String, Object> status = application(Maps.b())
            .p("device_name", Localhost.hostname)
            .p("device_ip", Localhost.address)
            .p("device_time", time)
            .p("start_time", StartTime);
    status = memoryInfo(status)
            .p("os_name", OSBean.getName())
            .p("os_arch", OSBean.getArch())
            .p("os_version", OSBean.getVersion())
            .p("os_average_load", OSBean.getSystemLoadAverage());

    return status;
  }

  /**
   * Without an application map the feature name comes from the manifest title; with one, name,
   * uuid and path are taken from that map.
   */
  private Maps.FMap<String, Object> application(Maps.FMap<String, Object> data) {
    data.o("feature_ver", version);
    return application == null
            ? data.o("feature_name", title)
            : data.o("feature_name", application.get("name"))
                  .o("feature_uid", application.get("uuid"))
                  .o("feature_path", application.get("path"));
  }

  static Maps.FMap<String, Object> memoryInfo(Maps.FMap<String, Object> status) {
    Runtime runtime = Runtime.getRuntime();
    status.p("max_memory", runtime.maxMemory());
    status.p("allocated_memory", runtime.totalMemory());
    status.p("free_memory", runtime.freeMemory());
    return status;
  }

  private String version() {
    return this.getClass().getPackage().getImplementationVersion();
  }

  private String feature() {
    return this.getClass().getPackage().getImplementationTitle();
  }

  private final List<Module> modules = new ArrayList<>();

  @Override
  public void modules(List<Module> list) {
    // Skips modules that have no statistics and this module itself; each call appends, so repeated
    // calls add duplicate entries.
    list.forEach(module -> {
      if (!module.statistics().isEmpty() && module != this) {
        modules.add(module);
      }
    });
  }

  /**
   * Builds one entry per registered module, named by its Statistics' toString, holding that
   * module's counters.
   */
  private List<Map<String, Object>> collect() {
    final List<Map<String, Object>> list = new ArrayList<>(modules.size());

    modules.forEach(module -> {
      final Statistics stats = module.statistics();
      Collection<Map<String, Object>> counters = new ArrayList<>();
      stats.forEach(counter -> counters.add(StatisticsEvent.b(counter)));
      list.add(Maps.of("subfeature_name", stats.toString(), "counters", counters));
    });

    return list;
  }
}
