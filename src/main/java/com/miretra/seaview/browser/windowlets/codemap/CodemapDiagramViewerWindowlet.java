/*
 * Shows a levelized structure map of the current model as a diagram, wires its actions into the
 * toolbar, the popup menu and a dependency-graph dialog, and keeps its selection in step with the
 * rest of the browser. Navigation events reach handleNavigation. On the first navigation it builds
 * a layering runtime, applying the composition, partitioner and slicing chosen in the options bar;
 * after that it asks the codemap browser to select a pattern. Layering edits come back through
 * editPerformed and are applied on the event dispatch thread. Composition, partitioning and
 * slicing changes rerun the runtime in a RefreshTask job, which posts its selection and title
 * updates back with invokeLater. Most paths end by recomputing the selected cells in
 * refreshSelection, which sets the action states, and by reporting an event to the host. save and
 * restore keep the option-bar and display settings in one options section.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.brands.Branding;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.hierarchy.composition.Composition;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.EditListener;
import com.miretra.foundation.layering.Layer;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.layering.operation.ExpandCollapseAction;
import com.miretra.foundation.layering.operation.MarkCellsOp;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.foundation.partitioning.DynamicPartitioner;
import com.miretra.foundation.partitioning.Partitioner;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.browser.BrowserContext;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.BrowserNavigator;
import com.miretra.seaview.browser.CellFragment;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.UpdateDetails;
import com.miretra.seaview.browser.ProjectListener;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.browser.RoutingConstants;
import com.miretra.seaview.browser.RuntimeBuilder;
import com.miretra.seaview.browser.common.CommonMenuItems;
import com.miretra.seaview.browser.common.ExportHandler;
import com.miretra.seaview.browser.common.ViewMenuItems;
import com.miretra.seaview.browser.common.filter.FilterMenuItems;
import com.miretra.seaview.browser.common.navigation.NavigationMenuItems;
import com.miretra.seaview.browser.windowlets.BrowserActionsWindowlet;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;
import com.miretra.foundation.layering.operation.ClearOperation;
import com.miretra.seaview.browser.windowlets.codemap.actions.SelectPatternTask;
import com.miretra.seaview.browser.windowlets.codemap.actions.GroupMove;
import com.miretra.seaview.browser.windowlets.codemap.actions.RestructuringAction;
import com.miretra.seaview.browser.windowlets.codemap.actions.GuiActions;
import com.miretra.seaview.browser.windowlets.codemap.actions.SelectionTask;
import com.miretra.seaview.browser.windowlets.codemap.actions.StructuralActions;
import com.miretra.seaview.browser.windowlets.composition.graphwindowlet.CompositionGraphWindowlet;
import com.miretra.seaview.browser.windowlets.composition.graphwindowlet.GraphPanel;
import com.miretra.seaview.pages.Colors;
import com.miretra.seaview.pages.MapDisplayOptions;
import com.miretra.seaview.pages.ProjectPage;
import com.miretra.util.exec.CheckedRunnable;
import com.miretra.util.settings.Persistable;
import com.miretra.util.options.Options;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobEvent;
import com.miretra.widgets.SwingUtils;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.actions.ToggleAction;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.actions.ToggleAction;
import com.miretra.widgets.components.HideablePanel;
import com.miretra.widgets.graphics.image.ImageExporter;
import com.miretra.widgets.layering.ILWModelListener;
import com.miretra.widgets.layering.actions.DiagramCanvas;
import com.miretra.seaview.browser.windowlets.codemap.CellActionHandler;
import com.miretra.widgets.layering.actions.LayerCell;
import com.miretra.widgets.layering.diagram.DiagramContainer;
import com.miretra.widgets.layering.actions.LayeredNode;
import com.miretra.widgets.layering.actions.OverrideEdge;
import com.miretra.widgets.perspective.Perspective;
import com.miretra.widgets.popup.PopupContext;
import com.miretra.widgets.popup.PopupContributor;

import edu.umd.cs.piccolo.util.PAffineTransform;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.jdom.Element;

/**
 * Plays four roles: map model listener of the widget, edit listener of the codemap layering,
 * persistable settings holder, and project listener. All four feed the same selection,
 * action-state and title refresh.
 */
public class CodemapDiagramViewerWindowlet extends AbstractWindowlet implements ILWModelListener, EditListener, Persistable, ProjectListener {
   /**
    * Field initializers run after the superclass constructor, so browser is already set when the
    * pattern provider is read from the workspace language.
    */
   final LayeringModel patternProvider = this.browser.getWorkspace().getLanguage().getPatternProvider();
   private final DiagramContainer mapContainer;
   public final CodemapWidget mapWidget;
   private final StructuralActions structuralActions;
   private final GuiActions guiActions;
   protected final ExportHandler exportHandler;
   /**
    * Item under the mouse, written by diagramItemHighlighted and read by getStatusText.
    * onDocumentChanged clears it so a stale item is not reported for a new document.
    */
   private Object highlightedItem = null;
   /**
    * Menu toggles for the map overview and the filtered-map warning. updateActionStates enables
    * their actions only while the map widget has a model.
    */
   public final CodemapDiagramViewerWindowlet.ViewToggle showOverview;
   public final CodemapDiagramViewerWindowlet.ViewToggle showExclamation;
   /**
    * Holds the partitioner, composition, dependencies and slicer selectors. Navigation reads them
    * when it builds a runtime, refreshContent reads them, and save and restore persist them.
    */
   private CodemapOptions optionsBar;
   /**
    * Stays null in a headless environment, so every use checks for null first.
    */
   CodemapToolbar toolbar;
   private final MapDisplayOptions displayOptions;
   /**
    * Created by the field initializer before the constructor body runs, so it already exists when
    * the map widget is built with it.
    */
   private CodemapDiagramViewerWindowlet.MapCellActionHandler cellActionHandler = new CodemapDiagramViewerWindowlet.MapCellActionHandler();
   /**
    * Common context-menu items. CellPopupContributor appends them to every cell popup.
    */
   private final CommonMenuItems contextMenuHandler;
   // renaming a cell in place waits for a model that can be restructured
   private boolean renameBlocked = true;

   /**
    * Construction order matters. The widget must exist before the container, the actions and the
    * export handler that wrap it. The options bar must exist before loadContent and
    * updateActionStates run, because both read it. Throws when the brand has the codemap disabled,
    * before any listener is registered.
    */
   public CodemapDiagramViewerWindowlet(ModelHub frame, Element e) {
      super(frame, e, true);
      if(!Branding.getBrand().isCodemapEnabled()) {
         throw new RuntimeException("Levelized Structure Map perspective not enabled for this brand. Sorry!");
      } else {
         frame.getBrowser().addProjectListener(this);
         // Handed to GuiActions and read back later as guiActions.dependencyGraph.
         // handleNavigation and the child-graph menu entry rely on it being this subclass.
         CodemapDiagramViewerWindowlet.DependencyGraphWindowlet dependencyGraph = new CodemapDiagramViewerWindowlet.DependencyGraphWindowlet(frame, e);
         CodemapActionsWindowlet actionsWindowlet = new CodemapActionsWindowlet(frame, e);
         SeaviewApplication projectModel = this.browser.getWorkspace().getLanguage();
         this.displayOptions = new MapDisplayOptions(projectModel, this.browser.getApplication().getTheme(), true);
         // Only a language that is also a ProjectPage gives the display options a page. Any other
         // language leaves the page unset.
         if(projectModel instanceof ProjectPage) {
            this.displayOptions.setPage((ProjectPage)projectModel);
         }

         // The widget gets the cell action handler, the shared popup menu and the display options,
         // and this windowlet as its owner. addListener then makes this class receive its
         // highlight, select and double-click callbacks.
         this.mapWidget = new CodemapWidget(frame, null, this.cellActionHandler, this.popupMenu, this.displayOptions, true, this);
         this.mapWidget.addListener(this);
         this.mapWidget.initialize();
         this.mapWidget.setBackground(Colors.MAP_BACKGROUND);
         // Without this registration Swing would show none of the widget's tool tips.
         ToolTipManager.sharedInstance().registerComponent(this.mapWidget);
         this.mapContainer = new DiagramContainer(this.mapWidget, this.browser.getApplication().getTheme(), null);
         this.structuralActions = new StructuralActions(frame, this.mapWidget, this.mapContainer, this, this.browser.getApplication().getToolbarModel());
         this.guiActions = new GuiActions(frame, this.mapWidget, this.mapContainer, this.browser.getApplication().getToolbarModel(), dependencyGraph, actionsWindowlet);
         this.exportHandler = new CodemapDiagramViewerWindowlet.MapExportHandler(this.browser.getContext());
         // The label only seeds the toggle; the next line replaces the target with the container's
         // overview panel, and the action stays disabled until a model loads.
         this.showOverview = new CodemapDiagramViewerWindowlet.ViewToggle(new JLabel("Birds Eye View goes here"), "Show overview for large maps");
         this.showOverview.target = this.mapContainer.getOverview();
         this.showOverview.action.setEnabled(false);
         this.showExclamation = new CodemapDiagramViewerWindowlet.ViewToggle(new JLabel("Exclamation goes here"), "Show warning when LSM is filtered");
         this.showExclamation.target = this.mapContainer.exclamation;
         // Keeps the map widget informed of container size changes.
         this.mapContainer.addComponentListener(new ViewResizeListener(this.mapWidget));
         this.showExclamation.action.setEnabled(false);
         // Drops whatever the superclass put in the popup. The contributors are then added in menu
         // order: undo, redo and reset, then navigation, cell editing, filter and view items.
         this.popupMenu.clear();
         this.popupMenu.add(new CodemapDiagramViewerWindowlet.MapPopupContributor(this.browser.getContext()));
         this.contextMenuHandler = new CommonMenuItems(this.browser.getContext());
         this.contextMenuHandler.setEnabledMask(31);
         this.popupMenu.add(new NavigationMenuItems(this.browser, this));
         this.popupMenu.add(new CodemapDiagramViewerWindowlet.CellPopupContributor(this.browser.getContext()));
         this.popupMenu.add(new FilterMenuItems(frame, this));
         this.popupMenu.add(new ViewMenuItems(frame, this));
         // The options bar gets its own Options menu. Its composition selector is shared with the
         // widget so both read the same choice.
         this.optionsBar = new CodemapOptions(this, this.createMenu("Options"));
         this.mapWidget.compositionSelector = this.optionsBar.composition;
         // the toolbar's edit buttons run the map's own undo, redo, delete and paste, and its child
         // graph button shows the dependency graph
         BrowserActionsWindowlet actions = this.browser.getBrowser();
         actions.putAction("codemap-undo", (MenuEntry)this.structuralActions.undoAction.getAction());
         actions.putAction("codemap-redo", (MenuEntry)this.structuralActions.redoAction.getAction());
         actions.putAction("codemap-delete", (MenuEntry)this.structuralActions.deleteAction.getAction());
         actions.putAction("codemap-paste", (MenuEntry)this.structuralActions.pasteAction.getAction());
         MenuEntry childGraph = new MenuEntry("Show child graph");
         childGraph.setHandler(a -> this.guiActions.dependencyGraph.showDialog(this.browser.getApplication().getFrame()));
         actions.putAction("codemap-show-child-graph", childGraph);
         // the toolbar's shortcuts use the platform's menu key, which only a display has
         if(!GraphicsEnvironment.isHeadless()) {
            // Only built when a display exists; otherwise toolbar stays null.
            this.toolbar = new CodemapToolbar(this, this.createMenu("View"));
         }
         // Starts empty. It disables export, clears any undo history and runs onDocumentChanged
         // with no document.
         this.loadContent(null);
         // A null selection is passed straight to the actions here. All other callers pass an
         // array from convert, which is never null.
         this.updateActionStates((LayerRule[])null);
         frame.addBrowserEventHandler(new CodemapExtension(this.browser));
      }
   }

   public StructuralActions getStructuralActions() {
      return this.structuralActions;
   }

   public GuiActions getGuiActions() {
      return this.guiActions;
   }

   public ExportHandler getExportHandler() {
      return this.exportHandler;
   }

   public String getDefaultTitle() {
      return this.mapWidget.model != null && !this.mapWidget.model.isRestructurable()?"Levelized Structure Map (LSM)":"Levelized Structure Map (LSM)";
   }

   /**
    * The border is reset to empty each time the content is fetched, before the container is
    * returned.
    */
   public Component getContent() {
      this.mapContainer.setBorder(BorderFactory.createEmptyBorder());
      return this.mapContainer;
   }

   @Override
   public String getStatusText() {
      try {
         if(this.highlightedItem == null) {
            return null;
         } else if(this.highlightedItem instanceof Cell) {
            Cell cell = (Cell)this.highlightedItem;
            // Uses the node's display name when the cell's pattern is a Layer with a node;
            // otherwise it uses the cell name. Any exception gives no status text.
            return cell.getPattern() instanceof Layer && cell.getPattern().getModule() != null?cell.getPattern().getModule().getDisplayName(true):cell.getName();
         } else {
            // Any other highlighted item is shown through its toString.
            return this.highlightedItem.toString();
         }
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Sets the composition on the current runtime and schedules a refresh that also asks for the
    * dependency view to refresh.
    */
   public void doUndoComposition(Composition composition) {
      this.applyCompositionTo(composition, this.mapWidget.getRuntime(), true);
   }

   private void applyComposition(Composition c, boolean refreshNow) {
      this.applyCompositionTo(c, this.mapWidget.getRuntime(), refreshNow);
   }

   /**
    * Does nothing when runtime is null, as happens in refreshContent before any runtime exists.
    * The layering system must be a RoutingConstants, or the cast throws. Pass refreshNow false
    * when the caller refreshes the runtime itself, as handleNavigation does right after building
    * one.
    */
   private void applyCompositionTo(Composition c, LayeringRuntime runtime, boolean refreshNow) {
      if(runtime != null) {
         RoutingConstants routing = (RoutingConstants)runtime.getLayeringSystem();
         routing.setComposition(c);
         this.updateRestructureFlag();
         if(refreshNow) {
            // The third RefreshTask argument is true only for composition changes. It becomes
            // refreshDependencies, which is passed on in the event the task reports when it ends.
            this.browser.getCodemapBrowser().runTask(new CodemapDiagramViewerWindowlet.RefreshTask(routing, true, true));
         }

      }
   }

   /**
    * The warning can offer restructuring when the runtime's filter is active or the host model is
    * filtered. Without a widget or a runtime it is always false.
    */
   private void updateRestructureFlag() {
      if(this.mapWidget != null && this.mapWidget.getRuntime() != null) {
         RoutingConstants routing = (RoutingConstants)this.mapWidget.getRuntime().getLayeringSystem();
         this.mapContainer.exclamation.canRestructure = routing.getFilter().active || this.host.getModel().isFiltered();
      } else {
         this.mapContainer.exclamation.canRestructure = false;
      }

   }

   public void doUndoPartitioning(Partitioner p) {
      this.applyPartitioning(p, this.mapWidget.getRuntime(), true);
   }

   /**
    * Compares partitioners by reference, so passing the one already set schedules no refresh. Also
    * a no-op when runtime is null.
    */
   private void applyPartitioning(Partitioner p, LayeringRuntime runtime, boolean refreshNow) {
      if(runtime != null) {
         RoutingConstants routing = (RoutingConstants)runtime.getLayeringSystem();
         if(routing.getPartitioner() != p) {
            routing.setPartitioner(p);
            if(refreshNow) {
               this.browser.getCodemapBrowser().runTask(new CodemapDiagramViewerWindowlet.RefreshTask(routing, true, false));
            }
         }

      }
   }

   public void doUndoSlicing(boolean selected) {
      this.applySlicing(selected, this.mapWidget.getRuntime(), true);
   }

   /**
    * Unlike partitioning, slicing is set every time without comparing to the current value, so
    * each call with refreshNow true schedules a refresh.
    */
   private void applySlicing(boolean selected, LayeringRuntime runtime, boolean refreshNow) {
      if(runtime != null) {
         RoutingConstants routing = (RoutingConstants)runtime.getLayeringSystem();
         if(selected) {
            ((RoutingConstants)runtime.getLayeringSystem()).setSlicing(true);
         } else {
            ((RoutingConstants)runtime.getLayeringSystem()).setSlicing(false);
         }

         if(refreshNow) {
            this.browser.getCodemapBrowser().runTask(new CodemapDiagramViewerWindowlet.RefreshTask(routing, true, false));
         }

      }
   }

   @Override
   protected void refreshContent(ModelComponent model) {
      this.mapWidget.applySettings(this.browser.getApplication().getOptions());
      this.exportHandler.setExportEnabled(true);
      this.optionsBar.composition.setSelected(false);
      // The composition is applied with refreshNow false, before the model is set. If no runtime
      // exists yet, applyCompositionTo does nothing.
      if(this.browser.getCodemapHolder().getViewSettings().hasComposition()) {
         Integer comp = this.browser.getCodemapHolder().getViewSettings().getComposition().getIndex();
         if(comp != null && comp.intValue() < this.optionsBar.compositions.length) {
            this.optionsBar.composition.setSelected(true);
            this.applyComposition(this.optionsBar.compositions[comp.intValue()], false);
         }
      }

      // The widget and the codemap holder get the model first; every later step reads it from
      // them.
      this.mapWidget.model = model;
      this.browser.getCodemapHolder().setModel(model);
      this.browser.getCodemapBrowser().getLayering().addListener(this);
      // With an active layering model the existing runtime is reused. Otherwise navigation to the
      // root builds a new runtime in handleNavigation.
      if(this.browser.getCodemapBrowser().getLayering().getActiveModel() != null) {
         this.mapWidget.enableUpdates(true, true);

         // descend past levels that have a single child
         Element2 node;
         // Skips down a chain of only children. For a root with one child A that has two children,
         // node ends at A. The loop stops at any leaf, because a leaf has zero children.
         for(node = model.root; node.getChildren().size() == 1; node = (Element2)node.getChildren().get(0)) {
            ;
         }

         // A leaf gets no dependency view; the map stays where it is.
         if(!node.isLeaf()) {
            this.openDependencyView(node, false, true, true);
         }

         this.mapContainer.refresh();
         this.refreshSelection(this.mapWidget.getSelectedCells());
         this.updateTitle();
      } else {
         // no runtime yet: the map opens at the model's root
         this.handleNavigation(new BrowserEvent(this.browser, model.root), true);
         this.mapContainer.refresh();
         this.refreshSelection(this.mapWidget.getSelectedCells());
         this.updateTitle();
      }

      // The restructure flag depends on the runtime, so it is set only after navigation may have
      // created one.
      this.updateRestructureFlag();
      this.updateTitle();
      this.renameBlocked = !model.isRestructurable();
      if(!model.isRestructurable()) {
         // The warning is posted to run later, after this refresh has finished updating the map.
         SwingUtils.invokeLater(new Runnable() {
            public void run() {
               JOptionPane.showMessageDialog(CodemapDiagramViewerWindowlet.this.mapWidget, "This model cannot be restructured as it contains duplicate items within the same folder.\nPlease review your project settings (and remove obfuscated entries, for example).", "Warning", JOptionPane.WARNING_MESSAGE);
            }
         });
      }

   }

   @Override
   protected void onDocumentChanged(ModelComponent oldDocument) {
      this.mapWidget.clear();
      this.browser.getCodemapHolder().setModel(null);
      if(this.browser.getCodemapBrowser().getLayering() != null) {
         this.browser.getCodemapBrowser().getLayering().removeListener(this);
      }

      this.highlightedItem = null;

      try {
         if(this.browser.getModel().getGraphHolder() != this.browser.getModelHub().getModel().model) {
            this.handleNavigation((BrowserEvent)null, false);
            this.updateTitle();
         }
      } catch (Exception ex) {
         this.handleNavigation((BrowserEvent)null, false);
         this.updateTitle();
      }

   }

   @Override
   protected void loadContent(ModelComponent newDocument) {
      // Export stays disabled until refreshContent enables it for a loaded model.
      this.exportHandler.setExportEnabled(false);
      this.optionsBar.composition.setSelected(false);
      if(this.mapWidget.getRuntime() != null) {
         ((RoutingConstants.Session)this.mapWidget.getRuntime()).getHistory().clear();
      }

      this.onDocumentChanged(newDocument);
   }

   @Override
   protected void onModelChanged(ModelComponent model, UpdateDetails change) {
      RoutingConstants routing = (RoutingConstants)this.mapWidget.getRuntime().getLayeringSystem();
      if(change.isStructureChanged() && routing.getPartitioner() instanceof DynamicPartitioner) {
         this.browser.getCodemapBrowser().runTask(new CodemapDiagramViewerWindowlet.RefreshTask(routing, true, false));
      } else {
         if(change.isMajor()) {
            this.mapWidget.rebuild();
         } else {
            this.mapWidget.refreshCells();
         }

         this.mapContainer.refresh();
      }

      // Runs right away on both paths. The RefreshTask path also refreshes the selection again
      // once its job ends.
      this.refreshSelection(this.mapWidget.getSelectedCells());
      this.updateTitle();
   }

   @Override
   protected void reloadContent(ModelComponent revisedModel) {
      this.updateTitle();
   }

   public void updateTitle() {
      if(this.frameBinding != null) {
         this.frameBinding.setTitle(this.getDefaultTitle());
      }

   }

   public void navigated(BrowserEvent navEvent) {
      this.handleNavigation(navEvent, true);
   }

   /**
    * Layering edits can arrive on any thread. The widget and menus are only updated on the event
    * dispatch thread, so the edit is forwarded there when needed.
    */
   public void editPerformed(final EditContext edit) {
      if(SwingUtilities.isEventDispatchThread()) {
         this.applyEdit(edit);
      } else {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               CodemapDiagramViewerWindowlet.this.applyEdit(edit);
            }
         });
      }

   }

   private void applyEdit(EditContext edit) {
      // a restructuring changed the model: the map is built from it again
      if((edit instanceof RestructuringAction || edit instanceof GroupMove) && edit.isApplicable() && !edit.isLocked()) {
         this.mapWidget.setRuntime((LayeringRuntime)null, false);
         this.handleNavigation(new BrowserEvent(this.browser, this.host.getModel().root), true);
      }

      this.updateRestructureFlag();
      // The widget applies the edit only after the restructure flag is updated.
      this.mapWidget.applyEdit(edit);
      this.updateTitle();
      LayerRule[] cells = this.refreshSelection(this.mapWidget.getSelectedCells());
      Element2 firstNode = null;
      // With no selected cells firstNode stays null. getNonNullPrimaryNode is skipped, so the
      // host's focus node is not used here.
      if(cells != null && cells.length > 0) {
         firstNode = this.getNonNullPrimaryNode(cells);
      }

      // The event's source is this windowlet. handleNavigation returns early for such events, so
      // if the host passes the event back it is not handled again.
      this.host.select(new CodemapNavigationEvent(this, firstNode, this.mapWidget.getRuntime(), cells, false));
      this.mapContainer.refresh();
   }

   @Override
   public Fragment getHiSelection() {
      // Gives null when the widget reports no selection list, and an empty fragment for an empty
      // list.
      CellFragment fragment = null;
      List hiCells = this.mapWidget.getSelectedCells();
      if(hiCells != null) {
         fragment = new CellFragment(hiCells);
      }

      return fragment;
   }

   /**
    * Ignores events from off the event dispatch thread. It also ignores events from this
    * windowlet, a BrowserNavigator, the map widget or any GraphPanel. A partial
    * CodemapNavigationEvent only opens a view. Cell selection and selection-refresh events update
    * the selection. An event with a target builds a runtime or opens the target, and a null event
    * tears the runtime down. allowOwnEvents is not read here.
    */
   private void handleNavigation(BrowserEvent navEvent, boolean allowOwnEvents) {
      if(!SwingUtilities.isEventDispatchThread()) {
         // The dependency graph's own graph and tree panels may send events from other threads.
         // Those are dropped without the warning; everything else is logged first.
         if(navEvent == null || navEvent.getSource() != ((CodemapDiagramViewerWindowlet.DependencyGraphWindowlet)this.guiActions.dependencyGraph).getGraphPanel() && navEvent.getSource() != ((CodemapDiagramViewerWindowlet.DependencyGraphWindowlet)this.guiActions.dependencyGraph).getTreePanel()) {
            HeadwayLogger.warning(this.getClass().getName() + " updateUI() must be on event thread. Ignoring.");
         }

         return;
      }
      if(navEvent != null && navEvent.getSource() == this) {
         return;
      }
      if(navEvent != null && navEvent.getSource() instanceof BrowserNavigator) {
         return;
      }
      if(navEvent != null && navEvent.getSource() == this.mapWidget) {
         return;
      }
      if(navEvent != null && navEvent.getSource() instanceof GraphPanel) {
         return;
      }

      boolean check = false;
      // A Boolean in the event options becomes the fourth argument of openDependencyView; other
      // option types leave it false.
      if(navEvent != null && navEvent.getOptions() instanceof Boolean) {
         check = ((Boolean)navEvent.getOptions()).booleanValue();
      }

      // An event without fullUpdate only opens its target and reports nothing back. An event with
      // a null target does nothing at all.
      if(navEvent instanceof CodemapNavigationEvent && !((CodemapNavigationEvent)navEvent).fullUpdate) {
         if(navEvent.getTarget() != null) {
            this.openDependencyView(navEvent.getTarget(), navEvent.getSource() instanceof CodemapNotablesWindowlet, ((CodemapNavigationEvent)navEvent).compoundLevel, check);
         }

         return;
      }

      LayerRule[] selectedCells;
      if(navEvent != null) {
         if(navEvent instanceof CellSelectionEvent) {
            selectedCells = ((CellSelectionEvent)navEvent).getCells();
            // Selects all the given cells and scrolls to the first. An empty selection clears the
            // map selection only when it comes from a tabbed pane.
            if(selectedCells != null && selectedCells.length > 0) {
               this.mapWidget.selectCells(selectedCells, true, true, false);
               this.mapWidget.scrollTo(true, selectedCells[0]);
            } else if(navEvent.getSource() instanceof JTabbedPane) {
               this.mapWidget.selectCell((LayerRule)null, true, true, false);
            }

            this.refreshSelection(this.mapWidget.getSelectedCells());
         } else if(navEvent instanceof SelectionRefreshEvent) {
            this.refreshSelection(this.mapWidget.getSelectedCells());
         } else if(navEvent.getTarget() != null) {
            this.mapContainer.resetView();
            if(this.mapWidget.getRuntime() == null) {
               this.mapContainer.resetView();
               // No runtime yet: a new one is built for the target's top-level tree, using the
               // options bar's current partitioner, composition and slicing.
               Partitioner partitioner = (Partitioner)this.optionsBar.partitioner.getSelectedValue();
               RuntimeBuilder builder = new RuntimeBuilder(this.browser.getWorkspace().getLanguage());
               builder.setRoot(navEvent.getTarget().getTopLevel());
               LayeringRuntime newRuntime = builder.build(this.browser.getCodemapBrowser().getLayering());
               // The three settings are applied with refreshNow false, so the single
               // prepareAndRefreshRuntime call that follows does the only refresh.
               this.applyCompositionTo((Composition)this.optionsBar.composition.getSelectedValue(), newRuntime, false);
               this.applyPartitioning(partitioner, newRuntime, false);
               this.applySlicing(this.optionsBar.slicer.isSelected(), newRuntime, false);
               ((MutableRuntime)newRuntime.getLayeringSystem()).prepareAndRefreshRuntime();
               this.mapWidget.setRuntime(newRuntime, true);
               // The runtime always starts at the top level. When the target lies deeper, its view
               // is opened as a compound level with the fourth argument true.
               if(navEvent.getTarget() != null && navEvent.getTarget() != navEvent.getTarget().getTopLevel()) {
                  this.openDependencyView(navEvent.getTarget(), navEvent.getSource() instanceof CodemapNotablesWindowlet, true, true);
               }
            } else if(navEvent.getTarget() != null) {
               this.openDependencyView(navEvent.getTarget(), navEvent.getSource() instanceof CodemapNotablesWindowlet, false, check);
            }

            selectedCells = this.refreshSelection(this.mapWidget.getSelectedCells());
            // Reports the target, the runtime and the refreshed selection to the host.
            this.host.select(new CodemapNavigationEvent(this, navEvent.getTarget(), this.mapWidget.getRuntime(), selectedCells, false, false));
         }
      } else {
         // Null event: the map loses its runtime and stops listening to that runtime's layering
         // system. The host then gets an event with no target and the final flag set.
         this.mapContainer.resetView();
         if(this.mapWidget.getRuntime() != null) {
            this.mapWidget.getRuntime().getLayeringSystem().removeListener(this);
         }

         this.mapWidget.setRuntime(null, false);
         selectedCells = this.refreshSelection(this.mapWidget.getSelectedCells());
         this.host.select(new CodemapNavigationEvent(this, null, this.mapWidget.getRuntime(), selectedCells, false, true));
      }

      this.updateTitle();
   }

   /**
    * A null node is ignored. Otherwise a SelectPatternTask for the node runs in the codemap
    * browser against the current runtime. reveal is true only when the request came from the
    * notables windowlet.
    */
   private void openDependencyView(Element2 node, boolean reveal, boolean compoundLevel, boolean isHiPerspective) {
      if(node != null) {
         LayeringRuntime diagramRuntime = this.mapWidget.getRuntime();
         this.browser.getCodemapBrowser().execute(new SelectPatternTask(node, diagramRuntime, null, reveal, compoundLevel, isHiPerspective, this.browser.getWorkspace().getLanguage()));
      }

   }

   /**
    * Returns the converted selection, never null. Along the way it updates every action's enabled
    * state and tells the options bar whether a model is loaded.
    */
   private LayerRule[] refreshSelection(List selectedCells) {
      LayerRule[] cells = this.convert(selectedCells);
      this.updateActionStates(cells);
      this.optionsBar.setModelLoaded(this.mapWidget.model != null);
      return cells;
   }

   /**
    * Never returns null: a null or empty list gives a zero-length array. Every element must be a
    * LayerRule, or toArray throws ArrayStoreException.
    */
   public LayerRule[] convert(List selectedCells) {
      LayerRule[] cells;
      if(selectedCells != null && !selectedCells.isEmpty()) {
         cells = new LayerRule[selectedCells.size()];
         // toArray fills the presized array in list order, so two selected cells give an array of
         // length 2 in selection order.
         selectedCells.toArray(cells);
      } else {
         cells = new LayerRule[0];
      }

      return cells;
   }

   /**
    * Structural and GUI actions take the selection as given, null included, as the constructor
    * passes. The overview toggle, toolbar controls and warning toggle are enabled only while the
    * widget has a model.
    */
   private void updateActionStates(LayerRule[] selectedCells) {
      this.structuralActions.setSelectedCells(selectedCells);
      this.guiActions.setSelection(selectedCells);
      this.showOverview.action.setEnabled(this.mapWidget.model != null);
      if(this.toolbar != null) {
         this.toolbar.setControlsEnabled(this.mapWidget.model != null);
      }
      if(this.showExclamation != null) {
         this.showExclamation.action.setEnabled(this.mapWidget.model != null);
      }

   }

   public void diagramItemHighlighted(Object item) {
      // Compares by reference, so moving within the same item fires no status change. Moving onto
      // empty space (null) clears the status once.
      boolean changed = this.highlightedItem != item;
      if(changed) {
         this.highlightedItem = item;
         this.fireStatusChanged();
      }

   }

   public void diagramItemSelected(JComponent view, List selectedCells) {
      // An empty selection still yields a node, because getNonNullPrimaryNode falls back to the
      // host's focus node. The host gets a DiagramSelectionEvent, and selection listeners are
      // notified after it.
      LayerRule[] cells = this.refreshSelection(selectedCells);
      Element2 firstNode = this.getNonNullPrimaryNode(cells);
      this.host.select(new DiagramSelectionEvent(view, firstNode, this.mapWidget.getRuntime(), cells));
      super.fireSelectionChanged();
   }

   /**
    * The result can still be null: when the first item is not a Cell, or when no ancestor
    * maps to a node and the host model has no focus node. For example, a cell with no node whose
    * parent cell maps to node X yields X.
    */
   public Element2 getNonNullPrimaryNode(LayerRule[] cells) {
      Element2 firstNode = null;
      if(cells != null && cells.length > 0) {
         if(cells[0] instanceof Cell) {
            // walk up the cell parents until one maps onto a node
            for(Cell iterator = (Cell)cells[0]; firstNode == null && iterator != null; iterator = iterator.getParent()) {
               // Stops at the first cell whose pattern has a module. A root cell with no module
               // ends the loop with firstNode still null.
               firstNode = iterator.getPattern().getModule();
            }

            if(firstNode == null) {
               firstNode = this.host.getModel().focusNode;
            }
         }
      } else {
         // A null or empty array gives the host model's focus node.
         firstNode = this.host.getModel().focusNode;
      }

      return firstNode;
   }

   /**
    * With several cells selected, the anchor is firstSel if it is a LayerCell, otherwise the first
    * selected item that has a LayerCell. If none do, handling falls through to the single-item
    * case.
    */
   public void diagramItemDoubleClicked(JComponent view, List selectedCells, Object firstSel, boolean hisPerspective) {
      // The multi-cell path applies only to more than one selected item. Each item is cast to
      // LayerRule and mapped to its diagram node; items whose node is not a LayerCell are skipped.
      if(selectedCells != null && selectedCells.size() > 1) {
         List cells = new ArrayList<>();
         LayerCell firstArea = null;
         if(firstSel != null && firstSel instanceof LayerCell) {
            firstArea = (LayerCell)firstSel;
         }

         for(Object item : selectedCells) {
            LayeredNode node = this.mapWidget.selection.nodeForRule((LayerRule)item);
            if(node instanceof LayerCell) {
               LayerCell cellNode = (LayerCell)node;
               cells.add(cellNode.getModel());
               if(firstArea == null) {
                  firstArea = cellNode;
               }
            }
         }

         // When at least one LayerCell model was collected, the view is reset and the handler gets
         // the anchor and all models. The single-item path is then skipped.
         if(cells != null && cells.size() > 0) {
            this.mapContainer.resetView();
            this.cellActionHandler.cellsDoubleClicked(firstArea, hisPerspective, cells);
            return;
         }
      }

      if(firstSel != null) {
         if(firstSel instanceof LayerCell) {
            LayerCell cellNode = (LayerCell)firstSel;
            // A cell whose module has no children is a leaf, and double clicking it does nothing.
            // Cells without a module go on to the handler.
            if(cellNode.getModel().getPattern().getModule() != null && cellNode.getModel().getPattern().getModule().getChildren().size() == 0) {
               return;
            }

            if(cellNode != null) {
               this.mapContainer.resetView();
               this.cellActionHandler.cellDoubleClicked(cellNode, hisPerspective);
            }
         } else if(firstSel instanceof OverrideEdge) {
            ;
         }
      }

   }

   public JCheckBoxMenuItem getShowOverviewItem() {
      return this.showOverview.menuItem;
   }

   public JCheckBoxMenuItem getShowExclamationItem() {
      return this.showExclamation.menuItem;
   }

   /**
    * Writes everything under the CodemapDiagramViewerWindowlet section. The two animation
    * durations are static fields of DiagramCanvas, so they are saved from, and restored into,
    * state shared by every canvas.
    */
   public void save(Options h) {
      h = h.getSection("CodemapDiagramViewerWindowlet");
      h.putInt("partitionerI", this.optionsBar.partitioner.getSelectedIndex());
      h.putBoolean("partitionerOn", this.optionsBar.partitioner.isSelected());
      h.putInt("compositionI", this.optionsBar.composition.getSelectedIndex());
      h.putBoolean("compositionOn", this.optionsBar.composition.isSelected());
      h.putInt("dependenciesI", this.optionsBar.dependencies.getSelectedIndex());
      h.putBoolean("dependenciesOn", this.optionsBar.dependencies.isSelected());
      h.putBoolean("slicerB", this.optionsBar.slicer.isSelected());
      h.putBoolean("showCMOverrides", this.displayOptions.isShowOverrides());
      h.putBoolean("showCMViolations", this.displayOptions.isShowViolations());
      h.putBoolean("showCMRedBorder", this.displayOptions.isShowRedBorder());
      h.putBoolean("showCMNameOnCell", this.displayOptions.isShowNameOnCell());
      h.putBoolean("showCMTextonCell", this.displayOptions.isShowTextOnCell());
      h.putInt("showCMDependencies", this.displayOptions.getShowDependencies());
      h.putBoolean("showCMDependenciesOnMouseOver", this.displayOptions.isShowDependenciesOnMouseOver());
      h.putBoolean("showCMLocalEdgesOnly", this.displayOptions.isShowLocalEdgesOnly());
      h.putBoolean("showCMExpandCollapseButtons", this.displayOptions.isShowExpandCollapseButtons());
      h.putBoolean("showCMShowOverview", this.getShowOverviewItem().isSelected());
      h.putBoolean("showCMShowExclamation", this.getShowExclamationItem().isSelected());
      h.putBoolean("minimiseDiagramSpace", this.displayOptions.isMinimiseDiagramSpace());
      h.putBoolean("minimiseDiagramHeight", this.displayOptions.isMinimiseDiagramHeight());
      h.putBoolean("underlineNewItems", this.displayOptions.isUnderlineNewItems());
      h.putInt("durationToPanToItemOffScreen", DiagramCanvas.panToItemOffScreenDuration);
      h.putInt("durationToAnimateNodeBounds", DiagramCanvas.animateNodeBoundsDuration);
   }

   public void restore(Options h) {
      // Missing keys fall back to the defaults given here. The durations default to their current
      // static values, so a missing key leaves them unchanged.
      h = h.getSection("CodemapDiagramViewerWindowlet");
      this.optionsBar.partitioner.setSelectedIndex(h.getInt("partitionerI", 0));
      this.optionsBar.partitioner.setSelected(h.getBoolean("partitionerOn", false));
      this.optionsBar.composition.setSelectedIndex(h.getInt("compositionI", 0));
      this.optionsBar.composition.setSelected(h.getBoolean("compositionOn", false));
      this.optionsBar.dependencies.setSelectedIndex(h.getInt("dependenciesI", 0));
      this.optionsBar.dependencies.setSelected(h.getBoolean("dependenciesOn", false));
      this.optionsBar.slicer.setSelected(h.getBoolean("slicerB", false));
      this.displayOptions.setShowRedBorder(h.getBoolean("showCMRedBorder", false));
      this.displayOptions.setShowTextOnCell(h.getBoolean("showCMTextonCell", true));
      this.displayOptions.setShowViolations(h.getBoolean("showCMViolations", true));
      this.displayOptions.setShowDependenciesOnMouseOver(h.getBoolean("showCMDependenciesOnMouseOver", false));
      this.displayOptions.setShowLocalEdgesOnly(h.getBoolean("showCMLocalEdgesOnly", false));
      this.displayOptions.setMinimiseDiagramSpace(h.getBoolean("minimiseDiagramSpace", false));
      this.displayOptions.setMinimiseDiagramHeight(h.getBoolean("minimiseDiagramHeight", false));
      this.displayOptions.setShowDependencies(h.getInt("showCMDependencies", 0));
      this.displayOptions.setUnderlineNewItems(h.getBoolean("underlineNewItems", false));
      DiagramCanvas.panToItemOffScreenDuration = h.getInt("durationToPanToItemOffScreen", DiagramCanvas.panToItemOffScreenDuration);
      DiagramCanvas.animateNodeBoundsDuration = h.getInt("durationToAnimateNodeBounds", DiagramCanvas.animateNodeBoundsDuration);
      // The display options are set before applyDisplayOptions, so the options bar controls show
      // the restored values.
      this.optionsBar.applyDisplayOptions(this.displayOptions);
      // setSelected also ticks the menu item. The overview is shown by default when no setting was
      // saved.
      this.showOverview.setSelected(h.getBoolean("showCMShowOverview", true));
      // the overview shown or hidden as restored, and View > Show overview ticked to match
      this.showOverview.onToggled(null, this.showOverview.isSelected());
      // The GUI actions keep their own selected state, so they are set from the restored toggles
      // to keep their menu entries in step.
      this.guiActions.showOverviewAction.getAction().putValue(Action.SELECTED_KEY, Boolean.valueOf(this.showOverview.isSelected()));
      this.guiActions.showBordersAction.getAction().putValue(Action.SELECTED_KEY, Boolean.valueOf(this.displayOptions.isShowRedBorder()));
      // The filtered-map warning is restored the same way as the overview, shown by default.
      this.showExclamation.setSelected(h.getBoolean("showCMShowExclamation", true));
      this.showExclamation.onToggled(null, this.showExclamation.isSelected());
   }

   /**
    * Collapsing a cell is carried out as a ClearOperation on that cell.
    */
   private ExpandCollapseAction createLayerAction(Cell clickedCell, boolean redo) {
      return new ClearOperation(clickedCell);
   }

   /**
    * Does nothing while renameBlocked is set. Otherwise it reads the first selected cell, which
    * must exist and be a RuntimeCell, and runs the structural rename action.
    */
   public void renameCell(LayeredNode cell) {
      if(!this.renameBlocked) {
         RuntimeCell layeredNode = (RuntimeCell)this.mapWidget.getSelectedCells().get(0);
         LayeredNode aluCell = this.mapWidget.selection.nodeForRule(layeredNode);
         PAffineTransform viewTransform = this.mapWidget.getCamera().getViewTransform();
         Rectangle cellBounds = new Rectangle(aluCell.getBounds().getBounds());
         cellBounds.translate((int)viewTransform.getTranslateX(), (int)viewTransform.getTranslateY());
         Point topLeft = new Point(cellBounds.x, cellBounds.y);
         SwingUtilities.convertPointToScreen(topLeft, this.mapWidget.getViewComponent());
         this.structuralActions.renameAction.perform((Action)null);
      }
   }

   public void projectOpened(ProjectSource addin) {
      this.updateTitle();
   }

   public void projectLoaded(ProjectSource addin) {
      this.updateTitle();
   }

   public void projectCompared(ProjectSource addin, Snapshot snapshot) {
      this.updateTitle();
   }

   public void projectDecorated(ProjectSource addin) {
      this.updateTitle();
   }

   public void projectUnloaded(ProjectSource addin) {
      this.updateTitle();
   }

   public void projectUpdated(ProjectSource addin) {
      this.updateTitle();
   }

   public void projectClosed(ProjectSource addin) {
      // The widget is reset before the title is refreshed, so the title matches the closed state.
      this.mapWidget.reset();
      this.updateTitle();
   }

   public void projectPerspectiveChanged(Perspective perspective) {
      // A perspective change keeps the same selection but can change which actions are enabled.
      this.refreshSelection(this.mapWidget.getSelectedCells());
   }

   public void renameCell(Object item) {
      // The item must be a LayeredNode, or the cast throws ClassCastException.
      this.renameCell((LayeredNode)item);
   }

   /**
    * Drives one inner ToggleAction whose toggle handler is this object. The check-box menu item is
    * bound to that inner action, so ticking it calls onToggled to show or hide the target.
    */
   private class ViewToggle extends ToggleAction {
      Component target;
      final ToggleAction action;
      final JCheckBoxMenuItem menuItem;

      ViewToggle(Component targetComponent, String title) {
         this.target = targetComponent;
         this.action = new ToggleAction(title);
         this.action.setToggleHandler(this);
         this.menuItem = new JCheckBoxMenuItem(this.action);
      }

      @Override
      public void onToggled(Action toggleAction, boolean selected) {
         // A HideablePanel is hidden through its own flag; any other component is made visible or
         // invisible.
         if(this.target instanceof HideablePanel) {
            ((HideablePanel)this.target).setHidden(!selected);
         } else {
            this.target.setVisible(selected);
         }

      }

      @Override
      public void setSelected(boolean selected) {
         // Keeps the menu item's tick in step when the state is set from code, as restore does.
         super.setSelected(selected);
         this.menuItem.setSelected(selected);
      }
   }

   /**
    * Turns double-click requests on map cells into layering edits. Each edit is built from the
    * cell models and passed to performEdit on the layering system of the model it selects.
    */
   class MapCellActionHandler extends CellActionHandler {
      public MapCellActionHandler() {
         super(CodemapDiagramViewerWindowlet.this.browser.getWorkspace().getLanguage().getPatternProvider(), false);
      }

      @Override
      protected void selectCell(LayerCell cell, boolean hisPerspective) {
         List cells = new ArrayList<>();
         cells.add(cell.getModel());
         this.selectCells(cells, hisPerspective);
      }

      @Override
      protected void selectCells(List cells, boolean hisPerspective) {
         // Even a single cell goes through the list form, so one SelectionTask handles both cases.
         SelectionTask action = new SelectionTask(cells, hisPerspective);
         action.getSelectedModel().getLayeringSystem().performEdit(action);
      }

      @Override
      protected void expandCell(LayerCell cell, boolean hisPerspective) {
         MarkCellsOp action = new MarkCellsOp(cell.getModel());
         action.getSelectedModel().getLayeringSystem().performEdit(action);
      }

      @Override
      protected void collapseCell(LayerCell cell, boolean hisPerspective) {
         // Collapse goes through createLayerAction, so it is a ClearOperation on the cell's model.
         EditContext action = CodemapDiagramViewerWindowlet.this.createLayerAction(cell.getModel(), hisPerspective);
         action.getSelectedModel().getLayeringSystem().performEdit(action);
      }

      @Override
      protected void expandCells(List cells, boolean hisPerspective) {
         EditContext action = new MarkCellsOp(cells);
         action.getSelectedModel().getLayeringSystem().performEdit(action);
      }
   }

   class MapExportHandler extends ExportHandler {
      /**
       * Offers an image export of the map widget and an XML export.
       */
      MapExportHandler(BrowserContext browser) {
         super(browser);
         this.exporters.add(new ImageExporter(CodemapDiagramViewerWindowlet.this.mapWidget));
         this.exporters.add(new XmlExporter(browser));
      }

      @Override
      public void exportPerformed(Action exportAction) {
         // With no widget or no runtime nothing is exported. The runtime's name becomes the
         // default file name when it is non-null.
         if(CodemapDiagramViewerWindowlet.this.mapWidget != null && CodemapDiagramViewerWindowlet.this.mapWidget.getRuntime() != null) {
            String fileName = CodemapDiagramViewerWindowlet.this.mapWidget.getRuntime().getName();
            if(fileName != null) {
               this.exporters.setFileName(fileName);
            }

            super.exportPerformed(exportAction);
         }
      }
   }

   class CellPopupContributor implements PopupContributor {
      public CellPopupContributor(BrowserContext browser) {
      }

      /**
       * Built each time a cell popup opens, so enabled states are read at that moment. Add parent
       * and add sibling are listed only when enabled. When the toggle-expansion action is enabled
       * it replaces the Expand/Collapse submenu.
       */
      public void addItems(JPopupMenu menu, PopupContext eventData) {
         menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.cutAction.getAction());
         menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.copyAction.getAction());
         menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.pasteAction.getAction());
         menu.addSeparator();
         JMenu selectMenu = new JMenu("Select");
         selectMenu.add(CodemapDiagramViewerWindowlet.this.guiActions.selectDependenciesAction.getAction());
         selectMenu.add(CodemapDiagramViewerWindowlet.this.guiActions.selectDependentsAction.getAction());
         menu.add(selectMenu);
         // The common items from contextMenuHandler go after the Select submenu.
         CodemapDiagramViewerWindowlet.this.contextMenuHandler.addItems(menu, eventData);
         menu.addSeparator();
         JMenu renameMenu = new JMenu("Rename");
         renameMenu.setIcon(CodemapDiagramViewerWindowlet.this.browser.getApplication().getTheme().getIcon("rename.gif"));
         renameMenu.add(CodemapDiagramViewerWindowlet.this.structuralActions.renameAction.getAction());
         renameMenu.add(CodemapDiagramViewerWindowlet.this.structuralActions.renameAllAction.getAction());
         renameMenu.add(CodemapDiagramViewerWindowlet.this.structuralActions.renamePatternAction.getAction());
         menu.add(renameMenu);
         JMenu addMenu = new JMenu("Add");
         addMenu.setIcon(CodemapDiagramViewerWindowlet.this.browser.getApplication().getTheme().getIcon("add.png"));
         if(CodemapDiagramViewerWindowlet.this.structuralActions.addParentAction.getAction().isEnabled()) {
            addMenu.add(CodemapDiagramViewerWindowlet.this.structuralActions.addParentAction.getAction());
         }

         if(CodemapDiagramViewerWindowlet.this.structuralActions.addSiblingAction.getAction().isEnabled()) {
            addMenu.add(CodemapDiagramViewerWindowlet.this.structuralActions.addSiblingAction.getAction());
         }

         addMenu.add(CodemapDiagramViewerWindowlet.this.structuralActions.addChildAction.getAction());
         addMenu.add(CodemapDiagramViewerWindowlet.this.structuralActions.addLayerAction.getAction());
         addMenu.add(CodemapDiagramViewerWindowlet.this.structuralActions.addModuleAction.getAction());
         menu.add(addMenu);
         menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.moveUpAction.getAction());
         menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.moveDownAction.getAction());
         menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.moveLeftAction.getAction());
         menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.moveRightAction.getAction());
         menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.deleteAction.getAction());
         JMenu flattenMenu = new JMenu("Flatten");
         flattenMenu.setIcon(CodemapDiagramViewerWindowlet.this.browser.getApplication().getTheme().getIcon("flatten.gif"));
         flattenMenu.add(CodemapDiagramViewerWindowlet.this.structuralActions.flattenAction.getAction());
         flattenMenu.add(CodemapDiagramViewerWindowlet.this.structuralActions.flattenAllAction.getAction());
         menu.add(flattenMenu);
         menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.mergeAction.getAction());
         menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.splitAction.getAction());
         menu.addSeparator();
         JMenu expandMenu = new JMenu("Expand/Collapse");
         expandMenu.add(CodemapDiagramViewerWindowlet.this.structuralActions.expandAction.getAction());
         expandMenu.add(CodemapDiagramViewerWindowlet.this.structuralActions.collapseAction.getAction());
         if(CodemapDiagramViewerWindowlet.this.structuralActions.toggleExpansionAction.getAction().isEnabled()) {
            menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.toggleExpansionAction.getAction());
         } else {
            menu.add(expandMenu);
         }

      }
   }

   class MapPopupContributor implements PopupContributor {
      public MapPopupContributor(BrowserContext browser) {
      }

      /**
       * The map-level popup offers only undo, redo and reset.
       */
      public void addItems(JPopupMenu menu, PopupContext eventData) {
         menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.undoAction.getAction());
         menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.redoAction.getAction());
         menu.add(CodemapDiagramViewerWindowlet.this.structuralActions.resetAction.getAction());
      }
   }

   /**
    * A Job that reruns the runtime's prepare-and-refresh on the thread running the job. The title,
    * selection, host event and container refresh are then posted to the event dispatch thread.
    */
   private class RefreshTask extends Job {
      public final RoutingConstants runtime;
      public final boolean refreshDependencies;

      RefreshTask(RoutingConstants runtime, boolean reload, boolean refreshDependencyView) {
         super("Refreshing map", false, false);
         this.runtime = runtime;
         // The reload argument is not stored; only refreshDependencyView is kept, as
         // refreshDependencies.
         this.refreshDependencies = refreshDependencyView;
      }

      @Override
      protected Object execute() throws Exception {
         JobEvent progress = new JobEvent(this, this.getName());
         // Progress listeners see started and finished only around the runtime refresh, not around
         // the posted UI work.
         this.fireStarted(progress);
         this.runtime.prepareAndRefreshRuntime();
         this.fireFinished(progress);
         SwingUtils.invokeLater(new CheckedRunnable() {
            @Override
            protected void doRun() throws Exception {
               CodemapDiagramViewerWindowlet.this.updateTitle();
               LayerRule[] selectedCells = CodemapDiagramViewerWindowlet.this.refreshSelection(CodemapDiagramViewerWindowlet.this.mapWidget.getSelectedCells());
               Element2 firstNode = null;
               // With a selection, the reported node is its primary node, or the model root when
               // that is null. With no selection it descends the chain of only children from the
               // root. For example, a root with one child P whose child Q has three children
               // reports Q.
               if(selectedCells != null && selectedCells.length > 0) {
                  firstNode = CodemapDiagramViewerWindowlet.this.getNonNullPrimaryNode(selectedCells);
               }

               if(selectedCells != null && selectedCells.length != 0) {
                  if(firstNode == null) {
                     firstNode = CodemapDiagramViewerWindowlet.this.host.getModel().root;
                  }
               } else {
                  for(firstNode = CodemapDiagramViewerWindowlet.this.host.getModel().root; firstNode.getChildren().size() == 1; firstNode = (Element2)firstNode.getChildren().get(0)) {
                     ;
                  }
               }

               // The event's source is the posted runnable, not the windowlet.
               // refreshDependencies, true only after a composition change, is passed as the last
               // flag.
               CodemapDiagramViewerWindowlet.this.host.select(new CodemapNavigationEvent(this, firstNode, CodemapDiagramViewerWindowlet.this.mapWidget.getRuntime(), selectedCells, false, RefreshTask.this.refreshDependencies));
               CodemapDiagramViewerWindowlet.this.mapContainer.refresh();
            }
         });
         return this;
      }
   }

   /**
    * Dependency graph shown in a dialog for the map's current selection. Navigation from it is
    * disabled, and outside events are followed only while the dialog is visible.
    */
   private class DependencyGraphWindowlet extends CompositionGraphWindowlet {
      public DependencyGraphWindowlet(ModelHub frame, Element e) {
         super(frame, e);
         // The two animator durations, 500 and 300, are set for the two values of the boolean
         // flag.
         this.animator.setDuration(true, 500);
         this.animator.setDuration(false, 300);
      }

      @Override
      protected boolean isNavigationAllowed() {
         return false;
      }

      @Override
      public void navigated(BrowserEvent navEvent) {
         // Outside events are followed only while the dialog is visible, so a hidden dialog does
         // no graph work.
         if(this.isDialogVisible()) {
            super.navigated(navEvent);
         }

      }

      @Override
      public void showDialog(JFrame frame) {
         // Sends an empty event before the dialog is shown. The node from the map's current
         // selection is sent after showing, so it reaches the graph now that the dialog is
         // visible.
         this.navigated(new BrowserEvent(this, null));
         super.showDialog(frame);
         this.navigated(new BrowserEvent(this, CodemapDiagramViewerWindowlet.this.getNonNullPrimaryNode(CodemapDiagramViewerWindowlet.this.convert(CodemapDiagramViewerWindowlet.this.mapWidget.getSelectedCells()))));
      }

      @Override
      public String getDefaultTitle() {
         return "Dependency graph";
      }

      @Override
      public String getScopedTitle() {
         // Names the parent item unless there is none or it is the model root.
         return this.parentItem != null && this.parentItem != this.host.getModel().root?this.getDefaultTitle() + " for child items of " + this.parentItem:this.getDefaultTitle();
      }

      @Override
      public void handleDoubleClick(Element2 dep) {
      }

      @Override
      protected String getEmptyMessage() {
         return "Nothing to display for this selection ...";
      }

      @Override
      protected String getNoChildrenMessage() {
         return "Selected item contains no child items ...";
      }

      @Override
      protected boolean showsChildDetails() {
         return false;
      }
   }
}
