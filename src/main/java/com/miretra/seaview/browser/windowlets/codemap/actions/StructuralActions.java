/*
 * Builds the code map's edit menu entries and keeps their enabled state in step with the
 * selection. setSelectedCells fills a shared list of selected cells and refreshes every entry
 * registered through add; each entry's refresh judges from that list and the widget's runtime. On
 * perform an entry copies the list, builds its edit with create, and either hands it to the code
 * map browser as a job (restructurings and group moves) or performs it on the runtime's layering
 * system at once. Cut and Paste share cutCells: Cut only records the cells, Paste moves them onto
 * the first selected cell.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.operation.ClearOperation;
import com.miretra.foundation.layering.operation.MarkCellsOp;
import com.miretra.foundation.layering.operation.MergeNamesOperation;
import com.miretra.foundation.layering.operation.ModelRefreshAction;
import com.miretra.foundation.layering.operation.MoveOperation;
import com.miretra.foundation.layering.operation.UnlockModelOp;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.seaview.browser.BrowserContext;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.windowlets.codemap.CodemapDiagramViewerWindowlet;
import com.miretra.seaview.browser.windowlets.codemap.CodemapWidget;
import com.miretra.util.job.Job;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.EntryHandler;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.layering.diagram.DiagramContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;

/**
 * The code map's restructuring actions on the selected cells. Each runs the code map action or the
 * layering edit operation of its name (moves within and between layers are {@link MoveOperation}s,
 * delete is the Delete key's {@link SelectionAction}, paste a {@link GroupMove}) and performs it on
 * the map's layering, which tells the windowlet. Split has no operation and stays disabled.
 */
public class StructuralActions {

	/**
	 * A menu entry that performs its edit on the selected cells of the shown runtime.
	 */
	public abstract class Entry implements EntryHandler {
		/**
		 * The entry shown in menus: from the action factory when one is given, else a plain
		 * MenuEntry, with this object as its handler.
		 */
		private final MenuEntry action;
		/**
		 * When set, the entry stays disabled while no cell is selected.
		 */
		private final boolean needsSelection;

		Entry(String text, String iconName, boolean needsSelection) {
			this.action = factory != null ? factory.createAction(text, iconName) : new MenuEntry(text);
			this.action.setHandler(this);
			this.needsSelection = needsSelection;
		}

		public Action getAction() {
			return action;
		}

		void refresh() {
			// Enabled only while a runtime is shown and, for entries that need a selection, at
			// least one cell is selected; subclasses narrow this further after calling super.
			action.setEnabled(widget.getRuntime() != null && (!needsSelection || cells.size() > 0));
		}

		/** @return the edit, or null for none */
		abstract EditContext create(BrowserContext context, List cells, LayeringRuntime runtime);

		/**
		 * A restructuring of the model runs as a job of the code map, off the event thread, where
		 * its action may ask its questions with invokeAndWait; the states the layering kept for
		 * undo no longer fit the model it changed. The layering operations run at once.
		 */
		public void perform(Action source) {
			final LayeringRuntime runtime = widget.getRuntime();
			if (runtime == null)
				return;
			// The edit gets a copy of the selection, so a later selection change, even while a job
			// runs, does not alter the cells it works on.
			final EditContext edit = create(hub.getBrowser().getContext(), new ArrayList(cells), runtime);
			if (edit instanceof RestructuringAction || edit instanceof GroupMove)
				hub.getBrowser().getCodemapBrowser().runTask(new Job(action.getText(), false, false) {
					protected Object execute() throws Exception {
						runtime.getLayeringSystem().performEdit(edit);
						// The history is cleared only after an edit that applies; one that did not
						// apply leaves the undo history as it was.
						if (edit.isApplicable())
							runtime.clearHistory();
						return edit;
					}
				});
			else if (edit != null)
				runtime.getLayeringSystem().performEdit(edit);
		}
	}

	/**
	 * Moves the one selected cell by the layering's {@link MoveOperation}; enabled only where the
	 * cell has the neighbour the move needs and the operation can place it there.
	 */
	abstract class MoveEntry extends Entry {
		MoveEntry(String text) {
			super(text, null, true);
		}

		/** @return the move of the cell within its row's grid, or null where there is no such place */
		abstract MoveOperation move(Cell cell, CellGroup row);

		/**
		 * Shared by create and refresh, so the enabled state and perform agree: there must be
		 * exactly one selected item, a Cell that sits in a row, a move the subclass builds for it,
		 * and canPlace true; anything else gives null.
		 */
		private MoveOperation placeable(List cells) {
			if (cells.size() != 1 || !(cells.get(0) instanceof Cell) || ((Cell) cells.get(0)).getGroup() == null)
				return null;
			Cell cell = (Cell) cells.get(0);
			MoveOperation move = move(cell, cell.getGroup());
			return move != null && move.canPlace() ? move : null;
		}

		EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
			return placeable(cells);
		}

		void refresh() {
			super.refresh();
			// Adds the placeable test on the live selection to the base rule.
			getAction().setEnabled(getAction().isEnabled() && placeable(StructuralActions.this.cells) != null);
		}
	}

	private final ModelHub hub;
	private final CodemapWidget widget;
	private final ActionFactory factory;
	/**
	 * The current selection, refilled by setSelectedCells and read by every refresh; perform hands
	 * create a copy.
	 */
	private final List cells = new ArrayList();
	/**
	 * Every entry made through add, in creation order, so refreshAll reaches them all.
	 */
	private final List entries = new ArrayList();
	/**
	 * Cells recorded by Cut for the next Paste; the field is reassigned rather than mutated, so
	 * what Cut stores is the copy perform made.
	 */
	private List cutCells = new ArrayList();

	public final Entry cutAction, copyAction, pasteAction, renameAction, renameAllAction, renamePatternAction,
			addParentAction, addSiblingAction, addChildAction, addLayerAction, addModuleAction, moveUpAction,
			moveDownAction, moveLeftAction, moveRightAction, deleteAction, flattenAction, flattenAllAction,
			mergeAction, splitAction, expandAction, collapseAction, toggleExpansionAction, undoAction, redoAction,
			resetAction;

	public StructuralActions(ModelHub hub, CodemapWidget widget, DiagramContainer container,
			CodemapDiagramViewerWindowlet windowlet, ActionFactory factory) {
		this.hub = hub;
		this.widget = widget;
		this.factory = factory;
		cutAction = add(new Entry("Cut", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				// Cut changes nothing itself: it stores the cells, refreshes so Paste can become
				// enabled, and returns null so perform does nothing more.
				cutCells = cells;
				refreshAll();
				return null;
			}
		});
		copyAction = add(new Entry("Copy to clipboard", "copy.gif", true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new CopyToClipboard(context, cells, runtime);
			}
		});
		pasteAction = add(new Entry("Paste (move the cut items here)", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				// The cut cells are taken once, since cutCells is emptied before the move is
				// built; the move targets the first selected cell, which needsSelection
				// guarantees.
				Cell[] moved = (Cell[]) cutCells.toArray(new Cell[cutCells.size()]);
				cutCells = new ArrayList();
				return new GroupMove(context, moved, (Cell) cells.get(0));
			}

			void refresh() {
				super.refresh();
				// Paste also needs something cut, on top of a runtime and a selection.
				getAction().setEnabled(getAction().isEnabled() && !cutCells.isEmpty());
			}
		});
		renameAction = add(new Entry("Rename...", "rename.gif", true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new Rename(context, cells, runtime);
			}
		});
		renameAllAction = add(new Entry("Bulk rename...", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new BulkRename(context, cells, runtime);
			}
		});
		renamePatternAction = add(new Entry("Qualified names", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new QualifiedNameTask(context, cells, runtime);
			}
		});
		addParentAction = add(new Entry("Add entity to parent...", "add.png", true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				// The entity goes to the distinct parents of the selected cells, not to the cells
				// themselves.
				return new AddEntityAction(context, parents(cells), runtime, false);
			}

			void refresh() {
				super.refresh();
				// Disabled when every selected cell has a null parent, since the list of parents
				// is then empty.
				getAction().setEnabled(getAction().isEnabled() && !parents(StructuralActions.this.cells).isEmpty());
			}
		});
		addSiblingAction = add(new Entry("Add qualified entity to parent...", "add.png", true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new AddEntityAction(context, parents(cells), runtime, true);
			}

			void refresh() {
				super.refresh();
				getAction().setEnabled(getAction().isEnabled() && !parents(StructuralActions.this.cells).isEmpty());
			}
		});
		addChildAction = add(new Entry("Add entity...", "add.png", false) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				// Needs no selection; with none, the list given to the action is empty.
				return new AddEntityAction(context, cells, runtime, false);
			}
		});
		addModuleAction = add(new Entry("Add qualified entity...", "add.png", false) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new AddEntityAction(context, cells, runtime, true);
			}
		});
		addLayerAction = add(new MoveEntry("Layer above (move the cell into it)") {
			MoveOperation move(Cell cell, CellGroup row) {
				// A move is built for every single selected cell, so whether this entry is enabled
				// rests on canPlace alone.
				return new MoveOperation(cell, (CellGroup) null, row, null);
			}
		});
		moveUpAction = add(new MoveEntry("Move up a layer") {
			MoveOperation move(Cell cell, CellGroup row) {
				int r = row.getIndex();
				// Moves the cell to the end of the row above; a cell in row 0 has none, so the
				// entry is disabled there.
				return r > 0 ? last(cell, row.getGrid().getRow(r - 1)) : null;
			}
		});
		moveDownAction = add(new MoveEntry("Move down a layer") {
			MoveOperation move(Cell cell, CellGroup row) {
				int r = row.getIndex();
				// Moves the cell to the end of the row below: with 3 rows, a cell in row 2 gets
				// null and the entry is disabled. An empty target row also gives null through
				// last.
				return r + 1 < row.getGrid().getRowCount() ? last(cell, row.getGrid().getRow(r + 1)) : null;
			}
		});
		moveLeftAction = add(new MoveEntry("Move left") {
			MoveOperation move(Cell cell, CellGroup row) {
				int i = cell.getIndex();
				// Passes the two cells before this one: at index 3 the cells at 1 and 2, at index
				// 1 null and the cell at 0; at index 0 there is no move.
				return i > 0 ? new MoveOperation(cell, i > 1 ? row.getCell(i - 2) : null, row.getCell(i - 1), null) : null;
			}
		});
		moveRightAction = add(new MoveEntry("Move right") {
			MoveOperation move(Cell cell, CellGroup row) {
				int i = cell.getIndex(), n = row.getCellCount();
				// Passes the two cells after this one: in a row of 4, index 1 gives the cells at 2
				// and 3, index 2 gives the cell at 3 and null, and index 3 gives no move.
				return i + 1 < n ? new MoveOperation(cell, row.getCell(i + 1), i + 2 < n ? row.getCell(i + 2) : null, null) : null;
			}
		});
		deleteAction = add(new Entry("Delete", "delete.gif", true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				// SelectionAction is a RestructuringAction, so perform runs this delete as a job
				// of the code map.
				return new SelectionAction(context, cells);
			}
		});
		flattenAction = add(new Entry("Flatten", "flatten.gif", true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new Flatten(context, cells, runtime, false);
			}
		});
		flattenAllAction = add(new Entry("Flatten all", "flatten.gif", true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new Flatten(context, cells, runtime, true);
			}
		});
		mergeAction = add(new Entry("Merge to parent pattern", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new MergeNamesOperation(cells);
			}

			void refresh() {
				super.refresh();
				// Enabled only when the selection is not empty and each selected item is a Cell
				// with a parent.
				getAction().setEnabled(getAction().isEnabled() && allHaveParents(StructuralActions.this.cells));
			}
		});
		// The layering has no operation that splits a cell, so split stays disabled.
		splitAction = add(new Entry("Split", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return null;
			}

			void refresh() {
				// Overrides refresh without calling super, so the entry is never enabled, whatever
				// is selected.
				getAction().setEnabled(false);
			}
		});
		expandAction = add(new Entry("Expand", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new MarkCellsOp(cells);
			}
		});
		collapseAction = add(new Entry("Collapse", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new ClearOperation(cells);
			}
		});
		toggleExpansionAction = add(new Entry("Expand/Collapse", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				// The first selected cell decides: an expanded cell is collapsed with
				// ClearOperation, any other expanded with MarkCellsOp.
				return ((Cell) cells.get(0)).isExpanded() ? (EditContext) new ClearOperation(cells) : new MarkCellsOp(cells);
			}

			void refresh() {
				super.refresh();
				// Limited to exactly one selected cell, so the choice above never has to settle
				// mixed states.
				getAction().setEnabled(getAction().isEnabled() && StructuralActions.this.cells.size() == 1);
			}
		});
		// the map's own layering edits are undone by the layering, the restructurings by the
		// restructurer
		undoAction = add(new Entry("Undo", "undo.gif", false) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				// When the runtime has nothing of its own to undo, the step goes to an Undo built
				// on the browser context.
				return runtime.canUndo() ? (EditContext) new UnlockModelOp(runtime) : new Undo(context, runtime);
			}
		});
		redoAction = add(new Entry("Redo", "redo.gif", false) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				// Likewise, redo falls back to a RedoTask when the runtime has nothing of its own
				// to redo.
				return runtime.canRedo() ? (EditContext) new ModelRefreshAction(runtime) : new RedoTask(context, runtime);
			}
		});
		resetAction = add(new Entry("Collapse all", null, false) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				// Acts on all cells of the runtime rather than on the selection, so it needs none.
				return new ClearOperation(runtime.getAllCells());
			}
		});
	}

	private Entry add(Entry entry) {
		// Every public entry is created through this method, which is what lets refreshAll update
		// them together.
		entries.add(entry);
		return entry;
	}

	private void refreshAll() {
		for (int i = 0; i < entries.size(); i++)
			((Entry) entries.get(i)).refresh();
	}

	/** Takes the selected cells (null for none) and enables the actions that apply. */
	public void setSelectedCells(LayerRule[] selected) {
		// Null clears the selection; refreshAll runs in either case so every entry reflects the
		// new cells.
		cells.clear();
		if (selected != null)
			cells.addAll(Arrays.asList(selected));
		refreshAll();
	}

	private static List parents(List cells) {
		// Keeps each distinct non-null parent in first-seen order and skips items that are not
		// Cells; two siblings selected together give one parent.
		List parents = new ArrayList();
		for (int i = 0; i < cells.size(); i++) {
			Cell parent = cells.get(i) instanceof Cell ? ((Cell) cells.get(i)).getParent() : null;
			if (parent != null && !parents.contains(parent))
				parents.add(parent);
		}
		return parents;
	}

	/** A move of the cell to the end of the given row, or null for an empty row. */
	private static MoveOperation last(Cell cell, CellGroup row) {
		// The cell is placed after the row's last cell; an empty row gives null, which disables
		// the move.
		return row.getCellCount() > 0 ? new MoveOperation(cell, row.getCell(row.getCellCount() - 1), (Cell) null, null) : null;
	}

	private static boolean allHaveParents(List cells) {
		for (int i = 0; i < cells.size(); i++)
			if (!(cells.get(i) instanceof Cell) || ((Cell) cells.get(i)).getParent() == null)
				return false;
		// An empty selection counts as false, although the loop alone would let it pass.
		return !cells.isEmpty();
	}
}
