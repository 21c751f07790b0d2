/*
 * Compiles Java source text in memory into a loadable class and runs it. It then recompiles the
 * same class name from new source and checks that the new code runs. Lookup failures and compile
 * errors are checked for how they are reported.
 */
package com.lanretro.lib.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class RuleCompilerTest {

    @Test
    void compileAndLoad() throws Exception {
        RuleCompiler<Supplier<String>> compiler = new RuleCompiler<>();
        // get() builds the nested Inner class, so the 42 in the output shows the nested class
        // compiled and loaded as well.
        Class<Supplier<String>> cls = compiler.compile("rules.Hello",
                "package rules; public class Hello implements java.util.function.Supplier<String> {"
                + " public String get() { return \"hello \" + new Inner().x; }"
                + " static class Inner { int x = 42; } }");
        assertEquals("rules.Hello", cls.getName());
        assertEquals("hello 42", cls.getDeclaredConstructor().newInstance().get());
        // changed source under the same name runs the new code
        assertEquals("hello 7", compiler.compile("rules.Hello", "package rules; public class Hello implements"
                + " java.util.function.Supplier<String> { public String get() { return \"hello 7\"; } }")
                .getDeclaredConstructor().newInstance().get());
        // A name that was never compiled is not found through the compiler's loadClass.
        assertThrows(ClassNotFoundException.class, () -> compiler.loadClass("rules.Missing"));

        // A syntax error surfaces as RuleCompilerException, carrying the class name and a
        // non-empty list of diagnostics.
        RuleCompilerException e = assertThrows(RuleCompilerException.class,
                () -> compiler.compile("rules.Bad", "package rules; public class Bad { int x = ; }"));
        assertEquals("rules.Bad", e.getClassName());
        assertFalse(e.getDiagnostics().isEmpty());
    }
}
