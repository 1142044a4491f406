/*
 * Holds the inputs of one migration run and builds the source database adapter from the server's
 * own configuration as it is constructed. The constructor reads conf/database_params.conf under
 * the server home, lets the adapter split the url property into parts, merges those into the same
 * Properties and initializes the adapter with the result. It also records once whether pgsql/data
 * already exists. The parameters, handler lists, notifier and sanity tester are created per config
 * and returned by reference, so whatever a caller adds to them is seen by every other holder of
 * this config.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.postgres.notification.MigrationNotifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BiConsumer;

public class MigrationConfig {

    private final String serverHome;
    private final String backupLocation;
    private final PostgresVersion oldVersion;
    private final PostgresVersion newVersion;
    private final PasswordProvider passwordProvider;
    /**
     * Filled by the constructor, then returned by reference from getSrcDbParams; edits by a caller
     * change what later users of the config see.
     */
    private final Properties srcDbParams = new Properties();
    private final DBAdapter srcDbAdapter;
    private final boolean reuseDataDir;
    private final MigrationNotifier migrationNotifier = new MigrationNotifier();
    private final PostgreSQLSanity sanityTester = new DefaultSanityTester();
    private final List<DBHandler> oldDBHandlers = new ArrayList<>();
    private final List<DBHandler> newDBHandlers = new ArrayList<>();
    /**
     * The only list here that can be replaced outright; it starts empty, not null.
     */
    private List<String> tablesToSkipData = new ArrayList<>();

    public MigrationConfig(String serverHome, String backupLocation, PostgresVersion oldVersion, PostgresVersion newVersion, PasswordProvider passwordProvider) throws IOException {
        this.serverHome = serverHome;
        this.backupLocation = backupLocation;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        this.passwordProvider = passwordProvider;
        // An unreadable or missing params file makes the constructor throw IOException before any
        // adapter is created.
        try (InputStream paramsStream = Files.newInputStream(Paths.get(serverHome, "conf", "database_params.conf"))) {
            srcDbParams.load(paramsStream);
        }
        srcDbAdapter = PersistenceInitializer.createDBAdapter(srcDbParams);
        // Entries from splitConnectionURL overwrite same-named keys from the file, and are merged
        // before initialize so the adapter sees the file's keys and the url's parts together.
        srcDbParams.putAll(srcDbAdapter.splitConnectionURL(srcDbParams.getProperty("url")));
        srcDbAdapter.initialize(srcDbParams);
        //The product may ship the new PostgreSQL with its data directory already made
        reuseDataDir = new File(getDbHome(), "data").exists();
    }

    public String getServerHome() {
        return serverHome;
    }

    public String getBackupLocation() {
        return backupLocation;
    }

    public PostgresVersion getOldVersion() {
        return oldVersion;
    }

    public PostgresVersion getNewVersion() {
        return newVersion;
    }

    public PasswordProvider getPasswordProvider() {
        return passwordProvider;
    }

    public Properties getSrcDbParams() {
        return srcDbParams;
    }

    public DBAdapter getSrcDbAdapter() {
        return srcDbAdapter;
    }

    /**
     * Builds a new File each call from serverHome and pgsql; the constructor relies on serverHome
     * already being set when it calls this.
     */
    public File getDbHome() {
        return new File(serverHome, "pgsql");
    }

    public boolean isReuseDataDir() {
        return reuseDataDir;
    }

    public MigrationNotifier getMigrationNotifier() {
        return migrationNotifier;
    }

    /**
     * The live list is returned, not a copy; callers register handlers by adding to it.
     */
    public List<DBHandler> getOldDBHandlers() {
        return oldDBHandlers;
    }

    public List<DBHandler> getNewDBHandlers() {
        return newDBHandlers;
    }

    public List<String> getTablesToSkipData() {
        return tablesToSkipData;
    }

    /**
     * Stores the given list itself; a null passed here makes getTablesToSkipData return null.
     */
    public void setTablesToSkipData(List<String> tablesToSkipData) {
        this.tablesToSkipData = tablesToSkipData;
    }

    public SkipTableHandler getSkipTableHandler() {
        return null;
    }

    public PostgreSQLSanity getSanityTester() {
        return sanityTester;
    }

    public boolean testSanity() {
        return true;
    }

    public BiConsumer<MigrationConfig, Path> getPrivilegeHandler() {
        return (migrationConfig, file) -> {
        };
    }
}
