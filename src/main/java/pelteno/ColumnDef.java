/*
 * Column description used by the extractors: name, type name such as INT8 or DOUBLE, length, key
 * flag and JDBC type code.
 */
package pelteno;

public class ColumnDef {

    public String name;

    public String type;

    public int length;

    public int keyFlag;

    public int jdbcType;
}
