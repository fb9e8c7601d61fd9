package graph.algorithms;

import java.util.HashMap;
import java.util.Map;

/**
 * Both maps hold node and edge entries side by side. Each original item maps to its copy and back.
 */
class GraphCopy extends y.graph.Graph {
    Map originalToCopy;
    Map copyToOriginal = new HashMap();

    /*
     * Creates a copy of the specified original graph consisting of a node for
     * each of its nodes and an edge for each of its edges. The nodes and edges
     * of the copy and of the original are mapped to each other in both
     * directions.
     */
    public GraphCopy(y.graph.Graph original) {
        boolean interrupted = Deadline.stopRequested;

        originalToCopy = new HashMap();
        y.graph.Graph edgeSource = original;
        // Nodes must be copied first, because creating an edge below looks up the copies of both
        // its end nodes in originalToCopy.
        for (y.graph.NodeCursor nc = original.nodes(); nc.ok(); nc.next()) {
            y.graph.Node copy = createNode();
            copyToOriginal.put(copy, nc.node());

            if (interrupted) {
                edgeSource = this;
                break;
            }
            originalToCopy.put(nc.node(), copy);
        }
        // Edges of the copy are created in the original's edge order.
        for (y.graph.EdgeCursor ec = edgeSource.edges(); ec.ok(); ec.next()) {
            y.graph.Edge originalEdge = ec.edge();
            y.graph.Edge copyEdge = createEdge((y.graph.Node) originalToCopy.get(originalEdge.source()), (y.graph.Node) originalToCopy.get(originalEdge.target()));
            copyToOriginal.put(copyEdge, originalEdge);
            originalToCopy.put(originalEdge, copyEdge);

            if (interrupted) {
                break;
            }
        }
    }

    /**
     * Returns the node of the original graph that corresponds to the specified node of this copy.
     */
    public y.graph.Node getOriginalNode(y.graph.Node copy) {
        return (y.graph.Node) copyToOriginal.get(copy);
    }

    /**
     * Returns the node of this copy that corresponds to the specified node of the original graph.
     */
    public y.graph.Node getCopyNode(y.graph.Node original) {
        return (y.graph.Node) originalToCopy.get(original);
    }

    /**
     * Returns the edge of the original graph that corresponds to the specified edge of this copy.
     */
    public y.graph.Edge getOriginalEdge(y.graph.Edge copy) {
        return (y.graph.Edge) copyToOriginal.get(copy);
    }

    /**
     * Returns the edge of this copy that corresponds to the specified edge of the original graph.
     */
    public y.graph.Edge getCopyEdge(y.graph.Edge original) {
        return (y.graph.Edge) originalToCopy.get(original);
    }

    /**
     * For each item of the specified cursor, reads the value stored in
     * <code>copyMap</code> for the corresponding original item and stores it
     * for the item in <code>targetMap</code>.
     */
    public void mapOriginalValues(y.graph.NodeIterator copiedNodes, y.graph.DataMap copyMap, y.graph.EdgeSink targetMap) {
        boolean interrupted = Deadline.stopRequested;

        for (y.graph.NodeIterator nc = copiedNodes; nc.ok(); nc.next()) {
            Object node = nc.current();
            // targetMap is keyed by the copy's items. An item with no entry in copyToOriginal is
            // looked up in copyMap under null.
            targetMap.setInt(node, copyMap.getInt(copyToOriginal.get(node)));

            if (interrupted) {
                break;

            }

        }
    }

    /**
     * Like {@link #mapOriginalValues}, but reads the values with the other
     * accessor of <code>copyMap</code>.
     */
    public void mapOriginalValuesAlt(y.graph.NodeIterator copiedNodes, y.graph.DataMap copyMap, y.graph.EdgeSink targetMap) {
        boolean interrupted = Deadline.stopRequested;

        for (y.graph.NodeIterator nc = copiedNodes; nc.ok(); nc.next()) {
            Object node = nc.current();
            targetMap.setDouble(node, copyMap.getDouble(copyToOriginal.get(node)));

            if (interrupted) {
                break;

            }

        }
    }

    /**
     * For each item of the specified cursor, reads the value stored in
     * <code>copyMap</code> for the corresponding item of this copy and stores
     * it for the item in <code>targetMap</code>.
     */
    public void mapCopyValues(y.graph.NodeIterator originalNodes, y.graph.DataMap copyMap, y.graph.EdgeSink targetMap) {
        boolean interrupted = Deadline.stopRequested;

        for (y.graph.NodeIterator nc = originalNodes; nc.ok(); nc.next()) {
            Object node = nc.current();
            // Here the direction is reversed: targetMap is keyed by original items and the value
            // comes from the corresponding copy item.
            targetMap.setInt(node, copyMap.getInt(originalToCopy.get(node)));

            if (interrupted) {
                break;

            }

        }
    }

    /**
     * Creates a list of the edges of the original graph that correspond to the specified list
     * of edges of this copy. See getOriginalEdge.
     */
    public y.graph.EdgeList toOriginalEdges(y.graph.EdgeList copyList) {
        boolean interrupted = Deadline.stopRequested;

        y.graph.EdgeList edges = new y.graph.EdgeList();
        for (y.graph.EdgeCursor ec = copyList.edges(); ec.ok(); ec.next()) {
            y.graph.Edge copyEdge = ec.edge();

            if (interrupted) {
                return edges;

            }
            // HashMap.get yields null for an edge that is not part of this copy, so the result can
            // contain nulls. Order follows copyList.
            edges.add(getOriginalEdge(copyEdge));

        }
        return edges;
    }
}

// End of GraphCopy.java
