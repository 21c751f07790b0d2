/*
 * Base class for modules that drain a Source on their own thread until the Shutdown sentinel
 * arrives. run() either blocks on get() or, when timeout() is positive, polls with that timeout
 * and calls idle() whenever nothing arrives. Heartbeats are routed to heartbeat(), everything else
 * goes to consume(). init() registers a "consumed" counter and a live "queue_size" gauge.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.HeartbeatMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.Counter;
import com.lanretro.lib.stats.IntegerCounter;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConsumerModule<T extends Message> extends RunnableModule implements Module.Consumer {
  private static final Logger logger = LoggerFactory.getLogger(ConsumerModule.class);
  private final Counter counter = new IntegerCounter("consumed");
  private final Source<T> source;

  protected ConsumerModule(Settings config, Source<T> source) {
    super(config);
    // The source is required because run() and the queue_size gauge read it without null checks.
    if (source == null) {
      throw new IllegalArgumentException("source is required parameter");
    }
    this.source = source;
  }

  @Override
  public void init() throws Exception {
    super.init();
    add(counter);
    // Gauge over the source's current backlog: reset and increments do nothing, and getAndReset
    // returns the live size.
    add(new Counter("queue_size") {
      @Override
      public final int value() {
        return source.available();
      }

      @Override
      public final void reset() {
      }

      @Override
      public final int getAndReset() {
        return value();
      }

      @Override
      public void inc() {
      }

      @Override
      public void add(int delta) {
      }
    });
  }

  @Override
  public void shutdown() {
    if (logger.isInfoEnabled()) {
      logger.info("{} is shutting down", name);
    }
  }

  protected abstract void consume(T msg) throws InterruptedException;

  /**
   * Zero, the default, makes run() block indefinitely; a positive value is a poll timeout in
   * seconds.
   */
  protected int timeout() {
    return 0;
  }

  protected void idle() throws InterruptedException {
  }

  @Override
  protected final void run(Thread thread) throws InterruptedException {
    int timeout = timeout();
    if (timeout > 0) {
      while (processIdle(source.poll(timeout, TimeUnit.SECONDS))) ;
    } else {
      while (process(source.get())) ;
    }
  }

  private boolean processIdle(T msg) throws InterruptedException {
    if (msg == null) {
      idle();
      return true;
    }
    return process(msg);
  }

  protected void heartbeat(HeartbeatMessage msg) throws InterruptedException {
    idle();
  }

  private boolean process(T msg) throws InterruptedException {
    // Compared by identity, so only the Shutdown sentinel object ends the loop; the sentinel is
    // not passed to consume.
    if (msg == Message.Shutdown) {
      return false;
    } else if (msg instanceof HeartbeatMessage) {
      heartbeat((HeartbeatMessage) msg);
    } else {
      consume(msg);
      // Counts only messages handed to consume, not heartbeats, and not messages whose consume
      // throws.
      counter.inc();
    }
    return true;
  }
}
