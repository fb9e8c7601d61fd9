package com.miretra.widgets.renderers;

import com.miretra.widgets.TextProvider;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Provides a visual representation, using an <code>Icon</code>, of
 * the cell objects value. If the object is <code>Boolean.TRUE</code>, the selected icon
 * is used, otherwise the unselected icon is used. This renders supports the<code>TextProvider</code> interface, 
 * and returns the contents of a label as its text.
 */
public class IconBooleanRenderer extends DefaultTableCellRenderer implements TextProvider {

    protected final Icon selectedIcon;
    protected final Icon unselectedIcon;
    
    public IconBooleanRenderer(Icon selected, Icon unselected) {
        this.selectedIcon = selected;
        this.unselectedIcon = unselected;
        // Icon only. The text is cleared so no value string is shown.
        setHorizontalAlignment(JLabel.CENTER);
        // clear out any text
        setText(null);
    }
    
    public void setValue(Object value) {
        // Only Boolean.TRUE picks the selected icon. Null, FALSE and non-Boolean values all get
        // the unselected one.
        if(value != null && value instanceof Boolean && ((Boolean)value).booleanValue()) {
            setIcon(selectedIcon);
        } else {
            setIcon(unselectedIcon);
        }
    }
    
   /*
    * TextProvider Methods 
    */
    public void configureLabel(JLabel renderer, Object value, boolean isSelected) {
        // no extra decoration for this text provider
    }

    /**
     * The text comes from this label, not from value. setValue here never sets text.
     */
    public String getLabelText(Object value) {
        if(value != null) return getText();
        else return null;
    }

}
