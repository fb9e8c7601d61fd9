package orthogonal.general;

import y.graph.Node;

//=============================================================

/**
 * Store information about the specific port information a node may have in
 * respect to a certain incoming or outgoing edge.
 */
public class PortInfo
{
  /**
   * These values are not referenced by the fields of this class.
   */
  public static final int FIRST = 0;
  public static final int SECOND = 1;
  public static final int BOTH = 2;

  /**
   * All fields are set once in the constructor and have no setters. The given references are
   * stored as they are, without null checks.
   */
  private Node source;
  private Node target;
  private int sourcePort;
  private int targetPort;
  private Direction direction;


  /**
   * Constructor that stores port information of an edge.
   *
   * @param sourceNode   the source node of the edge
   * @param targetNode   the target node of the edge
   * @param sourcePort   the source port
   * @param targetPort   the target port
   * @param orientation  the direction of the edge
   */
  public PortInfo (Node sourceNode, Node targetNode, int sourcePort, int targetPort,
                   Direction orientation)
  {
    this.source = sourceNode;
    this.target = targetNode;
    this.sourcePort = sourcePort;
    this.targetPort = targetPort;
    this.direction = orientation;
  }

  /**
   * Returns the source node of the edge.
   */
  public Node getSourceNode ()
  {
    return source;
  }

  /**
   * Returns the target node of the edge.
   */
  public Node getTargetNode ()
  {
    return target;
  }

  /**
   * Returns the source port.
   */
  public int getSourcePort ()
  {
    return sourcePort;
  }

  /**
   * Returns the target port.
   */
  public int getTargetPort ()
  {
    return targetPort;
  }

  /**
   * Returns the Direction of the edge.
   */
  public Direction getDirection ()
  {
    return direction;
  }

}
