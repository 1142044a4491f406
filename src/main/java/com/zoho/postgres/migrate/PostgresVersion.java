/*
 * Wraps a version string; getMajor parses the part before the first dot, so 16.2 gives 16 and 9.6
 * gives 9.
 */
package com.zoho.postgres.migrate;

public class PostgresVersion {

    private final String version;

    public PostgresVersion(String version) {
        this.version = version;
    }

    public int getMajor() {
        return Integer.parseInt(version.split("\\.")[0]);
    }
}
