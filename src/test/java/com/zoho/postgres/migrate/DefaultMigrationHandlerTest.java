/*
 * Migrates an installation from 10.23 to 13.14 with DumpMigration while telling it to skip the
 * data of EventLog. A post handler on the old server reads its lock limit, and one on the new
 * server counts eventlog rows, OrderItem rows and foreign keys. The test then expects the skip
 * list recorded in lower case, an empty eventlog beside a full OrderItem, a lock limit above the
 * 10 written into limits.conf, and no zzzzzzzTempConfig.conf left in ext_conf.
 */
package com.zoho.postgres.migrate;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultMigrationHandlerTest {

    @Test
    void skipsDataOfGivenTableAndRaisesLocksOfOldServer(@TempDir Path dir) throws Exception {
        Installation installation = new Installation(dir);
        Path extConf = installation.dir.resolve("backup/pgsql_old/ext_conf");
        // Sets a lock limit of 10 for the old server, so a larger value read later shows that the
        // migration raised it.
        Files.write(extConf.resolve("limits.conf"), "max_connections = 10\nmax_locks_per_transaction = 10\n".getBytes(StandardCharsets.UTF_8));
        MigrationConfig config = installation.config("13.14");
        config.setTablesToSkipData(Collections.singletonList("EventLog"));
        Map<String, String> seen = new HashMap<>();
        config.getOldDBHandlers().add(Installation.handler(dataSource -> {
        }, dataSource -> seen.put("old locks", Installation.query(dataSource, "SHOW max_locks_per_transaction"))));
        config.getNewDBHandlers().add(Installation.handler(dataSource -> {
        }, dataSource -> {
            seen.put("eventlog", Installation.query(dataSource, "SELECT count(*) FROM eventlog"));
            seen.put("OrderItem", Installation.query(dataSource, "SELECT count(*) FROM \"OrderItem\""));
            seen.put("foreign keys", Installation.query(dataSource, "SELECT count(*) FROM pg_constraint WHERE contype = 'f'"));
        }));

        assertEquals(MigrationResult.SUCCESS, new DumpMigration().migrate(config));
        assertEquals(Collections.singletonList("eventlog"), MigrationStatus.getStatus().getSkipTables());
        // The count query succeeding with 0 shows the table was created on the new server but
        // received no rows.
        assertEquals("0", seen.get("eventlog"));
        assertEquals("3", seen.get("OrderItem"));
        assertEquals("1", seen.get("foreign keys"));
        assertTrue(Integer.parseInt(seen.get("old locks")) > 10, seen.get("old locks"));
        assertFalse(Files.exists(extConf.resolve("zzzzzzzTempConfig.conf")));
    }
}
