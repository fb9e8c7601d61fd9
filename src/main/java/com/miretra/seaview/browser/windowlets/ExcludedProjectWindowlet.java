/*
 * Supplies the title, count and dialog for the project's exclusion list, shown through
 * ItemListWindowlet. Both the count and the dialog read the excludes from the current model's
 * settings. Each dialog call builds a fresh table with a table context menu, so nothing is kept
 * between openings.
 */
package com.miretra.seaview.browser.windowlets;

import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.common.BrowserProviders;
import com.miretra.widgets.tables.TableMenuProvider;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ExcludedProjectWindowlet extends ItemListWindowlet {

	private final ProjectBrowser browser;

	public ExcludedProjectWindowlet(ProjectBrowser browser) {
		super(browser);
		this.browser = browser;
	}

	@Override
	public String getTitle() {
		return "Excluded from project";
	}

	@Override
	public int countItems(XbModel issues) {
		// Any exception while reading the settings is reported as zero items rather than passed
		// on.
		try {
			return browser.getModel().getSettings().getExcludes().size();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	protected void showDialog(XbModel issues) {
		ExcludedItemsTable excludedItemsPanel = new ExcludedItemsTable(true);

		try {

			BrowserProviders providers = new BrowserProviders(browser);
			providers.addProvider(new TableMenuProvider());
			providers.installOn(excludedItemsPanel);

			JDialog dlg = new JDialog(
					browser.getApplication().getFrame()
							, "Excluded items from project", true);
			dlg.setContentPane(excludedItemsPanel.createScrollPane());
			dlg.pack();
			dlg.setLocationRelativeTo(browser.getApplication().getFrame());
			excludedItemsPanel.setItems(browser.getModel().getSettings().getExcludes());
			// The dialog is modal, so this call returns only after the user closes it.
			dlg.setVisible(true);
		} catch (Exception e) {
			// An error while building or filling the dialog is shown to the user as an error
			// message and not thrown.
			JOptionPane.showMessageDialog(browser.getApplication().getFrame(),
					"Error occured while retreiving the excluded item information", "Excluded item information not available",
					JOptionPane.ERROR_MESSAGE);
		}

	}

}
