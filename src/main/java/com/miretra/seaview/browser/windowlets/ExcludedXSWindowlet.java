/*
 * Shows and edits the list of items excluded from XS in the project settings. Unlike the project
 * exclusion windowlet, it keeps one table for its whole life. That table is refilled each time the
 * dialog opens and again after a project load. A context menu offers to include the selected rows
 * or all of them. Both include actions change the settings list directly, then start a browser
 * reload and mark the model dirty.
 */
package com.miretra.seaview.browser.windowlets;

import com.miretra.foundation.xb.XbModel;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.common.BrowserProviders;
import com.miretra.util.pattern.RuleInput;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.popup.PopupContext;
import com.miretra.widgets.popup.PopupContributor;
import com.miretra.widgets.tables.TableMenuProvider;

import java.util.List;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class ExcludedXSWindowlet extends ItemListWindowlet {

	private final ExcludedItemsTable excludedTable = new ExcludedItemsTable(true);

	/**
	 * Guards the one-time setup of the table's providers, since the same table outlives each
	 * dialog.
	 */
	private boolean providersInstalled;

	public ExcludedXSWindowlet(ProjectBrowser browser) {
		super(browser);
	}

	@Override
	public String getTitle() {
		return "Excluded from XS";
	}

	@Override
	public int countItems(XbModel issues) {
		// A failure while reading the settings is logged with its stack trace and counted as zero.
		try {
			return browser.getModel().getSettings().getExcludesFromXs().size();
		} catch (Exception e) {
			HeadwayLogger.logStackTrace(e);
			return 0;
		}
	}

	@Override
	protected void showDialog(XbModel issues) {
		try {
			if (!providersInstalled) {
				BrowserProviders providers = new BrowserProviders(browser);
				providers.addProvider(new TableMenuProvider());
				providers.installOn(excludedTable);
				providers.addProvider(new ExcludedPopupListener());
				providersInstalled = true;
			}

			// A new modal dialog is made on each call, while the table placed in it is reused.
			// DISPOSE_ON_CLOSE releases the dialog once it is closed.
			JDialog dlg = new JDialog(
					browser.getApplication().getFrame(),
					"Excluded items from XS framework", true);
			dlg.setContentPane(excludedTable.createScrollPane());
			dlg.pack();
			dlg.setLocationRelativeTo(browser.getApplication().getFrame());
			excludedTable.setItems(browser.getModel().getSettings().getExcludesFromXs());
			dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			dlg.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(browser.getApplication().getFrame(),
							"Error occured while retreiving the excluded item information"
							, "Excluded item information not available",
							JOptionPane.ERROR_MESSAGE);
		}

	}

	@Override
	public void projectLoaded(ProjectSource source) {
		super.projectLoaded(source);
		// The refill is queued on the Swing event thread, where changes to the table belong.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					excludedTable.setItems(browser.getModel().getSettings().getExcludesFromXs());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	class ExcludedPopupListener implements PopupContributor {

		public void addItems(JPopupMenu menu, PopupContext context) {
			// The menu is built again for each popup, from the table it was raised on and that
			// table's current selection.
			ExcludedItemsTable table = (ExcludedItemsTable) context.getComponent();
			int[] selectedRows = table.getSelectedRows();

			RuleInput[] ms = new RuleInput[selectedRows.length];

			MenuEntry includeRules = browser
					.getApplication().getToolbarModel().createAction("Include selected",
							"property.gif");
			includeRules.setHandler(new IncludeSelectedAction());

			JMenuItem includeSelected = new JMenuItem(includeRules);

			// "Include selected" appears only when rows are selected, and its data holds the
			// selected RuleInput objects in selection order. For example, selecting rows 2 and 5
			// gives a two-element array. "Include all" is added in every case.
			if (selectedRows.length > 0) {
				menu.add(includeSelected);
				for (int i = 0; i < selectedRows.length; i++) {
					ms[i] = table.getRowObject(selectedRows[i]);
				}
				includeRules.setData(ms);
			}

			MenuEntry includeAll = browser
					.getApplication().getToolbarModel().createAction("Include all",
							"property.gif");
			includeAll.setHandler(new IncludeAllAction());

			JMenuItem item = new JMenuItem(includeAll);
			menu.add(item);
		}

	}

	class IncludeAllAction extends BaseAction {
		public IncludeAllAction() {
		}

		@Override
		public void perform(Action action) {
			try {
				// Clearing the live settings list removes every XS exclusion at once.
				browser.getModel().getSettings().getExcludesFromXs().clear();
				browser.startReload(true, true);
				browser.getModel().setDirty(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	class IncludeSelectedAction extends BaseAction {
		public IncludeSelectedAction() {
		}

		@Override
		public void perform(Action action) {
			try {
				List list = browser.getModel().getSettings().getExcludesFromXs();
				// The rules to include are read back from the MenuEntry's data, which was set when
				// the popup was built. With no data, nothing is removed and no reload starts.
				if (action != null && action instanceof MenuEntry) {

					MenuEntry rule = ((MenuEntry) action);
					if (((MenuEntry) action).getData() != null) {
						RuleInput[] rules = (RuleInput[]) rule.getData();
						for (RuleInput rule2 : rules) {
							// Each RuleInput is removed by equality, and a rule that is no longer
							// in the list is passed over.
							list.remove(rule2);
						}
						browser.startReload(true, true);
						browser.getModel().setDirty(true);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
