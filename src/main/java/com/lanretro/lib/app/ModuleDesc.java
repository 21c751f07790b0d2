/*
 * Describes one configured module and builds it. The constructor first merges any "file" or
 * "include" references into the settings, searching the given paths. It then loads the module
 * class through a class loader built from the configured class path, creates a queue when the
 * class is a consumer or transformer, and keeps the raw "next" value unresolved. Later, loadModule
 * picks a constructor shape from the Module subinterface the class implements and turns "next"
 * into a sink. Sink names resolve only through findSink, which returns null here.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.crypto.DecryptionException;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.parser.InvalidExpressionException;
import com.lanretro.lib.parser.PredicateBuilder;
import com.lanretro.lib.queue.BroadcastSink;
import com.lanretro.lib.queue.DemuxerSink;
import com.lanretro.lib.queue.FilterSink;
import com.lanretro.lib.queue.GuardedSink;
import com.lanretro.lib.queue.MulticastSink;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Files;
import com.lanretro.lib.util.Predicates;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleDesc {
	private static final Logger logger = LoggerFactory.getLogger(ModuleDesc.class);

	// properties
	public static final String ClassInfo = "load"; // load class information from configuration file
	public static final String ClassName = "class";
	public static final String ClassPath = "path";
	public static final String ConfigFile = "file";
	public static final String ConfigInclude = "include";
	public static final String Next = "next";
	public static final String Multicast = "cast";
	public static final String Demuxer = "demux";
	private static final String Filters = "filters"; // filters to apply for a sink
	public static final String When = "when";

	public static final int DefaultQueueSize = 8;

	// module configuration
	final String name;
	final Settings config;
	/**
	 * Directories searched in order for included config files and external filter files. The same
	 * list is passed to resolve in the constructor and reused by sink.
	 */
	final List<Path> paths; // used for resolving filter files

	private final Class<Module> classObject;
	final QueueRef queue;
	/**
	 * Raw "next" value as read from the settings: a name, a list of names, a map, or null. It is
	 * turned into a sink only in loadModule.
	 */
	private final Object next; // unresolved sink(s)

	/**
	 * The name is read after resolve, so an included file can supply it when the inline settings
	 * lack one. The class is loaded from the merged settings, and the queue kind depends on that
	 * class.
	 */
	ModuleDesc(final Settings settings, final List<Path> paths, ClassLoader parent) throws IOException, ClassNotFoundException {
		// Logs the settings as given, before any included files are merged.
		if (logger.isInfoEnabled()) logger.info("module config:\n{}", settings.format());
		this.paths = paths;
		config = resolve(settings, paths);
		name = config.getString(Module.Name);
		classObject = loadClass(config, parent);
		queue = createQueue(config, classObject);
		next = config.get(Next);
	}

	protected Sink<Message> findSink(String name) {
		// the sinks must be resolved by subclass
		return null;
	}

	/**
	 * load the module
	 */
	Module loadModule() throws Exception {
		Class<?> classObject=this.classObject;
		// Transformer is tested before Consumer and Producer, so a class implementing several of
		// these gets the transformer constructor. A plain Module gets no queue and no sink.
		if (Module.Transformer.class.isAssignableFrom(classObject)) {
			return ModuleFactory.createModule((Class<Module.Transformer>)classObject, config, queue, sink(config, next));
		} else if (Module.Consumer.class.isAssignableFrom(classObject)) {
			return ModuleFactory.createModule((Class<Module.Consumer>)classObject, config, queue);
		} else if (Module.Producer.class.isAssignableFrom(classObject)) {
			return ModuleFactory.createModule((Class<Module.Producer>)classObject, config, sink(config, next));
		} else if (Module.class.isAssignableFrom(classObject)) {
			return ModuleFactory.createModule((Class<Module>)classObject, config);
		} else {
			throw new InvalidConfigError(classObject.getName() + " is not a Module");
		}
	}

	/**
	 * load the class for the module from the settings
	 */
	@SuppressWarnings("unchecked")
	private static Class<Module> loadClass(Settings config, ClassLoader parent) throws IOException, ClassNotFoundException {
		final Settings src=loadClassInfo(config);
		// The class path comes from the source that named the class: either the module settings or
		// the file given by "load".
		final List<String> classPath=Files.getClassPath((List)src.get(ClassPath));
		final ClassLoader loader=CustomClassLoader.createClassLoader(classPath, parent);
		return (Class<Module>)loader.loadClass(src.getString(ClassName));
	}

	/**
	 * An inline "class" wins over a "load" file reference. When neither key is present,
	 * InvalidConfigError is thrown.
	 */
	private static Settings loadClassInfo(Settings config) throws IOException {
		if (config.contains(ClassName)) { // check for class first
			return config;
		} else if (config.contains(ClassInfo)) {
			// check for class reference
			return config.loadFile(config.getString(ClassInfo));
		}
		throw new InvalidConfigError(String.format("Missing class name in: %s", config));
	}

	/**
	 * Only consumers and transformers get a queue, sized by "queue_size" with a default of 8.
	 * Producers and plain modules get null.
	 */
	private static QueueRef createQueue(Settings config, Class<Module> cls) {
		final String name=config.getString(Module.Name);
		final int size=config.get(Module.QueueSize, DefaultQueueSize);
		QueueRef queue=null;
		if (Module.Consumer.class.isAssignableFrom(cls)) {
			queue=createQueue(name, size);
		} else if (Module.Transformer.class.isAssignableFrom(cls)) {
			queue=createQueue(name, size);
		}
		return queue;
	}

	/**
	 * Handles the simple forms of "next". A string resolves through findSink, a list becomes a
	 * broadcast to each named sink, and null means the module has no sink. Any other type is
	 * logged and rejected.
	 */
	private Sink<Message> sink(Object next) {
		if (next instanceof String) {
			return findSink((String)next);
		} else if (next instanceof List) {
			return broadcastSink((List)next);
		} else if (next == null) {
			// no sink given
		} else {
			logger.error("Invalid '{}' value: {}", Next, next);
			throw new InvalidConfigError("Invalid 'next' value: " + next);
		}
		return null;
	}

	/**
	 * create a sink according the type of the next field.
	 */
	@SuppressWarnings("unchecked")
	private Sink<Message> sink(final Settings config, Object next) throws InvalidExpressionException, IOException {
		// A map with "cast" or "demux" builds guarded sinks from its entries. Otherwise a map's
		// "filters" wraps the inner "next". A map that matches none of these falls through to the
		// simple form and is rejected there.
		if (next instanceof Map) {
			final Map<String,Object> obj = (Map<String,Object>) next;
			if (obj.containsKey(Multicast)) {
				// multicast to the sinks specified in the sub-field 'cast'
				return new MulticastSink<Message>(guardedSink(obj.get(Multicast)));
			} else if (obj.containsKey(Demuxer)) {
				// demux the message into routers
				return new DemuxerSink<Message>(guardedSink(obj.get(Demuxer)));
			} else {
				final Object filter=obj.get(Filters);
				if (filter instanceof Map) {
					// filter specified in the configuration
					return FilterSink.create(new SimpleSettings((Map<String, Object>)filter), sink(obj.get(Next)));
				} else if (filter instanceof String) {
					// filters specified in external file
					final Sink<Message> sink=sink(obj.get(Next));
					// Only NoSuchFileException falls back to the unfiltered sink. Any other
					// IOException propagates to loadModule's caller.
					try {
						return FilterSink.create(loadConfig(config, paths, (String) filter), sink);
					} catch (NoSuchFileException e) {
						logger.info("Unable to find the filter file: {}", filter);
						return sink; // fall back without filter
					}
				}
			}
		}
		return sink(next);
	}

	/**
	 * Names map to sinks one to one, in list order. A name that findSink cannot resolve
	 * contributes a null entry.
	 */
	private Sink<Message> broadcastSink(List<String> names) {
		final List<Sink<Message>> sinks=new ArrayList(names.size());
		sinks.addAll(names.stream().map(this::findSink).collect(Collectors.toList()));
		return new BroadcastSink(sinks);
	}

	/**
	 * <pre>
	 *   when:
	 *      next: $sink_name
	 * </pre>
	 * @return a list of GuardedSink
	 */
	@SuppressWarnings("unchecked")
	private List<GuardedSink<Message>> guardedSink(Object list) throws InvalidExpressionException {
		// Each list entry is a map holding an optional "when" expression and a simple "next".
		// Anything other than a list is rejected.
		if (list instanceof List) {
			final List<Map<String, Object>> conditions = (List) list;
			final List<GuardedSink<Message>> sinks = new ArrayList(conditions.size());
			for (Map<String, Object> cond : conditions) {
				sinks.add(createGuardSink((String) cond.get(When), sink(cond.get(Next))));
			}
			return sinks;
		}
		throw new InvalidConfigError("Invalid 'next' value: " + Next);
	}

	/**
	 * A non-null expression is parsed by PredicateBuilder, and a parse failure throws
	 * InvalidExpressionException.
	 */
	private static GuardedSink<Message> createGuardSink(final String exp, final Sink<Message> sink) throws InvalidExpressionException {
		if (exp != null) {
			return new GuardedSink<>(PredicateBuilder.create(exp), sink);
		} else {
			/*
			  No expression is defined, assume it always matches
			 */
			return new GuardedSink(Predicates.alwaysTrue(), sink);
		}
	}

	// load the continuing configuration(s)
	private static Settings resolve(final Settings config, final List<Path> path) throws IOException {
		// "file" takes precedence over "include". Each form merges into the settings through load.
		if (config.contains(ConfigFile)) {
			return load(config, path, config.getString(ConfigFile));
		} else if (config.contains(ConfigInclude)) {
			final Object included=config.get(ConfigInclude);
			if (logger.isInfoEnabled()) logger.info("loading included files: {}", included);
			// Files are loaded in list order, and each one merges into the result of the previous
			// one. For example, [a.yml, b.yml] gives (config + a) + b.
			if (included instanceof List) {
				Settings settings=config;
				for (String filename : (List<String>)included) {
					settings=load(settings, path, filename);
				}
				return settings;
			} else if (included instanceof Map) {
				// Under "first_found", each file is tried in order. The first that loads without
				// an IOException is returned, and failures are only logged. If none loads, control
				// reaches the final return with the original config.
				final Object list=((Map)included).get("first_found");
				if (list instanceof List) {
					for (String filename : (List<String>)list) {
						try {
							return load(config, path, filename);
						} catch (IOException e) {
							if (logger.isInfoEnabled()) logger.info("unable to find include file: {}", filename);
						}
					}
				} else {
					throw new InvalidConfigError("Invalid include object: " + included);
				}
			} else if (included instanceof String) {
				return load(config, path, (String) included);
			} else {
				throw new InvalidConfigError("Invalid include: " + included);
			}
		}
		// Reached without includes, or when no "first_found" candidate could be loaded.
		if (logger.isInfoEnabled()) logger.info("no include files found");
		return config;
	}

	/**
	 * load the content of the file of reference $filename and merge it into the existing settings
	 * @return the settings
	 */
	private static Settings load(final Settings config, final List<Path> paths, final String filename) throws IOException {
		if (logger.isDebugEnabled()) logger.debug("loading config file: {}", filename);
		// The loaded file's "name" is dropped when the including settings already have one, so the
		// inline name always survives the merge.
		final Settings more=loadConfig(config, paths, filename);
		if (logger.isInfoEnabled()) logger.info("loaded configuration: {}\n{}", filename, more.format());
		final Map<String,Object> map=more.toMap();
		if (config.contains(Module.Name)) {
			map.remove(Module.Name);
		}
		final Settings settings=SimpleSettings.merge(config, map);
		try {
			// Decryption runs on the merged result. A failure is rethrown with the file name
			// added.
			settings.decrypt();
			return settings;
		} catch (DecryptionException e) {
			throw new DecryptionException("Failed to decrypt configuration file: " + filename, e);
		}
	}

	/**
	 * load the config file from the resource or file path given
	 */
	private static Settings loadConfig(final Settings config, final List<Path> list, final String filename) throws IOException {
		// Each search path is tried in order, and the first readable match wins. For example, with
		// paths [/etc/app, conf] and "x.yml", /etc/app/x.yml is checked before conf/x.yml. If none
		// is readable, the name is passed to config.loadFile.
		for (Path p : list) {
			final Path path=p.resolve(filename).normalize();
			if (java.nio.file.Files.isReadable(path)) {
				if (logger.isInfoEnabled()) logger.info("Loaded configuration file: {}", path);
				return SimpleSettings.load(path.toString());
			}
		}
		return config.loadFile(filename);
	}

	@Override
	public String toString() {
		return name;
	}

	final String queueName() {
		// Locale.US keeps lowercasing independent of the default locale. Under a Turkish locale,
		// for example, "I" would otherwise lowercase to a dotless i.
		return name.toLowerCase(Locale.US);
	}

	private static QueueRef createQueue(final String name, final int size) {
		return new QueueRef(name, size);
	}
}
