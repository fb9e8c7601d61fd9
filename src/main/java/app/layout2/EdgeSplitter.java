/*
 * Splits long edges into chains of small intermediate nodes, runs a wrapped layouter on the
 * enlarged graph, then folds each chain back into its original edge. splitEdges walks each edge's
 * path and inserts a node at every equal step, recording in a NodeMap and an EdgeSet which
 * original edge each new node and edge stands for. While the wrapped layouter runs, intermediate
 * nodes report their original edge's value under the restriction key through the split key.
 * Afterwards reattachEdges reinserts each original edge with the chain's points as its path,
 * deletes the chains, and the temporary map and set are disposed.
 */
package app.layout2;

import app.cursor.AbstractDataReader;
import app.geometry.Point2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import app.layout.ChainedLayouter;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

public class EdgeSplitter implements ChainedLayouter {
    /**
     * Key of the node data map that is overridden during the wrapped layouter's run and restored
     * afterwards; defaults to the selected-nodes key.
     */
    Object splitKey;
    /**
     * Key of the edge data map consulted for intermediate nodes, which report their original
     * edge's boolean under it; defaults to the selected-edges key.
     */
    Object restrictionKey;
    /**
     * Used as both width and height of every inserted node, so the default gives zero-sized nodes.
     */
    double bendOffset = 0;
    /**
     * The single wrapped layouter; while it is null, doLayout leaves the graph untouched.
     */
    LayouterKeys core;
    /**
     * Target spacing of inserted nodes; an edge is split only if its path is at least twice this
     * long.
     */
    double segmentLength = 100;

    public EdgeSplitter() {
        splitKey = LayouterKeys.SELECTED_NODES_KEY;
        restrictionKey = LayouterKeys.SELECTED_EDGES_KEY;
    }

    public Object getRestrictionKey() {
        return restrictionKey;
    }

    public void setRestrictionKey(Object restrictionKey) {
        if (restrictionKey == null)
            throw new IllegalArgumentException("null");
        this.restrictionKey = restrictionKey;
    }

    public Object getSplitKey() {
        return splitKey;
    }

    public void setSplitKey(Object splitKey) {
        if (splitKey == null)
            throw new IllegalArgumentException("null");
        this.splitKey = splitKey;
    }

    public void setSegmentLength(double segmentLength) {
        this.segmentLength = segmentLength;
    }

    public double getSegmentLength() {
        return segmentLength;
    }

    public double getBendOffset() {
        return bendOffset;
    }

    public void setBendOffset(double bendOffset) {
        this.bendOffset = bendOffset;
    }

    public boolean canLayout(final LayoutGraph graph) {
        return true;
    }

    public void doLayout(final LayoutGraph graph) {
        if (core != null) {
            final NodeMap splitNodes = graph.getNodeMap();
            EdgeSet edgeSet = graph.getEdgeSet();
            // Splitting must come first, because the reader below looks nodes up in splitNodes,
            // which splitEdges fills.
            splitEdges(graph, splitNodes, edgeSet, getSegmentLength());
            final Object splitKey = getSplitKey();
            // Both maps are read before the split key is overridden, so the reader and the later
            // restore see the caller's own map.
            final DataMap segmentData = graph.getDataMap(getRestrictionKey());
            final DataMap originalData = graph.getDataMap(splitKey);
            // Intermediate nodes answer with their original edge's boolean under the restriction
            // key, or false without that map; all other nodes keep their original value, or false
            // if no original map existed.
            graph.setDataMap(splitKey, new AbstractDataReader() {
                public boolean getBoolean(Object dataHolder) {
                    Object segment = splitNodes.get(dataHolder);
                    if (segment != null) {
                        if (segmentData != null) {
                            return segmentData.getBoolean(segment);
                        } else {
                            return false;
                        }
                    } else {
                        return originalData != null && originalData.getBoolean(dataHolder);
                    }
                }
            });
            core.doLayout(graph);
            // Drops the override; the caller's map is put back only if one existed, otherwise the
            // key stays unset.
            graph.removeDataMap(splitKey);
            if (originalData != null) {
                graph.setDataMap(splitKey, originalData);
            }
            // Must run before splitNodes is disposed, since reattachEdges recognizes chain nodes
            // through it.
            reattachEdges(graph, splitNodes);
            graph.disposeNodeMap(splitNodes);
            graph.disposeEdgeSet(edgeSet);
        }
    }

    private void splitEdges(LayoutGraph graph, NodeMap nodeMap, EdgeSet edgeSet, double segmentLength) {
        Edge[] edges = graph.getEdgeArray();
        for (int i = 0; i < edges.length; ++i) {
            splitEdge(graph, edges[i], nodeMap, edgeSet, segmentLength);
        }
    }

    /**
     * Example: a path of length 350 with segmentLength 100 gives 3 segments of 116.67, so nodes go
     * at 116.67 and 233.33 along the path, following its bends.
     */
    private void splitEdge(LayoutGraph graph, Edge e, NodeMap nodeMap, EdgeSet edgeSet, double segmentLength) {
        double edgeLength = EdgeRouteUtils.pathLength(graph, e);
        int segments = (int) (edgeLength / segmentLength);
        if (segments <= 1) {
            return;
        }
        int fixedNodes = segments - 1;
        // Evens out the spacing; since segments is rounded down, each step is at least
        // segmentLength.
        double segmentLength2 = edgeLength / segments;

        Config bends = graph.getPath(e);
        Point2 p1 = (Point2) bends.pop();
        Point2 p2 = null;
        Node s = e.getSource();
        // New nodes and edges are recorded against e itself, or against the edge e already stands
        // for in edgeSet.
        Edge segment = edgeSet.get(e) == null ? e : (Edge) edgeSet.get(e);
        // Path distance covered since the last inserted node, or since the start, carried over
        // from leg to leg.
        double done = 0;
        while (!bends.isEmpty()) {
            p2 = p1;
            p1 = (Point2) bends.pop();
            double bendLength = Point2.distance(p2, p1);
            double dx = (p1.x - p2.x) / bendLength;
            double dy = (p1.y - p2.y) / bendLength;
            // How far into this leg the next node belongs; e.g. with a step of 116.67 and 30
            // already done, the first node sits 86.67 into the leg.
            double mark = segmentLength2 - done;
            if (mark < bendLength) {
                for (; mark < bendLength; mark += segmentLength2) {
                    double x = p2.x + mark * dx;
                    double y = p2.y + mark * dy;

                    // insert an intermediate node
                    Node n = graph.createNode();
                    graph.setSize(n, bendOffset, bendOffset);
                    graph.setLocation(n, x, y);
                    // This entry marks the node as intermediate and ties it to its original edge;
                    // the data reader and reattachEdges rely on it.
                    nodeMap.set(n, segment);

                    // reconnect from previous intermediate node
                    edgeSet.set(graph.createEdge(s, n), segment);
                    s = n;
                }
                // After the loop, mark minus the step is the last node's position in this leg, so
                // done becomes the distance left beyond it.
                done = bendLength - (mark - segmentLength2);
            } else {
                done += bendLength;
            }
        }
        // Closes the chain from the last inserted node to the real target before e is removed.
        edgeSet.set(graph.createEdge(s, e.getTarget()), segment);
        graph.removeEdge(e);
    }

    /**
     * Runs toPolyline on every edge segments times, each pass averaging neighbouring points again.
     */
    private void subdivideEdges(LayoutGraph graph, int segments) {
        for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
            Edge e = ec.edge();
            for (int i = 0; i < segments; ++i) {
                toPolyline(graph, e);
            }
        }
    }

    /**
     * Replaces the bends with midpoints of consecutive path points, e.g. points A, B, C become
     * bends mid(A,B) and mid(B,C); an empty layout path is left alone.
     */
    private void toPolyline(LayoutGraph graph, Edge e) {
        if (graph.getLayoutPath(e).getPointCount() == 0) {
            return;
        }

        Config bends = graph.getPath(e);
        Point2 w = (Point2) bends.pop();
        Config result2 = new Config();
        while (!bends.isEmpty()) {
            Point2 p = (Point2) bends.pop();
            result2.add(Point2.midpoint(w, p));
            w = p;
        }
        graph.setBends(e, result2);
    }

    /**
     * The first pass rebuilds each original edge once: the first chain node seen whose original
     * edge is missing from the graph triggers it, and the reinsertion makes the chain's later
     * nodes skip.
     */
    private void reattachEdges(LayoutGraph graph, NodeMap nodeMap) {
        NodeCursor cursor = graph.getNodeCursor();
        for (; cursor.valid(); cursor.next()) {
            Node node = cursor.node();
            Edge segment = (Edge) nodeMap.get(node);
            if (segment != null && !graph.contains(segment)) {
                // found new edge;
                // walk back to the first intermediate node
                Node start = node;
                // Follows first in-edges back until a node without a NodeMap entry, leaving start
                // at the first chain node.
                Node prev = start.firstInEdge().getSource();
                while (nodeMap.get(prev) != null) {
                    start = prev;
                    prev = start.firstInEdge().getSource();
                }

                graph.reInsertEdge(segment);
                Edge se = start.firstInEdge();

                Point2 lastPoint = null;
                Point2 firstPoint = null;

                // collect all bends from all segments
                Config segVia = new Config();
                // Gathers source point, getLabelCollection points and target point of each chain
                // edge, skipping a point equal to the one just before, so shared points at chain
                // nodes appear once.
                Edge e = se;
                while (nodeMap.get(e.getTarget()) != null) {
                    lastPoint = graph.getSourcePoint(e);
                    if (!lastPoint.equals(firstPoint)) {
                        segVia.add(lastPoint);
                    }
                    segVia.addAll(graph.getLabelCollection(e));
                    firstPoint = graph.getTargetPoint(e);
                    if (!firstPoint.equals(lastPoint)) {
                        segVia.add(firstPoint);
                    }

                    e = e.getTarget().firstOutEdge();
                }
                // The final chain edge, into the original target, gets the same treatment after
                // the loop.
                lastPoint = graph.getSourcePoint(e);
                if (!lastPoint.equals(firstPoint)) {
                    segVia.add(lastPoint);
                }
                segVia.addAll(graph.getLabelCollection(e));
                firstPoint = graph.getTargetPoint(e);
                if (!firstPoint.equals(lastPoint)) {
                    segVia.add(firstPoint);
                }
                graph.setPath(segment, segVia);
            }
        }

        // Chain nodes are deleted only after all paths are built, because the first pass walks
        // through them.
        cursor = graph.getNodeCursor();
        for (; cursor.valid(); cursor.next()) {
            Node n = cursor.node();
            Object o = nodeMap.get(n);
            if (o != null) {
                graph.removeNode(n);
            }
        }
    }

    double averageEdgeLength(LayoutGraph graph) {
        double length = 0;
        for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
            Edge e = ec.edge();
            length += edgeLength(graph, e);
        }
        // With no edges this divides 0 by 0 and returns NaN.
        return length / graph.getEdgeCount();
    }

    double edgeLength(LayoutGraph graph, Edge e) {
        // Measures between the end nodes, ignoring bends, unlike the path length used for
        // splitting.
        return EdgeRouteUtils.distanceBetweenNodes(graph, e.getSource(), e.getTarget());
    }

    public LayouterKeys getChild() {
        return core;
    }

    /**
     * Replaces, rather than adds to, the single wrapped layouter.
     */
    public void addChild(LayouterKeys core) {
        this.core = core;
    }
}
