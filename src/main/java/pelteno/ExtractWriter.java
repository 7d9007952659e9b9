package pelteno;

import java.io.Writer;

import lombok.SneakyThrows;

/**
 * Writes extracted rows, one line each.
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
}
