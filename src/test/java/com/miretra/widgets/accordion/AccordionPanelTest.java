/*
 * Adds three sections to an accordion and drives it with synthetic clicks on the section headers.
 * The first section starts open, and a click on another header opens that section and hides the
 * first. Status texts are appended to header labels and are cleared on a switch, except on the
 * section added as sticky. The listener hears every click, including one on the header that is
 * already open.
 */
package com.miretra.widgets.accordion;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/** The demo's accordion: clicking headers opens one section at a time and clears status texts. */
class AccordionPanelTest {

  @Test
  void clickingAHeaderOpensItsSectionAndClosesTheOther() {
    final List selected = new ArrayList();
    AccordionPanel panel = new AccordionPanel(new SelectionListener() {
      public void onSelected(String name) {
        selected.add(name);
      }
    });
    JPanel one = new JPanel(), two = new JPanel();
    panel.addSection("Number 1", one, false, false, false, true);
    panel.addSection("Number 2", two, false, false, false, true);
    panel.addSection("Number 3", new JPanel(), false, false, true, true);
    // The headers sit at children 0, 3 and 6, so each section adds three children to the panel,
    // with the header first.
    SectionHeader h1 = (SectionHeader) panel.getComponent(0);
    SectionHeader h2 = (SectionHeader) panel.getComponent(3);
    SectionHeader h3 = (SectionHeader) panel.getComponent(6);
    assertTrue(one.isVisible());
    assertFalse(two.isVisible());

    panel.setStatus("done", "Number 1");
    panel.setStatus("done", "Number 3");
    assertEquals("Number 1 done", h1.getText());
    click(h2);
    assertSame(two, panel.getCurrentComponent());
    assertFalse(one.isVisible());
    assertTrue(two.isVisible());
    assertEquals("Number 1", h1.getText());
    assertEquals("Number 3 done", h3.getText(), "a sticky header keeps its message");
    assertEquals(SectionHeader.HEADER_COLOR, h2.getBackground());

    click(h2);
    assertSame(two, panel.getCurrentComponent());
    // The second click on the already open header still notifies the listener, so selected holds
    // Number 2 twice.
    assertEquals(List.of("Number 2", "Number 2"), selected);
  }

  private static void click(SectionHeader header) {
    // Builds a MOUSE_CLICKED event, one click of button 1 at (5, 5), and dispatches it straight to
    // the header, so the header's own mouse listeners run without a visible window.
    header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
  }
}
