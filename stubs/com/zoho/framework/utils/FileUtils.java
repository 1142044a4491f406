// Stand-in for the Mickey framework's FileUtils: the file copies and the move that the migration calls.
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class FileUtils {

    public static void copyFile(File source, File destination) throws IOException {
        Files.createDirectories(destination.toPath().getParent());
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyDirectory(File source, File destination) throws IOException {
        try (Stream<Path> paths = Files.walk(source.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = destination.toPath().resolve(source.toPath().relativize(path));
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public static boolean moveDirectoryWithRetry(File source, File destination) throws InterruptedException {
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                Files.move(source.toPath(), destination.toPath());
                return true;
            } catch (IOException ex) {
                Thread.sleep(1000);
            }
        }
        return false;
    }
}
