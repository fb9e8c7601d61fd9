/*
 * Routes flow between two nodes by repeated shortest-path augmentation and then trims grouped
 * forward paths. routeEdge calls findPathInternal, which fills edge- and node-indexed arrays from
 * the forward paths and incidence sets and then loops. In each round computeFlow pushes
 * maxIterations units through updateLabels, a Dijkstra pass over residual arcs, and a grouped-path
 * pass zeroes capacities on one side of every path whose two end edges both carry flow 1. The
 * final per-edge flow is written into the caller's flows EdgeSet. All working arrays are instance
 * fields shared by these methods, so two calls on one instance overwrite each other's state.
 */
package app.layout.flow;

import java.util.ArrayList;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.GraphException;
import y.graph.Node;
import y.graph.NodeCursor;
import graph.algorithms.Deadline;

/**
 * Min-cost flow by successive shortest paths: pushes maxIterations units from sourceNode to
 * targetNode and falls back to FlowSolver when a predecessor label is not an Edge.
 */
public class ShortestPathRouter implements EdgeRouter
{
  /**
   * Thrown by computeFlow when the label on the traced path is not an Edge; this includes a null
   * label at an unreached target. routeEdge catches it.
   */
  static class UnknownPredecessorException extends Exception
  {

    UnknownPredecessorException()
    {
      super("Unknown predecessor type !");
    }
  }

  private static final int CHECK_INTERVAL = 50;
  private int nodeCount;
  private int edgeCount;
  private Graph graph;
  /**
   * Edge index to the forward path that contains that edge; a later path overwrites an earlier
   * one, and edges in no path stay null.
   */
  protected EdgePath[] pathEdges;
  private EdgeHeap queue;
  /**
   * Node potentials, reset to zero at the start of computeFlow and adjusted after each Dijkstra
   * pass.
   */
  private int[] slack;
  /**
   * Tentative reduced distance per node index during updateLabels; Integer.MAX_VALUE marks a node
   * not yet queued.
   */
  private int[] predecessors;
  private int[] distances;
  /**
   * Edge capacity taken from the level of its forward path; the undo methods set entries to 0 so
   * the next computeFlow round avoids them.
   */
  private int[] capacities;
  /**
   * Flow currently sent along each edge, which is also the residual capacity of its backward arc.
   */
  private int[] degrees;
  private ArrayList visited;
  /**
   * Per-edge links read from dstIncidences (sourcePorts) and srcIncidences (targetPorts); the cost
   * walks and undo methods follow them as chains.
   */
  private Edge[] sourcePorts;
  private Edge[] targetPorts;
  /**
   * Residual forward capacity per edge, starting at capacities and reduced as flow is pushed.
   */
  private int[] flows;
  int maxIterations;
  Node sourceNode;
  Node targetNode;
  /**
   * Per node, the edge through which updateLabels last improved it, or null if it was never
   * reached.
   */
  Object[] labels;
  HeapEntry[] nodeInfos;
  EdgeSet costFunction;
  private Deadline deadline;
  
  public ShortestPathRouter()
  {}
  
  /**
   * Returns the total cost of the flow and writes the flow into flows; when predecessor labels
   * break down, a FlowSolver reruns the same request.
   */
  public int routeEdge(Graph graph, Node src, Node dst, EdgeSet costs, EdgeSet flows, int maxIterations, ArrayList forwardPaths, ArrayList groupedPaths, EdgeSet dstIncidences, EdgeSet srcIncidences)
  {
    try
    {
      return findPathInternal(graph, src, dst, costs, flows, maxIterations, forwardPaths, groupedPaths, dstIncidences, srcIncidences);
    }
    catch (UnknownPredecessorException e)
    {
      // the predecessor labels are inconsistent, let the other router do the work
      FlowSolver router = new FlowSolver();
      return router.routeEdge(graph, src, dst, costs, flows, maxIterations, forwardPaths, groupedPaths, dstIncidences, srcIncidences);
    }
  }
  
  /**
   * Arrays are sized by nodeCount and edgeCount and indexed by index(), so every index must lie
   * below those counts.
   */
  protected int findPathInternal(Graph graph, Node src, Node dst, EdgeSet costs, EdgeSet flows, int maxIterations, ArrayList forwardPaths, ArrayList groupedPaths, EdgeSet dstIncidences, EdgeSet srcIncidences)
    throws UnknownPredecessorException
  {
    this.maxIterations = maxIterations;
    sourceNode = src;
    targetNode = dst;
    nodeCount = graph.nodeCount();
    edgeCount = graph.edgeCount();
    this.graph = graph;
    
    capacities = new int[edgeCount];
    distances = new int[edgeCount];
    predecessors = new int[nodeCount];
    slack = new int[nodeCount];
    degrees = new int[edgeCount];
    labels = new Object[nodeCount];
    this.flows = new int[edgeCount];
    sourcePorts = new Edge[edgeCount];
    targetPorts = new Edge[edgeCount];
    costFunction = costs;
    
    pathEdges = new EdgePath[edgeCount];
    visited = new ArrayList(graph.edgeCount());
    queue = new EdgeHeap(nodeCount);
    deadline = Deadline.getOrDefault(this.graph);
    
    for (int i = 0; i < forwardPaths.size(); i++) {
      EdgePath path = (EdgePath)forwardPaths.get(i);
      for (EdgeCursor ec = path.getEdges(); ec.valid(); ec.next()) {
        Edge e = ec.edge();
        int idx = e.index();
        pathEdges[e.index()] = path;
        capacities[idx] = path.getLevel();
        if (capacities[idx] < 0) {
          // A path level below zero aborts routing before any flow is computed.
          throw new GraphException("found negative capacity");
        }
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
      Edge e = ec.edge();
      // The pairing is crossed: sourcePorts is read from dstIncidences and targetPorts from
      // srcIncidences.
      sourcePorts[e.index()] = ((Edge)dstIncidences.get(e));
      targetPorts[e.index()] = ((Edge)srcIncidences.get(e));
    }
    
    nodeInfos = new HeapEntry[nodeCount];
    for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
      Node n = nc.node();
      // updateLabels reads entry.edge as the node and entry.tag as its index.
      nodeInfos[n.index()] = new HeapEntry(n, n.index());
    }
    
    int cost;
    int candidates;
    // recompute the flow as long as some grouped path has flow on both end edges
    do {
      cost = computeFlow();
      candidates = 0;
      for (int i = 0; i < groupedPaths.size(); i++) {
        ArrayList group = (ArrayList)groupedPaths.get(i);
        int lftCosts = 0;int rgtCosts = 0;
        boolean endPoints = false;
        for (int j = 0; j < group.size(); j++) {
          EdgePath fp = (EdgePath)group.get(j);
          if ((degrees[fp.endEdges[0].index()] == 1) && (degrees[fp.endEdges[1].index()] == 1)) {
            candidates++;
            
            // Starting at the sourcePort of the first end edge, adds the cost of the node that
            // pathEdges gives for each edge while its flow is 1, then for the first edge whose
            // flow is not 1. For example, a chain a (flow 1), b (flow 0) yields cost(a) + cost(b).
            int lftCost = 0;
            Edge e = sourcePorts[fp.endEdges[0].index()];
            while (degrees[e.index()] == 1) {
              lftCost += costs.getInt(pathEdges[e.index()].getNode(e));
              e = sourcePorts[e.index()];
            }
            lftCost += costs.getInt(pathEdges[e.index()].getNode(e));
            
            int rgtCost = 0;
            e = sourcePorts[fp.endEdges[1].index()];
            while (degrees[e.index()] == 1) {
              rgtCost += costs.getInt(pathEdges[e.index()].getNode(e));
              e = sourcePorts[e.index()];
            }
            rgtCost += costs.getInt(pathEdges[e.index()].getNode(e));
            
            // a side that got too expensive is released right away
            if ((lftCost > 400) || (rgtCost > 400))
            {
              if (rgtCost < lftCost)
              {
                undoLeftPath(fp);
              }
              else {
                undoRightPath(fp);
              }
              endPoints = true;
            }
            lftCosts += lftCost;
            rgtCosts += rgtCost;
          }
        }
        // Otherwise the same side is released on every path of the group that still has both end
        // edges used, chosen by the summed costs: left 300 against right 200 releases the left
        // side on all of them.
        if (!endPoints) {
          for (int j = 0; j < group.size(); j++) {
            EdgePath fp = (EdgePath)group.get(j);
            if ((degrees[fp.endEdges[0].index()] == 1) && (degrees[fp.endEdges[1].index()] == 1)) {
              if (rgtCosts < lftCosts)
              {
                undoLeftPath(fp);
              }
              else {
                undoRightPath(fp);
              }
            }
          }
        }
      }
    } while (candidates > 0);
    
    for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
      Edge e = ec.edge();
      // The result is the per-edge flow held in degrees.
      flows.setInt(e, degrees[e.index()]);
    }
    return cost;
  }
  
  /**
   * Follows the sourcePorts chain from endEdges[0] itself, but from the sourcePort of endEdges[1],
   * zeroing capacities at the index of the node pathEdges gives while edge flow is 1.
   */
  protected void undoForwardPath(EdgePath path)
  {
    Edge e = path.endEdges[0];
    while (degrees[e.index()] == 1) {
      capacities[pathEdges[e.index()].getNode(e).index()] = 0;
      e = sourcePorts[e.index()];
    }
    
    e = sourcePorts[path.endEdges[1].index()];
    while (degrees[e.index()] == 1) {
      capacities[pathEdges[e.index()].getNode(e).index()] = 0;
      e = sourcePorts[e.index()];
    }
  }
  

  /**
   * The first walk follows sourcePorts from endEdges[0] while edge flow is 1. The second follows
   * targetPorts from its targetPort while degrees at the mapped node index is 1, zeroing
   * capacities at that node index.
   */
  protected void undoLeftPath(EdgePath path)
  {
    Edge e = path.endEdges[0];
    while (degrees[e.index()] == 1) {
      capacities[pathEdges[e.index()].getNode(e).index()] = 0;
      e = sourcePorts[e.index()];
    }
    
    e = targetPorts[path.endEdges[0].index()];
    while (degrees[pathEdges[e.index()].getNode(e).index()] == 1) {
      capacities[pathEdges[e.index()].getNode(e).index()] = 0;
      e = targetPorts[e.index()];
    }
  }
  

  /**
   * Mirrors undoLeftPath for endEdges[1].
   */
  protected void undoRightPath(EdgePath path)
  {
    Edge e = path.endEdges[1];
    while (degrees[e.index()] == 1) {
      capacities[pathEdges[e.index()].getNode(e).index()] = 0;
      e = sourcePorts[e.index()];
    }
    
    e = targetPorts[path.endEdges[1].index()];
    while (degrees[pathEdges[e.index()].getNode(e).index()] == 1) {
      capacities[pathEdges[e.index()].getNode(e).index()] = 0;
      e = targetPorts[e.index()];
    }
  }
  

  /**
   * Resets residuals to capacities and flow and potentials to zero, then augments until
   * maxIterations units are sent. It returns the sum of flow × cost over all edges: 2 units on a
   * cost-3 edge add 6.
   */
  protected int computeFlow()
    throws UnknownPredecessorException
  {
    int iter = maxIterations;
    for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
      Edge e = ec.edge();
      int idx = e.index();
      distances[idx] = costFunction.getInt(e);
      flows[idx] = capacities[idx];
      degrees[idx] = 0;
    }
    for (int i = 0; i < nodeCount; i++) {
      slack[i] = 0;
    }
    while (iter >= 1) {
      updateLabels(sourceNode, targetNode, distances, flows, degrees, labels);
      int add = iter;
      
      // bottleneck capacity along the shortest path
      for (Node n = targetNode; n != sourceNode; ) {
        Object label = labels[n.index()];
        if ((label instanceof Edge)) {
          Edge e = (Edge)label;
          int eidx = e.index();
          int cap;
          if (n == e.target()) {
            cap = flows[eidx];
            n = e.source();
          }
          else {
            cap = degrees[eidx];
            n = e.target();
          }
          if (cap < add) {
            add = cap;
          }
        } else {
          throw new UnknownPredecessorException();
        }
      }
      
      // augment along the path
      for (Node n = targetNode; n != sourceNode; ) {
        Edge e = (Edge)labels[n.index()];
        int eidx = e.index();
        if (n == e.target()) {
          degrees[eidx] += add;
          flows[eidx] -= add;
          n = e.source();
        }
        else {
          degrees[eidx] -= add;
          flows[eidx] += add;
          n = e.target();
        }
      }
      
      iter -= add;
    }
    
    int i = 0;
    for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
      int idx = ec.edge().index();
      i += degrees[idx] * distances[idx];
    }
    return i;
  }
  

  // Dijkstra on the residual graph, using slack as node potentials
  private void updateLabels(Node src, Node dst, int[] distances, int[] flows, int[] degrees, Object[] labels)
  {
    queue.clear();
    for (int i = 0; i < nodeCount; i++) {
      predecessors[i] = Integer.MAX_VALUE;
      labels[i] = null;
    }
    visited.clear();
    predecessors[src.index()] = 0;
    queue.insertEntry(0, nodeInfos[src.index()]);
    
    // Calls deadline.isExpired once per 50 heap removals rather than on every one.
    int nop = 50;
    
    while (!queue.isEmpty()) {
      if (nop-- == 0) {
        deadline.isExpired();
        nop = 50;
      }
      HeapEntry entry = queue.getMin();
      queue.remove(entry);
      Node n = entry.edge;
      int idx = entry.tag;
      visited.add(n);
      if (dst == n) {
        break;
      }
      int distance = predecessors[idx] + slack[idx];
      for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        int eidx = e.index();
        int cap = flows[eidx];
        if (cap >= 1)
        {
          int nidx = e.target().index();
          int length = distance;
          length -= slack[nidx];
          length += distances[eidx];
          if (length < predecessors[nidx]) {
            // A node still at MAX_VALUE has never been queued, so it is inserted; otherwise its
            // key is lowered.
            if (predecessors[nidx] == Integer.MAX_VALUE) {
              queue.insertEntry(length, nodeInfos[nidx]);
            } else {
              queue.updateKey(nodeInfos[nidx], length);
            }
            predecessors[nidx] = length;
            labels[nidx] = e;
          }
        } }
      for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
        int eidx = e.index();
        int cap = degrees[eidx];
        if (cap >= 1)
        {
          int nidx = e.source().index();
          int length = distance;
          length -= slack[nidx];
          length -= distances[eidx];
          if (length < predecessors[nidx]) {
            if (predecessors[nidx] == Integer.MAX_VALUE) {
              queue.insertEntry(length, nodeInfos[nidx]);
            } else {
              queue.updateKey(nodeInfos[nidx], length);
            }
            predecessors[nidx] = length;
            labels[nidx] = e;
          }
        } }
    }
    int dstPred = predecessors[dst.index()];
    // A zero distance to dst leaves the potentials unchanged.
    if (dstPred == 0) {
      return;
    }
    for (int i = 0; i < visited.size(); i++) {
      Node n = (Node)visited.get(i);
      int idx = n.index();
      int pred = predecessors[idx];
      // Each visited node's potential shifts by its distance minus dst's: 4 against 7 lowers it by
      // 3.
      slack[idx] += pred - dstPred;
    }
  }
}
