/*
 * Holds a source table's catalog, entity set, column list, key list and mask. The constructor
 * splits a full name such as CATALOG.EntitySet at its first dot.
 */
package pelteno;

import java.util.ArrayList;
import java.util.List;

/**
 * A source table named "CATALOG.EntitySet".
 */
public class SourceTable {

    public String catalog;

    public String entitySet;

    public List columns = new ArrayList();

    public List keys = new ArrayList();

    public String mask;

    public SourceTable(String fullName) {
        // fullName must contain a dot. For example, "Z.A.B" gives catalog "Z" and entity set
        // "A.B".
        int dot = fullName.indexOf('.');
        catalog = fullName.substring(0, dot);
        entitySet = fullName.substring(dot + 1);
    }

    public String getFullName() {
        return catalog + "." + entitySet;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }
}
