/*
 * Shows, in a tree, the model elements that the AssociationFilter chosen in the "Show" menu
 * collects for the current diagram and its single selected cell. Three things call rebuildTree:
 * navigation events carrying a LayeringSelection, edits to that diagram reported through
 * EditListener, and menu choices. rebuildTree cancels any running task and starts a MappingsTask
 * on the TaskRunner. The task fixes the diagram and cell when it is created, builds the
 * collaboration graph lazily, collects matches and builds a TreeNodeRegistry. threadCompleted then
 * stores the result and installs the tree on the Swing event thread. A popup action moves the cell
 * mapped to the selected tree node into the diagram.
 */
package com.miretra.seaview.browser.windowlets.diagrams;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.EditListener;
import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.layering.operation.AppendCellNamesAction;
import com.miretra.foundation.layering.operation.JoinChildNamesAction;
import com.miretra.foundation.layering.operation.MergeNamesOperation;
import com.miretra.foundation.layering.operation.MoveOperation;
import com.miretra.foundation.layering.operation.PruneOperation;
import com.miretra.foundation.layering.operation.ReparentOperation;
import com.miretra.foundation.layering.operation.DeleteOp;
import com.miretra.foundation.layering.operation.UnwrapOp;
import com.miretra.foundation.layering.runtime.AssociationFilter;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.foundation.layering.runtime.AssociationFilter.DirectFilter;
import com.miretra.foundation.layering.runtime.AssociationFilter.ExcludedFilter;
import com.miretra.foundation.layering.runtime.AssociationFilter.IndirectFilter;
import com.miretra.foundation.layering.runtime.AssociationFilter.UnassociatedGlobalFilter;
import com.miretra.foundation.layering.runtime.AssociationFilter.UnassociatedLocalFilter;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.NodeSet;
import com.miretra.foundation.model.ItemSorterFactory;
import com.miretra.foundation.swing.tree.TreeDecorator;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.UpdateDetails;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ListHiSelection;
import com.miretra.seaview.browser.common.ElementTreeNode;
import com.miretra.seaview.browser.common.NodeLabelProvider;
import com.miretra.seaview.browser.common.ShowSourceMenuContributor;
import com.miretra.seaview.browser.common.TreeNodeRegistry;
import com.miretra.seaview.browser.common.popup.TreePopupContributor;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;
import com.miretra.seaview.browser.windowlets.WindowletSelectionListener;
import com.miretra.seaview.browser.windowlets.diagrams.mapping.MappingFinder;
import com.miretra.seaview.browser.windowlets.diagrams.mapping.NodeSelectionSource;
import com.miretra.util.MultiKeySorter;
import com.miretra.util.thread.Task;
import com.miretra.util.thread.TaskListener;
import com.miretra.util.thread.TaskRunner;
import com.miretra.widgets.TextProviderRenderer;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.ItemSelectionGroup;
import com.miretra.widgets.actions.SelectionListener;
import com.miretra.widgets.popup.DefaultPopupContributor;
import com.miretra.widgets.panels.MessagePanel;
import com.miretra.widgets.popup.PopupContext;
import com.miretra.widgets.popup.PopupContributor;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;

import javax.swing.Action;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Element;

public class NodeMappingsWindowlet
    extends AbstractWindowlet
    implements SelectionListener, TaskListener, EditListener {

  private final MessagePanel panel;
  private final JTree tree;
  private final TaskRunner worker;
  
  /**
   * Holds the current filter. Only itemSelected sets it, and rebuildTree reads it, so a mode must
   * be selected before any rebuild runs.
   */
  private AssociationFilter displayMode;
  /**
   * Built on first use in MappingsTask.perform and reused by later tasks. loadContent clears it so
   * that a new document gets a new graph.
   */
  private Graph collaborationGraph;
  private LayeringRuntime diagram; // main diagram
  /**
   * Holds the single selected cell. It is null when the selection has zero or several cells, and
   * after the structural edits handled in editPerformed.
   */
  private RuntimeCell item;

  /**
   * Holds the task whose output is currently installed. It is null while a rebuild is pending or
   * before any rebuild has completed, which makes navigated rebuild again.
   */
  private MappingsTask result;
  
  /**
   * One sorter is shared by every TreeNodeRegistry this class builds.
   */
  private static final MultiKeySorter options=ItemSorterFactory.createSorter(false,false);
  
  /**
   * Maps a selected tree node back to its RuntimeCell for AddToRuntimeAction.
   */
  final MappingFinder mappingFinder;
  final LayeringModel patternProvider;
  
  public NodeMappingsWindowlet(ModelHub broker, Element xml) {
    super(broker, xml, false);
    
    this.patternProvider = broker.getBrowser().getWorkspace().getLanguage().getPatternProvider();
    
    tree = new JTree() {
      @Override
      public String getToolTipText(MouseEvent ev) {
        // Returning null when no row is under the pointer shows no tooltip.
        TreePath path = tree.getPathForLocation(ev.getX(), ev.getY());
        return path != null ? ((ElementTreeNode)path.getLastPathComponent()).getElement().toString() : null;
      }
    };
    
    // A JTree shows per-location tooltips only once it is registered with the ToolTipManager.
    ToolTipManager.sharedInstance().registerComponent(tree);
    tree.setCellRenderer(new TextProviderRenderer(new NodeLabelProvider(browser)));
    // Single selection lets getSingleSelectedNode rely on one selection path.
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    TreeDecorator.install(tree);
    
    panel = new MessagePanel(false);
    panel.setText("");
    panel.add(new JScrollPane(tree), new Integer(JLayeredPane.DEFAULT_LAYER.intValue()));
    
    tree.getSelectionModel().addTreeSelectionListener(new WindowletSelectionListener(this, true));
    
    providers.add(new PopupHandler());
    providers.add(new DefaultPopupContributor());
    providers.add(new TreePopupContributor(broker, this));
    providers.add(new ShowSourceMenuContributor(broker, this));
    providers.installOn(tree);
    
    getGoToProvider().setKey(63);
    
    worker = new TaskRunner();
    
    // The group reports the chosen menu item's filter to itemSelected on this windowlet.
    ItemSelectionGroup selectionHandler=new ItemSelectionGroup(this);
    JMenu displayMenu = createMenu("Show");
    
    addModeItem(displayMenu, selectionHandler, new UnassociatedGlobalFilter());
    addModeItem(displayMenu, selectionHandler, new UnassociatedLocalFilter());
    addModeItem(displayMenu, selectionHandler, new DirectFilter());
    addModeItem(displayMenu, selectionHandler, new IndirectFilter());
    addModeItem(displayMenu, selectionHandler, new ExcludedFilter());
    // Preselects the first mode, the unassociated global filter.
    selectionHandler.setSelected(selectionHandler.getItem(0));

    mappingFinder = new MappingFinder(
        browser.getWorkspace().getLanguage().getPatternProvider(), 
        browser.getCollabHolder(), new SelectionSource());
    
  }
  
  private void addModeItem(JMenu menu, ItemSelectionGroup h, AssociationFilter mode) {
    // Each radio item is registered with its filter, and itemSelected later casts that filter back
    // to AssociationFilter.
    JRadioButtonMenuItem item = new JRadioButtonMenuItem(mode.getTitle());
    menu.add(item);
    h.register(item, mode);
  }

  public String getDefaultTitle() {
    // Falls back to a fixed title until a mode is chosen.
    return displayMode==null ? "Item mappings" : displayMode.getLabel(item);
  }
  
  public Component getContent() {
    return panel;
  }
  
  public void setModel(TreeModel model) {
    // The old root is disposed before the model is replaced. The empty model with a null root
    // skips this step.
    if (tree.getModel()!=null && tree.getModel().getRoot() instanceof ElementTreeNode) {
      ((ElementTreeNode)tree.getModel().getRoot()).dispose();
    }
    tree.setModel(model);
  }

  @Override
  protected void refreshContent(ModelComponent doc) {

    // loadContent removes this listener and refreshContent adds it, so onDocumentChanged, which
    // calls them in that order, leaves one registration on the current runtime.
    MutableRuntime model = host.getBrowser().getCollabHolder().getRuntime();
    if (model!= null) {
      model.addListener(this);
    }
    
  }

  @Override
  protected void loadContent(ModelComponent doc) {
    
    // clean up
    collaborationGraph = null;
    // Clearing the diagram makes the following rebuildTree show an empty tree until a navigation
    // event supplies a new diagram.
    diagram = null;
    item = null;
    result = null;
    
    MutableRuntime model = host.getBrowser().getCollabHolder().getRuntime();
    if (model!= null) {
      model.removeListener(this);
    }

    rebuildTree();
    
  }

  @Override
  protected void onDocumentChanged(ModelComponent doc) {
    
    loadContent(doc);
    refreshContent(doc);
    
  }

  @Override
  protected void onModelChanged(ModelComponent doc, UpdateDetails mode) {
    
    // The decorator is reinstalled after a model change. A failure is only logged and leaves the
    // tree as it is.
    try {
      TreeDecorator.uninstall(tree);
      TreeDecorator.install(tree);
    }
    catch (Exception e) {
      HeadwayLogger.warning(e.getMessage());
    }
    
  }

  public void navigated(BrowserEvent next) {

    // The event is cast unchecked, so only LayeringSelection events are expected here.
    LayeringSelection ls = (LayeringSelection)next;
    diagram = (LayeringRuntime) ls.getLayering();
    item = (RuntimeCell) ls.getUniqueUnit();
    
    // Rebuilds when nothing is installed, when the diagram has changed, or when the cell has
    // changed under a mode that needs one. In a mode without a hint, picking another cell in the
    // same diagram keeps the current tree.
    if (result==null 
        || result.diagram!=diagram 
        || (result.item!=item && displayMode.hasHint())) {
      rebuildTree();
    }
    
  }

  public void editPerformed(EditContext edit) {
    
    // Edits to any other diagram are ignored.
    if (edit.getSelectedModel()!=diagram) {
      // only interested in changes to main selected diagram
      return;
    }
    else {
      if (edit instanceof MoveOperation && result!=null) {
        RuntimeCell moved = (RuntimeCell) ((MoveOperation)edit).getMovedUnit();
        // A cell shows a model element only where it came from a code map; others have no node.
        Element2 movedNode = moved.getElement() != null ? host.getModel().findElement(moved.getElement().getKey()) : null;
        
        if (movedNode!=null && result!=null && result.root!=null) {
          ElementTreeNode movedTreeNode = result.root.getNode(movedNode);
          if (movedTreeNode!=null && movedTreeNode.getParent()!=null) {
            ElementTreeNode parent = movedTreeNode.getParent();
            // The index is read before detach, because nodesWereRemoved needs the node's former
            // position under its parent.
            int pos = parent.getIndex(movedTreeNode);
            result.root.detach(movedTreeNode);
            ((DefaultTreeModel)tree.getModel()).nodesWereRemoved(parent, new int[] { pos }, new Object[] { movedTreeNode });
          }
        }
        
      }else if(edit instanceof AppendCellNamesAction
            || edit instanceof MergeNamesOperation
            ||edit instanceof JoinChildNamesAction
            ||edit instanceof UnwrapOp
            ||edit instanceof PruneOperation
            ||edit instanceof ReparentOperation
            ||edit instanceof DeleteOp
          ){
          // These structural edits clear the cell. In a mode that needs a cell, the rebuild then
          // shows its hint until a new cell is selected.
          item = null;
      }
      
      // The move branch above also ends in a full rebuild; the removal gives immediate feedback
      // until the new task completes.
      rebuildTree();
      
    }
    
  }

  public void itemSelected(Object action) {
    displayMode = (AssociationFilter)action;
    rebuildTree();
  }
  
  /**
   * Cancelling first and clearing result makes threadCompleted drop the old task, and stops
   * navigated from skipping a rebuild while the new task runs. There are three outcomes: with no
   * diagram, the tree is emptied; in a hint mode with no cell, the hint text is shown; otherwise
   * "Refreshing..." is shown and a task is started.
   */
  private void rebuildTree() {
    
    // cancel any current thread
    worker.cancel();
    result = null;

    setTitle(displayMode.getLabel(item));

    if (diagram!=null) {
      if (item==null && displayMode.hasHint()) {
        panel.setText(displayMode.getHint());
      }
      else {
        panel.setText("Refreshing...");
        worker.execute(new MappingsTask());
      }
    }
    else {
      setModel(new DefaultTreeModel(null));
      panel.setText(null);
    }
    
  }
  
  /**
   * Copies the cell and diagram when created, so later navigation does not change a running task.
   * displayMode and collaborationGraph are still read from the windowlet while the task runs.
   */
  private class MappingsTask extends Task {
    
    final ModelComponent context;
    final RuntimeCell item;
    final LayeringRuntime diagram;
    NodeSet matches;
    TreeNodeRegistry root;
    
    MappingsTask() {
      super(NodeMappingsWindowlet.this);
      
      context = host.getModel();
      
      // freeze params
      this.item = NodeMappingsWindowlet.this.item;
      diagram = NodeMappingsWindowlet.this.diagram;
      
    }
    
    @Override
    @SuppressWarnings("synthetic-access")
    protected void perform() throws Exception {
      // The graph is shared with later tasks until loadContent clears it.
      if (collaborationGraph==null) {
        collaborationGraph = context.createGraph(browser.getWorkspace().getLanguage().getCollaborationSlicer(), true);
      }
      
      matches = displayMode.collect(collaborationGraph, diagram, item);
      // When nothing matches, root stays null, and threadCompleted shows "(none)".
      if (matches.size()>0) {
        Element2 suggestedRoot = matches.getRoot();
        // When the common root is itself a match, its parent becomes the tree root so that the
        // match appears as a node. With no parent, the document root is used.
        if (matches.contains(suggestedRoot)) {
          suggestedRoot = suggestedRoot.getParent();
        }
        if (suggestedRoot==null) {
          suggestedRoot = context.root;
        }
        
        root = new TreeNodeRegistry(suggestedRoot, options, null);
        // Creates tree nodes for every match below the chosen root.
        root.ensureNodes(matches);        
      }
      
    }
    
  }

  public void threadCompleted(Task t) {
    
    // Everything that touches result, the tree or the title is posted to the Swing event thread.
    final MappingsTask match = (MappingsTask)t;
    // Stored on the Swing event thread, together with the tree and title changes.
    SwingUtilities.invokeLater(new Task() {
      @Override
      public void perform() {
        
        // A rebuild since the task finished has cancelled it, and its own task shows the result.
        if (match.isCancelled()) {
          return;
        }
        result = match;
        if (match.root!=null) {
          // For example, 1234 matches gives " (1,234)" with the default locale's grouping.
          String countDesc = " ("+NumberFormat.getInstance().format(match.matches.size())+")";
          String title = displayMode.getLabel(match.item) + countDesc;
          // A global mode with any matches gets a red HTML title.
          if (match.matches.size()>0 && displayMode.isGlobal()) {
            title = "<html><font color=\"#C00000\">" + title + "</font>";
          }
          setTitle(title);
          setModel(new DefaultTreeModel(match.root.getRoot()));
          panel.refresh();
        }
        else {
          setModel(new DefaultTreeModel(null));
          panel.setText("(none)");
        }
        
      }
    });
    
  }

  public void threadFailed(Task t, final Throwable throwable) {
    
    // The failure is logged here, and the tree is then cleared on the event thread and replaced
    // with the error message.
    HeadwayLogger.info("Update error in NodeMappingsWindowlet. Stack trace follows");
    HeadwayLogger.logStackTrace(throwable);
    
    SwingUtilities.invokeLater(new Task() {
      @Override
      public void perform() {
        setModel(new DefaultTreeModel(null));
        panel.setText("<html>Refresh failed: " + throwable);
      }
    });
    
  }

  public void threadStarted(Task t) {
  }

  public void threadMessage(Task t, String msg) {
  }

  public void threadCancelled(Task t) {
  }


  public Element2 getSingleSelectedNode() {
    TreePath path = tree.getSelectionPath();
    // Returns null when nothing is selected.
    return path==null ? null : ((ElementTreeNode)path.getLastPathComponent()).getElement();
  }

  @Override
  public Fragment getHiSelection() {
    // The selection is an empty list or a list holding the one selected element.
    return new ListHiSelection(getSingleSelectedNode() == null ? java.util.Collections.EMPTY_LIST : java.util.Collections.singletonList(getSingleSelectedNode()));
  }

  /**
   * Minimal custom pop-up in this window.
   */
  class PopupHandler implements PopupContributor {

    public void addItems(JPopupMenu popup, PopupContext context) {
      
      // The action is offered only when there is a diagram and a selected node.
      if (diagram!=null && getSingleSelectedNode()!=null) {
        // The action captures the diagram current when the popup opens, not when it runs.
        AddToRuntimeAction action = new AddToRuntimeAction(diagram);
        popup.add(action.getAction());
      }
      
    }
    
  }
  
  /**
   * Adds the cell mapped to the selected node to a diagram.
   */
  private class AddToRuntimeAction extends BaseAction {
    
    private final LayeringRuntime diagram;
    
    AddToRuntimeAction(LayeringRuntime target) {
      // The action's title names the target diagram, for example "Add to Core".
      super(browser.getApplication().getToolbarModel().createAction("Add to " + target.getName(),null));
      diagram = target;
    }

    @Override
    public final void perform(Action action) {
      MutableRuntime runtime = browser.getCollabHolder().getRuntime();
      // With no runtime, the action only logs a message and does nothing.
      if (runtime!=null) {
        addToRuntime(runtime);
      }
      else {
        HeadwayLogger.info("CopySelectedCellHandler cannot run because the runtime is null (so button should be disabled)");
      }
    }

    void addToRuntime(MutableRuntime runtime) {

      // When no cell maps to the selected node, nothing happens.
      RuntimeCell cell = mappingFinder.findNode(getSingleSelectedNode());
      if (cell!=null) {
        
        MoveOperation move = new MoveOperation(cell, diagram, null);
        // The move is performed through the diagram's layering system only when canPlace allows
        // it.
        if (move!=null && move.canPlace()) {
          diagram.getLayeringSystem().performEdit(move);
        }
        
      }
      
    }
    
  }

  /**
   * Supplies the tree and its selected node to the mapping finder.
   */
  class SelectionSource implements NodeSelectionSource {

    /**
     * Gives the mapping finder the tree and its current single selection.
     */
    public Component getComponent() {
      return tree;
    }

    public Element2 getSelectedNode() {
      return getSingleSelectedNode();
    }
    
  }
  
}
