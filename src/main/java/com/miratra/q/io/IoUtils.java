/*
 * File helpers over java.nio.file: copying and moving that replace an existing target, moves
 * retried on failure, and listing a folder's direct entries, with read errors giving an empty
 * list.
 */
package com.miratra.q.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class IoUtils {
    private IoUtils() {
    }

    /**
     * Copies the file, replacing the target.
     */
    public static void copy(Path source, Path target) throws IOException {
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Moves the file, replacing the target, trying up to the given number of times 10 ms apart
     * (a file another process holds open may not move at once); tells whether it moved.
     */
    public static boolean moveWithRetries(Path source, Path target, int attempts) {
        // The loop leaves only by a successful move, a failure on the last attempt or an
        // interrupt. With attempts 3 there are at most three moves and two 10 ms sleeps; attempts
        // of 1 or less still try once.
        for (int attempt = 1; ; attempt++) {
            try {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                if (attempt >= attempts) {
                    return false;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and stops retrying.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * The folder's entries; none when it does not exist or cannot be read.
     */
    public static List<Path> listFiles(Path directory) {
        try (Stream<Path> files = Files.list(directory)) {
            return new ArrayList<>(files.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }
}
