/*
 * Loads a table's definition from the catalog of the source connection.
 */
package pelteno;

public class TableLoader {

    public static SourceTable load(String table) {
        return Run.loadTable(Sources.get(Config.SOURCE).getCatalog(), table);
    }
}
