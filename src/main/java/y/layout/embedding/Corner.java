package y.layout.embedding;

import graph.cursor.Bend;
import graph.cursor.EmbeddedGraph;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.Node;

/**
 * Inserts an edge into a planar embedding along a path of crossings: each crossed edge is split by
 * a new crossing node, and the edge becomes a chain of segments from its source through the
 * crossing nodes to its target, each segment laid into the face it runs through. Every new edge
 * gets its reverse, so the embedding stays plane.
 */
public class Corner {
  private final EmbeddedGraph graph;

  public Corner(EmbeddedGraph graph) {
    this.graph = graph;
  }

  /**
   * Connects the source of the edge to its target across the given edges, in path order. The
   * edges at the ends name the faces where the path leaves the source and enters the target. The
   * edge, if still in the graph, is replaced by the chain, and its reverse goes with it.
   *
   * @return the segments from the source to the target
   */
  public EdgeList connect(EdgeList crossings, Edge sourceFaceEdge, Edge targetFaceEdge, Edge edge) {
    Graph g = graph.getGraph();
    Node source = edge.source();
    Node target = edge.target();
    if (g.contains(edge)) {
      Edge reverse = graph.getReverse(edge);
      g.removeEdge(edge);
      if (reverse != null && g.contains(reverse)) {
        g.removeEdge(reverse);
      }
      update();
    }
    EdgeList segments = new EdgeList();
    Node current = source;
    Edge hint = sourceFaceEdge;
    for (EdgeCursor ec = crossings.edges(); ec.ok(); ec.next()) {
      Edge crossed = ec.edge();
      Bend face = faceAt(current, hint, crossed, graph.getReverse(crossed));
      Edge inFace = graph.getFace(crossed) == face ? crossed : graph.getReverse(crossed);
      Edge other = graph.getReverse(inFace);
      Edge leave = leavingEdge(face, current, hint);
      Node crossing = split(inFace);
      update();
      face = graph.getFace(leave);
      // after the split the face runs on from the crossing node along the second half of inFace
      segments.add(insert(face, leave, current, crossing, graph.getNextEdge(inFace)));
      current = crossing;
      hint = other;
    }
    Bend face = faceAt(current, hint, targetFaceEdge, null);
    segments.add(insert(face, leavingEdge(face, current, hint), current, target, leavingEdge(face, target, targetFaceEdge)));
    return segments;
  }

  /**
   * Splits the edge p->q and its reverse at a new node d: the edge becomes p->d, its reverse q->d,
   * and d gets the edges d->q and d->p as their new reverses.
   */
  private Node split(Edge e) {
    Graph g = graph.getGraph();
    Edge r = graph.getReverse(e);
    Node p = e.source();
    Node q = e.target();
    Node d = g.createNode();
    moveTarget(e, d);
    Edge toQ = g.createEdge(d, q);
    Edge toP = g.createEdge(d, p);
    graph.setReverse(e, toP);
    if (r != null) {
      moveTarget(r, d);
      graph.setReverse(r, toQ);
    } else {
      graph.setReverse(toQ, g.createEdge(q, d));
    }
    return d;
  }

  /** Gives the edge a new target, keeping its place among the out-edges of its source. */
  private void moveTarget(Edge e, Node w) {
    Graph g = graph.getGraph();
    if (e.nextOutEdge() != null) {
      g.changeEdge(e, e.nextOutEdge(), w, Graph.BEFORE, Graph.AFTER);
    } else {
      g.changeEdge(e, e.prevOutEdge(), w, Graph.AFTER, Graph.AFTER);
    }
  }

  /** Creates the segment from v to w and lays it into the face before a at v and b at w. */
  private Edge insert(Bend face, Edge a, Node v, Node w, Edge b) {
    Edge segment = graph.getGraph().createEdge(v, w);
    graph.splitFace(face, segment, a, b);
    return segment;
  }

  /**
   * The face at v that holds one of the given edges, preferring the face of the hint edge; null
   * candidates are skipped.
   */
  private Bend faceAt(Node v, Edge hint, Edge e1, Edge e2) {
    Bend hinted = hint != null && graph.getGraph().contains(hint) ? graph.getFace(hint) : null;
    Edge[] candidates = {e1, e2};
    Bend found = null;
    for (int i = 0; i < candidates.length; i++) {
      Edge e = candidates[i];
      if (e == null || !graph.getGraph().contains(e)) {
        continue;
      }
      Bend face = graph.getFace(e);
      if (face == hinted) {
        return face;
      }
      if (found == null && leavingEdge(face, v, null) != null) {
        found = face;
      }
    }
    return found != null ? found : hinted;
  }

  /** An edge of the face that leaves v: the one after the hint edge if that fits, else the first. */
  private Edge leavingEdge(Bend face, Node v, Edge hint) {
    if (hint != null && graph.getGraph().contains(hint)) {
      if (hint.source() == v && graph.getFace(hint) == face) {
        return hint;
      }
      Edge next = graph.getNextEdge(hint);
      if (hint.target() == v && next != null && graph.getFace(next) == face) {
        return next;
      }
    }
    for (EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
      if (ec.edge().source() == v) {
        return ec.edge();
      }
    }
    return null;
  }

  /** Recomputes the faces and keeps the outer face. */
  private void update() {
    Bend outer = graph.getOuterFace();
    Edge onOuter = null;
    if (outer != null) {
      for (EdgeCursor ec = outer.edges(); ec.ok() && onOuter == null; ec.next()) {
        if (graph.getGraph().contains(ec.edge())) {
          onOuter = ec.edge();
        }
      }
    }
    graph.update();
    if (onOuter != null) {
      graph.setOuterFace(graph.getFace(onOuter));
    }
  }
}
