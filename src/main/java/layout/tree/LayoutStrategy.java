package layout.tree;

import y.graph.DataMap;
import y.graph.EdgeSink;
import y.graph.Node;
import app.layout.LayoutGraph;
import layout.tree.EdgeData.EdgeDataInfo;

/**
 * Interface of the strategies that lay out the subtrees of a tree.
 */
public interface LayoutStrategy {

  /**
   * UNSET and AUTO are negative, so they cannot collide with the direction constants, which run 0
   * to 3 clockwise from NORTH.
   */
  byte UNSET = -2;

  /**
   * Code that switches over the directions only matches 0 to 3, so AUTO and UNSET fall to the
   * default branch there.
   */
  byte AUTO = -1;

  /**
   * Direction constant.
   *
   * @see #EAST
   * @see #SOUTH
   * @see #WEST
   */
  byte NORTH = 0;

  /**
   * Direction constant.
   *
   * @see #NORTH
   * @see #SOUTH
   * @see #WEST
   */
  byte EAST = 1;

  /**
   * Direction constant.
   *
   * @see #NORTH
   * @see #EAST
   * @see #WEST
   */
  byte SOUTH = 2;

  /**
   * Direction constant.
   *
   * @see #NORTH
   * @see #EAST
   * @see #SOUTH
   */
  byte WEST = 3;

  /**
   * @param node the root node of the subtree
   * @param collector the edge sink
   */
  void applyLayout(Node node, EdgeSink collector);

  /**
   * Creates the <code>PlacementStage</code> instance.
   *
   * @param placedData the edge data of the <code>node</code>
   * @param graph  holds reference to the current graph instance and layout
   * data
   * @param node the node for which the stage is created
   * @return the created <code>PlacementStage</code>
   */
  PlacementStage createRoute(EdgeData placedData, LayoutGraph graph, Node node);

  /**
   * Lays out the subtree rooted at <code>node</code>.
   *
   * @param depth the first data provider
   * @param orientation the second data provider
   * @param graph holds reference to the current graph instance and layout
   * data
   * @param node the root node of the subtree
   * @param side the direction value
   * @return the data of the subtree
   */
  EdgeDataInfo layoutNodes(DataMap depth,
          DataMap orientation, final LayoutGraph graph, Node node, byte side);

}
