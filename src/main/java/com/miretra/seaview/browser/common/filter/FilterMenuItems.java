package com.miretra.seaview.browser.common.filter;

import com.miretra.foundation.model.Element2;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;
import com.miretra.widgets.popup.PopupContext;
import com.miretra.widgets.popup.PopupContributor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * The filter item of a windowlet's context menu: finds the first item whose name matches a
 * pattern (* for any text) and navigates the hub's views to it.
 */
public class FilterMenuItems implements PopupContributor {

	private final ModelHub hub;
	private final AbstractWindowlet windowlet;

	public FilterMenuItems(ModelHub hub, AbstractWindowlet windowlet) {
		this.hub = hub;
		this.windowlet = windowlet;
	}

	public void addItems(JPopupMenu menu, PopupContext popup) {
		JMenuItem filter = new JMenuItem("Find by pattern...");
		filter.setEnabled(hub.getModel() != null);
		filter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String pattern = JOptionPane.showInputDialog(windowlet.getContent(), "Name pattern (* for any text):");
				if (pattern != null && pattern.length() > 0)
					navigateTo(pattern);
			}
		});
		menu.add(filter);
	}

	/**
	 * Navigates to the first item, in depth-first order, whose name matches the pattern.
	 *
	 * @return the item, or null when none matches
	 */
	public Element2 navigateTo(String pattern) {
		Element2 found = find(hub.getModel().root, Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q")));
		if (found != null)
			hub.select(new BrowserEvent(this, found));
		return found;
	}

	private static Element2 find(Element2 element, Pattern pattern) {
		if (!element.isRoot() && pattern.matcher(element.getName(true)).matches())
			return element;
		for (Iterator i = element.getChildren().iterator(); i.hasNext();) {
			Element2 found = find((Element2) i.next(), pattern);
			if (found != null)
				return found;
		}
		return null;
	}
}
