/*
 * File-system helpers: read a whole file as UTF-8 text, take a file-name extension, expand
 * class-path entries whose last name part holds glob wildcards, and parse a JSON file.
 */
package com.lanretro.lib.util;

import com.lanretro.lib.parser.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Files {
    public final static String JsonFileExt = ".json";

    private Files() {
    }

    public static String readFile(String filename) throws IOException {
        return readFile(Paths.get(filename));
    }

    public static String readFile(File file) throws IOException {
        return readFile(file.toPath());
    }

    public static String readFile(Path path) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    public static String getFileExt(String filename) {
        // The dot is kept, and a leading dot does not count: "a.tar.gz" gives ".gz", while
        // ".profile" and "README" give "".
        int pos = filename.lastIndexOf('.');
        return (pos > 0) ? filename.substring(pos) : "";
    }

    /**
     * Handle extended filenames, which can include wildcard charaters such as:
     * '*' and '?'
     * 
     * Does not support pattern matching within folder names 
     */
    public static List<String> getClassPath(List<String> paths) {
        if (paths != null) {
            List<String> classpath = new ArrayList<>(paths.size());
            for(String path : paths) {
                classpath.addAll(getClassPath(path));
            }
            return classpath;
        } else
            return Collections.emptyList();
    }

    public static List<String> getClassPath(String name) {
        final File file = new File(name);

        // Is it a plain, simple path?
        if (file.exists()) {
            // An existing path is returned unchanged, even if it contains wildcard characters.
            return Collections.singletonList(name);
        }

        // Handle wildcard patterns in the file name
        File parent = getParent(file.getParentFile());
        if (parent.isDirectory()) {
            File[] files = parent.listFiles();
            // listFiles returns null on an I/O error, which ends in an empty list, the same as a
            // missing directory.
            if (files != null) {
                String pattern = file.getName();
                PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
                List<String> classpath = new ArrayList<>(files.length);
                for(File f : files) {
                    if (matcher.matches(Paths.get(f.getName()))) {
                        classpath.add(f.getPath());
                    }
                }
                return classpath;
            }
        }

        return Collections.emptyList();
    }

    private static File getParent(File path) {
        return (path != null) ? path : new File(".");        
    }

    @SuppressWarnings("unchecked")
    public static <T> T readJson(final Path path) throws IOException {
        // The cast is unchecked, so a type mismatch surfaces where the caller uses the result.
        return (T) JsonParser.parse(java.nio.file.Files.readAllBytes(path));
    }
}
