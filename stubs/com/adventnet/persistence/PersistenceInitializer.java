// Stand-in for the Mickey framework's PersistenceInitializer: the PostgreSQL adapter and the data source plug-in.
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.ds.DefaultDataSourcePlugIn;

import java.util.Properties;

public class PersistenceInitializer {

    public static DBAdapter createDBAdapter(Properties dbProps) {
        return new PostgresDBAdapter();
    }

    public static DefaultDataSourcePlugIn createDataSourcePlugIn(String className, Properties dbProps) throws ReflectiveOperationException {
        return (DefaultDataSourcePlugIn) Class.forName(className).getConstructor(Properties.class).newInstance(dbProps);
    }
}
