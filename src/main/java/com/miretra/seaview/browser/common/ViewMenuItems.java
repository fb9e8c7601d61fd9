/*
 * Adds a Refresh item to a windowlet's context menu that asks the model hub to refresh its views
 * when chosen.
 */
package com.miretra.seaview.browser.common;

import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;
import com.miretra.widgets.popup.PopupContext;
import com.miretra.widgets.popup.PopupContributor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The view items of a windowlet's context menu: showing the model again in the hub's views.
 */
public class ViewMenuItems implements PopupContributor {

	private final ModelHub hub;

	public ViewMenuItems(ModelHub hub, AbstractWindowlet windowlet) {
		this.hub = hub;
	}

	public void addItems(JPopupMenu menu, PopupContext popup) {
		JMenuItem refresh = new JMenuItem("Refresh");
		// The listener holds only the hub, so choosing the item refreshes whatever the hub shows
		// at that moment, not what it showed when the menu was built.
		refresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				hub.refresh();
			}
		});
		menu.add(refresh);
	}
}
