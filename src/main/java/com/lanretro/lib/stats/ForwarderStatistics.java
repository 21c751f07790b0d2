package com.lanretro.lib.stats;

import com.lanretro.lib.msg.Settings;

/**
 * Facade to setup statistics.
 */
@SuppressWarnings("WeakerAccess")
public class ForwarderStatistics
{
	/**
	 * These names are what register publishes. IntegerCounter floors at zero, so a negative n
	 * cannot drive a count below zero.
	 */
	private final Counter succeed = new IntegerCounter("Sent");
	private final Counter failed = new IntegerCounter("Failed");

	/**
	 * Create a new statistics counters.
	 * @param _config settings
	 */
	public ForwarderStatistics(Settings _config) { }

	/**
	 * Register {@link #succeed} and {@link #failed} with a {@link Statistics}.
	 * Derived classes may choose to override to provide any additional setup.
	 * @param statistics the {@link Statistics} to setup
	 */
	public void register(Statistics statistics)
	{
		// Overrides should call this to keep Sent and Failed registered; counting itself works
		// whether or not this is called.
		statistics.add(succeed);
		statistics.add(failed);
	}

	/** accounting when one message is successfully processed */
	public final void successful() { succeed.inc(); }

	/**
	 * accounting when {@code n} number of message(s) are successfully processed
	 * @param n the number of successfully processed message(s)
	 */
	public final void successful(int n) { succeed.add(n); }

	/** accounting when one message failed to be processed */
	public final void unsuccessful() { failed.inc(); }

	/**
	 * accounting when {@code n} number of message(s) failed to be processed
	 * @param n the number of unsuccessfully processed message(s)
	 */
	public final void unsuccessful(int n) { failed.add(n); }
}
