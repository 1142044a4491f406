/*
 * Phases recorded in MigrationStatus while a migration runs.
 */
package com.zoho.postgres.migrate;

public enum MigrationState {
    MIGRATING, VERIFYING, COMPLETED, FAILED
}
