package pelteno;

/**
 * The table operations. The non-ALL ones leave out slices whose last comparison matched.
 */
public enum TaskGroup {
    TG_SYNC, TG_SYNC_ALL, TG_COMPARE, TG_COMPARE_ALL;

    boolean isSync() {
        return this == TG_SYNC || this == TG_SYNC_ALL;
    }

    boolean isAll() {
        return this == TG_SYNC_ALL || this == TG_COMPARE_ALL;
    }
}
