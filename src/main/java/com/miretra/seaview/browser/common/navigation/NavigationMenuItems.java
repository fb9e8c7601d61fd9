/*
 * Adds "Go up" and "Go to top" to a windowlet's context menu for the browser's current item. Both
 * go through navigate, which first sets the context's current item and then has the model hub
 * select that item.
 */
package com.miretra.seaview.browser.common.navigation;

import com.miretra.foundation.model.Element2;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;
import com.miretra.widgets.popup.PopupContext;
import com.miretra.widgets.popup.PopupContributor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The navigation items of a windowlet's context menu: up to the parent of the browser's current
 * item, and to the top of the model.
 */
public class NavigationMenuItems implements PopupContributor {

	private final ProjectBrowser browser;

	public NavigationMenuItems(ProjectBrowser browser, AbstractWindowlet windowlet) {
		this.browser = browser;
	}

	public void addItems(JPopupMenu menu, PopupContext popup) {
		final Element2 current = browser.getContext().getCurrentElement();
		// With no current item, neither entry is added.
		if (current == null)
			return;
		JMenuItem up = new JMenuItem("Go up");
		up.setEnabled(current.getParent() != null);
		up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// current is the item captured when the menu was built, so this goes to that
				// item's parent even if the current item has changed since.
				navigate(current.getParent());
			}
		});
		menu.add(up);
		JMenuItem top = new JMenuItem("Go to top");
		top.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The model and its root are read when the item is chosen, not when the menu was
				// built.
				navigate(browser.getContext().getModel().root);
			}
		});
		menu.add(top);
	}

	void navigate(Element2 target) {
		browser.getContext().setCurrentElement(target);
		browser.getModelHub().select(new BrowserEvent(this, target));
	}
}
