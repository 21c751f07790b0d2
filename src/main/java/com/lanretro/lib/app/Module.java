package com.lanretro.lib.app;

import com.lanretro.lib.stats.Statistics;

import java.util.List;

/**
 * Interface for managed modules.
 */
public interface Module {
	// return codes
	int OK = 0;
	/**
	 * Failure codes are all nonzero, and ERROR is kept well apart from the small specific codes.
	 */
	int ERROR = 255;
	int FAILED = 1;
	int EINVAL = 2;
	int ENOMEM = 3;

	// common module properties
	String Name = "name";
	String AppConfig = "application";
	String Ver = "version";
	String Desc = "desc";
	String Uses = "uses";
	/**
	 * Capacity of the input queue built for consumers and transformers; without it ModuleDesc uses
	 * its DefaultQueueSize of 8.
	 */
	String QueueSize = "queue_size";

	// stats names
	String ConsumedMessages = "consumed";
	String ProducedMessages = "produced";
	String Messages = "messages"; // generic
	String Dropped = "dropped";
	String Bytes = "bytes";
	String StackSize = "stack_size";

	/**
	 * Returns the statistics collected during its operation.
	 * @return the statistics
	 */
	Statistics statistics();

	/**
	 * Initialise the module for operation.
	 */
	void init() throws Exception;

	/**
	 * Shutdown the operation of the module.
	 */
	void shutdown();

	/**
	 * Transformer modules transform the input source and send it to the specified sink.
	 */
	interface Transformer extends Module {
	}

	/**
	 * Consumers take the input and perform an output operation on the data.
	 */
	interface Consumer extends Module {
	}

	/**
	 * Producers generate events from internal triggers and send them to the sink given at the
	 * construction.
	 */
	interface Producer extends Module {
	}

	interface Monitor extends Module {
		/**
		 * Gives the monitor the list of modules it watches.
		 */
		void modules(List<Module> modules);
	}
}
