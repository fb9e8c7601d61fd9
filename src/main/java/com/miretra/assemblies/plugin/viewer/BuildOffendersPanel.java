/*
 * Shows the build offenders in an output directory as a sortable, single-selection table with a
 * count label. The table has six columns: name, tangle, fat, size, XS and the change in XS. It
 * initially sorts on that change in descending order, so the largest growth comes first. Every
 * column extends OffenderTableModel and so installs the same renderer. It colours the whole row
 * red when an offender's XS grew and green when it shrank. loadOffenders replaces the rows and
 * count from BuildDataFactory for a given directory.
 */
package com.miretra.assemblies.plugin.viewer;

import com.miretra.assemblies.plugin.BuildDataFactory;
import com.miretra.foundation.navigatable.IOffender;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.SortableTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Panel for display offender information.
 * 
 */

public class BuildOffendersPanel extends JPanel {

	/**
	 * Integer format with grouping separators, e.g. 1234567 becomes "1,234,567" in an English
	 * locale.
	 */
	private DecimalFormat countFormat = new DecimalFormat("###,###,###");

	/**
	 * Multiplies by 100 and keeps at most two decimals, e.g. 0.1234 becomes "12.34%" and 0.5
	 * becomes "50%".
	 */
	private DecimalFormat percentFormat = new DecimalFormat("#.##%");

	public static String offendersHeader = "Offenders";

	public static String tangledHeader = "Tangled";

	public static String fatHeader = "Fat";

	public static String sizeHeader = "Size";

	public static String xsHeader = "XS";
	public static String deltaHeader = "Delta";

	
	private final JPanel contentPanel;

	private final JLabel countLabel;

	protected final BaseTableModel tableModel = new BaseTableModel(true);

	private final SortableTable table;

	/**
	 * Creates a new panel listing build offenders.
	 * 
	 */
	public BuildOffendersPanel() {
		super(new GridLayout(1, 0));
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

		sp.getViewport().setBackground(table.getBackground());

		setBackground(table.getBackground());

	}

	protected void setupColumns() {
		tableModel.addColumn(new OffenderTableModel("Offenders"));
		tableModel.addColumn(new TangledColumn());
		tableModel.addColumn(new FatColumn());
		tableModel.addColumn(new SizeColumn());
		tableModel.addColumn(new XSColumn());
		tableModel.addColumn(new DeltaColumn()) ;
		// Index 5 is DeltaColumn (0 Offenders, 1 Tangled, 2 Fat, 3 Size, 4 XS, 5 Delta).
		tableModel.sortByColumn(true, 5);

	}

	

	/**
	 * Each call replaces all rows and the count from the same list, then revalidates so the table
	 * is laid out again.
	 */
	public void loadOffenders(final String outputDir) {

		final List offendersList = BuildDataFactory.getInstance(outputDir)
				.getBuildOffenders();
		tableModel.setRows(offendersList);
		countLabel.setText(countText(offendersList));
		this.revalidate();
		this.repaint();

	}

	/**
	 * E.g. 7 offenders give "<html>Number of offenders: 7</html>"; a null list gives an empty
	 * string.
	 */
	private String countText(final List offendersList) {
		final StringBuffer sb = new StringBuffer();
		if (offendersList != null) {
			sb.append("<html>Number of offenders: "
					+ offendersList.size()
					+ "</html>");
		}
		return sb.toString();
	}

	

	/**
	 * Generic column for {@link IOffender} objects.
	 * 
	 * 
	 */
	public class OffenderTableModel extends ColumnSpec {
		/**
		 * Subclasses narrow the 600-pixel width of the name column to 50 but keep this renderer.
		 */
		public OffenderTableModel(String name) {
			super();
			setName(name);
			setPreferredWidth(600);
			setCellRenderer(new OffenderCellRenderer());
		}

		@Override
		public Object extractValue(Object object) {
			// The whole offender is the cell value, so each column's renderLabel and the colour
			// logic can read any of its fields.
			if (object instanceof IOffender) {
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
			// The name column sorts by offender name.
			if (object instanceof IOffender) {
				IOffender a = (IOffender) object;
				return a.getName();
			} else {
				return null;
			}
		}

		/**
		 * Render the label based on data from the given offender.
		 * 
		 * @param label
		 *            a label.
		 * @param offender
		 *            the associated offender.
		 */
		protected void renderLabel(JLabel label, IOffender offender) {
			label.setText(offender.getName());
		}

		private class OffenderCellRenderer extends DefaultTableCellRenderer {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {

				final JLabel c = (JLabel) super.getTableCellRendererComponent(
						table, value, isSelected, hasFocus, row, column);

				if (value instanceof IOffender) {
					final IOffender offender = (IOffender) value;

					renderLabel(c, offender);

					// Compares current and old XS as ints. E.g. 120 vs 100 gives red, 80 vs 100
					// gives dark green (0,128,0) and equal values give black. Selected rows use
					// white whatever the change.
					if (offender.getXS().intValue() > offender.getOldXS().intValue()) {
						c.setForeground(isSelected ? Color.WHITE : Color.RED);

					} else if (offender.getXS().intValue() < offender.getOldXS().intValue()) {
						c
								.setForeground(isSelected ? Color.WHITE
										: new Color(0, 128, 0));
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
	 * Displays the tangle ratio of an {@link IOffender}.
	 */
	public class TangledColumn extends OffenderTableModel {
		public TangledColumn() {
			super("Tangled");
			setPreferredWidth(50);
		}

		@Override
		protected void renderLabel(JLabel label, IOffender d) {
			// The tangle arrives as a string and is parsed before formatting, e.g. "0.25" shows as
			// "25%"; text that is not a number throws NumberFormatException here.
			label.setText(percentFormat.format(Double.parseDouble(d.getTangle())));
		}

		@Override
		public Comparable extractKey(Object obj) {
			if (obj instanceof IOffender) {
				// The key is the raw tangle string, so this column sorts in string order, e.g.
				// "10.0" sorts before "9.0".
				return ((IOffender) obj).getTangle();
			} else {
				return null;
			}
		}
	}

	/**
	 * Displays the fat value of an {@link IOffender}.
	 */
	public class FatColumn extends OffenderTableModel {
		public FatColumn() {
			super("Fat");
			setPreferredWidth(50);
		}

		@Override
		protected void renderLabel(JLabel label, IOffender d) {
			
			label.setText(countFormat.format(d.getFat()));
		}

		@Override
		public Comparable extractKey(Object obj) {
			if (obj instanceof IOffender) {
				// Keyed by the int value, so sorting is numeric.
				return ((IOffender) obj).getFat().intValue();
			} else {
				return null;
			}
		}
	}

	/**
	 * Displays the size of an {@link IOffender}.
	 */
	public class SizeColumn extends OffenderTableModel {
		public SizeColumn() {
			super("Size");
			setPreferredWidth(50);
		}

		@Override
		protected void renderLabel(JLabel label, IOffender d) {
			label.setText(countFormat.format(d.getSize()));
		}

		@Override
		public Comparable extractKey(Object obj) {
			if (obj instanceof IOffender) {
				// Keyed by the int value, so sorting is numeric.
				return ((IOffender) obj).getSize().intValue();
			} else {
				return null;
			}
		}
	}

	/**
	 * Displays the XS value of an {@link IOffender}.
	 */
	public class XSColumn extends OffenderTableModel {
		public XSColumn() {
			super("XS");
			setPreferredWidth(50);
		}

		@Override
		protected void renderLabel(JLabel label, IOffender d) {
			label.setText(countFormat.format(d.getXS()));
		}

		@Override
		public Comparable extractKey(Object obj) {
			if (obj instanceof IOffender) {
				// Keyed by the int value, so sorting is numeric.
				return ((IOffender) obj).getXS().intValue();
			} else {
				return null;
			}
		}
	}
	
	
	/**
	 * Displays the difference between the current and the old XS value.
	 */
	public class DeltaColumn extends OffenderTableModel {
		public DeltaColumn() {
			super("Delta");
			setPreferredWidth(50);
			// Descending, so the offenders whose XS grew most appear first.
			this.getSorter().setAscending(false) ;
			
			
		}

		@Override
		protected void renderLabel(JLabel label, IOffender d) {
			// Shows XS minus old XS, e.g. 150 and 100 give "50", while 80 and 100 give "-20".
			label.setText(countFormat.format(d.getXS().intValue() - d.getOldXS().intValue()));
		}

		@Override
		public Comparable extractKey(Object obj) {
			if (obj instanceof IOffender) {
				IOffender offender = (IOffender) obj ;
				// The same difference serves as the key, so the column sorts numerically and
				// matches the displayed value.
				return offender.getXS().intValue() - offender.getOldXS().intValue();
			} else {
				return null;
			}
		}
		
	}

	
	
}
