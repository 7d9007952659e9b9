/*
 * Extracts rows from SAP OData v2 services and writes them as delimited lines for the surrounding
 * extract framework. On first use, ensureConnected creates an Olingo client and loads the
 * gateway's service catalog once per JVM, and catalog titles then resolve to each service's root
 * and $metadata URLs. getTable, loadColumns and getKeyColumns read $metadata to describe an entity
 * set as a SourceTable, which is cached statically by name. countRows and fetchPage query the
 * entity set with sap-client, $filter, $select and paging options, following $skiptoken next
 * links. Every HTTP request goes through openStream, which waits on a JVM-wide throttle and then
 * opens either a Basic-auth connection or a client-certificate TLS connection.
 */
package pelteno;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.core.ODataClientFactory;
import org.apache.olingo.client.core.http.BasicAuthHttpClientFactory;
import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fills inherited state used by the framework: currentTable and totalRows in the load methods,
 * rowsLoaded after fetchPage, and rowsWritten plus output lines through the inherited writer in
 * parseEntries. Connection settings are read from the inherited properties map.
 */
public class SapODataExtractor extends BaseExtractor {

    /**
     * Minimum gap, in seconds, that throttle enforces between the starts of any two requests
     * across all instances. Because throttle sleeps in whole seconds, the real gap is between 1
     * and just under 2 seconds: a call 10 ms after the last one sleeps once and proceeds after
     * about 1010 ms.
     */
    private static int throttleSeconds = 1;

    /**
     * Number of attempts fetchPage makes at the whole paged read. Each attempt resumes from the
     * last next link, and each page inside it gets maxPageRetries tries, so one page that keeps
     * failing is requested up to 3 × 3 = 9 times before the error escapes.
     */
    private static int maxRequestRetries = 3;

    /**
     * Tries per page inside one request attempt of fetchPage.
     */
    private static int maxPageRetries = 3;

    public static final String METHOD_PUT = "PUT";

    public static final String METHOD_POST = "POST";

    public static final String METHOD_GET = "GET";

    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    public static final String HEADER_ACCEPT = "Accept";

    public static final String MIME_JSON = "application/json";

    public static final String MIME_XML = "application/xml";

    public static final String MIME_ATOM = "application/atom+xml";

    public static final String MIME_FORM = "application/x-www-form-urlencoded";

    public static final String METADATA_PATH = "$metadata";

    public static final String PATH_SEPARATOR = "/";

    public static final String LANGUAGE = "EN";

    /**
     * Static map from the name passed to getTable to its SourceTable, with columns and mask
     * loaded. It is shared by every instance and never cleared, so a table's metadata is read once
     * per JVM.
     */
    private static HashMap tableCache = new HashMap();

    /**
     * Olingo client created lazily by ensureConnected. In this class it only builds request URIs;
     * the requests themselves go through openStream.
     */
    private ODataClient client;

    /**
     * Catalog service results, one map per service, with at least Title, ServiceUrl and
     * MetadataUrl read here. It stays null until ensureConnected succeeds, then is kept for the
     * JVM's lifetime and reused by every instance regardless of that instance's own host settings.
     */
    static List catalogEntries = null;

    /**
     * Maps a table's full name to its key column names from $metadata, filled by getKeyColumns and
     * shared by all instances.
     */
    static HashMap keyCache = new HashMap();

    /**
     * Stream of the most recent request. Every request method overwrites it, so it is only
     * meaningful right after the call that set it.
     */
    InputStream response = null;

    List schemas = new ArrayList();

    List tables = new ArrayList();

    /**
     * Rows returned by getConfigFields: property key, input kind with width, label and a Y/N flag.
     * The keys host, port, client, ssl and certPath are read from properties under the same names,
     * while uid and pwd are read without the asterisk.
     */
    String[][] CONFIG_FIELDS = {
        {"host", "text40", "Host name", "N"},
        {"port", "text5", "Port", "N"},
        {"client", "text5", "Client", "N"},
        {"uid*", "text20", "User Id", "Y"},
        {"pwd*", "pass20", "Password", "Y"},
        {"pwd2*", "pass20", "Confirm Password", "Y"},
        {"ssl", "pass20", "Enable SSL", "Y"},
        {"certPath", "text40", "SSL certificate path", "N"},
    };

    String acceptType = MIME_ATOM;

    /**
     * Static and set at class load, so even the first request waits until throttleSeconds have
     * passed since the class was loaded. throttle then stores the time each request is released,
     * not the time it finishes.
     */
    static long lastRequestTime = System.currentTimeMillis();

    public SapODataExtractor() {
    }

    /**
     * Holds nothing to release. loadRows and setDataSource call it, and it does nothing.
     */
    @Override
    public void close(Object conn) {
    }

    /**
     * Asks the service for the entity set's row count via /$count and parses the plain-text body.
     * For entity set Orders, client 100 and criteria "Status eq 'A'", the segment becomes
     * Orders/$count?sap-client=100&sap-language=EN&$filter=Status%20eq%20%27A%27, plus $select
     * when applicable. A body that is not a whole number is logged and counted as 0.
     */
    @SneakyThrows
    public long countRows(SourceTable table, String criteria) {
        String sapClient = null;
        String clause = "";

        sapClient = (String) properties.get("client");
        clause = "/$count?sap-client=" + sapClient + "&sap-language=EN";

        if (criteria != null && criteria.length() > 0) {
            criteria = URLEncoder.encode(criteria, "UTF-8");
            clause += "&$filter=" + criteria;
            // URLEncoder turns spaces into '+'. Swapping each '+' for %20 sends the spaces in
            // percent form, and a literal '+' in the criteria is already %2B by this point, so
            // only encoded spaces are changed.
            clause = clause.replaceAll("\\+", "%20");
        }

        List cols = table.columns;
        Iterator<ColumnDef> colIt = cols.iterator();

        String colStr = "";
        boolean hasKey = false;

        // Collects the non-key column names, so columns KEY (a key), A and B give "A,B". $select
        // is added only if the table has at least one key column and at least one non-key column;
        // otherwise every property is returned.
        while (colIt.hasNext()) {
            ColumnDef col = colIt.next();
            if (col.keyFlag == 1) { // skip keys
                hasKey = true;
                continue;
            }
            colStr += col.name + ",";
        }

        if (colStr.length() > 0)
            colStr = colStr.substring(0, colStr.length() - 1); // remove last comma
        if (!colStr.equals("") && hasKey)
            clause += "&$select=" + colStr;

        // getEntityPrefix returns an empty string here, so the segment is the plain entity set
        // name unless a subclass supplies a prefix. getServiceUrl returns null when no catalog
        // title matches the table's catalog.
        String tableName = this.getEntityPrefix() + table.entitySet;
        String serviceUrl = getServiceUrl(table.catalog);

        URI uri = client.newURIBuilder(serviceUrl).appendEntitySetSegment(tableName + clause).build();

        response = openStream(uri.toString(), MIME_XML, SapODataExtractor.METHOD_GET);
        BufferedReader br = new BufferedReader(new InputStreamReader(response));
        String line = "";
        String lines = "";

        // Joins every line with a leading newline. The trim before parsing removes it, so a body
        // of "42" yields 42.
        while ((line = br.readLine()) != null) {
            lines = lines + '\n' + line;
        }
        br.close();

        long totalSize = 0;
        try {
            totalSize = Long.parseLong(lines.trim());
        } catch (NumberFormatException e) {
            Util.log(0, "Error(375): Invalid number" + " <" + lines + ">");
        }

        return totalSize;
    }

    /**
     * Reads the entity set into the inherited writer through parseFeed and returns the LoadResult,
     * whose rowCount is copied to rowsLoaded. The query carries sap-client, language, an encoded
     * $filter, $select under the same rule as countRows, and $skip/$top only when limit is
     * positive. An offset of 1000 with a limit of 500 adds &$skip=1000&$top=500, while a limit of
     * 0 or less reads everything; loadRows passes -1 when no rows are given.
     */
    @SneakyThrows
    public LoadResult fetchPage(SourceTable table, String filter, long offset, long limit) {
        LoadResult results = new LoadResult();

        String sapClient = null;
        String clause = "";

        sapClient = (String) properties.get("client");
        clause = "?sap-client=" + sapClient + "&sap-language=EN";

        if (filter != null && filter.length() > 0) {
            filter = URLEncoder.encode(filter, "UTF-8");
            clause += "&$filter=" + filter;
            clause = clause.replaceAll("\\+", "%20");
        }

        List cols = table.columns;
        Iterator<ColumnDef> colIt = cols.iterator();

        String colStr = "";
        boolean hasKey = false;

        while (colIt.hasNext()) {
            ColumnDef col = colIt.next();

            if (col.keyFlag == 1) {
                hasKey = true;

                continue;
            }

            colStr += col.name + ",";
        }

        if (colStr.length() > 0)
            colStr = colStr.substring(0, colStr.length() - 1); // remove last comma
        if (colStr.length() > 0 && hasKey) {
            clause += "&$select=" + colStr;
        }

        if (limit > 0) {
            clause += "&$skip=" + offset + "&$top=" + limit;
        }

        String tableName = this.getEntityPrefix() + table.entitySet;
        String serviceUrl = getServiceUrl(table.catalog);

        // A request retry goes on from the page that failed, so the pages already read are not
        // written again
        String next = null;

        //Outer retry loop by number of retries
        for (int numRetries = 1; numRetries <= maxRequestRetries; numRetries++) {
            try {
                //Inner retry loop of paging by number of retries
                int page = 0;
                // Each pass requests one page. The loop continues while parseFeed returns a next
                // link containing $skiptoken, so server-driven paging is followed to its end, and
                // a null or any other link stops the read.
                do {
                    for (int i = 1; i <= maxPageRetries; i++) {
                        try {
                            // For later pages, the next link is appended as a segment to the
                            // service root. It is therefore expected to be relative to that root,
                            // just like the entity set name used for the first page.
                            URI uri = null;

                            //First or subsequent page query
                            if (next == null)
                                uri = client.newURIBuilder(serviceUrl).appendEntitySetSegment(tableName + clause).build();
                            else
                                uri = client.newURIBuilder(serviceUrl).appendEntitySetSegment(next).build();

                            // The Accept header sent is application/xml, and parseFeed reads the
                            // body as XML.
                            response = openStream(uri.toString(), MIME_XML, SapODataExtractor.METHOD_GET);

                            //Process XML Stream
                            next = parseFeed(response, results, table, true);

                            // A successful page leaves the retry loop. If a page fails, next is
                            // not reassigned, so both the page retry and the outer attempt request
                            // that same page again.
                            break;  //break paging retry loop
                        }
                        catch (Exception e) {
                            // On the last try, the exception leaves the paging loop and reaches
                            // the outer catch, which starts a new request attempt from the same
                            // next link.
                            if (i == maxPageRetries) {
                                Util.log(0, "Info(SOE418): Page " + page + " failed after " + i + " retries, abort");
                                throw e;
                            }
                            else {
                                Util.log(0, "Info(SOE418): Page " + page + " failed after " + i + " retries, retry");
                            }
                        }
                    }
                } while (next != null && next.contains("$skiptoken"));

                // Reached only when paging ends without error, so no further request attempts are
                // made.
                break;  //break request retry loop
            }
            catch (Exception e) {
                // After maxRequestRetries attempts the exception is rethrown. SneakyThrows lets
                // checked exceptions pass without a throws clause.
                if (numRetries == maxRequestRetries) {
                    Util.log(0, "Info(SOE518): Request failed after " + numRetries + " retries, abort");
                    throw e;
                }
                else {
                    Util.log(0, "Info(SOE518): Request failed after " + numRetries + " retries, retry");
                }
            }
        }

        // rowsLoaded is replaced, not added to, so it reflects this call only.
        rowsLoaded = results.rowCount;
        return results;
    }

    /**
     * Parses one feed page with SAX, handing the stream to CatalogXmlHandler together with the
     * results, the table, its column names and the inherited writer. It returns the handler's
     * nextLink, which fetchPage treats as the next page to request, or as the end of the read when
     * null.
     */
    @SneakyThrows
    public String parseFeed(InputStream stream, LoadResult results, SourceTable table, boolean isAddition) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // This Xerces feature makes any document with a DOCTYPE fail to parse, so entity
            // declarations in a response are never expanded.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            SAXParser saxParser = factory.newSAXParser();
            LinkedList columnNames = getColumnNames(table);
            CatalogXmlHandler handler = new CatalogXmlHandler(stream, results, table, true, columnNames, writer);
            saxParser.parse(stream, handler);

            return handler.nextLink;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is printed and rethrown as a plain Exception wrapping the cause, which
            // fetchPage's page retry catches.
            throw new Exception(e.getMessage(), e);
        }
    }

    public String parseEntries(Node entryNode, int level, LoadResult rs, SourceTable table, boolean isAddition) {
        List keyList = null;

        // An SQLException from the key lookup leaves keyList null; any other exception propagates.
        try {
            keyList = getKeyColumns(table);
        } catch (Exception e) {
            if (!(e instanceof SQLException))
                throw e;
        }

        NodeList entryAttributes = entryNode.getChildNodes();
        // A fresh list is built per call. The alignment loop below removes names from it, so it
        // tracks which columns are still to come.
        LinkedList columnNameList = getColumnNames(table);
        String next = null;
        HashMap columnTypes = getColumnTypes(table);

        for (int index = 0; index < entryAttributes.getLength(); index++) {
            Node node = entryAttributes.item(index);

            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            if (node.getNodeName().equals("m:properties")) {
                next = null;
                List rowData = new ArrayList();

                if (isAddition) {
                    rowData.add("A");
                } else {
                    rowData.add("I");
                }

                NodeList propertyNodes = node.getChildNodes();
                String changeCancel = "";

                // Property elements are taken in document order, and text nodes such as whitespace
                // between elements are skipped.
                for (int i = 0; i < propertyNodes.getLength(); i++) {
                    Element ele = null;

                    if (propertyNodes.item(i) instanceof Element) {
                        ele = (Element) propertyNodes.item(i);
                    } else {
                        continue;
                    }

                    // Aligns the row with the table's column order: every remaining column name
                    // before this property gets a blank " " value and is dropped. With columns A,
                    // B, C and properties A and C, A matches at once; then, for C, the name B is
                    // padded and removed, giving the row A, " ", C. Columns after the last
                    // property get no padding.
                    Iterator<String> iterator = columnNameList.iterator();

                    while (iterator.hasNext()) {
                        String columnName = iterator.next();

                        // Control fields never pad or consume column names, since loadColumns
                        // leaves them out of the table's columns.
                        if (ele.getNodeName().equalsIgnoreCase("d:ROCANCEL") || ele.getNodeName().equalsIgnoreCase("d:ODQ_CHANGEMODE") || ele.getNodeName().equalsIgnoreCase("d:ODQ_ENTITYCNTR")) {
                            // no need to add it to row data
                            break;
                        }

                        if (columnName.equalsIgnoreCase(ele.getNodeName().replace("d:", ""))) {
                            break;
                        } else {
                            rowData.add(" ");
                            iterator.remove();
                        }
                    }

                    // Removes the matched name so the next property starts its search after it. A
                    // property that matches no column pads past every remaining name, leaving the
                    // list empty.
                    columnNameList.remove(ele.getNodeName().replace("d:", ""));
                    String value = null;

                    // An empty key value is written as a single blank rather than passed to
                    // formatValue.
                    if (keyList.contains(ele.getNodeName().replace("d:", "")) && ele.getTextContent().length() == 0) {
                        rowData.add(" ");
                    } else if ((value = formatValue(columnTypes, ele.getNodeName(), ele.getTextContent())) != null) {
                        rowData.add(value);
                    } else {
                        if (ele.getNodeName().equalsIgnoreCase("d:ROCANCEL")) {
                            changeCancel = ele.getTextContent();
                        } else if (ele.getNodeName().equalsIgnoreCase("d:ODQ_CHANGEMODE")) {
                            // ROCANCEL affects this step only if it came before ODQ_CHANGEMODE in
                            // the entry. R followed by change mode D yields I; otherwise D and U
                            // set the flag directly, and any other mode keeps A or I.
                            if (changeCancel.equalsIgnoreCase("R") && ele.getTextContent().equalsIgnoreCase("D")) {
                                rowData.set(0, "I");
                            } else if (ele.getTextContent().equalsIgnoreCase("D")) {
                                rowData.set(0, "D");
                            } else if (ele.getTextContent().equalsIgnoreCase("U")) {
                                rowData.set(0, "U");
                            }
                        } else if (ele.getNodeName().equalsIgnoreCase("d:ODQ_ENTITYCNTR")) {
                            // skip it
                        } else {
                            if (ele.getTextContent() != null) {
                                // A 19-character value in the form yyyy-MM-ddTHH:mm:ss is written
                                // with a space in place of the T. A value of that length that does
                                // not parse, or that has surrounding blanks, is written unescaped
                                // as text, because the parse uses the untrimmed text.
                                if (ele.getTextContent().trim().length() == 19) {
                                    try {
                                        //check if datetime string is a valid date, else convert as string
                                        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                                        LocalDateTime.parse(ele.getTextContent(), dtf);
                                        rowData.add(ele.getTextContent().replace("T", " "));
                                    }
                                    catch (Exception d) {
                                        rowData.add(unescapeXml(ele.getTextContent()));
                                    }
                                }
                                else if (ele.getTextContent().startsWith("PT") && ele.getTextContent().trim().length() == 11) {
                                    // An 11-character duration such as PT14H30M15S becomes a time
                                    // of day. If parseDuration returns 52215 seconds, formatting
                                    // in GMT gives 14:30:15.000, which is written after the fixed
                                    // 1900-01-01 prefix. Hours of 24 or more wrap around, since
                                    // only HH:mm:ss is kept.
                                    try {
                                        long seconds = parseDuration(ele.getTextContent().replace("PT", ""));
                                        Date date = new Date(seconds * 1000);

                                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                                        // Formatting in GMT keeps the local time zone offset out
                                        // of the formatted time.
                                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                                        value = "1900-01-01 " + sdf.format(date);
                                        rowData.add(value);
                                    }
                                    catch (Exception d) {
                                        rowData.add(unescapeXml(ele.getTextContent()));
                                    }
                                }
                                else {
                                    rowData.add(unescapeXml(ele.getTextContent()));
                                }
                            }
                            else {
                                // A null text content is written as the literal string null.
                                rowData.add("null");
                            }

                        }
                    }
                }

                // Timestamped tables get an extra trailing column holding the local time at which
                // the row was parsed.
                if (Util.isTimestamped(table)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    rowData.add(sdf.format(new Date()));
                }

                // For table T with values v1 and v2 the line is "T|A|v1|v2|". Values are joined
                // with '\' and '|' escaped.
                rowData.replaceAll(v -> ExtractWriter.escape((String) v));
                writer.write(table.getFullName() + "|" + String.join("|", rowData) + "|");
                writer.endLine();

                // Each written line is counted twice: once in the inherited rowsWritten and once
                // in the caller's LoadResult.
                rowsWritten++;

                rs.rowCount++;
            }
            else if (node.getNodeName().equals("link")) {
                NamedNodeMap map = node.getAttributes();
                Node n = map.getNamedItem("href");
                next = n.getNodeValue();
            }

            // Recurses into every child, including the m:properties element just handled, and
            // drops the recursion's return value.
            parseEntries(node, (level + 1), rs, table, isAddition);
        }

        return next;
    }

    /**
     * Returns a new mutable list of column names in table order, so callers can remove names
     * without touching the table.
     */
    private LinkedList getColumnNames(SourceTable table) {
        List columns = table.columns;
        LinkedList<String> columnNames = new LinkedList();
        Iterator<ColumnDef> columnIterator = columns.iterator();

        while (columnIterator.hasNext()) {
            ColumnDef column = columnIterator.next();
            columnNames.add(column.name);
        }

        return columnNames;
    }

    /**
     * Maps an Edm type to a column DDL type: for example, Edm.String with length 40 gives
     * VARCHAR(40), Edm.Int16 gives INT8 and Edm.Decimal gives DOUBLE. Matching ignores case, and
     * an unknown type is logged and returned lowercased.
     */
    protected String toSqlType(ColumnDef column) {
        String type = column.type.toLowerCase();

        if (type.equals("edm.string")) {
            return "VARCHAR(" + column.length + ")";
        } else if (type.equals("edm.date") || type.equals("edm.datetimeoffset") || type.equals("edm.datetime") || type.equals("edm.time")) {
            return "TIMESTAMP";
        } else if (type.equals("edm.byte") || type.equals("edm.int16") || type.equals("edm.int32") || type.equals("edm.int64")) {
            return "INT8";
        } else if (type.equals("edm.single") || type.equals("edm.double") || type.equals("edm.decimal")) {
            return "DOUBLE";
        } else if (type.equals("edm.boolean")) {
            return "BOOLEAN";
        } else if (type.equals("_src_date")) {
            return "TIMESTAMP";
        } else {
            Util.log(0, "Warning(SFE297): Unknown type " + type);
            return type;
        }
    }

    /**
     * Performs the same mapping without a length. loadColumns stores the result in column.type, so
     * loaded columns carry names such as VARCHAR or TIMESTAMP rather than Edm names, and an
     * unknown type such as Edm.Guid is stored as edm.guid.
     */
    protected String mapEdmType(String type) {
        type = type.toLowerCase();

        if (type.equals("edm.string")) {
            return "VARCHAR";
        } else if (type.equals("edm.date") || type.equals("edm.datetimeoffset") || type.equals("edm.datetime") || type.equals("edm.time")) {
            return "TIMESTAMP";
        } else if (type.equals("edm.byte") || type.equals("edm.int16") || type.equals("edm.int32") || type.equals("edm.int64")) {
            return "INT8";
        } else if (type.equals("edm.single") || type.equals("edm.double") || type.equals("edm.decimal")) {
            return "DOUBLE";
        } else if (type.equals("edm.boolean")) {
            return "BOOLEAN";
        } else if (type.equals("_src_date")) {
            return "TIMESTAMP";
        } else {
            Util.log(0, "Warning(SFE299): Unknown type " + type);
            return type;
        }
    }

    /**
     * Adds the column length only to VARCHAR, so a loaded string column of length 40 yields
     * VARCHAR(40); other types come back unchanged.
     */
    @Override
    protected String getColumnDefinition(ColumnDef column) {
        String colDef = column.type;

        if (colDef.equalsIgnoreCase("VARCHAR")) {
            colDef = "VARCHAR(" + column.length + ")";
        }

        return colDef;
    }

    /**
     * Accepts both Edm names and the names mapEdmType produces, since loadColumns calls it after
     * mapping. Anything else, such as edm.guid or UNKNOWN, is logged and treated as VARCHAR.
     */
    protected int getJdbcType(ColumnDef column) {
        String type = column.type.toLowerCase();

        if (type.equals("edm.string") || type.equals("varchar")) {
            return Types.VARCHAR;
        } else if (type.equals("edm.date") || type.equals("edm.datetimeoffset") || type.equals("edm.datetime") || type.equals("timestamp") || type.equals("edm.time")) {
            return Types.TIMESTAMP;
        } else if (type.equals("edm.byte") || type.equals("edm.int16") || type.equals("edm.int32") || type.equals("edm.int64") || type.equals("int8")) {
            return Types.BIGINT;
        } else if (type.equals("edm.single") || type.equals("edm.double") || type.equals("edm.decimal") || type.equals("float") || type.equals("double")) {
            return Types.DOUBLE;
        } else if (type.equals("edm.boolean") || type.equals("boolean")) {
            return Types.BOOLEAN;
        } else if (type.equals("_src_date") || type.equals("timestamp")) {
            return Types.TIMESTAMP;
        } else {
            Util.log(0, "Warning(SFE298): Unknown type " + type);
            return Types.VARCHAR;
        }
    }

    /**
     * The service has no schema level, so one fixed name is reported.
     */
    public List getSchemas(Object conn) {
        List list = new ArrayList();
        list.add("default");

        return list;
    }

    /**
     * Finds the catalog entry whose Title equals catalog, ignoring case, and returns its
     * MetadataUrl with sap-client and language appended. It returns null when nothing matches, and
     * calls ensureConnected first so the catalog is loaded.
     */
    public String getMetadataUrl(String catalog) {
        String sapClient = null;
        ensureConnected();
        String serviceUrl = null;
        String metadataUrl = null;
        String metadataQueryParam = null;
        Iterator<HashMap> iter = catalogEntries.iterator();

        while (iter.hasNext()) {
            HashMap map = iter.next();
            String title = (String) map.get("Title");

            if (title.equalsIgnoreCase(catalog)) {
                sapClient = (String) properties.get("client");
                serviceUrl = (String) map.get("MetadataUrl");
                metadataQueryParam = "?sap-client=" + sapClient + "&sap-language=EN";
                metadataUrl = serviceUrl + metadataQueryParam;

                break;
            }
        }

        return metadataUrl;
    }

    /**
     * Performs the same lookup but returns ServiceUrl without query options, which countRows and
     * fetchPage add themselves. It returns null when no title matches.
     */
    public String getServiceUrl(String catalog) {
        ensureConnected();

        String serviceUrl = null;
        Iterator<HashMap> iter = catalogEntries.iterator();

        while (iter.hasNext()) {
            HashMap map = iter.next();
            String title = (String) map.get("Title");

            if (title.equalsIgnoreCase(catalog)) {
                serviceUrl = (String) map.get("ServiceUrl");

                break;
            }
        }
        return serviceUrl;
    }

    /**
     * Reads the catalog's $metadata and, for each entity type the parser found, looks up its
     * entity set name, skipping names that start with Delta. The remaining names are returned
     * sorted.
     */
    public List listEntitySets(Object conn, String schema, String catalog) {
        List results;
        String url = getMetadataUrl(catalog);

        results = new ArrayList();
        response = openStream(url, MIME_XML, SapODataExtractor.METHOD_GET);
        MetadataParser parser = new MetadataParser(response);

        for (Map.Entry entry : (Set<Map.Entry>) parser.entityProperties.entrySet()) {
            if (!((String) parser.entitySets.get(entry.getKey())).startsWith("Delta")) {
                results.add(parser.entitySets.get(entry.getKey()));
            }
        }

        Collections.sort(results);

        return results;
    }

    protected boolean supportsSchemas() {
        return true;
    }

    @Override
    public boolean supportsQuery() {
        return true;
    }

    /**
     * Returns the cached table, or builds it once: columns come from $metadata, then an optional
     * mask from the mask settings under the config path, keyed by the table's full name. loadTable
     * passes null for conn, which this method does not read.
     */
    @Override
    public SourceTable getTable(Object conn, String tableName) {
        SourceTable table = (SourceTable) tableCache.get(tableName);

        if (table == null) {
            table = new SourceTable(tableName);
            loadColumns(table);

            MaskReader maskReader = new MaskReader(Util.getConfigPath());
            Map props = maskReader.read(table.getFullName());
            if (props != null) {
                String mask = (String) props.get("mask");
                if (mask != null)
                    table.setMask(mask);
            }

            tableCache.put(tableName, table);
        }

        return table;
    }

    /**
     * Fetches $metadata, lets the parser populate the table, then finds the entity type whose
     * entity set equals the prefixed entitySet. Each of its properties, except ODQ_CHANGEMODE,
     * ODQ_ENTITYCNTR and ROCANCEL, becomes a ColumnDef appended to both table.columns and the
     * returned list, with details read from the parser's map under the keys Type and Max Length.
     */
    public List loadColumns(SourceTable table) {
        String url = getMetadataUrl(table.catalog);
        response = openStream(url, MIME_XML, SapODataExtractor.METHOD_GET);
        MetadataParser parser = new MetadataParser(response);
        parser.populate(table);
        List columnsList = new ArrayList();
        String entityTableName = null;

        for (Map.Entry entry : (Set<Map.Entry>) parser.entitySets.entrySet()) {
            if (entry.getValue().equals(this.getEntityPrefix() + table.entitySet)) {
                entityTableName = (String) entry.getKey();

                break;
            }
        }

        for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) parser.entityProperties.get(entityTableName)).entrySet()) {
            if (!entry.getKey().equals("ODQ_CHANGEMODE") && !entry.getKey().equals("ODQ_ENTITYCNTR") && !entry.getKey().equals("ROCANCEL")) {
                ColumnDef column = new ColumnDef();
                HashMap innerMap = (HashMap) entry.getValue();
                Integer len = null;

                // Max Length is parsed outside the try below, so a non-numeric value stops the
                // whole load with a NumberFormatException.
                if (innerMap.get("Max Length") != null)
                    len = Integer.parseInt((String) innerMap.get("Max Length"));

                column.name = (String) entry.getKey();

                try {
                    if (innerMap.get("Type") == null) {
                        // A property with no Type becomes UNKNOWN, which getJdbcType later maps to
                        // VARCHAR with a warning.
                        column.type = "UNKNOWN";
                    } else {
                        column.type = this.mapEdmType((String) innerMap.get("Type"));
                    }

                    if (len != null)
                        column.length = len;

                    table.columns.add(column);
                } catch (Exception e) {
                    Util.log(0, "Error(SOE202): in getMDTableCols(). table is :" + table.getFullName() + " column " + column.name + " Exception " + e.getMessage());
                    column.type = this.mapEdmType("Edm.DateTime");
                    table.columns.add(column);
                }

                column.jdbcType = this.getJdbcType(column);
                columnsList.add(column);
            }
        }

        return columnsList;
    }

    /**
     * Returns the key property names of the table's entity type, taken from keyCache when present,
     * otherwise from $metadata, and caches the result under the table's full name.
     */
    public List getKeyColumns(SourceTable table) {
        String entityTableName = null;
        List keyList = null;
        List cachedKeys = null;

        cachedKeys = (List) keyCache.get(table.getFullName());

        if (cachedKeys != null) {
            return cachedKeys;
        }

        String url = getMetadataUrl(table.catalog);

        try {
            // Every failure is rethrown; only an IOException is logged first.
            response = openStream(url, MIME_XML, SapODataExtractor.METHOD_GET);
        } catch (Exception ex) {
            // openStream passes I/O failures on unchecked
            if (!(ex instanceof IOException))
                throw ex;
            Util.log(0, "Error(SOE891): : ex=" + ex);
            throw ex;
        }

        MetadataParser parser = new MetadataParser(response);

        for (Map.Entry entry : (Set<Map.Entry>) parser.entitySets.entrySet()) {
            if (entry.getValue().equals(this.getEntityPrefix() + table.entitySet)) {
                entityTableName = (String) entry.getKey();

                break;
            }
        }

        keyList = (List) parser.entityKeys.get(entityTableName);
        keyCache.put(table.getFullName(), keyList);

        return keyList;
    }

    /**
     * There is nothing to open per session, so this returns null.
     */
    @Override
    public String openSession(Session sess, String catalog_name) {
        return null;
    }

    /**
     * Makes sure the client exists and the catalog has been loaded, then returns the client as the
     * connection object.
     */
    @Override
    public Object getConnection() {
        ensureConnected();

        return client;
    }

    public Object getClient() {
        return getConnection();
    }

    /**
     * Works in two lazy steps: first the per-instance client with Basic auth from uid and pwd,
     * then the JVM-wide catalog. A failed catalog load throws SOE271 and leaves catalogEntries
     * null, so the next call retries the fetch.
     */
    private void ensureConnected() {
        String sapClient = null;
        String catalogUrl = null;
        String catalogQueryUrl = null;
        String catalogQueryParam = null;

        if (client == null) {
            client = ODataClientFactory.getClient();

            String uid = (String) properties.get("uid");
            String pwd = (String) properties.get("pwd");
            client.getConfiguration().setHttpClientFactory(new BasicAuthHttpClientFactory(uid, pwd));
        }

        //get catalog if we haven't done so yet
        if (catalogEntries != null)
            return;

        try {
            catalogUrl = buildCatalogUrl();
            sapClient = (String) properties.get("client");
            // The catalog is requested as JSON. Its OData v2 envelope puts the entries under
            // d.results, so a body of {"d":{"results":[...]}} yields that array.
            catalogQueryParam = "?$format=json&sap-client=" + sapClient + "&sap-language=" + LANGUAGE;
            catalogQueryUrl = catalogUrl + catalogQueryParam;

            InputStream inputStream = openStream(catalogQueryUrl, MIME_JSON, SapODataExtractor.METHOD_GET);
            String jsonStr = IOUtils.toString(inputStream, StandardCharsets.UTF_8.name());
            inputStream.close();
            HashMap rootMap = (HashMap) JsonUtil.parse(jsonStr);
            HashMap dMap = (HashMap) rootMap.get("d");
            catalogEntries = (List) dMap.get("results");

            Util.log(2, "Info(SOE268): [" + Thread.currentThread().getName() + "] Retrieve catalog complete");
        } catch (Exception e) {
            throw new RuntimeException("Error(SOE271): " + e, e);
        }
    }

    /**
     * Only calls close, which does nothing here.
     */
    public void setDataSource(Object conn) {
        this.close(conn);
    }

    @Override
    public boolean hasChanges(SourceTable table, String timestamp) {
        return false;
    }

    @Override
    public String getTypeName() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String[][] getConfigFields() {
        return CONFIG_FIELDS;
    }

    @Override
    protected void appendCriteria(StringBuffer sql, SourceTable table) {
    }

    /**
     * Builds the gateway catalog URL from protocol, host, a colon, port and the fixed catalog
     * path. An ssl value of Y gives https and anything else gives http. The ssl property must be
     * present, since it is dereferenced directly.
     */
    public String buildCatalogUrl() {

        String ssl = (String) properties.get("ssl");
        String protocol = null;

        if (ssl.equalsIgnoreCase("Y"))
            protocol = "https://";
        else
            protocol = "http://";

        return protocol
                + properties.get("host")
                + ":"
                + properties.get("port")
                + "/sap/opu/odata/IWFND/CATALOGSERVICE;v=2/ServiceCollection";
    }

    @Override
    protected String getColumnList(SourceTable table, String catalog) {
        return null;
    }

    @Override
    protected String getQuotePrefix() {
        return null;
    }

    @Override
    protected String buildSelectClause(SourceTable table, String schema) {
        return null;
    }

    @Override
    public boolean supportsFilter(SourceTable table, String clause) {
        return false;
    }

    @Override
    protected boolean isIncremental(SourceTable table, String clause) {
        return false;
    }

    /**
     * Prepended to entitySet when building request segments and when matching entity set names in
     * $metadata. It is empty here, so names are used as they are.
     */
    protected String getEntityPrefix() {
        return "";
    }

    @Override
    public DataType getDefaultType() {
        return DataType.TYPE_CHAR;
    }

    /**
     * Loads the table definition and sets totalRows from an unfiltered $count.
     */
    @Override
    public void loadTable(String table) {
        try {
            currentTable = getTable(null, table);
            totalRows = countRows(currentTable, null);
        } catch (Exception ex) {
            Util.logError(ex);
            throw new RuntimeException("Error(SOE202): Error - " + ex, ex);
        }
    }

    /**
     * Builds an OData filter from mode and the half-open range [rangeStart, rangeEnd) on field,
     * then counts the rows that match. With mode "A=1", field F, start a and end b, the filter is
     * A eq 1 and (F ge 'a' and F lt 'b'). Every = in mode is replaced, including any inside quoted
     * values, and the range bounds are always quoted as strings.
     */
    @Override
    public void loadTableRange(String extractScope, String filter, String field, String rangeStart, String rangeEnd, String mode) {
        if (mode != null && mode.length() > 0)
            mode = (mode + " and ").replaceAll("=", " eq ");
        else
            mode = "";

        mode = mode + "(" + field + " ge '" + rangeStart + "' and " + field + " lt '" + rangeEnd + "')";

        try {
            currentTable = getTable(null, extractScope);
            totalRows = countRows(currentTable, mode);
        } catch (Exception ex) {
            Util.logError(ex);
            throw new RuntimeException("Error(SOE202): Error - " + ex, ex);
        }
    }

    @Override
    public void loadPage(String table, String filter, int offset, int limit, String cols) {
    }

    @Override
    public void onEvent(String event, String name, String time) {
    }

    @Override
    public void onRecord(String event, String name, String s1, String s2, String value) {
    }

    /**
     * Reads rows startRow to endRow of the table into the writer via fetchPage and returns 0,
     * leaving the count in rowsLoaded. Without startRow the whole entity set is read (limit -1);
     * with startRow 100 and endRow 250 the query gets $skip=100&$top=150. endRow must be given
     * whenever startRow is, since both are parsed before the try, and mode becomes the $filter
     * after each = turns into eq.
     */
    @Override
    public long loadRows(String table, String filter, String startRow, String endRow, String startKey, String endKey, String mode, ExtractListener listener) {
        close(listener);
        setSessionMarker("0");

        if (mode != null && mode.length() > 0) {
            mode = mode.replaceAll("=", " eq ");
        }

        long startRowN = 0;
        long endRowN = -1;
        if (startRow != null) {
            startRowN = Long.parseLong(startRow);
            endRowN = Long.parseLong(endRow);
        }

        try {
            currentTable = getTable(null, table);
            fetchPage(currentTable, mode, startRowN, endRowN - startRowN);
        } catch (Exception ex) {
            throw new RuntimeException("Error(SOE215): Error - " + ex, ex);
        }

        return 0;
    }

    /**
     * Static and synchronized, so all instances and threads queue here and requests start at least
     * throttleSeconds apart. It sleeps in one-second steps and ignores interrupts, looping until
     * the gap has passed.
     */
    public static synchronized void throttle() {
        while (System.currentTimeMillis() - lastRequestTime < throttleSeconds * 1000) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
        }

        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Determine if plain or ssl stream needs to be opened
     */
    private InputStream openStream(String urlStr, String type, String method) {
        // An ssl value of Y with a non-empty certPath uses client-certificate TLS. With ssl Y and
        // an empty certPath, the catalog URL is still https, so openPlainStream connects with the
        // JVM's default TLS setup and Basic auth. ssl must always be present, and certPath must be
        // present whenever ssl is Y.
        String ssl = (String) properties.get("ssl");
        String certPath = (String) properties.get("certPath");
        if (ssl.equalsIgnoreCase("Y") && !certPath.equalsIgnoreCase(""))
            return openSslStream(urlStr, type, method);
        else
            return openPlainStream(urlStr, type, method);
    }

    /**
     * Open a Basic (HTTP) Stream from an URL
     */
    @SneakyThrows
    private InputStream openPlainStream(String urlStr, String type, String method) {
        // Sends one request with Basic auth and returns the body stream. A status of 400–599 logs
        // the error body and throws, and host, connect and TLS failures become RuntimeExceptions
        // with their own codes.
        InputStream inputStream = null;
        throttle();
        HttpURLConnection httpConnection = openHttpConnection(urlStr, type, method);
        String uid = (String) properties.get("uid");
        String pwd = (String) properties.get("pwd");
        String auth = null;
        // Page size requested from the server, taken from the sodata_page setting; a non-numeric
        // setting keeps 50000.
        int sodata_page = 50000;
        try {
            String pageSize = Config.getInstance().getValue(Config.GROUP, Config.SECTION, "sodata_page", "" + sodata_page);
            sodata_page = Integer.parseInt(pageSize);
        } catch (NumberFormatException ex) {
        }
        // Credentials are encoded with the platform default charset, since getBytes has no
        // argument. For example, uid abc with pwd xyz gives the header Basic YWJjOnh5eg==.
        auth = uid + ":" + pwd;
        httpConnection.setRequestProperty("Authorization", "Basic " + new String(Base64.getEncoder().encode(auth.getBytes())));
        // odata.track-changes asks for change tracking, and odata.maxpagesize caps each page, so
        // the server splits large sets into pages linked by $skiptoken next links that fetchPage
        // follows.
        httpConnection.setRequestProperty("Prefer", "odata.track-changes;odata.maxpagesize=" + sodata_page);

        try {
            httpConnection.connect();
            // checkStatus sends the request if connect did not already do so, and maps the code
            // through Olingo's HttpStatusCodes.
            int responseCode = checkStatus(httpConnection).getStatusCode();
            if (400 <= responseCode && responseCode <= 599) {
                String respBody = IOUtils.toString(httpConnection.getErrorStream(), StandardCharsets.UTF_8.name());
                Util.log(0, "Error(CDS901): [" + Thread.currentThread().getName() + "] Response code is " + responseCode);
                Util.log(1, "Error(CDS901): Response of API: " + respBody);
                throw new RuntimeException("Error(CDS965): Response code is " + responseCode);
            }
            inputStream = httpConnection.getInputStream();
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
            throw new RuntimeException("Error(CDS963): Host error - " + e);
        }
        catch (ConnectException e) {
            e.printStackTrace();
            throw new RuntimeException("Error(CDS964): Connection failed - " + e);
        }
        catch (SSLException e) {
            e.printStackTrace();
            throw new RuntimeException("Error(CDS965): SSL is not supported. Please uncheck Enable SSL check box. Error is " + e);
        }

        return inputStream;
    }

    /**
     * Open a SSL Stream from an URL
     */
    @SneakyThrows
    private InputStream openSslStream(String urlStr, String type, String method) {
        // Works like openPlainStream, but authenticates with a client certificate instead of a
        // Basic header, and does not log the error body on a 400–599 status.
        InputStream inputStream = null;
        throttle();
        HttpsURLConnection httpConnection = openHttpsConnection(urlStr, type, method);
        int sodata_page = 50000;
        try {
            String pageSize = Config.getInstance().getValue(Config.GROUP, Config.SECTION, "sodata_page", "" + sodata_page);
            sodata_page = Integer.parseInt(pageSize);
        } catch (NumberFormatException ex) {
        }
        httpConnection.setRequestProperty("Prefer", "odata.track-changes;odata.maxpagesize=" + sodata_page);

        try {
            String certPath = (String) properties.get("certPath");
            String pwd = (String) properties.get("pwd");

            // The PKCS#12 file at certPath is opened with pwd as both the store and key password.
            // The null trust managers passed to init leave server verification to the JVM
            // defaults.
            KeyStore clientStore = KeyStore.getInstance("pkcs12");

            clientStore.load(new FileInputStream(certPath), pwd.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(clientStore, pwd.toCharArray());
            KeyManager[] kms = kmf.getKeyManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kms, null, null);
            httpConnection.setSSLSocketFactory(sslContext.getSocketFactory());

            httpConnection.connect();
            int responseCode = checkStatus(httpConnection).getStatusCode();

            if (400 <= responseCode && responseCode <= 599) {
                Util.log(0, "Error(CDS911): [" + Thread.currentThread().getName() + "] Response code is " + responseCode);
                throw new RuntimeException("Error(CDS977): Response code is " + responseCode);
            }

            inputStream = httpConnection.getInputStream();
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
            throw new RuntimeException("Error(CDS973): Host error - " + e);
        }
        catch (ConnectException e) {
            e.printStackTrace();
            throw new RuntimeException("Error(CDS974): Connection failed - " + e);
        }
        catch (SSLException e) {
            e.printStackTrace();
            throw new RuntimeException("Error(CDS965): SSL is not supported. Please uncheck Enable SSL check box. Error is " + e);
        }
        catch (KeyStoreException e) {
            throw new RuntimeException("Error(CDS975): Key Store Exception." + e.getMessage());
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Error(CDS975): No Such Algorithm Exception." + e.getMessage());
        }
        catch (CertificateException e) {
            throw new RuntimeException("Error(CDS975): Certificate Exception." + e.getMessage());
        }
        catch (UnrecoverableKeyException e) {
            throw new RuntimeException("Error(CDS975): Unrecoverable Key Exception." + e.getMessage());
        }
        catch (KeyManagementException e) {
            throw new RuntimeException("Error(CDS975): Key Management Exception." + e.getMessage());
        }

        return inputStream;
    }

    /**
     * Prepares a connection without sending it: sets the method and Accept header and, for POST or
     * PUT, enables output and uses the same type as Content-Type. Every caller here uses GET.
     */
    @SneakyThrows
    private HttpURLConnection openHttpConnection(final String urlStr, String type, final String method) {
        HttpURLConnection connection = null;
        URL url = null;

        url = new URL(urlStr);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty(HEADER_ACCEPT, type);

        if (SapODataExtractor.METHOD_POST.equals(method) || SapODataExtractor.METHOD_PUT.equals(method)) {
            connection.setDoOutput(true);
            connection.setRequestProperty(HEADER_CONTENT_TYPE, type);
        }

        return connection;
    }

    /**
     * getResponseCode sends the request if needed and blocks until the status line arrives.
     */
    @SneakyThrows
    private HttpStatusCodes checkStatus(final HttpURLConnection connection) {
        return HttpStatusCodes.fromStatusCode(connection.getResponseCode());
    }

    /**
     * Same as openHttpConnection but typed for TLS; the cast requires the URL to use https.
     */
    @SneakyThrows
    private HttpsURLConnection openHttpsConnection(final String uriStr, final String type, final String method) {
        HttpsURLConnection connection = null;
        URL url = null;

        url = new URL(uriStr);
        connection = (HttpsURLConnection) url.openConnection();

        connection.setRequestMethod(method);
        connection.setRequestProperty(HEADER_ACCEPT, type);

        if (SapODataExtractor.METHOD_POST.equals(method) || SapODataExtractor.METHOD_PUT.equals(method)) {
            connection.setDoOutput(true);
            connection.setRequestProperty(HEADER_CONTENT_TYPE, type);
        }
        return connection;
    }
}
