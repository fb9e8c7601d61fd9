package com.miretra.seaview.browser.windowlets.diagrams;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.operation.CreateModelOp;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.runner.ShopModels;
import com.miretra.seaview.browser.ModelHub;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The architecture diagrams list: the project's diagrams, checked against its model; one chosen is shown. */
class DiagramListWindowletTest {

  @Test
  void listsTheDiagramsAndShowsTheOneChosen() throws Exception {
    ModelComponent model = ShopModels.composition("v1.xml");
    MutableRuntime runtime = new MutableRuntime('.');
    LayeringRuntime d = (LayeringRuntime) runtime.addModel();
    d.setName("layers");
    // core above ui, so ui's use of core goes up the diagram
    for (String name : new String[] { "core", "ui" }) {
      Cell c = d.addRow().createCell();
      c.setName(name);
      c.setPattern("shop." + name + ".*");
    }
    ModelHub hub = new ModelHub(DiagramViewerWindowletTest.browser(runtime), null);
    SwingUtilities.invokeAndWait(() -> {
      DiagramListWindowlet list = new DiagramListWindowlet(hub, null);
      DiagramViewerWindowlet viewer = new DiagramViewerWindowlet(hub, null);
      hub.setModel(NodeMappingsWindowletTest.source(model));
      JTable table = (JTable) ((JScrollPane) list.getContent()).getViewport().getView();
      assertEquals("layers", ((MappingsColumns) table.getModel()).getDiagramAt(0).getName());
      // the model's dependencies reached the diagram
      assertTrue(d.countViolations() > 0);

      table.setRowSelectionInterval(0, 0);
      assertSame(d, viewer.diagramCanvas.getModel());

      // a diagram made as the codemap toolbar makes one is listed too
      runtime.performEdit(new CreateModelOp(runtime, null));
      assertEquals(2, table.getRowCount());
    });
  }
}
