/*
 * Instantiates module classes by reflection, choosing one of four public constructor shapes:
 * (Settings, Source), (Settings, Sink), (Settings, Source, Sink) or (Settings). Any failure,
 * whether a missing constructor or an exception thrown inside it, becomes a ModuleLoaderError
 * naming the class and the configured module name.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public final class ModuleFactory {
	static Module.Consumer createModule(Class<Module.Consumer> cls, Settings config, Source<?> source) throws ModuleLoaderError {
		try {
			// getConstructor finds only public constructors, so module classes must declare the
			// matching constructor as public.
			return cls.getConstructor(Settings.class, Source.class).newInstance(config, source);
		} catch (Exception e) {
			throw error(cls, errorMessage(config), e);
		}
	}

	static Module.Producer createModule(Class<Module.Producer> cls, Settings config, Sink<?> sink) throws ModuleLoaderError {
		try {
			return cls.getConstructor(Settings.class, Sink.class).newInstance(config, sink);
		} catch (Exception e) {
			throw error(cls, errorMessage(config), e);
		}
	}

	static Module.Transformer createModule(Class<Module.Transformer> cls, Settings config, Source<?> source, Sink<?> sink) {
		try {
			return cls.getConstructor(Settings.class, Source.class, Sink.class).newInstance(config, source, sink);
		} catch (Exception e) {
			throw error(cls, errorMessage(config), e);
		}
	}

	static Module createModule(Class<Module> cls, Settings config) {
		try {
			return (cls.getConstructor(Settings.class).newInstance(config));
		} catch (Exception e) {
			throw error(cls, errorMessage(config), e);
		}
	}

	private static String errorMessage(final Settings config) {
		// A null config still yields a message, with an empty module name.
		return "Unable to load configuration: " + (config != null ? config.get(Module.Name) : "");
	}

	private static ModuleLoaderError error(Class<?> cls, String message, Throwable cause) {
		return new ModuleLoaderError(cls, message, cause);
	}

	private ModuleFactory() {}
}
