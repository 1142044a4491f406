// Stand-in for the Mickey framework's PostgreSQL adapter: starts and stops the server of db.home (bin/, data/) with
// pg_ctl, as the postgres user when the JVM runs as root, and does its database work through pgjdbc.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgresDBAdapter implements DBAdapter {

    private static final Logger LOGGER = Logger.getLogger(PostgresDBAdapter.class.getName());
    private static final Pattern URL_PATTERN = Pattern.compile("jdbc:postgresql://([^:/]+):(\\d+)/([^?]+).*");

    private final Properties dbProps = new Properties();
    private final SQLGenerator sqlGenerator = new SQLGenerator();

    @Override
    public Map<String, String> splitConnectionURL(String url) {
        Matcher matcher = URL_PATTERN.matcher(url);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a PostgreSQL url :: " + url);
        }
        Map<String, String> urlParts = new HashMap<>();
        urlParts.put("Server", matcher.group(1));
        urlParts.put("Port", matcher.group(2));
        urlParts.put("DBName", matcher.group(3));
        return urlParts;
    }

    @Override
    public void initialize(Properties props) {
        dbProps.putAll(props);
        dbProps.putAll(splitConnectionURL(props.getProperty("url")));
    }

    @Override
    public Properties getDBProps() {
        return dbProps;
    }

    @Override
    public void startDB(String url, String userName, String password) throws IOException {
        File dataDir = dbHome("data");
        runAsPostgres("mkdir", "-p", new File(dataDir, "pg_log").getPath());
        runAsPostgres(pgCtl(), "-D", dataDir.getPath(), "-l", new File(dataDir, "pg_log/postgresql.log").getPath(), "-w", "-t", "120",
                "-o", "-p " + splitConnectionURL(url).get("Port") + " -k /tmp", "start");
    }

    @Override
    public void shutDownDB(String url, String userName, String password) throws IOException {
        runAsPostgres(pgCtl(), "-D", dbHome("data").getPath(), "-m", "fast", "-w", "stop");
    }

    private String pgCtl() {
        return dbHome("bin/pg_ctl").getPath();
    }

    // db.home is set as a String or as a File
    private File dbHome(String child) {
        return new File(String.valueOf(dbProps.get("db.home")), child);
    }

    // PostgreSQL refuses to run its server as root
    private static void runAsPostgres(String... command) throws IOException {
        List<String> commandList = new ArrayList<>();
        if ("root".equals(System.getProperty("user.name"))) {
            commandList.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
        }
        commandList.addAll(Arrays.asList(command));
        run(commandList);
    }

    static String run(List<String> command) throws IOException {
        Process process = new ProcessBuilder(command).directory(new File(System.getProperty("java.io.tmpdir"))).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                LOGGER.log(Level.INFO, line);
                output.append(line).append('\n');
            }
        }
        try {
            if (process.waitFor() != 0) {
                throw new IOException("Command failed :: " + command);
            }
        } catch (InterruptedException ex) {
            throw new InterruptedIOException("Interrupted :: " + command);
        }
        return output.toString();
    }

    @Override
    public void createDB(String url, String userName, String password) throws SQLException {
        String dbName = splitConnectionURL(url).get("DBName");
        try (Connection connection = DriverManager.getConnection(url.replace("/" + dbName, "/template1"), userName, password);
             PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
            statement.setString(1, dbName);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    try (Statement createStatement = connection.createStatement()) {
                        createStatement.execute("CREATE DATABASE \"" + dbName + "\"");
                    }
                }
            }
        }
    }

    @Override
    public void validateVersion(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT version()")) {
            rs.next();
            String version = rs.getString(1);
            LOGGER.log(Level.INFO, "Database version :: {0}", version);
            if (!version.startsWith("PostgreSQL")) {
                throw new SQLException("Not a PostgreSQL server :: " + version);
            }
        }
    }

    @Override
    public void prepareDatabase(Connection connection) {
        //The product prepares its database here; the stand-in has nothing to do beyond the connection being open
    }

    @Override
    public List<String> getTables(Connection connection) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    @Override
    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }
}
