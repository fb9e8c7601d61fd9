/*
 * Paints each table cell as a solid swatch of its Color value, optionally framed by a matte border
 * in the table's selection or background colour, and shows the RGB components as a tooltip. The
 * same label serves every cell, so each call resets its background, border and tooltip.
 */
package com.miretra.widgets.renderers;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class ColorCellRenderer extends JLabel implements TableCellRenderer {

    Border plainBorder = null;

    Border selectedBorder = null;

    boolean bordered = true;

    public ColorCellRenderer(boolean bordered) {
        this.bordered = bordered;

        setOpaque(true); //MUST do this for background to show up.
    }


    public Component getTableCellRendererComponent(JTable table, Object color,
        boolean isSelected, boolean hasFocus, int row, int column) {

        // Expects a non-null Color: any other value fails the cast, and null fails when the
        // tooltip is built.
        Color newColor = (Color) color;
        setBackground(newColor);

        if (bordered) {
            if (isSelected) {
                // Built on the first selected cell and then reused, so it keeps the selection
                // colour the table had at that moment.
                if (selectedBorder == null) {
                    selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getSelectionBackground());
                }
                setBorder(selectedBorder);
            } else {
                if (plainBorder == null) {
                    plainBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getBackground());
                }
                setBorder(plainBorder);
            }
        }

        setToolTipText("RGB value: " + newColor.getRed() + ", "
            + newColor.getGreen() + ", " + newColor.getBlue());
        return this;
    }
}
