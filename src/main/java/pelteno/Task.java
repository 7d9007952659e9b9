/*
 * Runs one slice of a table action on a pool thread. For sync actions, run extracts the slice from
 * the source into a local file and queues load on the destination pool, which applies the file to
 * the MariaDB target. Compare actions count rows on both sides instead. Each path ends in finish,
 * which saves the counts and match status on the slice, or in fail; both then refresh the owning
 * TableTask. Status moves from W to R in begin or from W to X in cancel, then to C or E.
 */
package pelteno;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One slice of a table operation. Status: 'W' waiting, 'R' running, 'C' complete, 'E' error,
 * 'X' cancelled.
 */
public class Task implements Runnable {

    /**
     * Shared by all tasks, so ids are unique within the process.
     */
    static AtomicInteger nextId = new AtomicInteger(1);

    int id = nextId.getAndIncrement();

    TableTask tableTask;

    int slice;

    String sliceName;

    /**
     * volatile, so reads in refresh and toJson on other threads see the latest status.
     */
    volatile char status = 'W';

    Long srcCount;

    Long tgtCount;

    /**
     * Number of extract lines applied by load; it stays zero for compare.
     */
    long rows;

    String message;

    Task(TableTask tableTask, int slice, String sliceName) {
        this.tableTask = tableTask;
        this.slice = slice;
        this.sliceName = sliceName;
    }

    public char getStatus() {
        return status;
    }

    public String getTableName() {
        return tableTask.table;
    }

    public String toJson() {
        HashMap m = new HashMap();
        m.put("id", id);
        m.put("table", tableTask.table);
        m.put("action", tableTask.action.name());
        m.put("slice", slice);
        m.put("sliceName", sliceName);
        m.put("status", "" + status);
        m.put("srcCount", srcCount);
        m.put("tgtCount", tgtCount);
        m.put("rows", rows);
        m.put("message", message);
        return JsonUtil.toJson(m);
    }

    synchronized boolean cancel() {
        // cancel and begin both lock the task and test for W, so a task is either cancelled or
        // started, never both.
        if (status != 'W')
            return false;
        status = 'X';
        return true;
    }

    synchronized boolean begin() {
        if (status != 'W')
            return false;
        status = 'R';
        return true;
    }

    /** Source part: compare, or extract and hand the load to the dest pool */
    public void run() {
        // Returns at once when the task was cancelled or already started.
        if (!begin())
            return;
        try {
            if (tableTask.action.isSync()) {
                extract();
                // Status stays R until load ends. The source thread is free for the next slice
                // while the load waits in the destination pool.
                Run.getInstance().destPool.submit(this::load);
                return;
            }
            SapODataExtractor ex = Sources.get(Config.SOURCE);
            // The source is counted with the OData form of the slice filter (null params).
            // countTarget uses the SQL form of the same filter.
            srcCount = ex.countRows(ex.getTable(null, ex.getCatalog() + "." + tableTask.table), sliceFilter(null));
            try (Connection conn = connect()) {
                tgtCount = countTarget(conn);
            }
            Services.getHistory().add("compared", srcCount);
            finish();
        } catch (Throwable e) {
            fail(e);
        }
    }

    /** The slice's filter: SQL with its values added to params, or OData when params is null */
    String sliceFilter(List params) {
        Config c = Services.getConfig();
        String table = tableTask.table;
        // A partition table filters by slice name. Other tables pass null, and the filter comes
        // from the where, sliceCol and slices settings and the slice index.
        boolean partition = !Services.getIngestConfig().getValue(Config.TABLES, table, "partition_folder", "").isEmpty();
        return SliceBuilder.filter(c.getValue(Config.TABLES, table, "where", null), c.getValue(Config.TABLES, table, "sliceCol", null),
            c.getValue(Config.TABLES, table, "slices", null), partition ? sliceName : null, slice, params);
    }

    String targetWhere(List params) {
        String clause = sliceFilter(params);
        // An empty filter leaves the statement over the whole table.
        return clause.isEmpty() ? "" : " WHERE " + clause;
    }

    File extractFile() {
        // The path is keyed by table and slice number, so extract and load of one task use one
        // file. A later run of the slice overwrites it.
        return new File(Services.getDataDir(), "extract/" + tableTask.table + "." + slice + ".dat");
    }

    void extract() throws Exception {
        File dataDir = Services.getDataDir();
        // The 1 GB free-space check is skipped when the skip-disk-check option is Y.
        if (!"Y".equals(Services.getConfig().getValue(Config.OPTIONS, Config.GENERAL, OptionKeys.SKIP_DISK_CHECK, "N"))
            && dataDir.getUsableSpace() < 1024L * 1024 * 1024)
            throw new RuntimeException("Error(TSK101): Less than 1 GB free in " + dataDir);

        TransferStatus.extractStatus = "running";
        TransferStatus.extractStatusDesc = "Extracting " + tableTask.table + " slice " + slice;
        File file = extractFile();
        file.getParentFile().mkdirs();
        SapODataExtractor ex = Sources.get(Config.SOURCE);
        ex.writer = new ExtractWriter(new FileWriter(file));
        try {
            ex.loadRows(ex.getCatalog() + "." + tableTask.table, null, null, null, null, null, sliceFilter(null), null);
        } finally {
            ex.writer.close();
            TransferStatus.extractStatus = "idle";
        }
        // This is the number of rows written, compared with the target count in finish.
        srcCount = ex.rowsLoaded;
        TransferStatus.lastExtract = System.currentTimeMillis();
        Services.getHistory().add("extracted", srcCount);
    }

    /** Dest part: creates the target table when missing and applies the extracted rows */
    void load() {
        String table = tableTask.table;
        TransferStatus.loadStatus = "running";
        TransferStatus.loadStatusDesc = "Loading " + table + " slice " + slice;
        try (Connection conn = connect()) {
            SourceTable st = TableLoader.load(table);
            SapODataExtractor ex = Sources.get(Config.SOURCE);
            List<String> cols = new ArrayList();
            StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
            // MariaDB's TIMESTAMP holds 1970-2038 only: SAP dates and times go to DATETIME(3)
            for (ColumnDef col : (List<ColumnDef>) st.columns) {
                // The order of the columns here sets the order of cols, which must match the order
                // of values in each extract line.
                ddl.append(col.name + " " + ex.getColumnDefinition(col).replace("TIMESTAMP", "DATETIME(3)") + ", ");
                cols.add(col.name);
            }
            // Timestamped tables get an extra _SRC_DATE column, read from the extract line after
            // the source columns.
            if (Util.isTimestamped(st)) {
                ddl.append("_SRC_DATE TIMESTAMP, ");
                cols.add("_SRC_DATE");
            }
            ddl.append("PRIMARY KEY (" + String.join(", ", st.keys) + "))");
            conn.createStatement().execute(ddl.toString());

            // With delete-on-sync on, the slice's target rows are cleared first. Rows that are
            // gone from the source then don't remain.
            if ("Y".equals(Services.getConfig().getValue(Config.OPTIONS, Config.GENERAL, OptionKeys.DELETE_ON_SYNC, "N"))) {
                List params = new ArrayList();
                execute(conn, "DELETE FROM " + table + targetWhere(params), params, null);
            }

            Map types = ex.getColumnTypes(st);
            // For example, three columns give VALUES (?, ?, ?).
            String replace = "REPLACE INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + "?, ".repeat(cols.size() - 1) + "?)";
            // For example, keys [ORDER_ID, ITEM_NO] give WHERE ORDER_ID = ? AND ITEM_NO = ?.
            String delete = "DELETE FROM " + table + " WHERE " + String.join(" = ? AND ", st.keys) + " = ?";
            try (BufferedReader in = new BufferedReader(new FileReader(extractFile()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] parts = ExtractWriter.split(line);
                    List values = new ArrayList();
                    // Each line is table|mode|values. A D line binds only the key columns for the
                    // delete. Other lines bind every column into REPLACE, which inserts or
                    // overwrites by primary key.
                    List<String> names = parts[1].equals("D") ? (List<String>) st.keys : cols;
                    for (String name : names)
                        values.add(parts[2 + cols.indexOf(name)]);
                    execute(conn, parts[1].equals("D") ? delete : replace, values, names.stream().map(types::get).toArray());
                    rows++;
                }
            }
            // Counted after applying, so finish reports a match only when the target slice holds
            // as many rows as were extracted.
            tgtCount = countTarget(conn);
            TransferStatus.lastLoad = System.currentTimeMillis();
            Services.getHistory().add("loaded", rows);
            finish();
        } catch (Throwable e) {
            fail(e);
        } finally {
            TransferStatus.loadStatus = "idle";
        }
    }

    /** Runs sql with values; blank -> NULL, a BOOLEAN column bound as boolean */
    static void execute(Connection conn, String sql, List values, Object[] types) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                String v = (String) values.get(i);
                ColumnDef col = types == null ? null : (ColumnDef) types[i];
                // Blank or all-space values bind NULL. For a BOOLEAN column, "true" in any case
                // binds true and any other text binds false.
                if (v.trim().isEmpty())
                    ps.setObject(i + 1, null);
                else if (col != null && col.type.equals("BOOLEAN"))
                    ps.setBoolean(i + 1, Boolean.parseBoolean(v));
                else
                    ps.setString(i + 1, v);
            }
            // The delete-on-sync call passes null types, so all its values bind as strings.
            ps.execute();
        }
    }

    long countTarget(Connection conn) throws Exception {
        List params = new ArrayList();
        try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM " + tableTask.table + targetWhere(params))) {
            // The filter's values are bound as strings, in the order targetWhere added them.
            for (int i = 0; i < params.size(); i++)
                ps.setString(i + 1, (String) params.get(i));
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }

    static Connection connect() throws Exception {
        Config c = Services.getConfig();
        String port = c.getValue(Config.CONNECTIONS, Config.TARGET, "port", "");
        // Builds a MariaDB JDBC URL from the target connection settings, using port 3306 when none
        // is set.
        return DriverManager.getConnection("jdbc:mariadb://" + c.getValue(Config.CONNECTIONS, Config.TARGET, "host", "")
            + ":" + (port.isEmpty() ? "3306" : port) + "/" + c.getValue(Config.CONNECTIONS, Config.TARGET, "db", ""),
            c.getValue(Config.CONNECTIONS, Config.TARGET, "uid", ""), c.getValue(Config.CONNECTIONS, Config.TARGET, "pwd", ""));
    }

    void finish() {
        HashMap values = new HashMap();
        values.put("srcCount", srcCount);
        values.put("tgtCount", tgtCount);
        // Equal counts give "match", which later non-ALL actions skip; anything else gives "diff".
        values.put("status", srcCount.equals(tgtCount) ? "match" : "diff");
        values.put("lastRun", System.currentTimeMillis());
        Services.getStats().updateSlice(tableTask.table, slice, values);
        // Set to C only after the slice stats are saved, so the group's refresh sees the stored
        // result.
        status = 'C';
        tableTask.refresh();
    }

    void fail(Throwable e) {
        Logger.log(0, "Error(TSK201): Task " + id + " " + tableTask.table + " slice " + slice + " - " + e);
        message = "" + e;
        status = 'E';
        Services.getHistory().add("errors", 1);
        tableTask.refresh();
    }
}
