/*
 * Represents a set of grid cells as a list of row–column entries, built either from one pair or as
 * the cross product of row and column collections. The cross-product form is sorted by row index
 * and then column index, so entry 0 is the top-left cell. The single-cell form stays marked
 * unsorted. Equality and hashing depend on the entry list in its order plus the sorted flag.
 */
package app.grid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import app.cursor.ArraySorter2;

public class CellSet {
    private ArrayList cells;
    private boolean sorted;

    CellSet(Row row, Column column) {
        this.cells = new ArrayList();
        this.cells.add(new CellSet.CellEntry(row, column));
        this.sorted = false;
    }

    /**
     * Columns form the outer loop, so rows {r0, r1} and columns {c0, c1} are first added as
     * (r0,c0),(r1,c0),(r0,c1),(r1,c1). The sort then yields (r0,c0),(r0,c1),(r1,c0),(r1,c1). Empty
     * input gives an empty list.
     */
    CellSet(Collection rows, Collection columns) {
        this.cells = new ArrayList();
        Iterator columnIt = columns.iterator();

        while(columnIt.hasNext()) {
            Column column = (Column)columnIt.next();
            Iterator rowIt = rows.iterator();

            while(rowIt.hasNext()) {
                Row row = (Row)rowIt.next();
                this.cells.add(new CellSet.CellEntry(row, column));
                if(Row.breakFlag) {
                    return;
                }
            }
        }

        Collections.sort(this.cells);
        this.sorted = true;
    }

    /**
     * Read-only view over the live list, not a copy.
     */
    public Collection getCells() {
        return Collections.unmodifiableCollection(this.cells);
    }

    public boolean isSorted() {
        return this.sorted;
    }

    /**
     * Reads entry 0, so an empty set throws IndexOutOfBoundsException. For a sorted set this is
     * the lowest row index.
     */
    public Row getFirstRow() {
        return ((CellSet.CellEntry)this.cells.get(0)).row;
    }

    public Column getFirstColumn() {
        return ((CellSet.CellEntry)this.cells.get(0)).column;
    }

    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            CellSet cellSet = (CellSet)o;
            // Sets holding the same cells are not equal if their sorted flags differ or they list
            // the cells in another order.
            return this.sorted != cellSet.sorted?false:(this.cells != null?this.cells.equals(cellSet.cells):cellSet.cells == null);
        } else {
            return false;
        }
    }

    public int hashCode() {
        int result = this.cells != null?this.cells.hashCode():0;
        result = 31 * result + (this.sorted?1:0);
        return result;
    }

    public static final class CellEntry implements Comparable {
        final Row row;
        final Column column;

        private CellEntry(Row row, Column column) {
            this.row = row;
            this.column = column;
        }

        public Row getRow() {
            return this.row;
        }

        public Column getColumn() {
            return this.column;
        }

        /**
         * Row index decides first and column index breaks ties. Indices are read at comparison
         * time, so renumbering partitions later does not re-sort lists already built.
         */
        public int compareTo(Object o) {
            CellSet.CellEntry cell2 = (CellSet.CellEntry)o;
            int cmp = ArraySorter2.compare(this.row.getIndex(), cell2.row.getIndex());
            return cmp != 0?cmp:ArraySorter2.compare(this.column.getIndex(), cell2.column.getIndex());
        }

        public boolean equals(Object o) {
            if(this == o) {
                return true;
            } else if(o != null && this.getClass() == o.getClass()) {
                CellSet.CellEntry cellEntry = (CellSet.CellEntry)o;
                if(this.column != null?!this.column.equals(cellEntry.column):cellEntry.column != null) {
                    return false;
                }
                return this.row != null?this.row.equals(cellEntry.row):cellEntry.row == null;
            } else {
                return false;
            }
        }

        public int hashCode() {
            int result = this.row != null?this.row.hashCode():0;
            result = 31 * result + (this.column != null?this.column.hashCode():0);
            return result;
        }
    }
}
