package pelteno;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cuts a table into slices on a column or by its partitions, and builds each slice's filter.
 */
public class SliceBuilder {

    HashMap result = new HashMap();

    List values = new ArrayList();

    /** The order of the column's values: by number for a numeric column, null for text */
    Comparator order;

    /** Reads the column from the source and stores its statistics */
    public static SliceBuilder forColumn(String table, String col) {
        SliceBuilder sb = new SliceBuilder();
        SapODataExtractor ex = Sources.get(Config.SOURCE);
        StringWriter buffer = new StringWriter();
        ex.writer = new ExtractWriter(buffer);
        long start = System.currentTimeMillis();
        String fullName = ex.getCatalog() + "." + table;
        ex.loadRows(fullName, null, null, null, null, null, null, null);
        long time = System.currentTimeMillis() - start;

        SourceTable st = ex.getTable(null, fullName);
        int index = 0;
        String type = null;
        for (ColumnDef c : (List<ColumnDef>) st.columns) {
            if (c.name.equals(col)) {
                type = c.type;
                break;
            }
            index++;
        }
        // A numeric column is ordered by number, and its null (blank) values are left out
        boolean numeric = "INT8".equals(type) || "DOUBLE".equals(type);
        if (numeric)
            sb.order = Comparator.comparingDouble(v -> Double.parseDouble((String) v));
        String[] lines = buffer.toString().split("\n");
        long size = 0;
        int rows = 0;
        for (String line : lines) {
            if (line.isEmpty())
                continue;
            size += line.length();
            rows++;
            String v = ExtractWriter.split(line)[index + 2];
            if (!numeric || !v.trim().isEmpty())
                sb.values.add(v);
        }
        sb.values.sort(sb.order);
        int count = sb.values.size();

        sb.result.put("sliceType", type);
        sb.result.put("srcMin", count == 0 ? null : sb.values.get(0));
        sb.result.put("srcMax", count == 0 ? null : sb.values.get(count - 1));
        sb.result.put("srcRowSize", rows == 0 ? 0 : size / rows);
        sb.result.put("src1KTime", rows == 0 ? 0 : time * 1000 / rows);
        Services.getStats().setSourceStats(table, sb.result);
        return sb;
    }

    /** Groups the column's values by prefix and cuts them into at most sliceCount runs of about equal rows */
    public static SliceBuilder create(String table, String col, int prefixSize, int sliceCount) {
        SliceBuilder column = forColumn(table, col);
        List values = column.values;
        TreeMap<String, Long> prefixes = new TreeMap(column.order);
        for (String v : (List<String>) values)
            prefixes.merge(prefixSize > 0 && v.length() > prefixSize ? v.substring(0, prefixSize) : v, 1L, Long::sum);

        List names = new ArrayList();
        List counts = new ArrayList();
        long cum = 0;
        for (Map.Entry<String, Long> e : prefixes.entrySet()) {
            if (names.isEmpty() || (names.size() < sliceCount && cum * sliceCount >= (long) values.size() * names.size())) {
                names.add(e.getKey());
                counts.add(0L);
            }
            counts.set(names.size() - 1, (Long) counts.get(names.size() - 1) + e.getValue());
            cum += e.getValue();
        }

        Config c = Services.getConfig();
        c.setValue(Config.TABLES, table, "sliceCol", col);
        c.setValue(Config.TABLES, table, "slices", String.join(" ", names));
        c.save();
        Services.getStats().resetSlices(table, false, names, counts);

        SliceBuilder sb = new SliceBuilder();
        sb.result.put("sliceCol", col);
        sb.result.put("slices", names);
        sb.result.put("counts", counts);
        return sb;
    }

    /** One slice for each partition of the table's folder */
    public static SliceBuilder forPartitions(String table, String folder) {
        List names = partitions(folder);
        Services.getStats().resetSlices(table, true, names, null);
        SliceBuilder sb = new SliceBuilder();
        sb.result.put("partition", true);
        sb.result.put("slices", names);
        return sb;
    }

    public String toJson() {
        return JsonUtil.toJson(result);
    }

    /** The partition names of <home_dir>/<folder>, sorted */
    static List partitions(String folder) {
        String[] names = new File(Util.getConfigPath(), folder).list();
        List list = names == null ? new ArrayList() : new ArrayList(Arrays.asList(names));
        list.sort(null);
        return list;
    }

    /**
     * The filter of slice sl: SQL with '?' for each value added to params, or an OData filter
     * when params is null. Slice 0 holds col < b1, slice i col >= bi and col < bi+1, the last col >= bn.
     */
    static String filter(String where, String sliceCol, String slices, String partition, int sl, List params) {
        boolean sql = params != null;
        List conds = new ArrayList();
        if (where != null && !where.trim().isEmpty())
            conds.add(sql ? "(" + where + ")" : where.replaceAll("=", " eq "));
        String[] bounds = Sources.splitList(slices);
        if (partition != null) {
            int eq = partition.indexOf('=');
            conds.add(cond(partition.substring(0, eq), sql ? "=" : "eq", partition.substring(eq + 1), params));
        } else if (bounds.length > 0) {
            if (sl > 0)
                conds.add(cond(sliceCol, sql ? ">=" : "ge", bounds[sl], params));
            if (sl < bounds.length - 1)
                conds.add(cond(sliceCol, sql ? "<" : "lt", bounds[sl + 1], params));
        }
        return String.join(sql ? " AND " : " and ", conds);
    }

    static String cond(String col, String op, String value, List params) {
        if (params == null)
            return col + " " + op + " '" + value.replace("'", "''") + "'";
        params.add(value);
        return col + " " + op + " ?";
    }

    static String query(String table, String pkey, String clause, List params) {
        HashMap q = new HashMap();
        q.put("query", "SELECT * FROM " + table + (clause.isEmpty() ? "" : " WHERE " + clause)
            + (pkey == null || pkey.isEmpty() ? "" : " ORDER BY " + pkey));
        q.put("params", params);
        return JsonUtil.toJson(q);
    }

    /** The slice's query; a partition is named by sliceName */
    public static String buildQuery(String table, String pkey, String where, String sliceCol, String slices, String folder, String sliceName, int sl) {
        List params = new ArrayList();
        boolean partition = folder != null && !folder.isEmpty();
        return query(table, pkey, filter(where, sliceCol, slices, partition ? sliceName : null, sl, params), params);
    }

    /** The slice's query; a partition is read from the folder */
    public static String buildDirectQuery(String table, String pkey, String where, String sliceCol, String slices, String folder, int sl) {
        List names = folder == null ? null : partitions(folder);
        int count = names == null ? Math.max(1, Sources.splitList(slices).length) : names.size();
        if (sl < 0 || sl >= count)
            return "{\"error\":\"Table " + table + " with " + count + " slices does not have slice " + sl + "\"}";
        List params = new ArrayList();
        return query(table, pkey, filter(where, sliceCol, slices, names == null ? null : (String) names.get(sl), sl, params), params);
    }
}
