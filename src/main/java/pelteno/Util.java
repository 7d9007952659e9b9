/*
 * Static helpers for logging, the home folder setting and the per-table timestamp flag.
 */
package pelteno;

public class Util {

    public static void log(int level, String msg) {
        Logger.log(level, msg);
    }

    public static void logError(Throwable t) {
        Logger.log(0, "Error(UTL010): " + t);
        t.printStackTrace();
    }

    /** The CDC installation folder */
    public static String getConfigPath() {
        // Falls back to ../ingest when home_dir is unset.
        return Services.getConfig().getValue(Config.OPTIONS, Config.GENERAL, "home_dir", "../ingest");
    }

    public static boolean isTimestamped(SourceTable table) {
        // Looked up by entity set name; only the value Y counts as timestamped.
        return "Y".equals(Services.getConfig().getValue(Config.TABLES, table.entitySet, "timestamp", "N"));
    }
}
