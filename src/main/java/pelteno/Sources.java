/*
 * Builds extractors for configured connection ids and splits whitespace-separated setting lists.
 */
package pelteno;

import java.util.HashMap;
import java.util.Map;

public class Sources {

    /** A new extractor on the ingest config's connection id */
    public static SapODataExtractor get(String id) {
        SapODataExtractor extractor = new SapODataExtractor();
        Map props = Services.getIngestConfig().getEntry(Config.CONNECTIONS, id);
        // Without a connection entry, the extractor keeps its default properties. The entry is
        // copied, so edits to extractor.properties leave the config map unchanged.
        if (props != null)
            extractor.properties = new HashMap(props);
        return extractor;
    }

    public static String[] splitList(String s) {
        if (s == null || s.trim().isEmpty())
            return new String[0];
        // For example, "  a  b " gives [a, b]. Null or blank input gives an empty array.
        return s.trim().split("\\s+");
    }
}
