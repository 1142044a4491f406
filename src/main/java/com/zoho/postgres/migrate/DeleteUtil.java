/*
 * Deletes one path with Files.delete, failing on a missing path or non-empty directory.
 */
package com.zoho.postgres.migrate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DeleteUtil {

    public static void delete(Path path) throws IOException {
        Files.delete(path);
    }
}
