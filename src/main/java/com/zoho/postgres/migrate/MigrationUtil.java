/*
 * Static helpers that migrations share: argument quoting, a root-user check, octal-style
 * permission setting, masking of password-like properties, reading pg_hba.conf and choosing an
 * auth method from it, running the server's initPgsql script, starting and stopping a database
 * through an adapter pointed at a chosen home, and re-checking the superuser password of a reused
 * data directory. getAlgorithm reads the method key that getExistingConfFileRecords sets. The
 * script and database helpers report failure by throwing MigrationFailureException or IOException
 * rather than by return value.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.process.ProcessExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(MigrationUtil.class.getName());

    /**
     * Leaves a value that already starts and ends with a double quote alone, else wraps it: C:\pg
     * becomes "C:\pg", "x" stays, and a lone quote (length 1) becomes three quote marks; inner
     * quotes are not escaped.
     */
    public static String encloseQuotes(String value) {
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            return value;
        }
        return "\"" + value + "\"";
    }

    /**
     * Always false on Windows; elsewhere decided only by the user.name system property.
     */
    public static boolean isCurrentUserLinuxRootUser() {
        return !OSCheckUtil.isWindows() && "root".equals(System.getProperty("user.name"));
    }

    public static void changePermissionOfFile(String path, String mode) throws IOException {
        if (OSCheckUtil.isWindows()) {
            return;
        }
        // Each character of mode is one octal digit turned into three rwx letters: 755 gives 7 to
        // rwx, 5 to r-x, 5 to r-x, so rwxr-xr-x; a mode of other than three characters makes
        // fromString throw IllegalArgumentException.
        StringBuilder permissions = new StringBuilder();
        for (char digit : mode.toCharArray()) {
            int bits = digit - '0';
            permissions.append((bits & 4) != 0 ? 'r' : '-').append((bits & 2) != 0 ? 'w' : '-').append((bits & 1) != 0 ? 'x' : '-');
        }
        Files.setPosixFilePermissions(Paths.get(path), PosixFilePermissions.fromString(permissions.toString()));
    }

    public static Properties maskSensitiveProperties(Properties properties) {
        // Works on a clone so the caller keeps real values; any key containing pass in any case,
        // such as superuser_pass or PASSWORD, becomes *****, including keys that came only from
        // defaults.
        Properties maskedProperties = (Properties) properties.clone();
        for (String key : maskedProperties.stringPropertyNames()) {
            if (key.toLowerCase(Locale.ENGLISH).contains("pass")) {
                maskedProperties.setProperty(key, "*****");
            }
        }
        return maskedProperties;
    }

    // Each record of pgHome/data/pg_hba.conf as type, database, user, address (not for local) and method
    public static List<Properties> getExistingConfFileRecords(File pgHome) throws IOException {
        List<Properties> records = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(pgHome.getAbsolutePath(), "data", "pg_hba.conf"), StandardCharsets.UTF_8)) {
            // Text after # is dropped before splitting on whitespace; a blank or comment-only line
            // leaves fields[0] empty and is skipped.
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields[0].isEmpty()) {
                continue;
            }
            Properties record = new Properties();
            record.setProperty("type", fields[0]);
            record.setProperty("database", fields[1]);
            record.setProperty("user", fields[2]);
            int methodIndex = 3;
            if (!fields[0].equals("local")) {
                record.setProperty("address", fields[3]);
                methodIndex = 4;
            }
            record.setProperty("method", fields[methodIndex]);
            records.add(record);
        }
        return records;
    }

    /**
     * The first record in file order whose method is md5 or scram-sha-256 decides; trust, peer and
     * other methods are passed over, and with none found or an empty list the result is md5.
     */
    public static String getAlgorithm(List<Properties> records) {
        for (Properties record : records) {
            String method = record.getProperty("method");
            if (method.equals("md5") || method.equals("scram-sha-256")) {
                return method;
            }
        }
        return "md5";
    }

    public static void executeInitPgsqlScript(String serverHome, String dbHome, String password, String algorithm) throws Exception {
        String script = Paths.get(serverHome, "bin", OSCheckUtil.isWindows() ? "initPgsql.bat" : "initPgsql.sh").toString();
        Properties envProps = new Properties();
        // The password reaches the script only through PGPASSWORD in the child's environment; when
        // it is null nothing is added, so the child keeps whatever PGPASSWORD the JVM's own
        // environment has.
        if (password != null) {
            envProps.setProperty("PGPASSWORD", password);
        }
        ProcessExecutor.Builder builder = new ProcessExecutor.Builder(Arrays.asList(encloseQuotes(script), encloseQuotes(dbHome), algorithm))
                .setEnvironmentProps(envProps)
                .setInputStreamLogger(LOGGER)
                .setErrorStreamLogger(LOGGER)
                .setProcessLogger(LOGGER);
        // Closing the executor kills the script if it is still running and removes any temporary
        // script file, even when waitFor or dump throws.
        try (ProcessExecutor processExecutor = builder.build()) {
            Process proc = processExecutor.execute();
            // Output is drained to the logger before waitFor so a full pipe cannot stall the
            // script; with empty error lists no line ever raises the flag.
            processExecutor.dump(Collections.emptyList(), Collections.emptyList(), new AtomicBoolean());
            int exitValue = proc.waitFor();
            LOGGER.log(Level.INFO, "initPgsql Execution Status :: {0}", exitValue);
            // Any non-zero exit from the script fails the migration with the exit value in the
            // message.
            if (exitValue != 0) {
                throw new MigrationFailureException("Initializing data directory failed with exit value " + exitValue);
            }
        }
    }

    /**
     * Overwrites db.home in the adapter's own properties before starting, so the adapter acts on
     * the installation at pgHome; the value stays set for later calls on that adapter, and stopDB
     * does the same before shutting down.
     */
    public static void startDB(DBAdapter dbAdapter, String pgHome, String url) throws IOException {
        dbAdapter.getDBProps().setProperty("db.home", pgHome);
        dbAdapter.startDB(url, dbAdapter.getDBProps().getProperty("username"), dbAdapter.getDBProps().getProperty("password"));
    }

    public static void stopDB(DBAdapter dbAdapter, String pgHome, String url) throws IOException {
        dbAdapter.getDBProps().setProperty("db.home", pgHome);
        dbAdapter.shutDownDB(url, dbAdapter.getDBProps().getProperty("username"), dbAdapter.getDBProps().getProperty("password"));
    }

    // A reused data directory has its own postgres password: it must accept the one given, which is then stored again under the server's password_encryption
    public static void validateAndChangePassword(Properties destDbParams, MigrationConfig migrationConfig) throws MigrationFailureException {
        String url = destDbParams.getProperty("url").replaceAll(destDbParams.getProperty("DBName"), "template1");
        String password = destDbParams.getProperty("superuser_pass");
        // A successful login as postgres with superuser_pass is the validation; ALTER USER then
        // stores the same password again with single quotes doubled for the SQL literal, so it's
        // becomes 'it''s', and any SQLException, such as a refused login, becomes
        // MigrationFailureException.
        try (Connection connection = DriverManager.getConnection(url, "postgres", password); Statement statement = connection.createStatement()) {
            statement.execute("ALTER USER postgres PASSWORD '" + password.replace("'", "''") + "'");
            LOGGER.log(Level.INFO, "Super user password validated and set again :: {0}", url);
        } catch (SQLException ex) {
            throw new MigrationFailureException("Super user password could not be validated in the reused data directory", ex);
        }
    }
}
