/*
 * Tests the OData extractor against the test environment's gateway. Tests cover entity set
 * listing, table metadata, counts with filters, paged row extraction with write failures, entry
 * parsing, failures for unreadable metadata, wrong credentials and no listener, and
 * client-certificate SSL. Rows are captured by pointing the extractor's writer at a StringWriter.
 * Each extract line is the table name, a change mode and one field per column, all ending in "|".
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;
import static pelteno.TestEnv.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExtractorTest {

    static final String ORDERS = "ZSALES_SRV.SalesOrders";

    @BeforeAll
    static void setUp() throws Exception {
        TestEnv.start();
    }

    static SapODataExtractor source() {
        return Sources.get(Config.SOURCE);
    }

    /**
     * Writes the rows between startRow and endRow to a string; null bounds read all rows.
     */
    static String rows(String startRow, String endRow) {
        SapODataExtractor ex = source();
        StringWriter out = new StringWriter();
        ex.writer = new ExtractWriter(out);
        ex.loadRows(ORDERS, null, startRow, endRow, null, null, null, null);
        return out.toString();
    }

    @Test
    void catalogListsItsEntitySets() {
        assertEquals(List.of("OrderItems", "SalesOrders"), source().listEntitySets(null, null, "ZSALES_SRV"));
    }

    @Test
    void tableHasColumnsKeysAndMask() {
        SourceTable t = source().getTable(null, ORDERS);
        ColumnDef id = (ColumnDef) t.columns.get(0);
        assertEquals("ORDER_ID VARCHAR 10 12", id.name + " " + id.type + " " + id.length + " " + id.jdbcType);
        String types = "";
        for (ColumnDef c : (List<ColumnDef>) t.columns)
            types += c.name + ":" + c.type + ":" + c.jdbcType + " ";
        assertEquals("ORDER_ID:VARCHAR:12 CUSTOMER:VARCHAR:12 REGION:VARCHAR:12 AMOUNT:DOUBLE:8 QUANTITY:INT8:-5 ORDER_DATE:TIMESTAMP:93 PAID:BOOLEAN:16 ", types);
        assertEquals(List.of("ORDER_ID"), t.keys);
        assertEquals(List.of("ORDER_ID", "ITEM_NO"), source().getKeyColumns(source().getTable(null, "ZSALES_SRV.OrderItems")));
        assertEquals("CUSTOMER", t.mask);
    }

    @Test
    void countsWithAndWithoutFilter() {
        SapODataExtractor ex = source();
        SourceTable t = ex.getTable(null, ORDERS);
        // There are 12 orders in all, 5 of them in region EU.
        assertEquals(12, ex.countRows(t, null));
        assertEquals(5, ex.countRows(t, "REGION eq 'EU'"));
        ex.loadTable(ORDERS);
        assertEquals(12, ex.totalRows);
        // loadTableRange takes an SQL-style condition, while countRows takes OData syntax. Orders
        // 1003 to 1007 within EU give 2 rows.
        ex.loadTableRange(ORDERS, null, "ORDER_ID", "1003", "1007", "REGION='EU'");
        assertEquals(2, ex.totalRows);

        // A table holding only its key column: counting still gives 12, and fetched rows carry
        // just the key.
        SourceTable keysOnly = new SourceTable(ORDERS);
        ColumnDef id = new ColumnDef();
        id.name = "ORDER_ID";
        id.keyFlag = 1;
        keysOnly.columns.add(id);
        assertEquals(12, ex.countRows(keysOnly, null));
        StringWriter out = new StringWriter();
        ex.writer = new ExtractWriter(out);
        // The fetched page holds the first two orders as key-only lines in mode A.
        ex.fetchPage(keysOnly, null, 0, 2);
        assertEquals("ZSALES_SRV.SalesOrders|A|1001|\nZSALES_SRV.SalesOrders|A|1002|\n", out.toString());
    }

    @Test
    void rowsAreWrittenInColumnOrderAcrossPages() {
        String all = rows(null, null);
        assertEquals(12, all.split("\n").length);
        assertTrue(all.startsWith("ZSALES_SRV.SalesOrders|A|1001|ACME|EU|1250.50|5|2026-01-05 09:15:00|true|\n"));
        // A missing region is written as an empty field.
        assertTrue(all.contains("|A|1004|BRAVO||4200.00|"));
        assertTrue(all.endsWith("|A|1012|JULIET|US|2750.00|9|2026-01-16 15:55:00|false|\n"));
        // Rows 2 to 9 give seven lines starting at 1003, the third order. startRow is a zero-based
        // start and endRow is exclusive.
        String range = rows("2", "9");
        assertEquals(7, range.split("\n").length);
        assertTrue(range.startsWith("ZSALES_SRV.SalesOrders|A|1003|"));
    }

    @Test
    void aPageThatFailsEveryRetryIsResumedNotRepeated() {
        // Once five lines are in the buffer, the next three row writes throw. The extractor still
        // ends with all 12 rows, each written once, and a rowsLoaded of 12.
        int[] fails = {3};
        StringWriter out = new StringWriter() {
            @Override
            public void write(String s) {
                if (s.contains("|") && getBuffer().toString().split("\n").length == 5 && fails[0]-- > 0)
                    throw new IllegalStateException("write failed");
                super.write(s);
            }
        };
        SapODataExtractor ex = source();
        ex.writer = new ExtractWriter(out);
        ex.loadRows(ORDERS, null, null, null, null, null, null, null);
        assertEquals(12, out.toString().split("\n").length);
        assertEquals(12, ex.rowsLoaded);
    }

    @Test
    void metadataReadFailureIsThrown() throws Exception {
        // A server socket that closes each connection it accepts is used as the metadata URL, so
        // reading metadata must fail with IOException.
        try (ServerSocket s = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true)
                        s.accept().close();
                } catch (Exception e) {
                }
            }).start();
            // catalogEntries maps catalog X to that socket. The finally block resets it to null
            // for other tests.
            SapODataExtractor.catalogEntries = List.of(new HashMap(Map.of("Title", "X", "MetadataUrl", "http://127.0.0.1:" + s.getLocalPort() + "/")));
            assertThrows(IOException.class, () -> source().getKeyColumns(new SourceTable("X.T")));
        } finally {
            SapODataExtractor.catalogEntries = null;
        }
    }

    @Test
    void parseEntriesFlagsChangesAndBlanksMissingColumns() throws Exception {
        SapODataExtractor ex = source();
        SourceTable t = ex.getTable(null, ORDERS);
        // Change mode D or U is written as that mode. A D entry with ROCANCEL R is written as I,
        // and an entry with no change mode as A. The fourth line shows the absent CUSTOMER as a
        // single space, a "|" inside a value escaped as "\|", and spaces around 5.5 trimmed.
        String feed = "<feed xmlns:m='m' xmlns:d='d'>"
            + entry("<d:ODQ_CHANGEMODE>D</d:ODQ_CHANGEMODE><d:ORDER_ID>1</d:ORDER_ID>")
            + entry("<d:ODQ_CHANGEMODE>U</d:ODQ_CHANGEMODE><d:ORDER_ID>2</d:ORDER_ID>")
            + entry("<d:ROCANCEL>R</d:ROCANCEL><d:ODQ_CHANGEMODE>D</d:ODQ_CHANGEMODE><d:ORDER_ID>3</d:ORDER_ID>")
            + entry("<d:ORDER_ID>4</d:ORDER_ID><d:REGION>E|U</d:REGION><d:AMOUNT> 5.5 </d:AMOUNT>") + "</feed>";
        StringWriter out = new StringWriter();
        ex.writer = new ExtractWriter(out);
        LoadResult rs = new LoadResult();
        ex.parseEntries(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(feed.getBytes())).getDocumentElement(), 0, rs, t, true);
        assertEquals(4, rs.rowCount);
        String[] lines = out.toString().split("\n");
        assertEquals("ZSALES_SRV.SalesOrders|D|1|", lines[0]);
        assertEquals("ZSALES_SRV.SalesOrders|U|2|", lines[1]);
        assertEquals("ZSALES_SRV.SalesOrders|I|3|", lines[2]);
        assertEquals("ZSALES_SRV.SalesOrders|A|4| |E\\|U|5.5|", lines[3]);
    }

    static String entry(String props) {
        return "<entry><content><m:properties>" + props + "</m:properties></content></entry>";
    }

    @Test
    void wrongPasswordAndNoListenerFail() {
        SapODataExtractor ex = source();
        // A wrong password must fail with response code 401.
        ex.properties.put("pwd", "wrong");
        Exception e = assertThrows(RuntimeException.class, () -> ex.listEntitySets(null, null, "ZSALES_SRV"));
        assertTrue(e.getMessage().contains("Response code is 401"), e.getMessage());

        // catalogEntries is reset before and after, so the call runs with no catalog entries and
        // leaves none for other tests. Port 1, with no listener, must fail to connect.
        SapODataExtractor.catalogEntries = null;
        SapODataExtractor down = source();
        down.properties.put("port", "1");
        e = assertThrows(RuntimeException.class, () -> down.listEntitySets(null, null, "ZSALES_SRV"));
        SapODataExtractor.catalogEntries = null;
        assertTrue(e.getMessage().contains("Connection failed"), e.getMessage());
    }

    @Test
    void sslSendsTheClientCertificate() throws Exception {
        String store = dir + "/sap.p12";
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sap", "-keyalg", "RSA",
            "-storetype", "PKCS12", "-keystore", store, "-storepass", "secret", "-keypass", "secret", "-dname", "CN=localhost",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, p.waitFor());
        System.setProperty("javax.net.ssl.trustStore", store);
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        int port = freePort();
        startGateway(port, store);
        SapODataExtractor ex = source();
        ex.properties.put("port", "" + port);
        ex.properties.put("ssl", "Y");
        ex.properties.put("certPath", store);
        SapODataExtractor noCert = source();
        noCert.properties.putAll(ex.properties);
        noCert.properties.put("certPath", "");
        try {
            SapODataExtractor.catalogEntries = null;
            // With an empty certificate path the request fails, while the extractor given the
            // store counts all 12 orders.
            assertThrows(RuntimeException.class, () -> noCert.listEntitySets(null, null, "ZSALES_SRV"));
            assertEquals(12, ex.countRows(ex.getTable(null, ORDERS), null));
        } finally {
            SapODataExtractor.catalogEntries = null;
        }
    }

    @Test
    void listTablePartsGivesTheColumnNames() throws Exception {
        // listTableParts gives the OrderItems column names in their order.
        assertEquals(List.of("ORDER_ID", "ITEM_NO", "PLANT", "MATERIAL", "QTY", "SHIFT", "VALID_TO"), list("listTableParts?tab=OrderItems"));
    }
}
