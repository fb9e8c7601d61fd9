/*
 * Defines the layering diagram's menu and toolbar actions, each as an inner handler built on the
 * enclosing DiagramActions state (diagram, viewer, diagramModel, actionContext). Handlers are of
 * two kinds: DiagramActionHandler subclasses that act directly in perform, and OpActionHandler
 * subclasses that build an EditContext from the diagram's current selection or model in
 * createOperation. Most handlers override refreshEnabled to enable themselves only when the
 * LayerRule selection passed in meets their rule, usually with a non-null model as well.
 * View-setting handlers flip or set a flag on diagram.getViewSettings() and then relayout, redraw
 * or repaint.
 */
package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.operation.AppendCellNamesAction;
import com.miretra.foundation.layering.operation.BatchOperation;
import com.miretra.foundation.layering.operation.ClearOperation;
import com.miretra.foundation.layering.operation.ColorRestoreOperation;
import com.miretra.foundation.layering.operation.DeleteOp;
import com.miretra.foundation.layering.operation.ExpandCollapseAction;
import com.miretra.foundation.layering.operation.InlineEditOperation;
import com.miretra.foundation.layering.operation.JoinChildNamesAction;
import com.miretra.foundation.layering.operation.MarkCellsOp;
import com.miretra.foundation.layering.operation.MergeNamesOperation;
import com.miretra.foundation.layering.operation.ModelRefreshAction;
import com.miretra.foundation.layering.operation.PruneOperation;
import com.miretra.foundation.layering.operation.ReparentOperation;
import com.miretra.foundation.layering.operation.RootCellOp;
import com.miretra.foundation.layering.operation.SkipCellsAction;
import com.miretra.foundation.layering.operation.UnlockModelOp;
import com.miretra.foundation.layering.operation.UnwrapOp;
import com.miretra.foundation.layering.operation.WrapCellsAction;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.MenuEntry;

import edu.umd.cs.piccolo.util.PAffineTransform;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class LayeringActions extends DiagramActions {

  /**
   * Shared handler instances. Field initializers run only after the superclass constructor
   * returns, so each inner handler can already read the inherited actionContext when it builds its
   * menu entry.
   */
  public final DiagramActionHandler blankAction = new DeleteCellsAction();

  public final DiagramActionHandler deleteOverridesAction = new DeleteOverrideAction(),
      deleteAction = new DeleteAction(), deleteContentsAction = new DeleteContentsAction(),
      appendCellAction = new AppendCellAction();

  public final DiagramActionHandler createOverrideAction = new CreateOverrideAction(), collapseAllAction = new CollapseAllAction(),
      compressVerticalAction = new CompressVerticalAction();

  public final DiagramActionHandler excludeAction = new ExcludeAction(),
      mergeParentAction = new MergeParentAction(), redoAction = new RedoAction(),
      undoAction = new UndoAction();

  public final DiagramActionHandler deriveOverrideAction = new DeriveOverrideAction(), unwrapAction = new UnwrapAction(),
      showOverridesAction = new ShowOverridesAction(), collapseAction = new CollapseAction();

  public final DiagramActionHandler hideDependenciesAction = new HideDependenciesAction(), showIconsAction = new ShowIconsAction(),
      compressHorizontalAction = new CompressHorizontalAction(), wrapAction = new WrapAction();

  public final DiagramActionHandler showNamesAction = new ShowNamesAction(), showPatternsAction = new ShowPatternsAction(),
      showAllDependenciesAction = new ShowAllDependenciesAction(),
      showViolationsAction = new ShowViolationsAction();

  public final DiagramActionHandler showDependenciesSelectedAction = new ShowDependenciesSelectedAction(),
      showDependenciesMouseoverAction = new ShowDependenciesMouseoverAction(),
      mergeContentsAction = new MergeContentsAction(), showExpandCollapseAction = new ShowExpandCollapseAction(),
      expandAction = new ExpandAction();

  public final DiagramActionHandler renameCellAction = new RenameCellAction(),
      resetCellColorsAction = new ResetCellColorsAction();

  /**
   * Final but assigned in the constructor, so each constructor must assign it exactly once.
   */
  public final DiagramActionHandler grayOutAction;

  public LayeringActions(DiagramCanvas context, DiagramPanel viewer, ActionFactory actionContext) {
    super(context, viewer, actionContext);
    grayOutAction = new GrayOutAction();
  }

  /**
   * Flips the icon setting in the view settings; marks the layout dirty so the next viewer refresh
   * lays cells out again.
   */
  public class CompressVerticalAction extends DiagramActionHandler {

    public CompressVerticalAction() {
      super(actionContext.createAction("Compress vertical"));
    }

    public void perform(Action a) {
      diagram.getViewSettings().setShowIcons(!diagram.getViewSettings().isShowIcons());
      diagram.setLayoutDirty(true);
      viewer.refresh();
    }

  }

  public class CompressHorizontalAction extends DiagramActionHandler {

    public CompressHorizontalAction() {
      super(actionContext.createAction("Compress horizontal (crop names)"));
    }

    public void perform(Action a) {
      diagram.getViewSettings().setTruncateLabels(!diagram.getViewSettings().isTruncateLabels());
      diagram.setLayoutDirty(true);
      viewer.refresh();
    }

  }

  /**
   * Enabled only when a model is loaded and at least one selected item is a Cell; a null selection
   * counts as no cell.
   */
  public class ResetCellColorsAction extends OpActionHandler {

    public ResetCellColorsAction() {
      super(actionContext.createAction("Reset cell colors"));
    }

    protected void refreshEnabled(LayerRule[] selection) {
      boolean cellSelected = false;
      for (int i = 0; selection != null && i < selection.length; i++)
        if (selection[i] instanceof Cell) {
          cellSelected = true;
          break;
        }

      setEnabled((diagram.getModel() != null && cellSelected));
    }

    /**
     * The edit covers the diagram's selected cells as a list, not the LayerRule array used for
     * enabling.
     */
    protected EditContext createOperation() {
      return new ColorRestoreOperation(diagram.getSelectedCells());
    }

  }

  /**
   * No refreshEnabled override here, so enabling follows the base handler.
   */
  public class CollapseAllAction extends OpActionHandler {

    public CollapseAllAction() {
      super(actionContext.createAction("Collapse all", "collapseall1.gif"));
    }

    /**
     * A null or empty selection falls back to every cell in the model: selecting two cells clears
     * just those two, while selecting nothing clears all cells. getModel() is not null-checked on
     * the fallback path.
     */
    protected EditContext createOperation() {
      List selection = diagram.getSelectedCells();
      return selection != null && selection.size() > 0 ? (EditContext) new ClearOperation(selection) : new ClearOperation(
          diagram.getModel().getAllCells());
    }

  }

  public class CollapseAction extends OpActionHandler {

    public CollapseAction() {
      super(actionContext.createAction("Collapse", "collapse.gif"));
    }

    /**
     * Enabled when any selected Cell reports the collapse label from
     * ExpandCollapseAction.getActionLabel; the loop stops at the first such cell. Non-Cell items
     * are skipped.
     */
    protected void refreshEnabled(LayerRule[] selection) {
      boolean has = false;
      for (int i = 0; selection != null && i < selection.length; i++) {
        if (selection[i] instanceof Cell && !has) {
          has = ExpandCollapseAction.getActionLabel((Cell) selection[i], null).equals(
              ExpandCollapseAction.COLLAPSE_LABEL);
          if (has)
            break;
        }
      }

      setEnabled(has);
    }

    protected EditContext createOperation() {
      return new ClearOperation(diagram.getSelectedCells());
    }

  }

  public class ExpandAction extends OpActionHandler {

    public ExpandAction() {
      super(actionContext.createAction("Expand", "expand.gif"));
    }

    /**
     * Mirror of CollapseAction's rule, but matching EXPAND_LABEL, so a mixed selection can enable
     * both actions at once.
     */
    protected void refreshEnabled(LayerRule[] selection) {
      boolean has = false;
      for (int i = 0; selection != null && i < selection.length; i++) {
        if (selection[i] instanceof com.miretra.foundation.layering.Cell && !has) {
          has = ExpandCollapseAction.getActionLabel((com.miretra.foundation.layering.Cell) selection[i], null).equals(
              ExpandCollapseAction.EXPAND_LABEL);
          if (has)
            break;
        }
      }

      setEnabled(has);
    }

    protected EditContext createOperation() {
      return new MarkCellsOp(diagram.getSelectedCells());
    }

  }

  /**
   * Runs the unwrap edit directly instead of returning it, because it must first ask the edit
   * whether it can run and show the reason if not.
   */
  public class UnwrapAction extends DiagramActionHandler {

    public UnwrapAction() {
      super(actionContext.createAction("Unwrap selected", "unwrap.gif"));
    }

    /**
     * Any non-empty selection enables it; the real checks happen in perform through
     * checkUnwrappable.
     */
    public void refreshEnabled(LayerRule[] selection) {
      boolean validSel = false;

      if (selection != null && selection.length > 0) {
        validSel = true;
      }

      setEnabled((diagram.getModel() != null && validSel));
    }

    /**
     * Two failure paths, both shown as an information dialog: the UnwrapOp constructor throws
     * (unwrapOp stays null and we return), or checkUnwrappable returns a message. Only a null
     * message sends the edit to the model's layering system.
     */
    public void perform(Action a) {
      UnwrapOp unwrapOp = null;
      try {
        unwrapOp = new UnwrapOp(diagram.getSelectedCells());
      } catch (Exception x) {
        JOptionPane.showMessageDialog(diagram, x.getMessage(), "Unwrap ...", JOptionPane.INFORMATION_MESSAGE);
      }

      if (unwrapOp == null)
        return;

      String checkMsg = unwrapOp.checkUnwrappable();
      if (checkMsg == null)
        diagram.getModel().getLayeringSystem().performEdit(unwrapOp);
      else
        JOptionPane.showMessageDialog(diagram, checkMsg, "Unwrap ...", JOptionPane.INFORMATION_MESSAGE);
    }

  }

  /**
   * Same flow as UnwrapAction, with validationError in place of checkUnwrappable.
   */
  public class WrapAction extends DiagramActionHandler {

    public WrapAction() {
      super(actionContext.createAction("Wrap selected", "wrap.gif"));
    }

    public void refreshEnabled(LayerRule[] selection) {
      boolean validSel = false;

      if (selection != null && selection.length > 0) {
        validSel = true;
      }

      setEnabled((diagram.getModel() != null && validSel));
    }

    /**
     * If the WrapCellsAction constructor throws, its message is shown and nothing runs; otherwise
     * a non-null validationError is shown and a null one lets performEdit run the wrap.
     */
    public void perform(Action a) {
      WrapCellsAction wrapOp = null;
      try {
        wrapOp = new WrapCellsAction(diagram.getSelectedCells());
      } catch (Exception x) {
        JOptionPane.showMessageDialog(diagram, x.getMessage(), "Wrap ...", JOptionPane.INFORMATION_MESSAGE);
      }

      if (wrapOp == null)
        return;

      String checkMsg = wrapOp.validationError();
      if (checkMsg == null)
        diagram.getModel().getLayeringSystem().performEdit(wrapOp);
      else
        JOptionPane.showMessageDialog(diagram, checkMsg, "Wrap ...", JOptionPane.INFORMATION_MESSAGE);
    }

  }

  /**
   * Depends on the edit handler's current target rather than on the selection passed to
   * refreshEnabled.
   */
  public class CreateOverrideAction extends DiagramActionHandler {

    public CreateOverrideAction() {
      super(actionContext.createAction("Create override", "override-add.gif"));
    }

    /**
     * The selection argument is ignored; enabling needs a model and an edit target that is a
     * LayerCell.
     */
    public void refreshEnabled(LayerRule[] selection) {
      boolean hasCell = false;
      if (diagram.getEditHandler().getTarget() instanceof LayerCell)
        hasCell = true;

      setEnabled((diagram.getModel() != null && hasCell));
    }

    /**
     * The target is checked again here because it can change between enabling and performing.
     */
    public void perform(Action a) {
      if (diagram.getEditHandler().getTarget() instanceof LayerCell)
        diagram.getEditHandler().createOverride(true);
    }

  }

  /**
   * Reuses ExcludeAction's enabling through its refreshEnabled but swaps in its own isApplicable
   * rule and edit.
   */
  public class MergeContentsAction extends ExcludeAction {

    public MergeContentsAction() {
      super(actionContext.createAction("Merge contents to pattern"));
    }

    /**
     * Applicable only for a non-empty selection with no CellDependency and where every Cell is
     * unlocked and has a nested grid. Example: an unlocked cell with a nested grid plus a locked
     * one gives false.
     */
    protected boolean isApplicable(LayerRule[] selection) {
      boolean valid = false;

      if (selection != null && selection.length > 0) {

        valid = true;

        for (int i = 0; i < selection.length; i++) {
          // cannot exclude override
          if (selection[i] instanceof CellDependency) {
            valid = false;
            return valid;
          }
          // cannot merge locked cells or cells without contents
          if (selection[i] instanceof Cell) {
            if (((Cell) selection[i]).isLocked() || !((Cell) selection[i]).hasNestedGrid()) {
              valid = false;
              break;
            }
          }
        }
      }

      return (valid);
    }

    protected EditContext createOperation() {
      return new JoinChildNamesAction(diagram.getSelectedCells());
    }

  }

  /**
   * Extends ExcludeAction directly, so super.isApplicable below is the exclude rule, not
   * MergeContentsAction's.
   */
  public class MergeParentAction extends ExcludeAction {

    public MergeParentAction() {
      super(actionContext.createAction("Merge to parent pattern"));
    }

    /**
     * Starts from the exclude rule, then also rejects any RuntimeCell whose parent is null. A
     * valid result from super implies a non-null, non-empty selection, so the loop needs no null
     * guard. Example: two unlocked leaf cells, one at top level, give false.
     */
    protected boolean isApplicable(LayerRule[] selection) {
      boolean valid = super.isApplicable(selection);

      if (valid)
      // also require parents
        for (int i = 0; i < selection.length; i++) {
          if (selection[i] instanceof RuntimeCell && ((RuntimeCell) selection[i]).getParent() == null) {
            valid = false;
            break;
          }
        }

      return valid;
    }

    protected EditContext createOperation() {
      return new MergeNamesOperation(diagram.getSelectedCells());
    }

  }

  /**
   * Base for the two merge actions; subclasses pass their own menu entry through the MenuEntry
   * constructor and override isApplicable and createOperation.
   */
  public class ExcludeAction extends OpActionHandler {

    public ExcludeAction() {
      this(actionContext.createAction("Exclude from diagram"));
    }

    public ExcludeAction(MenuEntry mi) {
      super(mi);
    }

    /**
     * Rejects the selection as soon as it finds a CellDependency, a RuntimeCell with a nested
     * grid, or a locked Cell; an empty or null selection is also rejected. Items of other types
     * pass unchecked.
     */
    protected boolean isApplicable(LayerRule[] selection) {

      boolean valid = false;

      if (selection != null && selection.length > 0) {

        valid = true;

        for (int i = 0; i < selection.length; i++) {
          // cannot exclude override
          if (selection[i] instanceof CellDependency) {
            valid = false;
            return valid;
          }
          if (selection[i] instanceof RuntimeCell) {
            if (((RuntimeCell) selection[i]).hasNestedGrid()) {
              valid = false;
              return valid;
            }
          }
          if (selection[i] instanceof Cell) {
            if (((Cell) selection[i]).isLocked()) {
              valid = false;
              return valid;
            }
          }
        }
      }
      return valid;
    }

    /**
     * Shared by subclasses, so changing it changes enabling for both merge actions too.
     */
    public void refreshEnabled(LayerRule[] selection) {
      setEnabled((diagram.getModel() != null && isApplicable(selection)));
    }

    protected EditContext createOperation() {
      return new AppendCellNamesAction(diagram.getSelectedCells());
    }

  }

  /**
   * Acts on the model as a whole, so selection plays no part in enabling or in the edit.
   */
  public class AppendCellAction extends OpActionHandler {

    public AppendCellAction() {
      super(actionContext.createAction("Append cell", "cell-new.gif"));
    }

    protected EditContext createOperation() {
      return new RootCellOp(diagram.getModel());
    }

    protected void refreshEnabled(LayerRule[] selection) {
      setEnabled(diagram.getModel() != null && !diagram.getModel().getLayeringSystem().isReadOnly());
    }

  }

  public class DeleteContentsAction extends OpActionHandler {

    public DeleteContentsAction() {
      super(actionContext.createAction("Delete contents", "delete.gif"));
    }

    /**
     * Needs a non-empty selection with no CellDependency and where every RuntimeCell has a nested
     * grid. Items that are not RuntimeCells, such as plain Cells, are not checked for contents.
     */
    public void refreshEnabled(LayerRule[] selection) {
      boolean allDelete = false;

      if (selection != null && selection.length > 0) {
        allDelete = true;

        for (int index = 0; index < selection.length; index++) {
          // cannot delete override
          if (selection[index] instanceof CellDependency) {
            allDelete = false;
            break;
          }
          // cells without contents have nothing to delete
          if (selection[index] instanceof RuntimeCell) {
            if (!((RuntimeCell) selection[index]).hasNestedGrid()) {
              allDelete = false;
              break;
            }
          }
        }
      }

      setEnabled((diagram.getModel() != null && allDelete));
    }

    protected EditContext createOperation() {
      return new PruneOperation(diagram.getSelectedCells());
    }

  }

  /**
   * Enabled when at least one selected CellDependency is synthetic. The loop has no break but only
   * ever sets the flag to true, so the result is the same.
   */
  public class DeriveOverrideAction extends OpActionHandler {

    public DeriveOverrideAction() {
      super(actionContext.createAction("Derive override", "override-add.gif"));
    }

    public void refreshEnabled(LayerRule[] selection) {
      boolean syntheticSelection = false;

      for (int i = 0; selection != null && i < selection.length; i++) {
        if (selection[i] instanceof CellDependency
            && ((CellDependency) selection[i]).isSynthetic())
          syntheticSelection = true;
      }

      setEnabled((diagram.getModel() != null && syntheticSelection));
    }

    /**
     * The edit gets the whole selected list, which may hold items other than the synthetic
     * dependency that enabled it.
     */
    protected EditContext createOperation() {
      return new BatchOperation(diagram.getSelectedCells());
    }

  }

  /**
   * Inherits DeleteAction's MenuEntry constructor but replaces both the enabling rule and the
   * edit.
   */
  public class DeleteOverrideAction extends DeleteAction {

    public DeleteOverrideAction() {
      super(actionContext.createAction("Delete override(s)", "override-delete.gif"));
    }

    /**
     * Enabled by any selected CellDependency that is not synthetic, the opposite test from
     * DeriveOverrideAction.
     */
    public void refreshEnabled(LayerRule[] selection) {
      boolean selectedOverride = false;

      for (int i = 0; selection != null && i < selection.length; i++) {
        if (selection[i] instanceof CellDependency
            && !((CellDependency) selection[i]).isSynthetic()) {
          selectedOverride = true;
          break;
        }
      }

      setEnabled((diagram.getModel() != null && selectedOverride));
    }

    protected EditContext createOperation() {
      return new SkipCellsAction(diagram.getSelectedCells());
    }

  }

  /**
   * Renames in place by opening an edit box placed over the cell's node on screen.
   */
  public class RenameCellAction extends OpActionHandler {

    public RenameCellAction() {
      super(actionContext.createAction("Rename Cell", "rename.gif"));
      // Sets the R key as the menu mnemonic on the underlying Swing action.
      super.getAction().putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
    }

    /**
     * Exactly one item may be selected and it must be a RuntimeCell; createOperation relies on
     * this when it casts element 0.
     */
    public void refreshEnabled(LayerRule[] selection) {
      boolean legalSelection = false;

      if (selection != null && selection.length == 1
          && selection[0] instanceof RuntimeCell) {
        legalSelection = true;
      }

      setEnabled((diagram.getModel() != null && legalSelection));
    }

    protected EditContext createOperation() {

      // get the one selected item
      //
      RuntimeCell rtCell = (RuntimeCell) diagram.getSelectedCells().get(0);
      // The cell's bounds come from the diagram node that the registry maps to this cell.
      LayeredNode widget = diagram.getRegistry().findNode(rtCell);
      // calculate screen position for the edit box
      PAffineTransform at = diagram.getCamera().getViewTransform();
      // The node bounds are shifted by the camera's view translation, each cast to int, into view
      // coordinates. Example: bounds at (40, 30) with translation (10.7, -5.2) give (50, 25).
      Rectangle rtBounds = new Rectangle(widget.getBounds().getBounds());
      rtBounds.translate((int) at.getTranslateX(), (int) at.getTranslateY());
      Point location = new Point(rtBounds.x, rtBounds.y);

      // The same top-left corner is then converted from the view component's coordinates to screen
      // coordinates for the edit box, while rtBounds stays in view coordinates.
      SwingUtilities.convertPointToScreen(location, diagram.getViewComponent());

      return new InlineEditOperation(diagram.getViewComponent(), diagram.getModel(), rtCell,
          location, rtBounds, diagram.getViewSettings().isShowDescription(), diagram);
    }

  }

  /**
   * Held in the blankAction field. Enabled when any selected item is a RuntimeCell, even among
   * other kinds, and the edit is a ReparentOperation on the selected cells.
   */
  public class DeleteCellsAction extends DeleteAction {

    public DeleteCellsAction() {
      super(actionContext.createAction("Delete cell(s)", "cell-delete.gif"));
    }

    public void refreshEnabled(LayerRule[] selection) {
      boolean selectedCell = false;

      for (int i = 0; selection != null && i < selection.length; i++) {
        if (selection[i] instanceof RuntimeCell) {
          selectedCell = true;
          break;
        }
      }

      setEnabled((diagram.getModel() != null && selectedCell));
    }

    protected EditContext createOperation() {
      return new ReparentOperation(diagram.getSelectedCells());
    }

  }

  /**
   * Base for the two other delete handlers, which pass their own menu entries through the
   * MenuEntry constructor.
   */
  public class DeleteAction extends OpActionHandler {

    public DeleteAction() {
      super(actionContext.createAction("Delete", "delete.gif"));
    }

    public DeleteAction(MenuEntry mi) {
      super(mi);
    }

    /**
     * Needs a non-empty selection with no synthetic CellDependency. Example: a cell plus a
     * synthetic dependency disables it, while a cell plus a non-synthetic one enables it.
     */
    public void refreshEnabled(LayerRule[] selection) {
      boolean allDelete = false;

      if (selection != null && selection.length > 0) {
        allDelete = true;

        for (int index = 0; index < selection.length; index++) {
          // cannot delete synth override
          //
          if (selection[index] instanceof CellDependency
              && ((CellDependency) selection[index]).isSynthetic()) {
            allDelete = false;
            break;
          }

        }
      }

      setEnabled((diagram.getModel() != null && allDelete));
    }

    protected EditContext createOperation() {
      return new DeleteOp(diagram.getSelectedCells());
    }

  }

  /**
   * Enabling comes from the model's canUndo, ignoring the selection; with no model it stays
   * disabled.
   */
  public class UndoAction extends OpActionHandler {

    public UndoAction() {
      super(actionContext.createAction("Undo", "undo.gif"));
    }

    public void refreshEnabled(LayerRule[] selection) {
      boolean undoOk = false;
      LayerCollection lc = diagram.getModel();
      if (lc != null) {
        undoOk = lc.canUndo();
      }
      setEnabled(undoOk);
    }

    /**
     * Builds an UnlockModelOp on the current model.
     */
    protected EditContext createOperation() {
      return new UnlockModelOp(diagram.getModel());
    }

  }

  public class RedoAction extends OpActionHandler {

    public RedoAction() {
      super(actionContext.createAction("Redo", "redo.gif"));
    }

    /**
     * Enabling comes from the model's canRedo; with no model it stays disabled.
     */
    public void refreshEnabled(LayerRule[] selection) {
      boolean redoOk = false;
      LayerCollection lc = diagram.getModel();
      if (lc != null) {
        redoOk = lc.canRedo();
      }
      setEnabled(redoOk);
    }

    /**
     * Builds a ModelRefreshAction on the current model.
     */
    protected EditContext createOperation() {
      return new ModelRefreshAction(diagram.getModel());
    }

  }

  public class ShowDependenciesMouseoverAction extends DiagramActionHandler {

    public ShowDependenciesMouseoverAction() {
      super(actionContext.createAction("Show dependencies on mouseover"));
    }

    /**
     * Flips the values setting, marks the layout dirty and then updates diagramModel from the
     * diagram.
     */
    public void perform(Action a) {
      diagram.getViewSettings().setShowValues(!diagram.getViewSettings().isShowValues());
      diagram.setLayoutDirty(true);
      diagramModel.update(diagram);
    }

  }

  public class ShowDependenciesSelectedAction extends DiagramActionHandler {

    public ShowDependenciesSelectedAction() {
      super(actionContext.createAction("Show dependencies on selected"));
    }

    /**
     * Sets label mode 2 rather than toggling, so running it twice has the same result; the three
     * label-mode actions differ only in the number they set.
     */
    public void perform(Action a) {
      diagram.getViewSettings().setLabelMode(2);
      diagram.redraw();
      diagramModel.update(diagram);
    }

  }

  public class HideDependenciesAction extends DiagramActionHandler {

    public HideDependenciesAction() {
      super(actionContext.createAction("Hide all dependencies"));
    }

    /**
     * Sets label mode 0, then redraws without marking the layout dirty.
     */
    public void perform(Action a) {
      diagram.getViewSettings().setLabelMode(0);
      diagram.redraw();
      diagramModel.update(diagram);
    }

  }

  public class ShowExpandCollapseAction extends DiagramActionHandler {

    public ShowExpandCollapseAction() {
      super(actionContext.createAction("Show expand/collapse buttons"));
    }

    /**
     * Flips the long-names setting, then marks the layout dirty before updating diagramModel.
     */
    public void perform(Action a) {
      diagram.getViewSettings().setShowLongNames(!diagram.getViewSettings().isShowLongNames());
      diagram.setLayoutDirty(true);
      diagramModel.update(diagram);
    }

  }

  public class ShowAllDependenciesAction extends DiagramActionHandler {

    public ShowAllDependenciesAction() {
      super(actionContext.createAction("Show all dependencies"));
    }

    /**
     * Sets label mode 1, then redraws and updates diagramModel.
     */
    public void perform(Action a) {
      diagram.getViewSettings().setLabelMode(1);
      diagram.redraw();
      diagramModel.update(diagram);
    }

  }

  public class ShowIconsAction extends DiagramActionHandler {

    public ShowIconsAction() {
      super(actionContext.createAction("Show icons where cells map to model containers"));
    }

    /**
     * Flips the allow-any-text setting and relays out through diagramModel.
     */
    public void perform(Action a) {
      diagram.getViewSettings().setAllowAnyText(!diagram.getViewSettings().isAllowAnyText());
      diagram.setLayoutDirty(true);
      diagramModel.update(diagram);
    }

  }

  public class ShowPatternsAction extends DiagramActionHandler {

    public ShowPatternsAction() {
      super(actionContext.createAction("Show patterns"));
    }

    /**
     * Sets showName to false rather than toggling; ShowNamesAction sets it back to true.
     */
    public void perform(Action a) {
      diagram.getViewSettings().setShowName(false);
      diagram.setLayoutDirty(true);
      diagramModel.update(diagram);
    }

  }

  public class ShowNamesAction extends DiagramActionHandler {

    public ShowNamesAction() {
      super(actionContext.createAction("Show names"));
    }

    /**
     * Sets showName to true; together with ShowPatternsAction the pair acts like a two-way switch.
     */
    public void perform(Action a) {
      diagram.getViewSettings().setShowName(true);
      diagram.setLayoutDirty(true);
      diagramModel.update(diagram);
    }

  }

  /**
   * Created in the outer constructor rather than in a field initializer. It flips the greyed-out
   * flag and redraws but does not update diagramModel.
   */
  public class GrayOutAction extends DiagramActionHandler {

    public GrayOutAction() {
      super(actionContext.createAction("Gray-out unassociated cells"));
    }

    public void perform(Action a) {
      diagram.getViewSettings().setGreyedOut(!diagram.getViewSettings().isGreyedOut());
      diagram.redraw();
    }

  }

  public class ShowViolationsAction extends DiagramActionHandler {

    public ShowViolationsAction() {
      super(actionContext.createAction("Show violations"));
    }

    /**
     * Flips snap-to-grid and only repaints, with no relayout and no diagramModel update.
     */
    public void perform(Action a) {
      diagram.getViewSettings().setSnapToGrid(!diagram.getViewSettings().isSnapToGrid());
      diagram.repaint();
    }

  }

  public class ShowOverridesAction extends DiagramActionHandler {

    public ShowOverridesAction() {
      super(actionContext.createAction("Show overrides"));
    }

    /**
     * Flips the animated flag and only repaints.
     */
    public void perform(Action a) {
      diagram.getViewSettings().setAnimated(!diagram.getViewSettings().isAnimated());
      diagram.repaint();
    }

  }

}
