package layout.grouping;

import java.util.HashMap;
import java.util.Map;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * The group hierarchy of a graph, read from the data maps registered under
 * {@link GroupingKeys#groupKey}, {@link GroupingKeys#nodeIdKey} and
 * {@link GroupingKeys#parentNodeIdKey}. A node whose parent id names no node of the graph lies at
 * the top level, under the virtual root, which is represented by <code>null</code>. The hierarchy
 * is read once, when the map is created; {@link #dispose()} releases it.
 */
public class ContainmentMap {

  /** Loop-guard flags read by the grouping code; they stay false. */
  public static boolean debugMode, dumpEnabled, controlFlag;

  private final Graph graph;
  private Map parents = new HashMap();
  private Map children = new HashMap();
  private Map groups = new HashMap();
  /** The edges when the map was made; hiding nodes later does not take them out of it. */
  private final Edge[] edges;

  public ContainmentMap(Graph graph) {
    this.graph = graph;
    this.edges = graph.getEdgeArray();
    DataMap groupMap = graph.getDataMap(GroupingKeys.groupKey);
    DataMap idMap = graph.getDataMap(GroupingKeys.nodeIdKey);
    DataMap parentIdMap = graph.getDataMap(GroupingKeys.parentNodeIdKey);
    Map nodesById = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      nodesById.put(idMap != null ? idMap.get(v) : v, v);
      if (groupMap != null && groupMap.getBool(v)) {
        groups.put(v, Boolean.TRUE);
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Object parentId = parentIdMap != null ? parentIdMap.get(v) : null;
      Node parent = parentId != null ? (Node) nodesById.get(parentId) : null;
      if (parent == v) {
        parent = null;
      }
      parents.put(v, parent);
      NodeList list = (NodeList) children.get(parent);
      if (list == null) {
        list = new NodeList();
        children.put(parent, list);
      }
      list.add(v);
    }
  }

  /**
   * Whether the graph carries grouping information: a group map, a node id map and a parent id
   * map.
   */
  public static boolean isGrouped(Graph graph) {
    return graph.getDataMap(GroupingKeys.groupKey) != null
        && graph.getDataMap(GroupingKeys.nodeIdKey) != null
        && graph.getDataMap(GroupingKeys.parentNodeIdKey) != null;
  }

  /** Same as {@link #isGrouped(Graph)}. */
  public static boolean hasGroups(Graph graph) {
    return isGrouped(graph);
  }

  /** Same as {@link #isGrouped(Graph)}. */
  public static boolean isApplicable(Graph graph) {
    return isGrouped(graph);
  }

  /** Same as {@link #isGrouped(Graph)}. */
  public static boolean isGroupable(Graph graph) {
    return isGrouped(graph);
  }

  /** Same as {@link #isGrouped(Graph)}. */
  public static boolean hasGroupSubgraph(Graph graph) {
    return isGrouped(graph);
  }

  /** Whether the graph carries no grouping information. */
  public static boolean isEmpty(Graph graph) {
    return !isGrouped(graph);
  }

  /** Same as {@link #isEmpty(Graph)}. */
  public static boolean isTrivial(Graph graph) {
    return !isGrouped(graph);
  }

  /** The virtual root above the top-level nodes: <code>null</code>. */
  public Node getRoot() {
    return null;
  }

  /** Same as {@link #getRoot()}. */
  public Node root() {
    return getRoot();
  }

  /** Same as {@link #getRoot()}. */
  public Node getRootGroup() {
    return getRoot();
  }

  /** Same as {@link #getRoot()}. */
  public Node rootGroup() {
    return getRoot();
  }

  /** Same as {@link #getRoot()}. */
  public Node getRootNode() {
    return getRoot();
  }

  /** The group that directly contains the node, or the root for a top-level node. */
  public Node getParent(Node node) {
    return (Node) parents.get(node);
  }

  /** Same as {@link #getParent(Node)}. */
  public Node parent(Node node) {
    return getParent(node);
  }

  /** Same as {@link #getParent(Node)}. */
  public Node parentOf(Node node) {
    return getParent(node);
  }

  /** Same as {@link #getParent(Node)}. */
  public Node getParentGroup(Node node) {
    return getParent(node);
  }

  /** Same as {@link #getParent(Node)}. */
  public Node getGroupOf(Node node) {
    return getParent(node);
  }

  /** Same as {@link #getParent(Node)}. */
  public Node groupOf(Node node) {
    return getParent(node);
  }

  /** Same as {@link #getParent(Node)}. */
  public Node getGroupNode(Node node) {
    return getParent(node);
  }

  /** Whether the node lies inside a group rather than at the top level. */
  public boolean isContained(Node node) {
    return getParent(node) != getRoot();
  }

  /** A new list of the nodes directly inside the group, or of the top-level nodes for the root. */
  public NodeList getChildren(Node group) {
    NodeList list = (NodeList) children.get(group);
    return list != null ? new NodeList(list.nodes()) : new NodeList();
  }

  /** Same as {@link #getChildren(Node)}. */
  public NodeList childrenOf(Node group) {
    return getChildren(group);
  }

  /** Same as {@link #getChildren(Node)}. */
  public NodeList getChildNodes(Node group) {
    return getChildren(group);
  }

  /** Same as {@link #getChildren(Node)}. */
  public NodeList getContainedNodes(Node group) {
    return getChildren(group);
  }

  /** Same as {@link #getChildren(Node)}. */
  public NodeList membersOf(Node group) {
    return getChildren(group);
  }

  /** Same as {@link #getChildren(Node)}. */
  public NodeList memberNodes(Node group) {
    return getChildren(group);
  }

  public boolean hasChildren(Node group) {
    NodeList list = (NodeList) children.get(group);
    return list != null && !list.isEmpty();
  }

  /** All nodes inside the group at any depth, each before its own children (breadth first). */
  public NodeList getDescendants(Node group) {
    NodeList result = new NodeList();
    NodeList queue = getChildren(group);
    while (!queue.isEmpty()) {
      Node v = queue.popNode();
      result.add(v);
      NodeList list = (NodeList) children.get(v);
      if (list != null) {
        queue.addAll(list);
      }
    }
    return result;
  }

  /** Same as {@link #getDescendants(Node)}. */
  public NodeList descendantsOf(Node group) {
    return getDescendants(group);
  }

  /** Whether the node is marked as a group in the group map. */
  public boolean isGroupNode(Node node) {
    return groups.containsKey(node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isGroup(Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isGrouped(Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isExcluded(Node node) {
    return isGroupNode(node);
  }

  /**
   * The ancestor of <code>node</code> (or <code>node</code> itself) that lies directly inside
   * <code>group</code>, or <code>null</code> if <code>node</code> is not inside the group.
   */
  public Node getRepresentative(Node node, Node group) {
    Node current = node;
    while (current != null) {
      Node parent = getParent(current);
      if (parent == group) {
        return current;
      }
      current = parent;
    }
    return null;
  }

  /** Edges that end inside the group and start outside it. */
  public EdgeList getEdgesGoingIn(Node group) {
    EdgeList result = new EdgeList();
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      if (isInside(e.target(), group) && !isInside(e.source(), group)) {
        result.add(e);
      }
    }
    return result;
  }

  /** Same as {@link #getEdgesGoingIn(Node)}. */
  public EdgeList getIncomingEdges(Node group) {
    return getEdgesGoingIn(group);
  }

  /** Edges that start inside the group and end outside it. */
  public EdgeList getEdgesGoingOut(Node group) {
    EdgeList result = new EdgeList();
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      if (isInside(e.source(), group) && !isInside(e.target(), group)) {
        result.add(e);
      }
    }
    return result;
  }

  /** Same as {@link #getEdgesGoingOut(Node)}. */
  public EdgeList getOutgoingEdges(Node group) {
    return getEdgesGoingOut(group);
  }

  private boolean isInside(Node node, Node group) {
    return node != group && getRepresentative(node, group) != null;
  }

  /** Releases the hierarchy; the map must not be used afterwards. */
  public void dispose() {
    parents = new HashMap();
    children = new HashMap();
    groups = new HashMap();
  }

  /** Same as {@link #dispose()}. */
  public void release() {
    dispose();
  }
}
