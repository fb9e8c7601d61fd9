package app.layout.hierarchic;

import java.util.Arrays;
import java.util.Comparator;

import app.layout.LayoutGraph;
import layout.hierarchic.CompactLayouter;
import layout.hierarchic.EdgeCounter;
import layout.routing.RecordableTarget;
import layout.routing.RouteRecorder;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

/**
 * A layered drawing in three steps: the layerer gives every node its layer, the nodes of each
 * layer are ordered by the mean rank of their neighbours on the layer before, and each layer
 * becomes a row, the rows layerSpacing apart. Edges the layerer turned round are turned back at
 * the end.
 */
public class LayeringLayouter {
  /** Layering strategies: breadth-first from the start nodes, or from the top-layer constraints. */
  public static final byte LAYERING_STRATEGY_BFS = 1;
  public static final byte LAYERING_STRATEGY_TOP = 4;

  private EdgeCounter layerer = new CompactLayouter();
  private double layerSpacing = 50.0D;
  private double nodeSpacing = 20.0D;
  private byte layeringStrategy = LAYERING_STRATEGY_TOP;

  public void setLayerSpacing(double layerSpacing) {
    this.layerSpacing = layerSpacing;
  }

  /** The layerer that assigns the layers. */
  public EdgeCounter getDefinitions() {
    return layerer;
  }

  /** Replaces the layerer, typically by one that wraps {@link #getDefinitions()}. */
  public void setCenterNodeFinder(EdgeCounter layerer) {
    this.layerer = layerer;
  }

  public void setLayeringStrategy(byte layeringStrategy) {
    this.layeringStrategy = layeringStrategy;
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * A recorder for layer constraints of the graph's nodes, registered at the graph until it is
   * released.
   */
  public RecordableTarget createRecorder(LayoutGraph graph) {
    return new RouteRecorder(graph);
  }

  public void layout(LayoutGraph graph) {
    if (graph.isEmpty()) {
      return;
    }
    NodeMap layerIds = graph.createNodeMap();
    EdgeList reversed = new EdgeList();
    int count = Math.max(1, layerer.assignLayers(graph, layerIds, reversed));
    Node[][] layers = new Node[count][];
    int[] sizes = new int[count];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      sizes[Math.max(0, layerIds.getInt(nc.node()))]++;
    }
    for (int i = 0; i < count; i++) {
      layers[i] = new Node[sizes[i]];
      sizes[i] = 0;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int layer = Math.max(0, layerIds.getInt(nc.node()));
      layers[layer][sizes[layer]++] = nc.node();
    }
    // rank within the layer; each later layer is sorted by the mean rank of its inner neighbours
    final double[] rank = new double[graph.nodeCount()];
    for (int i = 0; i < count; i++) {
      if (i > 0) {
        for (int j = 0; j < layers[i].length; j++) {
          Node v = layers[i][j];
          double sum = 0.0D;
          int n = 0;
          for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
            Node w = ec.edge().opposite(v);
            if (Math.max(0, layerIds.getInt(w)) < i) {
              sum += rank[w.index()];
              n++;
            }
          }
          rank[v.index()] = n > 0 ? sum / n : Double.MAX_VALUE;
        }
        Arrays.sort(layers[i], new Comparator() {
          public int compare(Object a, Object b) {
            int c = Double.compare(rank[((Node) a).index()], rank[((Node) b).index()]);
            return c != 0 ? c : ((Node) a).index() - ((Node) b).index();
          }
        });
      }
      double x = 0.0D;
      for (int j = 0; j < layers[i].length; j++) {
        Node v = layers[i][j];
        rank[v.index()] = j;
        graph.setCenterCoords(v, x + graph.getWidth(v) / 2.0D, i * layerSpacing);
        x += graph.getWidth(v) + nodeSpacing;
      }
      for (int j = 0; j < layers[i].length; j++) {
        Node v = layers[i][j];
        graph.setCenterCoords(v, graph.getCenterX(v) - x / 2.0D, i * layerSpacing);
      }
    }
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
    }
    graph.disposeNodeMap(layerIds);
  }
}
