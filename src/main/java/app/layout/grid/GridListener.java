package app.layout.grid;

import app.layout.LayoutGraph;
import y.graph.EdgeListener;
import y.graph.GraphEvent;
import y.graph.Node;

public class GridListener implements EdgeListener {
  private Grid grid;

  public GridListener(Grid grid) {
    this.grid = grid;
  }

  /**
   * Only event types 0, 6 and 2 are handled. The data must be a Node of a LayoutGraph, or the
   * casts throw. Removal uses the node's current bounds, which must match those used when it was
   * added.
   */
  public void onEvent(GraphEvent le) {
    // event types that add the node to the grid
    if (le.getType() == 0 || le.getType() == 6) {
      Node node = (Node) le.getData();
      LayoutGraph graph = (LayoutGraph) node.getGraph();
      grid.placeAtSource(node, graph.getNodeLayout(node));
    }
    // event type that removes the node from the grid
    if (le.getType() == 2) {
      Node node = (Node) le.getData();
      LayoutGraph graph = (LayoutGraph) node.getGraph();
      grid.placeAtTarget(node, graph.getNodeLayout(node));
    }
  }
}
