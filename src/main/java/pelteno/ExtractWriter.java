package pelteno;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Writes extracted rows, one line each: fields ended by '|', with '\' and '|' in a value escaped
 * by a '\'.
 */
public class ExtractWriter {

    Writer out;

    public ExtractWriter(Writer out) {
        this.out = out;
    }

    @SneakyThrows
    public void write(String s) {
        out.write(s);
    }

    @SneakyThrows
    public void endLine() {
        out.write("\n");
    }

    @SneakyThrows
    public void close() {
        out.close();
    }

    public static String escape(String value) {
        return value.replace("\\", "\\\\").replace("|", "\\|");
    }

    /** A line's fields, unescaped, as line.split("\\|", -1) gives them for values without '\' or '|' */
    public static String[] split(String line) {
        List<String> fields = new ArrayList();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                field.append(line.charAt(++i));
            } else if (c == '|') {
                fields.add(field.toString());
                field.setLength(0);
            } else
                field.append(c);
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }
}
