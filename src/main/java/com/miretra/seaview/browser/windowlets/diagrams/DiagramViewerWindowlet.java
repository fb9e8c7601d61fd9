/*
 * Hosts a layered architecture diagram in a browser windowlet, wiring a DiagramCanvas to its
 * toolbar, viewing-options menu, context menu and the browser's selection and project events. A
 * browser navigation carrying a LayeringSelection reaches showDiagram, which moves this
 * windowlet's edit-listener registration to the new model's layering system, loads the model into
 * the canvas and feeds its layers to applySelection. Selections made in the canvas go back out
 * through host.select, and every selection change passes through selectionArray and applySelection
 * so the actions' enabled states match the current cells. Edits come back through editPerformed,
 * which refreshes the canvas, caption and actions. View flags live in the canvas's ViewSettings
 * and are stored and restored per help-id section of the options tree.
 */
package com.miretra.seaview.browser.windowlets.diagrams;

import com.miretra.brands.Branding;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellList;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.EditListener;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.operation.ApplyLayeringAction;
import com.miretra.foundation.layering.operation.CloseModelOp;
import com.miretra.foundation.layering.operation.ExpandCollapseAction;
import com.miretra.foundation.layering.operation.ExpandCollapseCellsAction;
import com.miretra.foundation.layering.operation.MoveOperation;
import com.miretra.foundation.layering.operation.ReloadOperation;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.UpdateDetails;
import com.miretra.seaview.browser.ListHiSelection;
import com.miretra.assemblies.seaview.SeaviewModuleBase;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.ProjectListener;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.common.ShowSourceMenuContributor;
import com.miretra.seaview.browser.common.SourceAction;
import com.miretra.seaview.browser.common.tagging.TagPopupMenuBuilder;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;
import com.miretra.seaview.pages.LayeringViewSettings;
import com.miretra.util.settings.Persistable;
import com.miretra.util.options.Options;
import com.miretra.widgets.perspective.Perspective;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.actions.ItemSelectionGroup;
import com.miretra.widgets.actions.SelectionListener;
import com.miretra.widgets.actions.ToggleAction;
import com.miretra.widgets.graphview.FlagListener;
import com.miretra.widgets.canvas.tools.CanvasHighlighter;
import com.miretra.widgets.panels.CardPanel;
import com.miretra.widgets.layering.ILWModelListener;
import com.miretra.widgets.layering.ViewSettings;
import com.miretra.widgets.layering.actions.DiagramCanvas;
import com.miretra.widgets.layering.actions.DiagramCanvasBase;
import com.miretra.widgets.layering.actions.DiagramPanel;
import com.miretra.widgets.layering.actions.LayerCell;
import com.miretra.widgets.layering.actions.LayeredNode;
import com.miretra.widgets.layering.actions.LayeringActions;
import com.miretra.widgets.popup.PopupContext;
import com.miretra.widgets.popup.PopupContributor;

import java.awt.Component;
import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;

import org.jdom.Element;

/**
 * Windowlet wrapping the layering diagram viewer.
 */
public class DiagramViewerWindowlet extends AbstractWindowlet
    implements ILWModelListener, EditListener, Persistable, SelectionListener,
               ProjectListener {

  /**
   * Switches between the diagram panel and the empty-diagram label; showDiagram picks which card
   * is visible.
   */
  private final CardPanel contentPane;
  private final DiagramPanel diagramScroll;
  /**
   * Package-visible so the nested handlers and other package code can reach the canvas; its model
   * is the diagram currently shown.
   */
  final DiagramCanvas diagramCanvas;

  /**
   * Card shown instead of the diagram when a navigation asks for a diagram but carries no
   * layering.
   */
  private final JLabel emptyLabel;
  /**
   * Source of the toolbar, menu and context-menu actions; refreshHandlers on it is called with
   * each new selection array.
   */
  private final LayeringActions diagramActions;

  protected final BaseAction copyNameAction;
  protected final BaseAction copyToClipboardAction;
  /**
   * Built in every case but put on the toolbar only for one vendor; applySelection still updates
   * its enabled state.
   */
  protected final BaseAction mapToComponentsAction;

  // the view menu
  private final javax.swing.JMenu viewingOptionsMenu;

  // the object being highlighted in the canvas
  private Object highlightedItem = null;

  /**
   * Check and radio items mirror ViewSettings flags; restore sets each from the stored value so
   * the menu matches the canvas after loading.
   */
  private final JCheckBoxMenuItem overridesItem;
  private final JCheckBoxMenuItem selectedOnlyItem;
  private final JCheckBoxMenuItem violationsItem;
  private final JCheckBoxMenuItem nameOnCellItem;
  private final JCheckBoxMenuItem mouseOverDependenciesItem;
  private final JCheckBoxMenuItem disableUnassocItem;
  private final JCheckBoxMenuItem compressHorizontalItem;
  private final JCheckBoxMenuItem compressVerticalItem;
  private final JRadioButtonMenuItem nameRadioItem;
  private final JRadioButtonMenuItem iconRadioItem;
  private final JRadioButtonMenuItem dependenciesAllRadioItem;
  private final JRadioButtonMenuItem dependenciesNoneRadioItem;
  private final JRadioButtonMenuItem dependenciesSelectedRadioItem;

  /**
   * Drives visibility of the diagram panel's toolbar from the "Show overview" menu toggle.
   */
  private final BirdsEyeViewHandler                  birdsEyeHandler;
  /**
   * Page and view settings built from the workspace language and theme and handed to the canvas.
   */
  private final LayeringViewSettings pagesModel;

  /**
   * Builds the canvas, toolbar, menus and context-menu contributors, then empties the view and
   * clears the selection. The fields with initializers at the end of the class run after the
   * superclass constructor and before this body, so selectionHandler and the expand and levelize
   * handlers already exist when they are used here.
   */
  public DiagramViewerWindowlet(ModelHub host, Element settings) {
    super(host, settings, true);
    host.getBrowser().addProjectListener(this);
    SeaviewModuleBase ms = browser.getWorkspace().getLanguage();
    pagesModel = new LayeringViewSettings(ms, browser.getApplication().getTheme(), true);

    diagramCanvas = new DiagramCanvas(null, selectionHandler,
                                      providers, pagesModel, true, this);

    diagramCanvas.addListener(this);
    diagramCanvas.initialize();
    ToolTipManager.sharedInstance().registerComponent(diagramCanvas);
    diagramScroll = new DiagramPanel(diagramCanvas, null, null);
    emptyLabel = new EmptyDiagramLabel(); // No selection label

    contentPane = new CardPanel();
    diagramScroll.setBorder(BorderFactory.createEmptyBorder());
    contentPane.show(diagramScroll);


    diagramActions = new LayeringActions(diagramCanvas, diagramScroll,
                                         browser.getApplication().
                                         getToolbarModel());

    // toolbar items
    toolBar.add(diagramActions.appendCellAction.getAction())
        .setBorder(new EmptyBorder(3, 3, 3, 3));
    // Every toolbar action gets the same 3-pixel empty border so the buttons keep matching
    // spacing.
    toolBar.add(diagramActions.deleteAction.getAction())
        .setBorder(new EmptyBorder(3, 3, 3, 3));
    toolBar.add(diagramActions.collapseAllAction.getAction())
        .setBorder(new EmptyBorder(3, 3, 3, 3));
    toolBar.addSeparator();
    toolBar.add(diagramActions.undoAction.getAction())
        .setBorder(new EmptyBorder(3, 3, 3, 3));
    toolBar.add(diagramActions.redoAction.getAction())
        .setBorder(new EmptyBorder(3, 3, 3, 3));
    toolBar.addSeparator();

    //add copy to clipboard button to tool bar
    copyToClipboardAction = new CopyToClipboardHandler();
    toolBar.add(browser.getApplication().getLayoutModel().
                createToolBarButton(copyToClipboardAction.getAction()));
    toolBar.addSeparator();

    copyNameAction = new CopyNameHandler(browser);
    toolBar.add(browser.getApplication().getLayoutModel().
                createToolBarButton(copyNameAction.getAction()));
    toolBar.addSeparator();

    // Compares the brand's vendor string with == rather than equals, so the button is added only
    // when both refer to the same String object.
    mapToComponentsAction = new MapToComponentsHandler();
    if (Branding.getBrand().getVendor() == "coverity") {
      toolBar.add(browser.getApplication().getLayoutModel().
           createToolBarButton(mapToComponentsAction.getAction()));
      toolBar.addSeparator();
    }

    // view menu
    viewingOptionsMenu = createMenu("Viewing options");

    // The JLabel passed here is a placeholder; the next line points the handler at the diagram
    // panel's toolbar, which is what the toggle then shows and hides.
    birdsEyeHandler = new BirdsEyeViewHandler(new JLabel("Birds Eye View goes here"), "Show overview for large diagrams");
    birdsEyeHandler.component = diagramScroll.getToolbar();
    viewingOptionsMenu.add(birdsEyeHandler.menuItem);

    // -------------------------------------
    nameOnCellItem = new JCheckBoxMenuItem(diagramActions.showIconsAction.
        getAction());
    viewingOptionsMenu.add(nameOnCellItem);
    compressHorizontalItem = new JCheckBoxMenuItem(diagramActions.
        compressHorizontalAction.getAction());
    viewingOptionsMenu.add(compressHorizontalItem);
    compressVerticalItem = new JCheckBoxMenuItem(diagramActions.
        compressVerticalAction.getAction());
    viewingOptionsMenu.add(compressVerticalItem);
    viewingOptionsMenu.addSeparator();

    // Both radio groups report choices back to this windowlet as their SelectionListener; each
    // item is paired with the LayeringActions handler it triggers.
    ItemSelectionGroup iconTextGroup = new ItemSelectionGroup(this);
    nameRadioItem = new JRadioButtonMenuItem(diagramActions.showNamesAction.
                                             getAction());
    viewingOptionsMenu.add(nameRadioItem);
    iconTextGroup.register(nameRadioItem, diagramActions.showNamesAction);

    iconRadioItem = new JRadioButtonMenuItem(diagramActions.
                                             showPatternsAction.getAction());
    viewingOptionsMenu.add(iconRadioItem);
    iconTextGroup.register(iconRadioItem,
                       diagramActions.showPatternsAction);

    viewingOptionsMenu.addSeparator();

    overridesItem = new JCheckBoxMenuItem(diagramActions.showOverridesAction.
                                          getAction());
    viewingOptionsMenu.add(overridesItem);

    violationsItem = new JCheckBoxMenuItem(diagramActions.
                                           showViolationsAction.getAction());
    viewingOptionsMenu.add(violationsItem);

    disableUnassocItem = new JCheckBoxMenuItem(diagramActions.
                                               grayOutAction.getAction());
    viewingOptionsMenu.add(disableUnassocItem);

    viewingOptionsMenu.addSeparator();

    // None, all and selected dependency display map to label modes 0, 1 and 2 in save and restore.
    ItemSelectionGroup dependencyGroup = new ItemSelectionGroup(this);
    dependenciesNoneRadioItem = new JRadioButtonMenuItem(diagramActions.
        hideDependenciesAction.getAction());
    viewingOptionsMenu.add(dependenciesNoneRadioItem);
    dependencyGroup.register(dependenciesNoneRadioItem,
                         diagramActions.hideDependenciesAction);

    dependenciesAllRadioItem = new JRadioButtonMenuItem(diagramActions.
        showAllDependenciesAction.getAction());
    viewingOptionsMenu.add(dependenciesAllRadioItem);
    dependencyGroup.register(dependenciesAllRadioItem,
                         diagramActions.showAllDependenciesAction);

    dependenciesSelectedRadioItem =
        new JRadioButtonMenuItem(diagramActions.
                                 showDependenciesSelectedAction.getAction());
    viewingOptionsMenu.add(dependenciesSelectedRadioItem);
    dependencyGroup.register(dependenciesSelectedRadioItem,
                         diagramActions.showDependenciesSelectedAction);
    viewingOptionsMenu.addSeparator();

    mouseOverDependenciesItem = new JCheckBoxMenuItem(diagramActions.
        showDependenciesMouseoverAction.getAction());
    viewingOptionsMenu.add(mouseOverDependenciesItem);

    // created but not added to the menu
    selectedOnlyItem = new JCheckBoxMenuItem(diagramActions.
                                           showExpandCollapseAction.getAction());

    // Menu
    this.providers.clear();
    // Providers are cleared first so only these three contributors build the popup menu, in this
    // order.
    providers.add(new ContextMenuBuilder(browser));
    providers.add(new TagPopupMenuBuilder(browser, this));
    providers.add(new ShowSourceMenuContributor(host, this));

    // Initialisation
    loadContent(null);

    // Starts with a null selection, which disables physical expand and sets the other actions for
    // an empty diagram.
    applySelection( (LayerRule[])null);
  }

  /**
   * refreshCaption appends the shown model's name, giving for example "Diagram: Core" for a model
   * named Core.
   */
  public String getDefaultTitle() {
    // refreshCaption appends the model name to this title.
    return "Diagram: ";
  }

  public java.awt.Component getContent() {
    contentPane.setBorder(BorderFactory.createEmptyBorder());
    return contentPane;
  }

  // return the text to display in status bar for cell/layer rule under cursor
  @Override
  public String getStatusText() {
    // Shows the highlighted cell or layer rule through its toString; null leaves the status bar
    // without diagram text.
    if (highlightedItem!=null)
      return highlightedItem.toString();
    else
      return null;
  }

  public void itemSelected(Object item) {

  }

  /**
   * Attaches the new model as canvas styles and re-enables the viewing menu; with no models in the
   * runtime it shows the empty-diagram label through showDiagram, otherwise it only repaints.
   */
  @Override
  protected void refreshContent(ModelComponent newModel) {
    viewingOptionsMenu.setEnabled(true);
    try {
      diagramCanvas.styles = newModel;
      if (browser.getCollabHolder().getRuntime().getModelCount()==0)
        showDiagram(new LayeringSelection(new Object(), null), true);
      else diagramScroll.repaintAll();
    }
    catch (Exception e) {
    }
  }

  @Override
  protected void onDocumentChanged(ModelComponent newModel) {
    // reload the diagram
    loadContent(newModel);
  }

  /**
   * Clears styles, highlight and diagram and disables the viewing menu until refreshContent runs;
   * the model argument is not used.
   */
  @Override
  protected void loadContent(ModelComponent model) {
    diagramCanvas.styles = null;
    highlightedItem = null;
    viewingOptionsMenu.setEnabled(false);
    showDiagram(null, false);
  }

  /**
   * Reload must come before updateLayout so the layout is computed from the reloaded cells; the
   * repaint then shows the result.
   */
  @Override
  protected void onModelChanged(ModelComponent model, UpdateDetails change) {
    // refresh the diagram
    diagramCanvas.reloadDiagram(true);
    diagramCanvas.updateLayout(true, true);

    diagramScroll.repaintAll();
  }

  // ----------------------------------------------------------- Event handling

  /**
   * Shows the diagram carried by a layering selection event.
   *
   * @param e The event that has occurred.
   */
  public void navigated(BrowserEvent e) {
    // we just want the diagram layering
    if (e instanceof LayeringSelection) {
      // Events of other types are ignored, so this windowlet reacts only to diagram selections.
      showDiagram( (LayeringSelection) e, true);
    }
  }

  /**
   * Reload and close operations are skipped; any other edit is applied to the canvas, then the
   * caption and the selection-dependent actions are refreshed, since the edit may rename the model
   * or change the selected cells.
   */
  public void editPerformed(EditContext context) {
	// do nothing for reload or close
	if (context instanceof ReloadOperation || context instanceof CloseModelOp) {
	} else {
		diagramCanvas.applyEdit(context);
		refreshCaption();
	  selectionArray(diagramCanvas.getSelectedCells());
	  diagramScroll.repaintAll();
	}
  }

  /**
   * A name or property has change in the diagram. Update whatever was changed
   * in the title bar.
   */
  public void refreshCaption() {
    // With no model the title is just the default prefix.
    if (diagramCanvas.getModel()!=null)
      setTitle(getDefaultTitle() + diagramCanvas.getModel().getName());
    else
      setTitle(getDefaultTitle());
  }

  /**
   * Returns null only when the canvas has no selection list; an empty list still yields a
   * ListHiSelection.
   */
  @Override
  public Fragment getHiSelection() {
    ListHiSelection s = null;
    List selectedItems = diagramCanvas.getSelectedCells();
    if (selectedItems != null) {
      s = new ListHiSelection(selectedItems);
    }
    return s;
  }

  /**
   * diagramSignifiesTree asks for the empty label whenever there is no layering; navigated and
   * refreshContent pass true, while loadContent passes null and false, so it keeps the diagram
   * card but with no model.
   */
  private void showDiagram(LayeringSelection ds, boolean diagramSignifiesTree) {
    if (diagramSignifiesTree && (ds == null || ds.getLayering() == null)) {
      contentPane.show(emptyLabel);
    }
    else {
      contentPane.show(diagramScroll);
    }

    if (ds != null) {
      // A selection made in this canvas and sent back through host.select has the canvas as
      // source, and the layering test skips reloading when the model is already shown; in either
      // case the canvas keeps its model and selection.
      if (ds.getSource() != diagramCanvas &&
          ds.getLayering() != diagramCanvas.getModel()) {
        diagramScroll.hide();

        // Moves the edit-listener registration from the old model's layering system to the new
        // one, so editPerformed hears only edits to the diagram shown.
        if (diagramCanvas.getModel() != null) {
          diagramCanvas.getModel().getLayeringSystem().removeListener(this);
        }
        if (ds.getLayering() != null) {
          ds.getLayering().getLayeringSystem().addListener(this);
        }
        diagramCanvas.showModel(ds.getLayering(), false);
        applySelection(ds.getLayers());

      }
    }
    else {
      // A null selection unloads the diagram: the listener is removed, the canvas gets no model
      // and the selection is cleared.
      diagramScroll.hide();

      if (diagramCanvas.getModel() != null) {
        diagramCanvas.getModel().getLayeringSystem().removeListener(this);
      }
      diagramCanvas.showModel(null, false);
      applySelection( (LayerRule[])null);
    }
    refreshCaption(); // will need to change caption
    diagramScroll.repaintAll();
  }

  /**
   * Sets up the selection array for the application of various operations and
   * adjusts the user interface (menus and buttons) to match.
   */
  private LayerRule[] selectionArray(List selectedItems) {
    // Turns the canvas selection into a LayerRule array and refreshes the actions; every element
    // must be a LayerRule, or toArray throws ArrayStoreException.
    LayerRule[] selection;

    // Get the selected items, if any.
    if (selectedItems == null || selectedItems.isEmpty()) {
      // Null and empty both give a length-0 array, never null, so callers and handlers can use its
      // length directly.
      selection = new LayerRule[0];
    }
    else {
      // Place the selected items into an array.
      selection = new LayerRule[selectedItems.size()];
      selectedItems.toArray(selection);
    }

    applySelection(selection);

    return selection;
  }

  /**
   * Physical expand depends on the selection; levelize depends only on the model having rows; the
   * copy and map actions depend only on the host having a model. A null array, as passed on reset,
   * gives the same result as an empty one for physical expand.
   */
  private void applySelection(LayerRule[] selection) {
    diagramActions.refreshHandlers(selection);

    physicalExpandAction.updatePhysicalExpandState(selection);
    levelizeAction.updateLevelizeState(selection);
    deepLevelizeAction.updateLevelizeState(selection);

    copyNameAction.setEnabled(host.getModel() != null);
    copyToClipboardAction.setEnabled(host.getModel() != null);
    mapToComponentsAction.setEnabled(host.getModel() != null);


  }

  //highlightedItem is selection (Cell/LayerRule) under cursor
  public void diagramItemHighlighted(Object item) {
    // Compared by reference, so re-highlighting the same object does nothing; a new item is stored
    // for getStatusText and the windowlet unregisters from the browser through the base class.
    boolean changed = (highlightedItem != item);
    if (changed) {
      highlightedItem = item;
      super.unregisterFromBrowser();
    }
  }

  /**
   * Refreshes the actions, publishes the selection to the host with the given source and the
   * current model, then re-registers with the browser.
   */
  public void diagramItemSelected(final javax.swing.JComponent source,
                                  final List items) {
    LayerRule[] selection = selectionArray(items);
    host.select(new LayeringSelection(source, diagramCanvas.getModel(),
                                      selection));
    super.registerWithBrowser();
  }

  /**
   * Updates the actions first, then hands a LayerCell to the double-click handler and reloads the
   * diagram so an expand or collapse shows at once; other item types only update the selection.
   */
  public void diagramItemDoubleClicked(final javax.swing.JComponent source,
                                       final List items, final Object item,
                                       final boolean toggle) {
    selectionArray(items);
    if (item instanceof LayerCell) {
      LayerCell lcell = (LayerCell)item;
      if (lcell != null) {
        selectionHandler.handleCellDoubleClick(lcell, toggle);
        diagramCanvas.reloadDiagram(true);
      }
    }

  }
  /* ---------------------------------------------------------- Menu settings */

  /**
   * Save view settings
   */

  public void save(Options bnode) {
    // Settings are kept in a section named by getHelpId, so each windowlet type keeps its own
    // values.
    Options node = bnode.getSection(getHelpId());

    // Each key is paired with one ViewSettings flag, and restore reads the same key into the same
    // flag, so a save then restore gives back the saved values.
    ViewSettings viewSettings = diagramCanvas.getViewSettings();
    node.putBoolean("showOverrides", viewSettings.isAnimated());
    node.putBoolean("showViolations", viewSettings.isSnapToGrid());
    node.putBoolean("disableUnassocCells", viewSettings.isGreyedOut());
    node.putBoolean("showNameOnCell", viewSettings.isShowName());
    node.putBoolean("showIconOnCell", viewSettings.isAllowAnyText());
    node.putInt("showDependencies", viewSettings.getLabelMode());
    node.putBoolean("showDependenciesOnMouseOver",
                    viewSettings.isShowValues());
    node.putBoolean("showExpandCollapseButtons", viewSettings.isShowLongNames());
    node.putBoolean("compressHorizontal", viewSettings.isTruncateLabels());
    node.putBoolean("compressVertical", viewSettings.isShowIcons());
    // The two durations are static on DiagramCanvas, so they are shared by every canvas.
    node.putInt("durationToPanToItemOffScreen",
                DiagramCanvas.panToItemOffScreenDuration);
    node.putInt("durationToAnimateNodeBounds",
                DiagramCanvas.animateNodeBoundsDuration);
  }

  /**
   * Sets each ViewSettings flag from its key, with a default when the key is absent, then ticks
   * the matching menu item from the value now in the settings.
   */
  public void restore(Options bnode) {
    Options node = bnode.getSection(getHelpId());

    ViewSettings viewSettings = diagramCanvas.getViewSettings();
    viewSettings.setTruncateLabels(node.getBoolean("compressHorizontal", false));
    compressHorizontalItem.setSelected(viewSettings.isTruncateLabels());
    viewSettings.setShowIcons(node.getBoolean("compressVertical", false));
    compressVerticalItem.setSelected(viewSettings.isShowIcons());
    viewSettings.setAnimated(node.getBoolean("showOverrides", true));
    overridesItem.setSelected(viewSettings.isAnimated());
    viewSettings.setSnapToGrid(node.getBoolean("showViolations", true));
    violationsItem.setSelected(viewSettings.isSnapToGrid());
    // The expand/collapse item is always ticked on restore regardless of any stored value.
    selectedOnlyItem.setSelected(true);

    viewSettings.setShowValues(node.getBoolean("showDependenciesOnMouseOver", false));
    mouseOverDependenciesItem.setSelected(viewSettings.isShowValues());
    // Label mode picks one dependency radio item: a stored 2 selects the "selected only" item and
    // clears the other two; a value other than 0, 1 or 2 leaves all three cleared.
    viewSettings.setLabelMode(node.getInt("showDependencies", 0));
    dependenciesNoneRadioItem.setSelected(viewSettings.getLabelMode() == 0);
    dependenciesAllRadioItem.setSelected(viewSettings.getLabelMode() == 1);
    dependenciesSelectedRadioItem.setSelected(viewSettings.getLabelMode() == 2);
    viewSettings.setGreyedOut(node.getBoolean("disableUnassocCells", true));
    disableUnassocItem.setSelected(viewSettings.isGreyedOut());
    viewSettings.setShowName(node.getBoolean("showNameOnCell", true));
    nameRadioItem.setSelected(viewSettings.isShowName());
    iconRadioItem.setSelected(viewSettings.isShowDescription());
    viewSettings.setAllowAnyText(node.getBoolean("showIconOnCell", false));
    nameOnCellItem.setSelected(viewSettings.isAllowAnyText());

    // The current static value is the default, so a missing key leaves the duration unchanged.
    DiagramCanvas.panToItemOffScreenDuration = node.getInt(
        "durationToPanToItemOffScreen",
        DiagramCanvas.panToItemOffScreenDuration);
    DiagramCanvas.animateNodeBoundsDuration = node.getInt(
        "durationToAnimateNodeBounds",
        DiagramCanvas.animateNodeBoundsDuration);
    // The birds-eye toggle is not stored, and it is switched on after every restore, its menu
    // item ticked with it.
    birdsEyeHandler.setSelected(true);
    birdsEyeHandler.menuItem.setSelected(true);
  }

  /* ---------------------------------------------------------- Action Handlers */

  /**
   * Constructs a new expand/collapse cells action for the current diagram
   * and the given target cell.
   */
  private ExpandCollapseCellsAction buildExpandAction(Cell target) {

    // Builds a graph from the host model with the language's collaboration slicer and flag true;
    // levelize uses false. Needs a host model and a LayeringRuntime in the canvas, otherwise this
    // throws.
    Graph structural = host.getModel().createGraph(
        browser.getWorkspace().getLanguage().getCollaborationSlicer(), true);
    LayeringRuntime layering = (LayeringRuntime) diagramCanvas.
        getModel();

    return new ExpandCollapseCellsAction(layering, target,
                                         structural,
                                         browser.getWorkspace().
                                         getLanguage());
  }

  /**
   * Rename of a cell; does nothing.
   *
   * @param selectedNode The node to rename.
   */
  public void renameCell(LayeredNode selectedNode) {
  }

  /**
   * Enabled only for a single selected Cell whose expand/collapse label is the physical-expand
   * label, and only while a diagram is shown.
   */
  class PhysicalExpandHandler extends BaseAction {

    PhysicalExpandHandler() {
      super(browser.getApplication().getToolbarModel().
            createAction("Physically expand"));
    }

    /**
     * Example: two selected cells, or one non-Cell rule, leave physExa false and the action
     * disabled.
     */
    public void updatePhysicalExpandState(LayerRule[] selection) {
      boolean physExa = false;
      if (selection != null && selection.length == 1 &&
          selection[0] instanceof Cell) {
        Cell cell = (Cell) selection[0];
        physExa = ExpandCollapseAction.getActionLabel(cell,
            host.getBrowser().getWorkspace().getLanguage().
            getPatternProvider()).equals(ExpandCollapseAction.
                                         PHYSICAL_EXPAND_LABEL);

      }
      setEnabled(diagramCanvas.getModel() != null && physExa);
    }

    @Override
    public void perform(Action action) {
      ExpandCollapseCellsAction ecCellsAction = null;
      // Takes the first selected cell; an empty selection, a non-Cell item or a missing model
      // throws here, which is logged at info level and leaves the action without effect.
      try {
        ecCellsAction = buildExpandAction( (Cell) diagramCanvas.
                                          getSelectedCells().get(0));
      }
      catch (Exception e) {           // Catch on every enabled state of action
        HeadwayLogger.info("Non-critical error around PhysicallyExpandMenuHandler in DiagramViewer. Ignoring");
      }
      if (ecCellsAction != null) {
        ecCellsAction.getSelectedModel().getLayeringSystem().
        performEdit(ecCellsAction);
      }
    }
  }

  /**
   * Levelizes the selected cells by performing an ApplyLayeringAction on the model's layering
   * system; subclasses switch to deep mode by overriding isDeepLevelize.
   */
  class LevelizeHandler extends BaseAction {
    LevelizeHandler() {
      this(browser.getApplication().getToolbarModel().createAction("Levelize", null));
    }

    LevelizeHandler(MenuEntry menuEntry) {
      super(menuEntry);
    }

    /**
     * The selection is not consulted: any shown diagram with at least one row enables levelizing.
     */
    public void updateLevelizeState(LayerRule[] selection) {
      setEnabled(diagramCanvas.getModel() != null && diagramCanvas.getModel().getRowCount() > 0);
    }

    /**
     * Build failures, such as a missing host model, are logged at info and nothing is performed.
     */
    @Override
    public void perform(Action action) {
      ApplyLayeringAction layeringAction = null;
      try {
        layeringAction = buildLevelizeAction(diagramCanvas.getSelectedCells());
      }
      catch (Exception e) {           // Catch on every enabled state of action
        HeadwayLogger.info(
            "Non-critical error around LevelizeCellsMenuHandler in DiagramViewer. Ignoring");
      }
      if (layeringAction != null) {
        layeringAction.getSelectedModel().getLayeringSystem().
            performEdit(layeringAction);
      }
    }

    protected boolean isDeepLevelize() {
      return false;
    }

    /**
     * The selected-cell list goes to the ApplyLayeringAction as given, with isDeepLevelize
     * choosing shallow or deep mode.
     */
    protected ApplyLayeringAction buildLevelizeAction(List source) {
      // find the structural layering that corresponds to the action
      Graph structural = host.getModel().createGraph(
          browser.getWorkspace().getLanguage().getCollaborationSlicer(), false);
      LayeringRuntime layering = (LayeringRuntime)diagramCanvas.getModel();
      return new ApplyLayeringAction(layering, source, structural, isDeepLevelize());
    }
  }

  /**
   * Same flow as LevelizeHandler under its own menu label, but passes true for deep levelizing.
   */
  class DeepLevelizeHandler extends LevelizeHandler {
    DeepLevelizeHandler() {
      super(browser.getApplication().getToolbarModel().createAction("Deep levelize", null));
    }

    @Override
    protected boolean isDeepLevelize() {
      return true;
    }
  }

    /**
     * Selection handler for double clicks on diagram cells
     */

    class CellDoubleClickHandler extends DiagramCanvasBase {

      /**
       * Pattern provider comes from the workspace language; this handler is the selectionHandler
       * given to the canvas.
       */
      public CellDoubleClickHandler() {
        super(browser.getWorkspace().getLanguage().getPatternProvider(),
              true);
      }

      /**
       * Builds an expand/collapse action for the cell's model cell and performs it on that
       * action's layering system.
       */
      @Override
      protected void onCellDoubleClicked(LayerCell cell,
                                         boolean isRightClick) {
        // expand/collapse cell on mouse double click
        ExpandCollapseAction action = buildExpandAction(cell.getModel());
        action.getSelectedModel().getLayeringSystem().performEdit(action);
      }
    }

    /**
     * Read-only editor of the given content type with the caret at the start and nothing selected,
     * so a long text opens scrolled to the top.
     */
    private JEditorPane createEditorPane(String string, String type) {
      JEditorPane f = new JEditorPane();
      f.setEditable(false);
      f.setContentType(type);
      f.setText(string);
      f.moveCaretPosition(0);
      f.select(0, 0);
      return f;

    }

    /**
     * Casts to LayeredNode, so any other object type throws ClassCastException.
     */
    public void renameCell(Object node) {
      renameCell((LayeredNode) node);
    }

  private final boolean enabledFlag = false;

  /**
   * Action to map components to layers
   */
  private class MapToComponentsHandler extends BaseAction {
    /**
     * Toolbar action with the "component.gif" icon; applySelection enables it only while the host
     * has a model.
     */
    MapToComponentsHandler() {
     super(browser.getApplication().getToolbarModel().createAction(
           "Map to Components...", "component.gif"));
    }

    @Override
    public void perform(Action action) {
      // Runs only when the canvas has a model with a name.
      if (diagramCanvas != null &&
          diagramCanvas.getModel() != null &&
          diagramCanvas.getModel().getName() != null) {
        // The editor holds a single-space HTML text and takes a dialog content pane's background,
        // so it blends into the dialog around it.
        JEditorPane jep = createEditorPane(" ",
                                           "text/html");

        jep.setBackground(new JDialog().getContentPane().getBackground());
        jep.setPreferredSize(new Dimension(600,400));
        JScrollPane jsc = new JScrollPane (jep);
        jsc.setPreferredSize(new Dimension(600,400));
        jsc.setBorder(null);

        // The 600 by 400 scroll pane is handed to the dialog together with the current model.
        ComponentMapDialog diag = new ComponentMapDialog(
            browser,jsc,diagramCanvas.getModel());
        diag.setVisible(true);
        if (diag.accepted) {

        }
      }
    }
  }


  /**
   * Action to copy the diagram name to the clipboard
   */
  private class CopyNameHandler extends SourceAction {
    /**
     * Points the clipboard helper at a highlighter for this canvas before any copy.
     */
    CopyNameHandler(ProjectBrowser host) {
      super(host);
      clipboardHelper.setTarget(new CanvasHighlighter(diagramCanvas));
    }

    /**
     * The action handler for copying to clipboard
     */
    @Override
    public void perform(Action action) {
      // Copies the diagram's name when there is one, then runs the base SourceAction behaviour;
      // with no model nothing is done.
      if (diagramCanvas != null &&
          diagramCanvas.getModel() != null) {
        String q = diagramCanvas.getModel().getName();
        if (q!=null) {
          clipboardHelper.copyText(q);
        }
        super.perform(action);
      }
    }
  }
  private class CopyToClipboardHandler extends BaseAction {
    CopyToClipboardHandler() {
     super(browser.getApplication().getToolbarModel().createAction("Copy to clipboard", "copy.gif"));
    }
    /**
     * Delegates to the copy method of copyNameAction, which is always a CopyNameHandler and so a
     * SourceAction.
     */
    @Override
    public void perform(Action action) {
      ((SourceAction)copyNameAction).copy();

    }
  }

    /**
     * These initializers run before the constructor body, which needs selectionHandler for the
     * canvas and the three handlers for applySelection.
     */
    private CellDoubleClickHandler selectionHandler = new CellDoubleClickHandler();

  private PhysicalExpandHandler physicalExpandAction = new PhysicalExpandHandler();

  private LevelizeHandler levelizeAction = new LevelizeHandler();
  private DeepLevelizeHandler deepLevelizeAction = new DeepLevelizeHandler();
   /**
    * Fills the diagram popup with fixed groups of actions, then adds a "Copy to" submenu when
    * exactly one Cell is selected.
    */
   class ContextMenuBuilder implements PopupContributor {

   /**
    * Shadows the outer browser field with the browser given at construction.
    */
   private final ProjectBrowser browser;

   public ContextMenuBuilder(ProjectBrowser browser) {
     this.browser = browser;
   }

 public void addItems(JPopupMenu menu, PopupContext context) {
    menu.add(physicalExpandAction.getAction());
    menu.add(diagramActions.expandAction.getAction());
    menu.add(diagramActions.collapseAction.getAction());
    menu.addSeparator();
    menu.add(levelizeAction.getAction());
    menu.add(deepLevelizeAction.getAction());
    menu.addSeparator();
    menu.add(diagramActions.deleteContentsAction.getAction());
    menu.add(diagramActions.deleteAction.getAction());
    menu.add(diagramActions.blankAction.getAction());
    menu.add(diagramActions.deleteOverridesAction.getAction());
    menu.addSeparator();
    menu.add(diagramActions.mergeParentAction.getAction());
    menu.add(diagramActions.mergeContentsAction.getAction());
    menu.addSeparator();
    menu.add(diagramActions.wrapAction.getAction());
    menu.add(diagramActions.unwrapAction.getAction());
    menu.add(diagramActions.appendCellAction.getAction());
    menu.addSeparator();
    menu.add(diagramActions.createOverrideAction.getAction());
    menu.add(diagramActions.deriveOverrideAction.getAction());
    menu.addSeparator();
    menu.add(diagramActions.excludeAction.getAction());
    menu.addSeparator();
    menu.add(diagramActions.resetCellColorsAction.getAction());

    List selectedItems = diagramCanvas.getSelectedCells();
    // Example: with three models in the runtime and one shown, the submenu gets two entries; with
    // only the shown model, enabledFlag stays false and no submenu is added.
    if (selectedItems != null && selectedItems.size()==1) {
      Object o = selectedItems.get(0);
      if (o instanceof Cell) {
        // if only one Cell is selected then add the copy submenu,
        // only if there is another diagram to copy to

        boolean enabledFlag = false;
        JMenu targets = new JMenu("Copy to ...");

        for (int i = 0; i < browser.getCollabHolder().
             getRuntime().getModelCount(); i++) {
          LayeringRuntime layer = (LayeringRuntime) browser.getCollabHolder().
              getRuntime().getModel(i);
          // Compared by reference to skip the diagram already shown.
          if (layer != diagramCanvas.getModel()) {
            targets.add(new CopyToDiagramHandler((Cell) o,
                layer).getAction());
            enabledFlag = true;
          }
        }
        if (enabledFlag) {
          menu.addSeparator();
          menu.add(targets);
        }
      }
    }
    }
  }
  class CopyToDiagramHandler extends BaseAction {
  private final Cell cell;
  private final LayeringRuntime target;

  /**
   * Locked targets are labelled with " (locked)" after their name and the action is disabled, so
   * they stay listed but cannot be chosen.
   */
  CopyToDiagramHandler(Cell cell, LayeringRuntime target) {
    super(browser.getApplication().getToolbarModel().createAction(
        (target.isLocked() ? target.getName() + " (locked)" :
         target.getName()), null));
    this.cell = cell;
    this.target = target;
    if (target.isLocked())
      setEnabled(false);
  }

  /**
   * Copies the cell into a new runtime cell and moves that copy into the target diagram, leaving
   * the original in place.
   */
  @Override
  public final void perform(Action action) {
    // copy the selected cell and add it to the selected diagram
    RuntimeCell surrogate = new RuntimeCell(browser.getCollabHolder().getRuntime(),null);
    surrogate.copyFrom(cell);
    CellList tlist=null;
    // A root cell has no group, so the target list stays null; other cells use their group's grid
    // as the list.
    if (!cell.isRoot()) tlist = (CellList) cell.getGroup().getGrid();
    MoveOperation moveAction = new MoveOperation(surrogate, target,tlist);

    // The move is performed through the target's layering system only when canPlace allows it;
    // otherwise the menu item does nothing.
    if (moveAction!=null && moveAction.canPlace())
       target.getLayeringSystem().performEdit(moveAction);   // go for it, only if it is allowed

  }

}
    /**
     * Toggle that shows or hides its component; the check-box item is created from the
     * application's layout model and added to the viewing-options menu by the constructor.
     */
    private class BirdsEyeViewHandler extends ToggleAction {
      BirdsEyeViewHandler(Component c, String label) {
        this.component = c;
        entry = new MenuEntry(label);
        entry.setHandler(this);
        menuItem = browser.getApplication().getLayoutModel().addCheckBoxMenuItem(null, entry);
      }
      /**
       * Not final because the constructor replaces the placeholder with the diagram panel's
       * toolbar after construction.
       */
      Component component;
      final MenuEntry entry;
      final JCheckBoxMenuItem menuItem;

      @Override
      public void onToggled(Action action, boolean selected) {
        // A FlagListener receives the inverted flag, so selected true arrives as false; any other
        // component is simply shown or hidden.
        if (component instanceof FlagListener) ((FlagListener)component).onToggled(!selected);
        else component.setVisible(selected);
      }

    }
    // ----------------------------------------------------- Project listener

      public void projectOpened(ProjectSource p) {}

      public void projectLoaded(ProjectSource p) {
      }

      public void projectCompared(ProjectSource p, Snapshot s) {}

      public void projectDecorated(ProjectSource p) {}

      public void projectUnloaded(ProjectSource p) {}

      public void projectUpdated(ProjectSource p) {
      }

      /**
       * Only close resets the canvas; the other project events need no diagram work.
       */
      public void projectClosed(ProjectSource p) {
        diagramCanvas.reset();
      }

      /**
       * Recomputes the selection-dependent actions, then reloads the diagram; a reload failure is
       * logged at info level.
       */
      public void projectPerspectiveChanged(Perspective p) {
        selectionArray(diagramCanvas.getSelectedCells());
        try {
          if (diagramCanvas != null) diagramCanvas.reloadDiagram(true);
        }
        catch (Exception e) {
          HeadwayLogger.info("Diagram reload unsuccessful.");
        }
      }

      /**
       * Label shown when no diagram is selected.
       */
      private class EmptyDiagramLabel extends JLabel {
        /**
         * MessageFormat pattern whose placeholders 0 to 3 take the image tags built in the
         * constructor; literal apostrophes in it would be read as MessageFormat quotes.
         */
        static final String noDiagramsMessage =
            "<html><p>No diagrams are selected<br><br>" +
            "Select a diagram in the Architecture diagrams list, top left window.<br><br>" +
            "If you have not created or loaded any architecture diagrams yet, the list will be empty.<br><br>" +
            "To create new architecture diagrams click the <b><i>create diagram</i></b> ({0}) command in this " +
            "({1}), the composition ({2}) or the slice ({3}) perspective.<br><br>" +
            "For more information on this perspective, see the <b><i>Perspectives/Architecture perspective</i></b> section in the help.</p>";

        /**
         * Locates the images folder from the URL of a known image and builds HTML image tags for
         * the four command icons in the message.
         */
        EmptyDiagramLabel() {
          final String imageName = "missing.gif";
          final String imageDir =
              getClass().getResource("/images/" + imageName).
              toString();
          // Example: a resource URL ending in "/images/missing.gif" yields a base ending in
          // "/images/", to which the other image names are appended.
          final String baseDir = imageDir.substring(0,
              imageDir.length() - imageName.length());

          setVerticalAlignment(SwingConstants.TOP);
          setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
          Object[] arguments = new Object[] {
              imageTag(baseDir, "diagram-new.gif"),
              imageTag(baseDir, "architecture.gif"),
              imageTag(baseDir, "structure.gif"),
              imageTag(baseDir, "slice.gif"),
          };
          MessageFormat format = new MessageFormat(noDiagramsMessage);
          setText(format.format(arguments));
        }

        /**
         * Tags are fixed at 16 by 16 pixels to fit the text line; the arguments are inserted
         * as-is, so their quotes are not treated as pattern syntax.
         */
        private String imageTag(String baseDir, String name) {
          return "<img src='" + baseDir + name + "' width=16 height=16>";
        }
      }


}
