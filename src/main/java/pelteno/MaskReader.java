/*
 * Looks up a table's masking settings by its full name, reading mask.json afresh on each call.
 */
package pelteno;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

/**
 * Reads a table's entry of mask.json in the CDC installation folder.
 */
public class MaskReader {

    File file;

    public MaskReader(String path) {
        file = new File(path, "mask.json");
    }

    @SneakyThrows
    public Map read(String fullName) {
        // Gives null when the file is absent, when its JSON fails to parse and when the table has
        // no entry.
        if (!file.exists())
            return null;
        HashMap masks = JsonUtil.parseMap(FileUtils.readFileToString(file, "UTF-8"));
        return masks == null ? null : (Map) masks.get(fullName);
    }
}
