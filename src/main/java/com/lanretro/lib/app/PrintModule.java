/*
 * Consumer that decodes each message and prints it to a file or standard output. Maps are printed
 * as events, and batch composites are first expanded into one event per embedded entry. Lists
 * print each element, and other values print as text. A template can format each event, with apply
 * as the value callback that formats "time". With verbose off, nothing is printed per message;
 * instead a single-thread scheduler prints the counter values every interval seconds. terminated
 * stops that scheduler and closes the output file.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.event.EventSchema;
import com.lanretro.lib.event.Normalizer;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.Statistics;
import com.lanretro.lib.util.F2;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.TimeUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrintModule extends ConsumerModule<Message> implements F2<String, Object, String> {
	private static final Logger logger= LoggerFactory.getLogger(PrintModule.class);

	private final PrintStream out;
	private final String template;
	private final boolean verbose;
	private final DateTimeFormatter formatter;
	private ScheduledExecutorService statsPrinter;

	public PrintModule(final Settings config, final Source<Message> source) {
		super(config, source);
		// With no "file_name", or a file that cannot be opened, output goes to System.out.
		out=createPrintStream(config.getString("file_name")); //$NON-NLS-1$
		template=config.getString("pattern"); //$NON-NLS-1$
		verbose=config.get("verbose", true); //$NON-NLS-1$
		formatter=getFormatter(config.getString("date_format")); //$NON-NLS-1$
		// The stats printer runs only when verbose is false, every "interval" seconds (default 5),
		// in pretty form by default.
		if (!verbose) {
			statsPrinter=startStatsPrinter(statistics(), config.get("interval", 5), config.get("pretty", true)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static ScheduledExecutorService startStatsPrinter(Statistics stats, final int interval, final boolean pretty) {
		// The pretty form pads each counter and groups thousands. The plain form appends
		// comma-separated pairs, giving one CSV-like row per tick.
		Runnable printer=pretty?new Printer(stats) {
			@Override
			void print(final String name, final int[] values) {
				System.out.printf(" %8s: %,10d [%,8d EPS] ", name, values[0], values[1]); //$NON-NLS-1$
			}
		}:new Printer(stats) {
			@Override
			void print(final String name, final int[] values) {
				System.out.printf(", %d, %d", values[0], values[1]); //$NON-NLS-1$
			}
		};
		final ScheduledExecutorService executor=Executors.newScheduledThreadPool(1);
		// The initial delay equals the period, so the first line appears one interval after
		// construction.
		executor.scheduleAtFixedRate(printer, interval, interval, TimeUnit.SECONDS);
		return executor;
	}

	/**
	 * On each tick, prints a timestamp and then every counter's two values from getAndReset. It
	 * passes the milliseconds since the previous tick, or since construction on the first tick,
	 * and then resets the start time.
	 */
	static abstract class Printer implements Runnable {
		private long start=System.currentTimeMillis();
		final Statistics stats;

		Printer(Statistics stats) {
			this.stats=stats;
		}

		@Override
		public void run() {
			final long now=System.currentTimeMillis();
			final int dur=(int)(now-start);
			System.out.printf("%s", TimeUtils.toIso8601String(now)); //$NON-NLS-1$
			stats.forEach(c -> print(c.name, c.getAndReset(dur)));
			System.out.println();
			start=now;
		}

		abstract void print(final String name, final int[] values);
	}

	@Override
	public void init() throws Exception {
		super.init();
	}

	@Override
	protected void terminated() {
		if (statsPrinter!=null) {
			statsPrinter.shutdown();
		}
		// System.out is left open so that other output through it keeps working.
		if (!out.equals(System.out)) {
			out.close();
		}
		super.terminated();
	}

	@Override
	protected void consume(final Message msg) {
		// Decode and processing errors are logged per message and not rethrown, so one bad message
		// does not stop consumption.
		try {
			process(msg.decode());
		} catch (IOException e) {
			logger.warn(String.format("%s unable to decode: %s", name, msg), e); //$NON-NLS-1$
		} catch (Exception e) {
			logger.warn(String.format("%s unable to process: %s", name, msg), e); //$NON-NLS-1$
		}
	}

	/**
	 * Messages are still decoded when verbose is off, but nothing is printed for them.
	 */
	private void process(Object data) {
		if (data instanceof Map) {
			if (verbose) print((Map)data);
		} else if (data instanceof List) {
			if (verbose) printEvents((List)data);
		} else {
			if (verbose) out.println(data);
		}
	}

	private final void printEvents(final List<Map<String, Object>> list) {
		list.forEach(this::printEvent);
	}

	private void printEvent(Map<String, Object> data) {
		if (template!=null) {
			// Strings.format calls back into apply for each value, so only "time" gets special
			// formatting.
			out.println(Strings.format(template, Normalizer.addIsoTimes(data, 0L), this));
		} else {
			out.println(data);
		}
	}

	/*
	 * composite:
	 *    0 - normal event
	 *    1 - combined events
	 *    2 - batched events
	 */
	private final void print(final Map<String, Object> data) {
		// Only an Integer composite equal to CompositeBatch is expanded. Any other value prints as
		// a single event.
		final Object composite=data.get("composite"); //$NON-NLS-1$
		if (composite instanceof Integer && (Integer)composite==EventSchema.CompositeBatch) {
			final Object events=data.get("events"); //$NON-NLS-1$
			if (events instanceof List) {
				// These keys are removed from the outer map before its remaining entries are
				// copied into every event. This mutates the decoded map.
				data.remove("events"); //$NON-NLS-1$
				data.remove("composite"); //$NON-NLS-1$
				data.remove("device_end_time"); //$NON-NLS-1$
				printEvents(inflate(data.entrySet(), (List)events));
			} else {
				logger.warn("Received batch composite data without embedded events"); //$NON-NLS-1$
				printEvent(data);
			}
		} else {
			printEvent(data);
		}
	}

	/**
	 * Each event is copied, and common entries are added only for keys the event lacks, so event
	 * values win. For example, common {host=a, sev=3} with event {sev=5} gives {sev=5, host=a}.
	 */
	private static List<Map<String,Object>> inflate(final Set<Map.Entry<String,Object>> common, List<Map<String,Object>> events) {
		final List<Map<String,Object>> objects=new ArrayList<>(events.size());
		for (Map<String,Object> event : events) {
			final Map<String,Object> data=new LinkedHashMap<>(event);
			common.stream().filter(entry -> !event.containsKey(entry.getKey())).forEach(entry -> data.put(entry.getKey(), entry.getValue()));
			objects.add(data);
		}
		return objects;
	}

	@Override
	public final String apply(String s, Object o) {
		// When the value cannot be decoded as a zoned time, the current local time is printed
		// instead. Without a "date_format", "time" falls through to String.valueOf like every
		// other key, and null values print as "null".
		if ("time".equals(s) && formatter!=null) { //$NON-NLS-1$
			final Optional<ZonedDateTime> zoned=TimeUtils.decodeZonedTime(o);
			return zoned.map(formatter::format).orElseGet(()-> formatter.format(LocalDateTime.now()));
		}
		return String.valueOf(o);
	}

	private static PrintStream createPrintStream(final String filename) {
		if (filename!=null) {
			try {
				return new PrintStream(new FileOutputStream(filename), false, "UTF-8"); //$NON-NLS-1$
			} catch (FileNotFoundException | UnsupportedEncodingException e) {
				logger.warn("unable to open file: {}", filename, e); //$NON-NLS-1$
			}
		}
		return System.out;
	}

	private static DateTimeFormatter getFormatter(final String format) {
		// No pattern gives a null formatter, which disables time formatting in apply. An invalid
		// pattern makes ofPattern throw IllegalArgumentException.
		return format!=null?DateTimeFormatter.ofPattern(format):null;
	}
}
