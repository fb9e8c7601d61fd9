/*
 * Builds a layering runtime for the sample shop model with one cell per package in a single row.
 * It checks that the layering action stacks those cells by the dependencies between their classes.
 * It then checks that expanding one cell lays out that cell's classes in a nested grid. rows
 * renders a grid with rows joined by slashes and cells by commas, so each layout is compared as
 * one string.
 */
package com.miretra.foundation.layering.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.Layer;
import com.miretra.foundation.layering.runtime.LSRuntime;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.runner.ShopModels;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

/** Auto-layering a diagram, and expanding a cell, from the dependencies of the items held. */
class ApplyLayeringTest {

  private static String rows(Grid d) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < d.getRowCount(); i++) {
      CellGroup row = d.getRow(i);
      sb.append(i == 0 ? "" : " / ");
      for (int j = 0; j < row.getCellCount(); j++)
        sb.append(j == 0 ? "" : ",").append(row.getCell(j).getName());
    }
    return sb.toString();
  }

  @Test
  void cellsAreLaidOutInLayersByTheirDependencies() throws Exception {
    ModelComponent m = ShopModels.composition("v1.xml");
    Graph classes = m.createGraph(e -> e.isAssembly(), false);

    LSRuntime sys = new LSRuntime('.');
    LayeringRuntime rt = (LayeringRuntime) sys.addModel();
    rt.addRow();
    for (String name : new String[] { "util", "core", "ui" }) {
      com.miretra.foundation.layering.Cell c = rt.getRow(0).createCell();
      c.setName(name);
      c.setPattern("shop." + name + ".*");
    }
    // Every class node of the assembly graph is looked up among the cells before layering; the row
    // still reads in creation order afterwards.
    for (Iterator i = classes.getNodes().iterator(); i.hasNext();)
      rt.findCell((Node) i.next(), true);
    assertEquals("util,core,ui", rows(rt));

    // ui uses core; core and util use each other, so they share the layer below ui
    new ApplyLayeringAction(rt, null, classes, false).apply();
    assertEquals("ui / util,core", rows(rt));

    // expanding core lays out its classes inside it: Cart uses Item and Priced
    Cell core = rt.getRow(1).getCell(1);
    // core is given a pattern tied to the shop.core package element before it is expanded.
    core.setPattern(new Layer("shop.core.*", m.findElement("package:shop.core")));
    new ExpandCollapseCellsAction(rt, core, classes, null).apply();
    assertTrue(core.isExpanded());
    assertEquals("Cart / Item,Priced", rows(core.getNestedGrid()));
  }
}
