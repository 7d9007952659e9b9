/*
 * SAX handler that turns the entries of an OData Atom feed into pipe-delimited lines. startElement
 * opens a row on m:properties and starts collecting text for each d: child, characters gathers
 * that text, and endElement stores it and writes the row when m:properties closes. The row,
 * property and text fields are state shared between these callbacks, so one handler serves one
 * parse at a time. Each written row adds one to results.rowCount.
 */
package pelteno;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an Atom feed and writes each entry's properties as "full name|flag|v1|...|vn|" (values
 * escaped by ExtractWriter.escape), in
 * column order as parseEntries does (an Edm.Time "PT08H30M00S" as "1900-01-01 08:30:00.000").
 * Keeps the href of the next link.
 */
public class CatalogXmlHandler extends DefaultHandler {

    /**
     * Stays null if the feed has no link with rel="next"; a later next link overwrites an earlier
     * one.
     */
    public String nextLink;

    LoadResult results;
    SourceTable table;
    boolean isAddition;
    /**
     * Output column order; each name is looked up in the row map, and a missing one is written as
     * a single space.
     */
    LinkedList columnNames;
    ExtractWriter writer;
    /**
     * When set, each line gets the time of writing as an extra last field.
     */
    boolean timestamped;

    HashMap row;
    String property;
    StringBuilder text = new StringBuilder();

    /**
     * The stream argument is neither kept nor read here.
     */
    public CatalogXmlHandler(InputStream stream, LoadResult results, SourceTable table, boolean isAddition, LinkedList columnNames, ExtractWriter writer) {
        this.results = results;
        this.table = table;
        this.isAddition = isAddition;
        this.columnNames = columnNames;
        this.writer = writer;
        this.timestamped = Util.isTimestamped(table);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("link") && "next".equals(attributes.getValue("rel"))) {
            nextLink = attributes.getValue("href");
        } else if (qName.equals("m:properties")) {
            row = new HashMap();
        } else if (row != null && qName.startsWith("d:")) {
            property = qName.substring(2);
            // Reset so that text from the previous property does not run into this one.
            text.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // A parser may call characters several times for one element, so the text is appended
        // rather than assigned.
        if (property != null)
            text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Only the matching end tag stores the value, so an element nested inside a property does
        // not end it early.
        if (property != null && qName.equals("d:" + property)) {
            row.put(property, text.toString());
            property = null;
        } else if (qName.equals("m:properties")) {
            writeRow();
            row = null;
        }
    }

    void writeRow() {
        // The flag is "A" for an addition load, else "I". ODQ_CHANGEMODE "D" gives "D", or "I"
        // when ROCANCEL is "R", and "U" gives "U". Example: mode "d" with ROCANCEL "R" gives "I".
        String flag = isAddition ? "A" : "I";
        String mode = (String) row.get("ODQ_CHANGEMODE");
        if ("D".equalsIgnoreCase(mode))
            flag = "R".equalsIgnoreCase((String) row.get("ROCANCEL")) ? "I" : "D";
        else if ("U".equalsIgnoreCase(mode))
            flag = "U";

        List values = new ArrayList();
        values.add(flag);
        for (Object name : columnNames) {
            String v = (String) row.get(name);
            if (v == null)
                v = " ";
            else if (v.trim().length() == 19 && v.charAt(10) == 'T')
                v = v.replace("T", " ");
            else if (v.startsWith("PT") && v.trim().length() == 11) {
                SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss.SSS");
                time.setTimeZone(TimeZone.getTimeZone("GMT"));
                v = "1900-01-01 " + time.format(new Date(BaseExtractor.parseDuration(v.replace("PT", "")) * 1000));
            }
            // Escaping comes after the conversions, so a '|' or '\' in a value cannot split the
            // field.
            values.add(ExtractWriter.escape(v));
        }
        if (timestamped)
            values.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));

        // The line is the table's full name followed by the values, each field ended by '|'.
        writer.write(table.getFullName() + "|" + String.join("|", values) + "|");
        writer.endLine();
        results.rowCount++;
    }
}
