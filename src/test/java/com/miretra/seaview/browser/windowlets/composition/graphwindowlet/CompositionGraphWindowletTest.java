/*
 * Checks the composition graph of a folder: its children stand in rows by level, and a press on a
 * box selects that child through the host. The host hub records each selected target in sent
 * before passing it on, and clickAt presses the panel and returns the first item recorded. Boxes
 * are found from GraphPanel's margin, box size and gaps, so a row's top is MARGIN + level ×
 * (HEIGHT + GAP_Y) and a column's left is MARGIN + column × (WIDTH + GAP_X). The second test adds
 * a cycle and checks that it adds no extra level.
 */
package com.miretra.seaview.browser.windowlets.composition.graphwindowlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.xb.XBRecord;
import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.windowlets.WindowletFixtures;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The composition graph of folder p, whose children a, b and c stand in rows by level, beside
 * folder q.
 */
class CompositionGraphWindowletTest {

  /**
   * Shared by both tests; their edges differ, so each test wires them before building the
   * windowlet.
   */
  private final Graph graph = new Graph();
  private final Node a = node("a"), b = node("b"), c = node("c");
  private final ModelComponent view = new ModelComponent(new XbModel(graph, null), null);
  /**
   * p and q are plain folders, each test adds them to the view root as needed.
   */
  private final Element2 p = new Element2("p", "p"), q = new Element2("q", "q");
  /**
   * Assemblies standing for a, b and c, added under p in each test.
   */
  private final Assembly ea = new Assembly(a), eb = new Assembly(b), ec = new Assembly(c);

  /** The items the windowlet sent its host as selections. */
  private final List sent = new ArrayList();

  /**
   * The key is the node's name in the graph.
   */
  private Node node(final String key) {
    return graph.addNode(new XBRecord() {
      public Object getKey() {
        return key;
      }
    });
  }

  private CompositionGraphWindowlet windowlet() {
    ProjectBrowser browser = new ProjectBrowser(WindowletFixtures.app(), WindowletFixtures.workspace(), false);
    // Records each selection's target before the normal handling, so a test sees what the
    // windowlet sent.
    ModelHub hub = new ModelHub(browser, null) {
      public void select(BrowserEvent event) {
        sent.add(event.getTarget());
        super.select(event);
      }
    };
    CompositionGraphWindowlet w = new CompositionGraphWindowlet(hub, null);
    // Sets the animator's duration to zero.
    w.animator.setDuration(true, 0);
    return w;
  }

  /**
   * @return the item that a click at the point selects, as the windowlet sends it to its host, or
   *         null
   */
  private Object clickAt(CompositionGraphWindowlet w, int x, int y) {
    // Cleared first, so only this press's selection is returned.
    sent.clear();
    GraphPanel panel = w.getGraphPanel();
    // A MOUSE_PRESSED with one click, dispatched straight to the panel at (x, y).
    panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
    return sent.isEmpty() ? null : sent.get(0);
  }

  @Test
  void showsTheChildrenOfTheItemNavigatedToByLevel() {
    a.connectTo(b);
    b.connectTo(c);
    // a uses b and c, b uses c, so levels come out a, then b, then c.
    a.connectTo(c);
    view.root.addChild(p);
    view.root.addChild(q);
    p.addChild(ea);
    p.addChild(eb);
    p.addChild(ec);
    CompositionGraphWindowlet w = windowlet();
    w.navigated(new BrowserEvent(this, p));
    assertEquals("Composition graph of p", w.getScopedTitle());
    // The tree shows p's three children.
    assertEquals(3, w.getTreePanel().getModel().getChildCount(w.getTreePanel().getModel().getRoot()));
    // x lies one pixel inside the first column, and row is one level's height plus the gap below
    // it.
    int x = GraphPanel.MARGIN + 1, row = GraphPanel.HEIGHT + GraphPanel.GAP_Y;
    assertSame(ea, clickAt(w, x, GraphPanel.MARGIN + 1), "a uses both others");
    assertSame(eb, clickAt(w, x, GraphPanel.MARGIN + row + 1));
    // Level 2 starts at MARGIN + 2 × row, so one pixel below that is inside c's box.
    assertSame(ec, clickAt(w, x, GraphPanel.MARGIN + 2 * row + 1), "c uses none");
    // One pixel past the right edge of the first column's box nothing is hit.
    assertNull(clickAt(w, x + GraphPanel.WIDTH + 1, GraphPanel.MARGIN + 1));

    // its own selections come back through the host and are left alone; an item without children
    // only opens when navigated to
    w.nodeSelected(eb);
    // A selection the windowlet made itself leaves the folder it shows at p.
    assertSame(p, w.parentItem);
    // eb has no children, so a double-click does not open it.
    w.handleDoubleClick(eb);
    assertSame(p, w.parentItem);
    w.navigated(new BrowserEvent(this, q));
    // q has no children, so nothing is shown and the press below selects nothing.
    assertEquals(0, w.getTreePanel().getModel().getChildCount(w.getTreePanel().getModel().getRoot()));
    assertNull(clickAt(w, x, GraphPanel.MARGIN + 1));
  }

  @Test
  void aCycleAddsNoLevel() {
    // d has no edges at all.
    Assembly ed = new Assembly(node("d"));
    a.connectTo(b);
    b.connectTo(a);
    // a and b use each other, and c uses a.
    c.connectTo(a);
    view.root.addChild(p);
    p.addChild(ea);
    p.addChild(eb);
    p.addChild(ec);
    p.addChild(ed);
    CompositionGraphWindowlet w = windowlet();
    w.navigated(new BrowserEvent(this, p));
    int row = GraphPanel.HEIGHT + GraphPanel.GAP_Y;
    // c, which uses the cycle, stands alone on the top level.
    assertSame(ec, clickAt(w, GraphPanel.MARGIN + 1, GraphPanel.MARGIN + 1), "c uses the cycle");
    // Row 2 in the first column is b, with a between it and c.
    assertSame(eb, clickAt(w, GraphPanel.MARGIN + 1, GraphPanel.MARGIN + 2 * row + 1),
        "b, met again in the cycle from a, stands below a");
    // The second column's left is MARGIN + WIDTH + GAP_X; d shares b's level.
    assertSame(ed, clickAt(w, GraphPanel.MARGIN + GraphPanel.WIDTH + GraphPanel.GAP_X + 1,
        GraphPanel.MARGIN + 2 * row + 1), "beside d, which uses nothing");
  }
}
