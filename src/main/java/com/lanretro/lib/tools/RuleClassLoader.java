/*
 * Class loader that defines classes from bytecode registered in memory by name, and otherwise
 * resolves names through the loader of this library.
 */
package com.lanretro.lib.tools;

import java.util.HashMap;
import java.util.Map;

final class RuleClassLoader extends ClassLoader {
    private final Map<String,RuleClassObject> classes = new HashMap<String,RuleClassObject>();

    RuleClassLoader() {
        super(Thread.currentThread().getContextClassLoader());
    }

    RuleClassLoader(ClassLoader parent) {
        super(parent);
    }

    final void add(String name, RuleClassObject file) {
        classes.put(name, file);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Removing the entry means each registered bytecode is defined at most once; later
        // requests for that name are answered by the loader's record of the class it already
        // defined.
        RuleClassObject file = classes.remove(name);
        if (file != null)
            return defineClass(name, file.getByteCode());
        else {
            // try dynamic loading
            try {
                // Not compiled here: resolve through the loader of this library, then fall back
                // to the base behaviour.
                return Class.forName(name, false, RuleClassLoader.class.getClassLoader());
            } catch (ClassNotFoundException not_found) {
                // The base implementation throws ClassNotFoundException, so the name is reported
                // as unknown.
                return super.findClass(name);
            }
        }
    }

    final boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    private Class<?> defineClass(String name, byte[] bytes) {
        return defineClass(name, bytes, 0, bytes.length);
    }
}
