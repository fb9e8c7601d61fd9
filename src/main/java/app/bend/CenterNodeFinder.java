package app.bend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.layout.LayoutGraph;
import layout.hierarchic.EdgeCounter;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

/**
 * Wraps the layerer of the radial layouter's base layout and keeps the layer of every node. After
 * the base layout it builds the layer circles: one site per layer with the waypoints of its nodes,
 * ordered as the base layout placed them, and of the edges that cross the layer. When the first
 * layer holds several centre nodes, a site with a single waypoint at the centre comes first.
 */
public class CenterNodeFinder implements EdgeCounter {
  private final EdgeCounter layerer;
  private LayoutGraph graph;
  private NodeMap layerIds;
  private int layerCount;

  public CenterNodeFinder(EdgeCounter layerer) {
    this.layerer = layerer;
  }

  public int assignLayers(LayoutGraph graph, NodeMap layerAssignment, EdgeList reversedEdges) {
    update();
    layerCount = layerer.assignLayers(graph, layerAssignment, reversedEdges);
    this.graph = graph;
    layerIds = graph.createNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layerIds.setInt(nc.node(), Math.max(0, layerAssignment.getInt(nc.node())));
    }
    return layerCount;
  }

  /** The sites of the last layering, innermost first; the waypoint at the centre comes first. */
  BendSite[] getLayers() {
    final LayoutGraph g = graph;
    List[] waypoints = new List[Math.max(1, layerCount)];
    for (int i = 0; i < waypoints.length; i++) {
      waypoints[i] = new ArrayList();
    }
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      NodeWaypoint wp = new NodeWaypoint(nc.node());
      wp.index = layerIds.getInt(nc.node());
      wp.position = g.getCenterX(nc.node());
      waypoints[wp.index].add(wp);
    }
    // an edge that spans several layers crosses each layer in between at its straight line
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node inner = e.source();
      Node outer = e.target();
      if (layerIds.getInt(inner) > layerIds.getInt(outer)) {
        inner = e.target();
        outer = e.source();
      }
      int from = layerIds.getInt(inner);
      int to = layerIds.getInt(outer);
      for (int i = from + 1; i < to; i++) {
        EdgeWaypoint wp = new EdgeWaypoint(e);
        wp.index = i;
        wp.position = g.getCenterX(inner) + (g.getCenterX(outer) - g.getCenterX(inner)) * (i - from) / (to - from);
        waypoints[i].add(wp);
      }
    }
    int shift = waypoints[0].size() > 1 ? 1 : 0;
    BendSite[] sites = new BendSite[waypoints.length + shift];
    if (shift == 1) {
      sites[0] = new BendSite(0);
      sites[0].addPoint(new Waypoint());
    }
    for (int i = 0; i < waypoints.length; i++) {
      Collections.sort(waypoints[i], new Comparator() {
        public int compare(Object a, Object b) {
          return Double.compare(((Waypoint) a).position, ((Waypoint) b).position);
        }
      });
      BendSite site = new BendSite(i + shift);
      for (int j = 0; j < waypoints[i].size(); j++) {
        Waypoint wp = (Waypoint) waypoints[i].get(j);
        wp.index = i + shift;
        wp.order = j;
        wp.position = 0.0D;
        site.addPoint(wp);
      }
      sites[i + shift] = site;
    }
    return sites;
  }

  /** Releases the layers of the last run. */
  void update() {
    if (layerIds != null) {
      graph.disposeNodeMap(layerIds);
    }
    layerIds = null;
    graph = null;
  }
}
