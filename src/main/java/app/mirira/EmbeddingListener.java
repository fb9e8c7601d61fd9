package app.mirira;

import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeSet;
import graph.cursor.Bend;
import graph.cursor.EdgeListener;
import graph.cursor.EmbeddedGraph;

/**
 * Listens to changes of the embedded graph and keeps the edge sets up to date
 * for the changed edges.
 */
public class EmbeddingListener implements EdgeListener
{
  /**
   * The first edge set.
   */
  private EdgeSet sourceNodes;
  /**
   * The second edge set.
   */
  private EdgeSet targetNodes;
  /**
   * An edge set whose value is the same for an edge and its reverse edge.
   */
  private EdgeSet nodeSet;
  /**
   * The fixed edges.
   */
  private EdgeSet fixedEdges;
  /**
   * The last edge set.
   */
  private EdgeSet stEdges;
  /**
   * The graph.
   */
  private EmbeddedGraph graph;

  /**
   * Creates a new edge listener for the embedded graph.
   * 
   * @param graph
   * @param sourceNodes
   * @param targetNodes
   * @param nodeSet
   * @param fixedEdges
   * @param stEdges
   */
  public EmbeddingListener(EmbeddedGraph graph, EdgeSet sourceNodes,
      EdgeSet targetNodes, EdgeSet nodeSet, EdgeSet fixedEdges,
      EdgeSet stEdges)
  {
    // The sets are stored by reference. execute passes its own sets, so updates made here change
    // them directly.
    this.sourceNodes = sourceNodes;
    this.targetNodes = targetNodes;
    this.nodeSet = nodeSet;
    this.fixedEdges = fixedEdges;
    this.stEdges = stEdges;
    this.graph = graph;
  }

  /**
   * Copies the flags of the given edge and of its reverse edge to the changed
   * edges and their reverse edges.
   */
  @Override
  public void updateEdgeFlags(Edge edge, Edge[] changed)
  {
    boolean aborted = PortAssigner.aborted;
    // All flags are read before any are written, so an edge that is also listed in changed does
    // not see its own new values.
    boolean sourceState = this.sourceNodes.contains(edge);

    boolean targetState = this.targetNodes.contains(edge);

    boolean setState = this.nodeSet.contains(edge);

    boolean fixedState = this.fixedEdges.contains(edge);

    boolean stState = this.stEdges.contains(edge);

    Edge current = this.graph.getReverseEdge(edge);

    // Without a reverse edge, the reverse directions of the changed edges get false.
    boolean sourceCurrent = (current == null) ? false : this.sourceNodes
        .contains(current);
    boolean targetCurrent = (current == null) ? false : this.targetNodes
        .contains(current);
    boolean fixedCurrent = (current == null) ? false : this.fixedEdges
        .contains(current);
    boolean stCurrent = (current == null) ? false : this.stEdges
        .contains(current);

    for (int i = 0; i < changed.length; i++)
    {
      Edge aux = changed[i];
      Edge aux2 = this.graph.getReverseEdge(aux);
      this.sourceNodes.set(aux, sourceState);
      this.sourceNodes.set(aux2, sourceCurrent);

      this.fixedEdges.set(aux, fixedState);
      this.fixedEdges.set(aux2, fixedCurrent);

      this.targetNodes.set(aux, targetState);
      this.targetNodes.set(aux2, targetCurrent);

      this.stEdges.set(aux, stState);
      this.stEdges.set(aux2, stCurrent);
      // both directions get the state of the given edge
      this.nodeSet.set(aux, setState);
      this.nodeSet.set(aux2, setState);
      if (aborted)
      {
        break;
      }
    }
  }

  /**
   * Does nothing.
   */
  @Override
  public void beforeEdgeChange(Edge edge, Bend[] point1, Bend[] point2)
  {

  }

  /**
   * Copies the flags of the first edge of the path and of its reverse edge to
   * the new edge and its reverse edge.
   */
  @Override
  public void reverseEdge(Edge[] path, Edge newE)
  {
    boolean aborted = PortAssigner.aborted;
    // Only the first edge of the path is read, so path must hold at least one element. As in
    // updateEdgeFlags, nodeSet gets the same value in both directions, while the other sets keep
    // one value per direction.
    boolean state_s = this.sourceNodes.contains(path[0]);

    boolean state_rest = this.nodeSet.contains(path[0]);

    boolean fixed_s = this.fixedEdges.contains(path[0]);

    boolean state_t = this.targetNodes.contains(path[0]);

    boolean state_st = this.stEdges.contains(path[0]);

    Edge current = this.graph.getReverseEdge(path[0]);

    boolean current_s = this.sourceNodes.contains(current);
    boolean current_f = this.fixedEdges.contains(current);
    boolean current_t = this.targetNodes.contains(current);
    boolean current_st = this.stEdges.contains(current);

    Edge reverse = this.graph.getReverseEdge(newE);

    this.sourceNodes.set(newE, state_s);
    this.sourceNodes.set(reverse, current_s);

    this.targetNodes.set(newE, state_t);
    this.targetNodes.set(reverse, current_t);

    this.fixedEdges.set(newE, fixed_s);
    this.fixedEdges.set(reverse, current_f);

    this.nodeSet.set(newE, state_rest);
    this.nodeSet.set(reverse, state_rest);

    this.stEdges.set(newE, state_st);
    this.stEdges.set(reverse, current_st);

    if (Config.active)
    {
      PortAssigner.aborted = !aborted;
    }
  }

  /**
   * Does nothing.
   */
  @Override
  public void afterEdgeChange(Edge edge, Bend[] point1, Bend[] point2)
  {

  }
}
