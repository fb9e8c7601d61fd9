/*
 * Copies nodes and edges into a target graph, where new graphs are created as GraphMappings. The
 * copier calls copyNode for each node and copyEdge for each edge, with the copied end nodes. When
 * both the source and the target graph are layout graphs, each node's box and each edge's bend
 * points and port offsets carry over to the copy.
 */
package app.layout;

import java.util.Map;

import app.cursor.GraphCopier;
import app.geometry.Point2;
import y.graph.Edge;
import y.graph.Graph;
import y.graph.Node;

/**
 * Copy factories for layout graphs.
 */
public final class GraphCopyFactories {

  private GraphCopyFactories() {
  }

  /**
   * Copies nodes and edges and, between layout graphs, the node boxes, the port offsets and the
   * bend points. New graphs are {@link GraphMappings}.
   */
  public static class DefaultCopyFactory implements GraphCopier.CopyFactory {

    public void copyStructure(Graph g, Graph target) {
    }

    public void copyWithMaps(Graph g, Graph target, Map nodeMap, Map edgeMap) {
    }

    public Node copyNode(Graph target, Node v) {
      Node copy = target.createNode();
      if (target instanceof LayoutGraph && v.getGraph() instanceof LayoutGraph) {
        MutableBounds from = ((LayoutGraph) v.getGraph()).getNodeLayout(v);
        MutableBounds to = ((LayoutGraph) target).getNodeLayout(copy);
        // Copies width and height and then the upper left x and y, so the copy covers the same box
        // as the original.
        to.setSize(from.getWidth(), from.getHeight());
        to.setLocation(from.getX(), from.getY());
      }
      return copy;
    }

    public Edge copyEdge(Graph target, Node source, Node target1, Edge edge) {
      Edge copy = target.createEdge(source, target1);
      if (target instanceof LayoutGraph && edge.getGraph() instanceof LayoutGraph) {
        LayoutPath from = ((LayoutGraph) edge.getGraph()).getLabelLayout(edge);
        LayoutPath to = ((LayoutGraph) target).getLabelLayout(copy);
        // setPosition appends, so the bends the new path may already hold are cleared first;
        // otherwise the copied bends would follow them.
        to.reset();
        for (int i = 0; i < from.getPointCount(); i++) {
          Point2 p = from.getPoint(i);
          to.setPosition(p.getX(), p.getY());
        }
        // On a DefaultLayoutPath these two calls set the source and target port offsets, which are
        // relative to the end node centers and are copied unchanged.
        to.addPoint(from.getFirstPoint());
        to.removePoint(from.getLastPoint());
      }
      return copy;
    }

    public Graph createGraph() {
      return new GraphMappings();
    }
  }
}
