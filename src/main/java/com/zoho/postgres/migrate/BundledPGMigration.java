package com.zoho.postgres.migrate;

import java.util.logging.Level;
import java.util.logging.Logger;

// The product calls migrate() when it finds the PostgreSQL it bundles a major version ahead of the old installation
public abstract class BundledPGMigration {

    private static final Logger LOGGER = Logger.getLogger(BundledPGMigration.class.getName());

    public MigrationResult migrate(MigrationConfig migrationConfig) throws Exception {
        MigrationStatus.getStatus().setState(MigrationState.MIGRATING);
        MigrationResult result = doMajorUpgrade(migrationConfig);
        MigrationStatus.getStatus().setState(result == MigrationResult.SUCCESS ? MigrationState.COMPLETED : MigrationState.FAILED);
        LOGGER.log(Level.INFO, "PostgreSQL major upgrade result :: {0}", result);
        return result;
    }

    protected abstract MigrationResult doMajorUpgrade(MigrationConfig migrationConfig) throws Exception;
}
