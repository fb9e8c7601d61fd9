/*
 * Tests that the layered layout with labeling switched on gives each edge label room clear of the
 * nodes and the other labels, and keeps the label on a segment of its own edge. label() attaches
 * one free-model label to each non-loop edge, and checkLabels() reads back every label box and
 * edge path and asserts on them. The tests reuse the dag() and cyclic() fixtures and the check()
 * helper from HierarchicLayouterTest. The second test sets source, target and side-of-edge
 * placement flags and checks the order and side on which the labels end up.
 */
package y.layout.hierarchic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Label;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.layout.EdgeLabelModel;
import app.layout.GraphMappings;
import app.layout.LabelFlags;
import app.layout.PortData;
import app.layout.PortLayoutSpec;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;

/** Edge labels in the layered layout get room between the layers, on their edges. */
class EdgeLabelLayerTest {

  /** Gives every edge but self-loops a label of the given size. */
  static void label(GraphMappings g, double w, double h) {
    // Self-loops are skipped here, and checkLabels skips them too, so it reads label index 0 only
    // on edges that were given a label.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      if (!ec.edge().isSelfLoop()) {
        PortData label = new PortData();
        label.setOwner(new EdgeLabelModel(EdgeLabelModel.MODE_FREE));
        // The label geometry is built from w and h alone, so every labelled edge in one call
        // carries a label of the same size.
        label.setGraph(new Label(0, h, w, h));
        // Each edge gets an array with exactly one spec, which is why checkLabels looks only at
        // index 0.
        g.setEdgeBends(ec.edge(), new PortLayoutSpec[] {label});
      }
    }
  }

  /** Checks that the labels overlap no node and no other label and that a segment of the edge crosses each. */
  static void checkLabels(GraphMappings g) {
    Edge[] edges = g.getEdgeArray();
    Node[] nodes = g.getNodeArray();
    for (int i = 0; i < edges.length; i++) {
      if (edges[i].isSelfLoop()) {
        continue;
      }
      Rectangle2 box = g.getEdgeLabels(edges[i])[0].getBox().getBounds();
      for (int k = 0; k < nodes.length; k++) {
        // This includes the edge's own end nodes, so a label may not touch the node it starts or
        // ends at.
        assertFalse(Rectangle2.intersects(box, g.getBounds(nodes[k])), "label of edge " + i + " on node " + k);
      }
      // Starting j at i + 1 checks each unordered pair of labelled edges once.
      for (int j = i + 1; j < edges.length; j++) {
        if (!edges[j].isSelfLoop()) {
          assertFalse(Rectangle2.intersects(box, g.getEdgeLabels(edges[j])[0].getBox().getBounds()), "labels " + i + " " + j);
        }
      }
      Config path = g.getPath(edges[i]);
      boolean crossed = false;
      // Each segment a-b is sampled at 21 evenly spaced points (t = 0..20), for example every 5
      // units along a vertical segment from y 0 to y 100, and a hit is any sample inside the label
      // box widened by 1e-6.
      for (int k = 0; k + 1 < path.size(); k++) {
        Point2 a = (Point2) path.get(k), b = (Point2) path.get(k + 1);
        for (int t = 0; t <= 20; t++) {
          double x = a.getX() + (b.getX() - a.getX()) * t / 20, y = a.getY() + (b.getY() - a.getY()) * t / 20;
          // The |= keeps crossed true once any sample of any segment has hit the box.
          crossed |= x >= box.getX() - 1e-6 && x <= box.getX() + box.getWidth() + 1e-6
              && y >= box.getY() - 1e-6 && y <= box.getY() + box.getHeight() + 1e-6;
        }
      }
      assertTrue(crossed, "label of edge " + i + " is off its edge");
    }
  }

  @Test
  void labelsGetTheirOwnLayers() {
    GraphMappings g = HierarchicLayouterTest.dag();
    label(g, 50, 16);
    // One layouter with labeling enabled is reused for both graphs below.
    HierarchicLayouter hl = new HierarchicLayouter();
    hl.setLabelingEnabled(true);
    hl.doLayout(g);
    // The layout must leave no added nodes or edges behind: the DAG fixture still has its ten
    // nodes and twelve edges.
    assertEquals(10, g.nodeCount());
    assertEquals(12, g.edgeCount());
    assertEquals(0, HierarchicLayouterTest.check(g));
    checkLabels(g);

    GraphMappings c = HierarchicLayouterTest.cyclic();
    label(c, 60, 20);
    hl.doLayout(c);
    assertEquals(5, c.nodeCount());
    // In the cyclic graph exactly one edge, the one closing the cycle, ends up drawn upward even
    // with labels present.
    assertEquals(1, HierarchicLayouterTest.check(c));
    checkLabels(c);
  }

  @Test
  void endLabelsStandAtTheirEnds() {
    // the long edge a-e points down, the cycle's closing edge c-a up: each gets a source and a target label
    GraphMappings c = HierarchicLayouterTest.cyclic();
    Node[] n = c.getNodeArray();
    // Node indices follow the creation order in cyclic(): 0 is a, 2 is c and 4 is e.
    Edge[] ends = {n[0].getEdgeTo(n[4]), n[2].getEdgeTo(n[0])};
    for (int i = 0; i < ends.length; i++) {
      PortLayoutSpec[] labels = new PortLayoutSpec[2];
      for (int k = 0; k < 2; k++) {
        PortData label = new PortData();
        label.setOwner(new EdgeLabelModel(EdgeLabelModel.MODE_FREE));
        label.setGraph(new Label(0, 12, 40, 12));
        // k = 0 makes the source label and k = 1 the target label, so index 0 and 1 are read back
        // in that order below.
        label.setOrientation(LabelFlags.fromPlacement(k == 0 ? LabelFlags.AT_SOURCE : LabelFlags.AT_TARGET));
        labels[k] = label;
      }
      c.setEdgeBends(ends[i], labels);
    }
    HierarchicLayouter hl = new HierarchicLayouter();
    hl.setLabelingEnabled(true);
    hl.doLayout(c);
    assertEquals(1, HierarchicLayouterTest.check(c));
    for (int i = 0; i < ends.length; i++) {
      double source = c.getEdgeLabels(ends[i])[0].getBox().getBounds().getY();
      double target = c.getEdgeLabels(ends[i])[1].getBox().getBounds().getY();
      double down = c.getCenterY(ends[i].target()) - c.getCenterY(ends[i].source());
      // The product is positive when the target label lies further along the edge's vertical
      // direction than the source label: with source label at y 100, target label at y 300 and a
      // downward edge (down 150), 200 * 150 > 0, and for the upward edge c-a both factors turn
      // negative.
      assertTrue((target - source) * down > 0, "labels of edge " + i + " at " + source + " and " + target);
    }

    // a label left of its downward edge stands east of it, in the room its layer keeps for it
    GraphMappings s = new GraphMappings();
    Edge side = s.createEdge(HierarchicLayouterTest.node(s, 30), HierarchicLayouterTest.node(s, 30));
    PortData label = new PortData();
    // This label uses the angled model, unlike the free model used everywhere else in this class.
    label.setOwner(new EdgeLabelModel(EdgeLabelModel.MODE_ANGLED));
    label.setGraph(new Label(0, 16, 50, 16));
    label.setOrientation(LabelFlags.fromPlacement(LabelFlags.AT_CENTER));
    label.getOrientation().setSideOfEdge(LabelFlags.LEFT_OF_EDGE);
    s.setEdgeBends(side, new PortLayoutSpec[] {label});
    hl.doLayout(s);
    Rectangle2 box = s.getEdgeLabels(side)[0].getBox().getBounds();
    Config path = s.getPath(side);
    // The middle point of the path stands for the edge's x beside the label.
    double x = ((Point2) path.get(path.size() / 2)).getX();
    // The edge's x must lie at or left of the label box's left side, so the whole box stands east
    // of the edge.
    assertTrue(x <= box.getX(), "edge at " + x + ", label " + box);
  }
}
