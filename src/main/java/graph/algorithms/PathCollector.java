package graph.algorithms;

import y.util.Maps;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Breadth-first layering of a graph, starting from a list of start nodes.
 */
public class PathCollector {
  public static final byte DIRECTED_OUT = 1;
  public static final byte DIRECTED_IN  = 2;
  public static final byte UNDIRECTED   = 3;

  public static NodeList[] collectPaths(Graph G, NodeList startNodes) {
    // A fresh int map sized to the node count receives the layer indices; the caller cannot see
    // it.
    return collectPaths(G, startNodes, Maps.createIntNodeMap(new int[G.nodeCount()]));
  }
  
  public static NodeList[] collectPaths(Graph G, DataMap startNodes) {
    return collectPaths(G, new NodeList(G.nodes(), startNodes));
  }

  public static NodeList[] collectPaths(Graph G, DataMap startNodes, NodeMap currentPathMap) {
    return collectPaths(G, new NodeList(G.nodes(), startNodes), currentPathMap);
  }

  public static NodeList[] collectPaths(Graph G, NodeList startNodes, NodeMap currentPathMap) {
    return collectPaths(G, startNodes, false, currentPathMap);
  }

  public static NodeList[] collectPaths(Graph G, NodeList startNodes, boolean backwardsOnly, NodeMap currentPathMap) {
    return collectPaths(G, startNodes, backwardsOnly, currentPathMap, 0);
  }
  
  public static NodeList[] collectPaths(Graph G, NodeList startNodes, boolean backwardsOnly, NodeMap currentPathMap, int maxDepth) {
    return collectPaths(G, startNodes, backwardsOnly ? DIRECTED_IN : UNDIRECTED, currentPathMap, maxDepth);  
  }
  
  /**
   * Collects the nodes reachable from the start nodes, layer by layer in breadth-first order.
   * 
   * @param G the graph to traverse
   * @param startNodes the nodes of the first layer
   * @param directed which edges are followed: {@link #DIRECTED_OUT}, {@link #DIRECTED_IN} or {@link #UNDIRECTED}
   * @param currentPathMap receives the layer index of every reached node, -1 for all other nodes
   * @param maxDepth if positive, the search stops after this many layers
   * 
   * @return one NodeList per layer
   */
  public static NodeList[] collectPaths(Graph G, 
                                        NodeList startNodes, 
                                        byte directed, 
                                        NodeMap currentPathMap, 
                                        int maxDepth) {
    final boolean stop = Deadline.stopRequested;

    // The direction is checked before any work. While the stop flag is set, even a valid direction
    // falls through and throws.
    switch (directed) {
      case DIRECTED_OUT:
      case DIRECTED_IN:
      case UNDIRECTED :
        if (!stop) {
          break;
        }
        // falls through when the stop flag is set
      default:
        throw new IllegalArgumentException("Unsupported direction: " + directed);
    }

    Config result = new Config();
    // An empty graph yields an empty array. This check comes after the direction check, so an
    // invalid direction still throws on an empty graph.
    if (G.isEmpty()) {
      return new NodeList[]{};
    }

    NodeList currentPath = new NodeList();
    int currentDepth = 0;

    // step 1 : clear the path map: every node starts with depth minus one
    for (NodeCursor nc = G.nodes(); nc.hasNext(); nc.advance()) {
      // The whole map is overwritten with -1 (unvisited), so whatever it held before is discarded.
      currentPathMap.setInt(nc.node(), -1);
    }

    // step 2 : set the start depth for the start nodes
    for (NodeCursor sc = startNodes.nodes(); sc.hasNext(); sc.advance()) {
      Node startNode = sc.node();
      // A node listed twice among the start nodes is appended twice to the first layer.
      currentPathMap.setInt(startNode, currentDepth);
      currentPath.append(startNode);
    }

    // step 3 : expand one layer after the other
    while (!currentPath.isEmpty()) {
      // Every node in the layer has the depth of the layer's position in the result.
      NodeList layer = currentPath;
      //add the current layer
      result.add(layer);
      currentPath = new NodeList();
      currentDepth++;

      // collect the unvisited neighbours of the layer's nodes
      for (NodeCursor go = layer.nodes(); go.hasNext(); go.advance()) {
        final Node node = go.node();

        NodeCursor it;
        switch (directed) {
          case UNDIRECTED : {
            it = node.neighbors();
            break;
          }
          case DIRECTED_OUT : {
            it = node.successors();
            break;
          }
          case DIRECTED_IN : {
            it = node.predecessors();
            break;
          }
          default:
            it = node.neighbors();
        }

        for(; it.hasNext(); it.advance()){
          final Node opposite = it.node();

          //check if it has not been visited yet
          if (currentPathMap.getInt(opposite) == -1) {
            currentPathMap.setInt(opposite, currentDepth);
            currentPath.append(opposite);
          }
        }
      }
      //stop when target depth has been reached
      if (maxDepth > 0 && maxDepth == currentDepth) {
        break;
      }
    }
    // The loop ends after the last non-empty layer, so no empty list is ever returned.
    return (NodeList[]) result.toArray(new NodeList[result.size()]);
  }
}
