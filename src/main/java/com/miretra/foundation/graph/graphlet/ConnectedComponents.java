package com.miretra.foundation.graph.graphlet;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;
import com.miretra.foundation.graph.subgraph.Subgraph;
import com.miretra.foundation.graph.subgraph.SubgraphNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * <p> Handles the calculations required to determine the strongly connected
 * components in a directed graph. Only components of more than one node are
 * kept. </p>
 *
 * <p> Designed to be a <i>read-only object</i> - to get the components for a changed
 * graph, a new instance must be generated. Its worst-case behaviour is O(n+e). </p>
 */
public class ConnectedComponents {

  /**
   * The graph whose flags are overwritten by both passes of the constructor.
   */
  private final Graph graph;

  private final List<List<Node>> components = new ArrayList<List<Node>>();

  private int totalNodes;
  private double sumOfSquares;

  /**
   * Runs both passes at once, so the result is a snapshot of the graph as it was at construction
   * time.
   */
  public ConnectedComponents(Graph graph) {
    this.graph = graph;

    // Flags mark visited nodes in each pass. Clearing them here drops any marks left by earlier
    // work on the graph.
    graph.clearFlags();

    // forward pass from each node, filling in the stack
    Stack<Node> s = new Stack<Node>();

    NodeIterator it = graph.nodeIterator();
    while (it.hasNext()) {
      visitForward(it.next(), s);
    }

    // reverse pass from each node in turn picking out strongly connected
    // components from the stack
    graph.clearFlags();

    // Popping gives nodes in reverse finish order. That order lets each reverse walk stay inside
    // one strongly connected component.
    while (!s.isEmpty()) {
      Node node = s.pop();

      if (!node.flagged) {
        // new component
        final List<Node> component = new ArrayList<Node>();
        // Nodes already taken by an earlier component are flagged and act as walls for this walk.
        collectComponent(node, component);
        
        // only add multi-node components
        if(component.size()>1) {
          components.add(Collections.unmodifiableList(component));
          
          // collect some metrics
          totalNodes += component.size();
          sumOfSquares += Math.pow(component.size(),2);
        }
      }
    }
    
    // The result is sqrt(sum of squared sizes) / node count. For components of sizes 3 and 4 in 10
    // nodes: sqrt(9+16)/10 = 0.5. This stays 0 when no multi-node component exists.
    if(sumOfSquares>0) {
      // normalise by the node count of the graph
      sumOfSquares = Math.pow(sumOfSquares,.5) / (double)graph.getNodes().size();
    }

  }

  /**
   * Forward visit of a node along its outgoing edges, push node to stack when
   * chain exhausted.
   *
   * @param s the stack to push completed nodes to
   */
  private void visitForward(Node node, Stack<Node> s) {

    // The flag is set before recursing, so cycles end the descent. Recursion depth grows with the
    // longest unvisited chain.
    if (!node.flagged) {
      node.flagged = true;

      EdgeIterator it = node.edgeIterator(Edge.START_SIDE);
      while (it.hasNext()) {
        visitForward(it.next().to, s);
      }

      // A node is pushed only after everything reachable from it is finished.
      s.push(node); // fully visited
    }

  }

  /**
   * Fill all unflagged nodes reachable via incoming edges into the given list.
   */
  private void collectComponent(Node node, List<Node> list) {

    // Follows incoming edges, the reverse of the forward pass.
    if (!node.flagged) {
      list.add(node);
      node.flagged = true;

      EdgeIterator it = node.edgeIterator(Edge.END_SIDE);
      while (it.hasNext()) {
        collectComponent(it.next().from, list);
      }
    }

  }


  // accessors

  public Graph getGraph() {
    return graph;
  }

  public int getComponentCount() {
    return components.size();
  }

  public List<Node> getComponent(int index) {
    return components.get(index);
  }

  /**
   * Builds a subgraph of the whole graph, then disconnects every node outside the chosen
   * component.
   */
  public Subgraph buildSubgraph(int index) {
    Set<Node> keepers = new HashSet<Node>(getComponent(index));

    Subgraph sg = new Subgraph(graph);

    // Loops over a copy of the node list, so disconnecting nodes cannot disturb the loop itself.
    List<SubgraphNode> nodes = new ArrayList<SubgraphNode>(sg.getNodes());
    for (SubgraphNode sn : nodes) {
      if (!keepers.contains(sn.getNode())) {
        sn.disconnect();
      }
    }

    return sg;
  }

  // simple metrics

  public int getMaxComponentSize() {

    // Returns 0 when there are no multi-node components.
    int max = 0;

    for (int i = 0; i < getComponentCount(); i++) {
      List c = getComponent(i);

      if (c.size() > max) {
        max = c.size();
      }
    }

    return max;
  }

  /**
   * Counts every graph node, including the stand-alone nodes that are left out of the components.
   */
  public int getNodeCount() {
    return graph.getNodes().size();
  }

  /**
   * Total node count in all components - i.e. node count minus stand alone
   * nodes.
   */
  public int getTotalNodes() {
    return totalNodes;
  }

  public double getSumOfSquares() {
    return sumOfSquares;
  }

}
