/*
 * Column data types; TYPE_CHAR is the only value, returned as an extractor's default type.
 */
package pelteno;

public enum DataType {
    TYPE_CHAR
}
