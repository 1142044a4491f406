package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;

import javax.sql.DataSource;

// Runs on the old or the new database before the data moves (preHandle) and after the sanity check (postHandle)
public interface DBHandler {

    void preHandle(DBAdapter dbAdapter, DataSource dataSource);

    /**
     * The new database's handlers can still query the copied rows here.
     */
    void postHandle(DBAdapter dbAdapter, DataSource dataSource);
}
