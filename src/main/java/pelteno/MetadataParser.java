/*
 * Parses an OData V2 $metadata XML document once, at construction, into three maps keyed by entity
 * type name: property attributes, key names and entity set name. populate then matches a
 * SourceTable's entity set against these maps to fill in its keys. The namespace-aware lookups
 * with "*" match elements in any schema namespace.
 */
package pelteno;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an OData V2 $metadata document.
 */
public class MetadataParser {

    /** Entity type -> property name -> {"Type","Max Length"}, in document order */
    public HashMap entityProperties = new HashMap();

    /** Entity type -> entity set name */
    public HashMap entitySets = new HashMap();

    /** Entity type -> key property names */
    public HashMap entityKeys = new HashMap();

    @SneakyThrows
    public MetadataParser(InputStream in) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // getElementsByTagNameNS matches by local name only when the parser is namespace aware.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(in);
        // The stream is closed here once parsed.
        in.close();

        NodeList types = doc.getElementsByTagNameNS("*", "EntityType");
        for (int i = 0; i < types.getLength(); i++) {
            Element type = (Element) types.item(i);
            String name = type.getAttribute("Name");
            LinkedHashMap props = new LinkedHashMap();
            // Searches every descendant of the entity type, in document order.
            NodeList nl = type.getElementsByTagNameNS("*", "Property");
            for (int j = 0; j < nl.getLength(); j++) {
                Element p = (Element) nl.item(j);
                HashMap attrs = new HashMap();
                attrs.put("Type", p.getAttribute("Type"));
                if (p.hasAttribute("MaxLength"))
                    attrs.put("Max Length", p.getAttribute("MaxLength"));
                // LinkedHashMap keeps document order; a repeated property name keeps its first
                // position but takes the last attributes.
                props.put(p.getAttribute("Name"), attrs);
            }
            entityProperties.put(name, props);
            List keys = new ArrayList();
            nl = type.getElementsByTagNameNS("*", "PropertyRef");
            for (int j = 0; j < nl.getLength(); j++)
                keys.add(((Element) nl.item(j)).getAttribute("Name"));
            // Types are keyed by their Name alone, so a type with the same name in another schema
            // replaces the earlier one.
            entityKeys.put(name, keys);
        }

        NodeList sets = doc.getElementsByTagNameNS("*", "EntitySet");
        for (int i = 0; i < sets.getLength(); i++) {
            Element set = (Element) sets.item(i);
            String type = set.getAttribute("EntityType");
            // The namespace is stripped, e.g. "NS.Order" becomes "Order" to match the Name used
            // above; if several sets share a type, the last one read wins.
            entitySets.put(type.substring(type.lastIndexOf('.') + 1), set.getAttribute("Name"));
        }
    }

    /** Sets the table's keys */
    public void populate(SourceTable table) {
        // If no set matches, table.keys is left unchanged; when several types share the set name,
        // HashMap iteration order decides which keys remain.
        for (Object type : entitySets.keySet()) {
            if (table.entitySet.equals(entitySets.get(type)))
                table.keys = (List) entityKeys.get(type);
        }
    }
}
