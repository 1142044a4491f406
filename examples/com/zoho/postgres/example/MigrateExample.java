/*
 * Runs one major-version PostgreSQL migration from the command line and turns its outcome into an
 * exit code. It builds a MigrationConfig from the arguments, picks one of two BundledPGMigration
 * subclasses by the last argument, and runs migrate. Afterwards it prints the result together with
 * the shared MigrationStatus singleton that migrate updated.
 */
package com.zoho.postgres.example;

import com.zoho.postgres.migrate.BundledPGMigration;
import com.zoho.postgres.migrate.DumpMigration;
import com.zoho.postgres.migrate.FileDumpMigration;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationResult;
import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.migrate.PostgresVersion;

// The product's part of an upgrade: MigrateExample SERVER_HOME BACKUP OLD_VERSION NEW_VERSION dump|file,
// with the postgres password in PG_SUPERUSER_PASSWORD
public class MigrateExample {

    public static void main(String[] args) throws Exception {
        // Exactly five arguments are needed, and the last must be literally dump or file; anything
        // else prints the usage and exits with 2, which keeps it apart from the 1 used for a
        // failed migration.
        if (args.length != 5 || !args[4].matches("dump|file")) {
            System.err.println("Usage: MigrateExample SERVER_HOME BACKUP OLD_VERSION NEW_VERSION dump|file");
            System.exit(2);
        }
        System.setProperty("server.home", args[0]);
        // The password provider ignores both of its arguments and returns PG_SUPERUSER_PASSWORD
        // each time it is asked, or null when the variable is unset.
        MigrationConfig config = new MigrationConfig(args[0], args[1], new PostgresVersion(args[2]), new PostgresVersion(args[3]),
                (migrationConfig, userName) -> System.getenv("PG_SUPERUSER_PASSWORD"));
        BundledPGMigration migration = args[4].equals("file") ? new FileDumpMigration() : new DumpMigration();
        MigrationResult result = migration.migrate(config);
        // Reads the same process-wide object that migrate set to COMPLETED or FAILED, so it is
        // only meaningful after migrate returns.
        MigrationStatus status = MigrationStatus.getStatus();
        System.out.println("Result :: " + result);
        System.out.println("State :: " + status.getState());
        System.out.println("Failure reason :: " + status.getFailureReason());
        System.out.println("Migrated tables :: " + status.getTables());
        System.out.println("Skipped tables :: " + status.getSkipTables());
        // Exit code 0 only for SUCCESS; if migrate throws, main ends with that exception before
        // anything is printed.
        System.exit(result == MigrationResult.SUCCESS ? 0 : 1);
    }
}
