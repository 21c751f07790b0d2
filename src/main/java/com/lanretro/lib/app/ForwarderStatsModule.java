/*
 * Supplies StatisticsModule's two hooks: count converts each message to a map and discards the
 * result, and collect always returns null.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.util.Collection;
import java.util.Map;

public class ForwarderStatsModule extends StatisticsModule {
  public ForwarderStatsModule(Settings config, Source<Message> source, Sink<Message> sink) {
    super(config, source, sink);
  }

  @Override
  protected void count(Message msg) {
    msg.toMap();
  }

  @Override
  protected Collection<Map<String, Object>> collect(long start, long now) {
    return null;
  }
}
