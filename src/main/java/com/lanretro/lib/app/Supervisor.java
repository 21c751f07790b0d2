package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.LoggingSink;
import com.lanretro.lib.queue.PrintSink;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Lists;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A module supervisor which manages a group of inter-depended data pipeline modules.
 *
 */
public class Supervisor extends SimpleModule {
    /**
     * Each module is initialized and started in list order, so a module's thread runs before later
     * modules are initialized.
     */
    private static final Logger logger = LoggerFactory.getLogger(Supervisor.class);

    // modules are loaded specified path defined in the configuration file
    private static final String Modules = "modules";

    // list of data pipeline modules
    private final List<Module> modules;

    // module queues which use to pass data among individual modules
    private final Map<String, QueueRef> queues;

    /**
     * Read in seconds; joinAllThreads multiplies it by 1000, so the default of 10 waits up to
     * 10000 ms per module.
     */
    private static final String ShutdownTimeout = "shutdown_timeout";

    private static final int DEFAULT_SHUTDOWN_TIMEOUT = 10;

    private final int shutdownTimeout;

    /**
     * The constructor of Supervisor
     *
     * @param config settings of the supervisor
     * @param paths paths used to load the modules
     * @param parent parent class loader of the modules
     * @throws InvalidConfigError thrown if fails to initialize supervisor
     */
    Supervisor(Settings config, List<Path> paths, ClassLoader parent) {
        // instance id of the supervisor node
        super(new SimpleSettings(Collections.singletonMap("name", supervisorName(config))));

        // Any failure here, including an InvalidConfigError from loading, is wrapped once more as
        // "Invalid configuration".
        try {
            shutdownTimeout = config.get(ShutdownTimeout, DEFAULT_SHUTDOWN_TIMEOUT);

            // Descriptors come first because each one carries the queue that createModuleQueues
            // collects.
            final List<ModuleDesc> list = loadModuleDesc(config, paths, parent);

            if (!list.isEmpty()) {
                // Queues must be assigned before loadModules, since getStatsSink and getModuleSink
                // look sinks up in this map.
                queues = createModuleQueues(list);
                modules = loadModules(config, list);
            } else {
                // With no configured modules the supervisor still runs, with an immutable empty
                // queue map and no modules.
                queues = Collections.emptyMap();
                modules = new ArrayList<>();
            }

        } catch (Exception e) {
            throw new InvalidConfigError("Invalid configuration", e);
        }
    }

    /**
     * A null name logs, an empty name prints to stdout, and a name matching a queue opens that
     * queue and returns it. Any other name writes to a file named after the original-case name
     * plus ".json", so "Stats" becomes Stats.json.
     */
    private Sink<Message> getStatsSink(String sink) throws FileNotFoundException, UnsupportedEncodingException {
        if (sink == null) {
            return new LoggingSink<>(logger);
        } else if (sink.isEmpty()) {
            return new PrintSink<>(System.out);
        } else {
            final String name = sink.toLowerCase(Locale.US);

            // Only lowercase queue names can match, because the lookup key is lowercased.
            if (queues.containsKey(name)) {
                return queues.get(name).open();
            } else {
                return new PrintSink<>(sink + ".json");
            }
        }
    }

    @Override
    public void init() throws Exception {
        super.init();

        // Monitors get the full module list before their own init, so they can see every module,
        // including ones not yet initialized.
        for (Module module : modules) {
            if (module instanceof Module.Monitor) {
                ((Module.Monitor) module).modules(modules);

                if (logger.isInfoEnabled()) {
                    logger.info("loaded module monitor: {} ", module);
                }
            }

            module.init();

            if (module instanceof RunnableModule) {
                startModuleThread((RunnableModule) module);

                if (logger.isInfoEnabled()) {
                    logger.info("started module: {}", module);
                }
            }
        }

        if (logger.isInfoEnabled()) {
            // Logged after every module has been started, so it shows usage right after startup.
            printQueueUsage((name, queue) -> logger.info("queue: {}, size={}, usage={}", name, queue.capacity(), queue.usage()));
        }
    }

    private void printQueueUsage(BiConsumer<String, QueueRef> printer) {
        // Queue entries may be null for descriptors without a queue, and they are skipped.
        queues.entrySet().stream().filter(q -> q.getValue() != null).forEach(q -> printer.accept(q.getKey(), q.getValue()));
    }

    @Override
    public void shutdown() {
        // All modules are told to shut down before any join, so they stop in parallel. The total
        // wait is at most one timeout per runnable module.
        shutdownModules(modules.stream());

        joinAllThreads(modules.stream().filter(module -> module instanceof RunnableModule).map(m -> ((RunnableModule)m)));

        if (logger.isInfoEnabled()) {
            printQueueUsage((name, queue) -> logger.info("queue closed status: {}, usage={}", name, queue.usage()));
        }

        super.shutdown();
    }

    private static void shutdownModules(Stream<Module> modules) {
        modules.forEach(module -> {
            try {
                if (logger.isInfoEnabled()) {
                    logger.info("shutting down module: {}", module);
                }

                module.shutdown();
            } catch (Throwable t) {
                // A failing module is logged and the rest are still shut down.
                logger.warn(String.format("module %s shutdown failed", module), t);
            }
        });
    }

    private void joinAllThreads(Stream<RunnableModule> stream) {
        stream.forEach(module -> {
            try {
                if (logger.isInfoEnabled()) {
                    logger.info("waiting for {} module to terminate...", module);
                }
                module.join(shutdownTimeout * 1000);
            } catch (InterruptedException e) {
                // An interrupt ends only this wait, and joining moves on to the next module.
                logger.warn("module {} thread did not properly stop", module);
            }
        });
    }

    /**
     * opens module sink object which can be used to send data to a module
     * @param name the module name
     * @return an opened module sink object
     */
    Optional<Sink<Message>> moduleSink(String name) {
        if (name == null) {
            logger.warn("module name is null");
            return Optional.empty();
        }

        // Lookup is case-insensitive only if the queue names are stored in lowercase.
        final String key = name.toLowerCase(Locale.US);

        // An unknown name and a queue whose open() returns null both give an empty result.
        final Sink<Message> sink = queues.containsKey(key) ? queues.get(key).open() : null;

        if (sink == null) {
            logger.warn("module {} has no sink object", name);
            return Optional.empty();
        }

        if (logger.isInfoEnabled()) {
            logger.info("module {} sink -> {}", name, sink);
        }

        return Optional.of(sink);
    }

    /**
     * Gets the target sink, creates a new file sink object if it's not configured.
     *
     * @param name the module name
     * @return the module sink object
     */
    Sink<Message> getModuleSink(String name) {
        // A null name gives no sink and an empty name prints to stdout. Any other name resolves to
        // a queue, or to a file when no queue has that name.
        if (name == null) {
            return null;
        } else if (name.isEmpty()) {
            return new PrintSink<>(System.out);
        } else {
            return using(name.toLowerCase(Locale.US));
        }
    }

    private Sink<Message> using(String name) {
        final QueueRef queue = queues.get(name);

        if (queue == null) {
            // Unlike getStatsSink, the file name is the lowercased name with no suffix added.
            logger.warn("using a file as next module: {}", name);
            try {
                return new PrintSink<>(name);
            } catch (FileNotFoundException | UnsupportedEncodingException e) {
                // Thrown as an Error, so the catch (Exception) blocks in this class do not handle
                // it.
                throw new Error("invalid configuration: unable to create next: " + name, e);
            }
        }

        return queue.open();
    }

    Set<String> getModules() {
        // This is the live key set of the queue map, so it includes queues whose value is null.
        return queues.keySet();
    }

    private static String supervisorName(Settings config) {
        // A missing name gives "supervisor@null" through string concatenation.
        return "supervisor@" + config.getString("name");
    }

    /**
     * Loads all configured module descriptors from the configurations and returns a list of {@link ModuleDesc} objects.
     *
     * @param config settings of the supervisor
     * @param paths paths used to load the modules
     * @param parent parent class loader of the modules
     * @return the list of {@link ModuleDesc} objects which will be loaded
     */
    private List<ModuleDesc> loadModuleDesc(Settings config, List<Path> paths, ClassLoader parent) {

        final List<Map<String, Object>> list = config.get(Modules);

        // A missing or empty "modules" entry means no modules.
        if (Lists.isEmpty(list)) {
            return Collections.emptyList();
        }

        final List<ModuleDesc> modules = new ArrayList<>();

        for (Map<String, Object> map : list) {
            try {
                // The anonymous subclass sends sink lookups back to this supervisor's queues, or
                // to a file when no queue matches.
                modules.add(new ModuleDesc(config.valueOf(map), paths, parent) {
                    @Override
                    protected final Sink<Message> findSink(String name) {
                        if (Supervisor.logger.isInfoEnabled()) {
                            Supervisor.logger.info("module {} using queue: {}", this.name, name);
                        }

                        return Supervisor.this.getModuleSink(name);
                    }
                });
            } catch (Exception e) {
                // The first bad entry stops the whole load and reports the module name and the
                // config folder.
                throw new InvalidConfigError(String.format("Unable to load config: %s, path: (%s)", map.get("name"), config.folder()), e);
            }
        }

        logger.info("all modules has been added successfully");

        return modules;
    }

    private List<Module> loadModules(Settings config, List<ModuleDesc> descriptors) throws FileNotFoundException, UnsupportedEncodingException {
        List<Module> modules = new ArrayList<>();

        for (ModuleDesc desc : descriptors) {
            try {
                Module module = desc.loadModule();

                // Only SimpleModule instances get a back-reference to the supervisor.
                if (module instanceof SimpleModule) {
                    ((SimpleModule)module).setSup(this);
                }

                modules.add(module);
            } catch (Exception e) {
                throw new InvalidConfigError(String.format("Unable to load module %s", desc.name), e);
            }
        }

        Settings stats = config.getSettings("stats");

        if (stats != null) {
            // deprecated code
            logger.warn("loading deprecated stat collector, convert it to a regular module");

            modules.add(new StatsCollectorModule(stats, getStatsSink(stats.getString("sink"))));
        }

        logger.info("all modules loaded successfully");

        // Monitors receive this same unmodifiable list through modules().
        return Collections.unmodifiableList(modules);
    }

    /**
     * Creates all necessary (shared) module-to-module queues, and the same module queue can be shared by two or more
     * senders or receivers, depending on the application mode.
     *
     * @param descriptors loaded module list
     * @return the queues which are created and shared across the modules
     */
    private static Map<String, QueueRef> createModuleQueues(List<ModuleDesc> descriptors) {
        final Map<String, QueueRef> queues = new HashMap<>();

        for (ModuleDesc desc : descriptors) {
            // Descriptors with the same queue name share one map slot, and the later descriptor
            // replaces the earlier one.
            queues.put(desc.queueName(), desc.queue);
        }

        if (logger.isInfoEnabled()) {
            logger.info("created queues: {}", queues.keySet());
        }

        return queues;
    }

    static void startModuleThread(RunnableModule module) {
        module.start();
    }

    /**
     * Gets current running modules.
     *
     * @return the raw modules of the supervisor
     */
    public final List<Module> modules() {
        // This is the list instance itself, not a copy.
        return modules;
    }
}
