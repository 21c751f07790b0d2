/*
 * Runs submitted tasks on a fixed-size thread pool, with a semaphore capping how many tasks may be
 * queued or running at once and blocking submitters when the cap is reached. submit takes a permit
 * before handing a wrapped task to the executor. The wrapper returns the permit when the task
 * ends, or submit returns it itself if the executor refuses the task. Exceptions from a task are
 * logged and swallowed so the pool thread keeps working, while an Error ends the process. shutdown
 * stops new work and awaitTermination waits for queued tasks to finish.
 */
package com.lanretro.lib.worker;

import com.lanretro.lib.util.Exceptions;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadedWorker implements Worker {

        private static final Logger logger = LoggerFactory.getLogger(ThreadedWorker.class);

        private final ThreadPoolExecutor executor;
        private final Semaphore semaphore;

        public ThreadedWorker(int poolSize, int permits, String workerBaseName) {
                // Fewer permits than threads would leave some pool threads permanently idle, so
                // that case is refused; for example, poolSize 4 with permits 2 throws.
                if (permits < poolSize) {
                        throw new IllegalArgumentException(
                                String.format(
                                        "permits %d must be >= poolSize %d",
                                        permits,
                                        poolSize
                                )
                        );
                }
                // Core and maximum size are equal, so the pool stays at poolSize threads and the
                // zero keep-alive has no effect.
                executor =
                        new ThreadPoolExecutor(
                                poolSize,
                                poolSize,
                                0,
                                TimeUnit.MILLISECONDS,
                                new LinkedBlockingQueue<>(),
                                new MyThreadFactory(workerBaseName)
                        );
                semaphore = new Semaphore(permits);
        }

        /**
         * With permits equal to poolSize, no task waits in the queue: a submit blocks until a
         * running task finishes.
         */
        public ThreadedWorker(int poolSize, String workerBaseName) {
                this(poolSize, poolSize, workerBaseName);
        }

        @Override
        public void submit(final Runnable runnable) throws InterruptedException {

                /*
                        Each task holds a permit from the moment it is submitted
                        until it has finished running, so the executor's unbounded
                        queue holds at most as many tasks as there are permits.
                        Submitters block here while no permit is available.
                */

                semaphore.acquire();

                try {
                        executor.execute(() -> {
                                try {
                                        runnable.run();
                                } catch (Exception ex) {
                                        logger.warn("Caught exception: {}", Exceptions.details(ex));
                                        if (logger.isDebugEnabled()) {
                                                logger.debug(ex.getMessage(), ex);
                                        }
                                } catch (Error err) {
                                        logger.error(
                                                "Caught error. Shutting down JVM.",
                                                err
                                        );
                                        System.exit(1);
                                } finally {
                                        // Releasing in finally returns the permit whether the task
                                        // finished or threw; otherwise capacity would shrink with
                                        // every failed task.
                                        semaphore.release();
                                }
                        });
                } catch (RejectedExecutionException e) {
                        // The wrapper that would have released this permit will never run, so it
                        // is returned here before rethrowing.
                        semaphore.release();
                        logger.warn("LOGIC BUG: execute unexpectedly rejected.", e);
                        throw e;
                }
        }

        public void shutdown() {
                logger.info("shutdown");
                // Tasks already queued still run and release their permits, but later submit calls
                // are rejected by the executor.
                executor.shutdown();
        }

        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
                if ( logger.isInfoEnabled() ) {
                        logger.info("awaitTermination - timeout: {} {}", timeout, unit);
                }
                return executor.awaitTermination(timeout, unit);
        }

        private static class MyThreadFactory implements ThreadFactory {
                private final AtomicInteger count;
                private final String workerBaseName;

                MyThreadFactory(String workerBaseName) {
                        this.workerBaseName = workerBaseName;
                        count = new AtomicInteger();
                }

                @Override
                public Thread newThread(Runnable r) {
                        // The counter starts at 1, so a base name "worker-" gives threads named
                        // "worker-1", "worker-2" and so on.
                        return new Thread(r, workerBaseName + count.incrementAndGet());
                }
        }
}
