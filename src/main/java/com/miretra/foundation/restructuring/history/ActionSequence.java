/*
 * Records restructuring actions applied to a model as an undoable history, with a cursor over the
 * action list and a second cursor over a separate stack of filter actions, and persists both, with
 * references to hidden elements, to XML. undo, redo, paste and addAndApply all go through
 * applyAction, which checks the view, applies or reverts one action, takes analyzer checkpoints
 * and drops any redo tail when a new action is recorded. applyAll replays a set onto a model: it
 * reapplies every action, re-hides the saved elements and runs optional post actions. buildOps
 * works the other way, deriving from the model's change flags a list of actions that would rebuild
 * it.
 */
package com.miretra.foundation.restructuring.history;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.ElementRef;
import com.miretra.foundation.restructuring.Action;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.foundation.restructuring.FlowStrategy;
import com.miretra.foundation.restructuring.HideAction;
import com.miretra.foundation.restructuring.Naming;
import com.miretra.foundation.restructuring.NodeMap;
import com.miretra.foundation.restructuring.RemoveAction;
import com.miretra.foundation.restructuring.RemoveNodesAction;
import com.miretra.foundation.restructuring.RestructureMarker;
import com.miretra.foundation.restructuring.TangleResult;
import com.miretra.foundation.restructuring.UnhideAction;
import com.miretra.foundation.restructuring.ActionSet;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.job.Job;
import com.miretra.util.job.ProgressJob;
import com.miretra.util.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * actions and filters are separate stacks; cursor is the index of the last applied entry of
 * actions and filterCursor the same for filters, with -1 meaning nothing applied; entries after a
 * cursor are undone and wait for redo until trimTo or a new forward action discards them.
 */
public class ActionSequence extends ActionSet {

	/**
	 * Modes read by collect through listByMode: MODE_ALL lists the recorded actions, MODE_PREFIX
	 * the mappings from getMappingCount/getMapping, MODE_FILTERED the refactorings list and
	 * MODE_NONE nothing. Any other value reaches the action branch but yields an empty list,
	 * because collectInto adds only in mode 0.
	 */
	public static final int MODE_ALL = 0;
	public static final int MODE_PREFIX = 1;
	public static final int MODE_FILTERED = 2; 
	public static final int MODE_NONE = 3;

	protected String label;
	/**
	 * Written as the "list" attribute by toXml and read back by load.
	 */
	protected int listMode;

	/**
	 * Null when a loaded set had no "hiview" attribute; applyAction then adopts the model's view
	 * on first use, while applyAll does nothing with a null view.
	 */
	protected String view; // view we operate in - to prevent applying
											// changes made in another view
	protected int cursor = -1;
	/**
	 * Analyzer result taken before the first action is applied (applyAction) or before a full
	 * replay (applyAll).
	 */
	protected TangleResult owner = null;
	/**
	 * Checkpoint of the current action after undo, redo, addAndApply or applyAll; null once no
	 * action is current.
	 */
	protected TangleResult pendingOwner = null;
	/**
	 * Rebuilt by collectHiddenItems after filter changes, saved as "hide" children and replayed as
	 * new HideActions by applyAll; null until load, a copy or a filter change fills it.
	 */
	protected List hidden; // list of ElementRef
	/**
	 * Forward RestructureMarker actions that are not recordable land here instead of in actions; a
	 * forward UnhideAction clears it and applyAll rebuilds it from hidden.
	 */
	protected List filters = new ArrayList<RestructureMarker>();

	/**
	 * Like cursor, set by its initializer after the superclass constructor has run.
	 */
	protected int filterCursor = -1;

	/**
	 * Saved as the "slicer" attribute only when non-null.
	 */
	protected Integer slicer;

	/**
	 * Whether the user has picked this set in the list of sets.
	 */
	private boolean selected = false;

	private boolean applyMap = false;

	public ActionSequence(String label) {
		this.label = label;
		listMode = MODE_ALL;
		// set here, not where declared: a field initializer would run after load() and replace
		// the view read from the saved set
		view = "Codemap";
	}

	/**
	 * Unlike the one-argument form, a null view here leaves the set unpinned until applyAction
	 * adopts the model's view.
	 */
	public ActionSequence(String label, String view) {
		this.label = label;
		listMode = MODE_ALL;
		this.view = view;
	}

	/**
	 * label, view, listMode, hidden and slicer have no initializers, so whatever the superclass
	 * constructor assigns to them (for example through load) is kept, while cursor, filters,
	 * filterCursor, owner, pendingOwner, selected and applyMap get their declared values
	 * afterwards.
	 */
	public ActionSequence(Element elem) {
		super(elem);
	}

	/**
	 * Same as copyAs with this set's own view.
	 */
	public ActionSequence copy(boolean full) {
		return copyAs(full, view);
	}

	/**
	 * With full set, FlowStrategy composites are unwound into their nested actions before copying,
	 * and the label prefix tells which kind was made. The copy is not marked generated, keeps
	 * version and list mode, and gets no filters, slicer, selected or applyMap values.
	 */
	public ActionSequence copyAs(boolean full, String viewName) {
		ActionSequence seq2 = new ActionSequence((full ? "Flattened copy of " : "Copy of ") + label);
		seq2.version = version;
		seq2.view = viewName;
		seq2.generated = false;
		seq2.setListMode(getListMode());

		// Each action is cloned through an XML round trip, so the copy holds no shared Action
		// instances. An action that fails to round-trip is logged and left out. The hidden ElementRef
		// objects themselves are shared.
		List allActions = listActions(full);
		for (int i = 0; i < allActions.size(); i++) {
			Action op = (Action) allActions.get(i);
			try {
				Element copyElem = op.writeTo(new Element("dummy"));
				Action opCopy = Chain.fromXml(copyElem);
				seq2.addAction(opCopy);
			} catch (Exception ex) {
				HeadwayLogger.severe("Error cloning action " + ex.getMessage());
				HeadwayLogger.logStackTrace(ex);
			}
		}

		// The cursor lands on the last action that survived the round trip, so every copied action
		// counts as applied in the copy's history.
		seq2.cursor = seq2.actions.size() - 1;
		// An empty hidden list leaves the copy's hidden at null, which isEmpty and toXml treat the
		// same way.
		if (hidden != null) {
			for (int i = 0; i < hidden.size(); i++) {
				if (seq2.hidden == null) {
					seq2.hidden = new ArrayList<ElementRef>();
				}
				seq2.hidden.add((ElementRef) hidden.get(i));
			}
		}

		return seq2;
	}

	/**
	 * The copy holds actions derived from the model's current state by buildOps instead of the
	 * recorded history; actions that fail the XML round trip are dropped without logging. buildOps
	 * calls resetState on each item it reaches through getChildren, so this changes the model.
	 */
	public ActionSequence consolidatedCopy(ModelComponent model) {
		ActionSequence seq2 = new ActionSequence("Consolidated copy of " + label);
		seq2.version = version;
		seq2.view = view;
		seq2.generated = false;
		seq2.setListMode(getListMode());

		// build ops takes the state of the model ....
		List allActions = buildOps(model);
		for (int i = 0; (allActions != null) && i < allActions.size(); i++) {
			Action op = (Action) allActions.get(i);
			try {
				Element copyElem = op.writeTo(new Element("dummy"));
				Action opCopy = Chain.fromXml(copyElem);
				seq2.addAction(opCopy);
			} catch (Exception ex) {
				// ignore;
			}
		}

		seq2.cursor = seq2.actions.size() - 1;
		if (hidden != null) {
			for (int i = 0; i < hidden.size(); i++) {
				if (seq2.hidden == null) {
					seq2.hidden = new ArrayList<ElementRef>();
				}
				seq2.hidden.add((ElementRef) hidden.get(i));
			}
		}
		return seq2;
	}

	/**
	 * trimTo discards every undone action and filter past the two cursors, so their redo is gone,
	 * then generated is set; while it is set, collect lists actions only up to cursor. Example: 5
	 * actions and cursor 2 lose the last two, and cursor stays 2.
	 */
	public void commit() {
		cursor = trimTo(actions, cursor);
		filterCursor = trimTo(filters, filterCursor);
		generated = true;
	}

	/**
	 * unwinds all actions, resets to beginning.
	 */
	public void uncommit() {
		// The loop resets every action, undone ones included. getActions runs while generated is
		// still set, so for a committed set only entries 0..cursor are copied into the fresh list
		// that replaces actions, and cursor points at its end; generated is cleared last to keep
		// that order.
		for (int i = 0; i < actions.size(); i++) {
			((Action) actions.get(i)).reset();
		}

		actions = getActions();
		cursor = getActions().size() - 1;
		filterCursor = trimTo(filters, filterCursor);

		generated = false;
	}

	/**
	 * The "active" attribute must be present, since its value is lower-cased with no null check;
	 * "list" and "slicer" must be integers when present or parsing throws. hidden is replaced only
	 * when at least one "hide" child exists, and super.load runs after these fields are set.
	 */
	@Override
	protected void load(Element elem) {

		label = elem.getAttributeValue("name");
		generated = elem.getAttributeValue("active").toLowerCase().equals("true");

		if (elem.getAttributeValue("list") != null) {
			setListMode((new Integer(elem.getAttributeValue("list"))).intValue());
		}

		if (elem.getAttributeValue("todo") != null) {
			modelled = elem.getAttributeValue("todo").toLowerCase().equals("true");
		}

		if (elem.getAttributeValue("slicer") != null) {
			setSlicer(Integer.parseInt(elem.getAttributeValue("slicer")));
		}

		view = elem.getAttributeValue("hiview");
		if (elem.getChild("hide") != null) {
			hidden = new ArrayList<ElementRef>();
			Iterator hideI = elem.getChildren("hide").iterator();
			while (hideI.hasNext()) {
				hidden.add(new ElementRef((Element) hideI.next(), "item"));
			}
		}

		super.load(elem);
	}

	/**
	 * Ensures ready for application: calls Action.restore() for each
	 * Action, then resets the cursor.
	 */
	void setup() {

		Iterator opIter = actions.iterator();
		while (opIter.hasNext()) {
			Action op = (Action) opIter.next();
			// A failing restore is logged and the action stays in the list, still counted by
			// resetCursor.
			try {
				op.restore();
			} catch (Exception ex) {
				ex.printStackTrace();
				HeadwayLogger.info("[Warning] Failed to setup restructuring " + op.toString() + " (" + ex.getMessage()
						+ ")");
			}
		}

		resetCursor();
	}

	/**
	 * Treats the whole raw list as applied; an empty list gives -1.
	 */
	public final void resetCursor() {
		cursor = actions.size() - 1;
	}

	@Override
	public final Element toXml(boolean annotate) {
		// Mirrors load: the same attribute names, with hiview and slicer left out when null and
		// one "hide" child per hidden reference. Without hiview a reloaded set has a null view,
		// and applyAll then returns without applying.
		Element elem = super.toXml(annotate);
		elem.setAttribute("name", label);
		if (view != null) {
			elem.setAttribute("hiview", view);
		}
		elem.setAttribute("active", Boolean.toString(generated));
		elem.setAttribute("todo", Boolean.toString(modelled));
		elem.setAttribute("list", "" + getListMode());

		if (getSlicer() != null) {
			elem.setAttribute("slicer", "" + getSlicer());
		}

		if (hidden != null && hidden.size() > 0) {
			Iterator hideI = hidden.iterator();
			while (hideI.hasNext()) {
				Element hideElem = XmlUtil.addChild(elem, "hide");
				((ElementRef) hideI.next()).writeTo("item", hideElem);
			}
		}
		return elem;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * @return whether publishing applies the set's mapping to the published model
	 */
	public boolean isApplyMap() {
		return applyMap;
	}

	public void setApplyMap(boolean applyMap) {
		this.applyMap = applyMap;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final Integer getSlicer() {
		return slicer;
	}

	public final void setSlicer(Integer slicer) {
		this.slicer = slicer;
	}

	public final void setListMode(int listMode) {
		this.listMode = listMode;
	}

	public final int getListMode() {
		return listMode;
	}

	/**
	 * Besides the superclass clearing, resets cursor and pendingOwner; owner, filters,
	 * filterCursor and hidden are left as they were.
	 */
	@Override
	public void clear() {
		super.clear();
		cursor = -1;
		pendingOwner = null;
	}

	/**
	 * Removes from the actions list any existing actions that are not currently
	 * applied.
	 */
	public void pruneUnapplied() {
		// First drops the undone tail with trimTo, then removes any remaining action whose
		// isApplied is false. Iterating a copy lets actions shrink during the loop; remove(Object)
		// takes the first equal entry.
		cursor = trimTo(actions, cursor);

		List l2 = new ArrayList(actions);
		for (int i = 0; i < l2.size(); i++) {
			if (!((Action) l2.get(i)).isApplied()) {
				actions.remove(l2.get(i));
			}
		}

		cursor = actions.size() - 1;
	}

	@Override
	public boolean isEmpty() {
		// Hidden references alone make the set non-empty; getActions honours the committed cursor,
		// so a committed set at cursor -1 with no hides counts as empty.
		return getActions().size() == 0 && (hidden == null || hidden.size() == 0);
	}

	/**
	 * sets the owner, and the pending owner too if none is set.
	 * 
	 * @param owner
	 */
	public void setOwner(TangleResult owner) {
		this.owner = owner;
		if (getPendingOwner() == null) {
			setPendingOwner(owner);
		}
	}

	public TangleResult getOwner() {
		return owner;
	}

	public void setPendingOwner(TangleResult owner) {
		this.pendingOwner = owner;
	}

	public TangleResult getPendingOwner() {
		return pendingOwner;
	}

	/**
	 * Reads the raw actions list at cursor, so a FlowStrategy composite comes back whole; null
	 * when nothing is applied.
	 */
	public Action getCurrent() {
		if (getActions().size() > 0 && cursor > -1) {
			return (Action) actions.get(cursor);
		}

		return null;
	}

	@Override
	public List getActions() {
		return collect(MODE_ALL, false);
	}

	/**
	 * unwinds op composites
	 */
	public List listActions(boolean b) {
		return collect(MODE_ALL, b);
	}

	public List listByMode(boolean unwind) {
		return collect(getListMode(), unwind);
	}

	/**
	 * Only the MODE_ALL path looks at actions. When generated is set, entries after cursor are
	 * left out: with 4 actions and cursor 1, only the first two are listed, and a cursor at or
	 * beyond the size throws IllegalStateException. Otherwise every action is listed, applied or
	 * not. Each call returns a new list.
	 */
	private List
			collect(int mode, boolean unwind) {

		List ops = new ArrayList();
		if (mode == MODE_NONE) {
			ops.clear();
		} else if (mode == MODE_PREFIX) {
			for (int i = 0; i < getMappingCount(); i++) {
				ops.add(getMapping(i));
			}
		} else if (mode == MODE_FILTERED) {
			for (int i = 0; i < refactorings.size(); i++) {
				ops.add(refactorings.get(i));
			}
		} else if (isGenerated()) {
			if (cursor >= actions.size()) {
				throw new IllegalStateException("Set index is out of scope");
			}

			for (int i = 0; i <= cursor && i < actions.size(); i++) {
				collectInto(ops, (Action) actions.get(i), unwind, mode);
			}
		} else {
			for (int i = 0; i < actions.size(); i++) {
				collectInto(ops, (Action) actions.get(i), unwind, mode);
			}
		}
		return ops;
	}

	/**
	 * When unwinding, a FlowStrategy contributes the actions of its nested actionSet, recursively
	 * and in order; one with an empty nested set is kept as itself. Example: composite C holding A
	 * and composite D holding B yields A, B. Nothing is added unless mode is 0 (MODE_ALL).
	 */
	private void collectInto(List ops, Action op, boolean unwind, int mode) {

		if (unwind && op instanceof FlowStrategy) {
			FlowStrategy co = (FlowStrategy) op;
			if (co.actionSet.actions.size() > 0) {
				for (int i = 0; i < co.actionSet.actions.size(); i++) {
					collectInto(ops, (Action) co.actionSet.actions.get(i), unwind, mode);
				}
			} else {
				if (mode == 0) {
					ops.add(op);
				}
			}
		} else {

			if (mode == 0) {
				ops.add(op);
			}
		}
	}

	/**
	 * checks if this set of actions can be applied for the given model
	 */
	public boolean isApplicable(ModelComponent model) {

		// A null view accepts any model's view; the model must also report isReady.
		if (view != null && !view.equals(model.view.getLabel())) {
			return false;
		}

		if (!model.isReady()) {
			return false;
		}

		return true;
	}

	public String getView() {
		return view;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * With b true, activates actions from the start up to but not including op; with b false,
	 * deactivates from the end back to, but not including, op. If op is absent, the whole list
	 * changes. Example: [A, B, C, D] and op C: true activates A and B, false deactivates only D.
	 * Matching uses equals.
	 */
	public void setStateUpTo(Action op, boolean b) {
		if (b) {
			for (int i = 0; i < actions.size(); i++) {
				Action op2 = (Action) actions.get(i);
				if (op2.equals(op)) {
					return;
				}

				op2.setActive(b);
			}
		} else {
			for (int i = actions.size() - 1; i >= 0; i--) {
				Action op2 = (Action) actions.get(i);
				if (op2.equals(op)) {
					break;
				}
				op2.setActive(b);
			}
		}
	}

	/**
	 * Paste is offered only when the current action is a RemoveAction or RemoveNodesAction.
	 */
	public boolean canPasteCut() {
		if (getCurrent() != null) {
			Action curOp = getCurrent();
			if (curOp instanceof RemoveAction || curOp instanceof RemoveNodesAction) {
				return true;
			}
		}

		return false;
	}

	public boolean canRedo() {
		// True when entries past the cursor wait to be redone.
		return actions.size() > 0 && cursor < actions.size() - 1;
	}

	public Action peekRedo() {
		return canRedo() ? (Action) actions.get(cursor + 1) : null;// peek
																			// ahead
	}

	/**
	 * Undoes the current cut first, so the nodes are back under their original parents, then
	 * applies and records a new action moving them under owner. When undo returns a message
	 * nothing more happens. The undone cut stays past the cursor and applyAction drops it as redo
	 * tail if the new action is recordable. Returns null on success or when nothing needs moving,
	 * otherwise a message.
	 */
	public synchronized String paste(ModelComponent model, TangleAnalyzer pb, Element2 owner)
			throws Exception {
		if (canPasteCut()) {

			Action curOp = getCurrent();
			if (curOp instanceof RemoveAction) {
				RemoveAction cutOp = (RemoveAction) curOp;
				if (undo(model, pb) == null) {
					// After the undo the node is under its original parent; pasting there leaves
					// the cut undone and records nothing.
					if (cutOp.getNode().getParent() == owner) {
						// cut and pasted back to the same parent: ignore
						return null;
					}
					return addAndApply(model, Chain.createMove(cutOp.getNode(), owner), pb);
				} else {
					return "Can't undo the cut.";
				}
			} else if (curOp instanceof RemoveNodesAction) {
				RemoveNodesAction cutOp = (RemoveNodesAction) curOp;
				if (undo(model, pb) == null) {
					// Only RemoveAction sub-actions are moved, and only those whose node is not
					// already under owner; owner is passed as both target arguments of the
					// layering action.
					List filteredItems = new ArrayList();
					Iterator opIter = cutOp.getSubActions().iterator();
					while (opIter.hasNext()) {
						Action op = (Action) opIter.next();
						if (op instanceof RemoveAction) {
							RemoveAction cutOp2 = (RemoveAction) op;
							if (cutOp2.getNode().getParent() != owner) {
								filteredItems.add(cutOp2.node);
							}
						}
					}

					if (filteredItems.size() == 0) {
						return null;
					}

					return addAndApply(model, Chain.createLayering(filteredItems, owner, owner), pb);
				} else {
					return "Can't undo the cut.";
				}
			} else {
				return "Don't know how to paste: " + curOp.toString();
			}
		} else {
			return "Nothing to paste";
		}
	}

	/**
	 * Precondition: canRedo, otherwise actions.get throws (the finally block still saves).
	 * applyAction runs with forward false, so the redone action is not recorded again and no tail
	 * is trimmed. After the cursor moves, a missing checkpoint is computed on demand, which needs
	 * pb to be non-null, and becomes the pending owner.
	 */
	public synchronized String redo(ModelComponent model, TangleAnalyzer pb)
			throws Exception {

		try {
			Action redo = (Action) actions.get(cursor + 1);
			if (actions.contains(redo)) {
				if (!redo.isApplied()) {
					String result = applyAction(model, redo, true, false, pb, true);
					if (result != null) {
						return result;
					} else {
						cursor++;
						Action curOp = getCurrent();
						if (curOp != null) {
							if (curOp.getCheckpoint() == null) {
								curOp.setCheckpoint(pb.analyze(model, null));
							}
							setPendingOwner(curOp.getCheckpoint());
							return null;
						} else {
							setPendingOwner(null);
							return null;
						}
					}
				} else {
					return "Operation already applied, so cannot redo op " + redo;
				}
			} else {
				return "Operation not contained, so cannot redo op " + redo;
			}
		} finally {
			save(model);
		}
	}

	public boolean canRedoFilter() {
		return filters.size() > 0 && filterCursor < filters.size() - 1;
	}

	public Action peekRedoFilter() {
		return canRedoFilter() ? (Action) filters.get(filterCursor + 1) // peek next filter
				: null;
	}

	/**
	 * Precondition: canRedoFilter. On success the filter cursor advances, trimTo discards any
	 * undone actions in the main history, and hidden is rebuilt from the model's tree.
	 */
	public synchronized String redoFilter(ModelComponent model, TangleAnalyzer pb)
			throws Exception {
		try {
			Action redo = (Action) filters.get(filterCursor + 1);
			if (filters.contains(redo)) {
				if (!redo.isApplied()) {

					String result = applyAction(model, redo, true, false, pb, true);
					if (result != null) {
						return result;
					} else {
						filterCursor++;
						cursor = trimTo(actions, cursor);
						hidden = collectHiddenItems(model.root, new ArrayList());
						return null;
					}
				} else {
					return "Operation already applied, so cannot redo filter " + redo;
				}
			} else {
				return "Operation not contained, so cannot redo filter " + redo;
			}
		} finally {
			save(model);
		}
	}

	public boolean canUndo() {
		return actions.size() > 0 && cursor > -1;
	}

	public Action peekUndo() {
		return canUndo() ? (Action) actions.get(cursor)
				: null;
	}

	/**
	 * Precondition: cursor at least 0, otherwise actions.get throws. The revert passes a null
	 * analyzer, so it takes no checkpoint and sets no owner; the new current action's checkpoint
	 * is then computed on demand with pb. An action that is not applied is just removed from the
	 * history without touching the model.
	 */
	public synchronized String undo(ModelComponent model, TangleAnalyzer pb)
			throws Exception {
		try {
			Action undo = (Action) actions.get(cursor);
			if (actions.contains(undo)) {
				if (undo.isApplied()) {
					String result = applyAction(model, undo, false, false, null, true);
					if (result != null) {
						return result;
					} else {
						cursor--;

						Action curOp = getCurrent();
						if (curOp != null) {
							if (curOp.getCheckpoint() == null) {
								curOp.setCheckpoint(pb.analyze(model, null));
							}
							setPendingOwner(curOp.getCheckpoint());
							return null;
						} else {
							setPendingOwner(null);
							return null;
						}
					}
				} else {
					actions.remove(undo);
					cursor--;
					return null;
				}
			} else {
				return "Operation not contained, so cannot undo op " + undo;
			}
		} finally {
			save(model);
		}
	}

	public boolean canUndoFilter() {
		return filters.size() > 0 && filterCursor > -1;
	}

	public Action peekUndoFilter() {
		return canUndoFilter() ? (Action) filters.get(filterCursor) : null;
	}

	/**
	 * Reverts the last applied filter and rebuilds hidden from the model, or drops an unapplied
	 * filter from the stack; unlike undo it touches no checkpoint or owner.
	 */
	public synchronized String undoFilter(ModelComponent model)
			throws Exception {
		try {
			Action undo = (Action) filters.get(filterCursor);
			if (filters.contains(undo)) {
				if (undo.isApplied()) {
					String result = applyAction(model, undo, false, false, null, true);
					if (result != null) {
						return result;
					} else {
						filterCursor--;
						hidden = collectHiddenItems(model.root, new ArrayList());
						return null;
					}
				} else {
					filters.remove(undo);
					filterCursor--;
					return null;
				}
			} else {
				return "Operation not contained, so cannot undo filter " + undo;
			}
		} finally {
			save(model);
		}
	}

	/**
	 * Rejects an action already in the history or already applied. applyAction runs with forward
	 * true, which records it: recordable actions go into actions after any redo tail is dropped,
	 * other RestructureMarkers into filters, and an UnhideAction clears filters. pendingOwner
	 * changes only when the action ends up with a checkpoint.
	 */
	public synchronized String addAndApply(ModelComponent model, Action operation,
			TangleAnalyzer pb) throws Exception {
		if (!actions.contains(operation)) {
			if (!operation.isApplied()) {
				String result = applyAction(model, operation, true, true, pb, true);
				if (result != null) {
					return result;
				} else {
					if ((operation.getCheckpoint() == null) && (pb != null) && operation.isRecordable()) {
						operation.setCheckpoint(pb.analyze(model, null));
					}
					if (operation.getCheckpoint() != null) {
						setPendingOwner(operation.getCheckpoint());
					}

					return null;
				}
			} else {
				return "Operation already applied, so cannot add op " + operation;
			}
		} else {
			return "Operation already contained, so cannot add op " + operation;
		}
	}

	/**
	 * Applies the op (or reverts it when applying is false). The model is only
	 * saved if saveProject is set.
	 */

	private String applyAction(ModelComponent model, Action action, boolean applying,
			boolean forward, TangleAnalyzer pb, boolean saveProject)
			throws Exception {
		// A returned string is a failure message and null is success. The view test comes first; a
		// set with no view adopts the model's on its first use, which then turns other views away.
		try {

			if (!isApplicable(model)) {
				return "Action created in the " + view + " view. Cannot apply to " + model.view.getLabel() + ".";
			} else {
				if (view == null) {
					view = model.view.getLabel();
				}
			}

			model.beginUpdate();

			if (applying) {
				if (!action.isApplied()) {
					// On the first action of an empty set with no owner yet, the analyzer result
					// before any change becomes the owner, and through setOwner the pending owner
					// if none is set.
					if (pb != null && actions.size() == 0 && pb.hasItems() && owner == null) {
						setOwner(pb.analyze(model, null));
					}

					long t1 = System.currentTimeMillis();
					String result = action.apply(model, 0);
					long t2 = System.currentTimeMillis();

					float secs = (t2 - t1) / 1000f;
					HeadwayLogger.info("Finished \"" + action.description + "\" in " + secs + " seconds");

					List applied = getActions();
					// ix is the action's 1-based position among the listed actions, or size plus
					// one for a new action; with a committed set getActions stops at cursor, so
					// later actions count as new.
					int ix = applied.contains(action) ? applied.indexOf(action) : applied.size();
					ix++;

					// The checkpoint interval grows with the history: up to 20 actions every
					// action, 21 to 39 every second, and from 40 on size / 20, e.g. 45 actions
					// gives 2 and 100 gives 5.
					if (pb != null) {
						int actSize = actions.size();
						if (actSize <= 20) {
							pb.setMode(1);
						} else if (actSize > 20 && actSize < 40) {
							pb.setMode(2);
						} else {
							pb.setMode(actSize / 20);
						}
					}

					// The getMode() > 0 test keeps the modulo from dividing by zero. Example: with
					// mode 5, the action at position 35 gets a checkpoint and the one at 36 has
					// its checkpoint cleared to null. Only recordable actions with an analyzer
					// that has items qualify.
					if (action.isRecordable() && pb != null && pb.hasItems() && pb.getMode() > 0
							&& ix % pb.getMode() == 0) {
						action.setCheckpoint(pb.analyze(model, null));
					} else {
						action.setCheckpoint((TangleResult) null);
					}

					// hidden is rebuilt for any forward RestructureMarker, before the result is
					// checked.
					if (forward && action instanceof RestructureMarker) {
						hidden = collectHiddenItems(model.root, new ArrayList());
					}
					if (result == null) {
						if (saveProject) {
							model.root.fireChanged();
						}
						// The three recording branches are exclusive and tested in this order, so
						// a recordable RestructureMarker goes into actions, not filters. A new
						// action replaces the redo tail: with 5 actions and cursor 2, two are
						// removed before the append and the cursor lands on the new one. Recording
						// a main action also discards undone filters.
						if (forward && action.isRecordable()) {
							int removeCount = actions.size() - 1 - cursor;
							for (int i = 0; i < removeCount; i++) {
								actions.remove(actions.size() - 1);
							}

							actions.add(action);
							cursor = actions.size() - 1;
							filterCursor = trimTo(filters, filterCursor);
						} else if (forward && action instanceof UnhideAction) {

							// An unhide drops all filters, applied ones included.
							filters.clear();
							filterCursor = -1;
						} else if (forward && action instanceof RestructureMarker) {
							// If doing a redo of a filter, then must trim off those that
							// have been undone
							int removeCount = filters.size() - 1 - filterCursor;
							for (int i = 0; i < removeCount; i++) {
								filters.remove(filters.size() - 1);
							}

							filters.add(action);
							filterCursor = filters.size() - 1;
							cursor = trimTo(actions, cursor);
						}
						return null;
					} else {

						return result;
					}
				}
				// Reached when the action is already applied; nothing changes, though the finally
				// block may still save.
				return null;
			}
			// Reverting runs only for an applied action and fires a model change whatever
			// saveProject says; reverting an unapplied action does nothing and returns null.
			if (action.isApplied()) {
				String result = action.undo(0, false);
				model.root.fireChanged();
				if (result != null) {
					return result;
				}
			}
			return null;
		} finally {
			// applyAll passes saveProject false for each action and saves once at the end.
			if (saveProject) {
				save(model);
			}
		}

	}

	/**
	 * Removes the entries after cursorParam and returns the new last index. Example: 5 items and
	 * cursor 2 removes two and returns 2; cursor -1 empties the list and returns -1; a cursor at
	 * or past the end removes nothing and returns size - 1.
	 */
	private int trimTo(List itemList, int cursorParam) {
		int removeCount = itemList.size() - 1 - cursorParam;
		for (int i = 0; i < removeCount; i++) {
			itemList.remove(itemList.size() - 1);
		}
		int newCursorpos = itemList.size() - 1;
		return newCursorpos;
	}

	/**
	 * Collects references to all hidden items below the given item. Any target
	 * of a filter op is hidden and so wont be found by normal recursion ...
	 */
	private List collectHiddenItems(Element2 item, List buff) {

		// References to an item's hidden children come before those of their descendants; both
		// hidden and visible children are descended into.
		if (item.hasHiddenChildren()) {
			List hide = item.getHiddenChildren();
			Iterator hideI = hide.iterator();
			while (hideI.hasNext()) {
				buff.add(new ElementRef((Element2) hideI.next()));
			}

			Iterator i = hide.iterator();
			while (i.hasNext()) {
				Element2 i2 = (Element2) i.next();
				collectHiddenItems(i2, buff);
			}
		}

		List l = item.getChildren();
		Iterator i = l.iterator();
		while (i.hasNext()) {
			Element2 i2 = (Element2) i.next();
			collectHiddenItems(i2, buff);
		}

		return buff;
	}

	/**
	 * Replays the whole set with no post actions.
	 */
	public void apply(ModelComponent model, TangleAnalyzer pb,
			Job job) {
		applyAll(model, pb, job, null);
	}

	/**
	 * applies all actions of this set, then restores the hides.
	 * 
	 * @param postActions
	 *            - actions that are run but not recorded in this set
	 */
	public void applyAll(ModelComponent model, TangleAnalyzer pb, Job job,
			List postActions) {

		// With at least one action, every action is flagged unapplied so applyAction really
		// reapplies it; each is then applied if active and skipped otherwise, since reverting an
		// unapplied action does nothing. A null view or a model that fails isApplicable ends the
		// call here, skipping hides and post actions, though the finally block still fires and
		// saves.
		try {
			if (actions != null && actions.size() > 0) {
				Iterator opsI = actions.iterator();

				while (opsI.hasNext()) {
					Action op = (Action) opsI.next();
					op.setApplied(false);
				}

				if (view == null) {
					return;
				} else {
					if (!isApplicable(model)) {
						return;
					}
				}

				// When the analyzer has items, owner is refreshed; pendingOwner is set again after
				// the loop anyway.
				if (pb != null && pb.hasItems()) {
					setOwner(pb.analyze(model, null));
				}
 
				String jobName = "Applying " + getActions().size() + " action(s)";
				ProgressJob opJP = job == null ? null : new ProgressJob(job, jobName, getActions().size());

				if (opJP != null) {
					job.fireProgressStart(opJP);
				}

				// Failures are logged per action and the loop continues. Cancelling breaks this
				// loop; the hide loop then stops after its first hide, and post actions still run
				// in full.
				opsI = actions.iterator();
				while (opsI.hasNext()) {
					Action op = (Action) opsI.next();
					try {
						if (op.getElement() != null) {
							op.restore();
						}

						String result = applyAction(model, op, op.isActive(), false, pb, false);
						if (result != null) {
							HeadwayLogger.info("[Warning] Failed to apply " + op + " (" + result + ")");
						}
					} catch (Exception ex) {
						HeadwayLogger.info("[Warning] Failed to prepare/apply " + op);
						HeadwayLogger.logStackTrace(ex);
					}

					if (opJP != null) {
						job.fireProgress(opJP, true);
						if (job.isCancelled()) {
							break;// out of loop
						}
					}
				}

				// The replay leaves cursor as it was, so this checkpoint belongs to the action the
				// cursor already pointed at.
				Action curOp = getCurrent();
				if (curOp != null) {
					if (curOp.getCheckpoint() == null && pb != null) {
						curOp.setCheckpoint(pb.analyze(model, null));
					}
					setPendingOwner(curOp.getCheckpoint());
				} else {
					setPendingOwner(null);
				}

				if (opJP != null) {
					job.fireProgressEnd(opJP);
				}
 
			}

			if (hidden != null && hidden.size() > 0) {
				String jobName = "Restoring " + hidden.size() + " hides";
				ProgressJob opJP = job == null ? null : new ProgressJob(job, jobName, hidden.size());
				if (opJP != null) {
					job.fireProgressStart(opJP);
				}

				// The filter stack is rebuilt from hidden: each reference becomes a new
				// HideAction, applied with forward false so applyAction does not record it, and
				// pushed here only when it succeeds, leaving filterCursor on the last successful
				// hide.
				filters.clear();
				filterCursor = -1;

				Iterator opsI = hidden.iterator();
				while (opsI.hasNext()) {
					try {
						ElementRef hideCol = (ElementRef) opsI.next();
						HideAction op = new HideAction(hideCol);
						String result = applyAction(model, op, op.isActive(), false, pb, false);
						if (result != null) {
							HeadwayLogger.info("[Warning] Failed to hide " + op + " (" + result + ")");
						} else {
							filters.add(op);
							filterCursor++;
						}
					} catch (Exception ex) {
						HeadwayLogger.info("[Warning] Failed to restore hide (" + ex.getMessage() + ")");
						HeadwayLogger.logStackTrace(ex);
					}
					if (opJP != null) {
						job.fireProgress(opJP, true);
						if (job.isCancelled()) {
							break;// out of loop
						}
					}
				}
				if (opJP != null) {
					job.fireProgressEnd(opJP);
				}
			}

			// Post actions take the same path but are never added to actions or filters, and this
			// loop does not check for cancellation.
			if (postActions != null && postActions.size() > 0) {
				String jobName = "Running " + postActions.size() + " structural actions";
				ProgressJob opJP = job == null ? null : new ProgressJob(job, jobName, postActions.size());
				if (opJP != null) {
					job.fireProgressStart(opJP);
				}
				for (int i = 0; i < postActions.size(); i++) {
					Action op = (Action) postActions.get(i);
					try {
						if (op.getElement() != null) {
							op.restore();
						}
						String result = applyAction(model, op, op.isActive(), false, pb, false);
						if (result != null) {
							HeadwayLogger.info("[Warning] Failed to apply post-action " + op + " (" + result + ")");
						}
					} catch (Exception ex) {
						HeadwayLogger.info("[Warning] Failed to prepare/apply post-action " + op);
						HeadwayLogger.logStackTrace(ex);
					}

					if (opJP != null) {
						job.fireProgress(opJP, true);
					}
				}

				if (opJP != null) {
					job.fireProgressEnd(opJP);
				}
			}
		} finally {
			// Runs after an early return or an exception as well.
			model.root.fireChanged();
			save(model);
		}
	}

	/**
	 * Ignored on a committed set. Removing an entry at or before the cursor shifts the cursor
	 * down: cursor 3 and removal at index 1 leaves cursor 2.
	 */
	public void removeAction(Action action) {
		if (!isGenerated() && actions.contains(action)) {
			int ix = actions.indexOf(action);
			actions.remove(action);
			if (ix <= cursor) {
				cursor--;
			}
		}
	}

	/**
	 * Removes unapplied actions.
	 */
	public void rebuildApplied() {
		// The list comes through getActions, so on a committed set undone entries are dropped
		// along with unapplied ones; the cursor ends on the last kept action.
		List l = new ArrayList();
		Iterator i = getActions().iterator();
		while (i.hasNext()) {
			Action op = (Action) i.next();
			if (op.isApplied()) {
				l.add(op);
			}
		}

		actions = l;
		cursor = actions.size() - 1;
	}

	@Override
	public String toString() {
		return getLabel() + (isModelled() ? " (shared) " : "");
	}

	/**
	 * Builds a list of actions that would recreate this model
	 */
	public List buildOps(ModelComponent model) {

		List ops = new ArrayList();

		// Result order: placing actions from a pre-order walk, then hides, then edge changes, then
		// renames that give deduplicated items their earlier names back. The model's names are
		// restored as well, and markAll marks every item reachable through getChildren before and
		// after. A null model gives an empty list.
		if (model != null) {
			List toRevert = new ArrayList();
			markAll(model.root);
			// The root gets no name map, so it must not be added, created or moved; uniqueName
			// would dereference the null map.
			collectOps(model, model.root, ops, null, toRevert);
			collectHidden(model, model.root, ops);
			collectLinks(model, model.root, ops);

			for (int i = 0; i < toRevert.size(); i++) {
				Rename r = (Rename) toRevert.get(i);
				ops.add(Chain.createRename(r.node, r.oldName));
				r.node.setName(r.oldName);
			}

			markAll(model.root);
		}
		return ops;
	}

	/**
	 * Hidden children are not visited, only those returned by getChildren.
	 */
	private void markAll(Element2 item) {

		item.setMarked(true);
		// recurse all children
		Iterator i = item.getChildren().iterator();
		while (i.hasNext()) {
			markAll((Element2) i.next());
		}

	}

	/**
	 * @param ops
	 *            - results here
	 * @param parentChildren
	 *            - names already taken at this level, used for duplicate name
	 *            checks
	 * @param toUndo
	 *            - for duplicate naming, as dup items are renamed, the original
	 *            names are recorded here so they can be reverted afterwards
	 */

	private void collectOps(ModelComponent model, Element2 item, List ops, NodeMap parentChildren,
			List toUndo) {
		// Each item yields at most one placing action, tested in this order: added extensions
		// become subgraphs, added folders new folders, any other added item throws, created and
		// unmoved items new nodes, moved items moves to their current parent. Then any ordering is
		// emitted, resetState is called on the item, and the children follow with a name map built
		// for this item.
		if (item.isAdded() && "extension".equals(item.getKind())) {
			ops.add(Chain.createSubgraph(item.getParent(), uniqueName(item, parentChildren, toUndo)));
		} else if (item.isAdded() && "folder".equals(item.getKind())) {

			ops.add(Chain.createAddFolder(item.getParent(), uniqueName(item, parentChildren, toUndo)));
		} else if (item.isAdded()) {
			throw new IllegalStateException("Something added that is not an Extension or a Folder");
		} else if (item.isCreated() && !item.isMoved()) {
			String name = uniqueName(item, parentChildren, toUndo);
			ops.add(Chain.createAddNode(item.getParent(), name));
			// A new node's name is registered so later siblings are checked against it.
			parentChildren.putByName(item);
		} else if (item.isMoved()) {
			ops.add(Chain.createMove(new ElementRef(item),
					new ElementRef(item.getParent()),
					uniqueName(item, parentChildren, toUndo)));
		}

		if (item.hasOrdering()) {
			ops.add(Chain.createSetOrdering(item, item.getOrdering()));
		}

		item.resetState(true, true);

		// recursively process children
		NodeMap childNames = childSet(item);
		Iterator i = item.getChildren().iterator();
		while (i.hasNext()) {
			collectOps(model, (Element2) i.next(), ops, childNames, toUndo);
		}

	}

	/**
	 * Builds the set of children of a parent used for duplicate name checks.
	 */
	private NodeMap childSet(Element2 parent) {

		NodeMap children = new NodeMap();
		Iterator i = parent.getChildren().iterator();
		while (i.hasNext()) {
			Element2 item = (Element2) i.next();
			// Names in the map: visible children neither moved nor added, hidden children neither
			// linked nor added, and moved items still moved, not added and with no original
			// parent.
			if (!item.isMoved()) {
				if (!item.isAdded()) {
					children.putByName(item);
				}
			}
		}

		if (parent.getHiddenChildren() != null) {
			i = parent.getHiddenChildren().iterator();
			while (i.hasNext()) {
				Element2 item = (Element2) i.next();
				if (!item.isLinked() && !item.isAdded()) {
					children.putByName(item);
				}
			}
		}

		if (parent.getMovedItems() != null) {
			i = parent.getMovedItems().iterator();
			while (i.hasNext()) {
				Element2 item = (Element2) i.next();
				if (!item.isAdded() && item.isMoved() && item.getOriginalParent() == null) {
					children.putByName(item);
				}
			}
		}

		return children;
	}

	/**
	 * ensures there is no dup name when creating this new item
	 */

	private String uniqueName(Element2 item, NodeMap parentChildren, List toRevert) {
		// Only a clashing name changes: Naming.makeUnique picks a free one, it is registered in
		// the map, the model item is renamed and a Rename keeps the old name for buildOps to
		// restore. Without a clash the derived name is returned unchanged.
		String derivedName = item.getName(true);
		if (parentChildren.containsByName(item)) {
			String uniqueName = derivedName;
			uniqueName = Naming.makeUnique(parentChildren, uniqueName, item.getType());
			parentChildren.putWithPrefix(uniqueName, item);
			item.setName(uniqueName);

			// remember the original name so it can be restored
			toRevert.add(new Rename(item, derivedName));
			derivedName = uniqueName;
		}

		return derivedName;
	}

	/**
	 * Pairs a renamed node with the name it had before uniqueName; buildOps emits a rename back
	 * and restores the model name.
	 */
	private class Rename {
		final Element2 node;
		final String oldName;

		public Rename(Element2 n, String name) {
			this.node = n;
			this.oldName = name;
		}
	}

	/**
	 * Starts a hidden-subtree walk at each item's hidden children while descending through visible
	 * children.
	 */
	private void collectHidden(ModelComponent model, Element2 item, List ops) {
		List l = item.getHiddenChildren();
		if (l != null) {
			for (int i = 0; i < l.size(); i++) {
				collectHiddenRecursive(model, (Element2) l.get(i), ops);
			}
		}

		Iterator i = item.getChildren().iterator();
		while (i.hasNext()) {
			collectHidden(model, (Element2) i.next(), ops);
		}

	}

	private void collectHiddenRecursive(ModelComponent model, Element2 item, List ops) {
		// Hides are emitted for hidden items not flagged added; the walk continues into children
		// either way.
		if (item.isHidden() && !item.isAdded()) {
			ops.add(Chain.createHide(new ElementRef(item)));
		}

		Iterator i = item.getChildren().iterator();
		while (i.hasNext()) {
			collectHiddenRecursive(model, (Element2) i.next(), ops);
		}
	}

	private void collectLinks(ModelComponent model, Element2 item, List ops) {

		// Each link the model cannot find becomes an add-edge action; each base link the model
		// still finds but whose graph no longer contains it becomes a remove-edge action. Either
		// is skipped when model.getElement cannot resolve both ends.
		if (item.getLinks() != null) {
			List links = item.getLinks();
			for (int i = 0; i < links.size(); i++) {
				Edge link = (Edge) links.get(i);
				if (model.findLink(link) == null) {
					Element2 persistSource = model.getElement(link.from);
					Element2 persistTarget = model.getElement(link.to);

					if (persistSource != null && persistTarget != null) {

						ops.add(Chain.createAddEdge(persistSource, persistTarget));
					}
				}

			}
		}

		if (item.getBaseLinks() != null) {
			List links = item.getBaseLinks();
			for (int i = 0; i < links.size(); i++) {
				Edge link = (Edge) links.get(i);
				if (model.findLink(link) != null) {
					if (!link.getGraph().getEdges().contains(link)) {
						Element2 persistSource = model.getElement(link.from);
						Element2 persistTarget = model.getElement(link.to);

						if (persistSource != null && persistTarget != null) {

							ops.add(Chain.createRemoveEdge(persistSource, persistTarget));
						}
					}
				}
			}
		}

		// recursively process children
		Iterator i = item.getChildren().iterator();
		while (i.hasNext()) {
			collectLinks(model, (Element2) i.next(), ops);
		}

	}

}
