package com.miretra.seaview.browser.common;

import com.miretra.foundation.model.Element2;
import com.miretra.seaview.browser.BrowserContext;
import com.miretra.widgets.popup.PopupContext;
import com.miretra.widgets.popup.PopupContributor;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The items every view's context menu offers on the browser's current item: the views to go to
 * (bit 1 of the mask) and copying the item's name (bit 2).
 */
public class CommonMenuItems implements PopupContributor {

	public static final int GO_TO = 1, COPY_NAME = 2;

	private final BrowserContext context;
	private int enabledMask = GO_TO | COPY_NAME;

	public CommonMenuItems(BrowserContext context) {
		this.context = context;
	}

	/** @param mask the items offered, as bits */
	public void setEnabledMask(int mask) {
		this.enabledMask = mask;
	}

	public void addItems(JPopupMenu menu, PopupContext popup) {
		final Element2 current = context.getCurrentElement();
		if ((enabledMask & GO_TO) != 0) {
			GoToMenuProvider goTo = new GoToMenuProvider(context.getProjectBrowser());
			goTo.setKey((1 << GoToMenuProvider.VIEWS.length) - 1);
			goTo.addItems(menu, popup);
		}
		if ((enabledMask & COPY_NAME) != 0 && current != null) {
			JMenuItem copy = new JMenuItem("Copy name");
			copy.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(current.getName(false)), null);
				}
			});
			menu.add(copy);
		}
	}
}
