/*
 * Builds an installation in a test's temporary folder by running a shell script with a free port
 * and a fixed password. It then gives tests a MigrationConfig for it, a check that both servers
 * are stopped, a one-value query helper and a DBHandler made of two lambdas.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Consumer;

import javax.sql.DataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

// A product installation made by stubs/server-home.sh with src/test/resources/product.sql, in a test's folder made enterable for the postgres user
final class Installation {

    /**
     * Given to the script and returned by every config's provider, whichever user is asked.
     */
    static final String PASSWORD = "secret";

    final Path dir;
    final int port;

    Installation(Path dir) throws Exception {
        this.dir = dir;
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        // Port 0 asks the system for a free port, which is released again before the script starts
        // the server on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process process = new ProcessBuilder("bash", "stubs/server-home.sh", dir.toString(), String.valueOf(port), PASSWORD, "src/test/resources/product.sql")
                .redirectErrorStream(true).redirectOutput(dir.resolve("server-home.log").toFile()).start();
        // A non-zero exit fails the test at setup; the script's output stays in server-home.log.
        assertEquals(0, process.waitFor());
    }

    MigrationConfig config(String newVersion) throws IOException {
        // The old version is always 10.23; only the new one varies by test.
        return new MigrationConfig(dir + "/server", dir + "/backup", new PostgresVersion("10.23"), new PostgresVersion(newVersion), (config, userName) -> PASSWORD);
    }

    // pg_ctl stop -w returns once the server has removed its postmaster.pid
    boolean serversStopped() {
        return !Files.exists(dir.resolve("server/pgsql/data/postmaster.pid")) && !Files.exists(dir.resolve("backup/pgsql_old/data/postmaster.pid"));
    }

    /**
     * Gives the first column of the first row as text, or null when the statement makes no result
     * set. A query with no rows, and any SQL error, come out as IllegalStateException, which lets
     * the helper run inside a Consumer.
     */
    static String query(DataSource dataSource, String sql) {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            if (!statement.execute(sql)) {
                return null;
            }
            try (ResultSet rs = statement.getResultSet()) {
                rs.next();
                return rs.getString(1);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The DBAdapter argument is dropped; each lambda sees only the DataSource.
     */
    static DBHandler handler(Consumer<DataSource> before, Consumer<DataSource> after) {
        return new DBHandler() {
            @Override
            public void preHandle(DBAdapter dbAdapter, DataSource dataSource) {
                before.accept(dataSource);
            }

            @Override
            public void postHandle(DBAdapter dbAdapter, DataSource dataSource) {
                after.accept(dataSource);
            }
        };
    }
}
