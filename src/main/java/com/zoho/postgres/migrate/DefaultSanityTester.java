/*
 * Checks a migration by comparing row counts between an old and a new PostgreSQL database.
 * testSanity first requires each URL to contain its configured port, then takes the migrated and
 * skipped table lists from the shared MigrationStatus; if there is no migrated list, it falls back
 * to every table that getTableNamesForSanity finds in the old database. Each table is counted on
 * both sides with getCount. A migrated table fails when the two counts differ, and a skipped table
 * fails when the new copy has any rows. The failed names are written back to MigrationStatus and
 * also decide the boolean result.
 */
package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultSanityTester implements PostgreSQLSanity {

    /**
     * Logs under the interface's name rather than this class's name.
     */
    private static final Logger LOGGER = Logger.getLogger(PostgreSQLSanity.class.getName());
    @Override
    public List<String> getTableNamesForSanity(String url, String username, String password) throws SQLException {
        List<String> tableList = new ArrayList<>();
        try(Connection oldConnection = DriverManager.getConnection(url, username, password)) {
            DatabaseMetaData md = oldConnection.getMetaData();
            String[] types = {"TABLE"};
            // Lists only plain tables, so views are excluded, in the connection's current schema;
            // the "%" pattern matches any table name.
            try (ResultSet rs = md.getTables(null, oldConnection.getSchema(), "%", types)) {
                while (rs.next()) {
                    tableList.add(rs.getString("TABLE_NAME"));
                }
            }
        }

        return tableList;
    }

    @Override
    public boolean testSanity(Properties oldDBProps, Properties newDBProps) throws Exception {
        String oldURL = oldDBProps.getProperty("url");
        // This is a plain substring test, and a missing Port becomes the text "null", which the
        // URL then has to contain.
        String oldPort = String.valueOf(oldDBProps.get("Port"));
        if (!oldURL.contains(oldPort)) {
            throw new RuntimeException("Port mismatch in URL for Old DB");
        }
        String newURL = newDBProps.getProperty("url");
        String newPort = String.valueOf(newDBProps.get("Port"));
        if (!newURL.contains(newPort)) {
            throw new RuntimeException("Port mismatch in URL for New DB");
        }

        // Loads the PostgreSQL JDBC driver so it is registered with DriverManager before any
        // connection is opened.
        Class.forName("org.postgresql.Driver");

        List<String> migratedTables = MigrationStatus.getStatus().getTables();
        List<String> skipTables = MigrationStatus.getStatus().getSkipTables();

        if (migratedTables == null || migratedTables.isEmpty()) {
            migratedTables = getTableNamesForSanity(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
        }

        List<String> failedTableNames = new ArrayList<>();
        // Uses superuser_pass when the new database's password is null or empty.
        String newPassword = (newDBProps.getProperty("password") != null) && !newDBProps.getProperty("password").isEmpty() ? newDBProps.getProperty("password") : newDBProps.getProperty("superuser_pass");
        try (Connection oldConnection = DriverManager.getConnection(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
             Connection newConnection = DriverManager.getConnection(newURL, newDBProps.getProperty("username"), newPassword);
             Statement oldStatement = oldConnection.createStatement();
             Statement newStatement = newConnection.createStatement()) {

            // Any SQLException from a count, such as a missing table, aborts the whole check
            // instead of recording that table as failed.
            for (String tableName : migratedTables) {
                long oldCount = getCount(oldStatement, tableName);
                long newCount = getCount(newStatement, tableName);
                if (newCount != oldCount) {
                    // The argument indexes put the table name last and right-align both counts in
                    // 10 characters; for example, orders with 1200 and 1199 logs "[Migrated] [O]
                    // ::       1200, [N] ::       1199, [T] :: orders".
                    LOGGER.log(Level.SEVERE, String.format("[Migrated] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                    failedTableNames.add(tableName);
                } else {
                    LOGGER.log(Level.INFO, String.format("[Migrated] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                }
            }

            // Skipped tables must be empty in the new database
            for (String tableName : skipTables) {
                long oldCount = getCount(oldStatement, tableName);
                long newCount = getCount(newStatement, tableName);
                // Only the new count decides the outcome for a skipped table; the old count is
                // just logged.
                if (newCount != 0) {
                    LOGGER.log(Level.SEVERE, String.format("[Skipped] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                    failedTableNames.add(tableName);
                } else {
                    LOGGER.log(Level.INFO, String.format("[Skipped] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                }
            }
        }

        if (!failedTableNames.isEmpty()) {
            LOGGER.log(Level.SEVERE, "Sanity failed for tables :: {0}", failedTableNames);
        }
        // Stored even when the list is empty, so any earlier failure list is replaced.
        MigrationStatus.getStatus().setSanityFailedTables(failedTableNames);
        return failedTableNames.isEmpty();
    }

    /**
     * Double-quotes the name and doubles any embedded quotes, so my"tab becomes "my""tab". The
     * name is case-sensitive and unqualified, so the session's search path resolves it. next() is
     * not checked because COUNT(*) always returns exactly one row.
     */
    private long getCount(Statement statement, String tableName) throws SQLException {
        try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM \"" + tableName.replace("\"", "\"\"") + "\"")) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }
}
