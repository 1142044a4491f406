/*
 * Supplies a named database user's password for a migration; a null answer for the super user
 * fails the migration.
 */
package com.zoho.postgres.migrate;

public interface PasswordProvider {

    String getPassword(MigrationConfig migrationConfig, String userName);
}
