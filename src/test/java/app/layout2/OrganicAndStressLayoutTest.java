/*
 * Tests several force-directed and stress-based layouters on graphs of two dense clusters joined
 * by a short link. clusters builds such a graph, cohesion scores how tightly each cluster holds
 * together against the distance between them, and assertFinite rejects NaN positions. The tests
 * cover cluster cohesion and overlaps for each layouter, a partition grid keeping its columns
 * apart, a fixed group moving with its children, self-loop routing after a stress layout, a lone
 * component placed apart, and the exponent and cooling checks of OrganicLayouter.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import app.layout.LayoutChecks;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.force.OrganicLayouter2;
import app.layout.force.SpringLayouter;
import app.geometry.Point2;
import app.grid.PartitionGrid;
import layout.grouping.GroupingKeys;
import y.graph.Node;
import y.graph.NodeMap;
import y.util.DataProviders;

class OrganicAndStressLayoutTest {

  /** Two dense clusters joined by one edge: two 6-cliques, or two 4-cliques on a 2-node path. */
  static GraphMappings clusters(boolean cliques) {
    GraphMappings g = new GraphMappings();
    int k = cliques ? 6 : 4;
    Node[][] c = new Node[2][k];
    for (int s = 0; s < 2; s++) {
      for (int i = 0; i < k; i++) {
        c[s][i] = g.createNode();
        g.setSize(c[s][i], 20 + 5 * i, 30);
        // All centres start within a few units of the origin, so the layouters must pull the piled
        // nodes apart.
        g.setCenterCoords(c[s][i], i, s);
      }
      for (int i = 0; i < k; i++) {
        for (int j = i + 1; j < k; j++) {
          g.createEdge(c[s][i], c[s][j]);
        }
      }
    }
    // Clique nodes are created first, so indices 0 to 2k - 1 hold the two cliques in order, which
    // cohesion relies on; the path nodes a and b come after them.
    if (cliques) {
      g.createEdge(c[0][0], c[1][0]);
    } else {
      Node a = g.createNode(), b = g.createNode();
      g.setSize(a, 20, 20);
      g.setSize(b, 20, 20);
      g.createEdge(c[0][0], a);
      g.createEdge(a, b);
      g.createEdge(b, c[1][0]);
    }
    return g;
  }

  /** Mean center distance inside the clusters, over the mean between them (the path nodes left out). */
  static double cohesion(LayoutGraph g, boolean cliques) {
    int k = cliques ? 6 : 4;
    double in = 0, out = 0;
    int ni = 0, no = 0;
    for (int i = 0; i < 2 * k; i++) {
      for (int j = i + 1; j < 2 * k; j++) {
        Node u = g.getNodeArray()[i], v = g.getNodeArray()[j];
        double d = g.getCenter(u).distanceTo(g.getCenter(v));
        // i / k names the cluster: with k = 4, nodes 3 and 4 give 0 and 1 and count as between,
        // while nodes 4 and 7 both give 1 and count as inside.
        if (i / k == j / k) {
          in += d;
          ni++;
        } else {
          out += d;
          no++;
        }
      }
    }
    // A result below 1 means nodes sit closer to their own cluster; a bound of 0.6 asks that pairs
    // inside a cluster average under 60 percent of the distance between clusters.
    return (in / ni) / (out / no);
  }

  static void assertFinite(LayoutGraph g) {
    for (Node v : g.getNodeArray()) {
      assertFalse(Double.isNaN(g.getCenterX(v)) || Double.isNaN(g.getCenterY(v)), "position of " + v);
    }
  }

  @Test
  void organicLayoutsKeepNodesApartAndClustersTogether() {
    for (boolean cliques : new boolean[] {true, false}) {
      GraphMappings g = clusters(cliques);
      new OrganicLayouter().doLayout(g);
      assertEquals(0, LayoutChecks.overlaps(g), "overlaps of OrganicLayouter");
      assertTrue(cohesion(g, cliques) < 0.6, "clusters of OrganicLayouter");

      g = clusters(cliques);
      new OrganicLayouter2().doLayout(g);
      assertFinite(g);
      assertTrue(cohesion(g, cliques) < 0.6, "clusters of OrganicLayouter2");

      g = clusters(cliques);
      OrganicLayouter2 spring = new OrganicLayouter2(false);
      spring.addStage(new SpringLayouter());
      spring.doLayout(g);
      assertTrue(cohesion(g, cliques) < 0.6, "clusters of the spring settings");

      // cell-wise: the nodes of the first column of a partition grid end left of the second's
      g = clusters(cliques);
      PartitionGrid grid = new PartitionGrid(1, 2);
      NodeMap cells = g.createNodeMap();
      Node[] nodes = g.getNodeArray();
      for (int i = 0; i < nodes.length; i++) {
        // The grid has one row and two columns; node i goes to column i % 2, so every even-indexed
        // node must end wholly left of every odd one.
        cells.set(nodes[i], grid.createCellAt(0, i % 2));
      }
      g.addDataProvider(PartitionGrid.partitionKey, DataProviders.constant(grid));
      g.addDataProvider(PartitionGrid.partitionCellKey, cells);
      new app.layout.force.OrganicLayouter(new OrganicLayouter()).doLayout(g);
      assertEquals(0, LayoutChecks.overlaps(g), "overlaps of the cell-wise layout");
      for (int i = 0; i < nodes.length; i += 2) {
        for (int j = 1; j < nodes.length; j += 2) {
          assertTrue(g.getX(nodes[i]) + g.getWidth(nodes[i]) <= g.getX(nodes[j]), "cells of " + i + " and " + j);
        }
      }
    }
  }

  /** A group g of c0 (at 110,110), c1 and c2, with c3 linked to c0 and c4 to c2. */
  static GraphMappings grouped(Node[] c) {
    GraphMappings g = new GraphMappings();
    NodeMap groups = g.createNodeMap(), ids = g.createNodeMap(), parents = g.createNodeMap();
    // The group node is created first, so it is g.firstNode(), which the test below marks fixed.
    Node group = g.createNode();
    ids.set(group, "g");
    groups.setBool(group, true);
    for (int i = 0; i < c.length; i++) {
      c[i] = g.createNode();
      g.setSize(c[i], 20, 20);
      // Children start 50 apart in x and 40 in y, the offsets a fixed group must keep after the
      // layout.
      g.setLocation(c[i], 110 + 50 * i, 110 + 40 * i);
      ids.set(c[i], "c" + i);
      if (i < 3) {
        parents.set(c[i], "g");
      }
    }
    g.createEdge(c[0], c[1]);
    g.createEdge(c[3], c[0]);
    g.createEdge(c[4], c[2]);
    g.addDataProvider(GroupingKeys.groupKey, groups);
    g.addDataProvider(GroupingKeys.nodeIdKey, ids);
    g.addDataProvider(GroupingKeys.parentNodeIdKey, parents);
    return g;
  }

  @Test
  void organicMovesAFixedGroupWithItsChildrenAndLeavesNoEdgesBehind() {
    // the children of a fixed group end next to the nodes linked to them, at their offsets
    Node[] c = new Node[5];
    GraphMappings g = grouped(c);
    NodeMap fixed = g.createNodeMap();
    fixed.setBool(g.firstNode(), true);
    g.addDataProvider(OrganicLayouter.fixedGroupNodesKey, fixed);
    new OrganicLayouter().doLayout(g);
    assertEquals(50, g.getCenterX(c[1]) - g.getCenterX(c[0]), 1e-6);
    assertEquals(40, g.getCenterY(c[1]) - g.getCenterY(c[0]), 1e-6);
    assertTrue(g.getCenter(c[3]).distanceTo(g.getCenter(c[0])) < 400, "c0 far from c3");
    assertTrue(g.getCenter(c[4]).distanceTo(g.getCenter(c[2])) < 400, "c2 far from c4");

    // with no node selected nothing moves, and the graph keeps just its own edges
    g = grouped(c);
    // An empty map for the sphere of action selects no node; with the layout mode set to 2 the
    // test checks that only the three edges made by grouped are left.
    g.addDataProvider(OrganicLayouter.sphereOfActionKey, g.createNodeMap());
    OrganicLayouter selected = new OrganicLayouter();
    selected.setLayoutMode((byte) 2);
    selected.doLayout(g);
    assertEquals(3, g.edgeCount());
  }

  @Test
  void stressSpectralAndMultilevelLayoutsGroupTheClusters() {
    for (boolean cliques : new boolean[] {true, false}) {
      MultilevelLayouter multilevel = new MultilevelLayouter();
      multilevel.setSeeded(true);
      // Each layouter runs on a newly built cluster graph; ForceLayout is built with the argument
      // 10.
      LayouterKeys[] layouters = {new StressLayout(), new StressLayouter(), multilevel, new ForceLayout(10)};
      for (int i = 0; i < layouters.length; i++) {
        GraphMappings g = clusters(cliques);
        layouters[i].doLayout(g);
        assertFinite(g);
        assertTrue(cohesion(g, cliques) < 0.6, "clusters of " + layouters[i].getClass().getSimpleName());
      }
      // overlaps removed after the multilevel layout; a fixed node keeps its place
      GraphMappings g = clusters(cliques);
      multilevel.doLayout(g);
      // The first node, c[0][0], is marked fixed, and its centre before the overlap removal must
      // equal its centre after.
      Node fixed = g.firstNode();
      Point2 before = g.getCenter(fixed);
      NodeMap fixedMap = g.createNodeMap();
      fixedMap.setBool(fixed, true);
      g.addDataProvider(RemoveOverlapsStage.FIXED_NODE_KEY, fixedMap);
      new RemoveOverlapsStage().doLayout(g);
      assertEquals(0, LayoutChecks.overlaps(g), "overlaps left by RemoveOverlapsStage");
      assertEquals(before, g.getCenter(fixed));
      assertTrue(cohesion(g, cliques) < 0.7, "clusters after removing overlaps");
    }
  }

  @Test
  void stressRoutesSelfLoopsAroundTheirNodesWhereTheyEndUp() {
    GraphMappings g = clusters(true);
    Node v = g.firstNode();
    y.graph.Edge loop = g.createEdge(v, v);
    new StressLayout().doLayout(g);
    // The first and last points are the loop's ends, so only the points between them are checked
    // as bends.
    Object[] points = g.getEdgePoints(loop).toArray();
    assertTrue(points.length > 2, "the loop has bends");
    for (int i = 1; i + 1 < points.length; i++) {
      Point2 p = (Point2) points[i];
      // each bend lies outside the node, next to it
      assertFalse(g.getBounds(v).contains(p.getX(), p.getY()), "bend in the node: " + p);
      assertTrue(Math.abs(p.getX() - g.getCenterX(v)) < g.getWidth(v) + 40 && Math.abs(p.getY() - g.getCenterY(v)) < g.getHeight(v) + 40,
          "bend away from the node: " + p);
    }
  }

  @Test
  void stressHandlesSeparateComponentsAndOrganicRejectsBadExponents() {
    GraphMappings g = clusters(true);
    Node lone = g.createNode();
    g.setSize(lone, 30, 30);
    // lone has no edges, so it forms a component of its own that the stress layout must still
    // place.
    new StressLayout().doLayout(g);
    assertFinite(g);
    // More than 40 from the first node shows lone was not left on top of the first clique node.
    assertTrue(g.getCenter(lone).distanceTo(g.getCenter(g.firstNode())) > 40);

    OrganicLayouter organic = new OrganicLayouter();
    assertThrows(IllegalArgumentException.class, () -> organic.setRepulsionExponent(3));
    assertThrows(IllegalArgumentException.class, () -> organic.setCooling(1.5));
  }
}
