/*
 * Thread pool whose sizes, keep-alive, queue length and daemon flag can come from settings, with
 * CPU-based defaults. Work first fills the core threads, then the bounded queue, and only then
 * grows toward the maximum. Threads are named after the pool and are daemons by default, so they
 * do not keep the JVM alive.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DaemonThreadPoolExecutor extends ThreadPoolExecutor {
  private static final int availableProcessor = Runtime.getRuntime().availableProcessors();

  private static final String CorePoolSize = "core_pool_size";
  /**
   * Half the processors with a floor of 4: 16 processors give 8, 4 processors give 4.
   */
  private static final int CORE_POOL_SIZE = Math.max(availableProcessor / 2, 4);

  private static final String MaxPoolSize = "max_pool_size";
  /**
   * Twice the processors capped at 8, but never below the core size: 2 processors give max(4, 4) =
   * 4, 4 or more give 8.
   */
  private static final int MAX_POOL_SIZE = Math.max(CORE_POOL_SIZE, Math.min(availableProcessor * 2, 8));

  private static final String KeepAliveTime = "keep_alive_time";
  private static final long KEEP_ALIVE_TIME = 60L;

  private static final String WorkQueueSize = "work_queue_size";
  private static final int WORK_QUEUE_SIZE = 32;

  private static final String SetDaemon = "daemon";

  public DaemonThreadPoolExecutor(Settings config) {
    this(
        config.get("name", "daemon"),
        config.get(CorePoolSize, CORE_POOL_SIZE),
        config.get(MaxPoolSize, MAX_POOL_SIZE),
        config.<Number>get(KeepAliveTime, KEEP_ALIVE_TIME).longValue(),
        config.get(WorkQueueSize, WORK_QUEUE_SIZE),
        config.get(SetDaemon, true));
  }

  public DaemonThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime,
      int queueSize) {
    this(name, corePoolSize, maximumPoolSize, keepAliveTime, queueSize, true);
  }

  public DaemonThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime,
      int queueSize, boolean daemon) {
    // With this bounded queue, threads beyond the core size start only once the queue is full;
    // when the queue is full and all maximum threads are busy, the executor's default policy
    // rejects the task with RejectedExecutionException.
    super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize),
      new DaemonThreadFactory(name, daemon));
  }

  static class DaemonThreadFactory implements ThreadFactory {
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final ThreadGroup group;
    private final String name;
    private final boolean daemon;

    DaemonThreadFactory(String name, boolean daemon) {
      SecurityManager s = System.getSecurityManager();
      // Threads join the security manager's group when one is installed, otherwise the creating
      // thread's group.
      this.group = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
      this.name = name;
      this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable task) {
      // Names run upward from 1, e.g. "daemon-pool-thread-1".
      Thread t = new Thread(group, task, name + "-pool-thread-" + threadNumber.getAndIncrement());
      t.setDaemon(daemon);
      return t;
    }
  }
}
