/*
 * Checks DumpMigration by moving a 10.23 installation to 15.6, and checks the exact pg_dump
 * command it builds for a data dump. The first test inspects the new database from a post handler.
 * It then expects state COMPLETED, both servers stopped, and one log folder holding a _pgupgrade
 * folder that others cannot write to. The second test compares the su and pg_dump arguments and
 * runs only as root.
 */
package com.zoho.postgres.migrate;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class DumpMigrationTest {

    @Test
    void movesRolesSchemaDataAndConstraintsToPostgres15(@TempDir Path dir) throws Exception {
        Installation installation = new Installation(dir);
        MigrationConfig config = installation.config("15.6");
        Map<String, String> seen = new HashMap<>();
        config.getNewDBHandlers().add(Installation.handler(dataSource -> {
        }, dataSource -> {
            seen.put("customer", Installation.query(dataSource, "SELECT count(*) FROM customer"));
            seen.put("OrderItem", Installation.query(dataSource, "SELECT count(*) FROM \"OrderItem\""));
            seen.put("invoice_seq", Installation.query(dataSource, "SELECT last_value FROM invoice_seq"));
            seen.put("indexes", Installation.query(dataSource, "SELECT count(*) FROM pg_indexes WHERE tablename = 'OrderItem'"));
            seen.put("foreign keys", Installation.query(dataSource, "SELECT count(*) FROM pg_constraint WHERE contype = 'f'"));
            seen.put("function", Installation.query(dataSource, "SELECT prosrc FROM pg_proc WHERE proname = 'start_backup'"));
            // The audit password is stored with pgp_sym_encrypt under the SQLGenerator stub's key,
            // so decrypting with that key must give back the installation's password.
            seen.put("audit", Installation.query(dataSource, "SELECT pgp_sym_decrypt(password, 'mickey-standin-key') FROM dbcredentialsaudit WHERE username = 'postgres'"));
        }));

        assertEquals(MigrationResult.SUCCESS, new DumpMigration().migrate(config));
        assertEquals(MigrationState.COMPLETED, MigrationStatus.getStatus().getState());
        assertEquals("3", seen.get("customer"));
        assertEquals("3", seen.get("OrderItem"));
        // A last_value of 42 shows that the sequence's state, not only its definition, reached the
        // new server.
        assertEquals("42", seen.get("invoice_seq"));
        assertEquals("2", seen.get("indexes"));
        assertEquals("1", seen.get("foreign keys"));
        // PostgreSQL 15 renamed pg_start_backup to pg_backup_start, so the function body must call
        // the new name and not the old one.
        assertTrue(seen.get("function").contains("pg_backup_start") && !seen.get("function").contains("pg_start_backup"), seen.get("function"));
        assertEquals(Installation.PASSWORD, seen.get("audit"));
        assertTrue(installation.serversStopped());
        File[] logs = installation.dir.resolve("server/logs").toFile().listFiles();
        assertTrue(logs.length == 1 && new File(logs[0], "_pgupgrade").isDirectory());
        assertFalse(Files.getPosixFilePermissions(new File(logs[0], "_pgupgrade").toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    void dataDumpQuotesMixedCaseTablesAndRunsAsPostgres() {
        // The expected command is wrapped in su postgres, so the test runs only when the current
        // user is root.
        assumeTrue(MigrationUtil.isCurrentUserLinuxRootUser());
        Properties srcDbParams = new Properties();
        srcDbParams.setProperty("Server", "localhost");
        srcDbParams.setProperty("Port", "5433");
        srcDbParams.setProperty("DBName", "productdb");

        assertEquals(Arrays.asList("su", "postgres", "-m", "-c", "cd \"/srv/backup/_pgupgrade\"; \"/srv/pgsql/bin/pg_dump\" -U postgres -p 5433 -h 127.0.0.1"
                        + " -a --disable-triggers --section=data -t \\\"OrderItem\\\" -t customer -x -w productdb"),
                new DumpMigration.DefaultMigrationHandler().getDumpCommand("/srv/pgsql", new File("/srv/backup/_pgupgrade"), srcDbParams,
                        Arrays.asList("OrderItem", "customer"), null, Section.DATA, false, null));
    }
}
