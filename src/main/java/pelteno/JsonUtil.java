/*
 * Jackson helpers used by the config, history, stats and mask readers, all through one static
 * ObjectMapper. parseList and parseMap return null on any parse failure instead of throwing, while
 * toJson and parse pass the exception on unchecked.
 */
package pelteno;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

public class JsonUtil {

    /**
     * One mapper is shared; Jackson's ObjectMapper may be used from several threads once
     * configured.
     */
    static ObjectMapper mapper = new ObjectMapper();

    @SneakyThrows
    public static String toJson(Object o) {
        return mapper.writeValueAsString(o);
    }

    /** Objects are read as HashMap */
    @SneakyThrows
    public static Object parse(String s) {
        return mapper.readValue(s, Object.class);
    }

    public static List parseList(String s) {
        try {
            return mapper.readValue(s, List.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static HashMap parseMap(String s) {
        try {
            return mapper.readValue(s, HashMap.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static HashMap asMap(Object o) {
        // A HashMap is returned as it is; any other Map is copied into a new HashMap.
        return o instanceof HashMap ? (HashMap) o : new HashMap((Map) o);
    }
}
