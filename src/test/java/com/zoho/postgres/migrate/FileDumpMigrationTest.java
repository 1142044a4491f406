/*
 * Runs FileDumpMigration from 10.23 to 15.6 and, from a post handler on the new database, checks
 * that both tables arrived with three rows each.
 */
package com.zoho.postgres.migrate;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FileDumpMigrationTest {

    @Test
    void copiesEveryTableThroughFiles(@TempDir Path dir) throws Exception {
        Installation installation = new Installation(dir);
        MigrationConfig config = installation.config("15.6");
        File scriptDir = installation.dir.resolve("backup/_pgupgrade").toFile();
        Map<String, String> seen = new HashMap<>();
        config.getNewDBHandlers().add(Installation.handler(dataSource -> {
        }, dataSource -> {
            seen.put("customer", Installation.query(dataSource, "SELECT count(*) FROM customer"));
            seen.put("OrderItem", Installation.query(dataSource, "SELECT count(*) FROM \"OrderItem\""));
            // Counted while the post handler runs, so .txt files in backup/_pgupgrade must already
            // be gone by then, not only once migrate returns.
            seen.put("txt files", String.valueOf(scriptDir.list((folder, name) -> name.endsWith(".txt")).length));
        }));

        assertEquals(MigrationResult.SUCCESS, new FileDumpMigration().migrate(config));
        assertEquals("3", seen.get("customer"));
        assertEquals("3", seen.get("OrderItem"));
        assertEquals("0", seen.get("txt files"));
    }
}
