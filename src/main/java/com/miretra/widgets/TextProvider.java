package com.miretra.widgets;

import javax.swing.JLabel;

/**
 * Supplies the text, and any icon or colours, with which a value is shown in a label: a tree,
 * table or list cell drawn by {@link TextProviderRenderer}.
 */
public interface TextProvider {

    /**
     * Sets the label's text, icon and colours for the value.
     */
    public void configureLabel(JLabel label, Object value, boolean selected);

    /**
     * @return the plain text shown for the value, or null.
     */
    public String getLabelText(Object value);
}
