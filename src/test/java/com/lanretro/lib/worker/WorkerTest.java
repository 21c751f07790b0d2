/*
 * Checks the worker types. A ThreadedWorker's submit blocks once its permits are used up, and its
 * thread keeps running after a task throws. Worker.simpleWorker runs tasks on the caller's thread.
 * A DaemonThreadPoolExecutor is sized from explicit settings and from defaults.
 */
package com.lanretro.lib.worker;

import static org.junit.jupiter.api.Assertions.*;

import com.lanretro.lib.app.DaemonThreadPoolExecutor;
import com.lanretro.lib.msg.SimpleSettings;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class WorkerTest {

  @Test
  void threadedWorkerBoundsBacklogAndSurvivesFailures() throws Exception {
    // The second argument, two, bounds how many tasks are held at once, and thread names count up
    // from w-1.
    ThreadedWorker worker = new ThreadedWorker(1, 2, "w-");
    CountDownLatch release = new CountDownLatch(1);
    AtomicReference<String> thread = new AtomicReference<>();
    worker.submit(() -> {
      thread.set(Thread.currentThread().getName());
      try { release.await(); } catch (InterruptedException e) { }
    });
    worker.submit(() -> { throw new IllegalStateException("task fails"); });
    CountDownLatch ran = new CountDownLatch(1);
    // The third submit runs on another thread because it is expected to block; submit throws
    // InterruptedException, which the lambda must wrap.
    CompletableFuture<Void> third = CompletableFuture.runAsync(() -> {
      try { worker.submit(ran::countDown); } catch (InterruptedException e) { throw new RuntimeException(e); }
    });
    // The pause gives the third submit time to return if it were not blocked.
    Thread.sleep(300);
    assertFalse(third.isDone(), "two permits: a third task waits while two are held");
    // Releasing the first task frees a permit; the second task throws, and the third must still
    // run after it.
    release.countDown();
    third.get(10, TimeUnit.SECONDS);
    assertTrue(ran.await(10, TimeUnit.SECONDS), "the worker runs on after a failing task");
    assertEquals("w-1", thread.get());
    worker.shutdown();
    assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
    // A second argument smaller than the first is rejected.
    assertThrows(IllegalArgumentException.class, () -> new ThreadedWorker(2, 1, "x"));
  }

  @Test
  void simpleWorkerRunsOnCallerThread() throws InterruptedException {
    AtomicReference<Thread> t = new AtomicReference<>();
    // submit runs the task inline, so the caller's own thread is recorded.
    Worker.simpleWorker.submit(() -> t.set(Thread.currentThread()));
    assertSame(Thread.currentThread(), t.get());
  }

  @Test
  void daemonThreadPoolExecutorFromSettings() throws Exception {
    DaemonThreadPoolExecutor ex = new DaemonThreadPoolExecutor(new SimpleSettings(
        "{\"name\": \"x\", \"core_pool_size\": 1, \"max_pool_size\": 2, \"keep_alive_time\": 5, \"work_queue_size\": 3, \"daemon\": false}"));
    assertEquals(1, ex.getCorePoolSize());
    assertEquals(2, ex.getMaximumPoolSize());
    assertEquals(5, ex.getKeepAliveTime(TimeUnit.SECONDS));
    // The fresh queue is empty, so its remaining capacity equals work_queue_size.
    assertEquals(3, ex.getQueue().remainingCapacity());
    // Threads are named after the name setting plus -pool-thread-N, and daemon false is honoured.
    assertEquals("x-pool-thread-1 false", ex.submit(() -> Thread.currentThread().getName() + " " + Thread.currentThread().isDaemon()).get(10, TimeUnit.SECONDS));
    ex.shutdown();

    // Empty settings give a 32-slot queue, a 60 s keep-alive, a core size of at least 4, and
    // daemon threads named daemon-pool-thread-N.
    DaemonThreadPoolExecutor defaults = new DaemonThreadPoolExecutor(new SimpleSettings(Map.of()));
    assertEquals(32, defaults.getQueue().remainingCapacity());
    assertEquals(60, defaults.getKeepAliveTime(TimeUnit.SECONDS));
    assertTrue(defaults.getCorePoolSize() >= 4 && defaults.getMaximumPoolSize() >= defaults.getCorePoolSize());
    assertEquals("daemon-pool-thread-1 true", defaults.submit(() -> Thread.currentThread().getName() + " " + Thread.currentThread().isDaemon()).get(10, TimeUnit.SECONDS));
    defaults.shutdown();
  }
}
