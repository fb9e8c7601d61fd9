package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.restructuring.Action;
import com.miretra.foundation.restructuring.history.ActionSequence;
import com.miretra.foundation.restructuring.history.RestructureSets;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.jdom.Element;

/**
 * The sandbox action list: the restructuring actions of the project's current action set, in the
 * order they were made, the undone ones greyed.
 */
public class CodemapActionsWindowlet extends AbstractWindowlet {

	private final DefaultListModel items = new DefaultListModel();

	private final JList list = new JList(items);

	private final JScrollPane scrollPane = new JScrollPane(list);

	public CodemapActionsWindowlet(ModelHub host, Element e) {
		super(host, e);
		list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList l, Object value, int index, boolean selected,
					boolean focused) {
				super.getListCellRendererComponent(l, value, index, selected, focused);
				if (!selected && !((Action) value).isApplied())
					setForeground(Color.GRAY);
				return this;
			}
		});
	}

	public Component getContent() {
		return scrollPane;
	}

	public String getDefaultTitle() {
		return "Actions";
	}

	/** Lists the actions again after each navigation, since a change of the map leads to one. */
	public void navigated(BrowserEvent event) {
		refill();
	}

	protected void refreshContent(ModelComponent model) {
		refill();
	}

	protected void loadContent(ModelComponent model) {
		refill();
	}

	/** Lists the actions of the current set, else of the selected one; none without a project. */
	private void refill() {
		items.clear();
		RestructureSets sets = browser.getCodemapHolder().getRestructureSets();
		ActionSequence set = sets == null ? null : sets.getCurrentSet() != null ? sets.getCurrentSet() : sets.getSelectedSet();
		if (set != null)
			for (Iterator i = set.getActions().iterator(); i.hasNext();)
				items.addElement(i.next());
	}

	public Fragment getHiSelection() {
		return null;
	}
}
