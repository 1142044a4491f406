/*
 * Interface with two operations: listing table names from a database reached by url and
 * credentials, and testing old against new database properties.
 */
package com.zoho.postgres.migrate;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public interface PostgreSQLSanity {

    List<String> getTableNamesForSanity(String url, String username, String password) throws SQLException;

    boolean testSanity(Properties oldDBProps, Properties newDBProps) throws Exception;
}
