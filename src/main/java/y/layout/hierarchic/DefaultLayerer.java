package y.layout.hierarchic;

import java.util.ArrayList;

import app.layout.LayoutGraph;
import layout.hierarchic.EdgeCounter;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Node;
import y.graph.NodeMap;

/**
 * The default layerer: it turns around the edges that close a cycle in a depth first search,
 * started at the nodes without incoming edges, and then puts every node one layer below the
 * lowest source of its incoming edges (longest path layering).
 */
public class DefaultLayerer implements EdgeCounter {

  /**
   * Reverses the cycle-closing edges in the graph and adds them to <code>reversedEdges</code>,
   * writes the layer of each node into <code>layerAssignment</code> and returns the number of
   * layers. Self-loops stay as they are and get no layer of their own.
   */
  public int assignLayers(LayoutGraph graph, NodeMap layerAssignment, EdgeList reversedEdges) {
    Node[] nodes = graph.getNodeArray();
    int[] state = new int[graph.nodeCount()]; // 0 new, 1 on the stack, 2 done
    EdgeList closing = new EdgeList();
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < nodes.length; i++) {
        // sources first, then whatever only a cycle reaches
        if (state[nodes[i].index()] == 0 && (pass == 1 || nodes[i].inDegree() == 0)) {
          search(nodes[i], state, closing);
        }
      }
    }
    for (EdgeCursor ec = closing.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
      reversedEdges.add(ec.edge());
    }

    int[] pending = new int[graph.nodeCount()];
    int[] layer = new int[graph.nodeCount()];
    ArrayList queue = new ArrayList();
    for (int i = 0; i < nodes.length; i++) {
      for (EdgeCursor ec = nodes[i].inEdges(); ec.ok(); ec.next()) {
        if (!ec.edge().isSelfLoop()) {
          pending[nodes[i].index()]++;
        }
      }
      if (pending[nodes[i].index()] == 0) {
        queue.add(nodes[i]);
      }
    }
    int layerCount = nodes.length > 0 ? 1 : 0;
    for (int q = 0; q < queue.size(); q++) {
      Node v = (Node) queue.get(q);
      layerAssignment.setInt(v, layer[v.index()]);
      layerCount = Math.max(layerCount, layer[v.index()] + 1);
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Node w = ec.edge().target();
        if (w == v) {
          continue;
        }
        layer[w.index()] = Math.max(layer[w.index()], layer[v.index()] + 1);
        if (--pending[w.index()] == 0) {
          queue.add(w);
        }
      }
    }
    return layerCount;
  }

  /** Depth first search without recursion; an edge to a node on the stack closes a cycle. */
  private static void search(Node start, int[] state, EdgeList closing) {
    ArrayList stack = new ArrayList();
    ArrayList cursors = new ArrayList();
    stack.add(start);
    cursors.add(start.outEdges());
    state[start.index()] = 1;
    while (!stack.isEmpty()) {
      EdgeCursor ec = (EdgeCursor) cursors.get(cursors.size() - 1);
      if (!ec.ok()) {
        state[((Node) stack.remove(stack.size() - 1)).index()] = 2;
        cursors.remove(cursors.size() - 1);
        continue;
      }
      Edge e = ec.edge();
      ec.next();
      Node w = e.target();
      if (state[w.index()] == 1) {
        if (!e.isSelfLoop()) {
          closing.add(e);
        }
      } else if (state[w.index()] == 0) {
        state[w.index()] = 1;
        stack.add(w);
        cursors.add(w.outEdges());
      }
    }
  }
}
