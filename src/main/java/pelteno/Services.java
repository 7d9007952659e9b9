/*
 * Process-wide objects created on first use: the main Config from configFile, the ingest config
 * under Util.getConfigPath(), and a StatsStore and History in the main config's folder. configFile
 * has to be set before the first getConfig, getStats or getHistory call, because the cached
 * objects keep the path they were built with.
 */
package pelteno;

import java.io.File;

/**
 * Holds the program's configuration, ingest configuration, stats and history.
 */
public class Services {

    public static String configFile = "config.json";

    static Config config;
    static Config ingestConfig;
    static String ingestFile;
    static StatsStore stats;
    static History history;

    public static synchronized Config getConfig() {
        if (config == null)
            config = new Config(configFile);
        return config;
    }

    /** The CDC installation's ingest.json, opened again when home_dir changes */
    public static synchronized Config getIngestConfig() {
        // The path is worked out on every call, so a changed config path gives a fresh Config,
        // while an unchanged one reuses the cached instance.
        String file = new File(Util.getConfigPath(), "ingest.json").getPath();
        if (ingestConfig == null || !file.equals(ingestFile)) {
            ingestConfig = new Config(file);
            ingestFile = file;
        }
        return ingestConfig;
    }

    public static synchronized StatsStore getStats() {
        if (stats == null)
            stats = new StatsStore(new File(getDataDir(), "stats.json"));
        return stats;
    }

    public static synchronized History getHistory() {
        if (history == null)
            history = new History(new File(getDataDir(), "history"));
        return history;
    }

    /** The main config file's folder */
    static File getDataDir() {
        // A relative name is resolved against the working directory, so "config.json" gives that
        // directory.
        return new File(configFile).getAbsoluteFile().getParentFile();
    }
}
