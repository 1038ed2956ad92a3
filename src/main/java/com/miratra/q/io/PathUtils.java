/*
 * Path helpers for creating folders and naming a sibling file, as FetchTask does for its .part
 * files.
 */
package com.miratra.q.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PathUtils {
    private PathUtils() {
    }

    public static void createDirectories(Path directory) throws IOException {
        Files.createDirectories(directory);
    }

    /**
     * The path with the suffix added to its file name: "a/b" and "~" give "a/b~".
     */
    public static Path appendToFileName(Path path, String suffix) {
        return path.resolveSibling(getFileName(path) + suffix);
    }

    public static String getFileName(Path path) {
        // A root path has no file name, so getFileName returns null and this call fails with
        // NullPointerException.
        return path.getFileName().toString();
    }
}
