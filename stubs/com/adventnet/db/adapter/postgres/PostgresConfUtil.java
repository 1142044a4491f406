// Stand-in for the Mickey framework's PostgresConfUtil: the system identifier that pg_controldata prints.
package com.adventnet.db.adapter.postgres;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class PostgresConfUtil {

    public static String getSystemIdentifier(File pgHome) throws IOException {
        String output = PostgresDBAdapter.run(Arrays.asList(new File(pgHome, "bin/pg_controldata").getPath(), new File(pgHome, "data").getPath()));
        for (String line : output.split("\n")) {
            if (line.startsWith("Database system identifier:")) {
                return line.substring(line.indexOf(':') + 1).trim();
            }
        }
        return null;
    }
}
