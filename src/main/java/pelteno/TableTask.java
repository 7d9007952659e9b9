/*
 * Groups one table action's slice tasks and keeps a status summary of them. start creates slices
 * when the store has none, makes one task per chosen slice and registers the group with Run. Tasks
 * call refresh as they finish or fail. The first refresh that finds nothing waiting or running
 * adds one entry to the run history.
 */
package pelteno;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One operation on a table: a task for each of its slices.
 */
public class TableTask {

    String table;

    TaskGroup action;

    List<Task> tasks = new ArrayList();

    HashMap status = new HashMap();

    /**
     * Keeps the history entry to one per table task.
     */
    boolean recorded;

    /** Makes a task for each slice that the action takes and hands them to Run */
    public static TableTask start(TaskGroup action, String table) {
        StatsStore stats = Services.getStats();
        // Slices come from the partition folder when one is configured. Otherwise they come from
        // the whitespace list in the table's slices setting, or are a single "*" slice when that
        // list is empty.
        if (stats.getSlices(table).isEmpty()) {
            String folder = Services.getIngestConfig().getValue(Config.TABLES, table, "partition_folder", "");
            if (!folder.isEmpty()) {
                SliceBuilder.forPartitions(table, folder);
            } else {
                String[] bounds = Sources.splitList(Services.getConfig().getValue(Config.TABLES, table, "slices", ""));
                stats.resetSlices(table, false, bounds.length == 0 ? Arrays.asList("*") : Arrays.asList(bounds), null);
            }
        }

        TableTask tt = new TableTask();
        tt.table = table;
        tt.action = action;
        List slices = stats.getSlices(table);
        for (int sl = 0; sl < slices.size(); sl++) {
            Map slice = (Map) slices.get(sl);
            // For example, under TG_SYNC a slice whose last status was "match" is skipped, while
            // TG_SYNC_ALL takes it.
            if (action.isAll() || !"match".equals(slice.get("status")))
                tt.tasks.add(new Task(tt, sl, (String) slice.get("sliceName")));
        }
        // Sets the status before Run sees the group. With no tasks, this already records a
        // complete entry.
        tt.refresh();
        Run.getInstance().add(tt);
        return tt;
    }

    /** Counts again from the tasks; once all have ended, adds the status to the run history */
    public synchronized void refresh() {
        HashMap counts = new HashMap();
        long rows = 0;
        for (Task task : tasks) {
            // Keys are the status chars as strings. For example, two 'C' and one 'E' give {C=2,
            // E=1} and the status "error".
            counts.merge("" + task.getStatus(), 1, (a, b) -> (Integer) a + (Integer) b);
            rows += task.rows;
        }
        boolean running = counts.containsKey("W") || counts.containsKey("R");
        status.put("table", table);
        status.put("action", action.name());
        status.put("status", running ? "running" : counts.containsKey("E") ? "error" : "complete");
        status.put("counts", counts);
        status.put("rows", rows);
        if (!running && !recorded) {
            recorded = true;
            // A copy is stored, so later refreshes don't change the recorded entry.
            Run.getInstance().runHistory.add(new HashMap(status));
        }
    }

    public synchronized String getStatusJson() {
        return JsonUtil.toJson(status);
    }
}
