/*
 * Builds the handlers behind a code map diagram's menu entries and toolbar buttons, and exposes
 * them in public fields for the surrounding UI to attach. Many handlers flip one boolean in the
 * diagram settings and then repaint, refresh or relayout the diagram. Others set a numeric
 * dependency mode, replace the selection with computed cells, open a windowlet, or write the
 * recorded restructuring actions to a file. The handlers are inner classes that share the outer
 * diagram, model, browser and windowlets. The constructor builds each handler it stores, and the
 * child-graph and actions handlers are built only when their windowlets were given.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.graph.Element2;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.foundation.restructuring.history.ActionSequence;
import com.miretra.seaview.browser.BrowserContext;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;
import com.miretra.seaview.browser.windowlets.ActionRegistry;
import com.miretra.seaview.pages.ChartPage;
import com.miretra.util.AccessFlags;
import com.miretra.util.StreamUtil;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.app.FileChooser;
import com.miretra.widgets.app.FileChooserRegistry;
import com.miretra.widgets.layering.actions.DiagramActions;
import com.miretra.widgets.layering.actions.DiagramActions.DiagramActionHandler;
import com.miretra.widgets.layering.actions.DiagramModel;
import com.miretra.widgets.layering.actions.DiagramPanel;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Provides all the actions for a code map diagram.
 * <p>
 */
public class CodeMapActions extends DiagramActions {

  /**
   * Source of the workspace, main window, read-only flag and restructuring model that the handlers
   * consult.
   */
  public final BrowserContext browser;

  // Windowlets
  public final AbstractWindowlet childGraphWindow;
  /**
   * Either windowlet may be null; the handler that opens it is then null too, and its perform
   * checks for null again.
   */
  public final AbstractWindowlet actionsWindow;

  /**
   * Chooser registered under "namemap-export", switched to save mode each time the export handler
   * uses it.
   */
  private final FileChooser exportChooser;

  public final DiagramActionHandler showOverridesAction;
  public final DiagramActionHandler showFeedbackAction;
  public final DiagramActionHandler showAllDependenciesAction;
  public final DiagramActionHandler compressHorizontalAction;
  public final DiagramActionHandler showNamesAction;
  public final DiagramActionHandler hideDependenciesAction;
  public final DiagramActionHandler showDependenciesOnSelectedAction;
  public final DiagramActionHandler showMouseoverDependenciesAction;
  public final DiagramActionHandler underlineNewItemsAction;
  public final DiagramActionHandler usesClosureAction;
  public final DiagramActionHandler internalDependenciesAction;
  public final DiagramActionHandler showChildGraphAction;
  public final DiagramActionHandler usedByClosureAction;
  public final DiagramActionHandler compressVerticalAction;
  public final DiagramActionHandler showDependenciesBetweenSelectedAction;
  public final DiagramActionHandler selectTaggedAction;
  public final DiagramActionHandler highlightFeedbackAction;
  public final DiagramActionHandler showActionsAction;
  public final DiagramActionHandler exportAction;

  /**
   * Constructor.
   */
  public CodeMapActions(BrowserContext browser,
                        DiagramModel model,
                        DiagramPanel diagram,
                        ActionFactory actionFactory,
                        AbstractWindowlet windowlet1,
                        AbstractWindowlet windowlet2) {

    super(model, diagram, actionFactory);
    this.browser = browser;

    // Save the windows.
    childGraphWindow = windowlet1;
    this.actionsWindow = windowlet2;

    exportChooser = FileChooserRegistry.getInstance().getChooser("namemap-export");

    // Create the actions.
    usesClosureAction = new UsesClosureAction();
    usedByClosureAction = new UsedByClosureAction();
    showOverridesAction = new ShowOverridesAction();
    highlightFeedbackAction = new HighlightFeedbackItemsAction();
    showFeedbackAction = new ShowFeedbackDependenciesAction();
    showAllDependenciesAction = new ShowAllDependenciesAction();
    hideDependenciesAction = new HideDependenciesAction();
    showDependenciesOnSelectedAction = new ShowDependenciesOnSelectedAction();
    showDependenciesBetweenSelectedAction = new ShowDependenciesBetweenSelectedAction();
    showMouseoverDependenciesAction = new ShowMouseoverDependenciesAction();
    compressHorizontalAction = new CompressHorizontalAction();
    showNamesAction = new ShowNamesAction();
    compressVerticalAction = new CompressVerticalAction();
    underlineNewItemsAction = new UnderlineNewItemsAction();
    internalDependenciesAction = new ShowInternalDependenciesAction();

    // Handlers bound to workspace menu entries look their entry up by key; the cast assumes the
    // workspace registry is this ActionRegistry type.
    ActionRegistry workspace = (ActionRegistry) browser.getProjectBrowser().getWorkspace().getActionRegistry();
    exportAction = new ExportTransformationsAction(workspace.getEntry("codemap-export-xforms"));
    selectTaggedAction = new SelectTaggedAction(workspace.getEntry("codemap-select-tagged"));

    // Each handler is null when its windowlet is null, so callers must check before use.
    showChildGraphAction = windowlet1 != null ? (DiagramActionHandler) new ShowChildGraphAction(workspace
        .getEntry("codemap-show-child-graph")) : null;

    showActionsAction = windowlet2 != null ? (DiagramActionHandler) new ShowActionsAction(workspace
        .getEntry("codemap-show-actions")) : null;

  }

  /**
   * Mirror of UsesClosureAction that walks incoming dependencies instead of outgoing ones; it
   * inherits the enabling rule and perform and overrides only the traversal.
   */
  public class UsedByClosureAction extends UsesClosureAction {

    public UsedByClosureAction() {

      super(actionContext.create("Used-by closure",
                                 "select-closure.gif",
                                 "Select all items within the same scope that the selected item is used by, directly or indirectly"));

      // Shift+Alt+Up, the counterpart of Shift+Alt+Down on the uses closure.
      getMenuEntry().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK
          | InputEvent.ALT_DOWN_MASK),
                                          diagram);

    }

    /**
     * Depth-first walk over incoming overrides, where the contains check stops cycles and
     * duplicates. A cell that has incoming overrides follows only those. A group with none follows
     * the incoming overrides of all its descendants, and any other cell ends the walk. A source is
     * followed only when its container's scope is the very same object as this cell's container
     * scope: with A used by B and B used by C in one scope, starting at A collects A, B, C.
     */
    @Override
    protected void collectClosure(Cell startNode, List cells) {

      if (!cells.contains(startNode)) {

        cells.add(startNode);

        // process selection
        if (startNode.getIncomingCount() > 0) {

          for (int o = 0; o < startNode.getIncomingCount(); o++) {

            CellOverride co = startNode.getIncoming(o);
            if (co.getSourceCell().getContainer().getScope() == startNode.getContainer().getScope())
              collectClosure(co.getSourceCell(), cells);

          }

        } else if (startNode.isGroup()) {

          // look for all dependencies that arrive at nodes
          // beneath this group (transitively)
          List children = (List) startNode.getChildModel().getCells(true);

          Iterator it = children.iterator();
          while (it.hasNext()) {

            Cell child = (Cell) it.next();
            for (int o = 0; o < child.getIncomingCount(); o++) {

              CellOverride co = child.getIncoming(o);
              if (co.getSourceCell().getContainer().getScope() == startNode.getContainer().getScope())
                collectClosure(co.getSourceCell(), cells);

            }

          }

        }

      }

    }

  }

  /**
   * Replaces the selection with every cell reachable along outgoing dependencies from the selected
   * cells, staying inside each cell's scope.
   */
  public class UsesClosureAction extends DiagramActionHandler {

    /**
     * Only this constructor registers Shift+Alt+Down; the subclass goes through the MenuEntry
     * constructor and registers its own key instead.
     */
    public UsesClosureAction() {

      this(actionContext.create("Uses closure",
                                "select-closure.gif",
                                "Select all items within the same scope that the selected item uses, directly or indirectly"));

      getMenuEntry().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK
          | InputEvent.ALT_DOWN_MASK),
                                          diagram);

    }

    public UsesClosureAction(MenuEntry actionEntry) {

      super(actionEntry);

    }

    /**
     * Enabled as soon as one selected rule is a Cell, and the loop stops at that point; a null or
     * empty selection disables the action.
     */
    @Override
    protected void refreshEnabled(LayerRule[] lr) {

      boolean enable = false;

      // enable if any selected item is a cell
      if (lr != null && lr.length > 0) {

        for (int r = 0; r < lr.length && !enable; r++) {

          if (lr[r] instanceof Cell)
            enable = true;

        }

      }

      setActionEnabled(enable);

    }

    /**
     * Closures of all selected cells gather in one list, so overlapping closures add no duplicates
     * and non-cell items are ignored. An empty selection leaves everything as it was, but the
     * diagram still repaints.
     */
    @Override
    public void perform(javax.swing.Action action) {

      List selection = diagram.getSelectedItems();
      if (selection != null && selection.size() > 0) {

        // gather the closure for all the selected nodes
        List closure = new ArrayList();
        Iterator it = selection.iterator();
        while (it.hasNext()) {

          Object obj = it.next();
          if (obj instanceof Cell)
            collectClosure((Cell) obj, closure);

        }

        // setSelection takes a LayerRule array, so each collected cell is cast to LayerRule.
        LayerRule[] lr = new LayerRule[closure.size()];
        for (int i = 0; i < lr.length; i++)
          lr[i] = (LayerRule) closure.get(i);

        // now replace the selection
        diagram.selectionModel.setSelection(lr, true, true, true);

      }

      diagram.repaint();

    }

    /**
     * With A→B, B→C and C→A in one scope, starting at A adds A, B and C and then stops, because A
     * is already listed. contains scans the list, so the cost grows with the square of the closure
     * size.
     */
    protected void collectClosure(Cell cell, List cells) {

      if (!cells.contains(cell)) {

        cells.add(cell);

        // process selection items
        if (cell.getOutgoingCount() > 0) {

          // follow all dependencies leaving this node
          Iterator it = cell.getOutgoing();
          while (it.hasNext()) {

            CellOverride so = (CellOverride) it.next();
            if (so.getTargetCell().getContainer().getScope() == cell.getContainer().getScope())
              collectClosure(so.getTargetCell(), cells);

          }

        } else if (cell.isGroup()) {

          // look for all dependencies that leave from nodes
          // beneath this group (transitively)
          List children = (List) cell.getChildModel().getCells(true);

          // The descendants themselves are not added to the closure, only the same-scope cells
          // their outgoing overrides lead to.
          Iterator it = children.iterator();
          while (it.hasNext()) {

            Cell child = (Cell) it.next();
            Iterator deps = child.getOutgoing();
            while (deps.hasNext()) {

              CellOverride co = (CellOverride) deps.next();
              if (co.getTargetCell().getContainer().getScope() == cell.getContainer().getScope())
                collectClosure(co.getTargetCell(), cells);

            }

          }

        }

      }

    }

  }

  public class UnderlineNewItemsAction extends DiagramActionHandler {

    public UnderlineNewItemsAction() {

      super(actionContext.create("Underline new items"));

    }

    @Override
    public void perform(javax.swing.Action action) {

      // Like the highlight-feedback toggle this calls refresh, while the mouseover, feedback,
      // overrides and internal-dependency toggles only repaint and the names and compression
      // toggles relayout.
      diagram.getSettings().setUnderlineNewItems(!diagram.getSettings().isUnderlineNewItems());
      diagram.refresh();

    }

  }

  public class ShowMouseoverDependenciesAction extends DiagramActionHandler {

    public ShowMouseoverDependenciesAction() {

      super(actionContext.create("Show dependencies on mouseover"));

    }

    @Override
    public void perform(javax.swing.Action action) {

      diagram.getSettings().setShowMouseoverDependencies(!diagram.getSettings().isShowMouseoverDependencies());
      diagram.repaint();

    }

  }

  public class ShowDependenciesBetweenSelectedAction extends DiagramActionHandler {

    public ShowDependenciesBetweenSelectedAction() {

      super(actionContext.create("Show dependencies between selected"));

    }

    @Override
    public void perform(javax.swing.Action action) {

      // The four mode handlers set 0 (hide), 1 (show all), 2 (on selected) and 3 (between
      // selected) on the shared dependency-mode setting; only the values are shown here, not how
      // they are drawn.
      diagram.getSettings().setDependencyMode(3);
      diagram.repaint();

    }

  }

  public class ShowDependenciesOnSelectedAction extends DiagramActionHandler {

    public ShowDependenciesOnSelectedAction() {

      super(actionContext.create("Show dependencies on selected"));

    }

    @Override
    public void perform(javax.swing.Action action) {

      diagram.getSettings().setDependencyMode(2);
      diagram.repaint();

    }

  }

  public class CompressVerticalAction extends DiagramActionHandler {

    public CompressVerticalAction() {

      super(actionContext.create("Compress vertical"));

    }

    @Override
    public void perform(javax.swing.Action action) {

      // The compression and names toggles relay the diagram out with relayout(true) and then
      // update the viewer, instead of only repainting.
      diagram.getSettings().setCompressVertical(!diagram.getSettings().isCompressVertical());
      diagram.relayout(true);
      viewer.update();

    }

  }

  public class ShowNamesAction extends DiagramActionHandler {

    public ShowNamesAction() {

      super(actionContext.create("Show names"));

      getMenuEntry().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.SHIFT_DOWN_MASK
          | InputEvent.ALT_DOWN_MASK),
                                          diagram);

    }

    /**
     * The setting is read back after relayout to set the check box; a non-null invoker must be a
     * JCheckBoxMenuItem, or the cast throws ClassCastException.
     */
    @Override
    public void perform(javax.swing.Action action) {

      diagram.getSettings().setShowNames(!diagram.getSettings().isShowNames());
      diagram.relayout(true);
      viewer.update();

      // keep the check box, if any, in step with the setting
      if (invoker != null) {
        ((JCheckBoxMenuItem) invoker).setSelected(diagram.getSettings().isShowNames());

      }

    }

  }

  public class CompressHorizontalAction extends DiagramActionHandler {

    public CompressHorizontalAction() {

      super(actionContext.create("Compress horizontal (crop names)"));

    }

    @Override
    public void perform(javax.swing.Action action) {

      diagram.getSettings().setCompressHorizontal(!diagram.getSettings().isCompressHorizontal());
      diagram.relayout(true);
      viewer.update();

    }

  }

  public class HideDependenciesAction extends DiagramActionHandler {

    public HideDependenciesAction() {

      super(actionContext.create("Hide dependencies", "dependencies-none.gif"));

    }

    @Override
    public void perform(javax.swing.Action action) {

      diagram.getSettings().setDependencyMode(0);
      // Unlike the other mode setters this one calls relayout(false) instead of repaint.
      diagram.relayout(false);

    }

  }

  public class ShowAllDependenciesAction extends DiagramActionHandler {

    public ShowAllDependenciesAction() {

      super(actionContext.create("Show all dependencies", "all-dependencies.gif"));

    }

    @Override
    public void perform(javax.swing.Action action) {

      diagram.getSettings().setDependencyMode(1);
      diagram.repaint();

    }

  }

  public class ShowFeedbackDependenciesAction extends DiagramActionHandler {

    public ShowFeedbackDependenciesAction() {

      super(actionContext.create("Show feedback dependencies",
                                 "feedback.gif",
                                 "Always show feedback dependencies"));

      getMenuEntry().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.SHIFT_DOWN_MASK
          | InputEvent.ALT_DOWN_MASK),
                                          diagram);

    }

    /**
     * A non-null invoker must be a JToggleButton for the cast below; focus is handed back to the
     * diagram after the toggle.
     */
    @Override
    public void perform(javax.swing.Action action) {

      diagram.getSettings().setShowFeedback(!diagram.getSettings().isShowFeedback());
      diagram.repaint();
      diagram.grabFocus();

      // keep the button, if any, in step with the setting
      if (invoker != null) {
        ((JToggleButton) invoker).setSelected(diagram.getSettings().isShowFeedback());

      }

    }

  }

  public class HighlightFeedbackItemsAction extends DiagramActionHandler {

    public HighlightFeedbackItemsAction() {

      super(actionContext.create("Highlight items with feedback (red box)"));

    }

    @Override
    public void perform(javax.swing.Action action) {

      // Works only when the diagram's settings object is a ChartPage; anything else throws
      // ClassCastException.
      ChartPage chartPage = (ChartPage) diagram.getSettings();
      chartPage.setHighlightFeedback(!chartPage.isHighlightFeedback());
      diagram.refresh();

    }

  }

  public class ShowOverridesAction extends DiagramActionHandler {

    public ShowOverridesAction() {

      super(actionContext.create("Show overrides"));

    }

    @Override
    public void perform(javax.swing.Action action) {

      diagram.getSettings().setShowOverrides(!diagram.getSettings().isShowOverrides());
      diagram.repaint();

    }

  }

  /**
   * Selects the visible partitions among the model's top-level cells; the constructor does not
   * create this handler and no field holds it.
   */
  public class SelectAllGroupsAction extends DiagramActionHandler {

    public SelectAllGroupsAction() {

      super(actionContext.create("Select all groups", "select-partitions.gif"));

    }

    /**
     * Enabled whenever a model exists, whatever is selected.
     */
    @Override
    protected void refreshEnabled(LayerRule[] selectedItems) {

      if (diagram.getModel() != null) {

        setActionEnabled(true);

      } else {

        setActionEnabled(false);

      }

    }

    @Override
    public void perform(javax.swing.Action action) {

      if (diagram.getModel() != null) {

        ArrayList list = new ArrayList();
        Iterator it = ((List) diagram.getModel().getTopCells()).iterator();
        while (it.hasNext()) {

          Cell ch = (Cell) it.next();
          if (ch.isPartition() && ch.isVisible())
            list.add(ch);

        }

        // With no visible partition it returns before repainting and leaves the selection
        // unchanged.
        if (list.size() == 0)
          return;

        LayerRule[] lr = new LayerRule[list.size()];
        for (int i = 0; i < lr.length; i++)
          lr[i] = (LayerRule) list.get(i);

        // now replace the selection
        diagram.selectionModel.setSelection(lr, true, true, true);

      }

      diagram.repaint();

    }

  }

  /**
   * Selects visible, non-excluded cells whose access value at index 2 is 1 or 3.
   */
  public class SelectTaggedAction extends DiagramActionHandler {

    public SelectTaggedAction(MenuEntry actionEntry) {

      super(actionEntry);

    }

    @Override
    protected void refreshEnabled(LayerRule[] selectedItems) {

      if (diagram.getModel() != null) {

        setActionEnabled(true);

      } else {

        setActionEnabled(false);

      }

    }

    @Override
    public void perform(javax.swing.Action action) {

      if (diagram.getModel() != null) {

        ArrayList list = new ArrayList();
        Iterator it = ((List) diagram.getModel().getCells(true, true)).iterator();
        while (it.hasNext()) {

          Cell ch = (Cell) it.next();
          // Runtime cells carry their own access flags and are checked without the partition test,
          // so a runtime partition can still match. Other cells must be non-partitions and are
          // checked through their node's element, and those without an element are skipped.
          if (ch instanceof RuntimeCell && ch.isVisible() && !ch.isExcluded()) {

            RuntimeCell runCell = (RuntimeCell) ch;
            int acc = runCell.getAccessFlags();

            int acc2 = AccessFlags.getAccess(acc, 2);

            if (acc2 == 3 || acc2 == 1) {

              list.add(ch);

            }

          } else if (!ch.isPartition() && ch.isVisible() && !ch.isExcluded()) {

            Element2 res = ch.getNode().getElement();
            if (res != null) {

              int acc2 = res.getAccess(2);
              if (acc2 == 3 || acc2 == 1)
                list.add(ch);

            }

          }

        }

        // When nothing matches, the early return keeps the old selection and skips the repaint.
        if (list.size() == 0)
          return;

        LayerRule[] lr = new LayerRule[list.size()];
        for (int i = 0; i < lr.length; i++)
          lr[i] = (LayerRule) list.get(i);

        // now replace the selection
        diagram.selectionModel.setSelection(lr, true, true, true);

      }

      diagram.repaint();

    }

  }

  /**
   * Shows the actions windowlet.
   */
  public class ShowActionsAction extends DiagramActionHandler {

    public ShowActionsAction(MenuEntry actionEntry) {

      super(actionEntry);

    }

    /**
     * Opens the windowlet on the application's main window only if it is not already open, so
     * repeated use has no further effect.
     */
    @Override
    public void perform(javax.swing.Action action) {

      if (actionsWindow != null) {

        if (!actionsWindow.isOpen())
          actionsWindow.open(browser.getProjectBrowser().getApplication().getMainWindow());

      }

    }

  }

  public class ShowChildGraphAction extends DiagramActionHandler {

    public ShowChildGraphAction(MenuEntry actionEntry) {

      super(actionEntry);

    }

    /**
     * Same pattern as ShowActionsAction, for the child graph windowlet.
     */
    @Override
    public void perform(javax.swing.Action action) {

      if (childGraphWindow != null) {

        if (!childGraphWindow.isOpen())
          childGraphWindow.open(browser.getProjectBrowser().getApplication().getMainWindow());

      }

    }

  }

  public class ShowInternalDependenciesAction extends DiagramActionHandler {

    public ShowInternalDependenciesAction() {

      super(actionContext.create("Show internal dependencies only"));

    }

    @Override
    public void perform(javax.swing.Action action) {

      diagram.getSettings().setInternalDependenciesOnly(!diagram.getSettings().isInternalDependenciesOnly());
      diagram.repaint();

    }

  }

  public class ExportTransformationsAction extends DiagramActionHandler {

    public ExportTransformationsAction(MenuEntry actionEntry) {

      super(actionEntry);

    }

    /**
     * Enabled only with a model, a writable application and an active restructuring model; the
     * null test precedes isActive, so a missing model disables instead of throwing.
     */
    @Override
    protected void refreshEnabled(LayerRule[] selectedItems) {

      boolean en = diagram.getModel() != null
          && !browser.getProjectBrowser().getApplication().isReadOnly()
          && browser.getProjectBrowser().getCodemapHolder().getRestructuringModel() != null
          && browser.getProjectBrowser().getCodemapHolder().getRestructuringModel().isActive();

      setActionEnabled(en);

    }

    /**
     * Exports only when the restructuring model is active and its action sequence has changes, and
     * otherwise just reports that there is nothing to export. It calls getRestructuringModel
     * without a null check and depends on refreshEnabled to keep the handler disabled when no
     * model exists.
     */
    @Override
    public void perform(javax.swing.Action action) {

      // has the user changed anything?
      if (browser.getProjectBrowser().getCodemapHolder().getRestructuringModel().isActive()
          && browser.getProjectBrowser().getCodemapHolder().getRestructuringModel()
              .getActionSequence().hasChanges()) {

        exportWithDialog(browser.getProjectBrowser().getApplication().getMainWindow(), exportChooser);

      } else
        JOptionPane.showMessageDialog(browser.getProjectBrowser().getApplication().getMainWindow(),
                                      "No changes detected, nothing to export.",
                                      "Export transformations",
                                      JOptionPane.INFORMATION_MESSAGE);

    }

    /**
     * The chooser title counts the recorded actions, for example "Export 4 transformations". A
     * cancelled chooser returns null and nothing is written, and a write error is shown later on
     * the event dispatch thread with the exception text.
     */
    public void exportWithDialog(final Component comp, FileChooser fch) {

      fch.setSaveMode(true);
      File lastFile = fch.chooseFile(comp,
                                     "Export "
                                         + browser.getProjectBrowser().getCodemapHolder().getRestructuringModel()
                                             .getActionSequence()
                                             .size()
                                         + " transformations");

      if (lastFile != null) {

        try {

          writeFile(lastFile);

        } catch (final Exception ex) {

          SwingUtilities.invokeLater(new Runnable() {

            public void run() {

              JOptionPane.showMessageDialog(comp,
                                            "Error writing file\n\n" + ex,
                                            "Export",
                                            JOptionPane.ERROR_MESSAGE,
                                            null);

            }

          });

        }

      }

    }

    /**
     * Writes one line per recorded action in sequence order, with pattern and replacement
     * separated by a tab: pattern p and replacement r give the line "p", tab, "r". FileWriter uses
     * the platform default charset.
     */
    public void writeFile(File file) throws IOException {

      ActionSequence allActions = browser.getProjectBrowser().getCodemapHolder().getRestructuringModel()
          .getActionSequence();

      // now write out the actions
      BufferedWriter writer = null;

      try {

        writer = new BufferedWriter(new FileWriter(file));

        for (int i = 0; i < allActions.size(); i++) {

          writer.write(allActions.get(i).getPattern() + '\t' + allActions.get(i).getReplacement());
          writer.newLine();

        }

        // Flushing inside the try lets an error from the final buffered write reach
        // exportWithDialog's handler before the finally block closes the writer.
        writer.flush();

      } finally {

        StreamUtil.closeQuietly(writer);

      }

    }

  }

}
