package com.lanretro.lib.tools;

import java.util.Arrays;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles Java source held in memory and loads the resulting classes
 * through a private class loader, with optional compiler options.
 */
public class RuleCompiler<T> {
    private final RuleFileManager fileManager;
    /**
     * This is null on a runtime without a system compiler, and the constructor rejects that case.
     */
    private final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    private final Iterable<String> options;
    private final DiagnosticCollector<JavaFileObject> diagnostics;

    public RuleCompiler() {
        // Null options means the compiler defaults.
        this(null);
    }

    // Compiler options include:
    // "-d", [the directory where you want the generated classes])
    // "-cp", "dir1" + File.pathSeparator + "dir2"
    public RuleCompiler(Iterable<String> options) {
        if (compiler == null) {
            throw new IllegalStateException("Cannot find the system Java compiler. Check that your class path includes tools.jar");
        }
        this.diagnostics = new DiagnosticCollector<JavaFileObject>();
        // Output goes to the in-memory file manager. One diagnostics collector serves every
        // compile, so it also holds messages from earlier calls.
        this.fileManager = new RuleFileManager(compiler.getStandardFileManager(diagnostics, null, null));
        this.options = options;
    }

    @SuppressWarnings("unchecked")
    public Class<T> compile(String name, CharSequence source) throws RuleCompilerException, ClassNotFoundException {
        JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnostics, options, null,
                Arrays.asList(new RuleSourceObject(name, source)));
        // On success the class is loaded through the private loader. On failure the collected
        // diagnostics travel with the exception.
        if (task.call()) {
            return loadClass(name);
        } else {
            throw new RuleCompilerException("Compilation failed", name, diagnostics);
        }
    }

    @SuppressWarnings("unchecked")
    public Class<T> loadClass(String name) throws ClassNotFoundException {
        // Unchecked cast: the loaded class is not checked against T here, so a mismatch surfaces
        // at the caller.
        return (Class<T>)fileManager.getClassLoader(null).loadClass(name);
    }
}
