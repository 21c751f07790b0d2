/*
 * Boots the service as a process-wide singleton: the constructor resolves config directories,
 * loads, initializes and registers the global modules, and then builds the Supervisor, exiting the
 * JVM if any of that fails. init() installs a default uncaught-exception handler, starts the
 * supervisor, and registers a shutdown hook that calls shutdown(). shutdown() stops the supervisor
 * first, then every global module, then the base module. Global modules live in a static
 * case-insensitive registry that any code can query through dependsOn.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Strings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class Application extends SimpleModule {
  private static final Logger logger = LoggerFactory.getLogger(Application.class);
  private static final Logger lifecycle = LoggerFactory.getLogger("lifecycle");
  static final Marker Started = MarkerFactory.getMarker("app/start");
  private static final Marker Stopped = MarkerFactory.getMarker("app/stop");
  private static final Locale US = Locale.US;
  private final Supervisor supervisor;
  /**
   * Registry of global modules, keyed by lower-cased name; concurrent because lookups can come
   * from any module thread.
   */
  private static final Map<String, Module> globals = new ConcurrentHashMap<>();
  private static final String Globals = "globals";
  private static final String Path = "path";
  /**
   * Singleton, guarded by the synchronized instance methods.
   */
  private static Application main = null;
  /**
   * When false, init() never returns, so the calling thread stays alive.
   */
  private final boolean terminate;
  public final String version;

  /**
   * Get main instance
   */
  public static synchronized Application instance(Settings config) {
    // Only the first call's settings are used; later calls return the same instance and ignore
    // their argument.
    if (main == null) {
      main = new Application(config);
    }
    return main;
  }

  /**
   * Returns null until instance(Settings) has been called.
   */
  public static synchronized Application instance() {
    return main;
  }

  private Application(Settings config) {
    super(config);
    lifecycle.info(Started, "Starting the service");
    this.version = config.getString("version");
    // Defaults to true when "terminate" is absent.
    this.terminate = config.get("terminate", Boolean.TRUE);

    // Only an explicit Boolean true enables this; a string "true" does not.
    if (Boolean.TRUE.equals(config.get("allow_self-signed_certs"))) {
      XTrustProvider.install();
      HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> XTrustProvider.isSelfSigned(session));
    }

    try {
      // Relative include paths resolve against the configured home, or the current working
      // directory when no home is set.
      Path home = config.home().orElse(Paths.get(".").toAbsolutePath());
      List<Path> paths = includes(home, config.get(Path));
      ClassLoader parent = Thread.currentThread().getContextClassLoader();

      // Global modules are loaded and initialized before the Supervisor is constructed.
      loadGlobalModules(config, paths, parent);

      this.supervisor = new Supervisor(config, paths, parent);
      return;

    } catch (Error e) {
      // Failure paths tag the lifecycle log with status_id 2; success and stop use 1.
      MDC.put("status_id", "2");
      lifecycle.error(Started, "Failed to load the service's modules: " + e.getMessage(), e);
      // Errors, including the InvalidConfigError thrown by loadGlobalModules, exit with EINVAL;
      // every other throwable exits with ERROR.
      System.exit(EINVAL);

    } catch (Throwable t) {
      MDC.put("status_id", "2");
      lifecycle.warn(Started, "Unable to load the service's modules", t);
      System.exit(ERROR);
    }

    // Reached only if System.exit returns; it ends the constructor abruptly so the final
    // supervisor field never has to be assigned on this path.
    throw new Error();
  }

  /**
   * Accepts one path string or a list of them and keeps only entries that resolve to existing
   * directories; any other type, or a blank string, yields an empty list.
   */
  private static List<Path> includes(Path home, Object obj) {
    if (obj instanceof String) {
      String path = ((String)obj).trim();
      if (!path.isEmpty()) {
        final Path dir = resolvePath(home, path);
        if (Files.isDirectory(dir)) {
          logger.debug("Using config directory: {}", dir);
          return Collections.singletonList(dir);
        } else {
          logger.warn("Invalid config directory: {}", dir);
        }
      }
    } else if (obj instanceof List) {
      List<String> paths = Message.cast(obj);
      List<Path> list = new ArrayList<>(paths.size());
      for (String path : paths) {
        if (!path.isEmpty()) {
          final Path dir = resolvePath(home, path);
          if (Files.isDirectory(dir)) {
            logger.debug("Adding config directory: {}", dir);
            list.add(dir);
          } else {
            logger.info("Missing config directory: {}", dir);
          }
        }
      }
      return list;
    }
    return Collections.emptyList();
  }

  private static Path resolvePath(Path dir, String name) {
    final Path path = Paths.get(name);
    // Example: with home /opt/app, "conf/../etc" becomes /opt/app/etc, while "/etc/app/" is kept
    // absolute and normalized to /etc/app.
    return path.isAbsolute() ? path.normalize() : dir.resolve(path).normalize();
  }

  private void setDefaultUncaughtExceptionHandler() {
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      try {
        logger.warn("Handling uncaught throwable on thread: {}", thread.getName(), throwable);
        initiateAbnormalExit("Uncaught throwable on thread %s: %s", thread.getName(), Exceptions.details(throwable));

      } catch (Throwable t1) {
        try {
          System.err.println("Caught throwable handling uncaught throwable - terminating");
        } catch (Throwable ignored) {
        }
        System.exit(FAILED);
      }
    });
  }

  @Override
  public void init() throws Exception {
    // The handler is installed before anything starts, so failures on module threads during
    // startup are caught too.
    setDefaultUncaughtExceptionHandler();
    super.init();
    try {
      supervisor.init();
    } catch (Throwable t) {
      MDC.put("status_id", "2");
      lifecycle.warn(Started, "Unable to start the service", t);
      System.exit(ERROR);
    }

    // Shutdown runs on JVM exit or interrupt; the "stopped" lifecycle line is logged even when
    // shutdown throws.
    final Thread thread = new Thread(() -> {
      logger.debug("The service shutdown has been initiated...");
      try {
        shutdown();

      } catch (Exception e) {
        logger.error("Unable to shutdown some modules", e);

      } finally {
        MDC.put("status_id", "1");
        lifecycle.info(Stopped, "The service has stopped");
        MDC.clear();
      }
    }, "Interrupt signal hook");

    Runtime.getRuntime().addShutdownHook(thread);

    MDC.put("status_id", "1");
    lifecycle.info(Started, "The service has started");
    MDC.clear();

    // Sleeps forever in a loop, because Thread.sleep(Long.MAX_VALUE) can still return.
    if (!terminate) {
      for (;;) {
        Thread.sleep(Long.MAX_VALUE);
      }
    }
  }

  @Override
  public void shutdown() {
    supervisor.shutdown();

    globals.forEach((name, module) -> {
      logger.debug("Shutting down global module: {}", name);
      module.shutdown();
    });
    super.shutdown();
  }

  public static Module dependsOn(final String name) {
    // Lookup is case-insensitive; a null name returns null rather than throwing.
    return name != null ? globals.get(name.toLowerCase(US)) : null;
  }

  public static void registerGlobalModule(final String name, final Module module) {
    // A duplicate name, compared case-insensitively, throws and leaves the existing module in
    // place.
    if (globals.putIfAbsent(name.toLowerCase(US), module) != null) {
      throw new InvalidConfigError("Module " + name + " already exists");
    }
  }

  public Sink<Message> getModuleSink(final String module) {
    return supervisor.getModuleSink(module);
  }

  public Set<String> getModules() {
    return Collections.unmodifiableSet(supervisor.getModules());
  }

  private static void loadGlobalModules(Settings config, List<Path> paths, ClassLoader parent) {
    final List<Map<String, Object>> list = config.get(Globals, Collections.emptyList());

    if (logger.isDebugEnabled()) {
      logger.debug("Loading global modules: {}",
              Strings.listToString(list.stream().map(m -> m.get("name")).collect(Collectors.toList())));
    }

    // Each entry is loaded, initialized, started on its own thread if runnable, and only then
    // registered; a duplicate name is therefore caught only after the module is already running.
    // Checked exceptions are wrapped in InvalidConfigError.
    for (final Map<String, Object> map: list) {
      try {
        final Settings cfg = config.valueOf(map);
        final ModuleDesc desc = new ModuleDesc(cfg, paths, parent);
        final Module module = desc.loadModule();
        module.init();
        if (module instanceof RunnableModule) {
          Supervisor.startModuleThread((RunnableModule)module);
        }
        registerGlobalModule(desc.name, module);

      } catch (Exception e) {
        throw new InvalidConfigError("Unable to load global module: " + map.get("name"), e);
      }
    }
  }
}
