package com.miretra.seaview.browser.windowlets.diagrams;

import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.EditListener;
import com.miretra.foundation.layering.runtime.DependencyPropagator;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.Selector;
import com.miretra.seaview.browser.CollaborationView;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;
import com.miretra.widgets.renderers.SortableTable;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Element;

/**
 * The architecture diagrams list: the diagrams of the open model's collaboration runtime, one a
 * row. Choosing a row shows that diagram in the diagram viewer and the other windowlets of the view.
 * It is the browser's collaboration view: the runtime takes the model's dependencies from it, for
 * the diagrams' dependencies, violations and mappings.
 */
public class DiagramListWindowlet extends AbstractWindowlet implements EditListener, CollaborationView {

  private final MappingsColumns tableModel;

  private final SortableTable table;

  private final JScrollPane scrollPane;

  /**
   * The runtime listed, whose edits (such as a diagram created) refresh the list.
   */
  private MutableRuntime runtime;

  public DiagramListWindowlet(ModelHub host, Element config) {
    super(host, config, false);

    tableModel = new MappingsColumns(browser.getApplication().getTheme());
    table = new SortableTable(false);
    table.setModel(tableModel);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        int row = table.getSelectedRow();
        if (!e.getValueIsAdjusting() && row >= 0)
          DiagramListWindowlet.this.host.select(new LayeringSelection(DiagramListWindowlet.this, tableModel.getDiagramAt(row)));
      }
    });
    scrollPane = table.createScrollPane();
    browser.getCollabHolder().setCollaborationView(this);
  }

  public String getDefaultTitle() {
    return "Architecture diagrams";
  }

  public Component getContent() {
    return scrollPane;
  }

  @Override
  protected void loadContent(ModelComponent model) {
    if (runtime != null)
      runtime.removeListener(this);
    runtime = browser.getCollabHolder().getRuntime();
    if (runtime != null) {
      runtime.addListener(this);
      // the dependencies' flags, such as new since a compared snapshot, for the views to draw
      runtime.setListener(new DependencyPropagator());
    }
    if (model != null)
      setCollaborationData(browser.getWorkspace().getLanguage().getCollaborationSlicer(), model);
    tableModel.setRuntime(runtime);
  }

  /**
   * Hands the model's collaborations to the runtime, which maps the diagrams' cells to the model's
   * items and checks their dependencies again.
   */
  public void setCollaborationData(Selector slicer, ModelComponent component) {
    if (runtime != null)
      runtime.setCollaborationData(slicer, component);
    table.repaint();
  }

  @Override
  protected void refreshContent(ModelComponent model) {
    table.repaint();
  }

  /**
   * A diagram added or removed lists the diagrams again; any other edit only redraws their names
   * and violation counts, keeping the row chosen.
   */
  public void editPerformed(EditContext edit) {
    if (runtime != null && runtime.getModelCount() != tableModel.getRowCount())
      tableModel.setRuntime(runtime);
    else
      table.repaint();
  }

  @Override
  public Fragment getHiSelection() {
    return null;
  }
}
