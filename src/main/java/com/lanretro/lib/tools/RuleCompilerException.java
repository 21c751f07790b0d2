/*
 * Checked failure of an in-memory compilation, carrying the class name and the diagnostic
 * collector used for the compile.
 */
package com.lanretro.lib.tools;

import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

public class RuleCompilerException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String className;
    private final DiagnosticCollector<JavaFileObject> diagnostics;

    public RuleCompilerException(String message, String className, DiagnosticCollector<JavaFileObject> diagnostics) {
        super(message);
        this.diagnostics = diagnostics;
        this.className = className;
    }

    public List<Diagnostic<? extends JavaFileObject>> getDiagnostics() {
        // Read from the collector when called, so the list holds whatever the collector contains
        // at that moment.
        return this.diagnostics.getDiagnostics();
    }

    public String getClassName() {
        return this.className;
    }
}
