/*
 * Supplies the code map's menu and keyboard actions on top of DiagramActions. Each inner action
 * decides in updateEnabled whether it can run, using the selected layer items plus browser
 * readiness and workspace editability. When run, most actions build a LayeringOperation in
 * createOperation from the browser and the diagram's current selection and model. The constructor
 * builds every action once, taking labels from the profile terminology or from descriptors found
 * by fixed key in the action registry. Expand and collapse bypass operations. AddDependencyAction
 * keeps the endpoints found by its last updateEnabled and uses them later.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.hierarchy.HierarchyNode;
import com.miretra.foundation.hierarchy.LeafNode;
import com.miretra.foundation.layering.DependencyItem;
import com.miretra.foundation.layering.LayerItem;
import com.miretra.foundation.layering.LayeringOperation;
import com.miretra.foundation.layering.NodeItem;
import com.miretra.foundation.restructuring.AutoLevelize;
import com.miretra.seaview.browser.BrowserController;
import com.miretra.seaview.browser.windowlets.WindowletActions;
import com.miretra.widgets.actions.ActionDescriptor;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.icons.IconFactory;
import com.miretra.widgets.layering.ILWModelListener;
import com.miretra.widgets.layering.actions.DiagramActions;
import com.miretra.widgets.layering.actions.DiagramModel;
import com.miretra.widgets.layering.actions.DiagramPanel;
import com.miretra.widgets.layering.actions.NodeFigure;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Specializes the diagram actions for code maps.
 */
public class CodeMapMenuActions extends DiagramActions {

	/**
	 * Source of readiness, editability, terminology, the current map and the workspace history
	 * consulted by the actions below.
	 */
	public final BrowserController browser;
	/**
	 * Receives the double-click notification that ExpandAction and DoubleClickExpandAction raise
	 * instead of building a LayeringOperation.
	 */
	public final ILWModelListener modelListener;

	/**
	 * One handler per menu entry, each assigned once in the constructor; the concrete class behind
	 * each field decides its enablement and what it runs.
	 */
	public final DiagramActionHandler deleteAction;
	public final DiagramActionHandler addFolderAction;
	public final DiagramActionHandler renameAction;
	public final DiagramActionHandler commentAction;
	public final DiagramActionHandler expandAction;
	public final DiagramActionHandler collapseAllAction;
	public final DiagramActionHandler wrapAction;
	public final DiagramActionHandler realizeAction;
	public final DiagramActionHandler unwrapAction;
	public final DiagramActionHandler flattenAction;
	public final DiagramActionHandler autoPartitionAction;
	public final DiagramActionHandler tidyAction;
	public final DiagramActionHandler addEntityAction;
	public final DiagramActionHandler dependencyReverseAction;
	public final DiagramActionHandler dependencyAction;
	public final DiagramActionHandler deepTidyAction;
	public final DiagramActionHandler undoAction;
	public final DiagramActionHandler redoAction;
	public final DiagramActionHandler copyNameAction;
	public final DiagramActionHandler expandDoubleClickAction;
	public final DiagramActionHandler deepFlattenAction;
	public final DiagramActionHandler filterOutAction;
	public final DiagramActionHandler filterInAction;
	public final DiagramActionHandler pasteAction;
	public final DiagramActionHandler unfilterContentsAction;
	public final DiagramActionHandler unfilterAllAction;
	public final DiagramActionHandler filterToPreviousAction;
	public final DiagramActionHandler filterToNextAction;
	public final DiagramActionHandler filterOutTaggedAction;
	public final DiagramActionHandler filterInTaggedAction;
	public final DiagramActionHandler prefixParentAction;
	public final DiagramActionHandler prefixPathAction;
	public final DiagramActionHandler extractAction;

	/**
	 * The model, panel and action factory go to DiagramActions, which provides the diagram and
	 * actionFactory fields that the inner actions read.
	 */
	public CodeMapMenuActions(BrowserController browser, DiagramModel model,
			DiagramPanel panel, ILWModelListener modelListener, ActionFactory actionFactory) {
		super(model, panel, actionFactory);
		// browser must be assigned before any action is built, because several action constructors
		// read the profile terminology through it; moving this assignment below the action
		// creation would have them read a null field.
		this.browser = browser;
		this.modelListener = modelListener;

		/* define the actions */

		addFolderAction = new AddFolderAction();
		addEntityAction = new AddEntityAction();
		commentAction = new CommentAction();
		renameAction = new RenameAction();
		prefixParentAction = new PrefixParentAction();
		prefixPathAction = new PrefixPathAction();
		realizeAction = new RealizeAction();
		wrapAction = new WrapAction();
		unwrapAction = new UnwrapAction();
		autoPartitionAction = new AutoPartitionAction();
		flattenAction = new FlattenAction();
		deepFlattenAction = new DeepFlattenAction();
		// One TidyAction class serves both entries; the deep flag is passed unchanged to canTidy
		// and to TidyOperation.
		tidyAction = new TidyAction(false);
		deepTidyAction = new TidyAction(true);
		// true swaps the two selected leaves, so the second selected item becomes the user of the
		// first.
		dependencyReverseAction = new AddDependencyAction(true);
		dependencyAction = new AddDependencyAction(false);
		copyNameAction = new CopyNameAction();
		expandDoubleClickAction = new DoubleClickExpandAction();
		expandAction = new ExpandAction();
		collapseAllAction = new CollapseAllAction();

		// descriptors registered under fixed keys by the windowlet
		WindowletActions windowletActions = (WindowletActions) browser.getApp().getProfile().getActionRegistry();
		// The cast requires the profile's action registry to be a WindowletActions, or
		// construction fails with a ClassCastException. Each lookup is by key string, and the
		// action takes its label from that descriptor instead of creating one through
		// actionFactory.
		deleteAction = new DeleteAction(windowletActions.getDescriptor("codemap-delete"));
		pasteAction = new PasteAction(windowletActions.getDescriptor("codemap-paste"));
		undoAction = new UndoAction(windowletActions.getDescriptor("codemap-undo"));
		redoAction = new RedoAction(windowletActions.getDescriptor("codemap-redo"));
		// Filter in and filter out share FilterAction; the flag only picks FilterInOperation or
		// FilterOutOperation when the action runs.
		filterOutAction = new FilterAction(windowletActions.getDescriptor("filter-out"), false);
		filterInAction = new FilterAction(windowletActions.getDescriptor("filter-in"), true);
		// The tagged variants ignore the selection and work on the tag flags of the whole map.
		filterOutTaggedAction = new FilterTaggedAction(windowletActions.getDescriptor("filter-out-tagged"), false);
		filterInTaggedAction = new FilterTaggedAction(windowletActions.getDescriptor("filter-in-tagged"), true);
		unfilterContentsAction = new UnfilterContentsAction(windowletActions.getDescriptor("unfilter-contents"));
		unfilterAllAction = new UnfilterAllAction(windowletActions.getDescriptor("unfilter-all"));
		filterToPreviousAction = new FilterToPreviousAction(windowletActions.getDescriptor("filter-to-previous"));
		filterToNextAction = new FilterToNextAction(windowletActions.getDescriptor("filter-to-next"));
		// ExtractAction is built after all descriptor lookups and, like the early actions, creates
		// its own descriptor through actionFactory.
		extractAction = new ExtractAction();
	}

	/**
	 * Reuses FlattenAction's enable rule: one container or logical group selected, or nothing
	 * selected with a map loaded. It differs only in label, shortcut and the false flag given to
	 * FlattenOperation.
	 */
	private class DeepFlattenAction extends FlattenAction {
		public DeepFlattenAction() {
			// The label is the terminology's leaf-folder flatten name with each "Flattened t"
			// turned into "T". The tooltip is built from the lower-cased first folder string; for
			// example, a folder string "Package" gives "Move all leaf package(s) in all
			// sub-package(s) up into the selected package(s)".
			super(CodeMapMenuActions.this.actionFactory.create(CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().flattenToLeafFolderActionName().replace("Flattened t", "T"),
					"deep-flatten.png",
					new StringBuilder().append("Move all leaf ")
					.append(CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().getAddFolderStrings()[0].toLowerCase()).append("(s) in all sub-")
					.append(CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().getAddFolderStrings()[0].toLowerCase()).append("(s) up into the selected ")
					.append("").append(CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().getAddFolderStrings()[0].toLowerCase()).append("(s)").toString()));
			// Registers Alt+Shift+comma on the diagram; the plain FlattenAction uses
			// Alt+Shift+period.
			getDescriptor().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), CodeMapMenuActions.this.diagram);
		}

		@Override
		protected LayeringOperation createOperation() {
			// Same operation class as FlattenAction, built from the selection at execution time
			// rather than from the items seen by updateEnabled; only the final flag differs, false
			// here and true there.
			return new FlattenOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection(),
					CodeMapMenuActions.this.diagram.getModel(), false);
		}
	}

	/**
	 * Public, unlike its sibling actions. It inherits FlattenAction's enable rule, so it needs one
	 * container or logical group selected, or an empty selection with a map loaded.
	 */
	public class AutoPartitionAction extends FlattenAction {
		public AutoPartitionAction() {
			// The label comes from AutoLevelize.NAME rather than from the profile terminology.
			super(CodeMapMenuActions.this.actionFactory.create(AutoLevelize.NAME, "101_magic.png",
					"Flatten model and then recursively partition and levelize."));
			getDescriptor().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), CodeMapMenuActions.this.diagram);
		}

		@Override
		protected LayeringOperation createOperation() {
			// Builds an AutoPartitionOperation instead of a FlattenOperation, passing true as the
			// last argument.
			return new AutoPartitionOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection(),
					CodeMapMenuActions.this.diagram.getModel(), true);
		}
	}

	private class FlattenAction extends DiagramActions.EditAction {
		public FlattenAction() {
			// The no-argument constructor builds its own descriptor from the terminology and
			// registers a shortcut; subclasses pass a ready-made descriptor through the second
			// constructor, which registers none.
			this(CodeMapMenuActions.this.actionFactory.create(CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().flattenToEntityActionName().replace("Flattened t", "T"),
					"flatten.gif",
					new StringBuilder().append("Move all ")
					.append(CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().getAddEntityStrings()[0].toLowerCase())
					.append("(s) in all sub-").append(CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().getAddFolderStrings()[0].toLowerCase())
					.append("(s) up into the selected ").append("")
					.append(CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().getAddFolderStrings()[0].toLowerCase()).append("(s)").toString()));
			getDescriptor().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), CodeMapMenuActions.this.diagram);
		}

		public FlattenAction(ActionDescriptor descriptor) {
			super(descriptor);
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			// enabled only takes 0 or 1, and the nodes map works as a set: only its keys matter
			// and every value is null.
			int enabled = 0;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable()) {
				HashMap nodes = new HashMap<>();
				if (items != null && items.length > 0) {
					// Only a single selected item is examined; two or more selected items leave
					// enabled at 0, so flattening is offered for one item or for the whole map
					// only.
					if (items.length == 1) {
						for (int i = 0; i < items.length; i++) {
							if (!(items[i] instanceof NodeItem)) {
								enabled = 0;
								break;
							}
							enabled = 1;
							NodeItem node = (NodeItem) items[i];
							// A logical group contributes whatever nodes LogicalGroupNodes.collect
							// puts into the map; a plain node must resolve to a container
							// HierarchyNode, or the action is disabled.
							if (node.isLogicalGroup()) {
								LogicalGroupNodes.collect(node, nodes);
							} else {
								if (node.getSource() == null || node.getSource().getNode() == null || !node.getSource().getNode().isContainer()) {
									enabled = 0;
									break;
								}
								nodes.put(node.getSource().getNode(), null);
							}
						}
					}
				} else if (CodeMapMenuActions.this.browser.getMap() != null) {
					// nothing selected: work on the whole map
					enabled = 1;
					// With a null or empty selection and a map loaded, the map root is the only
					// candidate node.
					nodes.put(CodeMapMenuActions.this.browser.getMap().getRoot(), null);
				}
				// Catches a logical group whose collect call found nothing: enabled was set to 1
				// but nodes is empty, so the action is turned off.
				if (enabled != 0 && nodes.size() == 0) {
					enabled = 0;
				}
			}
			// Every action ends this way: the computed flag counts only while the diagram
			// currently has a model.
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled != 0);
		}

		@Override
		protected LayeringOperation createOperation() {
			return new FlattenOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection(),
					CodeMapMenuActions.this.diagram.getModel(), true);
		}
	}

	private class TidyAction extends DiagramActions.EditAction {
		private final boolean deep;

		public TidyAction(boolean deep) {
			super(CodeMapMenuActions.this.actionFactory.create(deep ? "Deep tidy" : "Tidy", "tidy.gif",
					(deep ? "Recursively move " : "Move ") + " any items, that are in same scope as a sub-"
					+ CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().getAddFolderStrings()[0].toLowerCase() + ", into their own "
					+ CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().getAddFolderStrings()[0].toLowerCase()));
			this.deep = deep;
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			boolean enabled = false;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable()) {
				// Exactly one selected item uses its own node's canTidy, and a single non-node
				// item or a node without a source stays disabled. Any other selection size,
				// including none or several items, asks the map root instead.
				if (items != null && items.length == 1) {
					for (int i = 0; i < items.length; i++) {
						if (items[i] instanceof NodeItem) {
							NodeItem node = (NodeItem) items[i];
							if (node.getSource() != null && node.getSource().getNode() != null) {
								enabled = node.getSource().getNode().canTidy(deep);
							}
						}
					}
				} else if (CodeMapMenuActions.this.browser.getMap() != null) {
					enabled = CodeMapMenuActions.this.browser.getMap().getRoot().canTidy(deep);
				}
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled);
		}

		@Override
		protected LayeringOperation createOperation() {
			// Mirrors updateEnabled: one selected item is cast to NodeItem and its node is tidied,
			// and any other selection size tidies the map root. The cast relies on updateEnabled
			// having already turned the action off for a single non-node item.
			if (CodeMapMenuActions.this.diagram.getSelection() != null && CodeMapMenuActions.this.diagram.getSelection().size() == 1) {
				HierarchyNode hierarchyNode = ((NodeItem) CodeMapMenuActions.this.diagram.getSelection().get(0)).getSource().getNode();
				return new TidyOperation(CodeMapMenuActions.this.browser, hierarchyNode, CodeMapMenuActions.this.diagram.getModel(), deep);
			}
			return new TidyOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.browser.getMap().getRoot(),
					CodeMapMenuActions.this.diagram.getModel(), deep);
		}
	}

	private class CollapseAllAction extends DiagramActions.EditAction {
		public CollapseAllAction() {
			// The <html> prefix makes Swing render the label as HTML, in line with the expand and
			// collapse labels below.
			super(CodeMapMenuActions.this.actionFactory.create("<html>Collapse all", "collapse.gif"));
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			// Enabled only with an empty selection and a loaded model. Unlike the other actions,
			// it does not check readiness or editability.
			if (items != null && items.length != 0) {
				super.setActionEnabled(false);
			} else {
				super.setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null);
			}
		}

		@Override
		public void execute(Action action) {
			if (null == null) {
				// collectNodes(true, true) supplies the node list. The CollapseCommand runs on the
				// command stack of the map it reports, and the diagram is refreshed afterwards so
				// the collapsed state is drawn.
				List nodes = CodeMapMenuActions.this.diagram.getModel().collectNodes(true, true);
				CollapseCommand command = new CollapseCommand(nodes, true);
				command.getMap().getCommandStack().execute(command);
				CodeMapMenuActions.this.diagram.refresh(true);
			}
		}

		@Override
		protected LayeringOperation createOperation() {
			// execute works through a CollapseCommand instead of an operation, so this method only
			// throws.
			throw new IllegalStateException("should never be called here");
		}
	}

	/**
	 * Same enable rule and icons as ExpandAction; only the labels and the last argument to
	 * diagramItemDoubleClicked differ.
	 */
	private class DoubleClickExpandAction extends ExpandAction {
		private DoubleClickExpandAction() {
			super();
		}

		@Override
		protected String expandText() {
			return "<html>Expand   <b>(Dbl-click)</b>";
		}

		@Override
		protected String collapseText() {
			return "<html>Collapse   <b>(Dbl-click)</b>";
		}

		@Override
		public void execute(Action action) {
			List selection = CodeMapMenuActions.this.diagram.getSelection();
			NodeFigure figure = null;
			if (selection != null && selection.size() > 0 && selection.get(0) instanceof LayerItem) {
				figure = CodeMapMenuActions.this.diagram.getRenderer().getFigure((LayerItem) selection.get(0));
			}
			// Passes true as the final flag, where ExpandAction passes false. The figure of the
			// first selected item is passed as well, or null when the selection is empty or its
			// first element is not a LayerItem.
			CodeMapMenuActions.this.modelListener.diagramItemDoubleClicked(CodeMapMenuActions.this.diagram, selection, figure, true);
		}
	}

	/**
	 * Toggles expansion by replaying a diagram double-click through the model listener; its label
	 * and icon switch between expand and collapse to match the selection.
	 */
	private class ExpandAction extends DiagramActions.EditAction {
		private final Icon expandIcon;
		private final Icon collapseIcon;

		public ExpandAction() {
			// Starts with an empty label, because updateEnabled sets the text on every call.
			super(CodeMapMenuActions.this.actionFactory.create("", "expand.gif"));
			IconFactory iconFactory = CodeMapMenuActions.this.browser.getApp().getUi().getIconFactory();
			// Both icons are loaded once here, so updateEnabled can swap them without another
			// factory lookup.
			expandIcon = iconFactory.getImage("expand.gif").getIcon();
			collapseIcon = iconFactory.getImage("collapse.gif").getIcon();
		}

		/**
		 * Overridable labels; DoubleClickExpandAction supplies its own text for both states.
		 */
		protected String expandText() {
			return "<html>Expand and auto-collapse <b>(Alt-Dbl-click)</b>";
		}

		protected String collapseText() {
			return "<html>Collapse all <b>(Alt-Dbl-click)</b>";
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			int enabled = 0;
			// Text and icon are reset to the expand state first, so a disabled action or an
			// unsupported selection shows Expand.
			getDescriptor().setText(expandText());
			getDescriptor().setIcon(expandIcon);
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable()) {
				if (items != null && items.length == 1) {
					if (items[0] instanceof NodeItem) {
						NodeItem node = (NodeItem) items[0];
						getDescriptor().setText(node.isExpanded() ? collapseText() : expandText());
						getDescriptor().setIcon(node.isExpanded() ? collapseIcon : expandIcon);
						// A logical group is always expandable. A plain node needs a source
						// HierarchyNode with at least one child, so a leaf stays disabled while
						// still showing the label that matches its state.
						if (!node.isLogicalGroup()) {
							HierarchyNode hierarchyNode = node.getSource() != null ? node.getSource().getNode() : null;
							if (hierarchyNode != null && hierarchyNode.getChildren().size() > 0) {
								enabled = 1;
							}
						} else {
							enabled = 1;
						}
					}
				} else if (items != null && items.length > 1) {
					// offer collapse when at least half of the selection is expanded
					int expandedBalance = 0;
					// Each expanded node adds one and each collapsed node subtracts one; other
					// items are ignored but still count in items.length. Example: four nodes with
					// three expanded give 3 - 1 = 2, and 2 >= 4 / 2 offers Collapse. Three nodes
					// with one expanded give -1, which is below 3 / 2 = 1, so Expand is offered.
					for (LayerItem item : items) {
						if (item instanceof NodeItem) {
							if (((NodeItem) item).isExpanded()) {
								expandedBalance++;
							} else {
								expandedBalance--;
							}
						}
					}
					int collapse = 0;
					if (expandedBalance >= items.length / 2) {
						collapse = 1;
					}
					getDescriptor().setText(collapse != 0 ? collapseText() : expandText());
					getDescriptor().setIcon(collapse != 0 ? collapseIcon : expandIcon);
					// A selection of two or more items is always enabled, whatever the item types.
					enabled = 1;
				}
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled != 0);
		}

		@Override
		public void execute(Action action) {
			// What to expand or collapse is left to the model listener; no LayeringOperation is
			// built.
			List selection = CodeMapMenuActions.this.diagram.getSelection();
			NodeFigure figure = null;
			if (selection != null && selection.size() > 0 && selection.get(0) instanceof LayerItem) {
				figure = CodeMapMenuActions.this.diagram.getRenderer().getFigure((LayerItem) selection.get(0));
			}
			CodeMapMenuActions.this.modelListener.diagramItemDoubleClicked(CodeMapMenuActions.this.diagram, selection, figure, false);
		}

		@Override
		protected LayeringOperation createOperation() {
			throw new IllegalStateException("should never be called here");
		}
	}

	private class PasteAction extends DiagramActions.EditAction {
		public PasteAction(ActionDescriptor descriptor) {
			super(descriptor);
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			boolean enabled = false;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable()) {
				// Whether anything can be pasted is decided by the workspace action-list history.
				enabled = CodeMapMenuActions.this.browser.getApp().getWorkspace().getActionList().getHistory().canPaste();
			}
			if (enabled) {
				// The selection is read from the diagram here rather than from items. An empty
				// selection keeps paste enabled and later passes a null target, one NodeItem
				// becomes the target, and anything else disables paste.
				if (CodeMapMenuActions.this.diagram.getSelection() != null && CodeMapMenuActions.this.diagram.getSelection().size() == 1) {
					if (!(CodeMapMenuActions.this.diagram.getSelection().get(0) instanceof NodeItem)) {
						enabled = false;
					}
				} else if (CodeMapMenuActions.this.diagram.getSelection() != null && CodeMapMenuActions.this.diagram.getSelection().size() > 1) {
					enabled = false;
				}
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled);
		}

		@Override
		protected LayeringOperation createOperation() {
			// One selected item is cast to NodeItem and becomes the target. Otherwise a null
			// target is passed, which updateEnabled allows only for an empty selection.
			if (CodeMapMenuActions.this.diagram.getSelection() != null && CodeMapMenuActions.this.diagram.getSelection().size() == 1) {
				return new PasteOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getModel(),
						(NodeItem) CodeMapMenuActions.this.diagram.getSelection().get(0));
			}
			return new PasteOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getModel(), null);
		}
	}

	private class RedoAction extends DiagramActions.EditAction {
		public RedoAction(ActionDescriptor descriptor) {
			super(descriptor);
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			boolean enabled = false;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable()) {
				// Redo and Undo are enabled purely from the shared workspace history; the
				// selection is ignored.
				enabled = CodeMapMenuActions.this.browser.getApp().getWorkspace().getActionList().getHistory().canRedo();
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled);
		}

		@Override
		protected LayeringOperation createOperation() {
			return new RedoOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getModel());
		}
	}

	private class UndoAction extends DiagramActions.EditAction {
		public UndoAction(ActionDescriptor descriptor) {
			super(descriptor);
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			boolean enabled = false;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable()) {
				// Same shape as RedoAction, asking canUndo of the same history.
				enabled = CodeMapMenuActions.this.browser.getApp().getWorkspace().getActionList().getHistory().canUndo();
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled);
		}

		@Override
		protected LayeringOperation createOperation() {
			return new UndoOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getModel());
		}
	}

	private class FilterToNextAction extends DiagramActions.EditAction {
		public FilterToNextAction(ActionDescriptor descriptor) {
			super(descriptor);
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			boolean enabled = false;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable()) {
				// hasNextFilter on the workspace history decides enablement; the operation
				// receives only the browser and the model.
				enabled = CodeMapMenuActions.this.browser.getApp().getWorkspace().getActionList().getHistory().hasNextFilter();
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled);
		}

		@Override
		protected LayeringOperation createOperation() {
			return new FilterToNextOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getModel());
		}
	}

	private class FilterToPreviousAction extends DiagramActions.EditAction {
		public FilterToPreviousAction(ActionDescriptor descriptor) {
			super(descriptor);
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			boolean enabled = false;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable()) {
				// Mirror of FilterToNextAction, asking hasPreviousFilter; the operation is also
				// given a false flag.
				enabled = CodeMapMenuActions.this.browser.getApp().getWorkspace().getActionList().getHistory().hasPreviousFilter();
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled);
		}

		@Override
		protected LayeringOperation createOperation() {
			return new FilterToPreviousOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getModel(), false);
		}
	}

	/**
	 * Inherits from FlattenAction only to reuse its descriptor constructor; updateEnabled and
	 * createOperation are both replaced.
	 */
	private class UnwrapAction extends FlattenAction {
		public UnwrapAction() {
			super(CodeMapMenuActions.this.actionFactory.create("Unwrap", "unwrap.gif",
					"Remove the selected item(s) and move contained item(s) up to this scope"));
			getDescriptor().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), CodeMapMenuActions.this.diagram);
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			int enabled = 0;
			// Every selected item must pass all the checks below. The first failure disables the
			// action, and enabled stays 1 only if the last item passes.
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable() && items != null && items.length > 0) {
				for (int i = 0; i < items.length; i++) {
					if (!(items[i] instanceof NodeItem)) {
						enabled = 0;
						break;
					}
					NodeItem node = (NodeItem) items[i];
					if (node.isLogicalGroup()) {
						enabled = 0;
						break;
					}
					if (node.getSource() == null || node.getSource().getNode() == null) {
						enabled = 0;
						break;
					}
					// Example: a node with isContainer false whose parent has isContainer true is
					// rejected. The same node under a non-container parent, or with no parent,
					// goes on to the children check.
					if (!node.getSource().getNode().isContainer() && node.getSource().getNode().getParent() != null && node.getSource().getNode().getParent().isContainer()) {
						enabled = 0;
						break;
					}
					// A node with no children has nothing to move up, so it disables the action.
					if (node.getSource().getNode().getChildren().size() == 0) {
						enabled = 0;
						break;
					}
					enabled = 1;
				}
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled != 0);
		}

		@Override
		protected LayeringOperation createOperation() {
			return new UnwrapOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection(), CodeMapMenuActions.this.diagram.getModel());
		}
	}

	private class WrapAction extends DiagramActions.EditAction {
		public WrapAction() {
			super(CodeMapMenuActions.this.actionFactory.create("Wrap", "wrap.gif", "Move the selected item(s) into a new parent at the same scope"));
			getDescriptor().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), CodeMapMenuActions.this.diagram);
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			// enabled becomes 1 as soon as a NodeItem is seen, and falls back to 0 on a non-node
			// item or a node without a source. The while(true) loop advances i through continue
			// and always leaves through one of its break statements.
			int enabled = 0;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable() && items != null && items.length > 0) {
				HashMap nodes = new HashMap<>();
				int i = 0;
				while (true) {
					if (i < items.length) {
						if (items[i] instanceof NodeItem) {
							enabled = 1;
							NodeItem node = (NodeItem) items[i];
							// Logical groups add their collected nodes and plain nodes add their
							// source node; a node reached through two selected items is stored
							// once, because nodes is a map.
							if (node.isLogicalGroup()) {
								LogicalGroupNodes.collect(node, nodes);
								i++;
								continue;
							}
							if (node.getSource() != null && node.getSource().getNode() != null) {
								nodes.put(node.getSource().getNode(), null);
								i++;
								continue;
							}
							enabled = 0;
						} else {
							enabled = 0;
						}
					}
					// Reached after all items are consumed, or at the first rejected item; in that
					// case enabled is already 0 and the parent check is skipped.
					if (enabled != 0) {
						if (nodes.size() == 0) {
							enabled = 0;
							break;
						}
						// all wrapped nodes must share the same parent
						HierarchyNode parent = null;
						Iterator iterator = nodes.keySet().iterator();
						while (enabled != 0 && iterator.hasNext()) {
							HierarchyNode hierarchyNode = (HierarchyNode) iterator.next();
							// The first node's parent becomes the reference, and each later node
							// must have the identical parent object. Example: two siblings under
							// one parent pass, while nodes from two different parents disable
							// Wrap.
							if (parent == null) {
								parent = hierarchyNode.getParent();
								continue;
							}
							if (parent != hierarchyNode.getParent()) {
								enabled = 0;
							}
						}
					}
					break;
				}
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled != 0);
		}

		@Override
		protected LayeringOperation createOperation() {
			return new WrapOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection(), CodeMapMenuActions.this.diagram.getModel());
		}
	}

	private class RealizeAction extends DiagramActions.EditAction {
		public RealizeAction() {
			super(CodeMapMenuActions.this.actionFactory.create("Realize", "realize-partitions.gif",
					"Convert the selected logical groups into new physical items"));
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			int enabled = 0;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable() && items != null && items.length > 0) {
				// Starts enabled and requires every selected item to be a NodeItem that is a
				// logical group; one plain node or dependency disables it.
				enabled = 1;
				for (int i = 0; i < items.length; i++) {
					if (!(items[i] instanceof NodeItem)) {
						enabled = 0;
						break;
					}
					if (!((NodeItem) items[i]).isLogicalGroup()) {
						enabled = 0;
						break;
					}
				}
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled != 0);
		}

		@Override
		protected LayeringOperation createOperation() {
			return new RealizeOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection(), CodeMapMenuActions.this.diagram.getModel());
		}
	}

	private class UnfilterAllAction extends DiagramActions.EditAction {
		public UnfilterAllAction(ActionDescriptor descriptor) {
			super(descriptor);
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			boolean enabled = false;
			// Requires a loaded map because it reads the map's fullRoot field rather than
			// getRoot(); whether that node has filtered children decides enablement.
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getMap() != null && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable()) {
				enabled = CodeMapMenuActions.this.browser.getMap().fullRoot.hasFilteredChildren();
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled);
		}

		@Override
		protected LayeringOperation createOperation() {
			// Operates on fullRoot regardless of the selection.
			return new UnfilterOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.browser.getMap().fullRoot, CodeMapMenuActions.this.diagram.getModel());
		}
	}

	private class UnfilterContentsAction extends DiagramActions.EditAction {
		public UnfilterContentsAction(ActionDescriptor descriptor) {
			super(descriptor);
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			boolean enabled = false;
			// Needs exactly one selected item. If it is a NodeItem with a source node, that node's
			// filtered children decide; any other single item, such as a dependency or a node
			// without a source, falls back to the map root.
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable() && items != null && items.length == 1) {
				if (items[0] instanceof NodeItem
						&& ((NodeItem) items[0]).getSource() != null
						&& ((NodeItem) items[0]).getSource().getNode() != null) {
					enabled = ((NodeItem) items[0]).getSource().getNode().hasFilteredChildren();
				} else if (CodeMapMenuActions.this.browser.getMap() != null) {
					enabled = CodeMapMenuActions.this.browser.getMap().getRoot().hasFilteredChildren();
				}
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled);
		}

		@Override
		protected LayeringOperation createOperation() {
			// Repeats updateEnabled's choice: the single selected node, else the map root, else
			// null when no map is loaded.
			List selection = CodeMapMenuActions.this.diagram.getSelection();
			if (selection != null && selection.size() == 1 && selection.get(0) instanceof NodeItem
					&& ((NodeItem) selection.get(0)).getSource() != null
					&& ((NodeItem) selection.get(0)).getSource().getNode() != null) {
				return new UnfilterOperation(CodeMapMenuActions.this.browser, ((NodeItem) selection.get(0)).getSource().getNode(), CodeMapMenuActions.this.diagram.getModel());
			}
			if (CodeMapMenuActions.this.browser.getMap() != null) {
				return new UnfilterOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.browser.getMap().getRoot(), CodeMapMenuActions.this.diagram.getModel());
			}
			return null;
		}
	}

	/**
	 * Shares PrefixParentAction's enable rule; only the label and the operation class differ.
	 */
	private class PrefixPathAction extends PrefixParentAction {
		public PrefixPathAction() {
			super(CodeMapMenuActions.this.actionFactory.create("Prefix path"));
		}

		@Override
		protected LayeringOperation createOperation() {
			return new PrefixPathOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection(), CodeMapMenuActions.this.diagram.getModel());
		}
	}

	private class PrefixParentAction extends DiagramActions.EditAction {
		public PrefixParentAction() {
			this(CodeMapMenuActions.this.actionFactory.create("Prefix parent"));
		}

		public PrefixParentAction(ActionDescriptor descriptor) {
			super(descriptor);
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			int enabled = 0;
			// Enabled as soon as any one selected item is a non-group node whose parent exists and
			// is not the root; the other selected items cannot disable it. Example: a node
			// directly under the root fails, while a node two levels down passes.
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable() && items != null && items.length > 0) {
				for (int i = 0; i < items.length; i++) {
					if (items[i] instanceof NodeItem) {
						NodeItem node = (NodeItem) items[i];
						if (!node.isLogicalGroup()) {
							HierarchyNode hierarchyNode = node.getSource() != null ? node.getSource().getNode() : null;
							if (hierarchyNode != null && hierarchyNode.getParent() != null && !hierarchyNode.getParent().isRoot()) {
								enabled = 1;
								break;
							}
						}
					}
				}
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled != 0);
		}

		@Override
		protected LayeringOperation createOperation() {
			return new PrefixParentOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection(), CodeMapMenuActions.this.diagram.getModel());
		}
	}

	private class RenameAction extends DiagramActions.EditAction {
		public RenameAction() {
			super(CodeMapMenuActions.this.actionFactory.create("Rename", "rename.gif"));
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			int enabled = 0;
			// Exactly one NodeItem that resolves to a HierarchyNode is required; a larger
			// selection or any other item type disables renaming.
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable() && items != null && items.length == 1
					&& items[0] instanceof NodeItem
					&& ((NodeItem) items[0]).getSource() != null
					&& ((NodeItem) items[0]).getSource().getNode() != null) {
				enabled = 1;
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled != 0);
		}

		@Override
		protected LayeringOperation createOperation() {
			return new RenameOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection(), CodeMapMenuActions.this.diagram.getModel());
		}
	}

	private class ExtractAction extends DiagramActions.EditAction {
		public ExtractAction() {
			super(CodeMapMenuActions.this.actionFactory.create("Extract", "tree.gif"));
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			int enabled = 0;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable()) {
				// Enablement and the operation both use extractableNode, so they apply the same
				// test.
				enabled = extractableNode(items) != null ? 1 : 0;
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled != 0);
		}

		/** Returns the single selected node if it can be extracted, otherwise null. */
		private HierarchyNode extractableNode(LayerItem[] items) {
			if (items != null && items.length == 1 && items[0] instanceof NodeItem
					&& ((NodeItem) items[0]).getSource() != null
					&& ((NodeItem) items[0]).getSource().getNode() != null) {
				HierarchyNode hierarchyNode = ((NodeItem) items[0]).getSource().getNode();
				// Example: a movable non-container directly under the root returns null, while the
				// same node one level deeper is returned.
				if (hierarchyNode.isMovable() && !hierarchyNode.isContainer() && hierarchyNode.getParent() != null && !hierarchyNode.getParent().isRoot()) {
					return hierarchyNode;
				}
			}
			return null;
		}

		@Override
		protected LayeringOperation createOperation() {
			// Rebuilds a one-element array from the first selected item so that the same check
			// runs on the current selection.
			HierarchyNode hierarchyNode = extractableNode(new NodeItem[]{(NodeItem) CodeMapMenuActions.this.diagram.getSelection()
					.get(0)});
			return new ExtractOperation(CodeMapMenuActions.this.browser, hierarchyNode, CodeMapMenuActions.this.diagram.getModel());
		}
	}

	/**
	 * Extends CommentAction only for its enable rule: an empty selection, or a selection made only
	 * of NodeItems with source nodes.
	 */
	private class CopyNameAction extends CommentAction {
		public CopyNameAction() {
			super(CodeMapMenuActions.this.actionFactory.create("Copy name", "copy.gif",
					"Copy the fully qualified name of the selected items to the clipboard"));
		}

		@Override
		protected LayeringOperation createOperation() {
			return new CopyNameOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection(), CodeMapMenuActions.this.diagram.getModel());
		}
	}

	/**
	 * Extends AddFolderAction for its constructor but replaces the enable rule with one that
	 * ignores movability and container status.
	 */
	private class CommentAction extends AddFolderAction {
		public CommentAction() {
			this(CodeMapMenuActions.this.actionFactory.create("Comment", "annotate.gif",
					"Insert a comment associated with the selected item(s) into the action list"));
		}

		public CommentAction(ActionDescriptor descriptor) {
			super(descriptor, false);
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			int enabled = 0;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable()) {
				enabled = 1;
				// With no selection the action stays enabled. Otherwise each item must be a
				// NodeItem with a source node, and the first item that is not disables it.
				if (items != null && items.length > 0) {
					int i = 0;
					while (i < items.length) {
						if (items[i] instanceof NodeItem) {
							NodeItem node = (NodeItem) items[i];
							if (node.getSource() != null && node.getSource().getNode() != null) {
								i++;
								continue;
							}
							enabled = 0;
							break;
						}
						enabled = 0;
						break;
					}
				}
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled != 0);
		}

		@Override
		protected LayeringOperation createOperation() {
			return new CommentOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection(), CodeMapMenuActions.this.diagram.getModel());
		}
	}

	private class AddDependencyAction extends DiagramActions.EditAction {
		/** The user and the used entity of the dependency to add. */
		final LeafNode[] endpoints = {null, null};
		/**
		 * When true, the second selected item becomes the user and the first becomes the used
		 * entity.
		 */
		final boolean reversed;

		public AddDependencyAction(boolean reversed) {
			// Creates the descriptor without an icon; its text is rewritten on every
			// updateEnabled.
			this(CodeMapMenuActions.this.actionFactory.create("Dependency", null), reversed);
		}

		public AddDependencyAction(ActionDescriptor descriptor, boolean reversed) {
			super(descriptor);
			this.reversed = reversed;
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			// Both endpoints are cleared first, so a pair from an earlier selection cannot reach
			// createOperation.
			this.endpoints[1] = null;
			this.endpoints[0] = null;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable() && items != null && items.length == 2) {
				// The endpoint index follows the item's position in items, so item 0 fills
				// endpoints[0]. Only leaves are kept; a non-leaf node or a dependency leaves its
				// slot null.
				for (int i = 0; i < items.length; i++) {
					if (items[i] instanceof NodeItem) {
						NodeItem node = (NodeItem) items[i];
						if (node.getSource() != null && node.getSource().getNode() != null) {
							HierarchyNode hierarchyNode = node.getSource().getNode();
							if (hierarchyNode.isLeaf()) {
								this.endpoints[i] = (LeafNode) hierarchyNode;
							}
						}
					}
				}
				// Example: selecting A then B gives "A uses B", and with reversed the swap gives
				// "B uses A".
				if (reversed) {
					LeafNode first = this.endpoints[0];
					this.endpoints[0] = this.endpoints[1];
					this.endpoints[1] = first;
				}
				if (this.endpoints[0] != null && this.endpoints[1] != null) {
					// nothing to add when the dependency is already there
					Edge edge = this.endpoints[0].getGraphNode().getEdgeTo(this.endpoints[1].getGraphNode());
					// The pair is dropped when the graph already has an edge from user to used
					// that the model's findDependency does not return, and also when the user
					// already dependsOn the used entity.
					if (edge != null && this.endpoints[0].getModel().findDependency(edge) == null) {
						this.endpoints[0] = null;
					}
					if (this.endpoints[0] != null && this.endpoints[0].dependsOn(this.endpoints[1])) {
						this.endpoints[0] = null;
					}
				}
			}
			if (this.endpoints[0] != null && this.endpoints[1] != null) {
				// getName(false) supplies both names for the label. When either endpoint is null,
				// the label reads "Nothing to add" and the action is disabled.
				getDescriptor().setText("Dependency \"" + this.endpoints[0].getName(false) + " uses " + this.endpoints[1].getName(false) + "\"");
			} else {
				getDescriptor().setText("Nothing to add");
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && this.endpoints[0] != null && this.endpoints[1] != null);
		}

		@Override
		protected LayeringOperation createOperation() {
			// Uses the endpoints left by the latest updateEnabled, not the current selection, so
			// enablement must have been refreshed for this selection before the operation is
			// created.
			return new AddDependencyOperation(CodeMapMenuActions.this.browser, endpoints[0], endpoints[1], CodeMapMenuActions.this.diagram.getModel());
		}
	}

	/**
	 * Uses AddFolderAction's enable rule with allowNonContainers true, so movable non-containers
	 * count as well as containers; the operation gets false where AddFolderAction passes true.
	 */
	private class AddEntityAction extends AddFolderAction {
		public AddEntityAction() {
			// Label and icon are the terminology's entity strings at indexes 0 and 1.
			super(CodeMapMenuActions.this.actionFactory.create(CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().getAddEntityStrings()[0],
					CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().getAddEntityStrings()[1]), true);
		}

		@Override
		protected LayeringOperation createOperation() {
			return new AddItemOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection(), CodeMapMenuActions.this.diagram.getModel(),
					false);
		}
	}

	private class AddFolderAction extends DiagramActions.EditAction {
		/**
		 * When false, each selected node must be a container. CommentAction passes false but
		 * replaces the check; AddEntityAction passes true.
		 */
		private final boolean allowNonContainers;

		public AddFolderAction() {
			this(CodeMapMenuActions.this.actionFactory.create(CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().getAddFolderStrings()[0],
					CodeMapMenuActions.this.browser.getApp().getProfile().getTerminology().getAddFolderStrings()[1]), false);
			// Only this no-argument constructor registers Alt+Shift+G, so subclasses built through
			// the other constructor have no shortcut.
			getDescriptor().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), CodeMapMenuActions.this.diagram);
		}

		public AddFolderAction(ActionDescriptor descriptor, boolean allowNonContainers) {
			super(descriptor);
			this.allowNonContainers = allowNonContainers;
		}

		@Override
		protected void updateEnabled(LayerItem[] items) {
			int enabled = 0;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable()) {
				enabled = 1;
				// A null or empty selection keeps the action enabled. Otherwise each item must be
				// a NodeItem whose source node is movable and, unless allowNonContainers is set, a
				// container. Example: one movable container plus one immovable node disables the
				// action.
				if (items != null && items.length > 0) {
					int i = 0;
					while (i < items.length) {
						if (items[i] instanceof NodeItem) {
							NodeItem node = (NodeItem) items[i];
							if (node.getSource() != null && node.getSource().getNode() != null) {
								HierarchyNode hierarchyNode = node.getSource().getNode();
								if (hierarchyNode.isMovable() && (allowNonContainers || hierarchyNode.isContainer())) {
									i++;
									continue;
								}
								enabled = 0;
								break;
							}
							enabled = 0;
							break;
						}
						enabled = 0;
						break;
					}
				}
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled != 0);
		}

		@Override
		protected LayeringOperation createOperation() {
			return new AddItemOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection(), CodeMapMenuActions.this.diagram.getModel(),
					true);
		}
	}

	private class FilterTaggedAction extends DiagramActions.EditAction {
		/**
		 * true filters out the nodes whose flag 2 value is 2; false filters out those whose value
		 * is 1.
		 */
		final boolean filterIn;

		public FilterTaggedAction(ActionDescriptor descriptor, boolean filterIn) {
			super(descriptor);
			this.filterIn = filterIn;
		}

		@Override
		public void updateEnabled(LayerItem[] items) {
			int enabled = 0;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getMap() != null && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable()) {
				// Enabled only when the map holds at least one node in each state: one search for
				// the state to remove and one for the state to keep, both stopping at the first
				// hit. Because of &&, the second search runs only when the first finds something.
				enabled = collectTagged(CodeMapMenuActions.this.browser.getMap().getRoot(), !filterIn, true).size() > 0
						&& collectTagged(CodeMapMenuActions.this.browser.getMap().getRoot(), filterIn, true).size() > 0 ? 1 : 0;
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled != 0);
		}

		/**
		 * Collects the topmost nodes carrying the wanted tag state; stops after the
		 * first hit when firstOnly is set.
		 */
		private List collectTagged(HierarchyNode hierarchyNode, boolean tagged, boolean firstOnly) {
			List result = new ArrayList<>();
			// With tagged true, a node whose flag 2 equals 1 is collected without searching its
			// subtree, and a value of 2 prunes the subtree without collecting anything. With
			// tagged false, the roles of 1 and 2 swap. Any other value recurses into the children.
			if (tagged) {
				if (hierarchyNode.getFlag(2) == 1) {
					result.add(hierarchyNode);
					return result;
				}
				if (hierarchyNode.getFlag(2) == 2) {
					return result;
				}
			} else {
				if (hierarchyNode.getFlag(2) == 2) {
					result.add(hierarchyNode);
					return result;
				}
				if (hierarchyNode.getFlag(2) == 1) {
					return result;
				}
			}
			for (HierarchyNode child : (List<HierarchyNode>) hierarchyNode.getChildren()) {
				result.addAll(collectTagged(child, tagged, firstOnly));
				// firstOnly stops at the first child subtree that contributes a node. Example: for
				// children X and Y where X's subtree holds a match, the method returns that one
				// node without visiting Y.
				if (result.size() > 0 && firstOnly) {
					break;
				}
			}
			return result;
		}

		@Override
		protected LayeringOperation createOperation() {
			// Both branches build a FilterOutOperation over the whole tree: filter in removes the
			// nodes found with tagged false, and filter out removes those found with tagged true.
			// The selection is not used.
			if (filterIn) {
				return new FilterOutOperation(CodeMapMenuActions.this.browser,
						collectTagged(CodeMapMenuActions.this.browser.getMap().getRoot(), false, false));
			}
			return new FilterOutOperation(CodeMapMenuActions.this.browser,
					collectTagged(CodeMapMenuActions.this.browser.getMap().getRoot(), true, false));
		}
	}

	private class FilterAction extends DiagramActions.EditAction {
		final boolean filterIn;

		public FilterAction(ActionDescriptor descriptor, boolean filterIn) {
			super(descriptor);
			this.filterIn = filterIn;
		}

		@Override
		public void updateEnabled(LayerItem[] items) {
			int enabled = 0;
			// Enabled as soon as any one selected item resolves to at least one node, a logical
			// group through LogicalGroupNodes.collect and a plain node through its source.
			// Dependencies and unresolved items are skipped rather than disabling the action.
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable() && items != null && items.length > 0) {
				for (int i = 0; i < items.length; i++) {
					if (items[i] instanceof NodeItem) {
						NodeItem node = (NodeItem) items[i];
						if (node.isLogicalGroup()) {
							HashMap nodes = new HashMap<>();
							LogicalGroupNodes.collect(node, nodes);
							if (nodes.size() != 0) {
								enabled = 1;
								break;
							}
						} else if (node.getSource() != null && node.getSource().getNode() != null) {
							enabled = 1;
							break;
						}
					}
				}
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled != 0);
		}

		@Override
		protected LayeringOperation createOperation() {
			// The selection is passed directly; neither FilterInOperation nor FilterOutOperation
			// receives the model.
			if (filterIn) {
				return new FilterInOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection());
			}
			return new FilterOutOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection());
		}
	}

	private class DeleteAction extends DiagramActions.EditAction {
		public DeleteAction(ActionDescriptor descriptor) {
			super(descriptor);
		}

		@Override
		public void updateEnabled(LayerItem[] items) {
			int enabled = 0;
			if (CodeMapMenuActions.this.browser.isReady() && CodeMapMenuActions.this.browser.getApp().getWorkspace().isEditable() && items != null && items.length > 0) {
				// Starts enabled and lets the loop turn it off. Logical groups must collect at
				// least one node but set neither flag, so they can be mixed with either nodes or
				// dependencies.
				enabled = 1;
				// nodes and dependencies cannot be deleted together
				int hasNodes = 0;
				int hasDependencies = 0;
				for (int i = 0; i < items.length; i++) {
					if (items[i] instanceof NodeItem) {
						NodeItem node = (NodeItem) items[i];
						if (node.isLogicalGroup()) {
							HashMap nodes = new HashMap<>();
							LogicalGroupNodes.collect(node, nodes);
							if (nodes.size() == 0) {
								enabled = 0;
								break;
							}
						} else {
							if (node.getSource() == null || node.getSource().getNode() == null) {
								enabled = 0;
								break;
							}
							// Example: a node followed by a dependency sets hasNodes here, and the
							// dependency then sees it and disables the action; the reverse order
							// is caught by the hasDependencies test just below.
							hasNodes = 1;
							if (hasDependencies != 0) {
								enabled = 0;
								break;
							}
						}
					} else {
						// An item that is neither a NodeItem nor a DependencyItem disables delete.
						if (!(items[i] instanceof DependencyItem)) {
							enabled = 0;
							break;
						}
						hasDependencies = 1;
						if (hasNodes != 0) {
							enabled = 0;
							break;
						}
					}
				}
			}
			setActionEnabled(CodeMapMenuActions.this.diagram.getModel() != null && enabled != 0);
		}

		@Override
		protected LayeringOperation createOperation() {
			// Receives the diagram selection as it is at execution time; no model is passed.
			return new DeleteOperation(CodeMapMenuActions.this.browser, CodeMapMenuActions.this.diagram.getSelection());
		}
	}
}
