package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.operation.ClearOperation;
import com.miretra.foundation.layering.operation.MarkCellsOp;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.model.Element2;
import com.miretra.seaview.browser.BrowserContext;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.windowlets.codemap.CodemapDiagramViewerWindowlet;
import com.miretra.seaview.browser.windowlets.codemap.CodemapWidget;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.EntryHandler;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.layering.diagram.DiagramContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;

/**
 * The code map's restructuring actions on the selected cells. Each runs one of the code map's
 * actions through the browser's {@link BrowserContext} and performs it on the map's layering, which
 * tells the windowlet.
 */
public class StructuralActions {

	/**
	 * A menu entry that performs its edit on the selected cells of the shown runtime.
	 */
	public abstract class Entry implements EntryHandler {
		private final MenuEntry action;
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
			action.setEnabled(widget.getRuntime() != null && (!needsSelection || cells.size() > 0));
		}

		/** @return the edit, or null for none */
		abstract EditContext create(BrowserContext context, List cells, LayeringRuntime runtime);

		public void perform(Action source) {
			LayeringRuntime runtime = widget.getRuntime();
			if (runtime == null)
				return;
			EditContext edit = create(hub.getBrowser().getContext(), new ArrayList(cells), runtime);
			if (edit != null)
				runtime.getLayeringSystem().performEdit(edit);
		}
	}

	private final ModelHub hub;
	private final CodemapWidget widget;
	private final ActionFactory factory;
	private final List cells = new ArrayList();
	private final List entries = new ArrayList();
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
				Cell[] moved = (Cell[]) cutCells.toArray(new Cell[cutCells.size()]);
				cutCells = new ArrayList();
				return new GroupMove(context, moved, (Cell) cells.get(0));
			}

			void refresh() {
				super.refresh();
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
				return new AddEntityAction(context, parents(cells), runtime, false);
			}

			void refresh() {
				super.refresh();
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
				return new AddEntityAction(context, cells, runtime, false);
			}
		});
		addModuleAction = add(new Entry("Add qualified entity...", "add.png", false) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new AddEntityAction(context, cells, runtime, true);
			}
		});
		addLayerAction = add(new Entry("Annotate...", null, false) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new AnnotateTask(context, cells, runtime);
			}
		});
		moveUpAction = add(new Entry("Restructure selection", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new RestructureSelectionAction(context, cells);
			}
		});
		moveDownAction = add(new Entry("Unmix", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new UnmixTask(context, element(cells.get(0)), runtime, false);
			}
		});
		moveLeftAction = add(new Entry("Extract (move out of parent)", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new ExtractEntityAction(context, element(cells.get(0)), runtime);
			}
		});
		moveRightAction = add(new Entry("Unhide", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new Unhide(context, element(cells.get(0)), runtime);
			}
		});
		deleteAction = add(new Entry("Delete", "delete.gif", true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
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
		mergeAction = add(new Entry("Auto-levelize", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new AutoStructure(context, cells, runtime, true);
			}
		});
		splitAction = add(new Entry("Restructure", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new Restructure(context, cells);
			}
		});
		expandAction = add(new Entry("Expand", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new SelectionTask(cells, false);
			}
		});
		collapseAction = add(new Entry("Collapse", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new ClearOperation(cells);
			}
		});
		toggleExpansionAction = add(new Entry("Expand/Collapse", null, true) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return ((Cell) cells.get(0)).isExpanded() ? (EditContext) new ClearOperation(cells) : new MarkCellsOp(cells);
			}

			void refresh() {
				super.refresh();
				getAction().setEnabled(getAction().isEnabled() && StructuralActions.this.cells.size() == 1);
			}
		});
		undoAction = add(new Entry("Undo", "undo.gif", false) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new Undo(context, runtime);
			}
		});
		redoAction = add(new Entry("Redo", "redo.gif", false) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new RedoTask(context, runtime);
			}
		});
		resetAction = add(new Entry("Collapse all", null, false) {
			EditContext create(BrowserContext context, List cells, LayeringRuntime runtime) {
				return new ClearOperation(runtime.getAllCells());
			}
		});
	}

	private Entry add(Entry entry) {
		entries.add(entry);
		return entry;
	}

	private void refreshAll() {
		for (int i = 0; i < entries.size(); i++)
			((Entry) entries.get(i)).refresh();
	}

	/** Takes the selected cells (null for none) and enables the actions that apply. */
	public void setSelectedCells(LayerRule[] selected) {
		cells.clear();
		if (selected != null)
			cells.addAll(Arrays.asList(selected));
		refreshAll();
	}

	private static List parents(List cells) {
		List parents = new ArrayList();
		for (int i = 0; i < cells.size(); i++) {
			Cell parent = ((Cell) cells.get(i)).getParent();
			if (parent != null && !parents.contains(parent))
				parents.add(parent);
		}
		return parents;
	}

	private static Element2 element(Object cell) {
		return ((Cell) cell).getElement();
	}
}
