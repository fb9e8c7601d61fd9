/*
 * Computes horizontal node positions for a graph already split into ordered layers. Each of four
 * passes builds vertical blocks by tying every node to a median upper neighbour, skipping edges
 * flagged by markConflicts. It then places each block at the leftmost position its left neighbours
 * allow, grouping blocks into classes, and pulls each class toward its right neighbours. Between
 * passes, mirrorLayers and flipLayers rewrite the layers, edges and ports in place, and the second
 * call of each undoes the first. All per-node arrays are shared across the methods: initArrays
 * must run first and resetPass before every pass. The combined x values are written to node
 * centres.
 */
package layout.hierarchic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import y.util.Maps;
import app.geometry.Point2;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import layout.hierarchic.NodeOrderComparator;
import layout.hierarchic.AbstractLayouter;
import y.graph.Config;
import y.graph.Graph;
import y.graph.NodeCursor;
import y.graph.Edge;
import y.graph.NodeMap;
import y.graph.EdgeSet;
import y.graph.DataMap;
import y.graph.ListCell;
import y.graph.NodeList;
import y.graph.Node;
import y.graph.EdgeCursor;

/**
 * Assigns x coordinates layer by layer. Four alignment passes over mirrored and flipped copies of
 * the layering each fill one row of candidates, and combineCandidates merges the four rows.
 */
public class NodeAligner extends AbstractLayouter {

    /**
     * Position of each node inside its layer, indexed by node index.
     */
    private int[] order;
    /**
     * Left neighbour in the layer, or -1 for the first node; nextNode is the same toward the
     * right.
     */
    private int[] prevNode;
    private int[] nextNode;
    /**
     * One flag per edge index; markConflicts writes it through an edge map, and computeMedians
     * never aligns along a flagged edge.
     */
    private boolean[] flagged;
    /**
     * Block root of each node; root and alignNext together form a ring per block that starts and
     * ends at the root.
     */
    private int[] root;
    private int[] alignNext;
    /**
     * Four rows of x values indexed by node index, one row per pass; Double.MAX_VALUE marks a
     * block not yet placed.
     */
    private double[][] candidates;
    /**
     * Shift per class root, with Double.MAX_VALUE meaning no shift was found.
     */
    private double[] classShift;
    private int[] classRoot;
    private boolean[] visited;
    /**
     * Per-node x offsets read from the label layout of the aligned edge; edgeWeight is taken from
     * the target point and sepWeight from the source point.
     */
    private double[] edgeWeight;
    private double[] sepWeight;
    /**
     * Holds the node width, despite the name.
     */
    private double[] edgeLength;
    /**
     * Minimum gap between a node and its right neighbour, stored on the left node.
     */
    private double[] spacing;

    // Computes four candidate coordinates, one per alignment direction, and combines them.
    protected void computeCoordinates(NodeList[] xs, DataMap dataMap) {
        LayoutGraph graph = this.layoutGraph;
        initRows(graph, xs);
        initArrays(graph, xs);
        // Conflicts are marked once, on the original layering; edges keep their indices through
        // the later mirroring and flipping, so the flags stay attached to the same edges.
        markConflicts(xs, Maps.createBoolEdgeMap(flagged), dummyMap, order);

        resetPass(graph, candidates[0]);
        computeMedians(graph, xs);
        placeBlocks(graph, candidates[0], xs);
        // Reversing the layers turns the next pass into a right-to-left alignment.
        mirrorLayers(xs);

        resetPass(graph, candidates[1]);
        computeMedians(graph, xs);
        placeBlocks(graph, candidates[1], xs);
        mirrorLayers(xs);

        // Pass 1 ran on mirrored layers, so negating its values maps them back onto the original x
        // axis; candidates[2] needs no negation because flipping reverses only the layer order.
        negate(candidates[1]);
        // Swaps top and bottom so passes 2 and 3 align against the lower layers.
        flipLayers(xs);

        resetPass(graph, candidates[2]);
        computeMedians(graph, xs);
        placeBlocks(graph, candidates[2], xs);
        mirrorLayers(xs);

        resetPass(graph, candidates[3]);
        computeMedians(graph, xs);
        placeBlocks(graph, candidates[3], xs);
        mirrorLayers(xs);

        negate(candidates[3]);
        flipLayers(xs);

        // Only runs after all four rows are filled and the graph is back in its original layering
        // and edge direction.
        combineCandidates(graph);
    }

    /**
     * Flips the sign of every entry in place.
     */
    void negate(double[] ds) {
        final int debug = AbstractLayouter.stop;
        int index = 0;
        while (index < ds.length) {
            ds[index] = -ds[index];
            index++;
            if (debug != 0)
                break;
        }
    }

    // Reverses every layer, rebuilds the neighbour tables and mirrors the edge ports.
    void mirrorLayers(NodeList[] xs) {
        final int debug = AbstractLayouter.stop;
        int layer = 0;
        while (layer < xs.length) {
            // Reversing alone would leave order, neighbours and spacing describing the old
            // direction, so the loop below rebuilds them.
            xs[layer].reverse();
            layer++;
            if (debug != 0)
                break;
        }
        if (debug == 0)
            layer = 0;

        while (layer < xs.length) {
            int position = 0;
            Node previous = null;
            NodeCursor cursor = xs[layer].nodes();
            while (cursor.ok()) {
                Node node = cursor.node();
                int id = node.index();
                order[id] = position++;
                prevNode[id] = (previous == null) ? -1 : previous.index();
                nextNode[id] = -1;
                if (previous != null) {
                    nextNode[previous.index()] = id;
                    // The gap between previous and id was stored on id while id was on the left.
                    // For example, for A, B with spacing[A] = 15, the reversed B, A gets
                    // spacing[B] = 15.
                    spacing[previous.index()] = spacing[id];
                }
                previous = node;
                int degree = node.inDegree();
                // Each in-edge except the last is reinserted relative to the original last one,
                // which reverses the in-edge list so the median scan walks sources in the new
                // left-to-right order; out-edges are handled the same way below.
                if (degree > 1) {
                    Edge first = node.lastInEdge();
                    Edge edge = node.firstInEdge();
                    while (degree > 1) {
                        Edge current = edge;
                        edge = edge.nextInEdge();
                        layoutGraph.changeEdge(current, current.nextOutEdge(), first, 1, 0);
                        degree--;
                        if (debug != 0)
                            break;
                    }
                }
                degree = node.outDegree();
                if (degree > 1) {
                    Edge first = node.lastOutEdge();
                    Edge edge = node.firstOutEdge();
                    while (degree > 1) {
                        Edge current = edge;
                        edge = edge.nextOutEdge();
                        layoutGraph.changeEdge(current, first, current.nextInEdge(), 0, 1);
                        degree--;
                        if (debug != 0)
                            break;
                    }
                }
                cursor.next();
                if (debug != 0)
                    break;
            }

            layer++;
            if (debug != 0)
                break;
        }

        // Port offsets are mirrored horizontally by negating their x and keeping y, matching the
        // reversed layers.
        for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            Point2 sourcePoint = layoutGraph.getSourcePortOffset(edge);
            layoutGraph.setPortOffset(edge, new Point2((-sourcePoint.getX()), (sourcePoint.getY())));
            Point2 targetPoint = layoutGraph.getTargetPortOffset(edge);
            layoutGraph.setTargetPortOffset(edge, new Point2((-targetPoint.getX()), (targetPoint.getY())));
            if (debug != 0)
                break;
        }
    }

    // Reverses all edges, swaps their ports and reverses the order of the layers.
    void flipLayers(NodeList[] xs) {
        final int debug = AbstractLayouter.stop;
        for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            layoutGraph.reverseEdge(edge);
            // After reverseEdge the endpoints have swapped, so the two port offsets are swapped to
            // stay on the same nodes.
            Point2 p1 = layoutGraph.getSourcePortOffset(edge);
            Point2 p2 = layoutGraph.getTargetPortOffset(edge);
            layoutGraph.setTargetPortOffset(edge, p1);
            layoutGraph.setPortOffset(edge, p2);
            if (debug != 0)
                break;
        }

        // Popping from the end refills xs in reverse, so the bottom layer becomes layer 0.
        Config stack = new Config(xs);
        for (int layer = 0; layer < xs.length; layer++) {
            xs[layer] = (NodeList) stack.popLast();
            if (debug != 0)
                break;
        }

        // Re-sorts the edge lists by the current order array so adjacency lists follow layer
        // positions again after the reversal.
        NodeOrderComparator primaryOrder = new NodeOrderComparator(order, NodeOrderComparator.TARGET_COORDINATE_ORDER);
        NodeOrderComparator secondaryOrder = new NodeOrderComparator(order, NodeOrderComparator.SOURCE_COORDINATE_ORDER);
        layoutGraph.sortEdges(primaryOrder, secondaryOrder);
    }

    protected void initArrays(Graph graph, NodeList[] xs) {
        final int debug = AbstractLayouter.stop;
        int nodeCount = graph.nodeCount();
        int edgeCount = graph.edgeCount();
        // Each array is sized by node or edge count and indexed by Node.index() or Edge.index(),
        // so indices must be dense for the run.
        order = new int[nodeCount];
        prevNode = new int[nodeCount];
        nextNode = new int[nodeCount];
        root = new int[nodeCount];
        alignNext = new int[nodeCount];
        classRoot = new int[nodeCount];
        edgeLength = new double[nodeCount];
        spacing = new double[nodeCount];
        candidates = new double[4][nodeCount];
        classShift = new double[nodeCount];
        edgeWeight = new double[nodeCount];
        sepWeight = new double[nodeCount];
        visited = new boolean[nodeCount];
        flagged = new boolean[edgeCount];

        for (int layer = 0; layer < xs.length; layer++) {
            int position = 0;
            Node previous = null;
            NodeCursor cursor = xs[layer].nodes();
            while (cursor.ok()) {
                Node node = cursor.node();
                int id = node.index();
                order[id] = position++;
                if (debug != 0)
                    break;
                prevNode[id] = (previous == null) ? -1 : previous.index();
                nextNode[id] = -1;
                if (previous != null) {
                    nextNode[previous.index()] = id;
                    // Every gap starts at minNodeDistance; the last node of a layer keeps 0
                    // because it has no right neighbour.
                    spacing[previous.index()] = minNodeDistance;
                }
                edgeLength[id] = layoutGraph.getWidth(node);
                previous = node;
                cursor.next();
                if (debug != 0)
                    break;
            }
        }

        // Sorting the in- and out-edges by the positions of their endpoints is what lets
        // computeMedians reach the median in-edge by counting from the first one.
        graph.sortEdges(new NodeOrderComparator(order, NodeOrderComparator.SOURCE_ORDER), new NodeOrderComparator(order, NodeOrderComparator.TARGET_ORDER));
    }

    protected void resetPass(Graph graph, double[] ds) {
        final int debug = AbstractLayouter.stop;
        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
            int id = (cursor.node()).index();
            // Every node starts as a one-node block and a one-node class with an unset coordinate;
            // the weights are cleared so offsets from an earlier pass cannot leak in.
            root[id] = id;
            alignNext[id] = id;
            ds[id] = Double.MAX_VALUE;
            classRoot[id] = id;
            classShift[id] = Double.MAX_VALUE;
            visited[id] = false;
            edgeWeight[id] = 0.0;
            sepWeight[id] = 0.0;
            if (debug != 0)
                break;
        }
    }

    // Marks edges that cross an inner segment between two dummy nodes.
    public static void markConflicts(NodeList[] xs, EdgeSet conflicts, NodeMap dummyMap, int[] positions) {
        final int debug = AbstractLayouter.stop;
        // Only layers 2 through xs.length - 2 are scanned; edges into other layers are never
        // flagged.
        int layer = 2;
        key:
        while (layer < xs.length - 1) {
            int lastLimit = -1;
            int scanned = 0;
            int position = 0;
            NodeCursor scan = xs[layer].nodes();
            NodeCursor cursor = xs[layer].nodes();
            while (cursor.ok()) {
                Node node = cursor.node();
                Node upper = null;
                boolean inner = false;
                // An inner segment is a single in-edge whose source and target both have an entry
                // in dummyMap.
                if (node.inDegree() == 1) {
                    upper = node.firstInEdge().source();
                    if (dummyMap.get(upper) != null && dummyMap.get(node) != null)
                        inner = true;
                }
                if ((position == xs[layer].size() - 1) || inner) {
                    // limit is the upper position of the inner segment, or the size of the upper
                    // layer when the layer's last node closes the final stretch.
                    int limit = inner ? positions[upper.index()] : xs[layer - 1].size();
                    while (scanned <= position) {
                        for (EdgeCursor edges = (scan.node()).inEdges(); edges.ok(); edges.next()) {
                            int otherPosition = positions[(edges.edge()).source().index()];
                            // Marks every in-edge of the nodes scanned so far whose source lies
                            // outside [lastLimit, limit]. For example, with an inner segment from
                            // upper position 3 and lastLimit -1, an edge from upper position 4 is
                            // flagged, while the segment itself at 3 is not.
                            if ((otherPosition < lastLimit) || (otherPosition > limit))
                                conflicts.setBool(edges.edge(), true);
                            if (debug != 0)
                                break;
                        }
                        scan.next();
                        scanned++;
                        if (debug != 0)
                            break;
                    }
                    // The next stretch of nodes may not cross this inner segment from the left.
                    lastLimit = limit;
                }
                position++;
                cursor.next();
                if (debug != 0)
                    break key;
            }
            layer++;
            if (debug != 0)
                break;
        }
    }

    // Aligns every node with a median neighbour of the previous layer.
    public void computeMedians(LayoutGraph layoutGraph, NodeList[] xs) {
        final int debug = AbstractLayouter.stop;
        int layer = 1;
        while (layer < xs.length) {
            int lastAligned = -1;
            ListCell cell = xs[layer].firstCell();
            while (cell != null) {
                Node node = (Node) cell.getInfo();
                int id = node.index();
                int degree = node.inDegree();
                if (degree != 0) {
                    // These are 1-based median positions among the in-edges. For example, degree 4
                    // gives 2 and 3, and degree 3 gives 2 for both, so only one edge is tried.
                    int lowerMedian = (int) Math.floor((degree + 1.0) / 2.0);
                    int upperMedian = (int) Math.ceil((degree + 1.0) / 2.0);
                    int index = 1;
                    Edge edge = node.firstInEdge();
                    while (index < lowerMedian) {
                        index++;
                        edge = edge.nextInEdge();
                        if (debug != 0)
                            break;
                    }
                    boolean aligned = false;
                    while (index <= upperMedian && !aligned) {
                        LayoutPath layout = layoutGraph.getLabelLayout(edge);
                        int other = edge.source().index();
                        // A node is aligned only while its ring is still itself, along an
                        // unflagged edge, and to a source strictly right of the last one aligned
                        // in this layer, so no two alignments in a layer cross.
                        if ((alignNext[id] == node.index()) && (!flagged[edge.index()]) && (lastAligned < order[other])) {
                            lastAligned = order[other];
                            alignNext[other] = node.index();
                            // Appends the node to the source's block and closes the ring back to
                            // the shared root.
                            root[id] = root[other];
                            alignNext[id] = root[id];
                            aligned = true;
                            // These label-layout x values become offsets that placeBlock and its
                            // final loop apply between consecutive block members.
                            sepWeight[other] = layout.getSourcePoint().getX();
                            edgeWeight[id] = layout.getTargetPoint().getX();
                        }
                        edge = edge.nextInEdge();
                        index++;
                        if (debug != 0)
                            break;
                    }
                }
                cell = cell.succ();
                if (debug != 0)
                    break;
            }
            layer++;
            if (debug != 0)
                return;
        }
    }

    protected void placeBlocks(LayoutGraph layoutGraph, double[] ds, NodeList[] xs) {
        final int debug = AbstractLayouter.stop;

        // Blocks are placed from the last layer to the first, left to right, and only from their
        // roots; placeBlock places any left-neighbour blocks that are still unset on demand.
        outer:
        for (int layer = xs.length - 1; layer >= 0; layer--) {
            for (ListCell cell = xs[layer].firstCell(); cell != null; cell = cell.succ()) {
                int id = ((Node) cell.getInfo()).index();
                if (root[id] == id && ds[id] == Double.MAX_VALUE)
                    placeBlock(id, ds);
                if (debug != 0)
                    break outer;
            }
        }

        // Shifts are computed starting from the first node of each layer, and only when that node
        // is the root of its class.
        for (int layer = 0; layer < xs.length; layer++) {
            NodeCursor cursor = xs[layer].nodes();
            if (cursor.ok()) {
                int first = xs[layer].nodes().node().index();
                if (classRoot[root[first]] == first && !visited[first]) {
                    visited[first] = true;
                    computeClassShifts(first, ds);
                }
            }
            if (debug != 0)
                break;
        }

        for (NodeCursor cursor = layoutGraph.nodes(); cursor.ok(); cursor.next()) {
            int cur = cursor.node().index();
            // Every member of a class moves by its class root's shift; classes with no recorded
            // shift stay where placeBlock put them.
            double delta = classShift[classRoot[root[cur]]];
            if (delta < Double.MAX_VALUE) {
                ds[cur] += delta;
            }
            if (debug != 0)
                break;
        }
    }

    // Iterative depth-first placement of the block rooted at the given node.
    private void placeBlock(int node, double[] rv) {
        final int debug = AbstractLayouter.stop;
        // Explicit frames replace recursion. Each frame's state records where to resume after a
        // left-neighbour block pushed on top of it has been placed.
        List stack = new ArrayList<>(50);

        stack.add(new DfsState(node));
        while (!stack.isEmpty()) {
            DfsState state = (DfsState) stack.get(stack.size() - 1);

            switch (state.state) {
                case 0:
                    rv[state.node] = 0.0;
                    state.offset = 0.0;
                    state.fresh = true;
                    state.current = state.node;
                    state.state = 1;
                    //fall-through
                case 1:
                    // Offsets are accumulated down the ring: each member after the root subtracts
                    // its edgeWeight, and state 4 adds its sepWeight.
                    if (state.current != state.node)
                        state.offset -= edgeWeight[state.current];
                    // A member at position 0 has no left neighbour, so it imposes no bound.
                    if (order[state.current] <= 0) {
                        state.state = 4;
                        continue;
                    }
                    state.state = 2;
                    //fall-through
                case 2:
                    state.parent = prevNode[state.current];
                    state.next = root[state.parent];
                    state.state = 3;
                    // state is set to 3 before pushing, so when the neighbour's frame is popped,
                    // the `continue` resumes this frame at the coordinate step.
                    if (rv[state.next] == Double.MAX_VALUE) {
                        stack.add(new DfsState(state.next));
                        continue;
                    }
                    //fall-through
                case 3: {
                    int next = state.next;
                    int node2 = state.node;
                    int parent = state.parent;
                    // A block that is still its own class joins the class of the first
                    // left-neighbour block it meets; only neighbours in the same class bound the
                    // coordinate.
                    if (classRoot[node2] == node2)
                        classRoot[node2] = classRoot[next];
                    if (classRoot[node2] == classRoot[next]) {
                        // For example, rv[parent] 10, widths 20 and 30, spacing 15 and offset 0
                        // give 10 + 25 + 15 = 50.
                        double coord = rv[parent]
                                       + 0.5 * (edgeLength[parent] + edgeLength[state.current])
                                       + spacing[parent]
                                       - state.offset;

                        // fresh lets the first bound replace the initial 0.0, so a negative
                        // coordinate is possible; later bounds keep the largest one.
                        if (state.fresh) {
                            rv[node2] = coord;
                            state.fresh = false;
                            if (debug != 0)
                                rv[node2] = Math.max(rv[node2], coord);
                        } else {
                            rv[node2] = Math.max(rv[node2], coord);
                        }
                    }
                    state.state = 4;
                }
                //fall-through
                case 4:
                    // Advances to the next ring member; returning to the root ends the scan.
                    state.offset += sepWeight[state.current];
                    state.current = alignNext[state.current];
                    if (state.current != state.node) {
                        state.state = 1;
                        continue;
                    }
                    state.state = 5;
                    //fall-through
                case 5: {
                    // Writes the root's coordinate to every member, adjusted by the same
                    // accumulated offsets used above.
                    int node2 = state.node;
                    double offset = 0.0;
                    int currentx = node2;
                    do {
                        if (currentx != node2)
                            offset -= edgeWeight[currentx];
                        rv[currentx] = rv[node2] + offset;
                        offset += sepWeight[currentx];
                        currentx = alignNext[currentx];
                    } while (currentx != node2);
                    state.state = -1;
                    stack.remove(stack.size() - 1);
                    if (debug != 0)
                        return;
                    break;
                }
                default:
                    stack.remove(stack.size() - 1);
                    if (debug != 0)
                        return;
                    break;
            }
        }
    }

    private void computeClassShifts(int i, double[] rv) {
        final int debug = AbstractLayouter.stop;
        ArrayList list = new ArrayList<>();
        list.add(new ShiftFrame(i));
        // Each frame walks one block ring, with cursor on the current member; the frame is popped
        // when the ring comes back to its root, but that last member is still processed in this
        // iteration.
        while (list.size() > 0) {
            ShiftFrame entry = (ShiftFrame) list.get(list.size() - 1);
            int current = entry.cursor;
            int blockRoot = entry.node;

            entry.cursor = alignNext[current];
            if (entry.cursor == blockRoot)
                list.remove(list.size() - 1);
            // A member with no right neighbour imposes nothing.
            int neighbor = nextNode[current];
            if (neighbor < 0)
                continue;
            int cls = classRoot[root[neighbor]];
            // A right neighbour in another class only bounds this class's shift, and its block is
            // not entered; a neighbour in the same class has its block pushed once, guarded by
            // visited.
            if (cls != classRoot[blockRoot]) {
                // This is the free space to the right. For example, rv[neighbor] 100, rv[current]
                // 40, spacing 10 and widths 20 and 30 give 100 - 40 - 10 - 25 = 25, plus that
                // class's own shift when it already has one.
                double delta = rv[neighbor] - rv[current] - spacing[current] - 0.5 * (edgeLength[current] + edgeLength[neighbor]);
                if (classShift[cls] != Double.MAX_VALUE)
                    delta += classShift[cls];
                classShift[classRoot[blockRoot]] = Math.min(classShift[classRoot[blockRoot]], delta);
                if (debug == 0)
                    continue;
            }
            int neighborRoot = root[neighbor];
            if (visited[neighborRoot])
                continue;
            visited[neighborRoot] = true;
            list.add(new ShiftFrame(neighborRoot));
            if (debug != 0)
                break;
        }
    }

    // Assigns each node the average of the two middle candidates after aligning the candidate means.
    protected void combineCandidates(LayoutGraph layoutGraph) {
        final int debug = AbstractLayouter.stop;
        double[] ds = new double[4];
        double[] means = new double[4];
        NodeCursor iterator = layoutGraph.nodes();
        while (iterator.ok()) {
            int cur = iterator.node().index();
            means[0] += candidates[0][cur];
            means[1] += candidates[1][cur];
            means[2] += candidates[2][cur];
            means[3] += candidates[3][cur];
            iterator.next();
            if (debug != 0)
                break;
        }
        // Subtracting each row's mean puts the four alignments on a common centre before they are
        // compared; with no nodes the means are NaN, but the loop below then does nothing.
        means[0] /= (double) layoutGraph.nodeCount();
        means[1] /= (double) layoutGraph.nodeCount();
        means[2] /= (double) layoutGraph.nodeCount();
        means[3] /= (double) layoutGraph.nodeCount();
        iterator = layoutGraph.nodes();
        while (iterator.ok()) {
            Node node = iterator.node();
            int cur = node.index();

            Point2 coord = layoutGraph.getCenter(node);
            ds[0] = candidates[0][cur] - means[0];
            ds[1] = candidates[1][cur] - means[1];
            ds[2] = candidates[2][cur] - means[2];
            ds[3] = candidates[3][cur] - means[3];
            // Averaging the middle two of the four sorted values gives their median. For example,
            // -4, 1, 3 and 10 yield 2; only x changes, and y is kept.
            Arrays.sort(ds);
            double result = ((ds[1]) + (ds[2])) / 2.0;
            layoutGraph.setCenter(node, new Point2(result, coord.getY()));
            iterator.next();
            if (debug != 0)
                break;
        }
    }

    /**
     * Drops all per-run arrays after the base cleanup; initArrays allocates them again on the next
     * run.
     */
    protected void dispose() {
        super.dispose();
        order = null;
        prevNode = null;
        edgeLength = null;
        spacing = null;
        nextNode = null;
        flagged = null;
        root = null;
        alignNext = null;
        candidates = (null);
        classShift = null;
        classRoot = null;
        visited = null;
        sepWeight = null;
        edgeWeight = null;
    }

    /**
     * One frame of placeBlock: node is the block root being placed, and current, offset, parent
     * and next carry the scan across pushes.
     */
    private static final class DfsState {
        final int node;
        /**
         * Resume point: 0 start, 1 member step, 2 find left neighbour, 3 bound coordinate, 4
         * advance, 5 spread to members, -1 done.
         */
        byte state;
        int current;
        double offset;
        boolean fresh;
        int parent;
        int next;

        DfsState(int node) {
            this.node = node;
        }
    }

    /**
     * One frame of computeClassShifts: node is the block root, and cursor is the member to visit
     * next.
     */
    private static class ShiftFrame {
        final int node;
        int cursor;

        ShiftFrame(int i) {
            node = i;
            cursor = i;
        }
    }
}
