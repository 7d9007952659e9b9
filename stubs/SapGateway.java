/*
 * Stand-in for an SAP Gateway OData V2 server, which cannot be had here. JDK only.
 *   java stubs/SapGateway.java PORT DATA_DIR UID PWD [KEYSTORE.p12 STOREPASS]
 * Each folder of DATA_DIR is a service (catalog Title), each <EntitySet>.csv an entity set whose
 * header cells are [*]NAME:Edm.Type[:MaxLength] ('*' marks a key). It serves the catalog, $metadata,
 * Atom feeds with $filter, $select, $skip, $top, server paging (Prefer: odata.maxpagesize, with
 * $skiptoken next links) and /$count. Basic authentication; with a keystore it serves HTTPS and
 * takes a client certificate trusted by that keystore instead.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class SapGateway {

    static final String CATALOG = "/sap/opu/odata/IWFND/CATALOGSERVICE;v=2/ServiceCollection";
    static final String SERVICES = "/sap/opu/odata/sap/";

    /** One entity set: columns as {name, type, maxLength or null, "*" for a key} and the rows */
    static class EntitySet {
        String name;
        List<String[]> cols = new ArrayList<>();
        List<String[]> rows = new ArrayList<>();

        int col(String name) {
            for (int i = 0; i < cols.size(); i++)
                if (cols.get(i)[0].equals(name))
                    return i;
            throw new IllegalArgumentException("Unknown property " + name);
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], args.length > 4 ? args[4] : null, args.length > 5 ? args[5] : null);
        System.out.println("SAP Gateway stand-in on port " + args[0]);
    }

    public static HttpServer start(int port, File dataDir, String uid, String pwd, String keystore, String storePass) throws Exception {
        Map<String, Map<String, EntitySet>> services = new TreeMap<>();
        for (File dir : dataDir.listFiles(File::isDirectory)) {
            Map<String, EntitySet> sets = new TreeMap<>();
            for (File f : dir.listFiles((d, n) -> n.endsWith(".csv"))) {
                EntitySet set = new EntitySet();
                set.name = f.getName().replace(".csv", "");
                List<String> lines = Files.readAllLines(f.toPath());
                for (String cell : lines.get(0).split(",")) {
                    String[] p = cell.split(":");
                    boolean key = p[0].startsWith("*");
                    set.cols.add(new String[] {p[0].replace("*", ""), p[1], p.length > 2 ? p[2] : null, key ? "*" : ""});
                }
                for (String line : lines.subList(1, lines.size()))
                    if (!line.isBlank())
                        set.rows.add(line.split(",", -1));
                sets.put(set.name, set);
            }
            services.put(dir.getName(), sets);
        }

        HttpServer server;
        if (keystore != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream(keystore), storePass.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storePass.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                public void configure(HttpsParameters params) {
                    SSLParameters p = getSSLContext().getDefaultSSLParameters();
                    p.setNeedClientAuth(true);
                    params.setSSLParameters(p);
                }
            });
            server = https;
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        }
        String auth = "Basic " + Base64.getEncoder().encodeToString((uid + ":" + pwd).getBytes(StandardCharsets.UTF_8));
        server.createContext("/", ex -> {
            try {
                // Refused requests get 401 without a WWW-Authenticate header, which HTTP servers
                // send along with a 401.
                if (keystore == null && !auth.equals(ex.getRequestHeaders().getFirst("Authorization")))
                    send(ex, 401, "text/plain", "Unauthorized");
                else
                    handle(ex, services, (keystore == null ? "http://" : "https://") + ex.getRequestHeaders().getFirst("Host"));
            } catch (Exception e) {
                // Any failure, such as an unknown property or operator in $filter, gives 400 with
                // the exception as plain text, whereas OData V2 services answer with an error
                // document.
                send(ex, 400, "text/plain", "" + e);
            }
        });
        server.start();
        return server;
    }

    static void handle(HttpExchange ex, Map<String, Map<String, EntitySet>> services, String base) throws Exception {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }

        if (path.equals(CATALOG)) {
            // The catalog is always answered in JSON, whatever $format or Accept asks for.
            StringBuilder json = new StringBuilder("{\"d\":{\"results\":[");
            for (String title : services.keySet()) {
                String url = base + SERVICES + title;
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"Title\":\"").append(title)
                    .append("\",\"ServiceUrl\":\"").append(url).append("\",\"MetadataUrl\":\"").append(url).append("/$metadata\"}");
            }
            send(ex, 200, "application/json", json.append("]}}").toString());
            return;
        }
        if (!path.startsWith(SERVICES)) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        String[] parts = path.substring(SERVICES.length()).split("/");
        Map<String, EntitySet> sets = services.get(parts[0]);
        if (sets == null) {
            send(ex, 404, "text/plain", "No service " + parts[0]);
        } else if (parts.length > 1 && parts[1].equals("$metadata")) {
            send(ex, 200, "application/xml", metadata(parts[0], sets));
        } else if (parts.length > 1 && sets.containsKey(parts[1])) {
            EntitySet set = sets.get(parts[1]);
            List<String[]> rows = new ArrayList<>();
            for (String[] row : set.rows)
                if (!query.containsKey("$filter") || new Filter(set, row, query.get("$filter")).parse())
                    rows.add(row);
            if (parts.length > 2 && parts[2].equals("$count")) {
                send(ex, 200, "text/plain", "" + rows.size());
                return;
            }
            int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
            int top = Integer.parseInt(query.getOrDefault("$top", "" + Integer.MAX_VALUE));
            rows = rows.subList(Math.min(skip, rows.size()), (int) Math.min((long) skip + top, rows.size()));
            Matcher m = Pattern.compile("maxpagesize=(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Prefer")));
            int from = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
            int to = m.find() ? Math.min(rows.size(), from + Integer.parseInt(m.group(1))) : rows.size();
            String next = null;
            if (to < rows.size())
                next = set.name + "?" + raw.replaceAll("&?\\$skiptoken=\\d+", "") + "&$skiptoken=" + to;
            send(ex, 200, "application/atom+xml", feed(base + SERVICES + parts[0] + "/", set, rows.subList(from, to), query.get("$select"), next));
        } else {
            send(ex, 404, "text/plain", "Resource not found");
        }
    }

    static String metadata(String service, Map<String, EntitySet> sets) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\""
            + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">"
            + "<edmx:DataServices m:DataServiceVersion=\"2.0\">"
            + "<Schema Namespace=\"" + service + "\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">");
        for (EntitySet set : sets.values()) {
            x.append("<EntityType Name=\"").append(set.name).append("Type\"><Key>");
            for (String[] c : set.cols)
                if (c[3].equals("*"))
                    x.append("<PropertyRef Name=\"").append(c[0]).append("\"/>");
            x.append("</Key>");
            for (String[] c : set.cols)
                x.append("<Property Name=\"").append(c[0]).append("\" Type=\"").append(c[1]).append("\"")
                    .append(c[2] == null ? "" : " MaxLength=\"" + c[2] + "\"").append(c[3].equals("*") ? " Nullable=\"false\"" : "").append("/>");
            x.append("</EntityType>");
        }
        x.append("<EntityContainer Name=\"").append(service).append("_Entities\" m:IsDefaultEntityContainer=\"true\">");
        for (EntitySet set : sets.values())
            x.append("<EntitySet Name=\"").append(set.name).append("\" EntityType=\"").append(service).append(".").append(set.name).append("Type\"/>");
        return x.append("</EntityContainer></Schema></edmx:DataServices></edmx:Edmx>").toString();
    }

    static String feed(String base, EntitySet set, List<String[]> rows, String select, String next) {
        List<String> selected = select == null ? null : List.of(select.split(","));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xml:base=\"" + base + "\""
            + " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""
            + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">"
            + "<id>" + base + set.name + "</id><title type=\"text\">" + set.name + "</title>"
            + "<link href=\"" + set.name + "\" rel=\"self\" title=\"" + set.name + "\"/>");
        for (String[] row : rows) {
            // Entries carry no id, link or category, and properties carry no m:type, so every
            // value reaches the client untyped, unlike OData V2 feeds, which type non-string
            // properties.
            x.append("<entry><content type=\"application/xml\"><m:properties>");
            for (int i = 0; i < set.cols.size(); i++) {
                String name = set.cols.get(i)[0];
                if (selected != null && !selected.contains(name))
                    continue;
                String v = i < row.length ? row[i] : "";
                // An empty cell is always sent as null, so an empty string can never be served.
                x.append(v.isEmpty() ? "<d:" + name + " m:null=\"true\"/>" : "<d:" + name + ">" + escape(v) + "</d:" + name + ">");
            }
            x.append("</m:properties></content></entry>");
        }
        if (next != null)
            x.append("<link href=\"").append(escape(next)).append("\" rel=\"next\"/>");
        return x.append("</feed>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** Evaluates a $filter on one row: eq ne gt ge lt le, and, or, parentheses */
    static class Filter {
        EntitySet set;
        String[] row;
        List<String> tokens = new ArrayList<>();
        int pos;

        Filter(EntitySet set, String[] row, String text) {
            this.set = set;
            this.row = row;
            Matcher m = Pattern.compile("\\s*(\\(|\\)|\\w+'(?:[^']|'')*'|'(?:[^']|'')*'|[\\w.\\-]+)").matcher(text);
            while (m.find())
                tokens.add(m.group(1));
        }

        /**
         * There is no not, no function such as substringof or startswith and no arithmetic; each
         * of these fails with an IllegalArgumentException and so gives a 400.
         */
        boolean parse() {
            boolean v = and();
            while (pos < tokens.size() && tokens.get(pos).equals("or")) {
                pos++;
                v |= and();
            }
            return v;
        }

        boolean and() {
            boolean v = primary();
            while (pos < tokens.size() && tokens.get(pos).equals("and")) {
                pos++;
                v &= primary();
            }
            return v;
        }

        boolean primary() {
            if (tokens.get(pos).equals("(")) {
                pos++;
                boolean v = parse();
                pos++;
                return v;
            }
            int c = set.col(tokens.get(pos++));
            String op = tokens.get(pos++);
            String lit = tokens.get(pos++).replaceAll("^\\w*'|'$", "").replace("''", "'");
            String v = c < row.length ? row[c] : "";
            String type = set.cols.get(c)[1];
            // Non-numeric types, DateTime included, compare as raw text once the literal's type
            // prefix, such as datetime, is cut off, so ordering holds only while the CSV text has
            // the literal's format.
            int cmp = type.matches("Edm\\.(Int\\d+|Byte|Double|Single|Decimal)") && !v.isEmpty()
                ? Double.compare(Double.parseDouble(v), Double.parseDouble(lit)) : v.compareTo(lit);
            switch (op) {
                case "eq": return cmp == 0;
                case "ne": return cmp != 0;
                case "gt": return cmp > 0;
                case "ge": return cmp >= 0;
                case "lt": return cmp < 0;
                case "le": return cmp <= 0;
                default: throw new IllegalArgumentException("Unknown operator " + op);
            }
        }
    }
}
