/*
 * Checks how pg_hba.conf under a home's data folder is read into records, and which password
 * algorithm is picked from them.
 */
package com.zoho.postgres.migrate;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MigrationUtilTest {

    @Test
    void readsHbaRecordsAndTheirPasswordAlgorithm(@TempDir File pgHome) throws Exception {
        Path hbaFile = Files.createDirectories(pgHome.toPath().resolve("data")).resolve("pg_hba.conf");

        Files.write(hbaFile, "# TYPE DATABASE USER ADDRESS METHOD\n\nlocal all all trust\nhost all all 127.0.0.1/32 md5 # IPv4\n".getBytes(StandardCharsets.UTF_8));
        // The comment and blank lines give no record, leaving the two rule lines.
        List<Properties> records = MigrationUtil.getExistingConfFileRecords(pgHome);
        assertEquals(2, records.size());
        // A local line has no address column, so the property is absent rather than empty.
        assertNull(records.get(0).getProperty("address"));
        assertEquals("127.0.0.1/32", records.get(1).getProperty("address"));
        assertEquals("md5", MigrationUtil.getAlgorithm(records));

        Files.write(hbaFile, "local all all peer\nhostssl all all ::1/128 scram-sha-256\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("scram-sha-256", MigrationUtil.getAlgorithm(MigrationUtil.getExistingConfFileRecords(pgHome)));

        Files.write(hbaFile, "local all all trust\n".getBytes(StandardCharsets.UTF_8));
        // With only a trust rule, the algorithm falls back to md5.
        assertEquals("md5", MigrationUtil.getAlgorithm(MigrationUtil.getExistingConfFileRecords(pgHome)));
    }
}
