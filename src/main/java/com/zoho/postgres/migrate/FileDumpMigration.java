/*
 * Migrates a PostgreSQL database. The schema, constraint and index sections are left to the
 * inherited dump-based handler, while the table data is copied here with one worker task per
 * table. getDataMigrationClass names the nested handler, whose handleMigration runs these steps in
 * order: roles and privileges, then PRE_DATA, then DATA for the MigrationStatus table list, then
 * POST_DATA, then post-data privileges, with a notifier message before each section. For DATA, a
 * DataMigrator for each table is sent to a pool of 10 workers. Each task copies its table out of
 * the source into its own text file, copies that file into the destination, and deletes the file.
 */
package com.zoho.postgres.migrate;

import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.process.ParallelProcessExecutor;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class FileDumpMigration extends DumpMigration {
    private static final Logger LOGGER = Logger.getLogger(FileDumpMigration.class.getName());

    protected static class PGFileMigrationHandler extends PG14MigrationHandler {
        @Override
        public boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
            dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
            List<String> tableList = MigrationStatus.getStatus().getTables();
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema");
            // The DATA step uses COPY FROM into existing tables, so this section has to run first.
            migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, null, true, null);
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data");
            // The table list comes straight from MigrationStatus; if it is null, migrateSection
            // throws IllegalStateException.
            migrateSection(migrationConfig, scriptDir, Section.DATA, srcDbParams, destDbParams, tableList, null, true, null);
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes");
            migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, null, true, null);
            dumpPostDataPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
            return true;
        }

        @Override
        protected void migrateSection(MigrationConfig migrationConfig, File scriptDir, Section section, Properties srcDbParams, Properties destDbParams, List<String> sortedTableList, List<String> excludeTableList, boolean excludeCatalog, String database) throws Exception {
            if (section != Section.DATA) {
                super.migrateSection(migrationConfig, scriptDir, section, srcDbParams, destDbParams, sortedTableList, excludeTableList, excludeCatalog, database);
            } else {
                // Removes any script file left in scriptDir for this section, because data here
                // goes through per-table files instead.
                Path dataFile = Paths.get(scriptDir.getAbsolutePath(), section + ".sql");
                if (dataFile.toFile().exists()) {
                    DeleteUtil.delete(dataFile);
                }
                if (sortedTableList == null) {
                    throw new IllegalStateException("Table list cannot be null");
                }
                // Each task opens its own source and destination connections, so up to 10 tables,
                // and 20 connections, can be in flight at once.
                ParallelProcessExecutor executorPool = new ParallelProcessExecutor(10);
                try {
                    for (String table : sortedTableList) {
                        executorPool.submitTaskForWorker(
                                new DataMigrator(srcDbParams, destDbParams, table, scriptDir.getAbsolutePath() + File.separator + table + ".txt"));
                    }
                    executorPool.waitForTaskCompletion();
                } catch (Exception e) {
                    // Lets the workers finish shutting down before the failure is wrapped and
                    // rethrown; the finally block closes the pool on both paths.
                    executorPool.waitForWorkerPoolShutdown();
                    throw new MigrationFailureException("Migration failed", e);
                } finally {
                    executorPool.close();
                }
            }
        }
    }

    @Override
    protected String getDataMigrationClass(MigrationConfig migrationConfig) {
        return PGFileMigrationHandler.class.getName();
    }

    // Copies one table from the source to the destination database through an intermediate file
    static class DataMigrator implements Callable<Boolean> {
        Properties srcDbParams;
        Properties destDbParams;
        String tableName;
        String fileLocation;

        public DataMigrator(Properties srcDbParams, Properties destDbParams, String tableName, String fileLocation) {
            this.srcDbParams = srcDbParams;
            this.destDbParams = destDbParams;
            this.tableName = tableName;
            this.fileLocation = fileLocation;
        }

        @Override
        public Boolean call() throws Exception {
            Path dataFile = new File(fileLocation).toPath();
            try {
                try (Connection sourceConnection = DriverManager.getConnection(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
                     Connection destConnection = DriverManager.getConnection(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {
                    // The cast requires connections from the PostgreSQL JDBC driver; any other
                    // connection type fails with ClassCastException.
                    CopyManager sourceCopyManager = new CopyManager((BaseConnection) sourceConnection);
                    CopyManager destCopyManager = new CopyManager((BaseConnection) destConnection);

                    LOGGER.log(Level.INFO, "Migrating {0}", tableName);

                    // Same quoting as the sanity check, so the name is exact-case and resolved
                    // through the search path.
                    String quotedTableName = "\"" + tableName.replace("\"", "\"\"") + "\"";
                    // The writer is closed before the file is read back, so all the exported rows
                    // are flushed to disk before COPY FROM starts.
                    try (OutputStreamWriter fWriter = new OutputStreamWriter(Files.newOutputStream(dataFile), StandardCharsets.UTF_8)) {
                        sourceCopyManager.copyOut("COPY " + quotedTableName + " TO STDOUT;", fWriter);
                    }

                    try (InputStreamReader freader = new InputStreamReader(Files.newInputStream(dataFile), StandardCharsets.UTF_8)) {
                        // The text produced by COPY TO is read back in the same default text
                        // format.
                        destCopyManager.copyIn("COPY " + quotedTableName + " FROM STDIN;", freader);
                    }
                    LOGGER.log(Level.INFO, "Migrated {0}", tableName);
                    // Deletes the file as soon as it has been loaded; the finally block's exists
                    // check then skips a second delete.
                    DeleteUtil.delete(dataFile);
                    return true;
                }
            } finally {
                // Covers a failed export or import, so a partly written file is not left in
                // scriptDir.
                if (dataFile.toFile().exists()) {
                    DeleteUtil.delete(dataFile);
                }
            }
        }
    }
}
