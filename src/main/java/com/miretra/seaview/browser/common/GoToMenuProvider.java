package com.miretra.seaview.browser.common;

import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.perspective.Perspective;
import com.miretra.widgets.popup.PopupContext;
import com.miretra.widgets.popup.PopupContributor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Adds a "Go to" menu that shows one of the browser's other views. The key is a bit set of the
 * views offered, in the order of {@link #VIEWS}; by default none is offered.
 */
public class GoToMenuProvider implements PopupContributor {

	/** The perspectives of the views, one bit of the key each. */
	public static final String[] VIEWS = { "g-composition", "codemap", "arch" };

	private final ProjectBrowser browser;

	private int key = 0;

	public GoToMenuProvider(ProjectBrowser browser) {
		this.browser = browser;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public int getKey() {
		return key;
	}

	public void addItems(JPopupMenu menu, PopupContext context) {
		JMenu goTo = new JMenu("Go to");
		for (int i = 0; i < VIEWS.length; i++) {
			if ((key & (1 << i)) == 0 || browser.getWorkspace() == null)
				continue;
			final Perspective p = browser.getWorkspace().getPerspective(VIEWS[i]);
			if (p == null)
				continue;
			goTo.add(new AbstractAction(p.getName()) {
				public void actionPerformed(ActionEvent e) {
					browser.getWorkspace().setPerspective(p);
				}
			});
		}
		if (goTo.getMenuComponentCount() > 0)
			menu.add(goTo);
	}
}
