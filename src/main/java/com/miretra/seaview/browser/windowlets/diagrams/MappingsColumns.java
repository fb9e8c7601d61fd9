/*
 * Lists each model of a MutableRuntime as one table row and renders it in two columns, a name
 * column and a violation-count column. setRuntime copies the runtime's models into a list that
 * replaces all rows, and getDiagramAt reads a row back as a LayeringRuntime. ViolationsColumn
 * extends NameColumn and overrides only its icon, alignment and text hooks, so
 * NameColumn.configureLabel drives the rendering of both columns.
 */
package com.miretra.seaview.browser.windowlets.diagrams;

import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.util.FlagUtils;
import com.miretra.widgets.TextProvider;
import com.miretra.widgets.TextProviderRenderer;

import com.miretra.widgets.icons.Palette;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.NullValue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class MappingsColumns extends BaseTableModel {
  
  private final Palette iconSource;
  
  public MappingsColumns(Palette icons) {
    super(false);
    
    iconSource = icons;
    
    // Columns are added in this order, so column 0 is the name and column 1 is the violation
    // count.
    addColumn(new NameColumn());
    addColumn(new ViolationsColumn());
    
  }
  
  /**
   * A null runtime or one with no models gives an empty list, which still replaces every existing
   * row.
   */
  public void setRuntime(MutableRuntime runtime) {
    
    List diagrams = new ArrayList();
    if (runtime!=null && runtime.getModelCount()>0) {
      for (int i=0; i<runtime.getModelCount(); i++) {
        diagrams.add(runtime.getModel(i));
      }
    }
    
    setRows(diagrams);
    
  }

  /**
   * A lone NullValue row is treated as an empty table and gives null; any other row object is cast
   * to LayeringRuntime.
   */
  public LayeringRuntime getDiagramAt(int row) {
    if (getRowCount()==1 && getRowObject(0) instanceof NullValue) {
      return null;
    }else {  
      return (LayeringRuntime) getRowObject(row);
    }
  }

  /**
   * configureLabel is inherited, so this column gets the same foreground colouring as the name
   * column. Its renderer is given this column, so the overridden getLabelText supplies its text.
   */
  public class ViolationsColumn extends NameColumn {
    
    ViolationsColumn() {
      super();
      setName("#Violations");
      setMaxWidth(80);
      setToolTip("Number of weighted violations (number of unique violations)");
      setCellRenderer(new TextProviderRenderer(this));
    }
    
    @Override
    protected void setDiagramIcon(JLabel label, LayeringRuntime diagram) {
      label.setIcon(null);
    }
    
    @Override
    protected void alignLabel(JLabel label) {
      label.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    /**
     * A diagram with 5 violations and a total edge count of 3 shows "5 (3)". An exception from
     * either count gives null text, which leaves the cell blank.
     */
    @Override
    public String getLabelText(Object value) {
      if (value instanceof LayeringRuntime) {
        LayeringRuntime diagram = (LayeringRuntime) value;
        try {
          return new Integer(diagram.countViolations()) + " (" + diagram.getTotalEdgeCount() + ")";
        }
        catch (Exception e) {
          return null;
        }
      }
      else {
        return null;
      }
    }
    
  }

  /**
   * extractValue returns the row object itself, so the renderer receives the whole
   * LayeringRuntime.
   */
  public class NameColumn extends ColumnSpec implements TextProvider {

    NameColumn() {
      super();
      setName("Name");
      setPreferredWidth(200);
      setToolTip("Diagram name");
      setCellRenderer(new TextProviderRenderer(this));
    }
    
    @Override
    public Object extractValue(Object from) {
      return from;
    }
    
    protected void setDiagramIcon(JLabel label, LayeringRuntime diagram) {
      if(diagram.isLocked()) {
        label.setIcon(MappingsColumns.this.iconSource.getIcon("lock_co.gif"));
      }else {
        label.setIcon(MappingsColumns.this.iconSource.getIcon("diagram.gif"));  
      }
    }
    
    protected void alignLabel(JLabel label) {
      label.setHorizontalAlignment(SwingConstants.LEFT);
    }

    
    /**
     * Sets the icon and alignment through the overridable hooks, then picks a foreground, then
     * sets the text through getLabelText, which is dispatched to the subclass. Values that are not
     * diagrams get no icon, and their foreground is left as it was.
     */
    public void configureLabel(JLabel label, Object value, boolean selected) {
      if (value instanceof LayeringRuntime) {
        LayeringRuntime diagram = (LayeringRuntime) value;
        setDiagramIcon(label, diagram);
        alignLabel(label);
        
        // highlight diagrams having a dependency whose extracted flag code is 1 or 3
        boolean unmapped = false;
        List deps = diagram.getOverrides();
        // The scan stops at the first matching dependency, since one is enough to highlight the
        // row.
        for (int i=0; i<deps.size(); i++) {
          CellDependency dep = (CellDependency)deps.get(i);
          int code = FlagUtils.classify(dep.getFlags(), 16777216, 67108864);
          if (code==1 || code==3) {
            unmapped = true;
            break;
          }
        }
        
        // Selected rows are white whatever their flags. Unselected rows are purple when flagged
        // and black otherwise.
        if (selected) {
          label.setForeground(Color.WHITE);
        }
        else {
          if (unmapped) {
            label.setForeground(com.miretra.widgets.graphview.Palette.purpleColors[0]);
          }
          else {
            label.setForeground(Color.BLACK);
          }
        }
        
      }
      else {
        if (value!=null) {
          label.setIcon(null);
        }
        else {
          label.setIcon(null);
        }
      }
      
      label.setText(getLabelText(value));
    }
    
    @Override
    public String extractText(Object value) {
      return getLabelText(value);
    }
    
    /**
     * A diagram named "Core" with unsaved edits shows "Core*". Other values use toString, and null
     * stays null.
     */
    public String getLabelText(Object value) {
      if (value instanceof LayeringRuntime) {
        LayeringRuntime diagram = (LayeringRuntime) value;
        String desc = diagram.getName();
        if (diagram.isEdited()) {
          desc += "*";
        }
        return desc;
      }
      else {
        return value!=null ? value.toString() : null;
      }
    }
    
  }

}
