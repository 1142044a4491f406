/*
 * Checks that FileDumpMigration ends FAILED with the message Migration failed when one table
 * cannot be copied.
 */
package com.zoho.postgres.migrate;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FileDumpMigrationFailureTest {

    /**
     * The five-minute bound means a hang on the failing copy fails the test instead of blocking
     * the build.
     */
    @Test
    @Timeout(value = 5, unit = TimeUnit.MINUTES)
    void tableThatFailsToCopyFailsTheUpgrade(@TempDir Path dir) throws Exception {
        Installation installation = new Installation(dir);
        MigrationConfig config = installation.config("15.6");
        // The pre handler creates eventlog on the new database before the data moves, which makes
        // copying that table fail.
        config.getNewDBHandlers().add(Installation.handler(dataSource -> Installation.query(dataSource, "CREATE TABLE eventlog (id int)"), dataSource -> {
        }));

        assertEquals(MigrationResult.FAILURE, new FileDumpMigration().migrate(config));
        assertEquals(MigrationState.FAILED, MigrationStatus.getStatus().getState());
        assertEquals("Migration failed", MigrationStatus.getStatus().getFailureReason().getMessage());
    }
}
