/*
 * Upgrades a PostgreSQL installation across major versions by dumping the old server with
 * pg_dumpall and pg_dump and replaying that output into a newly initialised server with psql.
 * doMajorUpgrade runs the steps in order: it resolves the superuser password, initialises and
 * starts the new server, creates the application user and database, starts the old server on a
 * free port, chooses the tables to skip, raises the old server's lock limit if needed, and then
 * hands off to a version-specific DataMigrationHandler. Table lists, skipped tables and timings
 * travel through the shared object returned by MigrationStatus.getStatus(), which the handlers
 * read to batch data copies. Whatever the outcome, a finally block stops whichever servers were
 * started and gathers the logs.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.adventnet.ds.query.Column;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.mickey.tools.CreateDBUser;
import com.zoho.mickey.tools.postgres.CreatePostgresDBUser;
import com.zoho.mickey.tools.postgres.SetupPostgresDB;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.process.ProcessExecutor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Supplies the major-upgrade step for the bundled migration. The driver method is here, and the
 * nested handler classes build and run the dump and restore command lines.
 */
public class DumpMigration extends BundledPGMigration {

    /**
     * Shared with the nested static classes, so all handler output goes to the same log.
     */
    private static final Logger LOGGER = Logger.getLogger(DumpMigration.class.getName());

    /**
     * Returns SUCCESS only if every step completes without throwing. Any exception, including a
     * false result from the data handler or a failed sanity check, is logged, stored as the
     * failure reason and returned as FAILURE. The finally block still stops the servers and copies
     * the logs in both cases.
     */
    @Override
    protected MigrationResult doMajorUpgrade(MigrationConfig upgradeConfig) throws Exception {
        DBAdapter srcDbAdapter = upgradeConfig.getSrcDbAdapter();
        DBAdapter destDbAdapter = null;
        // Cloned because the old server's port and URL are rewritten further down; the clone keeps
        // those edits out of the properties held by upgradeConfig.
        Properties srcDbParams = (Properties) upgradeConfig.getSrcDbParams().clone();
        Properties destDbParams = null;
        // The old installation is expected to have been moved into the backup location already.
        // Its binaries and data are used to run the old server and to take the dumps.
        String oldDBHome = upgradeConfig.getBackupLocation() + File.separator + "pgsql_old";
        // These two flags record which servers were actually started, so the finally block only
        // shuts down those. A failure before startDB therefore does not try to stop a server that
        // was never running.
        boolean newDBStarted = false;
        boolean oldDBStarted = false;
        File scriptDir = null;
        try {

            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Fetching super user credentials");
            //extracting super user password from database_params.conf file if it is already set
            String userName = srcDbParams.getProperty("username");
            // The provider supplies the password for the built-in postgres role. A null result
            // stops the migration at once, because every dump, restore and user-creation step
            // authenticates as that role.
            String superUserPassword = upgradeConfig.getPasswordProvider().getPassword(upgradeConfig, "postgres"); //To get Password of postgres default user
            if (superUserPassword == null) {
                throw new MigrationFailureException("Super user password cannot be null");
            }
            // When the application itself connects as postgres, a non-empty password already in
            // the params takes priority. Otherwise database_params.conf is first copied to the
            // backup folder and then rewritten with the provided password, so the original can
            // still be restored if the run fails.
            if (userName.equals("postgres")) {
                String superUserPasswordFromParams = srcDbParams.getProperty("password");
                if (superUserPasswordFromParams != null && !superUserPasswordFromParams.isEmpty()) {
                    superUserPassword = superUserPasswordFromParams;
                } else {
                    File backUpDbParamsFile = Paths.get(upgradeConfig.getBackupLocation(), "pg_migrate", "database_params.conf").toFile();
                    LOGGER.info("Creating backup of database_params.conf before updating new set password");
                    FileUtils.copyFile(Paths.get(upgradeConfig.getServerHome(), "conf", "database_params.conf").toFile(), backUpDbParamsFile);
                    if (PersistenceUtil.updatePasswordInDBConf(superUserPassword) == false) {
                        throw new Exception("Unable to Update Password in database paramss");
                    }
                }
            }
            // Every later step sees the value returned by the postgres password provider, not the
            // raw one: the user-creation calls, superuser_pass, the audit comparison and
            // PGPASSWORD.
            superUserPassword = PersistenceUtil.getDBPasswordProvider("postgres").getPassword(superUserPassword);
            destDbParams = (Properties) srcDbParams.clone();
            // The URL is split into separate keys and merged into the destination params. The
            // command builders later read Server, Port and DBName from these params.
            Map dbProperties = upgradeConfig.getSrcDbAdapter().splitConnectionURL(destDbParams.getProperty("url"));
            destDbParams.putAll(dbProperties);
            // Stored under superuser_pass because the handlers take the psql and pg_dump password
            // from this key, not from the application password.
            destDbParams.put("superuser_pass", superUserPassword);
            destDbParams.put("db.home", upgradeConfig.getDbHome());

            LOGGER.log(Level.INFO, "Destination DB Params :: {0}", MigrationUtil.maskSensitiveProperties(destDbParams));

            // The destination adapter is built from the cloned params, so it points at the new
            // data directory set under db.home.
            destDbAdapter = PersistenceInitializer.createDBAdapter(destDbParams);
            destDbAdapter.initialize(destDbParams);
            //setting up new DB data directory
            {
                LOGGER.log(Level.INFO, "Going to proceed with bundled data directory");
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Going to proceed with bundled data directory");

                // The old pg_hba.conf records decide which authentication algorithm the new
                // cluster must use, so existing clients keep authenticating the same way.
                List<Properties> existingRecords = MigrationUtil.getExistingConfFileRecords(new File(upgradeConfig.getBackupLocation() + File.separator + "pgsql_old"));
                LOGGER.log(Level.INFO, "HBA Records in old pg_hba.conf  :: {0}", existingRecords);
                String oldAlgorithm = MigrationUtil.getAlgorithm(existingRecords);

                // When the bundled data directory is reused, the superuser password is passed to
                // the init script only if the old and new pg_hba algorithms differ. For a
                // brand-new directory it is always passed.
                if (upgradeConfig.isReuseDataDir()) {
                    List<Properties> newRecords = MigrationUtil.getExistingConfFileRecords(upgradeConfig.getDbHome());
                    LOGGER.log(Level.INFO, "HBA Records in new pg_hba.conf  :: {0}", newRecords);
                    String newAlgorithm = MigrationUtil.getAlgorithm(newRecords);

                    // A mismatch is logged but does not stop the migration; it only decides
                    // whether the init script receives the password.
                    boolean isAlgorithmDifferent = !oldAlgorithm.equals(newAlgorithm);
                    if (isAlgorithmDifferent) {
                        LOGGER.log(Level.SEVERE, "Both data directory algorithms are different");
                    }
                    upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing data directory");
                    MigrationUtil.executeInitPgsqlScript(upgradeConfig.getServerHome(), upgradeConfig.getDbHome().getAbsolutePath(), isAlgorithmDifferent ? superUserPassword : null, oldAlgorithm);
                    LOGGER.log(Level.INFO, "PostgreSQL Database System Identifier :: {0}", PostgresConfUtil.getSystemIdentifier(upgradeConfig.getDbHome()));
                } else {
                    LOGGER.log(Level.INFO, "Going to proceed initializing new data directory");
                    upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing data directory");
                    MigrationUtil.executeInitPgsqlScript(upgradeConfig.getServerHome(), upgradeConfig.getDbHome().getAbsolutePath(), superUserPassword, oldAlgorithm);
                }
            }

            LOGGER.info("Going to start new DB server");
            {
                // From here on newDBStarted is true, so any later failure shuts the new server
                // down in the finally block.
                destDbAdapter.startDB(destDbParams.getProperty("url"), "temp", null);
                newDBStarted = true;
                if (upgradeConfig.isReuseDataDir()) {
                    LOGGER.info("Preparing Destination Database");
                    upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Destination Database");
                    // A reused data directory may hold a password that does not match; it is
                    // checked against destDbParams before any connection is made.
                    MigrationUtil.validateAndChangePassword(destDbParams, upgradeConfig);
                }

                String url = destDbParams.getProperty("url");
                // The URL is pointed at template1 because the application database only exists
                // once createDB runs below. User creation, the version check and extension setup
                // all connect through template1.
                url = url.replaceAll(destDbAdapter.getDBProps().getProperty("DBName"), "template1");

                // A custom user-creator class can be named under dbusercreator. It is loaded
                // through the context class loader and must implement CreateDBUser, or the cast
                // throws and the run fails.
                String dbUserCreatorClassName = destDbParams.getProperty("dbusercreator");
                if (dbUserCreatorClassName == null) {
                    dbUserCreatorClassName = CreatePostgresDBUser.class.getName();
                }

                LOGGER.log(Level.INFO, "Creating DB User in Destination Database");
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Creating DB User in Destination Database");
                CreateDBUser createDBUser = (CreateDBUser) Thread.currentThread().getContextClassLoader().loadClass(dbUserCreatorClassName).newInstance();
                createDBUser.createUser(destDbAdapter, url, "postgres", superUserPassword, destDbParams.getProperty("username"), destDbParams.getProperty("password"), "default");
                // Connecting with the new application credentials confirms the user was created,
                // and the adapter checks that the server version is one it supports.
                try (Connection validateConnection = DriverManager.getConnection(url, destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {
                    destDbAdapter.validateVersion(validateConnection);
                }

                LOGGER.log(Level.INFO, "Setting up Destination Database");
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Setting up Destination Database");
                SetupPostgresDB setupPostgresDB = (SetupPostgresDB) Thread.currentThread().getContextClassLoader().loadClass(SetupPostgresDB.class.getName()).newInstance();
                // Extensions are created in template1 before createDB, with the superuser
                // password. prepareDatabase then runs on a connection to the new application
                // database itself.
                setupPostgresDB.createExtensions(destDbAdapter, url, "postgres", superUserPassword);
                destDbAdapter.createDB(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"));
                try (Connection prepareConnection = DriverManager.getConnection(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {
                    destDbAdapter.prepareDatabase(prepareConnection);
                }
            }
            // The data source is created after the database exists, so handlers and the audit
            // update can open pooled connections to it.
            DataSource destDataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), destDbParams).getDataSource();
            // A copy is needed because the lambdas below may only capture effectively final
            // variables, and destDbAdapter is assigned after its declaration.
            DBAdapter finalDestDbAdapter = destDbAdapter;
            {
                upgradeConfig.getNewDBHandlers().forEach(newDbHandler -> newDbHandler.preHandle(finalDestDbAdapter, destDataSource));

                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Destination Database");
            }
            //Starting old postgres for some temporary restarts
            {
                // Search starts one above the old port and walks upward. For example, with Port
                // 5432 and 5433 in use, the old server gets 5434. Passing 65535 without a free
                // port ends the migration.
                int port = Integer.parseInt(String.valueOf(srcDbParams.get("Port")));
                int newport = port + 1;
                while (!Starter.isPortFree(newport)) {
                    newport++;
                    if (newport > 65535) {
                        throw new Exception("Port is not available for starting old postgres");
                    }
                }
                LOGGER.log(Level.INFO, "New Port for starting old DB :: {0}", newport);
                // The rewritten URL and Port go back into srcDbParams, so the source data source,
                // the dump commands and the final stopDB all use the new port.
                String newURL = srcDbParams.getProperty("url").replaceAll(port + "", newport + "");
                srcDbParams.setProperty("url", newURL);
                srcDbParams.setProperty("Port", newport + "");
                LOGGER.info("Going to initialize Old DB server");
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing Old DB Server for Migration");
                MigrationUtil.startDB(srcDbAdapter, oldDBHome, newURL);
                // Set only after startDB returns, so the finally block stops the old server only
                // if it actually started.
                oldDBStarted = true;
            }
            DataSource srcDataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), srcDbParams).getDataSource();
            {
                upgradeConfig.getOldDBHandlers().forEach(oldDBHandler -> oldDBHandler.preHandle(srcDbAdapter, srcDataSource));
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Old DB Server for Migration");
            }

            // A SkipTableHandler, if present, takes precedence over the static skip list in the
            // config. A null list from either source means nothing is skipped.
            SkipTableHandler skipTableHandler = upgradeConfig.getSkipTableHandler();
            //Determining list of tables from old database to be migrated
            {
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Assessing Tables for Migration");
                try (Connection assessConnection = srcDataSource.getConnection()) {
                    List<String> skipTables;
                    if (skipTableHandler != null) {
                        skipTables = skipTableHandler.getTablesToSkipData(assessConnection);
                    } else {
                        skipTables = upgradeConfig.getTablesToSkipData();
                    }
                    if (skipTables == null) {
                        skipTables = Collections.emptyList();
                    }
                    // Skip names are matched case-insensitively, but the recorded names keep the
                    // database's own case. Example: tables [Foo, bar, Baz] with skips [foo, BAZ,
                    // qux] leave tables [bar] and record skips [Foo, Baz]. qux is ignored, and a
                    // repeated skip name finds nothing the second time.
                    if (!skipTables.isEmpty()) {
                        LOGGER.log(Level.INFO, "Tables to be skipped during upgrade :: {0} :: {1}", new Object[]{skipTables.size(), skipTables});
                        List<String> tablesToMigrate = srcDbAdapter.getTables(assessConnection);
                        List<String> tablesToMigrateInLowerCase = tablesToMigrate.stream().map(String::toLowerCase).collect(Collectors.toList());
                        List<String> skipTablesInLowerCase = skipTables.stream().map(String::toLowerCase).collect(Collectors.toList());
                        List<String> skipTablesInDBCase = new ArrayList<>(skipTables.size());
                        for (String table : skipTablesInLowerCase) {
                            int idx = tablesToMigrateInLowerCase.indexOf(table);
                            if (idx != -1) {
                                // Both lists are shortened at the same index so they stay aligned;
                                // removing from only one would shift every later index lookup.
                                tablesToMigrateInLowerCase.remove(idx);
                                skipTablesInDBCase.add(tablesToMigrate.remove(idx));
                            }
                        }
                        // Published as unmodifiable lists because the data handlers read these
                        // lists later to decide what to copy and in which batches.
                        MigrationStatus.getStatus().setTables(Collections.unmodifiableList(tablesToMigrate));
                        MigrationStatus.getStatus().setSkipTables(Collections.unmodifiableList(skipTablesInDBCase));
                    } else {
                        MigrationStatus.getStatus().setTables(Collections.unmodifiableList(srcDbAdapter.getTables(assessConnection)));
                    }
                }
            }

            // All dump files and per-section SQL files are written here. The folder is moved to
            // the logs area by copyUpgradeLogs once the run ends.
            scriptDir = new File(upgradeConfig.getBackupLocation() + File.separator + "_pgupgrade");
            if (!scriptDir.exists()) {
                LOGGER.log(Level.INFO, "Creating script directory :: {0}, status :: {1}", new Object[]{scriptDir, scriptDir.mkdirs()});
            }
            // Access is restricted to the owner, because the generated SQL files hold role
            // definitions and privilege grants.
            MigrationUtil.changePermissionOfFile(scriptDir.getAbsolutePath(), "700");
            if (MigrationUtil.isCurrentUserLinuxRootUser()) { //pg_dump runs as postgres and writes its files here
                Files.setOwner(scriptDir.toPath(), scriptDir.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
            }

            // Timing covers only the data migration step; the server setup above is excluded.
            MigrationStatus.getStatus().setStartTime(System.currentTimeMillis());

            // Chosen from the new server's major version. The returned class name is instantiated
            // reflectively and must implement DataMigrationHandler.
            String dataMigrationClass = getDataMigrationClass(upgradeConfig);
            if (dataMigrationClass == null || dataMigrationClass.isEmpty()) {
                throw new IllegalArgumentException("Data Migration Class cannot be null or empty");
            }

            DataMigrationHandler dataMigrationHandler = (DataMigrationHandler) Thread.currentThread().getContextClassLoader().loadClass(dataMigrationClass).newInstance();

            // Runs before the handler so that pg_dump's locks fit within the old server's limits.
            // This step may restart the old server on the same URL.
            this.prepareOldDBForMigration(upgradeConfig, srcDbAdapter, srcDbParams, srcDataSource);
            boolean execStatus = dataMigrationHandler.handleMigration(upgradeConfig, srcDbParams, destDbParams, scriptDir);
            MigrationStatus.getStatus().setEndTime(System.currentTimeMillis());
            LOGGER.info("Total time taken for migration :: " + ((MigrationStatus.getStatus().getEndTime() - MigrationStatus.getStatus().getStartTime()) / 1000) + "sec");
            // A false status is turned into an exception so it goes through the same failure path
            // as a thrown error.
            if (execStatus) {
                PostgreSQLSanity postgreSQLSanity = upgradeConfig.getSanityTester();
                // Sanity testing is optional; if it is enabled, a failed comparison between source
                // and destination fails the whole upgrade.
                if (upgradeConfig.testSanity()) {
                    LOGGER.log(Level.INFO, "Going to test sanity of migrated tables");
                    MigrationStatus.getStatus().setState(MigrationState.VERIFYING);
                    upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Testing sanity of migrated tables");
                    if (!postgreSQLSanity.testSanity(srcDbParams, destDbParams)) {
                        throw new RuntimeException("PostgreSQL upgrade sanity failed.");
                    }
                }
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Auditing");
                // This runs after sanity testing, so the audit row is only corrected once the data
                // is known to be good.
                updateAuditEntry(destDbAdapter, destDataSource, superUserPassword);
                upgradeConfig.getOldDBHandlers().forEach(oldDBHandler -> oldDBHandler.postHandle(srcDbAdapter, srcDataSource));
                upgradeConfig.getNewDBHandlers().forEach(newDBHandler -> newDBHandler.postHandle(finalDestDbAdapter, destDataSource));
                // Removes the temporary lock setting written by prepareOldDBForMigration, if there
                // is one. This happens only on success; a failed run leaves the file in place.
                cleanupOldDBAfterMigration(upgradeConfig, srcDbAdapter, srcDbParams, srcDataSource);
            } else {
                throw new RuntimeException("PostgreSQL upgrade failed.");
            }
        } catch (Exception upgradeException) {
            LOGGER.log(Level.SEVERE, "Problem during upgrade.", upgradeException);
            { //Migration Status
                MigrationStatus.getStatus().setFailureReason(upgradeException);
            }
            return MigrationResult.FAILURE;
        } finally {
            // Stopped with srcDbParams' rewritten URL, which still refers to the port the old
            // server was started on.
            if (oldDBStarted) {
                LOGGER.info("Going to stop old postgres");
                MigrationUtil.stopDB(srcDbAdapter, oldDBHome, srcDbParams.getProperty("url"));
            }
            if (newDBStarted) {
                LOGGER.info("Going to stop new postgres");
                destDbAdapter.shutDownDB(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"));
            }
            // Runs even after a failure, so the dump scripts and both servers' pg_log folders are
            // kept for diagnosis.
            copyUpgradeLogs(upgradeConfig.getServerHome(), scriptDir, upgradeConfig.getBackupLocation() + File.separator + "pgsql_old", upgradeConfig.getDbHome().getAbsolutePath());
        }
        return MigrationResult.SUCCESS;
    }

    /**
     * Deletes the override file from the old server's ext_conf folder. The other parameters are
     * unused here.
     */
    private void cleanupOldDBAfterMigration(MigrationConfig migrationConfig, DBAdapter dbAdapter, Properties dbParams, DataSource dataSource) throws IOException {
        Path tempConfig = Paths.get(migrationConfig.getBackupLocation(), "pgsql_old", "ext_conf", "zzzzzzzTempConfig.conf");
        LOGGER.log(Level.INFO, "Going to delete temp config file :: {0} :: if exists", tempConfig);
        Files.deleteIfExists(tempConfig);
    }

    /**
     * Compares the old server's lock table capacity with a requirement of four locks per table or
     * sequence. If it is too small, it writes max_locks_per_transaction into an ext_conf override
     * file and restarts the old server. Example: 1000 tables and 200 sequences need 4800; 100
     * connections × 64 locks = 6400, which is enough; with 40 locks (4000) the setting becomes
     * 4800/100 + 10 = 58.
     */
    private void prepareOldDBForMigration(MigrationConfig migrationConfig, DBAdapter dbAdapter, Properties dbParams, DataSource dataSource) throws SQLException, IOException {
        String totalTables = "SELECT COUNT(*) FROM information_schema.tables WHERE table_type = 'BASE TABLE'";
        String totalSequences = "SELECT COUNT(*) FROM information_schema.sequences";
        String totalConnections = "SHOW MAX_CONNECTIONS";
        String totalLocks = "SHOW MAX_LOCKS_PER_TRANSACTION";
        //Locks should be at least four times (tables + sequences); indexes are included in the table count
        int tableCount = 0;
        int sequencesCount = 0;
        int connectionCount = 0;
        int locksCount = 0;
        // All four queries share one statement, and each result set is closed before the next
        // query runs. An empty result leaves its count at zero.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();) {
            try (ResultSet tableCountRs = statement.executeQuery(totalTables);) {
                if (tableCountRs.next()) {
                    tableCount = tableCountRs.getInt(1);
                }
            }
            try (ResultSet sequenceRs = statement.executeQuery(totalSequences);) {
                if (sequenceRs.next()) {
                    sequencesCount = sequenceRs.getInt(1);
                }
            }
            try (ResultSet connectionsRs = statement.executeQuery(totalConnections);) {
                if (connectionsRs.next()) {
                    connectionCount = connectionsRs.getInt(1);
                }
            }
            try (ResultSet locksRs = statement.executeQuery(totalLocks);) {
                if (locksRs.next()) {
                    locksCount = locksRs.getInt(1);
                }
            }
            LOGGER.log(Level.INFO, "Total Tables along with system tables :: {0}, Total Sequences :: {1}, Total Connections :: {2}, Total Locks :: {3}", new Object[]{tableCount, sequencesCount, connectionCount, locksCount});
            // The exact arithmetic methods throw ArithmeticException on int overflow. That
            // exception is not caught here, so it reaches the driver and fails the migration.
            int minimumRequiredLocks = Math.multiplyExact(Math.addExact(tableCount, sequencesCount), 4);
            int existingLocks = Math.multiplyExact(connectionCount, locksCount);
            // The capacity must strictly exceed the requirement. If they are equal, the setting is
            // still rewritten.
            if (existingLocks > minimumRequiredLocks) {
                LOGGER.log(Level.INFO, "Existing MAX_LOCKS_PER_TRANSACTION :: {0} :: is sufficient for migration", locksCount);
                return;
            }
            //10 buffer
            int requiredMaxLocks = Math.addExact(Math.floorDiv(minimumRequiredLocks, connectionCount), 10);
            LOGGER.log(Level.INFO, "Updating MAX_LOCKS_PER_TRANSACTION from {0} to {1}", new Object[]{locksCount, requiredMaxLocks});
            Path tempConfig = Paths.get(migrationConfig.getBackupLocation(), "pgsql_old", "ext_conf", "zzzzzzzTempConfig.conf");
            // createFile throws if the file already exists, and that IOException is logged and
            // rethrown. On success the driver deletes the file later through
            // cleanupOldDBAfterMigration.
            Files.createFile(tempConfig);
            Files.write(tempConfig, ("max_locks_per_transaction = " + requiredMaxLocks).getBytes(StandardCharsets.UTF_8));

            LOGGER.log(Level.INFO, "Restarting old DB server");
            // A stop and start is needed because max_locks_per_transaction only changes when the
            // server restarts.
            MigrationUtil.stopDB(dbAdapter, migrationConfig.getBackupLocation() + File.separator + "pgsql_old", dbParams.getProperty("url"));
            MigrationUtil.startDB(dbAdapter, migrationConfig.getBackupLocation() + File.separator + "pgsql_old", dbParams.getProperty("url"));
        } catch (SQLException | IOException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while validating old database configurations", ex);
            throw ex;
        }
    }

    /**
     * Servers of major version 14 or above get PG14MigrationHandler, all others
     * DefaultMigrationHandler. Being protected, subclasses can supply a different class name,
     * which is then loaded by name.
     */
    protected String getDataMigrationClass(MigrationConfig migrationConfig) {
        if (migrationConfig.getNewVersion().getMajor() >= 14) {
            return PG14MigrationHandler.class.getName();
        }
        return DefaultMigrationHandler.class.getName();
    }

    /**
     * Makes the DBCredentialsAudit row for postgres hold the current superuser password. A missing
     * row reads as null, which never equals the password, so the UPDATE is issued; it then matches
     * no row.
     */
    private void updateAuditEntry(DBAdapter destDBAdapter, DataSource destDataSource, String superUserPassword) throws SQLException {
        String passwordInDB = getEntryFromAuditTable(destDBAdapter, destDataSource);
        if (superUserPassword.equals(passwordInDB)) {
            LOGGER.log(Level.INFO, "Audit entry integrity verified.");
        } else {
            // Single quotes are doubled before the value goes into the SQL literal. For example,
            // pa'ss becomes 'pa''ss', so the literal stays intact inside the adapter's encryption
            // expression.
            String passwordColString = destDBAdapter.getSQLGenerator().getDBSpecificEncryptionString(getPasswordColumnForAuditTable(), "'" + superUserPassword.replace("'", "''") + "'");
            String updateSQL = "UPDATE " +
                    destDBAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") +
                    " SET " + destDBAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD") + " = " + passwordColString +
                    " , LAST_MODIFIED_TIME = '" + new Timestamp(System.currentTimeMillis()) +
                    "' WHERE " + destDBAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = 'postgres'";
            try (Connection connection = destDataSource.getConnection(); Statement stmt = connection.createStatement();) {
                stmt.executeUpdate(updateSQL);
                LOGGER.log(Level.WARNING, "Changed password with actual password as current password in audit table does not match with actual password of postgres user.");
            }
        }
    }

    /**
     * Builds column metadata typed SCHAR for the PASSWORD column. The SQL generator needs this
     * definition to produce its encryption and decryption expressions; the table itself is not
     * queried here.
     */
    private Column getPasswordColumnForAuditTable() {
        Column passwordColumn = new Column("DBCredentialsAudit", "PASSWORD");
        ColumnDefinition passwordColDef = new ColumnDefinition();
        passwordColDef.setColumnName("PASSWORD");
        passwordColDef.setDataType("SCHAR");
        passwordColumn.setDefinition(passwordColDef);
        return passwordColumn;
    }

    /**
     * Returns the decrypted password of the first postgres row in the audit table, or null if
     * there is none. Decryption happens inside the SELECT through the generator's expression.
     */
    private String getEntryFromAuditTable(DBAdapter dbAdapter, DataSource destDataSource) throws SQLException {
        String decryptColSQL = dbAdapter.getSQLGenerator().getDBSpecificDecryptionString(getPasswordColumnForAuditTable(), dbAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD"));
        String selectSQL = "SELECT " + decryptColSQL + " FROM " +
                dbAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") +
                " WHERE " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = 'postgres'";
        try (Connection connection = destDataSource.getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(selectSQL);) {
            if (rs.next()) {
                return rs.getString(1);
            }
        }
        return null;
    }

    /**
     * Collects logs into logs/pgupgradelogs_ followed by a 14-digit timestamp. The script folder
     * is moved and both servers' data/pg_log folders are copied in. Errors are only logged, so
     * this method never masks the result of the migration from the finally block that calls it.
     */
    protected void copyUpgradeLogs(String serverHome, File scriptDir, String oldPgHome, String newPgHome) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String suffix = dateFormat.format(Calendar.getInstance().getTime());
        File logsBackupFolder = Paths.get(serverHome, "logs", "pgupgradelogs_" + suffix).toFile();
        if (!logsBackupFolder.exists()) {
            LOGGER.log(Level.INFO, "Creating logs directory {0}, status {1}", new Object[]{logsBackupFolder, logsBackupFolder.mkdirs()});
        }
        try {
            boolean status = FileUtils.moveDirectoryWithRetry(scriptDir, Paths.get(logsBackupFolder.getPath(), "_pgupgrade").toFile());
            LOGGER.log(Level.INFO, "Moved logs from {0} to {1} :: [{2}]", new Object[]{scriptDir, logsBackupFolder, status});
            // Each pg_log folder is optional and is copied only if it exists; the old one goes to
            // pg_log_old, the new one to pg_log_new.
            File oldPgLogs = Paths.get(oldPgHome, "data", "pg_log").toFile();
            if (oldPgLogs.exists()) {
                LOGGER.log(Level.INFO, "Copying pg_logs from old PostgreSQL {0} to pg_log_old", oldPgHome);
                FileUtils.copyDirectory(oldPgLogs, new File(logsBackupFolder, "pg_log_old"));
            }
            File newPgLogs = Paths.get(newPgHome, "data", "pg_log").toFile();
            if (newPgLogs.exists()) {
                LOGGER.log(Level.INFO, "Copying pg_logs from new PostgreSQL {0} to pg_log_new", newPgHome);
                FileUtils.copyDirectory(newPgLogs, new File(logsBackupFolder, "pg_log_new"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Implementations copy roles, schema and data from the old server to the new one. They return
     * true on success, and returning false or throwing makes the driver report FAILURE.
     */
    protected interface DataMigrationHandler {

        boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception;
    }

    /**
     * Used for new servers below major version 14. With no skipped tables it copies everything in
     * one piped ALL pass; otherwise it copies schema, then the kept tables' data in batches of
     * 100, then constraints and indexes.
     */
    static class DefaultMigrationHandler implements DataMigrationHandler {

        @Override
        public boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
            dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
            List<String> skipTableList = MigrationStatus.getStatus().getSkipTables();
            List<String> tableList = MigrationStatus.getStatus().getTables();
            // With nothing skipped, the ALL pass adds no section, table or file flags, so the
            // whole database goes straight from pg_dump through psql.
            if (skipTableList.isEmpty()) {
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Database");
                migrateSection(migrationConfig, scriptDir, Section.ALL, srcDbParams, destDbParams, null, null, false, null);
            } else {
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema");
                migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, null, false, null);
                // Batches of 100 tables keep each pg_dump command line bounded. Example: 250
                // tables give totalBatch ceil(2.5) = 3, flushed at indexes 99, 199 and 249 with
                // 100, 100 and 50 tables, notified as 1/3, 2/3, 3/3.
                int totalBatch = (int) Math.ceil(tableList.size() / 100.0);
                int runningBatch = 1;
                List<String> tableListBatch = new ArrayList<>(100);
                for (int i = 0; i < tableList.size(); i++) {
                    String tableName = tableList.get(i);
                    tableListBatch.add(tableName);
                    if (tableListBatch.size() % 100 == 0 || (i + 1) == tableList.size()) {
                        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data ({0}/{1})", runningBatch, totalBatch);
                        migrateSection(migrationConfig, scriptDir, Section.DATA, srcDbParams, destDbParams, tableListBatch, null, false, null);
                        // The batch list is cleared, not replaced, because the same list object is
                        // reused for every batch after migrateSection returns.
                        tableListBatch.clear();
                        runningBatch++;
                    }
                }
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes");
                migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, null, false, null);
            }
            // Post-data privileges are applied after all sections, once the objects they refer to
            // exist in the new database.
            dumpPostDataPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
            return true;
        }

        /**
         * pg_dumpall -r dumps only role definitions and is piped into psql on the new server. Then
         * template1's pre-data section is replayed, followed by the application database's
         * pre-data section with the pattern * excluding every table.
         */
        protected void dumpRolesAndPrivileges(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
            String newPGHome = migrationConfig.getDbHome().getAbsolutePath();
            String oldPGHome = migrationConfig.getBackupLocation() + File.separator + "pgsql_old";

            LOGGER.log(Level.INFO, "Migrating user roles and privileges");
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating user roles and privileges");

            List<String> dumpAllCommand = getDumpAllCommand(oldPGHome, scriptDir, srcDbParams);
            List<String> restoreCommand = getRestoreCommand(newPGHome, destDbParams, null, null);

            // The superuser password is sent as PGPASSWORD to both ends of the pipe, since both
            // tools connect as postgres.
            String password = (String) destDbParams.get("superuser_pass");
            dumpAllCommand.add("|");
            dumpAllCommand.addAll(restoreCommand);
            try {
                // writeToFile is true for piped commands and false for the file-based dump and
                // restore steps.
                execute(dumpAllCommand, password, true);
            } catch (MigrationFailureException ex) {
                throw new MigrationFailureException("Role Migration failed", ex);
            }
            migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, null, false, "template1");
            migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, Arrays.asList("*"), false, null);
        }

        /**
         * Replays the post-data section for template1 and then for the application database with
         * every table excluded, mirroring the pre-data calls in dumpRolesAndPrivileges.
         */
        protected void dumpPostDataPrivileges(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
            LOGGER.log(Level.INFO, "Dumping post data privileges");
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating user roles and privileges");
            migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, null, false, "template1");
            migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, Arrays.asList("*"), false, null);
        }

        /**
         * Builds a pg_dumpall roles-only command using the old installation's bin folder and the
         * old server's current port. The -w flag makes it fail instead of prompting for a
         * password, which must come from PGPASSWORD.
         */
        protected List<String> getDumpAllCommand(String oldPGHome, File scriptDir, Properties srcDbParams) {
            String hostAddress = getHostAddress((String) srcDbParams.get("Server"));
            List<String> commandList = new ArrayList<>();
            commandList.add(MigrationUtil.encloseQuotes(oldPGHome + File.separator + "bin" + File.separator + (OSCheckUtil.isWindows() ? "pg_dumpall.exe" : "pg_dumpall")));
            commandList.add("-U");
            commandList.add("postgres");
            commandList.add("-p");
            commandList.add(String.valueOf(srcDbParams.get("Port")));
            commandList.add("-h");
            commandList.add(hostAddress);
            commandList.add("-r");
            commandList.add("-w");
            // On Linux as root the command is rewrapped to run as postgres inside the script
            // folder; elsewhere the plain argument list is returned.
            List<String> sudoCommand = getSudoCommand(commandList, scriptDir.toString(), oldPGHome, scriptDir.toString());
            if (sudoCommand != null) {
                return sudoCommand;
            }
            return commandList;
        }

        /**
         * Builds a pg_dump command for one section. DATA adds data-only, trigger-disabling and
         * no-privilege flags. PRE_DATA and POST_DATA write to a file named after the section in
         * scriptDir and may exclude pg_catalog. A section outside these three gets only the
         * connection flags, database and -w. The database defaults to the source DBName.
         */
        protected List<String> getDumpCommand(String oldPGHome, File scriptDir, Properties srcDbParams, List<String> tablesToInclude, List<String> tablesToExclude, Section section, boolean excludeCatalog, String database) {
            // Matches any name with at least one upper-case letter. Such names must be
            // double-quoted, because PostgreSQL folds unquoted identifiers to lower case and -t
            // Foo would select foo.
            Pattern upperCasePattern = Pattern.compile("^(?=.*[A-Z]).+$");
            String hostAddress = getHostAddress((String) srcDbParams.get("Server"));
            List<String> commandList = new ArrayList<>();
            commandList.add(MigrationUtil.encloseQuotes(oldPGHome + File.separator + "bin" + File.separator + (OSCheckUtil.isWindows() ? "pg_dump.exe" : "pg_dump")));
            commandList.add("-U");
            commandList.add("postgres");
            commandList.add("-p");
            commandList.add(String.valueOf(srcDbParams.get("Port")));
            commandList.add("-h");
            commandList.add(hostAddress);
            if (section == Section.DATA) {
                commandList.add("-a");
                commandList.add("--disable-triggers");
                commandList.add("--section=" + section.name().toLowerCase(Locale.ENGLISH));
            }
            if (tablesToInclude != null && !tablesToInclude.isEmpty()) {
                for (String tableName : tablesToInclude) {
                    commandList.add("-t");
                    // The quotes are backslash-escaped on Windows and for DATA on other systems,
                    // and plain for the other sections. Example: Foo becomes \"Foo\" in a DATA
                    // dump and "Foo" in a pre-data dump on Linux.
                    if (upperCasePattern.matcher(tableName).matches()) {
                        if (OSCheckUtil.isWindows()) {
                            commandList.add("\\\"" + tableName + "\\\"");
                        } else {
                            if (section == Section.DATA) {
                                commandList.add("\\\"" + tableName + "\\\"");
                            } else {
                                commandList.add("\"" + tableName + "\"");
                            }
                        }
                    } else {
                        commandList.add(tableName);
                    }
                }
            }

            // Exclusion patterns get the same quoting rules as the -t patterns above. The *
            // pattern contains no upper-case letter, so it is passed as is.
            if (!Objects.isNull(tablesToExclude) && !tablesToExclude.isEmpty()) {
                for (String tableName : tablesToExclude) {
                    commandList.add("-T");
                    if (upperCasePattern.matcher(tableName).matches()) {
                        if (OSCheckUtil.isWindows()) {
                            commandList.add("\\\"" + tableName + "\\\"");
                        } else {
                            if (section == Section.DATA) {
                                commandList.add("\\\"" + tableName + "\\\"");
                            } else {
                                commandList.add("\"" + tableName + "\"");
                            }
                        }
                    } else {
                        commandList.add(tableName);
                    }
                }
            }
            if (section == Section.PRE_DATA || section == Section.POST_DATA) {
                // Converts the section name to pg_dump's form, for example PRE_DATA to
                // --section=pre-data.
                commandList.add("--section=" + section.name().replace("_", "-").toLowerCase(Locale.ENGLISH));
                if (excludeCatalog) {
                    commandList.add("-N");
                    commandList.add("pg_catalog");
                }
                commandList.add("-f");
                commandList.add(MigrationUtil.encloseQuotes(scriptDir + File.separator + section + ".sql"));
            }
            if (section == Section.DATA) {
                commandList.add("-x");
            }
            commandList.add("-w");
            // This must be the last argument, because pg_dump and psql take the database name as
            // their only positional argument.
            commandList.add(database == null ? srcDbParams.getProperty("DBName") : database);
            List<String> sudoCommand = getSudoCommand(commandList, scriptDir.toString(), oldPGHome, scriptDir.toString());
            if (sudoCommand != null) {
                return sudoCommand;
            }
            return commandList;
        }

        /**
         * Builds a psql command for the new server using the destination host and port. With a
         * file it runs that script via -f; without one it reads from standard input, which is how
         * the piped dumps are replayed.
         */
        protected List<String> getRestoreCommand(String newPGHome, Properties destDbParams, Path file, String database) {
            String hostAddress = getHostAddress((String) destDbParams.get("Server"));
            List<String> commandList = new ArrayList<>();
            commandList.add(MigrationUtil.encloseQuotes(newPGHome + File.separator + "bin" + File.separator + (OSCheckUtil.isWindows() ? "psql.exe" : "psql")));
            commandList.add("-U");
            commandList.add("postgres");
            commandList.add("-p");
            commandList.add(String.valueOf(destDbParams.get("Port")));
            commandList.add("-h");
            commandList.add(hostAddress);
            if (file != null) {
                commandList.add("-f");
                commandList.add(MigrationUtil.encloseQuotes(file.toString()));
            }
            commandList.add("-w");
            commandList.add(database == null ? destDbParams.getProperty("DBName") : database);
            return commandList;
        }

        /**
         * Returns null unless running as root on a non-Windows system. Otherwise it returns su
         * postgres -m -c with one string: cd into the script folder, then every argument. Any
         * argument that contains one of valuesToEncode, such as an installation or script path, is
         * wrapped in quotes.
         */
        protected List<String> getSudoCommand(List<String> commandList, String scriptDir, String... valuesToEncode) {
            if (OSCheckUtil.isWindows() || !MigrationUtil.isCurrentUserLinuxRootUser()) {
                return null;
            }
            List<String> sudoCommand = new ArrayList<>();
            sudoCommand.add("su");
            sudoCommand.add("postgres");
            sudoCommand.add("-m");
            sudoCommand.add("-c");
            StringJoiner stringJoiner = new StringJoiner(" ");
            stringJoiner.add("cd").add(MigrationUtil.encloseQuotes(scriptDir) + ";");
            commandList.forEach(val -> {
                // The check uses contains, so an argument like -f followed by a full file path
                // inside scriptDir is also quoted.
                if (Arrays.stream(valuesToEncode).anyMatch(val::contains)) {
                    stringJoiner.add(MigrationUtil.encloseQuotes(val));
                } else {
                    stringJoiner.add(val);
                }
            });
            sudoCommand.add(stringJoiner.toString());
            return sudoCommand;
        }

        /**
         * Runs a command with PGPASSWORD set for the PostgreSQL client tools. It throws
         * MigrationFailureException on a non-zero exit, on an error marker in the output, or on
         * any other failure, with the cause wrapped.
         */
        protected void execute(List<String> commandList, String password, boolean writeToFile) throws MigrationFailureException {
            Properties envProps = new Properties();
            envProps.setProperty("PGPASSWORD", password);
            if (OSCheckUtil.isWindows()) {
                // On Windows the console code page is first set to 65001 (UTF-8), unless the
                // ignore.chcp system property is true. If that succeeds, chcp 65001 & is put in
                // front of the command so the tool's output uses the same code page.
                envProps.setProperty("PGCLIENTENCODING", "utf-8");
                //UTF-8 as codepage for windows console output
                if (!Boolean.getBoolean("ignore.chcp")) {
                    ProcessExecutor.Builder builder = new ProcessExecutor.Builder(Arrays.asList("chcp", "65001"))
                        .setEnvironmentProps(envProps)
                        .setInputStreamLogger(LOGGER)
                        .setErrorStreamLogger(LOGGER)
                        .setProcessLogger(LOGGER);
                    if (OSCheckUtil.isWindows()) {
                        builder = builder.writeToFile();
                    }
                    try (ProcessExecutor processExecutor = builder.build()) {
                        Process proc = processExecutor.execute();
                        LOGGER.log(Level.INFO, "Script Execution Status :: {0}", proc.waitFor());
                        if (proc.exitValue() != 0) {
                            throw new MigrationFailureException("Script Execution Failed due to exit value");
                        }
                        LOGGER.log(Level.INFO, "CHCP command execution is successful with exit code :: {0}", proc.exitValue());
                        // The three entries are inserted at index 0 in reverse order, so the list
                        // ends up starting with chcp, 65001, &. The caller's list is changed in
                        // place.
                        commandList.add(0, "&");
                        commandList.add(0, "65001");
                        commandList.add(0, "chcp");

                    } catch (Throwable ex) {
                        LOGGER.log(Level.SEVERE, "Error while executing chcp command, Hence ignoring chcp command in command list", ex);
                    }
                }
            }

            // The output markers are passed to the executor's dump with errorFlag. errMsg holds
            // the error markers and ignoreMsg the benign messages, such as objects that already
            // exist. A set flag after the run fails the command even when the exit code is zero.
            AtomicBoolean errorFlag = new AtomicBoolean();
            List<String> errMsg = new ArrayList<>();
            errMsg.add(" ignored.");
            errMsg.add("error:");
            errMsg.add("fatal:");

            List<String> ignoreMsg = new ArrayList<>();
            ignoreMsg.add("owner of extension");
            ignoreMsg.add("already exists");

            ProcessExecutor.Builder builder = new ProcessExecutor.Builder(commandList)
                    .setEnvironmentProps(envProps)
                    .setInputStreamLogger(LOGGER)
                    .setErrorStreamLogger(LOGGER)
                    .setProcessLogger(LOGGER); //No I18N

            if (OSCheckUtil.isWindows()) {
                builder = builder.writeToFile();
            }

            try {
                if (writeToFile) { //Only for dump
                    builder = builder.writeToFile();
                }
                try (ProcessExecutor processExecutor = builder.build()) {
                    Process proc = processExecutor.execute();
                    processExecutor.dump(errMsg, ignoreMsg, errorFlag);
                    // waitFor blocks until the process ends, so exitValue afterwards is the final
                    // exit code.
                    LOGGER.log(Level.INFO, "Script Execution Status :: {0}", proc.waitFor());
                    if (proc.exitValue() != 0) {
                        throw new MigrationFailureException("Script Execution Failed due to exit value");
                    }
                    if (errorFlag.get()) {
                        throw new MigrationFailureException("Script Execution Failed due to Error Messages while executing script");
                    }
                }
            } catch (Throwable ex) {
                throw new MigrationFailureException(ex.getMessage(), ex);
            }
        }

        /**
         * Migrates one section. PRE_DATA and POST_DATA are dumped to a file, which is adjusted for
         * search_path and privileges and then run with psql -f. Any other section is piped from
         * pg_dump into psql. The section file is removed both before and after, so a leftover from
         * an earlier run is never replayed.
         */
        protected void migrateSection(MigrationConfig migrationConfig, File scriptDir, Section section, Properties srcDbParams, Properties destDbParams, List<String> sortedTableList, List<String> excludeTableList, boolean excludeCatalog, String database) throws Exception {
            Path dataFile = Paths.get(scriptDir.getAbsolutePath(), section + ".sql");
            if (dataFile.toFile().exists()) {
                DeleteUtil.delete(dataFile);
            }
            try {
                List<String> dumpCommand = getDumpCommand(migrationConfig.getDbHome().getAbsolutePath(), scriptDir, srcDbParams, sortedTableList, excludeTableList, section, excludeCatalog, database);
                // Only the file-based sections give psql a file; for the piped sections the
                // restore command reads standard input.
                List<String> restoreCommand = getRestoreCommand(migrationConfig.getBackupLocation() + File.separator + "pgsql_old", destDbParams, section == Section.PRE_DATA || section == Section.POST_DATA ? dataFile : null, database);
                String password = (String) destDbParams.get("superuser_pass");
                if (section == Section.PRE_DATA || section == Section.POST_DATA) { //Manipulating Privileges :-(
                    try {
                        execute(dumpCommand, password, false);
                    } catch (MigrationFailureException ex) {
                        throw new MigrationFailureException("Dumping failed for " + section, ex);
                    }
                    String extensionSchema = destDbParams.getProperty("extension.schema", "public");
                    handleSearchPath(dataFile, extensionSchema);
                    // The built-in privilege rewrite always runs first, followed by the privilege
                    // handler from the config. Both edit the dump file in place before it is
                    // restored.
                    BiConsumer<MigrationConfig, Path> handlePrivileges = new HandlePrivileges().andThen(migrationConfig.getPrivilegeHandler());
                    handlePrivileges.accept(migrationConfig, dataFile);
                    try {
                        execute(restoreCommand, password, false);
                    } catch (MigrationFailureException ex) {
                        throw new MigrationFailureException("Restoration failed for " + section, ex);
                    }
                } else {
                    // The pipe token joins dump and restore into one command line, so psql
                    // receives pg_dump's output directly.
                    dumpCommand.add("|");
                    dumpCommand.addAll(restoreCommand);
                    try {
                        execute(dumpCommand, password, true);
                    } catch (MigrationFailureException ex) {
                        throw new MigrationFailureException("Migration failed for " + section, ex);
                    }
                }
            } finally {
                if (dataFile.toFile().exists()) {
                    DeleteUtil.delete(dataFile);
                }
            }
        }

        /**
         * Only the exact name localhost is resolved to its IP address; any other value, including
         * null, is returned unchanged. If the lookup fails, the error is logged and the name
         * itself is used.
         */
        protected String getHostAddress(String hostName) {
            if (hostName != null && hostName.equals("localhost")) {
                try {
                    return InetAddress.getByName(hostName).getHostAddress();
                } catch (UnknownHostException ex) {
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
            return hostName;
        }

        /**
         * Does nothing here: dumps for older servers are restored with the search_path they were
         * written with. PG14MigrationHandler overrides this.
         */
        protected void handleSearchPath(Path dataFile, String extensionSchema) throws IOException {
        }
    }

    /**
     * Used for new servers of major version 14 and above. It always runs separate pre-data, data
     * and post-data passes with pg_catalog excluded. Table data goes in batches only when some
     * tables are skipped; otherwise one DATA pass copies every table.
     */
    protected static class PG14MigrationHandler extends DefaultMigrationHandler {

        @Override
        public boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
            dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
            List<String> skipTableList = MigrationStatus.getStatus().getSkipTables();
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema");
            migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, null, true, null);
            // Unlike the default handler this tolerates a null skip list and treats it as empty.
            if (skipTableList != null && !skipTableList.isEmpty()) {
                List<String> tableList = MigrationStatus.getStatus().getTables();
                // Batching works exactly as in the default handler: groups of 100, with a smaller
                // final group, and one notification per group.
                int totalBatch = (int) Math.ceil(tableList.size() / 100.0);
                int runningBatch = 1;
                List<String> tableListBatch = new ArrayList<>(100);
                for (int i = 0; i < tableList.size(); i++) {
                    String tableName = tableList.get(i);
                    tableListBatch.add(tableName);
                    if (tableListBatch.size() % 100 == 0 || (i + 1) == tableList.size()) {
                        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data ({0}/{1})", runningBatch, totalBatch);
                        migrateSection(migrationConfig, scriptDir, Section.DATA, srcDbParams, destDbParams, tableListBatch, null, true, null);
                        tableListBatch.clear();
                        runningBatch++;
                    }
                }
            } else {
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data for all tables");
                // No -t arguments are given, so pg_dump copies data for every table in one piped
                // pass.
                migrateSection(migrationConfig, scriptDir, Section.DATA, srcDbParams, destDbParams, null, null, true, null);
            }
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes");
            migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, null, true, null);
            dumpPostDataPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
            return true;
        }

        @Override
        protected void handleSearchPath(Path dataFile, String extensionSchema) throws IOException {
            String content = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
            content = content.replace("SELECT pg_catalog.set_config('search_path', '', false);", "SELECT pg_catalog.set_config('search_path', '\"" + extensionSchema + "\"', false);");
            Files.write(dataFile, content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Applies only when moving from a server below major version 15 to 15 or above, where the
     * backup functions were renamed. Any other combination leaves the file untouched; read or
     * write errors are rethrown as RuntimeException.
     */
    public static class HandlePrivileges implements BiConsumer<MigrationConfig, Path> {

        @Override
        public void accept(MigrationConfig migrationConfig, Path file) {
            if (migrationConfig.getNewVersion().getMajor() >= 15 && migrationConfig.getOldVersion().getMajor() < 15) {
                try {
                    // Each match runs from the old function name to the first closing parenthesis,
                    // so the argument list is dropped too. Example: ON FUNCTION
                    // pg_catalog.pg_start_backup(text, boolean, boolean) TO u becomes ON FUNCTION
                    // pg_catalog.pg_backup_start TO u.
                    Pattern startBackupPattern = Pattern.compile("pg_start_backup[^)]*\\)");
                    Pattern stopBackupPattern = Pattern.compile("pg_stop_backup[^)]*\\)");
                    String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                    LOGGER.log(Level.INFO, "Replacing backup functions");
                    content = startBackupPattern.matcher(content).replaceAll("pg_backup_start");
                    content = stopBackupPattern.matcher(content).replaceAll("pg_backup_stop");
                    Files.write(file, content.getBytes(StandardCharsets.UTF_8));
                } catch (IOException ex) {
                    throw new RuntimeException("Error while updating PG Backup functions", ex);
                }
            }
        }
    }
}
