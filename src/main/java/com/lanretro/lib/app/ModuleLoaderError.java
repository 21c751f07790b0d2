/*
 * Unchecked Error for a module that could not be built, with its message prefixed by the class
 * name.
 */
package com.lanretro.lib.app;

public class ModuleLoaderError extends Error {
	private static final long serialVersionUID = -1L;

	public ModuleLoaderError(Class<?> cls, String message, Throwable cause) {
		super(cls.getName() + ": " + message, cause);
	}
}
