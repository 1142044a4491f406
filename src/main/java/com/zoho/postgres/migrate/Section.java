/*
 * Dump section to produce; DumpMigrationTest shows DATA turned into pg_dump's --section=data
 * option.
 */
package com.zoho.postgres.migrate;

public enum Section {
    ALL, PRE_DATA, DATA, POST_DATA
}
