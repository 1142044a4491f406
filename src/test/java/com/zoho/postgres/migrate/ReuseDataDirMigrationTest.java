/*
 * Initialises the new server's home with scram-sha-256 before a DumpMigration to 15.6, then
 * expects success and md5 in the resulting pg_hba.conf records.
 */
package com.zoho.postgres.migrate;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ReuseDataDirMigrationTest {

    @Test
    void reusesShippedDataDirectoryMadeWithAnotherAlgorithm(@TempDir Path dir) throws Exception {
        Installation installation = new Installation(dir);
        File dbHome = installation.dir.resolve("server/pgsql").toFile();
        MigrationUtil.executeInitPgsqlScript(installation.dir + "/server", dbHome.getPath(), "shipped", "scram-sha-256");
        MigrationConfig config = installation.config("15.6");

        assertEquals(MigrationResult.SUCCESS, new DumpMigration().migrate(config));
        // The algorithm the data folder was made with does not carry over to the migrated server.
        assertEquals("md5", MigrationUtil.getAlgorithm(MigrationUtil.getExistingConfFileRecords(dbHome)));
    }
}
