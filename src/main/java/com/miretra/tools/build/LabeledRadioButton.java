/*
 * A radio button whose HTML text puts a bold label above a smaller description, aligned to the
 * top, and which always reports that it lacks focus.
 */
package com.miretra.tools.build;

import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class LabeledRadioButton extends JRadioButton {
    public LabeledRadioButton(String label, String description, boolean selected) {
        super("<html>" + "<b>" + label + "</b>" + "<br>" + "<font size='3'>"
                + description, selected);
        this.setVerticalTextPosition(SwingConstants.TOP);
    }

    @Override
    public boolean hasFocus() {
        return false;
    }
}
