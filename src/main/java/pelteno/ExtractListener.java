/*
 * Callbacks an extractor receives for events and records; BaseExtractor implements it.
 */
package pelteno;

public interface ExtractListener {

    void onEvent(String event, String name, String time);

    void onRecord(String event, String name, String s1, String s2, String value);
}
