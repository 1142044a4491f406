/*
 * Lists, over an open connection, the names of tables whose data the migration is to leave out.
 */
package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface SkipTableHandler {

    List<String> getTablesToSkipData(Connection connection) throws SQLException;
}
