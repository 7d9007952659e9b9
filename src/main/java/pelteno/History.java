package pelteno;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

/**
 * Daily counters (extracted, loaded, compared, errors), one file a day.
 */
public class History {

    File folder;

    public History(File folder) {
        this.folder = folder;
    }

    /** That day's counters, empty for a day without any */
    @SneakyThrows
    public synchronized HashMap loadDay(String day) {
        File f = new File(folder, day + ".json");
        HashMap data = f.exists() ? JsonUtil.parseMap(FileUtils.readFileToString(f, "UTF-8")) : null;
        return data == null ? new HashMap() : data;
    }

    /** Adds n to today's counter name */
    @SneakyThrows
    public synchronized void add(String name, long n) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        HashMap data = loadDay(day);
        Number old = (Number) data.get(name);
        data.put(name, (old == null ? 0 : old.longValue()) + n);
        FileUtils.writeStringToFile(new File(folder, day + ".json"), JsonUtil.toJson(data), "UTF-8");
    }
}
