/*
 * Extends the layout graph with attribute storage per node and per edge: node bounds, edge paths,
 * arrays of port sources per node and port layout specs per edge. Bounds and paths are created on
 * first read and stored, so repeated reads return the same mutable object. The two array setters
 * also maintain reverse maps from each port source to its node and from each spec to its edge, and
 * getOwner and getOwnerEdge read those maps.
 */
package app.layout;

import app.cursor.GraphCopier;
import java.util.HashMap;
import java.util.Map;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeIterator;
import y.graph.NodeMap;

/**
 * Provides additional accessors for the model information
 */
public class GraphMappings extends LayoutGraph {
  private NodeMap nodeStyles;
  private EdgeSet edgeStyles;
  protected NodeMap nodePorts;
  protected EdgeSet edgeBends;
  /**
   * Reverse index of nodePorts, filled only by setNodePorts. A port source listed under two nodes
   * maps to whichever node was set last.
   */
  protected Map portOwners = new HashMap();
  protected Map bendOwners = new HashMap();

  public GraphMappings() {
    this.nodeStyles = createNodeMap();
    this.nodePorts = createNodeMap();
    this.edgeStyles = createEdgeSet();
    this.edgeBends = createEdgeSet();
  }

  public GraphMappings(LayoutGraph layoutGraph) {
    this(layoutGraph, layoutGraph.nodes());
  }

  public GraphMappings(LayoutGraph layoutGraph, NodeIterator graph) {
    super(layoutGraph, graph);
    this.nodeStyles = createNodeMap();
    this.edgeStyles = createEdgeSet();
    this.nodePorts = createNodeMap();
    this.edgeBends = createEdgeSet();
  }

  /**
   * Returns a new factory on every call.
   */
  protected GraphCopier.CopyFactory getLayoutModel() {
    return new GraphCopyFactories.DefaultCopyFactory();
  }
  
  /**
   * Copy constructor.
   */
  public GraphMappings(GraphMappings other, NodeIterator graph) {
    // The cast selects the LayoutGraph overload, since without it this call would resolve back to
    // this constructor. The new instance starts with empty attribute maps rather than the other
    // graph's entries.
    this((LayoutGraph) other, graph);
  }



  /**
   * Creates and stores a BoundsBox on first access, so the returned object holds the node's live
   * bounds and changes made to it persist.
   */
  public MutableBounds getNodeLayout(Node node) {
    MutableBounds style = (MutableBounds) nodeStyles.get(node);
    if (style == null) {
      style = createNodeStyle();
      nodeStyles.set(node, style);
    }
    return style;
  }

  public void setNodeStyle(Node node, MutableBounds nodeStyle) {
    nodeStyles.set(node, nodeStyle);
  }

  public void setEdgeStyle(Edge edge, LayoutPath edgeStyle) {
    edgeStyles.set(edge, edgeStyle);
  }

  public LayoutPath getLabelLayout(Edge edge) {
    LayoutPath style = (LayoutPath) edgeStyles.get(edge);
    if (style == null) {
      style = createEdgeStyle();
      edgeStyles.set(edge, style);
    }
    return style;
  }

  /**
   * Stores an empty array on first read, so a node without ports yields a zero-length array, never
   * null.
   */
  public PortSource[] getNodeLabels(Node node) {
    PortSource[] ports = (PortSource[]) nodePorts.get(node);
    if (ports == null) {
      ports = new PortSource[0];
      nodePorts.set(node, ports);
    }
    return ports;
  }
  
  /**
   * Associates a port source with the specified node.
   * @param node the node for the port source to associate with.
   * @param port a source of ports
   */
  public void setNodePort(Node node, PortSource port) {
    setNodePorts(node, new PortSource[] { port });
  }

  /**
   * Unregisters the node's previous ports from portOwners before storing the new array, then
   * registers each new port. The ports argument must not be null, because its length is read. For
   * example, replacing [a, b] with [b, c] removes a and b and then maps b and c to the node.
   */
  public void setNodePorts(Node node, PortSource[] ports) {
    Object portsObj = nodePorts.get(node);
    replace: {
      if (portsObj instanceof PortSource[]) {
        PortSource[] p = (PortSource[]) portsObj;
        for (int i = 0; i < p.length; i++) {
          PortSource nodePort = p[i];
          portOwners.remove(nodePort);
          if (LayoutGraph.loopBreakFlag) {
            break replace;
          }
        }
      }
      nodePorts.set(node, ports);
    }
    for (int i = 0; i < ports.length; i++) {
      PortSource nodePort = ports[i];
      portOwners.put(nodePort, node);
      if (LayoutGraph.loopBreakFlag) {
        break;
      }
    }
  }

  /**
   * Works like setNodePorts for edges, keeping bendOwners in step with edgeBends.
   */
  public void setEdgeBends(Edge edge, PortLayoutSpec[] labels) {
    Object portsObj = edgeBends.get(edge);
    replace: {
      if (portsObj instanceof PortLayoutSpec[]) {
        PortLayoutSpec[] p = (PortLayoutSpec[]) portsObj;
        for (int i = 0; i < p.length; i++) {
          PortLayoutSpec portSpec = p[i];
          bendOwners.remove(portSpec);
          if (LayoutGraph.loopBreakFlag) {
            break replace;
          }
        }
      }
      edgeBends.set(edge, labels);
    }
    for (int i = 0; i < labels.length; i++) {
      bendOwners.put(labels[i], edge);
      if (LayoutGraph.loopBreakFlag) {
        break;
      }
    }
  }

  public PortLayoutSpec[] getEdgeLabels(Edge edge) {
    PortLayoutSpec[] bends = (PortLayoutSpec[]) edgeBends.get(edge);
    if (bends == null) {
      bends = new PortLayoutSpec[0];
      edgeBends.set(edge, bends);
    }
    return bends;
  }

  /**
   * Returns null for a port source never passed to setNodePorts, or one dropped by a later
   * replacement.
   */
  public Node getOwner(PortSource port) {
    return (Node) portOwners.get(port);
  }

  public Edge getOwnerEdge(PortLayoutSpec portSpec) {
    return (Edge) bendOwners.get(portSpec);
  }

  /**
   * Factory hooks used by the lazy getters; a subclass can override them to supply other path or
   * bounds types.
   */
  protected LayoutPath createEdgeStyle() {
    return new DefaultLayoutPath();
  }

  protected MutableBounds createNodeStyle() {
    return new BoundsBox();
  }
}
