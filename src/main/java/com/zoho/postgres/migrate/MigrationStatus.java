/*
 * Keeps one process-wide record of how the migration went: tables migrated and skipped, start and
 * end times, the current state, the exception behind a failure and the tables that failed the
 * sanity check. Every caller of getStatus gets the same instance, so whoever sets a field here
 * changes what all readers see, such as the state that BundledPGMigration sets and MigrateExample
 * prints.
 */
package com.zoho.postgres.migrate;

import java.util.Collections;
import java.util.List;

// The state of the one migration that a JVM runs
public class MigrationStatus {

    /**
     * Created when the class loads; getStatus hands out only this instance.
     */
    private static final MigrationStatus STATUS = new MigrationStatus();

    /**
     * Null until setTables is called, and printed as null in that case.
     */
    private List<String> tables;
    /**
     * Starts as an empty list rather than null, so it can be iterated before any skip list is set.
     */
    private List<String> skipTables = Collections.emptyList();
    /**
     * Both stay 0 until their setters are called; the unit is whatever the caller passes.
     */
    private long startTime;
    private long endTime;
    /**
     * Null until a migration sets MIGRATING.
     */
    private MigrationState state;
    private Exception failureReason;
    private List<String> sanityFailedTables;

    public static MigrationStatus getStatus() {
        return STATUS;
    }

    public List<String> getTables() {
        return tables;
    }

    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    public List<String> getSkipTables() {
        return skipTables;
    }

    public void setSkipTables(List<String> skipTables) {
        this.skipTables = skipTables;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public MigrationState getState() {
        return state;
    }

    public void setState(MigrationState state) {
        this.state = state;
    }

    public Exception getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(Exception failureReason) {
        this.failureReason = failureReason;
    }

    public List<String> getSanityFailedTables() {
        return sanityFailedTables;
    }

    public void setSanityFailedTables(List<String> sanityFailedTables) {
        this.sanityFailedTables = sanityFailedTables;
    }
}
