// Stand-in for the Mickey framework's PersistenceUtil: the stand-in keeps passwords unencrypted.
package com.adventnet.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class PersistenceUtil {

    public interface DBPasswordProvider {

        String getPassword(String password);
    }

    public static boolean updatePasswordInDBConf(String password) {
        Path dbParamsFile = Paths.get(System.getProperty("server.home"), "conf", "database_params.conf");
        Properties dbParams = new Properties();
        try {
            try (InputStream in = Files.newInputStream(dbParamsFile)) {
                dbParams.load(in);
            }
            dbParams.setProperty("password", password);
            try (OutputStream out = Files.newOutputStream(dbParamsFile)) {
                dbParams.store(out, null);
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public static DBPasswordProvider getDBPasswordProvider(String userName) {
        return password -> password;
    }
}
