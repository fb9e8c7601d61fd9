/*
 * Wraps a table header's existing default renderer. Each header value passes through convertValue
 * and is drawn by the saved renderer. When the result is a JLabel, it is handed to decorateLabel.
 * Both hooks do nothing here, so subclasses supply any conversion or decoration.
 */
package com.miretra.widgets.renderers;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Simple TableCellRenderer that provides custom decoration to table 
 * headers. 
 */
public class HeaderCellRenderer implements TableCellRenderer {

	/**
	 * The actual renderer
	 */
	protected final TableCellRenderer delegateRenderer;

	public HeaderCellRenderer(JTableHeader th) {

		// Must be read before the next line replaces it; otherwise the delegate would be this
		// object and rendering would recurse forever.
		delegateRenderer = th.getDefaultRenderer();
		// attach as renderer
		th.setDefaultRenderer(this);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		Object newValue = convertValue(value, column);

		Component comp = delegateRenderer.getTableCellRendererComponent(table, newValue, isSelected, hasFocus, row, column);

		if (comp instanceof JLabel) {
			decorateLabel((JLabel) comp, newValue, column);
		}
		return comp;
	}

	/*
	 * Override convertValue and decorateLabel  
	 */
	protected Object convertValue(Object value, int col) {
		return value;
	}

	protected void decorateLabel(JLabel label, Object value, int col) {

	}

}
