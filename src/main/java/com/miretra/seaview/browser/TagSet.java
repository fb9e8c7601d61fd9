package com.miretra.seaview.browser;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.Relationship;
import com.miretra.seaview.ProjectSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The items a tagger works on: items added one by one and the selection of a view, in the model
 * of a project.
 */
public class TagSet {

	/**
	 * The project whose model is tagged.
	 */
	public final ProjectSource model;

	private final List items = new ArrayList();

	private Fragment selection = null;

	public TagSet(ProjectSource model) {
		this.model = model;
	}

	public void add(Object item) {
		items.add(item);
	}

	/**
	 * @param selection the selection whose items are tagged too; may be null
	 */
	public void setSelection(Fragment selection) {
		this.selection = selection;
	}

	/**
	 * @return the added items, then those of the selection
	 */
	public List getItems() {
		List all = new ArrayList(items);
		if (selection != null && selection.getItems() != null) {
			all.addAll(selection.getItems());
		}
		return all;
	}

	/**
	 * @return whether the set holds elements, whose nodes can be tagged
	 */
	public boolean canTag() {
		for (Iterator it = getItems().iterator(); it.hasNext();) {
			if (it.next() instanceof Element2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the set holds dependencies, whose edges and ends can be tagged
	 */
	public boolean canUntag() {
		for (Iterator it = getItems().iterator(); it.hasNext();) {
			Object item = it.next();
			if (item instanceof Edge || item instanceof Link || item instanceof Relationship) {
				return true;
			}
		}
		return false;
	}
}
