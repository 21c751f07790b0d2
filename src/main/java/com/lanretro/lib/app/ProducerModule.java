/*
 * Base for producer modules that write messages to a downstream sink. The "produced" counter is
 * registered in init and incremented only after the sink accepts a message, whether by put or by
 * offer. A refused offer is not counted. On termination, a shutdown message is sent to the sink
 * before the superclass cleanup runs.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.stats.Counter;
import com.lanretro.lib.stats.IntegerCounter;

import java.util.concurrent.TimeUnit;

public abstract class ProducerModule extends RunnableModule implements Module.Producer {
	private final Counter counter=new IntegerCounter(Module.ProducedMessages);
	private final Sink<Message> sink;

	protected ProducerModule(final Settings config, final Sink<Message> sink) {
		super(config);
		this.sink=ensure(sink);
	}

	@Override
	public void init() throws Exception {
		super.init();
		add(counter);
	}

	@Override
	protected void terminated() {
		sendShutdownMessage(sink);
		super.terminated();
	}

	public final void put(final Message msg) throws InterruptedException {
		sink.put(msg);
		counter.inc();
	}

	public boolean offer(final Message msg, final long timeout, final TimeUnit unit) throws InterruptedException {
		if (sink.offer(msg, timeout, unit)) {
			counter.inc();
			return true;
		} else {
			return false;
		}
	}

	public boolean offer(final Message msg) {
		if (sink.offer(msg)) {
			counter.inc();
			return true;
		} else {
			return false;
		}
	}
}
