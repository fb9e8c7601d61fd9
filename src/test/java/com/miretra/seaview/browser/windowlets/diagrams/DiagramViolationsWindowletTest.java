package com.miretra.seaview.browser.windowlets.diagrams;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.seaview.browser.ModelHub;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

/** The violations of the shop diagrams: none where ui is above core, one where core is above ui. */
class DiagramViolationsWindowletTest {

  static JRadioButton radio(Component c, String text) {
    if (c instanceof JRadioButton && text.equals(((JRadioButton) c).getText()))
      return (JRadioButton) c;
    for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++)
      if (radio(((Container) c).getComponent(i), text) != null)
        return radio(((Container) c).getComponent(i), text);
    return null;
  }

  @Test
  void listsTheViolationsOfAllOrTheCurrentDiagram() throws Exception {
    ModelHub hub = NodeMappingsWindowletTest.shop();
    MutableRuntime runtime = hub.getBrowser().getCollabHolder().getRuntime();
    LayerCollection ok = runtime.getModel(0), upside = runtime.addModel();
    for (String name : new String[] { "core", "ui" }) {
      Cell c = upside.addRow().createCell();
      c.setName(name);
      c.setPattern("shop." + name + ".*");
    }
    runtime.refreshRuntime();
    DiagramViolationsWindowlet w = new DiagramViolationsWindowlet(hub, null);
    ViolationsPanel panel = (ViolationsPanel) w.getContent();

    // all diagrams: ui's use of core breaks the upside-down diagram
    w.navigated(new LayeringSelection(this, ok));
    assertEquals(1, panel.getTable().getRowCount());

    // the current diagram only: none in the one navigated to, one in the other
    radio(panel, "current diagram").doClick();
    assertEquals(0, panel.getTable().getRowCount());
    w.navigated(new LayeringSelection(this, upside));
    assertEquals(1, panel.getTable().getRowCount());
  }
}
