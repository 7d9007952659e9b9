/*
 * Console logging plus two accessors: getActiveConfig returns the ingest config, and getLicense
 * builds a License from the general options.
 */
package pelteno;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    public static void log(int level, String msg) {
        // The level is ignored, so every message is printed.
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + msg);
    }

    /** The CDC installation's ingest config */
    public static Config getActiveConfig() {
        return Services.getIngestConfig();
    }

    public static License getLicense() {
        Config c = Services.getConfig();
        // A missing prod_id, key or expiry becomes an empty string.
        return new License(c.getValue(Config.OPTIONS, Config.GENERAL, "prod_id", ""),
            c.getValue(Config.OPTIONS, Config.GENERAL, "key", ""),
            c.getValue(Config.OPTIONS, Config.GENERAL, "expiry", ""));
    }
}
