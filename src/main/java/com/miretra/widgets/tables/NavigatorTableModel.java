/*
 * Supplies the rows and columns for the navigator table, one row per object, mostly restructuring
 * units. The constructor adds only the index and action columns. Unless reversed is set, setRows
 * stores the rows backwards and the index column counts down, so each row still shows its 1-based
 * position in the list passed in. When truncated is set, the action column shows only the first
 * half of each text followed by a notice.
 */
package com.miretra.widgets.tables;

import com.miretra.foundation.restructuring.Unit;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.NullValue;

import java.util.ArrayList;
import java.util.List;

public class NavigatorTableModel extends BaseTableModel {

    /**
     * When true, rows are kept in the order given and indexed from the top; when false, they are
     * stored reversed.
     */
    private final boolean reversed;
    private final boolean navigable;
    /**
     * Read by the action column on each extractValue call, so a change appears only in cells drawn
     * afterwards.
     */
    private boolean truncated = false;


    public class IndexColumn extends ColumnSpec {

        public IndexColumn() {
            super.setName("#");
            super.setColumnClass(Integer.class);
            super.setPreferredWidth(30);
            super.setMaxWidth(50);
            super.setSorter(null);
        }

        @Override
        public Object extractValue(Object key) {
            // Filler rows of type NullValue show no index.
            if (key instanceof NullValue) return null;

            
            // When reversed, the index shown is the row's position as returned by rowIndexOf, counted from 1.
            if(reversed){
            	return NavigatorTableModel.this.rowIndexOf(key) + 1;
            }
            else{ // rows are stored in reverse order, so count down from the end
            	 // With 5 rows, rowIndexOf 0 shows 5 - 0 = 5 and rowIndexOf 4 shows 1.
            	 return NavigatorTableModel.this.getRowCount() - NavigatorTableModel.this.rowIndexOf(key);
            }
        }

    }


    public class ComplexColumn extends ColumnSpec {

        public ComplexColumn() {
            super.setName("Complex");
            super.setColumnClass(Float.class);
            super.setPreferredWidth(55);
            super.setMaxWidth(60);
            super.setSorter(null);
        }

        /**
         * The name gets a double-click hint only when the table is navigable and the unit has both
         * an item and a navigatable with a path; without an item the cell is empty.
         */
        @Override
        public Object extractValue(Object key) {
            if (key instanceof NullValue)
                return null;
            else if (navigable && key instanceof Unit
                    && ((Unit) key).getNavigatable() != null && ((Unit) key).getItem() != null && ((Unit) key).getNavigatable().hasPath())
                return ((Unit) key).getItem().getName() + " [Double-click to navigate]";
            else if (((Unit) key).getItem() != null)
                return ((Unit) key).getItem().getName();
            else
                return null;
        }
    }


    public class TangleColumn extends ColumnSpec {

        public TangleColumn() {
            super.setName("Tangle");
            super.setColumnClass(Float.class);
            super.setPreferredWidth(50);
            super.setMaxWidth(50);
            super.setSorter(null);
        }

        /**
         * Same rules as the Complex column, but it shows the item's label instead of its name.
         */
        @Override
        public Object extractValue(Object key) {
            if (key instanceof NullValue)
                return null;

            else if (navigable && key instanceof Unit && ((Unit) key).getNavigatable() != null && ((Unit) key).getItem() != null && ((Unit) key).getNavigatable().hasPath())
                return ((Unit) key).getItem().getLabel() + " [Double-click to navigate]";
            else if (((Unit) key).getItem() != null)
                return ((Unit) key).getItem().getLabel();
            else
                return null;

        }
    }

    public class ActionColumn extends ColumnSpec {

        
        private String evaluationNotice =  ".. Action list is disabled for evaluation licenses - we request and appreciate your understanding.";

        
        public ActionColumn() {
            super.setName("Action");
            super.setColumnClass(String.class);
            super.setPreferredWidth(250);
        }

        @Override
        public Object extractValue(Object key) {
            // NullValue rows show their own text.
            if (key instanceof NullValue)
                return ((NullValue)key).toString();

            else if (navigable && key instanceof Unit && ((Unit) key).getNavigatable() != null && ((Unit) key).getNavigatable().hasPath()) {
                String tmp = key.toString();

                if (truncated) {
                	// Keeps the first half rounded up: a 7-character text keeps 7 - 3 = 4
                	// characters before the notice.
                	int startIndex = tmp.length() - tmp.length()/2;
                	return tmp.substring(0,startIndex)+evaluationNotice;
                } else
                    return tmp.toString() + " (double-click to navigate)";
            }
            else {
                String tmp = key.toString();

                if (truncated) {
                	int startIndex = tmp.length() - tmp.length()/2;
                	return tmp.substring(0,startIndex)+evaluationNotice;

                } else
                    return tmp.toString();

            }
        }
    }


    public NavigatorTableModel() {
        // Not reversed and not navigable.
        this(false, false, true);
    }


    public NavigatorTableModel(boolean reverse, boolean navigable, boolean randomAccess) {

        super(false);

        // Index comes first, then action; the columns only read reversed and navigable when
        // extracting values, so setting those fields afterwards is still in time.
        addColumn(new IndexColumn());
        addColumn(new ActionColumn());

        this.reversed = reverse;
        this.navigable = navigable;
    }


    @Override
	public void setRows(List rows) {
    	// Inserting each row at index 0 reverses the list: a, b, c is stored as c, b, a, and
    	// IndexColumn then shows 1 for a and 3 for c.
    	if(!reversed){ // store the rows in reverse order
    		ArrayList addUnits = new ArrayList();
    		for (int i = 0; i < rows.size(); i++) {  
    			addUnits.add(0,rows.get(i));
    		}
    		super.setRows(addUnits);
    	}
    	else
    		super.setRows(rows);
    }


    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public boolean isTruncated() {
        return truncated;
    }


    /**
     * Returns null for rows that are not units, such as NullValue rows.
     */
    public Unit getUnitAt(int row) {
        if (getRowObject(row) instanceof Unit) {
            return (Unit) getRowObject(row);
        } else
            return null;
    }

    /**
     * Rows can never be moved.
     */
    public boolean canMoveRow(int src, int dst) {
        return false;
    }


}
