/*
 * Provides a closeable class loader that can load from an extra class path. When a non-empty class
 * path is given, the loader delegates to a new URLClassLoader over those entries and closes it on
 * close(); otherwise it simply delegates to the parent and close() does nothing.
 */
package com.lanretro.lib.app;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

public class CustomClassLoader extends ClassLoader implements Closeable {
  private final boolean closable;

  protected CustomClassLoader(ClassLoader parent, boolean closable) {
    super(parent);
    this.closable = closable;
  }

  public static CustomClassLoader createClassLoader(List<String> classPath) throws IOException {
    return createClassLoader(classPath, Thread.currentThread().getContextClassLoader());
  }

  public static CustomClassLoader createClassLoader(List<String> classPath, ClassLoader parent) throws IOException {
    // A null or empty class path wraps the parent directly and marks it non-closable, so close()
    // never closes a loader it did not create.
    return classPath != null && !classPath.isEmpty()
        ? new CustomClassLoader(URLClassLoader.newInstance(classPath2Urls(classPath), parent), true)
        : new CustomClassLoader(parent, false);
  }

  @Override
  public void close() throws IOException {
    if (closable) {
      ((Closeable) getParent()).close();
    }
  }

  public static URL[] classPath2Urls(List<String> classPath) throws IOException {
    final URL[] urls = new URL[classPath.size()];
    for (int i = 0; i < urls.length; i++) {
      // Entries are canonicalized first; relative ones such as "lib/a.jar" resolve against the
      // working directory, and a missing file still yields a URL.
      urls[i] = new File(classPath.get(i)).getCanonicalFile().toURI().toURL();
    }
    return urls;
  }
}
