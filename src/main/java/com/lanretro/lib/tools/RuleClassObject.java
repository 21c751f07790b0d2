package com.lanretro.lib.tools;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * Compiler output held in memory until RuleClassLoader defines the class.
 */
final class RuleClassObject extends SimpleJavaFileObject {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    RuleClassObject(String name, Kind kind) {
        super(URI.create("bytes:///" + name.replace('.', '/') + kind.extension), kind);
    }

    @Override
    public OutputStream openOutputStream() {
        return bytes;
    }

    byte[] getByteCode() {
        // Each call returns a new array holding everything written so far.
        return bytes.toByteArray();
    }
}
