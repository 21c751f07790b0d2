package com.lanretro.lib.tools;

import java.io.IOException;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;

final class RuleFileManager extends ForwardingJavaFileManager<JavaFileManager> {
    private RuleClassLoader classLoader = new RuleClassLoader();

    RuleFileManager(JavaFileManager fileManager) {
        super(fileManager);
    }

    @Override
    public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind, FileObject sibling) throws IOException {
        // Each output file is kept in memory and registered with the loader under its name.
        // Nothing is written to disk, and findClass can define the class after compilation.
        // A loader defines a name once, so new code for a class already loaded goes to a new loader.
        RuleClassObject file = new RuleClassObject(name, kind);
        if (classLoader.isLoaded(name))
            classLoader = new RuleClassLoader();
        classLoader.add(name, file);
        return file;
    }

    @Override
    public ClassLoader getClassLoader(Location location) {
        return classLoader;
    }
}
