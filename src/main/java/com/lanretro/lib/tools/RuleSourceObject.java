package com.lanretro.lib.tools;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * Java source held in memory, handed to the compiler by RuleCompiler.
 */
final class RuleSourceObject extends SimpleJavaFileObject {
    private final CharSequence source;

    RuleSourceObject(String name, CharSequence source) {
        super(URI.create("string:///" + name.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
        this.source = source;
    }

    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return source;
    }
}
