/*
 * Scrolls a table inside a viewport until a given cell is visible. If the table has no viewport
 * parent, it logs a message instead.
 */
package com.miretra.widgets.renderers;

import com.miretra.logging.HeadwayLogger;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.JViewport;

/**
 * Useful methods for scrolling JTable views
 */
public class TableScroller {

    public static void scrollToRow(JTable t, int row) {
        scrollToCell(t, row, 0);
    }

    public static void scrollToCell(JTable t, int row, int col) {

        if (t.getParent() instanceof JViewport) {

            JViewport vp = (JViewport) t.getParent();

            Rectangle rect = t.getCellRect(row, col, true);

            Point pt = vp.getViewPosition();
            // The cell rectangle is in table coordinates; subtracting the view position gives
            // viewport coordinates. For example, cell y 340 with view y 300 becomes 40.
            rect.setLocation(rect.x - pt.x, rect.y - pt.y);

            vp.scrollRectToVisible(rect);
        }

        else
            HeadwayLogger.info("Can't scrollToVisible because table parent is not a JViewport");
    }

}
