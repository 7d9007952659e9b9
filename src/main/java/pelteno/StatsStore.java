/*
 * Keeps per-table statistics in a JSON file. The file is loaded once in the constructor and
 * rewritten whole after each change. Each table maps to a map holding a partition flag, the source
 * statistics and a list of slice maps. A slice's index in that list is the slice number that
 * updateSlice takes. Methods that touch the map are synchronized on the store, so changes and the
 * saved file stay in step across threads.
 */
package pelteno;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

/**
 * Per table statistics kept in stats.json: a partition flag, the source statistics and the slices
 * with their source and target counts.
 */
public class StatsStore {

    File file;

    HashMap tables;

    @SneakyThrows
    public StatsStore(File file) {
        this.file = file;
        if (file.exists())
            tables = JsonUtil.parseMap(FileUtils.readFileToString(file, "UTF-8"));
        // A missing file, or one that parses to null, starts an empty store.
        if (tables == null)
            tables = new HashMap();
    }

    @SneakyThrows
    synchronized void save() {
        FileUtils.writeStringToFile(file, JsonUtil.toJson(tables), "UTF-8");
    }

    synchronized HashMap getTable(String table) {
        // Creates the table's entry on first use. Read-only methods use tables.get instead, so
        // lookups add no entries.
        return (HashMap) tables.computeIfAbsent(table, k -> new HashMap());
    }

    public synchronized List getSlices(String table) {
        HashMap t = (HashMap) tables.get(table);
        List slices = t == null ? null : (List) t.get("slices");
        // Returns the stored list itself, so updateSlice's changes through it show in the store.
        // With no table or no slices, it returns a new empty list not held by the store.
        return slices == null ? new ArrayList() : slices;
    }

    /** New slices named by names, with counts as their source counts; none when names is null */
    public synchronized void resetSlices(String table, boolean partition, List names, List counts) {
        HashMap t = getTable(table);
        t.put("partition", partition);
        List slices = new ArrayList();
        // When counts is given, it must be at least as long as names. For example, names [A, B]
        // with counts [5, 7] make two slices with srcCount 5 and 7.
        for (int i = 0; names != null && i < names.size(); i++) {
            HashMap slice = new HashMap();
            slice.put("sliceName", names.get(i));
            if (counts != null)
                slice.put("srcCount", counts.get(i));
            slices.add(slice);
        }
        // A null names drops the slices key, while an empty list stores an empty list.
        if (names == null)
            t.remove("slices");
        else
            t.put("slices", slices);
        save();
    }

    public synchronized Map getSourceStats(String table) {
        HashMap t = (HashMap) tables.get(table);
        return t == null ? null : (Map) t.get("source");
    }

    public synchronized void setSourceStats(String table, Map stats) {
        getTable(table).put("source", stats);
        save();
    }

    /** Sets the given fields of slice sl */
    public synchronized void updateSlice(String table, int sl, Map values) {
        List slices = getSlices(table);
        // An index past the end is ignored and nothing is saved.
        if (sl < slices.size()) {
            ((Map) slices.get(sl)).putAll(values);
            save();
        }
    }

    /** Sum of the slices' target counts, null when none has one */
    public synchronized Long getTableRecordCount(String table) {
        Long sum = null;
        for (Map slice : (List<Map>) getSlices(table)) {
            Number n = (Number) slice.get("tgtCount");
            if (n != null)
                sum = (sum == null ? 0 : sum) + n.longValue();
        }
        return sum;
    }

    public synchronized Map getTableCounts() {
        HashMap counts = new HashMap();
        for (Object table : tables.keySet())
            counts.put(table, getTableRecordCount((String) table));
        return counts;
    }

    public synchronized int getTableCount() {
        return tables.size();
    }

    public synchronized long getRecordCount() {
        long sum = 0;
        for (Object table : tables.keySet()) {
            Long n = getTableRecordCount((String) table);
            // Tables with no counted slice add zero.
            sum += n == null ? 0 : n;
        }
        return sum;
    }

    public synchronized int getSliceCount() {
        return countSlices(false);
    }

    public synchronized int getPartitionCount() {
        return countSlices(true);
    }

    int countSlices(boolean partition) {
        int n = 0;
        for (Object table : tables.keySet()) {
            // A table counts only when its flag equals the requested boolean. Tables without a
            // partition flag match neither call.
            if (Boolean.valueOf(partition).equals(((Map) tables.get(table)).get("partition")))
                n += getSlices((String) table).size();
        }
        return n;
    }
}
