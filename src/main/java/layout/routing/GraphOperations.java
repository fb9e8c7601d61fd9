/*
 * Declares the operations on a layered graph that layout stages receive through LayoutStage2. They
 * look up and create NodeChain slots by a row flag and an index, add, insert, move and delete
 * nodes, create and relink edges, and read NodeCursor and LayoutContext data for nodes and edges.
 * As an interface it holds no state; any shared data lives in the implementation. Several methods
 * come in pairs whose second form, named with a With suffix, takes an extra SortKey.
 */
package layout.routing;

import java.awt.geom.Rectangle2D;
import y.graph.Edge;
import y.graph.EdgeList;
import y.graph.Node;
import app.layout.ArrowEnd;

public interface GraphOperations
{
    NodeChain createSlot(final boolean isRow, final int index);

    NodeChain findSlot(final boolean isRow, final int index);

    void assignSlot(final NodeChain chain, final boolean isRow);

    EdgeList getEdgeData(final Edge edge);

    void clearEdgeData(final Edge edge);

    void addNode(Node newNode);

    void removeNode(final Node node);

    Node getNodeGroup(final Edge edge, final boolean isRow);

    /**
     * Takes the same arguments as getNodeGroup plus a SortKey; the other With-suffixed methods
     * extend their plain counterparts the same way.
     */
    Node getNodeGroupWith(final Edge edge, final boolean isRow, final SortKey sortKey);

    Edge getOwnerOf(final Node node);

    Node insertNode(final NodeChain chain, final Node anchor, final Edge edge);

    Node insertNodeWith(final NodeChain chain, final Node anchor, final Edge edge, final SortKey sortKey);

    void deleteNode(final Node node);

    Node lookupItem(final NodeChain chain, final Object item);

    Node findNodeAt(final NodeChain chain, final Edge edge);

    Node findNodeAtWith(final NodeChain chain, final Edge edge, final SortKey sortKey);

    Node collectNodesIn(final NodeChain chain, final Rectangle2D.Double bounds, final Edge[] edges);

    void normalizeNode(final Node node);

    /**
     * connectNodes and linkNodes share one signature (two nodes, an edge, the row flag and a
     * rightToLeft flag), and each returns an Edge.
     */
    Edge connectNodes(final Node fromNode, final Node toNode, final Edge edge, final boolean isRow, final boolean rightToLeft);

    Edge linkNodes(final Node fromNode, final Node toNode, final Edge edge, final boolean isRow, final boolean rightToLeft);

    Edge mergeNodes(final Node fromNode, final Node toNode, final Edge edge);

    Edge splitNodes(final Node fromNode, final Node toNode, final Edge edge);

    Edge replaceNode(final NodeChain chain, final Edge edge, final Node newNode);

    Edge getParentNode(final Edge edge);

    Node resolveNode(final NodeChain chain, final Edge edge);

    Edge getRootNode(final Node node);

    NodeCursor getNodeInfo(final Node node);

    NodeCursor getEdgeInfo(final Node node1, final Node node2, final Edge edge);

    NodeCursor getInfoFor(final Node node, final Edge edge);

    NodeCursor getInfoForWith(final Node node, final Edge edge, final SortKey sortKey);

    /**
     * This is the only info lookup with a boolean and an untyped key; the others select by node,
     * edge and an optional SortKey.
     */
    NodeCursor getInfoByKey(final Node node, final Object key, final boolean inferRoot);

    Node moveNode(final Node node, final NodeChain chain, final byte mode);

    Node createNode();

    /** Creates an edge of the layered graph between two of its nodes. */
    Edge createEdge(Node source, Node target);

    LayoutContext getEdgeLabel(final Edge edge);

    LayoutContext getEdgeBend(final Edge edge);

    LayoutContext getEdgeBendInfo(final Edge edge);

    void resetEdge(final Edge edge);

    LayoutContext setPortConstraint(final Edge edge, final boolean atSource, final ArrowEnd arrowEnd);

    LayoutContext getEdgeValue(final Edge edge, final Object key, final Object value);

    Edge findCommonNode(final Node fromNode, final Node toNode);

    Node getNodeAux(final Node node, final Object key, final NodeChain chain, final Edge edge);

    /**
     * Creates, in the given layer, the node that stands for a group at the end of an edge that
     * leaves or enters it, and returns it.
     */
    Node createProxyNode(final Node group, final LayoutNode groupData, final NodeChain chain, final Edge edge);
}
