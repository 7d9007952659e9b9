/*
 * Row counter that CatalogXmlHandler raises by one per written line.
 */
package pelteno;

public class LoadResult {

    public long rowCount;
}
