/*
 * Checks that DumpMigration ends FAILED, keeps the thrown exception as its failure reason and
 * leaves both servers stopped, both for a missing super user password and for a user creator class
 * that cannot be loaded.
 */
package com.zoho.postgres.migrate;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FailedUpgradeTest {

    @Test
    void missingSuperUserPasswordFailsTheUpgrade(@TempDir Path dir) throws Exception {
        Installation installation = new Installation(dir);
        // Made by hand so that the password provider returns null for every user.
        MigrationConfig config = new MigrationConfig(installation.dir + "/server", installation.dir + "/backup", new PostgresVersion("10.23"), new PostgresVersion("15.6"),
                (migrationConfig, userName) -> null);

        assertEquals(MigrationResult.FAILURE, new DumpMigration().migrate(config));
        assertEquals(MigrationState.FAILED, MigrationStatus.getStatus().getState());
        assertEquals("Super user password cannot be null", MigrationStatus.getStatus().getFailureReason().getMessage());
        assertTrue(installation.serversStopped());
    }

    @Test
    void failureAfterTheNewServerStartsStopsIt(@TempDir Path dir) throws Exception {
        Installation installation = new Installation(dir);
        // Appends a dbusercreator naming a class that cannot be loaded; the servers started up to
        // that point must still be stopped.
        Files.write(dir.resolve("server/conf/database_params.conf"), "dbusercreator=com.example.NoSuchCreator\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

        assertEquals(MigrationResult.FAILURE, new DumpMigration().migrate(installation.config("15.6")));
        assertEquals(ClassNotFoundException.class, MigrationStatus.getStatus().getFailureReason().getClass());
        assertTrue(installation.serversStopped());
    }
}
