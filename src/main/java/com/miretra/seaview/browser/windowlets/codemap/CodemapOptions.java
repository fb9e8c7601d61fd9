package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.hierarchy.composition.Composition;
import com.miretra.foundation.partitioning.Partitioner;
import com.miretra.seaview.pages.MapDisplayOptions;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * The options menu of the code map: the composition, partitioner and dependencies shown, each
 * switched on or off and chosen from a list, and the slicer.
 */
public class CodemapOptions {

	/**
	 * An option switched on or off, with one of its values chosen.
	 */
	public static class Choice {
		private final JCheckBoxMenuItem item;
		private final JRadioButtonMenuItem[] valueItems;
		private final Object[] values;

		Choice(JMenu menu, String title, Object[] values) {
			this.values = values;
			item = new JCheckBoxMenuItem(title);
			menu.add(item);
			valueItems = new JRadioButtonMenuItem[values.length];
			ButtonGroup group = new ButtonGroup();
			JMenu valueMenu = new JMenu(title + " by");
			for (int i = 0; i < values.length; i++) {
				valueItems[i] = new JRadioButtonMenuItem(String.valueOf(values[i]), i == 0);
				group.add(valueItems[i]);
				valueMenu.add(valueItems[i]);
			}
			if (values.length > 1)
				menu.add(valueMenu);
		}

		public boolean isSelected() {
			return item.isSelected();
		}

		public void setSelected(boolean selected) {
			item.setSelected(selected);
		}

		public int getSelectedIndex() {
			for (int i = 0; i < valueItems.length; i++)
				if (valueItems[i].isSelected())
					return i;
			return 0;
		}

		/** An index out of the list is ignored. */
		public void setSelectedIndex(int index) {
			if (index >= 0 && index < valueItems.length)
				valueItems[index].setSelected(true);
		}

		/** @return the value chosen while the option is on, else null (also when it has no values) */
		public Object getSelectedValue() {
			return isSelected() && values.length > 0 ? values[getSelectedIndex()] : null;
		}

		void setEnabled(boolean enabled) {
			item.setEnabled(enabled && values.length > 0);
			for (int i = 0; i < valueItems.length; i++)
				valueItems[i].setEnabled(enabled);
		}
	}

	/** Indexed by composition mode, as the toolbar's modes: the default filter, the class and the type mapping. */
	public final Composition[] compositions = { new Composition("Default", 0), new Composition("Class mapping", 1),
			new Composition("Type mapping", 2) };

	/**
	 * The text, icon name (none) and tool-tip of each composition mode, in the order of the modes.
	 */
	public static String[][] getCompositionNames() {
		return new String[][] { { "Default", null, "Show the items as the model composes them" },
				{ "Class mapping", null, "Compose the items by the classes they map to" },
				{ "Type mapping", null, "Compose the items by their types" } };
	}

	public final Choice composition;
	public final Choice partitioner;
	public final Choice dependencies;
	public final JCheckBoxMenuItem slicer = new JCheckBoxMenuItem("Slice by dependency");

	public CodemapOptions(CodemapDiagramViewerWindowlet windowlet, JMenu menu) {
		composition = new Choice(menu, "Composition", compositions);
		// The partitioners are the toolbar's auto-groupings, which nothing here provides; the
		// option offers none and stays disabled.
		partitioner = new Choice(menu, "Partitioning", new Partitioner[0]);
		// Indexed by dependency mode - 1, as the display options keep it.
		dependencies = new Choice(menu, "Dependencies", new String[] { "Show all dependencies",
				"Show dependencies on selected", "Show dependencies between selected" });
		menu.add(slicer);
		menu.addSeparator();
		menu.add(windowlet.getShowOverviewItem());
		menu.add(windowlet.getShowExclamationItem());
	}

	/** The options can be changed only while a model is shown. */
	public void setModelLoaded(boolean loaded) {
		composition.setEnabled(loaded);
		partitioner.setEnabled(loaded);
		dependencies.setEnabled(loaded);
		slicer.setEnabled(loaded);
	}

	/** Shows the display options' choice of dependencies. */
	public void applyDisplayOptions(MapDisplayOptions options) {
		dependencies.setSelected(options.getShowDependencies() > 0);
		dependencies.setSelectedIndex(options.getShowDependencies() - 1);
	}
}
