/*
 * Accepts tasks to run; simpleWorker runs each one directly on the caller's thread.
 */
package com.lanretro.lib.worker;

public interface Worker {

        Worker simpleWorker = Runnable::run;

        void submit(Runnable runnable) throws InterruptedException;
}
