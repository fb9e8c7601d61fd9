package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.hierarchy.composition.Composition;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.model.Element2;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;
import com.miretra.seaview.browser.windowlets.codemap.CodemapActionsWindowlet;
import com.miretra.seaview.browser.windowlets.codemap.CodemapDiagramViewerWindowlet;
import com.miretra.seaview.browser.windowlets.codemap.CodemapWidget;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.EntryHandler;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.layering.diagram.DiagramContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;

/**
 * The code map's actions on its view: selecting the cells the selection depends on, or that
 * depend on it, and the dialogs of the dependency graph and of the action list.
 */
public class GuiActions {

	/**
	 * Selects the sibling cells joined to the selected ones by a dependency of the model, on one
	 * side.
	 */
	public class SelectAction implements EntryHandler {
		private final MenuEntry action;
		private final byte side;

		SelectAction(String text, byte side) {
			this.action = factory != null ? factory.createAction(text) : new MenuEntry(text);
			this.action.setHandler(this);
			this.side = side;
		}

		public Action getAction() {
			return action;
		}

		public void perform(Action source) {
			List found = new ArrayList();
			for (int i = 0; i < selection.length; i++)
				if (selection[i] instanceof Cell)
					addJoined((Cell) selection[i], side, found);
			widget.selectCells((LayerRule[]) found.toArray(new LayerRule[found.size()]), true, true, true);
		}
	}

	/**
	 * A view option switched on and off from a check box item or a toggle button.
	 */
	public class Toggle extends BaseAction {
		Toggle(String text, String iconName) {
			super(factory != null ? factory.createAction(text, iconName) : new MenuEntry(text));
			getAction().putValue(Action.SELECTED_KEY, Boolean.FALSE);
		}

		/** Swing has set the state on the entry when a check box or toggle button fired. */
		public void perform(Action source) {
			apply(Boolean.TRUE.equals(getAction().getValue(Action.SELECTED_KEY)));
		}

		void apply(boolean selected) {
		}

		CodemapDiagramViewerWindowlet windowlet() {
			return (CodemapDiagramViewerWindowlet) widget.getController();
		}
	}

	private final CodemapWidget widget;
	private final ActionFactory factory;
	private LayerRule[] selection = new LayerRule[0];

	/** The dependency graph shown in a dialog of its own. */
	public final AbstractWindowlet dependencyGraph;
	/** The list of the restructuring actions, shown in a dialog of its own. */
	public final CodemapActionsWindowlet actionsWindowlet;

	public final SelectAction selectDependenciesAction, selectDependentsAction;

	/** The options of the map's view, shown in the code map's toolbar and view menu. */
	public final Toggle sliceAction, showChildGraphAction, showHiddenAction, showLabelsAction, showBordersAction,
			showOverviewAction, compositionAction;

	public GuiActions(ModelHub hub, CodemapWidget widget, DiagramContainer container, ActionFactory factory,
			AbstractWindowlet dependencyGraph, CodemapActionsWindowlet actionsWindowlet) {
		this.widget = widget;
		this.factory = factory;
		this.dependencyGraph = dependencyGraph;
		this.actionsWindowlet = actionsWindowlet;
		selectDependenciesAction = new SelectAction("Select dependencies", Edge.START_SIDE);
		selectDependentsAction = new SelectAction("Select dependents", Edge.END_SIDE);
		sliceAction = new Toggle("Slice by dependency", "slice.gif") {
			void apply(boolean selected) {
				windowlet().doUndoSlicing(selected);
			}
		};
		showChildGraphAction = new Toggle("Show child graph", null) {
			void apply(boolean selected) {
				if (selected)
					dependencyGraph.showDialog(windowlet().getBrowser().getApplication().getFrame());
				else
					dependencyGraph.hideDialog();
			}
		};
		showHiddenAction = new Toggle("Show hidden items", null) {
			void apply(boolean selected) {
				widget.getDisplayOptions().setShowHidden(selected);
			}
		};
		showLabelsAction = new Toggle("Show labels", null) {
			void apply(boolean selected) {
				widget.getDisplayOptions().setShowLabels(selected);
				widget.reloadDiagram(true);
			}
		};
		showLabelsAction.getAction().putValue(Action.SELECTED_KEY, Boolean.valueOf(widget.getDisplayOptions().isShowLabels()));
		showBordersAction = new Toggle("Show borders", null) {
			void apply(boolean selected) {
				widget.getDisplayOptions().setShowRedBorder(selected);
			}
		};
		showOverviewAction = new Toggle("Show overview", null) {
			void apply(boolean selected) {
				if (windowlet().getShowOverviewItem().isSelected() != selected)
					windowlet().getShowOverviewItem().doClick(0);
			}
		};
		compositionAction = new Toggle("Show composition", null) {
			void apply(boolean selected) {
				widget.compositionSelector.setSelected(selected);
				windowlet().doUndoComposition((Composition) widget.compositionSelector.getSelectedValue());
			}
		};
	}

	/** Takes the selected cells (null for none) and enables the actions that apply. */
	public void setSelection(LayerRule[] cells) {
		selection = cells == null ? new LayerRule[0] : cells;
		selectDependenciesAction.getAction().setEnabled(selection.length > 0);
		selectDependentsAction.getAction().setEnabled(selection.length > 0);
	}

	/**
	 * Adds the cells of the same grid whose elements the cell's element depends on (START_SIDE) or
	 * that depend on it (END_SIDE).
	 */
	static void addJoined(Cell cell, byte side, List found) {
		Element2 element = cell.getElement();
		if (element == null || element.getParent() == null || cell.getGroup() == null)
			return;
		Graph graph = element.getParent().getGraph(false);
		Node node = graph.findNode(element.getKey());
		if (node == null)
			return;
		List keys = new ArrayList();
		for (Iterator i = node.getEdges(side).iterator(); i.hasNext();)
			keys.add(((Edge) i.next()).oppositeNodeAt(side).getKey());
		for (Iterator i = cell.getGroup().getGrid().getAllCells().iterator(); i.hasNext();) {
			Cell sibling = (Cell) i.next();
			if (sibling != cell && sibling.getElement() != null && keys.contains(sibling.getElement().getKey())
					&& !found.contains(sibling))
				found.add(sibling);
		}
	}
}
