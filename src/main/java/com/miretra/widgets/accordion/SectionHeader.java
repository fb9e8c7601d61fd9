package com.miretra.widgets.accordion;

import java.awt.Color;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * The clickable title bar of one accordion section. It shows the section name, or the name with a
 * status message, and clears that message when the panel fires "CLEAR_PLEAT_MESSAGE" (unless the
 * header is sticky).
 */
public class SectionHeader extends JLabel implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    /** Background of the selected header, also used for the panel's outline. */
    public static final Color HEADER_COLOR = new Color(0xC8, 0xD8, 0xEC);

    private final String sectionName;

    /** A closable section may be collapsed again when another is opened. */
    private final boolean closable;

    /** A sticky header keeps its status message when the panel clears messages. */
    private boolean sticky;

    private boolean scrollable;

    public SectionHeader(String sectionName, boolean closable) {
        super(sectionName);
        this.sectionName = sectionName;
        this.closable = closable;
        setOpaque(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, getPreferredSize().height));
        setAlignmentX(CENTER_ALIGNMENT);
    }

    public String getSectionName() {
        return sectionName;
    }

    public boolean isCollapsible() {
        return closable;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public void setBordered(boolean bordered) {
        setBorder(bordered
            ? BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, HEADER_COLOR.darker()),
                BorderFactory.createEmptyBorder(3, 6, 2, 6))
            : BorderFactory.createEmptyBorder(3, 6, 3, 6));
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * Shows the plain section name again.
     */
    public void reset() {
        setText(sectionName);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if ("CLEAR_PLEAT_MESSAGE".equals(evt.getPropertyName()) && !sticky) {
            reset();
        }
    }
}
