/*
 * Shows a build's layering violations in a sortable table, one row per IViolation, with a line
 * above giving their count. refresh pulls the violations for a layer from BuildDataFactory and
 * hands the list to the shared table model as its rows. Every column is a ViolationColumn whose
 * extractValue passes the whole violation through. The one cell renderer therefore receives the
 * IViolation and asks the column's renderCell which field to print, while extractKey builds the
 * key each column sorts by. New violations are drawn in a highlight colour in every column.
 */
package com.miretra.assemblies.plugin.viewer;

import com.miretra.assemblies.plugin.BuildDataFactory;
import com.miretra.foundation.layering.runtime.api.IViolation;
import com.miretra.widgets.graphview.Palette;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.SortableTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

public class ViolationsPanel extends JPanel {
    
    /**
     * Public and mutable. ViolationColumn compares its own name against these two values to decide
     * whether it shows the from or the to side, so they must match the names the columns were
     * built with.
     */
    public static String fromLabel = "From";
    public static String toLabel = "To";

    private final JPanel contentPanel;    
    private final JLabel countLabel;     
    /**
     * Created with the field, so it already exists when the constructor calls addColumns.
     */
    protected final BaseTableModel model = new BaseTableModel(true);
    private final SortableTable table;

    public ViolationsPanel() {
        // One row and a single child, so the content panel fills the whole of this panel.
        super(new GridLayout(1, 0));

        addColumns();
        
        table = new SortableTable(true);
        table.setModel(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        contentPanel = new JPanel(new BorderLayout());
        countLabel = new JLabel("");
        contentPanel.add(countLabel, BorderLayout.NORTH);
                
        JScrollPane sp = new JScrollPane(table);
        contentPanel.add(sp, BorderLayout.CENTER);
        
        add(contentPanel);
        
        // Gives the empty area below the last row the same colour as the table.
        sp.getViewport().setBackground(table.getBackground());
        setBackground(table.getBackground());
    }
    
    /**
     * The order of the calls fixes the indexes: 0 Diagram, 1 From, 2 Weight, 3 To, 4 Is new.
     * Because this method is protected and called from the constructor, an override runs before
     * any subclass field is initialised.
     */
    protected void addColumns() {
        model.addColumn(new DiagramColumn());
        model.addColumn(new ViolationColumn(fromLabel));
        model.addColumn(new WeightColumn());
        model.addColumn(new ViolationColumn(toLabel));
        model.addColumn(new IsNewColumn());
        
        // Index 4 is the Is new column, so the table starts sorted on that column.
        model.sortByColumn(true, 4);
    }
    
    /**
     * Replaces all rows with the layer's violations. A null list leaves the count line empty.
     */
    public void refresh(String layer){
        List violations = BuildDataFactory.getInstance(layer).getBuildViolations();
        model.setRows(violations);
        
        countLabel.setText(buildSummary(violations));
         
        revalidate();
        repaint();
    }

    /**
     * For 12 violations the label reads Number of violations: 12. The html wrapper is how a JLabel
     * accepts markup.
     */
    private String buildSummary(List violations) {
        StringBuffer sb = new StringBuffer();
        
        if (violations != null) {
            sb.append("<html>Number of violations: ");
            sb.append(violations.size());
            sb.append("</html>");
        }
        
        return sb.toString();
    }
    
    /**
     * Column that gives whether violation is new or not.
     */
    public class IsNewColumn extends ViolationColumn {

        public IsNewColumn() {
            super("Is new");
            setPreferredWidth(50);
            getSorter().setAscending(false);
        }

        /**
         * @see com.miretra.assemblies.plugin.viewer.ViolationsPanel.ViolationColumn#renderCell(javax.swing.JLabel, com.miretra.foundation.layering.runtime.api.IViolation)
         */
        @Override
        protected void renderCell(JLabel label, IViolation v) {
            if (v.isNew()) {
                label.setText("Yes");
            }
            else {
                label.setText("");
            }
        }
        
        /**
         * This is the way how we sort the column
         * 
         * @see com.miretra.widgets.renderers.ColumnSpec#extractKey(java.lang.Object)
         */
        @Override
        public Comparable extractKey(Object obj) {
            if (obj instanceof IViolation) {
                IViolation v = (IViolation)obj;
                // The key is one string: the boolean becomes false or true, followed by from, to
                // and weight. Sorted as text, false rows therefore come before true rows when
                // ascending, and within each group rows order by from, then to, then weight.
                return v.isNew() + v.getFrom() + v.getTo() + v.getWeight(); 
            }
            return null;
        }
    }
    
    /**
     * Column describing diagram containing results.
     */
    public class DiagramColumn extends ViolationColumn {
        
        public DiagramColumn() {
            super("Diagram");
            setPreferredWidth(200);
        }

        /**
         * @see com.miretra.assemblies.plugin.viewer.ViolationsPanel.ViolationColumn#renderCell(javax.swing.JLabel, com.miretra.foundation.layering.runtime.api.IViolation)
         */
        @Override
        protected void renderCell(JLabel label, IViolation v) {
            label.setText(v.getDiagram());
        }

        /**
         * This is the way how we sort the column
         * 
         * @see com.miretra.widgets.renderers.ColumnSpec#extractKey(java.lang.Object)
         */
        @Override
        public Comparable extractKey(Object obj) {
            if (obj instanceof IViolation) {
                IViolation v = (IViolation)obj;
                // Rows of the same diagram sort together, then by from, to and weight, all
                // compared as one string.
                return v.getDiagram() + v.getFrom() + v.getTo() + v.getWeight(); 
            }
            return null;
        }
    }

    public class WeightColumn extends ViolationColumn {
        
        public WeightColumn() {
            super("Weight");
            setPreferredWidth(50);
        }

        /**
         * @see com.miretra.assemblies.plugin.viewer.ViolationsPanel.ViolationColumn#renderCell(javax.swing.JLabel, com.miretra.foundation.layering.runtime.api.IViolation)
         */
        @Override
        protected void renderCell(JLabel label, IViolation v) {
            label.setText(v.getWeight() + "");
         }
        
        /**
         * This is the way how we sort the column
         * 
         * @see com.miretra.widgets.renderers.ColumnSpec#extractKey(java.lang.Object)
         */
        @Override
        public Comparable extractKey(Object obj) {
            if (obj instanceof IViolation) {
                // Returns the weight value itself rather than text, so this column sorts by its
                // value.
                return ((IViolation)obj).getWeight();
            }
            return null;
        }
    }
    
    /**
     * This column represents either 'from' or 'to' part of a violation
     */
    public class ViolationColumn extends ColumnSpec {
        
        /**
         * The name also selects behaviour: fromLabel or toLabel makes the column show that side of
         * the violation. Subclasses lower the width after super returns.
         */
        public ViolationColumn(String name) {
            setName(name);

            setPreferredWidth(600);
            
            setCellRenderer(new ViolationCellRenderer());            
        }

        /**
         * We use the IViolation object as the value, from which we are able to
         * extract either from (which is shown in case of fromLabel) or to
         * (which is shown in case of toLabel).
         */
        @Override
        public Object extractValue(Object obj) {
            // Passing the whole violation through is what lets the shared renderer print a
            // different field per column. Any other row object gives null.
            if(obj instanceof IViolation) {
                return obj;
            }
            
            return null;
        }

        /**
         * Plain text of the value
         */
        @Override
        public String extractText(Object o) {
            return o.toString();
        }
        
        /**
         * This is the way how we sort the column
         * 
         * @see com.miretra.widgets.renderers.ColumnSpec#extractKey(java.lang.Object)
         */
        @Override
        public Comparable extractKey(Object obj) {
            if (obj instanceof IViolation) {
                IViolation v = (IViolation)obj;
                // Sorting on From breaks ties on the to side next, and sorting on To breaks ties
                // on the from side. Any other column name gives a null key.
                if (getName().equals(fromLabel)) {
                    return v.getFrom() + v.getTo() + v.getWeight();
                }
                
                if (getName().equals(toLabel)) {
                    return v.getTo() + v.getFrom() + v.getWeight();
                }                
            }
            return null;
        }               
        
        /**
         * Renders the cell for given violation
         */
        protected void renderCell(JLabel label, IViolation v) {
            // A name that matches neither label leaves the text the base renderer already set from
            // the value's toString.
            if (getName().equals(fromLabel)) {
                label.setText(v.getFrom());
            }
            
            if (getName().equals(toLabel)) {
                label.setText(v.getTo());
            }                
        }
        
        /**
         * Table cell renderer for the violations table
         */
        private class ViolationCellRenderer extends DefaultTableCellRenderer {

            /**
             * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
             */
            @Override
            public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int rowIndex,
                int vColIndex) {
                
                // The base call applies the table's selection colours and sets the text from
                // value.toString, before the column replaces that text.
                JLabel cell = (JLabel) super.getTableCellRendererComponent(
                    table, 
                    value, 
                    isSelected, 
                    hasFocus, 
                    rowIndex, 
                    vColIndex);
                
                if (value instanceof IViolation) {
                    IViolation v = (IViolation)value;

                    renderCell(cell, v);
                    
                    //new violations are highlighted
                    if (v.isNew()) {
                        // Selected rows use white text whether or not they are new, so the text
                        // stays readable on the selection background.
                        cell.setForeground(isSelected ? Color.WHITE : Palette.purpleColors[0]);    
                    }
                    else {
                        cell.setForeground(isSelected ? Color.WHITE : Color.BLACK);
                    }
                    
                }
                else {
                    // Cells whose value is not a violation, including null, are shown as plain
                    // text in the ordinary colours.
                    cell.setText(value != null ? value.toString() : null);
                    cell.setForeground(isSelected ? Color.WHITE : Color.BLACK);
                }
                
                return cell;
            }            
        }
    }
    
}
