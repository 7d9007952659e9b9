/*
 * Process-wide task scheduler created on the first getInstance call; its constructor reads thread
 * counts from the config and builds two fixed pools. add records a table's tasks and submits each
 * to the source pool. The latest TableTask of each table is kept for lookup, while every task ever
 * added stays in allTasks for listing and cancellation. All instance methods shown are
 * synchronized on the instance.
 */
package pelteno;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the tasks: source work in a pool of source_threads, target work in one of dest_threads.
 */
public class Run {

    public static boolean testMode = false;

    static Run instance;

    ExecutorService sourcePool;

    ExecutorService destPool;

    LinkedHashMap tableTasks = new LinkedHashMap();

    List allTasks = new ArrayList();

    List runHistory = Collections.synchronizedList(new ArrayList());

    Run() {
        Config c = Services.getConfig();
        // Pool sizes are read once, when the instance is built; a non-numeric value makes parseInt
        // throw, so getInstance fails.
        sourcePool = Executors.newFixedThreadPool(Integer.parseInt(c.getValue(Config.OPTIONS, Config.GENERAL, OptionKeys.SOURCE_THREADS, "" + OptionKeys.DEFAULT_SOURCE_THREADS)));
        destPool = Executors.newFixedThreadPool(Integer.parseInt(c.getValue(Config.OPTIONS, Config.GENERAL, OptionKeys.DEST_THREADS, "" + OptionKeys.DEFAULT_DEST_THREADS)));
    }

    public static synchronized Run getInstance() {
        if (instance == null)
            instance = new Run();
        return instance;
    }

    public static SourceTable loadTable(String catalog, String table) {
        // Asks source "0" for "catalog.table" with a null connection.
        return Sources.get(Config.SOURCE).getTable(null, catalog + "." + table);
    }

    synchronized void add(TableTask tableTask) {
        // Replaces any earlier TableTask of the same table, though its tasks stay in allTasks.
        tableTasks.put(tableTask.table, tableTask);
        for (Task task : tableTask.tasks) {
            allTasks.add(task);
            // A task starts as soon as a source pool thread is free.
            sourcePool.submit(task);
        }
    }

    public synchronized TableTask getTableTask(String table) {
        return (TableTask) tableTasks.get(table);
    }

    /** The tasks of each table's latest operation */
    public synchronized List getTasks() {
        List list = new ArrayList();
        for (Object tableTask : tableTasks.values())
            list.addAll(((TableTask) tableTask).tasks);
        return list;
    }

    public synchronized List getAllTasks() {
        return new ArrayList(allTasks);
    }

    /** Null when a waiting task was cancelled, else the reason it was not */
    public synchronized String cancelTask(String id) {
        for (Task task : (List<Task>) allTasks) {
            // Ids are compared as text, so "7" matches a task whose id is 7.
            if (("" + task.id).equals(id))
                return task.cancel() ? null : "Task " + id + " is not waiting (status " + task.getStatus() + ")";
        }
        return "Task " + id + " not found";
    }

    public synchronized List getRunHistory() {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new ArrayList(runHistory);
    }
}
