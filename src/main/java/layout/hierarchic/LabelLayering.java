package layout.hierarchic;

import app.geometry.Label;
import app.geometry.Rectangle2;
import app.layout.LabelBox;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * The layering of a drawing whose edge labels get room of their own. Each edge between layers
 * runs downward through a dummy node in every layer it passes, and below a layer whose edges have
 * labels the {@link EdgeGroupLayouter} adds a layer of dummy nodes as large as the labels they
 * carry. As a layerer it gives the layered layouter these layers; {@link #finish()} then puts the
 * labels into the dummy nodes' boxes, takes the dummy nodes out and gives each edge its path
 * through them.
 */
public class LabelLayering implements EdgeCounter {

  private final LayoutGraph graph;
  private final EdgeGroupLayouter labelLayouter;
  private final NodeList[] layers;
  private final NodeMap layerIds;
  private final NodeMap realEdges;
  private final EdgeSet reversed;
  private final Edge[] edges;
  private final EdgeList sameLayer = new EdgeList();

  /** Whether some edge of the graph has a label under {@link LayoutKeys#edgeLabelLayoutKey}. */
  public static boolean hasEdgeLabels(LayoutGraph graph) {
    DataMap labels = graph.getDataProvider(LayoutKeys.edgeLabelLayoutKey);
    for (EdgeCursor ec = graph.edges(); labels != null && ec.ok(); ec.next()) {
      Object[] boxes = (Object[]) labels.get(ec.edge());
      if (boxes != null && boxes.length > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Layers the graph with the given layerer (the edges it turns are turned back), turns the edges
   * that point upward, splits the long edges and adds the label layers. The edges within a layer
   * stay as they are.
   */
  public LabelLayering(LayoutGraph graph, EdgeCounter layerer) {
    this.graph = graph;
    NodeMap layerOf = graph.createNodeMap();
    EdgeList turned = new EdgeList();
    int count = layerer.assignLayers(graph, layerOf, turned);
    for (EdgeCursor ec = turned.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
    }
    NodeList[] lists = new NodeList[count];
    for (int i = 0; i < count; i++) {
      lists[i] = new NodeList();
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      lists[layerOf.getInt(nc.node())].add(nc.node());
    }
    layerIds = graph.createNodeMap();
    realEdges = graph.createNodeMap();
    reversed = graph.createEdgeMap();
    edges = graph.getEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      int top = layerOf.getInt(e.source());
      int bottom = layerOf.getInt(e.target());
      if (top == bottom) {
        sameLayer.add(e);
        graph.removeEdge(e);
        continue;
      }
      if (top > bottom) {
        graph.reverseEdge(e);
        reversed.setBool(e, true);
        top = bottom;
        bottom = layerOf.getInt(e.target());
      }
      if (bottom - top > 1) {
        Node last = e.source();
        for (int l = top + 1; l < bottom; l++) {
          Node dummy = graph.createNode();
          graph.setSize(dummy, 1, 1);
          realEdges.set(dummy, e);
          lists[l].add(dummy);
          graph.createEdge(last, dummy);
          last = dummy;
        }
        graph.createEdge(last, e.target());
        graph.removeEdge(e);
      }
    }
    graph.disposeNodeMap(layerOf);
    labelLayouter = new EdgeGroupLayouter(graph, layerIds, realEdges, reversed);
    labelLayouter.setEnabled(true);
    layers = labelLayouter.groupEdges(lists);
    for (EdgeCursor ec = sameLayer.edges(); ec.ok(); ec.next()) {
      graph.reInsertEdge(ec.edge());
    }
  }

  /** Writes the layers, dummy nodes included; no edge needs turning. */
  public int assignLayers(LayoutGraph graph, NodeMap layerAssignment, EdgeList reversedEdges) {
    for (int i = 0; i < layers.length; i++) {
      for (ListCell c = layers[i].firstCell(); c != null; c = c.succ()) {
        layerAssignment.setInt(c.getInfo(), i);
      }
    }
    return layers.length;
  }

  /** Whether the node is a dummy node of a split edge; the ports of its edges keep their offsets. */
  public boolean isDummy(Node v) {
    return realEdges.get(v) != null;
  }

  /**
   * Puts the labels into place, removes the dummy nodes, puts the split edges back with their
   * paths through the dummy nodes and turns the turned edges back. Each label's box is then also
   * where its label stands.
   */
  public void finish() {
    labelLayouter.applyLayout(sameLayer);
    Config[] paths = new Config[edges.length];
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      if (e.getGraph() != null) {
        continue;
      }
      Config points = new Config();
      Edge piece = null;
      for (EdgeCursor ec = e.source().outEdges(); piece == null && ec.ok(); ec.next()) {
        if (realEdges.get(ec.edge().target()) == e) {
          piece = ec.edge();
        }
      }
      while (piece != null) {
        points.addAll(graph.getPath(piece));
        Node next = piece.target();
        piece = realEdges.get(next) == e ? next.firstOutEdge() : null;
      }
      paths[i] = points;
    }
    NodeList dummies = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (realEdges.get(nc.node()) != null) {
        dummies.add(nc.node());
      }
    }
    for (ListCell c = dummies.firstCell(); c != null; c = c.succ()) {
      graph.removeNode((Node) c.getInfo());
    }
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      Config points = paths[i];
      if (points == null && !reversed.getBool(e)) {
        continue;
      }
      if (points == null) {
        points = graph.getPath(e);
      } else {
        graph.reInsertEdge(e);
      }
      if (reversed.getBool(e)) {
        graph.reverseEdge(e);
        points.reverse();
      }
      graph.setPath(e, points);
      graph.applyBends(e);
    }
    DataMap labels = graph.getDataProvider(LayoutKeys.edgeLabelLayoutKey);
    for (int i = 0; i < edges.length; i++) {
      LabelBox[] boxes = (LabelBox[]) labels.get(edges[i]);
      for (int k = 0; boxes != null && k < boxes.length; k++) {
        Label label = boxes[k].getLabel();
        Rectangle2 box = label.getBoundingBox();
        boxes[k].setPlacement(label.moveBy(boxes[k].getX() - box.getX(), boxes[k].getY() - box.getY()));
      }
    }
    graph.disposeNodeMap(layerIds);
    graph.disposeNodeMap(realEdges);
    graph.disposeEdgeMap(reversed);
    labelLayouter.release();
  }
}
