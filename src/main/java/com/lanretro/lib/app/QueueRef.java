/*
 * Blocking message queue shared by reference count. Each writer calls open, and each close
 * decrements the count. Only the close that brings the count to zero enqueues Shutdown for the
 * reader. A Shutdown passed to offer is reported as accepted but never enqueued, so one writer
 * cannot end the reader early.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.queue.BlockingQueue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class QueueRef extends BlockingQueue<Message> {
	private final AtomicInteger usageCount=new AtomicInteger(0);

	QueueRef(String name, int capacity) {
		super(name, capacity);
	}

	@Override
	public boolean offer(Message msg, long timeout, TimeUnit unit) throws InterruptedException {
		// A user's Shutdown is dropped: only the last close() sends it to the reader.
		return msg==Message.Shutdown || super.offer(msg, timeout, unit);
	}

	@Override
	public void close() {
		if (usageCount.decrementAndGet()==0) {
			try {
				// put waits for free space, so the final Shutdown is not lost when the queue is
				// full.
				put(Message.Shutdown);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	QueueRef open() {
		usageCount.getAndIncrement();
		return this;
	}

	int usage() {
		return usageCount.get();
	}
}
