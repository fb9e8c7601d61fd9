/*
 * Groups the action handlers for one diagram canvas and its panel, and keeps every handler created
 * through the inner classes in one shared list so their enabled state can be refreshed together.
 * Building a DiagramActionHandler adds it to actionHandlers. refreshHandlers then walks that list
 * and passes the current selection to each handler. OpActionHandler subclasses supply an edit
 * through createOperation, and perform hands that edit to the layering system of the canvas model.
 */
package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.logging.HeadwayLogger;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.view.toolbar.DiagramToolbar;

import java.util.ArrayList;

import javax.swing.Action;

/**
 * Holds the action handlers that relate to a specific diagram.
 */
public class DiagramActions {

  public final DiagramCanvas diagram;

  public final DiagramPanel viewer;

  public final DiagramToolbar diagramModel;

  public final ActionFactory actionContext;

  public DiagramActions(DiagramCanvas diagram, DiagramPanel viewer, ActionFactory actionContext) {
    this.diagram = diagram;
    this.viewer = viewer;
    // The viewer's toolbar must be a DiagramToolbar, or this cast throws ClassCastException.
    this.diagramModel = (DiagramToolbar) viewer.getToolbar();
    this.actionContext = actionContext;
  }

  /**
   * Each time the diagram changes, refresh status of some / all actions.
   */
  public void refreshHandlers(LayerRule[] lastSelected) {
    // Entries are visited in registration order. Entries that are not DiagramActionHandler are
    // skipped, but each entry must still be a BaseAction or the cast fails.
    for (int i = 0; i < actionHandlers.size(); i++) {
      BaseAction handler = (BaseAction) actionHandlers.get(i);
      if (handler instanceof DiagramActionHandler)
        ((DiagramActionHandler) handler).refreshEnabled(lastSelected);
    }
  }

  /**
   * This raw list is shared by all inner handlers of this instance. It is filled as a side effect
   * of handler construction, and nothing here removes entries.
   */
  public final ArrayList actionHandlers = new ArrayList();

  public abstract class DiagramActionHandler extends BaseAction {

    public DiagramActionHandler(MenuEntry entry) {
      super(entry);
      // Registration happens in this constructor, so a handler is tracked before any subclass
      // constructor body runs.
      actionHandlers.add(this);
    }

    protected void refreshEnabled(LayerRule[] lastSelected) {
      // The default rule ignores the selection: the handler is enabled exactly when the canvas has
      // a model. Subclasses can override this to inspect lastSelected.
      setEnabled(diagram.getModel() != null);
    }

  }

  public abstract class OpActionHandler extends DiagramActionHandler {

    public OpActionHandler(MenuEntry entry) {
      super(entry);
    }

    protected abstract EditContext createOperation();

    @Override
    public void perform(Action event) {

      EditContext operation = null;

      try {
        // Any exception from createOperation is logged at info level and swallowed, which leaves
        // operation null.
        operation = createOperation();
      }
      catch (Exception e) {
        HeadwayLogger.info("Non-critical error around DiagramOpActionHandler in DiagramViewer. Ignoring " + e + ".");
      }

      // A null operation, whether from a failure or from a subclass that builds none, makes
      // perform a silent no-op.
      if (operation != null)
        diagram.getModel().getLayeringSystem().performEdit(operation);

    }

  }

}
