/*
 * Compares productdb with copydb, a template copy of it, using DefaultSanityTester on the one
 * running old server. Identical copies pass, and one extra OrderItem row fails and names that
 * table in the status. Once the shared status lists customer as its tables and eventlog as
 * skipped, eventlog alone is named. Pointing the new side at another port makes the check throw.
 */
package com.zoho.postgres.migrate;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultSanityTesterTest {

    @Test
    void comparesRowCountsOfTwoDatabases(@TempDir Path dir) throws Exception {
        Installation installation = new Installation(dir);
        MigrationConfig config = installation.config("15.6");
        Properties oldProps = config.getSrcDbParams();
        String url = oldProps.getProperty("url");
        String oldPgHome = installation.dir + "/backup/pgsql_old";
        // Only the old server runs; the new params are cloned from the old ones, so both sides
        // reach this server until the port is changed.
        MigrationUtil.startDB(config.getSrcDbAdapter(), oldPgHome, url);
        try {
            //A table outside the search path is not counted by its bare name
            execute(url, "postgres", Installation.PASSWORD, "CREATE SCHEMA audit CREATE TABLE trail (id int)");
            // A template database may have no open sessions, the caller's own included, so this
            // connects to template1 instead of productdb.
            execute(url.replace("productdb", "template1"), "postgres", Installation.PASSWORD, "CREATE DATABASE copydb TEMPLATE productdb");
            //The new params hold no password: the super user's is taken
            Properties newProps = (Properties) oldProps.clone();
            newProps.setProperty("url", url.replace("productdb", "copydb"));
            newProps.setProperty("username", "postgres");
            newProps.remove("password");
            newProps.setProperty("superuser_pass", Installation.PASSWORD);
            DefaultSanityTester sanityTester = new DefaultSanityTester();
            assertTrue(sanityTester.testSanity(oldProps, newProps));

            // One extra row on the copy makes the OrderItem counts differ between the two sides.
            execute(newProps.getProperty("url"), "postgres", Installation.PASSWORD, "INSERT INTO \"OrderItem\" VALUES (4, 2, 1)");
            assertFalse(sanityTester.testSanity(oldProps, newProps));
            assertEquals(Collections.singletonList("OrderItem"), MigrationStatus.getStatus().getSanityFailedTables());

            MigrationStatus.getStatus().setTables(Collections.singletonList("customer"));
            MigrationStatus.getStatus().setSkipTables(Collections.singletonList("eventlog"));
            assertFalse(sanityTester.testSanity(oldProps, newProps));
            assertEquals(Collections.singletonList("eventlog"), MigrationStatus.getStatus().getSanityFailedTables());

            // A port one above the server's; the tester reports the failure there by throwing a
            // RuntimeException, not by returning false.
            newProps.setProperty("Port", String.valueOf(installation.port + 1));
            assertThrows(RuntimeException.class, () -> sanityTester.testSanity(oldProps, newProps));
        } finally {
            // Runs even when an assertion fails, so the server started above never outlives the
            // test.
            MigrationUtil.stopDB(config.getSrcDbAdapter(), oldPgHome, url);
        }
    }

    /**
     * Each statement gets its own connection, closed at once, so no session is left on productdb
     * when it is used as a template.
     */
    private static void execute(String url, String userName, String password, String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, userName, password); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
