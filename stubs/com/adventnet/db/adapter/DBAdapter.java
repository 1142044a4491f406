// Stand-in for the Mickey framework's DBAdapter: only the members that the migration calls.
package com.adventnet.db.adapter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface DBAdapter {

    Map<String, String> splitConnectionURL(String url);

    void initialize(Properties dbProps);

    Properties getDBProps();

    void startDB(String url, String userName, String password) throws IOException;

    void shutDownDB(String url, String userName, String password) throws IOException;

    void createDB(String url, String userName, String password) throws SQLException;

    void validateVersion(Connection connection) throws SQLException;

    void prepareDatabase(Connection connection) throws SQLException;

    List<String> getTables(Connection connection) throws SQLException;

    SQLGenerator getSQLGenerator();
}
