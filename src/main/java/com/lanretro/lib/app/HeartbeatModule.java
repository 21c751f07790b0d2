/*
 * Feeds a HeartbeatMessage into the sink at a fixed interval from a single named scheduler thread
 * started in init(). shutdown() stops the scheduler and then sends the shutdown message
 * downstream, so init() must run before shutdown().
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.HeartbeatMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatModule extends SimpleModule implements Module.Producer {
  private static final Logger logger = LoggerFactory.getLogger(HeartbeatModule.class);
  private static final int INTERVAL_SECONDS_DEFAULT = 10;

  private final Sink<Message> sink;
  private final int intervalSeconds;
  private ScheduledExecutorService executorService;

  public HeartbeatModule(Settings config, Sink<Message> sink) {
    super(config);
    this.sink = sink;
    // Interval in seconds, 10 by default; the first heartbeat fires one full interval after init.
    this.intervalSeconds = config.get("interval_seconds", INTERVAL_SECONDS_DEFAULT);
    if (logger.isInfoEnabled()) {
      logger.info("heartbeat interval: {} seconds", intervalSeconds);
    }
  }

  private void heartbeat() {
    try {
      sink.put(new HeartbeatMessage());
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the scheduler thread can see it; that heartbeat is skipped.
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void init() throws Exception {
    super.init();
    executorService = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Heartbeat"));
    executorService.scheduleAtFixedRate(this::heartbeat, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
  }

  @Override
  public void shutdown() {
    // Scheduling stops first, so heartbeats already sent are ahead of the shutdown message in the
    // sink.
    executorService.shutdown();
    sendShutdownMessage(ensure(sink));
    super.shutdown();
  }
}
