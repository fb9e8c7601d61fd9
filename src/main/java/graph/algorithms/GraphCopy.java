package graph.algorithms;

import java.util.HashMap;
import java.util.Map;

/**
 * Both maps hold node and edge entries side by side. Each original item maps to its copy and back.
 */
class GraphCopy extends y.d.d {
    Map originalToCopy;
    Map copyToOriginal = new HashMap();

    /*
     * Creates a copy of the specified original graph consisting of a node for
     * each of its nodes and an edge for each of its edges. The nodes and edges
     * of the copy and of the original are mapped to each other in both
     * directions.
     */
    public GraphCopy(y.d.d original) {
        boolean interrupted = Deadline.stopRequested;

        originalToCopy = new HashMap();
        y.d.d edgeSource = original;
        // Nodes must be copied first, because creating an edge below looks up the copies of both
        // its end nodes in originalToCopy.
        for (y.d.e nc = original.b(); nc.do_(); nc.if_()) {
            y.d.y_2 copy = try__2();
            copyToOriginal.put(copy, nc.c());

            if (interrupted) {
                edgeSource = this;
                break;
            }
            originalToCopy.put(nc.c(), copy);
        }
        // Edges of the copy are created in the original's edge order.
        for (y.d.z ec = edgeSource.int__3(); ec.do_(); ec.if_()) {
            y.d.h originalEdge = ec.f();
            y.d.h copyEdge = a((y.d.y_2) originalToCopy.get(originalEdge.j()), (y.d.y_2) originalToCopy.get(originalEdge.h()));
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
    public y.d.y_2 getOriginalNode(y.d.y_2 copy) {
        return (y.d.y_2) copyToOriginal.get(copy);
    }

    /**
     * Returns the node of this copy that corresponds to the specified node of the original graph.
     */
    public y.d.y_2 getCopyNode(y.d.y_2 original) {
        return (y.d.y_2) originalToCopy.get(original);
    }

    /**
     * Returns the edge of the original graph that corresponds to the specified edge of this copy.
     */
    public y.d.h getOriginalEdge(y.d.h copy) {
        return (y.d.h) copyToOriginal.get(copy);
    }

    /**
     * Returns the edge of this copy that corresponds to the specified edge of the original graph.
     */
    public y.d.h getCopyEdge(y.d.h original) {
        return (y.d.h) originalToCopy.get(original);
    }

    /**
     * For each item of the specified cursor, reads the value stored in
     * <code>copyMap</code> for the corresponding original item and stores it
     * for the item in <code>targetMap</code>.
     */
    public void mapOriginalValues(y.d.g copiedNodes, y.d.k copyMap, y.d.m targetMap) {
        boolean interrupted = Deadline.stopRequested;

        for (y.d.g nc = copiedNodes; nc.do_(); nc.if_()) {
            Object node = nc.for_();
            // targetMap is keyed by the copy's items. An item with no entry in copyToOriginal is
            // looked up in copyMap under null.
            targetMap.a(node, copyMap.a(copyToOriginal.get(node)));

            if (interrupted) {
                break;

            }

        }
    }

    /**
     * Like {@link #mapOriginalValues}, but reads the values with the other
     * accessor of <code>copyMap</code>.
     */
    public void mapOriginalValuesAlt(y.d.g copiedNodes, y.d.k copyMap, y.d.m targetMap) {
        boolean interrupted = Deadline.stopRequested;

        for (y.d.g nc = copiedNodes; nc.do_(); nc.if_()) {
            Object node = nc.for_();
            targetMap.a(node, copyMap.do_(copyToOriginal.get(node)));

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
    public void mapCopyValues(y.d.g originalNodes, y.d.k copyMap, y.d.m targetMap) {
        boolean interrupted = Deadline.stopRequested;

        for (y.d.g nc = originalNodes; nc.do_(); nc.if_()) {
            Object node = nc.for_();
            // Here the direction is reversed: targetMap is keyed by original items and the value
            // comes from the corresponding copy item.
            targetMap.a(node, copyMap.a(originalToCopy.get(node)));

            if (interrupted) {
                break;

            }

        }
    }

    /**
     * Creates a list of the edges of the original graph that correspond to the specified list
     * of edges of this copy. See getOriginalEdge.
     */
    public y.d.a toOriginalEdges(y.d.a copyList) {
        boolean interrupted = Deadline.stopRequested;

        y.d.a edges = new y.d.a();
        for (y.d.z ec = copyList.c(); ec.do_(); ec.if_()) {
            y.d.h copyEdge = ec.f();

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
