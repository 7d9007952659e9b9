/*
 * Names of the general options for thread counts, deletion on sync and the disk check, plus a
 * default of 2 threads for each pool.
 */
package pelteno;

public class OptionKeys {

    public static final String SOURCE_THREADS = "source_threads";
    public static final String DEST_THREADS = "dest_threads";
    public static final String DELETE_ON_SYNC = "delete_on_sync";
    public static final String SKIP_DISK_CHECK = "skip_disk_check";

    public static final int DEFAULT_SOURCE_THREADS = 2;
    public static final int DEFAULT_DEST_THREADS = 2;
}
