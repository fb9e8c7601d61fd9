/*
 * Shows the build actions found in an output directory as a sortable, single-selection table with
 * an action count above it. loadActions fetches the list from BuildDataFactory, replaces the model
 * rows, updates the count and repaints. Both columns pass the whole IAction to a shared renderer.
 * The ID column sets the label to the action's ID and the description column to its description.
 * Rows for actions that were not last applied are drawn in light grey.
 */
package com.miretra.assemblies.plugin.viewer;

import com.miretra.assemblies.plugin.BuildDataFactory;
import com.miretra.foundation.restructuring.api.IAction;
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

/**
 * Panel for display build actions information.
 * 
 */

public class BuildActionsPanel extends JPanel {

	/**
	 * Public and non-final; the constructors read these values when building the columns, so
	 * changes must happen before a panel is created.
	 */
	public static String indexHeader = "#";
	public static String actionHeader = "Action";
	
	private final JPanel contentPanel;

	private final JLabel countLabel;

	protected final BaseTableModel tableModel = new BaseTableModel(true);

	private final SortableTable table;

	/**
	 * Creates a new panel listing build actions.
	 */
	public BuildActionsPanel() {
		super(new GridLayout(1, 0));
		// Columns are added before the table exists, so the model is complete when setModel
		// attaches it.
		setupColumns();
		table = new SortableTable(true);

		table.setModel(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		contentPanel = new JPanel(new BorderLayout());

		countLabel = new JLabel("");
		contentPanel.add(countLabel, BorderLayout.NORTH);

		final JScrollPane sp = new JScrollPane(table);
		contentPanel.add(sp, BorderLayout.CENTER);
		add(contentPanel);

		// Matching the viewport to the table background keeps the empty area below the last row
		// the same colour as the rows.
		sp.getViewport().setBackground(table.getBackground());

		setBackground(table.getBackground());

	}

	protected void setupColumns() {
		tableModel.addColumn(new ActionTableModel(indexHeader));
		tableModel.addColumn(new DescriptionColumn());
		
		// Initial sort is on column 0, the ID column.
		tableModel.sortByColumn(true, 0);

	}

	

	/**
	 * Each call replaces all rows; the count label reflects the same list, so it stays in step
	 * with the table.
	 */
	public void loadActions(final String outputDir) {

		final List bactionsList = BuildDataFactory.getInstance(outputDir)
				.getBuildActionsList();
		tableModel.setRows(bactionsList);
		countLabel.setText(countText(bactionsList));
		this.revalidate();
		this.repaint();

	}

	/**
	 * E.g. 12 actions give "<html>Number of actions: 12</html>"; a null list gives an empty
	 * string, blanking the label.
	 */
	private String countText(final List bactionList) {
		final StringBuffer sb = new StringBuffer();
		if (bactionList != null) {
			sb.append("<html>Number of actions: "
					+ bactionList.size()
					+ "</html>");
		}
		return sb.toString();
	}

	

	/**
	 * Generic column for {@link IAction} objects.
	 * 
	 * 
	 */
	public class ActionTableModel extends ColumnSpec {
		/**
		 * Despite its name this is a column spec; each instance installs its own renderer, which
		 * calls back into this column's renderLabel.
		 */
		public ActionTableModel(String name) {
			super();
			setName(name);
			setPreferredWidth(30);
			setCellRenderer(new ActionCellRenderer());
		}

		@Override
		public Object extractValue(Object object) {
			// The cell value is the action itself so the renderer can read both its text and its
			// applied state; any other row object yields null.
			if (object instanceof IAction) {
				return object;
			} else {
				return null;
			}
		}

		@Override
		public String extractText(Object object) {
			return object.toString();
		}

		@Override
		public Comparable extractKey(Object object) {
			// Sorting uses the action ID as its key.
			if (object instanceof IAction) {
				IAction a = (IAction) object;
				return a.getID();
			} else {
				return null;
			}
		}

		/**
		 * Render the label based on data from the given object.
		 * 
		 * @param label
		 *            a label.
		 * @param a
		 *            the associated object.
		 */
		protected void renderLabel(JLabel label, IAction a) {
			// Concatenating with "" turns the ID into the label text.
			label.setText(a.getID() + "");
		}

		private class ActionCellRenderer extends DefaultTableCellRenderer {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {

				final JLabel c = (JLabel) super.getTableCellRendererComponent(
						table, value, isSelected, hasFocus, row, column);

				// Non-action values, including null, fall back to their toString text in black.
				if (value instanceof IAction) {
					final IAction action = (IAction) value;

					renderLabel(c, action);

					// Selected rows always use white text for contrast with the selection
					// background; otherwise, actions that were not last applied are grey and the
					// rest black.
					if (!action.wasLastApplied()) {
						c.setForeground(isSelected ? Color.WHITE
								: Color.LIGHT_GRAY);
					} else {
						c
								.setForeground(isSelected ? Color.WHITE
										: Color.BLACK);
					}
				} else {
					c.setText(value != null ? value.toString() : null);
					c.setForeground(isSelected ? Color.WHITE : Color.BLACK);
				}
				return c;

			}
		}
	}
	
	

	/**
	 * Column showing the description of an action.
	 */
	public class DescriptionColumn extends ActionTableModel {
		/**
		 * Only the label text is overridden; extractKey is inherited, so sorting this column still
		 * orders rows by action ID, not by description.
		 */
		public DescriptionColumn() {
			super(actionHeader);
			setPreferredWidth(1100);
			getSorter().setAscending(true);
		}

		@Override
		protected void renderLabel(JLabel label, IAction a) {
			
			label.setText (a.getDescription());
		}
	}

	

	
	
}
