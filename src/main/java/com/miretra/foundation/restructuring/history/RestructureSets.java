/*
 * Keeps an ordered list of ActionSequence sets, tracking which one is "generated" (the current
 * set) and which one is selected. Every constructor leaves at least one set in place: the
 * no-argument forms always add a committed default set, and the XML forms add one only when
 * nothing could be loaded. applyChange commits one set, uncommits the other generated sets and
 * deactivates their actions. getActions exposes the selected set's actions as numbered
 * RestructureAction wrappers.
 */
package com.miretra.foundation.restructuring.history;

import com.miretra.foundation.restructuring.Chain;
import com.miretra.foundation.restructuring.Action;
import com.miretra.foundation.restructuring.api.RestructureAction;
import com.miretra.logging.HeadwayLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class RestructureSets {

	public static final String DEFAULT_NAME_PREFIX = "Model ";

	protected final List sets = new ArrayList();

	public RestructureSets() {
		applyChange(createDefaultSet());
	}

    public RestructureSets(String oldName, String newName) {
		applyChange(createDefaultSet());

    }


	public RestructureSets(Element rSetsXML) {
		loadSets(rSetsXML);
		if (sets.size() == 0) {
			applyChange(createDefaultSet());
		}
	}

	/**
	 * When the XML yields no sets, a committed default set is created, followed by two sets named
	 * after oldName and newName, which get a flatten action with true and false respectively.
	 */
	public RestructureSets(Element rSetsXML, String oldName, String newName) {
		loadSets(rSetsXML);
		if (sets.size() == 0) {
			applyChange(createDefaultSet());

			createSet(oldName).addAction(Chain.createFlatten(true));
			createSet(newName).addAction(Chain.createFlatten(false));
		}
	}


	public final ActionSequence addSet(ActionSequence set) {
		sets.add(set);
		return set;
	}

	public final ActionSequence createDefaultSet() {
		return createSet(null);
	}

	/**
	 * A null label falls back to the next free default name, such as "Model 2" when "Model 1"
	 * exists; the new set is appended to the list but not committed.
	 */
	public final ActionSequence createSet(String label) {

		ActionSequence s = new ActionSequence(label != null ? label : nextDefaultName());
		sets.add(s);
		return s;
	}

	public final void removeSet(ActionSequence remSet) {
		sets.remove(remSet);

	}
	/**
	 * Each set is cleared before the list itself is emptied.
	 */
	public final void clearSets(boolean forAll) {
		for (int i = 0; i < size(); i++) {
			ActionSequence rSet = get(i);
			rSet.clear();
		}
		sets.clear();
	}

	/**
	 * Commits the given set only if it is in the list, and uncommits every other generated set.
	 * The result is true when any of those uncommitted sets had actions; all of those actions are
	 * then set inactive.
	 */
	public final boolean applyChange(ActionSequence activeSet) {
		boolean sendRebuild = false;
		for (int i = 0; i < size(); i++) {
			if (get(i) == activeSet) {
				activeSet.commit();
			} else if (get(i).isGenerated()) {
				get(i).uncommit();
				if (get(i).getActions().size() > 0) {
					sendRebuild = true;
					for (int j = 0; j < get(i).getActions().size(); j++) {
						((Action) get(i).getActions().get(j)).setActive(false);
					}
				}
			}
		}
		return sendRebuild;
	}

	/**
	 * Selecting a set deselects every other selected set. Deselecting changes only the given set.
	 */
	public final void setActive(ActionSequence set, boolean active) {
		for (int i = 0; i < size(); i++) {
			if (get(i) == set) {
				set.setSelected(active);
			} else if (get(i).isSelected() && active) {
				get(i).setSelected(false);
			}
		}
	}


	/**
	 * Replaces the whole list. Each set element that parses is appended by loadSet and then set
	 * up, while a failing one is logged and skipped.
	 */
	private void loadSets(Element rSetsXML) {
		sets.clear();

		if (rSetsXML != null) {
			for (Element setXML : (List<Element>)rSetsXML.getChildren("set")) {
				ActionSequence newSet = loadSet(setXML);
				if(newSet != null)
					newSet.setup();
			}
		}
	}

	private final ActionSequence loadSet(Element setXML) {
		try {
			ActionSequence rSet = new ActionSequence(setXML);
			sets.add(rSet);
			return rSet;
		} catch (Exception e) {
			HeadwayLogger.info("[Error] Could not load restructure set: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Writes one child per set in list order, passing includeAff to each set.
	 */
	public final Element toXml(String name, boolean includeAff) {
		Element element = new Element(name);

		for (int i = 0; i < size(); i++) {
			element.getChildren().add(get(i).toXml(includeAff));
		}

		return element;
	}

	public final int size() {
		return sets.size();
	}
	public final ActionSequence get(int index) {
		return (ActionSequence)sets.get(index);
	}

	public ActionSequence getSelectedSet() {
		for (int i = 0; i < size(); i++)
			if (get(i).isSelected())
				return get(i);

		return null;
	}
	public ActionSequence findSet(String name) {
		for (int i = 0; i < size(); i++)
			if (get(i).getLabel().equals(name))
				return get(i);

		return null;
	}
	/**
	 * The first generated set in list order is the current one, and getCurrentIndex reports its
	 * position, or -1.
	 */
	public ActionSequence getCurrentSet() {
		for (int i = 0; i < size(); i++)
			if (get(i).isGenerated())
				return get(i);

		return null;
	}
	public int getCurrentIndex() { 
		for (int i = 0; i < size(); i++)
			if (get(i).isGenerated())
				return i;

		return -1;
	}
	public boolean hasSelectedSet() {
		for (int i = 0; i < size(); i++)
			if (get(i).isSelected())
				return true;

		return false;
	}
	public boolean hasCurrentSet() {
		for (int i = 0; i < size(); i++)
			if (get(i).isGenerated())
				return true;

		return false;
	}
	public String nextDefaultName() {
		return uniqueName(null);
	}

	/**
	 * Appends 1, 2, 3 and so on to the prefix until no set's label field equals the result. For
	 * example, with sets "Model 1" and "Model 3", null gives "Model 2".
	 */
	public String uniqueName(String s) {
		if(s == null)
			s = DEFAULT_NAME_PREFIX;

		for(int i=1;;i++) {
			String newName = s + i;
			boolean found = true;
			for(int j=0; j<size(); j++) {
				ActionSequence rSet = get(j);
				if(newName.equals(rSet.label)) {
					found = false;
					break;
				}
			}
			if(found)
				return newName;
		}
	}

	/**
	 * Wraps the selected set's actions from listByMode(true) in list order, with IDs starting at
	 * 1. With no selected set the list is empty.
	 */
	public List getActions() {
		List results = new ArrayList();

		if(hasSelectedSet()) {
			ActionSequence rset = getSelectedSet();
			if (rset.listByMode(true).size() > 0) {

				int id = 1;
				for (Iterator it = rset.listByMode(true).iterator(); it.hasNext();) {
					Action cc = (Action) it.next();
					results.add(new RestructureAction(cc,id++));
				}
			}
		}

		return results;
	}

}
