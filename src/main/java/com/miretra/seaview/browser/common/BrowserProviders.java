package com.miretra.seaview.browser.common;

import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.popup.PopupContributor;
import com.miretra.widgets.popup.PopupMenuBuilder;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTree;

/**
 * The popup menu contributors of a part of a browser, in order, and the means to show their menu
 * on a table or a tree.
 */
public class BrowserProviders extends PopupMenuBuilder {

	private final ProjectBrowser browser;

	public BrowserProviders(ProjectBrowser browser) {
		this.browser = browser;
	}

	public ProjectBrowser getBrowser() {
		return browser;
	}

	public void addProvider(PopupContributor provider) {
		add(provider);
	}

	/**
	 * @return the first contributor that is an instance of the type, or null
	 */
	public PopupContributor getProvider(Class type) {
		for (int i = 0; i < size(); i++) {
			if (type.isInstance(itemAt(i)))
				return itemAt(i);
		}
		return null;
	}

	/**
	 * Shows the menu of the contributors on a right click on the table or the tree.
	 */
	public void installOn(Component component) {
		if (component instanceof JTable)
			attachToTable((JTable) component);
		else if (component instanceof JTree)
			attachToTree((JTree) component);
	}
}
