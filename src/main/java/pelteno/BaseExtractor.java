/*
 * Abstract base for source extractors: it holds connection properties, the ExtractWriter that rows
 * go to, row counters and the current table, and declares the operations each extractor
 * implements. Its shared helpers unescape XML entities, turn "10H30M05S"-style durations into
 * seconds, index a table's columns by name and trim numeric values.
 */
package pelteno;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the source extractors: connection properties, the writer that rows go to and counters.
 */
public abstract class BaseExtractor implements ExtractListener {

    /**
     * Connection settings by name; getCatalog reads its "catalog" key.
     */
    public HashMap properties = new HashMap();

    public ExtractWriter writer;

    public long rowsLoaded;

    public long rowsWritten;

    public long totalRows;

    public SourceTable currentTable;

    /**
     * Set through setSessionMarker and visible to classes in this package.
     */
    String sessionMarker;

    public abstract void close(Object conn);

    protected abstract String getColumnDefinition(ColumnDef column);

    public abstract boolean supportsQuery();

    public abstract SourceTable getTable(Object conn, String tableName);

    public abstract String openSession(Session sess, String catalog_name);

    public abstract Object getConnection();

    public abstract boolean hasChanges(SourceTable table, String timestamp);

    public abstract String getTypeName();

    public abstract String getDescription();

    public abstract String[][] getConfigFields();

    protected abstract void appendCriteria(StringBuffer sql, SourceTable table);

    protected abstract String getColumnList(SourceTable table, String catalog);

    protected abstract String getQuotePrefix();

    protected abstract String buildSelectClause(SourceTable table, String schema);

    public abstract boolean supportsFilter(SourceTable table, String clause);

    protected abstract boolean isIncremental(SourceTable table, String clause);

    public abstract DataType getDefaultType();

    public abstract void loadTable(String table);

    public abstract void loadTableRange(String extractScope, String filter, String field, String rangeStart, String rangeEnd, String mode);

    public abstract void loadPage(String table, String filter, int offset, int limit, String cols);

    public abstract long loadRows(String table, String filter, String startRow, String endRow, String startKey, String endKey, String mode, ExtractListener listener);

    public String getCatalog() {
        return (String) properties.get("catalog");
    }

    public void setSessionMarker(String marker) {
        sessionMarker = marker;
    }

    public String unescapeXml(String s) {
        // "&amp;" is replaced last, so an escaped entity such as "&amp;lt;" becomes "&lt;" and not
        // "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** "10H30M05S" -> seconds */
    public static long parseDuration(String s) {
        // Example: "10H30M05S" matches 10H, 30M and 05S, giving 36000 + 1800 + 5 = 37805;
        // characters outside a match are skipped, so a string with no number-unit pair gives 0.
        Matcher m = Pattern.compile("(\\d+)([HMS])").matcher(s);
        long seconds = 0;
        while (m.find())
            seconds += Long.parseLong(m.group(1)) * (m.group(2).equals("H") ? 3600 : m.group(2).equals("M") ? 60 : 1);
        return seconds;
    }

    /** Column name -> ColumnDef */
    public HashMap getColumnTypes(SourceTable table) {
        HashMap types = new HashMap();
        // A later column with the same name replaces an earlier one in the map.
        for (ColumnDef col : (List<ColumnDef>) table.columns)
            types.put(col.name, col);
        return types;
    }

    /** The trimmed text for a numeric column ("d:NAME"), null for anything else */
    public String formatValue(HashMap types, String name, String text) {
        // The "d:" prefix of an OData property element is stripped before lookup; only INT8 and
        // DOUBLE columns give a value, e.g. " 42 " becomes "42", while unknown names and other
        // types give null.
        ColumnDef col = (ColumnDef) types.get(name.replace("d:", ""));
        if (col != null && (col.type.equals("INT8") || col.type.equals("DOUBLE")))
            return text.trim();
        return null;
    }
}
