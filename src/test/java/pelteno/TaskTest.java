/*
 * Runs the table tasks end to end: the web API starts sync and compare jobs, TestEnv.run polls
 * until the table is no longer running, and the results are checked both through the API and by
 * SQL run straight against the MariaDB target. Before each test the target SalesOrders table is
 * dropped and its slices are reset to ORDER_ID bounds 1001, 1005 and 1009, so the 12 source rows
 * fall into three slices of four. Options and connection settings that a test changes are put back
 * in finally blocks, because all tests share the web server and its config.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;
import static pelteno.TestEnv.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.elnenia.flow.xlingest.web.ApiServlet;

class TaskTest {

    /**
     * Dropping the target table and saving the slices again clears the rows and counts the
     * previous test left; TestEnv.start does work only on its first call.
     */
    @BeforeEach
    void setUp() throws Exception {
        TestEnv.start();
        sql("DROP TABLE IF EXISTS SalesOrders");
        slices("SalesOrders", "", "1001", "1005", "1009");
    }

    /**
     * Gives one srcCount/tgtCount status entry per slice, each ending in a comma, for example "4/4
     * match,4/3 diff,4/4 match,".
     */
    static String sliceCounts(String table) throws Exception {
        String s = "";
        for (Map m : (List<Map>) list("getTabInfo?tab=" + table))
            s += m.get("srcCount") + "/" + m.get("tgtCount") + " " + m.get("status") + ",";
        return s;
    }

    /**
     * The value goes into the JSON without quotes, so callers pass a JSON literal such as true.
     */
    static void option(String name, String value) throws Exception {
        post("saveConfig", "[{\"name\":\"" + name + "\",\"value\":" + value + "}]");
    }

    @Test
    void syncCopiesTheSourceAndSkipsMatchedSlices() throws Exception {
        // Counts are keyed by the status letter the tasks ended with; three slices give three
        // tasks.
        assertEquals("{C=3}", run("syncTable", "SalesOrders").get("counts").toString());
        assertEquals(12, count("SELECT COUNT(*) FROM SalesOrders"));
        // Order 1004 shows how values are converted on load: an empty REGION lands as NULL and
        // PAID as 0.
        assertEquals(1, count("SELECT COUNT(*) FROM SalesOrders WHERE ORDER_ID='1004' AND REGION IS NULL AND AMOUNT=4200 AND PAID=0"));
        assertEquals(1, count("SELECT COUNT(*) FROM SalesOrders WHERE ORDER_ID='1012' AND ORDER_DATE='2026-01-16 15:55:00' AND PAID=1 - 1"));
        assertEquals("4/4 match,4/4 match,4/4 match,", sliceCounts("SalesOrders"));
        assertEquals(12, ((Number) map("listTabCounts").get("SalesOrders")).intValue());
        Map counts = map("getCounts");
        assertTrue(((Number) counts.get("recordCount")).intValue() >= 12 && ((Number) counts.get("sliceCount")).intValue() >= 3);

        // Once every slice matches, syncTable starts no task, while syncAllTables still runs all
        // three slices.
        assertEquals("{}", run("syncTable", "SalesOrders").get("counts").toString());
        assertEquals("{C=3}", run("syncAllTables", "SalesOrders").get("counts").toString());
        assertNotNull(map("getSystemStatus?func=status").get("lastLoad"));
    }

    @Test
    void deleteOnSyncRemovesRowsTheSourceLacks() throws Exception {
        run("syncTable", "SalesOrders");
        // ORDER_ID 1000 sorts below the first bound, so it falls into the first slice, yet the
        // source has no such order.
        sql("INSERT INTO SalesOrders (ORDER_ID) VALUES ('1000')");
        run("syncAllTables", "SalesOrders");
        assertEquals(13, count("SELECT COUNT(*) FROM SalesOrders"));
        // Without delete_on_sync the extra row survives a sync (13 rows); with it the count
        // returns to the source's 12. The option is shared, so it is switched back off even when
        // the sync fails.
        option("delete_on_sync", "true");
        try {
            run("syncAllTables", "SalesOrders");
        } finally {
            option("delete_on_sync", "false");
        }
        assertEquals(12, count("SELECT COUNT(*) FROM SalesOrders"));
    }

    @Test
    void timestampedTableGetsTheLoadTime() throws Exception {
        sql("DROP TABLE IF EXISTS OrderItems");
        post("saveTable", "{\"id\":\"OrderItems\",\"select\":true,\"timestamp\":\"Y\"}");
        get("createSlices?tab=OrderItems&col=PLANT&prf=0&num=2");
        // Two PLANT partitions give two tasks, and each of the 6 loaded rows gets a _SRC_DATE from
        // this load.
        assertEquals("{C=2}", run("syncTable", "OrderItems").get("counts").toString());
        assertEquals(6, count("SELECT COUNT(*) FROM OrderItems WHERE _SRC_DATE > NOW() - INTERVAL 1 HOUR"));
        assertEquals(2, count("SELECT COUNT(*) FROM OrderItems WHERE PLANT='P100' AND ORDER_ID='1001' OR PLANT='P200' AND ITEM_NO=20"));
        // SHIFT values are stored as times on 1900-01-01, and VALID_TO keeps its dates.
        assertEquals(3, count("SELECT COUNT(*) FROM OrderItems WHERE SHIFT IN ('1900-01-01 08:30', '1900-01-01 22:15:30') AND VALID_TO IN ('9999-12-31', '2026-06-30')"));
        assertEquals(1, count("SELECT COUNT(*) FROM OrderItems WHERE MATERIAL='NUT|M10' AND QTY=40"));
    }

    @Test
    void compareFindsTheSliceThatDiffers() throws Exception {
        run("syncTable", "SalesOrders");
        // 1006 lies in the second slice (1005 up to 1009), so only that slice goes to 4/3 and
        // diff, and compareTable then runs a task for that slice alone.
        sql("DELETE FROM SalesOrders WHERE ORDER_ID='1006'");
        assertEquals("{C=3}", run("compareAllTables", "SalesOrders").get("counts").toString());
        assertEquals("4/4 match,4/3 diff,4/4 match,", sliceCounts("SalesOrders"));
        assertEquals("{C=1}", run("compareTable", "SalesOrders").get("counts").toString());
        assertEquals("TG_COMPARE", map("refreshTableStatus?tab=SalesOrders").get("action"));
        // An unknown table gives an empty object, not an error.
        assertEquals("{}", get("getTableStatus?tab=Nope").trim());
        assertEquals("{}", get("refreshTableStatus?tab=Nope").trim());
        List runs = list("listRuns");
        assertEquals("TG_COMPARE complete", ((Map) runs.get(runs.size() - 1)).get("action") + " " + ((Map) runs.get(runs.size() - 1)).get("status"));
    }

    @Test
    void tasksAreListedFilteredAndCancelled() throws Exception {
        get("syncAllTables?tab=SalesOrders");
        List tasks = list("listTasksByTab?tab=SalesOrders");
        Map last = (Map) tasks.get(tasks.size() - 1);
        assertEquals("SUCCESS", map("cancelTask?id=" + last.get("id")).get("status"));
        // Cancelling the third slice leaves two completed tasks and one cancelled; a second cancel
        // of the same id, or of an id that is not a number, fails.
        assertEquals("{C=2, X=1}", await("SalesOrders").get("counts").toString());
        assertEquals("FAILURE", map("cancelTask?id=" + last.get("id")).get("status"));
        assertEquals("FAILURE", map("cancelTask?id=999%22").get("status"));
        // The cancelled slice covers ORDER_ID 1009 and up, so none of its rows reach the target.
        assertEquals(0, count("SELECT COUNT(*) FROM SalesOrders WHERE ORDER_ID >= '1009'"));

        // limit=0,0 returns one task, while totalCount still counts every matching task;
        // statusMask echoes the decoded filter text.
        Map listed = map("listTasks?st=C&limit=0,0");
        assertEquals(1, ((List) listed.get("taskList")).size());
        assertTrue((Integer) listed.get("totalCount") >= 2);
        assertEquals(1, map("listTasks?st=X").get("totalCount"));
        assertEquals("X\"", map("listTasks?st=X%22").get("statusMask"));
    }

    @Test
    void unreachableTargetEndsTasksInError() throws Exception {
        // History is kept per day across tests, so the error count is read first and only the
        // increase of three is checked.
        long errors = ((Number) Services.getHistory().loadDay(ApiServlet.dateDaysAgo(0)).getOrDefault("errors", 0)).longValue();
        // Nothing listens on port 1, so every slice fails; in finally the port goes back to 3306,
        // the value TestEnv writes.
        post("saveDbConfig", "[{\"name\":\"port\",\"value\":\"1\"}]");
        try {
            assertEquals("{E=3}", run("syncTable", "SalesOrders").get("counts").toString());
        } finally {
            post("saveDbConfig", "[{\"name\":\"port\",\"value\":\"3306\"}]");
        }
        List tasks = list("listTasksByTab?tab=SalesOrders");
        Map task = (Map) tasks.get(tasks.size() - 1);
        assertTrue(((String) task.get("message")).contains("SQL"), task.toString());
        assertEquals(errors + 3, ((Number) Services.getHistory().loadDay(ApiServlet.dateDaysAgo(0)).get("errors")).longValue());
    }

    @Test
    void historyCountsTodaysWork() throws Exception {
        run("syncTable", "SalesOrders");
        run("compareAllTables", "SalesOrders");
        // limit=0,0 gives today's entry; the counts are only lower bounds because other tests add
        // to the same day.
        Map today = (Map) list("listHistory?limit=0,0").get(0);
        assertTrue(((Number) today.get("extracted")).intValue() >= 12 && ((Number) today.get("loaded")).intValue() >= 12
            && ((Number) today.get("compared")).intValue() >= 12, today.toString());
        assertNotNull(map("getSystemStatus?func=status").get("lastExtract"));
    }

    @Test
    void unknownTablesAreNotFound() throws Exception {
        assertEquals("Table No\"pe not found in config", map("syncTable?tab=No%22pe").get("error"));
        // A table saved with select false is in the config but not in Ingest, and this gives a
        // different message from a table missing from the config.
        post("saveTable", "{\"id\":\"Ghost\",\"select\":false}");
        assertEquals("Table Ghost not found in Ingest", map("compareTable?tab=Ghost").get("error"));
    }
}
