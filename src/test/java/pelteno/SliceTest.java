/*
 * Drives the slice endpoints of the web API over HTTP against the one shared environment: column
 * statistics read from the source, slices cut by value prefix or taken from partitions, the
 * parameterised query each slice runs, resetting slices by saving a list, and the per-day history
 * listing. All tests edit the same SalesOrders entry in the shared config, so each sets the slices
 * it needs itself, and the one that adds a WHERE removes it again before it returns.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;
import static pelteno.TestEnv.*;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.elnenia.flow.xlingest.web.ApiServlet;

class SliceTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestEnv.start();
    }

    /**
     * Renders each slice as name:srcCount joined by spaces, so an absent count prints as null and
     * an empty list gives an empty string; for example, two slices 1001 and 1007 without counts
     * give "1001:null 1007:null".
     */
    static String names(List slices) {
        String s = "";
        for (Map m : (List<Map>) slices)
            s += m.get("sliceName") + ":" + m.get("srcCount") + " ";
        return s.trim();
    }

    @Test
    void columnStatsComeFromTheSource() throws Exception {
        Map stats = map("getSlices?tab=SalesOrders&col=CUSTOMER");
        assertEquals("VARCHAR ACME JULIET", stats.get("sliceType") + " " + stats.get("srcMin") + " " + stats.get("srcMax"));
        assertTrue(((Number) stats.get("srcRowSize")).intValue() > 40);
        assertEquals("JULIET", map("getTable?tab=SalesOrders").get("srcMax"));
        stats = map("getSlices?tab=SalesOrders&col=AMOUNT");
        assertEquals("DOUBLE 15.99 4200.00", stats.get("sliceType") + " " + stats.get("srcMin") + " " + stats.get("srcMax"));
    }

    @Test
    void slicesAreCutFromTheSourceOrThePartitions() throws Exception {
        get("createSlices?tab=SalesOrders&col=CUSTOMER&prf=1&num=4");
        Map t = map("getTable?tab=SalesOrders");
        assertEquals(List.of("A", "C", "E", "H"), t.get("sliceList"));
        assertEquals("CUSTOMER 1 4", t.get("sliceCol") + " " + t.get("prefixSize") + " " + t.get("sliceCount"));
        assertEquals("A:4 C:2 E:3 H:3", names(list("getTabInfo?tab=SalesOrders")));
        get("createSlices?tab=SalesOrders&col=QUANTITY&prf=0&num=3");
        assertEquals("1:4 3:4 7:4", names(list("getTabInfo?tab=SalesOrders")));

        get("createSlices?tab=OrderItems&col=PLANT&prf=0&num=5");
        assertEquals("PLANT=P100:null PLANT=P200:null", names(list("getTabInfo?tab=OrderItems")));
        // A non-numeric prefix or an empty count is answered with an error key rather than with
        // slices.
        assertTrue(map("createSlices?tab=SalesOrders&col=CUSTOMER&prf=x&num=4").containsKey("error"));
        assertTrue(map("createSlices?tab=SalesOrders&col=CUSTOMER&prf=1&num=").containsKey("error"));
    }

    @Test
    void sliceQueriesCarryTheirValuesAsParameters() throws Exception {
        // Three ORDER_ID bounds under a WHERE filter; the loop below then checks that both query
        // calls give the same answers.
        slices("SalesOrders", "REGION='EU'", "1001", "1005", "1009");
        post("saveTable", "{\"id\":\"OrderItems\",\"select\":true}");
        get("createSlices?tab=OrderItems&col=PLANT&prf=0&num=5");
        for (String call : List.of("getSliceQuery", "getSliceQueryDirect")) {
            String q = call + "?tab=SalesOrders&sl=";
            // The first slice has only an upper bound, the next bound 1005, passed as a parameter,
            // and the saved WHERE is wrapped in parentheses and ANDed in front.
            assertEquals("{\"query\":\"SELECT * FROM SalesOrders WHERE (REGION='EU') AND ORDER_ID < ? ORDER BY ORDER_ID\",\"params\":[\"1005\"]}", get(q + 0).trim());
            // A middle slice takes both of its bounds, 1005 and 1009, as parameters; the last
            // slice has only a lower bound, and index 3 is an error because there are only three
            // slices.
            assertEquals("[1005, 1009]", map(q + 1).get("params").toString());
            assertEquals("SELECT * FROM SalesOrders WHERE (REGION='EU') AND ORDER_ID >= ? ORDER BY ORDER_ID", map(q + 2).get("query"));
            assertTrue(((String) map(q + 3).get("error")).contains("does not have slice 3"));
            // %22 decodes to a double quote, and the error message echoes the name as given.
            assertEquals("Table No\"pe not found in config", map(call + "?tab=No%22pe&sl=0").get("error"));
            Map part = map(call + "?tab=OrderItems&sl=1");
            // A partition slice filters by equality on PLANT and orders by ORDER_ID,ITEM_NO.
            assertEquals("SELECT * FROM OrderItems WHERE PLANT = ? ORDER BY ORDER_ID,ITEM_NO [P200]", part.get("query") + " " + part.get("params"));
        }
        // Removes the WHERE again, so later tests read all SalesOrders rows.
        slices("SalesOrders", "", "1001", "1005", "1009");
    }

    @Test
    void savingASliceListResetsTheSlices() throws Exception {
        slices("SalesOrders", "", "1001", "1007");
        assertEquals("1001:null 1007:null", names(list("getTabInfo?tab=SalesOrders")));
        // Saving an empty sliceList removes every slice of the table.
        post("saveTable", "{\"id\":\"SalesOrders\",\"sliceList\":[]}");
        assertEquals("", names(list("getTabInfo?tab=SalesOrders")));
    }

    @Test
    void historyHasOneEntryADay() throws Exception {
        // With limit=3,1 three days are listed: the first has id 3 and the third is dated one day
        // ago.
        List days = list("listHistory?limit=3,1");
        assertEquals(3, days.size());
        assertEquals(3, ((Map) days.get(0)).get("id"));
        assertEquals(ApiServlet.dateDaysAgo(1), ((Map) days.get(2)).get("dateTime"));
        // mkdirs creates a directory, not a file, under that day's name; the listing from
        // limit=5,4 must then begin with id 4.
        new File(dir, "history/" + ApiServlet.dateDaysAgo(5) + ".json").mkdirs();
        assertEquals(4, ((Map) list("listHistory?limit=5,4").get(0)).get("id"));
    }
}
