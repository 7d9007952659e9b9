/*
 * Settings file with three levels of maps, section, entry and key, whose values are strings. It is
 * loaded at construction and written back only by save, so changes made with setValue are lost
 * unless save follows. Every accessor is synchronized on the instance.
 */
package pelteno;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

/**
 * A JSON file of section -> entry -> key -> value, all values strings.
 */
public class Config {

    public static final String OPTIONS = "options";
    /**
     * GENERAL is the empty entry name, so general options live under options -> "".
     */
    public static final String GENERAL = "";
    public static final String CONNECTIONS = "connections";
    public static final String SOURCE = "0";
    public static final String TARGET = "target";
    public static final String TABLES = "tables";
    public static final String INSTANCE_NAME = "instance_name";
    public static final String SERVICE_ID = "service_id";
    public static final String GROUP = OPTIONS;
    public static final String SECTION = GENERAL;

    String file;

    HashMap sections = new HashMap();

    public Config(String file) {
        this.file = file;
        reload();
    }

    public static Config getInstance() {
        return Services.getConfig();
    }

    @SneakyThrows
    public synchronized void reload() {
        File f = new File(file);
        // A missing file leaves sections unchanged, which is an empty map on first load; JSON that
        // fails to parse makes parseMap return null, which is then replaced by an empty map.
        if (f.exists())
            sections = JsonUtil.parseMap(FileUtils.readFileToString(f, "UTF-8"));
        if (sections == null)
            sections = new HashMap();
    }

    public synchronized Map getSection(String section) {
        // Returns the stored map itself rather than a copy, so changes made through it are written
        // by the next save.
        return (Map) sections.get(section);
    }

    public synchronized Map getEntry(String section, String entry) {
        Map s = getSection(section);
        return s == null ? null : (Map) s.get(entry);
    }

    public synchronized String getValue(String section, String entry, String key, String defaultValue) {
        Map e = getEntry(section, entry);
        Object v = e == null ? null : e.get(key);
        // A key holding null and a key that is absent both give defaultValue.
        return v == null ? defaultValue : (String) v;
    }

    public synchronized void setValue(String section, String entry, String key, String value) {
        // Missing section and entry maps are created on demand.
        Map s = (Map) sections.computeIfAbsent(section, k -> new HashMap());
        ((Map) s.computeIfAbsent(entry, k -> new HashMap())).put(key, value);
    }

    @SneakyThrows
    public synchronized void save() {
        // Rewrites the whole file from the in-memory maps.
        FileUtils.writeStringToFile(new File(file), JsonUtil.toJson(sections), "UTF-8");
    }
}
