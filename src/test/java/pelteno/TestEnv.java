/*
 * Sets up the shared environment on first use and gives the tests small helpers around it. get and
 * post send requests to the web server's /api, and map and list parse the JSON answer. run starts
 * an action, and await polls the table status until it stops running. sql and count reach the
 * MariaDB target database directly. start must run before any helper, since the web port is known
 * only after it, and every later call to start returns at once.
 */
package pelteno;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import com.elnenia.flow.xlingest.web.WebServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/** The SAP stand-in and the web server on a config in a temporary folder, once for all tests */
public class TestEnv {

    public static int gatewayPort;
    /**
     * Temporary folder that holds both configs; a non-null value also marks the environment as
     * started.
     */
    public static File dir;
    static int webPort;

    public static synchronized void start() throws Exception {
        // dir is assigned only after the gateway is up, so a failure while starting the gateway
        // leaves the guard open and a later call tries again.
        if (dir != null)
            return;
        gatewayPort = freePort();
        webPort = freePort();
        startGateway(gatewayPort, null);
        dir = Files.createTempDirectory("xlingest").toFile();
        // The ingest config is copied from stubs/ingest, relative to the working directory, so
        // tests change only the copy.
        FileUtils.copyDirectory(new File("stubs/ingest"), new File(dir, "ingest"));
        Config ingest = new Config(dir + "/ingest/ingest.json");
        // Points the copied source connection at the gateway's free port.
        ingest.setValue(Config.CONNECTIONS, Config.SOURCE, "port", "" + gatewayPort);
        ingest.save();
        Config c = new Config(dir + "/config.json");
        String[] opts = {"home_dir", dir + "/ingest", "web_port", "" + webPort, "sodata_page", "5", "source_threads", "1", "skip_disk_check", "Y"};
        // opts and db hold name, value pairs, so the loop steps by two.
        for (int i = 0; i < opts.length; i += 2)
            c.setValue(Config.OPTIONS, Config.GENERAL, opts[i], opts[i + 1]);
        // These settings must match the URL and account that db() uses, or the direct SQL checks
        // would read a different database.
        String[] db = {"host", "127.0.0.1", "port", "3306", "db", "xlingest_test", "uid", "xlingest", "pwd", "xlingest"};
        for (int i = 0; i < db.length; i += 2)
            c.setValue(Config.CONNECTIONS, Config.TARGET, db[i], db[i + 1]);
        c.save();
        WebServer.main(new String[] {dir + "/config.json"});
    }

    /** stubs/SapGateway (default package) with the stubs/sap data, over HTTPS when a keystore is given */
    static void startGateway(int port, String keystore) throws Exception {
        // SapGateway sits in the default package, which a named package cannot import, so it is
        // loaded and started by reflection; without a keystore the store password is passed as
        // null.
        Class.forName("SapGateway").getMethod("start", int.class, File.class, String.class, String.class, String.class, String.class)
            .invoke(null, port, new File("stubs/sap"), "SAPUSER", "secret", keystore, keystore == null ? null : "secret");
    }

    static int freePort() throws Exception {
        // Binding port 0 makes the system choose a free port; try-with-resources releases it
        // before the caller uses the number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static String get(String path) throws Exception {
        return call(path, null);
    }

    public static String post(String path, String body) throws Exception {
        return call(path, body);
    }

    static String call(String path, String body) throws Exception {
        // Setting doOutput and writing the body turns the request into a POST; without a body it
        // is a GET.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + "/api/" + path).openConnection();
        if (body != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // For status 400 and above the body is not read, and the code comes back as text, for
        // example "404".
        if (conn.getResponseCode() >= 400)
            return "" + conn.getResponseCode();
        return IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8);
    }

    public static Map map(String path) throws Exception {
        return (Map) JsonUtil.parse(get(path));
    }

    public static List list(String path) throws Exception {
        return (List) JsonUtil.parse(get(path));
    }

    /** Waits until the table's latest operation has ended, and gives its status */
    public static Map await(String table) throws Exception {
        // 120 polls 500 ms apart give a table about a minute; any status other than running ends
        // the wait, including the empty object returned for an unknown table.
        for (int i = 0; i < 120; i++) {
            Map status = map("getTableStatus?tab=" + table);
            if (!"running".equals(status.get("status")))
                return status;
            Thread.sleep(500);
        }
        throw new AssertionError(table + " still running");
    }

    public static Map run(String action, String table) throws Exception {
        get(action + "?tab=" + table);
        return await(table);
    }

    static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/xlingest_test", "xlingest", "xlingest");
    }

    public static void sql(String sql) throws Exception {
        try (Connection c = db()) {
            c.createStatement().execute(sql);
        }
    }

    public static long count(String sql) throws Exception {
        try (Connection c = db()) {
            ResultSet rs = c.createStatement().executeQuery(sql);
            // Reads only the first row, which is the single row a COUNT query returns.
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Sets the table's slices on ORDER_ID afresh: stats slices without counts */
    public static void slices(String table, String where, String... bounds) throws Exception {
        StringBuilder list = new StringBuilder();
        // Builds the JSON array of names; for example, bounds 1001 and 1005 give
        // {"name":"1001"},{"name":"1005"}.
        for (String b : bounds)
            list.append(list.length() == 0 ? "" : ",").append("{\"name\":\"").append(b).append("\"}");
        // An empty list is saved first, which removes the existing slices, so the second save
        // creates them with no counts carried over.
        post("saveTable", "{\"id\":\"" + table + "\",\"select\":true,\"where\":\"" + where + "\",\"sliceCol\":\"ORDER_ID\",\"sliceList\":[]}");
        post("saveTable", "{\"id\":\"" + table + "\",\"select\":true,\"where\":\"" + where + "\",\"sliceCol\":\"ORDER_ID\",\"sliceList\":[" + list + "]}");
    }
}
