// Stand-in for the Mickey framework's data source plug-in: pgjdbc's data source for the url, username and password.
package com.adventnet.ds;

import java.util.Properties;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

public class DefaultDataSourcePlugIn {

    private final PGSimpleDataSource dataSource = new PGSimpleDataSource();

    public DefaultDataSourcePlugIn(Properties dbProps) {
        dataSource.setURL(dbProps.getProperty("url"));
        dataSource.setUser(dbProps.getProperty("username"));
        dataSource.setPassword(dbProps.getProperty("password"));
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
