package pelteno;

/**
 * Status of extraction and loading, set by the tasks.
 */
public class TransferStatus {

    public static String extractStatus = "idle";
    public static String extractStatusDesc = "";
    public static String loadStatus = "idle";
    public static String loadStatusDesc = "";
    public static long lastExtract = 0;
    public static long lastLoad = 0;
}
