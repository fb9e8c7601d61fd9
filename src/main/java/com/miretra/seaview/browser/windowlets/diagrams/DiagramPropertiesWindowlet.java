/*
 * Lists the properties of the current layering diagram in a two-column property table inside a
 * scroll pane. Navigation to a different layering replaces the diagram shown. Navigation within
 * the same layering only highlights the selected layers. The windowlet registers for edits on the
 * diagram's layering system. Structural edits reload the whole diagram, while inline edits just
 * reselect their targets. The table can be edited only while a diagram is set.
 */
package com.miretra.seaview.browser.windowlets.diagrams;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.EditListener;
import com.miretra.foundation.layering.operation.AppendCellNamesAction;
import com.miretra.foundation.layering.operation.ColorRestoreOperation;
import com.miretra.foundation.layering.operation.DeleteOp;
import com.miretra.foundation.layering.operation.InlineEditOperation;
import com.miretra.foundation.layering.operation.MergeNamesOperation;
import com.miretra.foundation.layering.operation.ModelRefreshAction;
import com.miretra.foundation.layering.operation.MoveOperation;
import com.miretra.foundation.layering.operation.UnlockModelOp;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;
import com.miretra.widgets.layering.actions.DiagramPropertiesModel;
import com.miretra.widgets.tables.TableMenuProvider;
import com.miretra.widgets.property.PropertyTable;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;

import org.jdom.Element;

public class DiagramPropertiesWindowlet extends AbstractWindowlet implements EditListener {

  private final PropertyTable table;

  private final DiagramPropertiesModel tableModel;

  private final JScrollPane scrollPane;

  /**
   * Diagram currently shown; null means the model is reset and the table is read-only.
   */
  private LayeringRuntime diagram;

  public DiagramPropertiesWindowlet(ModelHub browser, Element config) {
    super(browser, config, false);

    table = new PropertyTable();

    tableModel = new DiagramPropertiesModel(table, this.browser.getApplication().getOptions().getSection("diagram"));

    table.setModel(tableModel);


    // The name column is fixed at 80 pixels, and the value column prefers 400.
    table.getColumnModel().getColumn(0).setMinWidth(80);
    table.getColumnModel().getColumn(0).setMaxWidth(80);
    table.getColumnModel().getColumn(1).setPreferredWidth(400);

    table.setTableHeader(null);
    // Stays read-only until setDiagram receives a non-null diagram.
    table.setEditable(false);

    // Registering with the shared tooltip manager is what makes the table's tooltips appear.
    ToolTipManager.sharedInstance().registerComponent(table);


    scrollPane = new JScrollPane(table);

    // Adds the table context-menu provider before the providers are installed on the table.
    providers.addProvider(new TableMenuProvider());
    providers.installOn(table);

  }


  public String getDefaultTitle() {
    return "Diagram properties";
  }

  public Component getContent() {
    return scrollPane;
  }


  /**
   * Nothing to refresh here.
   *
   * @param context the model component
   */
  @Override
  protected void refreshContent(ModelComponent context) {
  }

  @Override
  protected void loadContent(ModelComponent rootModel) {
    // Unregisters from the old diagram's layering system first, because setDiagram(null) does not
    // remove the listener.
    if (diagram != null) {
      diagram.getLayeringSystem().removeListener(this);
    }
    setDiagram(null);
  }


  public void navigated(BrowserEvent event) {

    if (event instanceof LayeringSelection) {

      // Ends any cell edit still in progress before the table contents are replaced or reselected.
      if (table.isEditing()) {
        table.getCellEditor().stopCellEditing();
      }

      LayeringSelection sel = (LayeringSelection) event;

      // Compared by identity: a different layering replaces the whole diagram, the same one only
      // updates the shown layers.
      if (sel.getLayering() != diagram) {

        setDiagram((LayeringRuntime) sel.getLayering());

      } else {

        tableModel.showSelection(sel.getLayers());

      }

    }

  }

  public void editPerformed(EditContext context) {

    // These operations reload the diagram from the edit's selected model; a colour restore
    // additionally selects the units it restored.
    if (context instanceof AppendCellNamesAction
        || context instanceof MergeNamesOperation
        || context instanceof ColorRestoreOperation
        || context instanceof UnlockModelOp
        || context instanceof ModelRefreshAction
        || context instanceof MoveOperation
        || context instanceof DeleteOp) {

      setDiagram((LayeringRuntime) context.getSelectedModel());

      if (context instanceof ColorRestoreOperation) {

        tableModel.showSelection(((ColorRestoreOperation) context).getUnits());

      }

    }

    // Inline edits keep the current diagram and only select the edited targets.
    if (context instanceof InlineEditOperation) {

      tableModel.showSelection(((InlineEditOperation) context).getTargets());

    }

  }

  /**
   * Each non-null call registers this windowlet as a listener on the diagram's layering system,
   * then loads the diagram into the model and enables editing.
   */
  private void setDiagram(LayeringRuntime g) {

    diagram = g;

    if (diagram != null) {

      diagram.getLayeringSystem().addListener(this);

      tableModel.showDiagram(diagram);

      table.setEditable(true);

    } else {

      tableModel.reset();

      table.setEditable(false);
    }

  }

  @Override
  public Fragment getHiSelection() {
    return null;
  }

}
