/*
 * Tests the configuration HTTP methods against one test environment, started once for the class.
 * Tests cover saving and reading options, refusing the key setting, the target connection and its
 * masked password, table settings, skip status read from the ingest file, and system status.
 * Requests go through TestEnv's post, get, list and map helpers. Answers from list("getConfig")
 * and similar are lists of name/value maps.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;
import static pelteno.TestEnv.*;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigApiTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestEnv.start();
    }

    /**
     * Returns the value of the entry with the given name in a list of name/value maps, or null
     * when there is none.
     */
    static Object field(List fields, String name) {
        for (Map f : (List<Map>) fields)
            if (f.get("name").equals(name))
                return f.get("value");
        return null;
    }

    static String configFile() throws Exception {
        return FileUtils.readFileToString(new File(dir, "config.json"), "UTF-8");
    }

    @Test
    void optionsRoundTripAndTheKeyIsRefused() throws Exception {
        // A boolean sent as true is stored as "Y" in config.json and read back as true.
        assertEquals("{\"success\":true}", post("saveConfig", "[{\"name\":\"delete_on_sync\",\"value\":true},{\"name\":\"service_id\",\"value\":\"S1\"}]").trim());
        List fields = list("getConfig");
        assertEquals(true, field(fields, "delete_on_sync"));
        assertEquals("S1", field(fields, "service_id"));
        assertTrue(configFile().contains("\"delete_on_sync\":\"Y\""));
        post("saveConfig", "[{\"name\":\"delete_on_sync\",\"value\":false}]");
        assertEquals(false, field(list("getConfig"), "delete_on_sync"));

        // A body that is a single object rather than a list is refused.
        assertTrue(post("saveConfig", "{\"name\":\"x\"}").contains("\"success\":false"));
        // Saving a key is refused with an answer holding LIC002, and the key never reaches the
        // file. Sent with a past expiry, the answer mentions "expired".
        String answer = post("saveConfig", "[{\"name\":\"key\",\"value\":\"ABCD-1234\"}]");
        assertTrue(answer.contains("\"success\":false") && answer.contains("LIC002"), answer);
        assertFalse(configFile().contains("ABCD-1234"));
        assertTrue(post("saveConfig", "[{\"name\":\"expiry\",\"value\":\"2020-01-01\"},{\"name\":\"key\",\"value\":\"K\"}]").contains("expired"));
    }

    @Test
    void targetConnectionRoundTripsWithAMaskedPassword() throws Exception {
        // Saving the mask as the password keeps the stored one: the file still holds the earlier
        // password, and reading gives back the mask.
        post("saveDbConfig", "[{\"name\":\"db\",\"value\":\"xlingest_test\"},{\"name\":\"pwd\",\"value\":\"********\"}]");
        List fields = list("getDbConfig");
        assertEquals("xlingest_test", field(fields, "db"));
        assertEquals("********", field(fields, "pwd"));
        assertTrue(configFile().contains("\"pwd\":\"xlingest\""));
    }

    @Test
    void tablesAreSavedReadAndListed() throws Exception {
        // Saving a sliceCol makes the table read back as a partition table.
        post("saveTable", "{\"id\":\"OrderItems\",\"select\":true,\"where\":\"QTY>10\",\"sliceCol\":\"PLANT\"}");
        post("saveTable", "{\"id\":\"SalesOrders\",\"select\":true}");
        post("saveTable", "{\"id\":\"Materials\",\"select\":false}");
        Map t = map("getTable?tab=OrderItems");
        assertEquals("QTY>10", t.get("where"));
        assertEquals(true, t.get("isPartition"));
        assertEquals(true, t.get("select"));
        List tables = list("listTables");
        // Only tables saved with select true are listed; Materials is left out.
        assertEquals(List.of("OrderItems", "SalesOrders"), tables);
        // An unknown table reads as an empty object.
        assertEquals("{}", get("getTable?tab=Nope").trim());
        // Clears the where setting so later tests see the table without it.
        post("saveTable", "{\"id\":\"OrderItems\",\"where\":\"\"}");
    }

    @Test
    void skipStatusIsReadAfreshFromTheIngestConfig() throws Exception {
        // Edits the ingest file directly, so listSkipStatus must reread it to see each change.
        Config ingest = new Config(dir + "/ingest/ingest.json");
        ingest.setValue(Config.TABLES, "SalesOrders", "skip", "Y");
        ingest.save();
        List skips = list("listSkipStatus");
        assertEquals(2, skips.size());
        // The first entry in this list is expected to be SalesOrders, the table that was changed.
        assertEquals("Y", ((Map) skips.get(0)).get("skip"));
        ingest.setValue(Config.TABLES, "SalesOrders", "skip", "N");
        ingest.save();
        assertEquals("N", ((Map) list("listSkipStatus").get(0)).get("skip"));
    }

    @Test
    void systemStatusListAndEvent() throws Exception {
        Map status = map("getSystemStatus?func=status");
        assertEquals("DEMO_XL", status.get("instanceName"));
        assertEquals(ProductInfo.PRODUCT, status.get("product"));
        assertNotNull(status.get("extractStatus"));
        List tables = list("getSystemStatus?func=list");
        assertEquals(2, tables.size());
        assertEquals(true, ((Map) tables.get(1)).get("isPartitioned"));
        assertEquals("{}", get("getSystemStatus?func=event").trim());
        // An unknown method answers with the text 404.
        assertEquals("404", get("noSuchMethod"));
    }
}
