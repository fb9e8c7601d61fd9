/*
 * Tests MultiPageLayouter, which lays a graph out over pages of limited size and returns a
 * LayoutRegistry whose nodeInfo maps each page node either to an input node or, as a connector, to
 * the target of a cut edge. The chain helper builds the input and registers the four id maps the
 * layouter needs. The tests check page bounds, that every input node is placed exactly once, that
 * every cut edge yields two connectors, that a missing id map is rejected, and that two parallel
 * edges get separate paths on their page.
 */
package y.c.multipage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

import app.geometry.NodeSize;
import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import layout.circular.BaseLayouter;
import layout.orthogonal.OrthogonalLayouter;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

class MultiPageLayouterTest {

  /** A chain of n nodes with a chord from every third node five steps ahead, and the id maps. */
  static GraphMappings chain(int n) {
    GraphMappings g = new GraphMappings();
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    for (int i = 0; i + 1 < n; i++) g.createEdge(v[i], v[i + 1]);
    // For n = 20 this adds the chords 0-5, 3-8, 6-11, 9-14 and 12-17; for n = 6 only 0-5.
    for (int i = 0; i + 5 < n; i += 3) g.createEdge(v[i], v[i + 5]);
    NodeMap ids = g.createNodeMap();
    EdgeSet edgeIds = g.createEdgeMap();
    // Each node and edge is its own id, so getOwner on a page element returns the input element
    // itself, which the casts and identity comparisons below rely on.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) ids.set(nc.node(), nc.node());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) edgeIds.set(ec.edge(), ec.edge());
    g.addDataProvider(MultiPageLayouter.nodeIdKey, ids);
    g.addDataProvider(MultiPageLayouter.edgeIdKey, edgeIds);
    // The label id keys reuse the node and edge maps.
    g.addDataProvider(MultiPageLayouter.nodeLabelIdKey, ids);
    g.addDataProvider(MultiPageLayouter.edgeLabelIdKey, edgeIds);
    return g;
  }

  @Test
  void splitsAGraphIntoPagesWithConnectorsAtTheCutEdges() {
    GraphMappings g = chain(20);
    MultiPageLayouter layouter = new MultiPageLayouter(new BaseLayouter());
    layouter.setPageSize(new NodeSize(400, 400));
    LayoutRegistry result = layouter.calcLayout(g);

    assertTrue(result.size() > 1);
    HashSet placed = new HashSet();
    int connectors = 0;
    for (int i = 0; i < result.size(); i++) {
      LayoutGraph page = result.get(i);
      assertTrue(page.getBounds().width <= 400 && page.getBounds().height <= 400, "page " + i + " " + page.getBounds());
      for (NodeCursor nc = page.nodes(); nc.ok(); nc.next()) {
        NodeInfo info = result.nodeInfo(nc.node());
        if (info.getType() == NodeInfo.NODE) {
          // HashSet.add returns false on a repeat, so an input node placed on two pages fails
          // here.
          assertTrue(placed.add(info.getOwner()), "placed twice: " + info.getOwner());
        } else {
          // a connector hangs at one node and stands for the input edge to its target
          assertEquals(NodeInfo.DUMMY, info.getType());
          assertEquals(1, nc.node().degree());
          // The connector's only neighbour is a page copy; through nodeInfo it leads to an input
          // node, which must have an edge to the node the connector stands for.
          Node inner = (Node) result.nodeInfo(nc.node().neighbors().node()).getOwner();
          assertNotNull(inner.getEdge(info.getTargetNode()));
          connectors++;
        }
      }
    }
    assertEquals(g.nodeCount(), placed.size());
    int cut = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // Counts input edges whose ends lie on different pages; pageOf returns -1 for a node found
      // on no page.
      if (pageOf(result, ec.edge().source()) != pageOf(result, ec.edge().target())) cut++;
    }
    assertTrue(cut > 0);
    // One connector at each end of every cut edge.
    assertEquals(2 * cut, connectors);
  }

  @Test
  void smallGraphsStayOnOnePageAndTheIdMapsAreRequired() {
    MultiPageLayouter layouter = new MultiPageLayouter(new BaseLayouter());
    // Six nodes with five chain edges and one chord, and no page size set: all six land on one
    // page.
    LayoutRegistry result = layouter.calcLayout(chain(6));
    assertEquals(1, result.size());
    assertEquals(6, result.get(0).nodeCount());

    GraphMappings g = chain(6);
    // Dropping just one of the four id maps makes canLayout report false and calcLayout throw.
    g.removeDataProvider(MultiPageLayouter.edgeIdKey);
    assertFalse(layouter.canLayout(g));
    assertThrows(IllegalArgumentException.class, () -> layouter.calcLayout(g));
  }

  @Test
  void parallelEdgesKeepTheirOwnPathsOnThePage() {
    GraphMappings g = chain(6);
    Edge first = g.firstEdge();
    // The twin parallels the first edge and is entered in the edge id map so that it has an id
    // like every other edge.
    Edge twin = g.createEdge(first.source(), first.target());
    ((EdgeSet) g.getDataProvider(MultiPageLayouter.edgeIdKey)).set(twin, twin);
    MultiPageLayouter layouter = new MultiPageLayouter(new OrthogonalLayouter());
    // in debug mode the core layouter runs on a copy of each part, through the inner layouter
    layouter.setDebugMode(true);
    LayoutRegistry result = layouter.calcLayout(g);
    assertEquals(1, result.size());
    LayoutGraph page = result.get(0);
    HashSet paths = new HashSet();
    for (EdgeCursor ec = page.edges(); ec.ok(); ec.next()) {
      if (result.nodeInfo(ec.edge().source()).getOwner() == first.source()
          && result.nodeInfo(ec.edge().target()).getOwner() == first.target()) {
        // Paths are compared as strings; two distinct strings mean the parallel edges were not
        // drawn on top of each other.
        paths.add(page.getEdgePath(ec.edge()).toString());
      }
    }
    assertEquals(2, paths.size(), paths.toString());
  }

  /**
   * Searches the pages in order and returns the index of the first one holding a copy of the node.
   */
  private static int pageOf(LayoutRegistry result, Node original) {
    for (int i = 0; i < result.size(); i++) {
      for (NodeCursor nc = result.get(i).nodes(); nc.ok(); nc.next()) {
        if (result.nodeInfo(nc.node()).getOwner() == original) return i;
      }
    }
    return -1;
  }
}
