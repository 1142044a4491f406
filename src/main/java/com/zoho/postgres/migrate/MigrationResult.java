/*
 * Outcome of a migration; BundledPGMigration.migrate turns SUCCESS into state COMPLETED and
 * anything else into FAILED.
 */
package com.zoho.postgres.migrate;

public enum MigrationResult {
    SUCCESS, FAILURE
}
