package layout.grouping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Rectangle2;
import app.layout.GraphMappings;
import app.layout.RowLayouter;
import y.graph.Node;
import y.graph.NodeMap;

class GroupingTest {

  /** A group g with the children c1 and c2 and a top-level node t; t - c1 and c1 - c2. */
  static GraphMappings groupedGraph(Node[] nodes) {
    GraphMappings graph = new GraphMappings();
    Node g = graph.createNode(), c1 = graph.createNode(), c2 = graph.createNode(), t = graph.createNode();
    nodes[0] = g;
    nodes[1] = c1;
    nodes[2] = c2;
    nodes[3] = t;
    for (int i = 1; i < 4; i++) {
      graph.setSize(nodes[i], 30, 20);
    }
    graph.createEdge(t, c1);
    graph.createEdge(c1, c2);
    NodeMap groups = graph.createNodeMap(), ids = graph.createNodeMap(), parents = graph.createNodeMap();
    groups.setBool(g, true);
    for (int i = 0; i < 4; i++) {
      ids.set(nodes[i], "n" + i);
    }
    parents.set(c1, "n0");
    parents.set(c2, "n0");
    graph.addDataProvider(GroupingKeys.groupKey, groups);
    graph.addDataProvider(GroupingKeys.nodeIdKey, ids);
    graph.addDataProvider(GroupingKeys.parentNodeIdKey, parents);
    return graph;
  }

  private static boolean encloses(Rectangle2 outer, Rectangle2 inner) {
    return outer.getX() <= inner.getX() && outer.getY() <= inner.getY()
        && outer.getX() + outer.getWidth() >= inner.getX() + inner.getWidth()
        && outer.getY() + outer.getHeight() >= inner.getY() + inner.getHeight();
  }

  @Test
  void hierarchyAndGroupBoundsAroundTheirChildren() {
    Node[] n = new Node[4];
    GraphMappings graph = groupedGraph(n);

    ContainmentMap map = new ContainmentMap(graph);
    assertTrue(ContainmentMap.isGrouped(graph));
    assertEquals(n[0], map.getParent(n[1]));
    assertEquals(map.getRoot(), map.getParent(n[3]));
    assertEquals(2, map.getChildren(n[0]).size());
    assertEquals(4, map.getDescendants(map.getRoot()).size());
    assertEquals(n[3], map.getEdgesGoingIn(n[0]).firstEdge().source());
    assertEquals(n[1], map.getRepresentative(n[1], n[0]));
    assertEquals(n[0], map.getRepresentative(n[2], null));

    // each group is laid out with its own children, then sized around them
    RowLayouter core = new RowLayouter();
    new RecursiveGroupLayouter(core).doLayout(graph);
    assertTrue(core.runs >= 2);
    assertEquals(4, graph.nodeCount());
    assertEquals(2, graph.edgeCount());
    assertTrue(encloses(graph.getBounds(n[0]), graph.getBounds(n[1])));
    assertTrue(encloses(graph.getBounds(n[0]), graph.getBounds(n[2])));
    assertTrue(!encloses(graph.getBounds(n[0]), graph.getBounds(n[3])));
  }
  @Test
  void hiddenGroupsParentEdgesAndGroupPlacement() {
    // group hiding: the core sees the graph without the group node, then the groups are laid out
    Node[] n = new Node[4];
    GraphMappings graph = groupedGraph(n);
    RowLayouter core = new RowLayouter();
    new GroupingLayouter(core).doLayout(graph);
    assertEquals(3, core.nodesSeen);
    assertEquals(4, graph.nodeCount());
    assertTrue(encloses(graph.getBounds(n[0]), graph.getBounds(n[1])));

    // parent edges: the core sees one extra edge per child, which are gone afterwards
    graph = groupedGraph(n);
    core = new RowLayouter();
    GroupingStage stage = new GroupingStage();
    stage.addChild(core);
    stage.doLayout(graph);
    assertEquals(4, core.edgesSeen);
    assertEquals(2, graph.edgeCount());

    // group placement on a grid: a group without outside edges is laid out on its own, placed in
    // its group node, and every node center ends on a multiple of the grid size
    graph = groupedGraph(n);
    graph.removeEdge(graph.firstEdge());
    GroupPlacer placer = new GroupPlacer(new RowLayouter());
    placer.setGridSize(25);
    placer.doLayout(graph);
    for (int i = 1; i < 4; i++) {
      assertEquals(0, graph.getCenterX(n[i]) % 25, 1e-9);
      assertEquals(0, graph.getCenterY(n[i]) % 25, 1e-9);
    }
    assertTrue(encloses(graph.getBounds(n[0]), graph.getBounds(n[1])));
    assertTrue(encloses(graph.getBounds(n[0]), graph.getBounds(n[2])));
    assertTrue(!encloses(graph.getBounds(n[0]), graph.getBounds(n[3])));
  }
}
