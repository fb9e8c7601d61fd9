package layout.routing;

/**
 * A sequence of nodes held by a {@link NodeLayer}.
 */
public interface NodeChain {

  /**
   * Byte codes for chain kinds. The four values 0 to 3 must stay distinct.
   */
  byte TYPE_NONE = 0;
  byte TYPE_START = 1;
  byte TYPE_END = 2;
  byte TYPE_MIDDLE = 3;

  /**
   *
   * @param node y.graph.Node
   */
  void addNode(y.graph.Node node);

  /**
   *
   * @param edge y.graph.Edge
   */
  void addEdge2(y.graph.Edge edge);

  y.graph.Config graph();

  /**
   *
   * @param node y.graph.Node
   */
  void removeNode(y.graph.Node node);

  void reset();

  /**
   *
   * @return y.graph.NodeList
   */
  y.graph.NodeList getNodes();

  /**
   *
   * @param path y.graph.Config
   */
  void setSequence(y.graph.Config path);

  byte getIndexB();

  /**
   *
   * @return int
   */
  int size();

  /** The position of this chain in its layer. */
  int getIndex();

  /**
   * The row of the partition grid that this chain lies in, or null without a grid.
   */
  app.grid.Row getCount();

}
