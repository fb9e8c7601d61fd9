/*
 * Lays out a graph with a force model in three dimensions and writes back only the x and y of each
 * node centre. doLayoutCore prepares the graph, runs rounds of node moves, then writes the
 * positions back. Grouped graphs first go through prepareLayout, which adds temporary edges from
 * each node to its ancestors, classifies every edge and sizes the groups; other graphs go straight
 * to initialize. Each round shuffles the movable nodes, computes each node's force with a
 * NodeMover and applies it with moveNode. Rounds stop when the summed node speeds drop below a
 * threshold, or when the move budget, the time limit or the deadline runs out. All methods share
 * the per-node LayoutNode array, the running speed sums and the running sum of positions.
 */
package app.layout2;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.util.Maps;
import app.cursor.TaskRunner;
import app.cursor.Stopwatch;
import app.layout.AbstractLayoutStage;
import app.layout.EdgeRouteUtils;
import app.layout.MutableBounds;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import y.graph.Config;
import y.graph.NodeList;
import y.graph.Node;
import y.graph.EdgeCursor;
import y.graph.Edge;
import y.graph.ListCell;
import y.graph.NodeCursor;
import y.graph.DataMap;
import y.graph.NodeMap;
import app.cursor.SeededRandom;
import app.geometry.Point2;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingLayouter;
import layout.grouping.GroupBoundsProvider;
import app.cursor.TaskRunnerFactory;
import graph.algorithms.Deadline;
import layout.grouping.GroupBoundsCalculator;
import layout.grouping.RecursiveGroupLayouter;

/**
 * Force-directed layouter core; GroupPreprocessor, installed in the constructor, wraps it so that
 * grouped graphs get the configured compact handling before doLayoutCore runs.
 */
public class OrganicLayouter
extends AbstractLayouter {
    /**
     * Key of the boolean node data that marks the selected nodes; initialize requires it whenever
     * layoutMode is not 0.
     */
    public static final Object sphereOfActionKey;
    /**
     * Key of the boolean node data that marks groups whose content keeps its relative placement
     * and moves with the group as one block.
     */
    public static final Object fixedGroupNodesKey;
    public static final byte REPULSION_NONE = 0;
    public static final byte REPULSION_LOCAL = 1;
    public static final byte REPULSION_GLOBAL = 2;
    public static final byte ATTRACTION_NONE = 0;
    public static final byte ATTRACTION_LOCAL = 1;
    public static final byte ATTRACTION_GLOBAL = 2;
    /**
     * How LayoutNode picks start positions: 0 random inside a cube, 1 every node at the origin,
     * any other value the current node centre.
     */
    private byte initMode;
    public static final byte COMPACT_NONE = 0;
    public static final byte COMPACT_LOCAL = 1;
    public static final byte COMPACT_GLOBAL = 2;
    /**
     * Key of integer edge data giving a desired length per edge; desiredEdgeLength uses only
     * values above 0, otherwise edgeLength.
     */
    public static final Object edgeLengthKey;
    /**
     * 0 moves every node, 1 moves the selected nodes and nodes fewer than 5 hops away from them, 2
     * moves only the selected nodes.
     */
    private byte layoutMode;
    static final int LOW_DEGREE_LIMIT = 5;
    /**
     * Scales the start speed of each node: with the defaults, 0.65 * 80 gives 52, or 39 when
     * initMode is 2.
     */
    private double maxMoveFactor;
    private static final double DEFAULT_MIN_DISTANCE = 20.0;
    private static final double MIN_TEMPERATURE = 0.1;
    /**
     * The stop threshold in doLayoutCore is stiffness squared times the movable count, so with 1.0
     * and 100 movable nodes the loop ends once the speeds sum to 100 or less.
     */
    private double springStiffness;
    private static final double CONVERGENCE_THRESHOLD = 0.0001;
    /**
     * Set to edgeLength squared by initialize; nothing else in the class reads it.
     */
    private double squaredEdgeLength;
    private double edgeLength;
    /**
     * Sum of the speeds of all movable nodes, kept current by moveNode adding each node's speed
     * change instead of summing again.
     */
    private double totalEnergy;
    /**
     * Sum of the squared speeds of all movable nodes, updated the same way;
     * accumulateCentroidDelta divides by it.
     */
    private double totalWeight;
    /**
     * Despite its name, it holds the sum of the positions of the movable nodes; divided by their
     * count it gives their centroid, and accumulateMovement adds every move to it.
     */
    private Vector3D accumulatedForce;
    /**
     * Upper bound on a node's speed: max(20 * edgeLength, 10), which is 1600 for the default
     * length 80.
     */
    private double maxDisplacement;
    private double iterationFactor;
    private boolean nodeSizeAware;
    private int phase;
    /**
     * Graph being laid out; set by doLayoutCore and cleared by dispose.
     */
    private LayoutGraph graph;
    /**
     * One LayoutNode per graph node, indexed by node.index(), including nodes that never move.
     */
    private LayoutNode[] nodes;
    private int nodeCount;
    /**
     * The nodes that move, a subset of nodes; shuffleNodes reorders it before every round.
     */
    private LayoutNode[] movableNodes;
    /**
     * Shared generator for start positions, shuffles and NodeMover seeds; seeded with a constant
     * when fixedSeed is set, so runs can be repeated.
     */
    private SeededRandom random;
    /**
     * Chooses the force path in NodeMover.step; initialize sets it only when per-edge weights
     * exist, that is with edge length data or in layoutMode 1.
     */
    private boolean useGroupForces;
    /**
     * Wall time checked against the stopwatch, but only after remainingIterations node moves have
     * passed.
     */
    private long maxTimeMillis;
    private double gravity;
    /**
     * Gravity divided by six edge lengths: gravity 1 with length 80 gives 1/480 per unit of
     * distance to the centroid.
     */
    private double centerForce;
    private Stopwatch stopwatch;
    private graph.algorithms.Deadline deadline;
    /**
     * edgeLength to the power -(attractionExponent + 1); with length 80 and exponent 1 this is
     * 1/6400.
     */
    private double attractionCoeff;
    /**
     * edgeLength to the power repulsionExponent + 1; with length 80 and exponent 1 this is 6400,
     * so attraction and repulsion both give magnitude 1 at a gap of 80.
     */
    private double repulsionCoeff;
    /**
     * Per edge index, desired length to the power -(attractionExponent + 1); filled only when
     * useGroupForces is on.
     */
    private double[] attractionWeights;
    /**
     * Per edge index, desired length to the power repulsionExponent + 1; filled together with
     * attractionWeights.
     */
    private double[] repulsionWeights;
    private boolean undoable;
    private boolean fixedSeed;
    private byte attractionExponent;
    private byte repulsionExponent;
    /**
     * Moves between two checks of the time limit: 1 + 100000 / nodeCount, so 1000 nodes are
     * checked every 101 moves.
     */
    private int remainingIterations;
    /**
     * Containment tree of a grouped graph, alive from prepareLayout until applyResults or a failed
     * initialize disposes it.
     */
    private ContainmentMap treeHelper;
    /**
     * Temporary edges created from each node to each of its ancestors below the root; applyResults
     * removes them again.
     */
    private List treeEdges;
    /**
     * Edges whose two ends share the same fixed group representative; they are taken out of the
     * graph for the run and reinserted afterwards.
     */
    private List groupEdges;
    /**
     * Centres of the fixed groups before the run; applyResults uses them to shift the bends of the
     * reinserted group edges.
     */
    private Map savedPositions;
    /**
     * Per edge index: 0 ordinary edge, 1 tree edge to the direct parent, 2 tree edge to a higher
     * ancestor, 3 edge between a group and one of its descendants; null when the graph is not
     * grouped.
     */
    private byte[] edgeStatus;
    private static final byte EDGE_FREE = 0;
    private static final byte EDGE_FIXED = 1;
    private static final byte EDGE_LOCKED = 2;
    private static final byte EDGE_SKIPPED = 3;
    private static final byte GROUP_FREE = 0;
    private static final byte GROUP_FIXED = 1;
    private static final byte GROUP_SKIPPED = 3;
    /**
     * edgeLength to the power -(forceExponent + 1), set in prepareLayout; it scales the pulls
     * along tree edges, non-plain edges and edges of fixed groups.
     */
    private double repulsionScale;
    /**
     * Cooling-derived factor times edgeLength to the power -(lengthExponent + 1); it scales the
     * pull between a group and its children.
     */
    private double attractionScale;
    private int forceExponent;
    private int shapeFlag;
    private int lengthExponent;
    /**
     * Placer handed to GroupingLayouter when compactMode is 2.
     */
    private GroupBoundsProvider nodePlacer;
    /**
     * Value in [0,1] that prepareLayout maps to attractionScale and to the exponents.
     */
    private double cooling;
    /**
     * Per node index, the index of the topmost fixed group that contains the node, or -1; nodes
     * with a representative never move on their own.
     */
    private int[] groupRepresentative;
    /**
     * Group handling of GroupPreprocessor: 0 none, 1 top-level groups fixed unless the caller
     * supplies fixed groups, 2 layout through GroupingLayouter.
     */
    private byte compactMode;
    /**
     * Requests concurrent force computation; doLayoutCore uses it only with at least 20 movable
     * nodes.
     */
    private boolean parallel;

    static {
        sphereOfActionKey = "SPHERE_OF_ACTION_NODES";
        fixedGroupNodesKey = "y.layout.organic.OrganicLayouter.FIXED_GROUP_NODES_DPKEY";
        edgeLengthKey = "OrganicLayouter.EDGE_LENGTH_DATA";
    }

    /**
     * Breadth-first distance of every node from the nearest node that the selection marks, edges
     * taken undirected: 0 for the selected nodes, -1 for nodes no selected node reaches.
     */
    private static void sphereDistances(LayoutGraph graph, DataMap selected, NodeMap distance) {
        // Queue of a breadth-first search that starts from all selected nodes at once, so each
        // node gets its hop count to the nearest one: for a path A-B-C with only A selected, B
        // gets 1 and C gets 2.
        Config queue = new Config();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            boolean start = selected != null && selected.getBool(nc.node());
            distance.setInt(nc.node(), start ? 0 : -1);
            if (start) {
                queue.add(nc.node());
            }
        }
        // With no selection data the queue stays empty and every node keeps -1.
        while (!queue.isEmpty()) {
            Node node = (Node) queue.pop();
            int next = distance.getInt(node) + 1;
            for (NodeCursor nc = node.neighbors(); nc.ok(); nc.next()) {
                // A negative distance means not reached yet; first reach is the shortest because
                // the queue handles nodes in order of distance.
                if (distance.getInt(nc.node()) < 0) {
                    distance.setInt(nc.node(), next);
                    queue.add(nc.node());
                }
            }
        }
    }

    /**
     * Whether the edge joins two nodes of which neither contains the other; an edge between a
     * group and one of its descendants is not plain.
     */
    private boolean isPlainEdge(Edge edge) {
        // Both walks stop at the root or at null, so the root itself is never treated as a
        // containing group.
        Node root = this.treeHelper.getRoot();
        for (Node n = this.treeHelper.getParent(edge.source()); n != null && n != root; n = this.treeHelper.getParent(n)) {
            if (n == edge.target()) {
                return false;
            }
        }
        for (Node n = this.treeHelper.getParent(edge.target()); n != null && n != root; n = this.treeHelper.getParent(n)) {
            if (n == edge.source()) {
                return false;
            }
        }
        return true;
    }

    public boolean isParallel() {
        return this.parallel;
    }

    public void setParallel(boolean bl) {
        this.parallel = bl;
    }

    public OrganicLayouter() {
        // Defaults: start at the origin, move every node, edge length 80, at most 30 seconds; the
        // GroupPreprocessor stage runs in front of the core.
        this.initMode = 1;
        this.layoutMode = 0;
        this.maxMoveFactor = 0.65;
        // Evaluates to 1.0.
        this.springStiffness = Math.max(0.1, 1.0);
        this.edgeLength = 80.0;
        this.iterationFactor = 3.0;
        this.nodeSizeAware = true;
        this.useGroupForces = true;
        this.maxTimeMillis = 30000L;
        this.gravity = 0.0;
        this.fixedSeed = false;
        this.attractionExponent = 1;
        this.repulsionExponent = 1;
        this.remainingIterations = 1000;
        this.forceExponent = 1;
        this.shapeFlag = 1;
        this.lengthExponent = 1;
        this.nodePlacer = new GroupBoundsCalculator();
        this.cooling = 0.2;
        super.setLayoutStage(new GroupPreprocessor());
        this.setComponentLayouterEnabled(false);
    }

    public int getRepulsionExponent() {
        return this.repulsionExponent;
    }

    public void setRepulsionExponent(int n) {
        // The exponent picks the switch branches in the force methods; 0 to 2 have their own code
        // paths.
        if (n > 2 || n < 0) {
            throw new IllegalArgumentException("Repulsion must lie within [0,2]");
        }
        this.repulsionExponent = (byte) n;
    }

    public int getAttractionExponent() {
        return this.attractionExponent;
    }

    public void setAttractionExponent(int n) {
        if (n > 2 || n < 0) {
            throw new IllegalArgumentException("Attraction must lie within [0,2]");
        }
        this.attractionExponent = (byte) n;
    }

    public GroupBoundsProvider getNodePlacer() {
        return this.nodePlacer;
    }

    public void setNodePlacer(GroupBoundsProvider groupBoundsProvider) {
        this.nodePlacer = groupBoundsProvider;
    }

    public double getCooling() {
        return this.cooling;
    }

    public void setCooling(double d) {
        // Written as a negation so that NaN is rejected along with values outside [0,1].
        if (!(d >= 0.0 && d <= 1.0)) {
            throw new IllegalArgumentException(new StringBuffer().append(d).append(" not in [0,1]").toString());
        }
        this.cooling = d;
    }

    public byte getCompactMode() {
        return this.compactMode;
    }

    public void setCompactMode(byte by) {
        // Only the three compact mode values are accepted; anything else throws with the value as
        // message.
        if (by != 1 && by != 0 && by != 2) {
            throw new IllegalArgumentException(Byte.toString(by));
        }
        this.compactMode = by;
    }

    public double getMaxMoveFactor() {
        return this.maxMoveFactor;
    }

    public void setMaxMoveFactor(double d) {
        this.maxMoveFactor = d;
    }

    public double getSpringStiffness() {
        return this.springStiffness;
    }

    public void setSpringStiffness(double d) {
        this.springStiffness = d;
    }

    public void setFixedSeed(boolean bl) {
        this.fixedSeed = bl;
    }

    public boolean isFixedSeed() {
        return this.fixedSeed;
    }

    public void setUndoable(boolean bl) {
        this.undoable = bl;
    }

    public boolean isUndoable() {
        return this.undoable;
    }

    public void setGravity(double d) {
        this.gravity = d;
    }

    public double getGravity() {
        return this.gravity;
    }

    public void setLayoutMode(byte by) {
        // Any mode other than 0 switches initMode to 2 so nodes start from their current centres;
        // calling setInitMode afterwards overrides this, so call order matters.
        this.layoutMode = by;
        if (this.layoutMode != 0) {
            this.setInitMode((byte) 2);
        }
    }

    public byte getLayoutMode() {
        return this.layoutMode;
    }

    public void setInitMode(byte by) {
        this.initMode = by;
    }

    public byte getInitMode() {
        return this.initMode;
    }

    public void setMaxTimeMillis(long l) {
        this.maxTimeMillis = l;
    }

    public long getMaxTimeMillis() {
        return this.maxTimeMillis;
    }

    public void setIterationFactor(double d) {
        this.iterationFactor = d;
    }

    public double getIterationFactor() {
        return this.iterationFactor;
    }

    public void setEdgeLength(int n) {
        // Stored as a double but read back truncated to int by getEdgeLength.
        this.edgeLength = n;
    }

    public int getEdgeLength() {
        return (int) this.edgeLength;
    }

    public void setNodeSizeAware(boolean bl) {
        this.nodeSizeAware = bl;
    }

    public boolean isNodeSizeAware() {
        return this.nodeSizeAware;
    }

    public boolean canLayoutCore(LayoutGraph layoutGraph) {
        return true;
    }

    /**
     * Runs the whole layout on the given graph; returns early when preparation finds nothing to
     * move.
     */
    public void doLayoutCore(LayoutGraph layoutGraph) {
        boolean bl = k.a;
        if (layoutGraph == null) {
            return;
        }
        this.graph = layoutGraph;
        // Deadline attached to the graph, or a default one, checked together with the time limit.
        this.deadline = Deadline.getOrDefault(this.graph);
        boolean bl2 = ContainmentMap.isGrouped(layoutGraph);
        LayoutUndo undoSupport = null;
        // Grouped graphs are prepared by prepareLayout, which calls initialize itself; ungrouped
        // graphs get undo support and go straight to initialize.
        if (bl2) {
            if (!this.prepareLayout(layoutGraph)) {
                return;
            }
        } else {
            undoSupport = new LayoutUndo(layoutGraph);
            if (this.isUndoable()) {
                undoSupport.save();
            }
            if (!this.initialize(layoutGraph, null)) {
                return;
            }
        }
        // Below 20 movable nodes the concurrent path is not used even when parallel is set.
        boolean bl3 = this.parallel && this.movableNodes.length >= 20;
        TaskRunner taskRunner = bl3 ? TaskRunnerFactory.parallel().createTaskRunner() : TaskRunnerFactory.SEQUENTIAL.createTaskRunner();
        // Per-node marks of neighbours that the repulsion loops must skip; in the sequential path
        // the array is cleared before each node.
        boolean[] blArray = new boolean[layoutGraph.nodeCount()];
        // A single mover is reused for every node of the sequential path through setNode.
        NodeMover nodeMover = new NodeMover(null);
        int n = this.movableNodes.length / 2;
        long l = 0L;
        // Move budget: iterationFactor times movable count squared plus 20 per node, at least
        // 10000; 100 nodes give 3 * 10000 + 2000 = 32000, 10 nodes give 500 and so 10000.
        long l2 = Math.max((long) (this.iterationFactor * (double) OrganicLayouter.square(this.movableNodes.length) + (double) (20 * this.movableNodes.length)), 10000L);
        double d = this.springStiffness * this.springStiffness * (double) this.movableNodes.length;
        int n2 = this.remainingIterations;
        try {
            // Each round counts one move per movable node towards the budget; the summed speed
            // falls as nodes settle.
            while (this.totalEnergy > d && l < l2) {
                // The clock and the deadline are read only once the move allowance is used up,
                // which keeps the checks out of the inner loop.
                if (n2 <= 0) {
                    if (this.stopwatch.getElapsedTime() > this.maxTimeMillis || this.deadline.isExpired()) break;
                    n2 = this.remainingIterations;
                }
                this.shuffleNodes();
                if (!bl3) {
                    for (int i = 0; i < this.movableNodes.length; ++i) {
                        nodeMover.setNode(this.movableNodes[i]);
                        Arrays.fill(blArray, false);
                        nodeMover.step(blArray, this.random);
                        this.moveNode(bl2, nodeMover);
                        if (bl) break;
                    }
                } else {
                    // two halves, each computed concurrently and applied afterwards
                    int n3 = 0;
                    int n4 = n;
                    for (int n5 = 0; n5 < 2; ++n5) {
                        ArrayList arrayList = new ArrayList(n4 - n3 + 1);
                        // New movers draw their seeds from the shared generator here, on the
                        // calling thread, so a fixed seed still gives the same result.
                        for (int n6 = n3; n6 < n4; ++n6) {
                            arrayList.add(new NodeMover(this.movableNodes[n6]));
                        }
                        taskRunner.runAll(arrayList);
                        for (int n6 = 0; n6 < arrayList.size(); ++n6) {
                            this.moveNode(bl2, (NodeMover) arrayList.get(n6));
                        }
                        n3 = n4;
                        n4 = this.movableNodes.length;
                        if (bl) break;
                    }
                }
                l += (long) this.movableNodes.length;
                n2 -= this.movableNodes.length;
                if (bl) break;
            }
        }
        finally {
            // Releases the runner even if a force step throws.
            taskRunner.shutdown();
        }
        // Fixed-group children must get absolute coordinates before applyResults reads node
        // centres.
        this.setNodePositions();
        if (bl2) {
            this.applyResults();
            return;
        }
        if (this.isUndoable()) {
            undoSupport.restoreInvalid();
        }
    }

    /**
     * Applies a computed step: adds the node's speed change and squared speed change to the
     * running sums, then moves it.
     */
    private void moveNode(boolean bl, NodeMover nodeMover) {
        LayoutNode layoutNode = nodeMover.getNode();
        this.totalEnergy += layoutNode.deltaX;
        this.totalWeight += layoutNode.deltaZ;
        this.accumulateMovement(layoutNode, layoutNode.force, nodeMover.getEnergy());
        // In grouped graphs the parent group's extent and the node's radius follow the move.
        if (bl) {
            this.updateGroupRadius(layoutNode);
            this.limitDisplacement(layoutNode);
        }
    }

    /**
     * Builds the helper structures for a grouped graph, then calls initialize; returns false and
     * undoes its graph changes when nothing can move.
     */
    private boolean prepareLayout(LayoutGraph layoutGraph) {
        boolean bl = k.a;
        this.graph = layoutGraph;
        if (this.graph == null) {
            return false;
        }
        this.treeHelper = new ContainmentMap(layoutGraph);
        this.treeEdges = new ArrayList(500);
        DataMap dataProvider = this.graph.getDataProvider(fixedGroupNodesKey);
        int[] nArray = null;
        // In layoutMode 1 the hop distances are computed here and passed to initialize, which then
        // does not compute them again.
        if (this.layoutMode == 1) {
            nArray = new int[this.graph.nodeCount()];
            NodeMap nodeMap = Maps.createMap(nArray);
            sphereDistances(this.graph, this.graph.getDataProvider(sphereOfActionKey), nodeMap);
        }
        this.groupRepresentative = new int[this.graph.nodeCount()];
        Node root = this.treeHelper.getRoot();
        if (dataProvider != null) {
            this.savedPositions = new HashMap();
        }
        NodeCursor nodeCursor = this.graph.nodes();
        while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            this.groupRepresentative[node.index()] = -1;
            Node ancestor = this.treeHelper.getParent(node);
            if (ancestor != root) {
                boolean fixedAncestor = false;
                if (dataProvider != null) {
                    // Looks for the nearest fixed ancestor; nodes inside a fixed group get no tree
                    // edges and move only with the group.
                    while (ancestor != root) {
                        if (dataProvider.getBool(ancestor)) {
                            fixedAncestor = true;
                            break;
                        }
                        ancestor = this.treeHelper.getParent(ancestor);
                    }
                }
                // Tree edges run from the node to each ancestor, so a node nested two deep gets
                // two edges.
                if (!fixedAncestor) {
                    // connect the node to each of its ancestors
                    ancestor = this.treeHelper.getParent(node);
                    while (ancestor != root) {
                        this.treeEdges.add(this.graph.createEdge(node, ancestor));
                        ancestor = this.treeHelper.getParent(ancestor);
                        if (bl) break;
                    }
                } else {
                    // the topmost fixed ancestor represents the node
                    Node topmost = ancestor;
                    // Continues upward from the nearest fixed ancestor and keeps the highest one:
                    // a node in fixed G1 inside fixed G2 is represented by G2.
                    Node next = this.treeHelper.getParent(ancestor);
                    while (next != root) {
                        if (dataProvider.getBool(next)) {
                            topmost = next;
                        }
                        next = this.treeHelper.getParent(next);
                        if (bl) break;
                    }
                    this.groupRepresentative[node.index()] = topmost.index();
                }
            }
            nodeCursor.next();
            if (bl) break;
        }
        if (dataProvider != null) {
            this.groupEdges = new ArrayList(32);
            EdgeCursor edgeCursor = this.graph.edges();
            while (edgeCursor.ok()) {
                Edge edge = edgeCursor.edge();
                // The cursor moves on before the current edge may be removed.
                edgeCursor.next();
                int n = this.groupRepresentative[edge.source().index()];
                // Only edges with both ends in the same fixed block are taken out; edges leaving
                // the block stay.
                if (n >= 0 && this.groupRepresentative[edge.target().index()] == n) {
                    this.graph.removeEdge(edge);
                    this.groupEdges.add(edge);
                }
                if (bl) break;
            }
        }
        this.edgeStatus = new byte[this.graph.edgeCount()];
        for (int i = 0; i < this.treeEdges.size(); ++i) {
            Edge edge = (Edge) this.treeEdges.get(i);
            // Tree edges point from the node to the ancestor, so status 1 means the target is the
            // direct parent and 2 a higher ancestor.
            if (this.treeHelper.getParent(edge.source()) == edge.target()) {
                this.edgeStatus[edge.index()] = 1;
            } else {
                this.edgeStatus[edge.index()] = 2;
            }
            if (bl) break;
        }
        EdgeCursor edgeCursor = this.graph.edges();
        while (edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            int n = edge.index();
            // Edges not marked as tree edges are either ordinary (0) or join a group to one of its
            // descendants (3).
            if (this.edgeStatus[n] == 0) {
                if (this.isPlainEdge(edge)) {
                    this.edgeStatus[n] = 0;
                } else {
                    this.edgeStatus[n] = 3;
                }
            }
            edgeCursor.next();
            if (bl) break;
        }
        double d = this.getCooling();
        // Cooling 0 uses forceExponent 2 and a factor of 0.001; below 0.1 the factor is 0.001 +
        // 0.01 * c; from 0.1 it is 0.011 + 10 * c cubed, so the default 0.2 gives 0.091.
        if (d == 0.0) {
            this.shapeFlag = 0;
            this.forceExponent = 2;
            this.lengthExponent = 0;
            d = 0.001;
        } else if (d < MIN_TEMPERATURE) {
            this.shapeFlag = 1;
            this.forceExponent = 0;
            this.lengthExponent = 0;
            d = 0.001 + 0.01 * d;
        } else {
            this.shapeFlag = 1;
            this.forceExponent = 0;
            this.lengthExponent = 0;
            d = 0.011 + d * d * d * 10.0;
        }
        // With forceExponent 0 and length 80 this is 1/80, and attractionScale becomes 0.091/80
        // under the default cooling.
        this.repulsionScale = Math.pow(this.edgeLength, -(this.forceExponent + 1));
        this.attractionScale = d * Math.pow(this.edgeLength, -(this.lengthExponent + 1));
        if (!this.initialize(this.graph, nArray)) {
            // Rolls back in order: tree edges removed, helper state released, group edges
            // reinserted.
            for (int i = 0; i < this.treeEdges.size(); ++i) {
                this.graph.removeEdge((Edge) this.treeEdges.get(i));
                if (bl) break;
            }
            this.treeEdges = null;
            this.groupRepresentative = null;
            this.edgeStatus = null;
            if (this.treeHelper != null) {
                this.treeHelper.dispose();
                this.treeHelper = null;
            }
            if (this.groupEdges != null) {
                for (int i = 0; i < this.groupEdges.size(); ++i) {
                    this.graph.reInsertEdge((Edge) this.groupEdges.get(i));
                    if (bl) break;
                }
                this.groupEdges.clear();
                this.groupEdges = null;
            }
            return false;
        }
        boolean[] blArray = new boolean[this.graph.nodeCount()];
        // Every node in the tree is visited once to set its kind and its parent link.
        NodeCursor nodeCursor2 = this.treeHelper.getDescendants(this.treeHelper.getRoot()).nodes();
        while (nodeCursor2.ok()) {
            Node node = nodeCursor2.node();
            LayoutNode layoutNode = this.nodes[node.index()];
            if (this.treeHelper.isGroup(node)) {
                if (dataProvider != null && dataProvider.getBool(node)) {
                    // fixed group: children keep their offsets relative to the group
                    this.savedPositions.put(node, this.graph.getCenter(node));
                    // Kind 3 marks a fixed group; its children move only with it.
                    layoutNode.kind = 3;
                    Config children = this.treeHelper.getChildren(node);
                    layoutNode.children = children;
                    // Children of a group that already got marked as a child of an earlier fixed
                    // group keep their coordinates instead of being offset again.
                    if (!blArray[node.index()]) {
                        ListCell listCell = children.firstCell();
                        while (listCell != null) {
                            Node child = (Node) listCell.getInfo();
                            LayoutNode childNode = this.nodes[child.index()];
                            childNode.parent = layoutNode;
                            blArray[child.index()] = true;
                            // From here on the child's x and y are offsets from the group centre,
                            // not absolute positions.
                            childNode.x = this.graph.getCenterX(child) - this.graph.getCenterX(node);
                            childNode.y = this.graph.getCenterY(child) - this.graph.getCenterY(node);
                            childNode.z = 0.0;
                            listCell = listCell.succ();
                            if (bl) break;
                        }
                    }
                } else {
                    NodeList nodeList = this.treeHelper.getChildren(node);
                    if (nodeList == null || nodeList.size() == 0) {
                        // A group without children is handled like a plain node.
                        layoutNode.kind = 0;
                    } else {
                        layoutNode.kind = 1;
                        layoutNode.children = nodeList;
                    }
                }
            } else {
                layoutNode.kind = 0;
            }
            // Children of fixed groups already have their parent set; every other node below the
            // top level links to its direct group.
            if (layoutNode.parent == null && this.treeHelper.getParent(node) != this.treeHelper.getRoot()) {
                layoutNode.parent = this.nodes[this.treeHelper.getParent(node).index()];
            }
            nodeCursor2.next();
            if (bl) break;
        }
        // Fills nominalLength and radius of every nested non-fixed group; the value returned for
        // the root is not used.
        this.computeSphereRadius(this.treeHelper, this.treeHelper.getRoot());
        return true;
    }

    /**
     * Returns a radius for the group node from its children: nested non-fixed groups first get
     * their own radius by recursion, other children use their node radius.
     */
    private double computeSphereRadius(ContainmentMap grouping, Node node) {
        boolean bl = k.a;
        NodeList nodeList = grouping.getChildren(node);
        double d = 0.0;
        ListCell listCell = nodeList.firstCell();
        while (listCell != null) {
            double d2;
            Node child = (Node) listCell.getInfo();
            LayoutNode layoutNode = this.nodes[child.index()];
            if (grouping.isGroup(child) && !grouping.getChildren(child).isEmpty() && layoutNode.kind != 3) {
                d2 = this.computeSphereRadius(grouping, child);
                layoutNode.nominalLength = d2;
                layoutNode.radius = d2;
            } else {
                d2 = this.nodes[child.index()].radius;
            }
            // Adds three times the squared child radius; two children of radius 15 give 1350.
            d += d2 * d2 * 3.0;
            listCell = listCell.succ();
            if (bl) break;
        }
        // For those two children with length 80: sqrt(1350/3) = 21.2, plus 72 gives 93.2, times
        // sqrt(2) then halved gives 65.9, plus 80 gives 145.9; an empty group gives exactly 80.
        return Math.sqrt(OrganicLayouter.squareDouble(Math.sqrt(d / (double) (nodeList.size() + 1)) + this.edgeLength * 0.9) * (double) nodeList.size()) * 0.5 + this.edgeLength;
    }

    /**
     * Restores the graph after a grouped run and recomputes group bounds from the new child
     * positions.
     */
    private void applyResults() {
        boolean bl = k.a;
        if (this.treeEdges != null) {
            for (int i = 0; i < this.treeEdges.size(); ++i) {
                Edge edge = (Edge) this.treeEdges.get(i);
                // Skips tree edges that are no longer in the graph.
                if (this.graph.contains(edge)) {
                    this.graph.removeEdge(edge);
                }
                if (bl) break;
            }
        }
        if (this.groupEdges != null) {
            for (int i = 0; i < this.groupEdges.size(); ++i) {
                Edge edge = (Edge) this.groupEdges.get(i);
                this.graph.reInsertEdge(edge);
                LayoutPath layoutPath = this.graph.getLayoutPath(edge);
                // Edges without bends need no shift.
                if (layoutPath.getPointCount() > 0) {
                    // shift the bends by the movement of the fixed group
                    Node groupNode = this.nodes[this.groupRepresentative[edge.source().index()]].node;
                    Point2 point = this.graph.getCenter(groupNode);
                    Point2 savedPoint = (Point2) this.savedPositions.get(groupNode);
                    // The bend offset is the fixed group's move: from (100,100) to (150,80) every
                    // bend shifts by (50,-20).
                    double d = point.x - savedPoint.x;
                    double d2 = point.y - savedPoint.y;
                    for (int n = 0; n < layoutPath.getPointCount(); ++n) {
                        Point2 bend = layoutPath.getPoint(n);
                        layoutPath.setPoint(n, bend.x + d, bend.y + d2);
                        if (bl) break;
                    }
                }
                if (bl) break;
            }
        }
        GroupBoundsCalculator groupAlignment = new GroupBoundsCalculator() {

            // A group with no children keeps its current bounds instead of bounds computed from an
            // empty set.
            public Rectangle2D computeBounds(LayoutGraph layoutGraph, Node node, NodeList nodeList) {
                if (!nodeList.isEmpty()) {
                    return super.computeBounds(layoutGraph, node, nodeList);
                }
                MutableBounds bounds = layoutGraph.getNodeLayout(node);
                return new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
            }
        };
        boolean bl2 = false;
        if (this.isLabelingEnabled()) {
            bl2 = true;
        }
        // Group bounds are auto-sized only when labeling is enabled.
        groupAlignment.setAutoSize(bl2);
        new RecursiveGroupLayouter(null, groupAlignment).doLayout(this.graph);
        this.treeEdges = null;
        this.groupRepresentative = null;
        this.edgeStatus = null;
        if (this.treeHelper != null) {
            this.treeHelper.dispose();
            this.treeHelper = null;
        }
        this.groupEdges = null;
    }

    /**
     * Sets up the per-node state, the movable set and the edge weights; returns false when the
     * graph is empty, when mode 1 finds no selected node, or when nothing can move.
     */
    private boolean initialize(LayoutGraph layoutGraph, int[] nArray) {
        boolean bl = k.a;
        if (layoutGraph == null || layoutGraph.nodeCount() < 1) {
            return false;
        }
        this.graph = layoutGraph;
        this.phase = 1;
        this.stopwatch = new Stopwatch();
        this.nodeCount = layoutGraph.nodeCount();
        this.squaredEdgeLength = OrganicLayouter.squareDouble(this.edgeLength);
        this.nodes = new LayoutNode[this.nodeCount];
        // Time-check interval: 1 + 100000 / nodeCount.
        this.remainingIterations = 1 + 100000 / this.nodeCount;
        this.centerForce = this.gravity / (this.edgeLength * 6.0);
        this.attractionCoeff = Math.pow(this.edgeLength, -(this.attractionExponent + 1));
        this.repulsionCoeff = Math.pow(this.edgeLength, this.repulsionExponent + 1);
        this.totalEnergy = 0.0;
        this.totalWeight = 0.0;
        this.accumulatedForce = new Vector3D();
        // Speed cap of max(20 * edgeLength, 10).
        this.maxDisplacement = Math.max(DEFAULT_MIN_DISTANCE * this.edgeLength, 10.0);
        // The fixed seed makes start positions, shuffles and mover seeds repeat from run to run.
        if (this.isFixedSeed()) {
            this.random = new SeededRandom(666L);
        } else {
            this.random = new SeededRandom();
        }
        double d;
        // Start speed: maxMoveFactor times edge length, reduced by a quarter when starting from
        // current positions, clamped to [0.1, maxDisplacement].
        if (this.initMode == 2) {
            d = Math.max(MIN_TEMPERATURE, Math.min(this.maxMoveFactor * this.edgeLength * 0.75, this.maxDisplacement));
        } else {
            d = Math.max(MIN_TEMPERATURE, Math.min(this.maxMoveFactor * this.edgeLength, this.maxDisplacement));
        }
        DataMap dataProvider = layoutGraph.getDataProvider(sphereOfActionKey);
        // Modes other than 0 need the selection data, because they read it without a null check.
        if (this.getLayoutMode() != 0 && dataProvider == null) {
            throw new IllegalStateException("No DataProvider that specifies which nodes are to be laid out.");
        }
        if (nArray == null && this.layoutMode == 1) {
            nArray = new int[this.nodeCount];
            sphereDistances(layoutGraph, dataProvider, Maps.createMap(nArray));
        }
        // Counts the movable nodes in each mode so that movableNodes can be sized before it is
        // filled.
        int count = this.nodeCount;
        int selected = 0;
        switch (this.getLayoutMode()) {
            case 0: {
                // Mode 0 resets every edge route, and nodes represented by a fixed group are not
                // counted.
                EdgeRouteUtils.resetEdges(layoutGraph);
                if (this.groupRepresentative != null) {
                    for (int i = 0; i < this.groupRepresentative.length; ++i) {
                        if (this.groupRepresentative[i] >= 0) {
                            --count;
                        }
                        if (bl) break;
                    }
                }
                break;
            }
            case 1: {
                boolean[] blArray = new boolean[layoutGraph.nodeCount()];
                count = 0;
                NodeCursor nodeCursor = layoutGraph.nodes();
                while (nodeCursor.ok()) {
                    Node node = nodeCursor.node();
                    // Nodes inside fixed blocks are not counted even when selected, so a selection
                    // made only of them returns false.
                    if (this.groupRepresentative == null || this.groupRepresentative[node.index()] < 0) {
                        if (dataProvider.getBool(node)) {
                            ++selected;
                            blArray[node.index()] = true;
                        }
                        // selected nodes and nodes close to the selection move
                        if (dataProvider.getBool(node) || nArray[node.index()] < 5 && nArray[node.index()] >= 0) {
                            ++count;
                            blArray[node.index()] = true;
                        }
                    }
                    nodeCursor.next();
                    if (bl) break;
                }
                // Mode 1 with no selected node has nothing to move.
                if (selected < 1) {
                    return false;
                }
                EdgeCursor edgeCursor = layoutGraph.edges();
                while (edgeCursor.ok()) {
                    Edge edge = edgeCursor.edge();
                    // Only edges touching a node that may move have their routes reset.
                    if (blArray[edge.source().index()] || blArray[edge.target().index()]) {
                        EdgeRouteUtils.resetEdge(layoutGraph, edge);
                    }
                    edgeCursor.next();
                    if (bl) break;
                }
                break;
            }
            case 2: {
                // Mode 2 moves only selected nodes that have no fixed group representative.
                count = 0;
                EdgeCursor edgeCursor = layoutGraph.edges();
                while (edgeCursor.ok()) {
                    Edge edge = edgeCursor.edge();
                    if (dataProvider.getBool(edge.source()) || dataProvider.getBool(edge.target())) {
                        EdgeRouteUtils.resetEdge(layoutGraph, edge);
                    }
                    edgeCursor.next();
                    if (bl) break;
                }
                NodeCursor nodeCursor = layoutGraph.nodes();
                while (nodeCursor.ok()) {
                    Node node = nodeCursor.node();
                    if (dataProvider.getBool(node) && (this.groupRepresentative == null || this.groupRepresentative[node.index()] < 0)) {
                        ++count;
                    }
                    nodeCursor.next();
                    if (bl) break;
                }
                break;
            }
        }
        // Filled from the end by counting down, so count must end at 0; the check further down
        // throws if it does not.
        this.movableNodes = new LayoutNode[count];
        NodeCursor nodeCursor = layoutGraph.nodes();
        while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            LayoutNode layoutNode;
            switch (this.layoutMode) {
                case 1: {
                    if (dataProvider.getBool(node)) {
                        layoutNode = new LayoutNode(node, d, true, this.edgeLength, this.nodeCount, this.random, layoutGraph, this.initMode);
                        if (this.groupRepresentative == null || this.groupRepresentative[node.index()] < 0) {
                            this.movableNodes[--count] = layoutNode;
                        } else {
                            layoutNode.speed = 0.0;
                        }
                        break;
                    }
                    // Nearer nodes start faster: with start speed 52, a node 1 hop away gets 52/3
                    // and one 3 hops away 52/5.
                    layoutNode = new LayoutNode(node, d / (double) (nArray[node.index()] + 2), false, this.edgeLength, this.nodeCount, this.random, layoutGraph, this.initMode);
                    layoutNode.depth = nArray[node.index()];
                    if (this.groupRepresentative == null || this.groupRepresentative[node.index()] < 0) {
                        // Only nodes 0 to 4 hops from the selection move in mode 1; the others
                        // keep speed 0.
                        if (nArray[node.index()] < 5 && nArray[node.index()] >= 0) {
                            this.movableNodes[--count] = layoutNode;
                        } else {
                            layoutNode.speed = 0.0;
                        }
                    } else {
                        layoutNode.speed = 0.0;
                    }
                    break;
                }
                case 2: {
                    if (dataProvider.getBool(node)) {
                        layoutNode = new LayoutNode(node, d, true, this.edgeLength, this.nodeCount, this.random, layoutGraph, this.initMode);
                        if (this.groupRepresentative == null || this.groupRepresentative[node.index()] < 0) {
                            this.movableNodes[--count] = layoutNode;
                        } else {
                            layoutNode.speed = 0.0;
                        }
                        break;
                    }
                    // Unselected nodes in mode 2 stay put with speed 0.
                    layoutNode = new LayoutNode(node, 0.0, false, this.edgeLength, this.nodeCount, this.random, layoutGraph, this.initMode);
                    break;
                }
                default: {
                    layoutNode = new LayoutNode(node, d, true, this.edgeLength, this.nodeCount, this.random, layoutGraph, this.initMode);
                    if (this.groupRepresentative == null || this.groupRepresentative[node.index()] < 0) {
                        this.movableNodes[--count] = layoutNode;
                    } else {
                        layoutNode.speed = 0.0;
                        // Nodes inside fixed blocks are flattened to z = 0, like fixed-group
                        // children in prepareLayout.
                        layoutNode.z = 0.0;
                    }
                    break;
                }
            }
            this.nodes[node.index()] = layoutNode;
            nodeCursor.next();
            if (bl) break;
        }
        if (this.getLayoutMode() != 0) {
            // Modes 1 and 2 first move selected nodes to the average of their neighbours.
            this.centerGroups();
        }
        // Seeds the running sums: speeds, squared speeds and the sum of positions whose mean is
        // the centroid.
        for (int n3 = 0; n3 < this.movableNodes.length; ++n3) {
            LayoutNode layoutNode = this.movableNodes[n3];
            this.totalEnergy += layoutNode.speed;
            this.totalWeight += OrganicLayouter.squareDouble(layoutNode.speed);
            this.accumulatedForce.x += layoutNode.x;
            this.accumulatedForce.y += layoutNode.y;
            this.accumulatedForce.z += layoutNode.z;
            if (bl) break;
        }
        if (count > 0) {
            throw new RuntimeException("Unexpected number of nodes allocated!");
        }
        // Per-edge weights are built when edges have their own lengths; desiredEdgeLength reads
        // node radii, so this must come after the nodes array is filled.
        if (layoutGraph.getDataProvider(edgeLengthKey) != null || this.layoutMode == 1) {
            this.useGroupForces = true;
            this.attractionWeights = new double[layoutGraph.edgeCount()];
            this.repulsionWeights = new double[layoutGraph.edgeCount()];
            EdgeCursor edgeCursor = layoutGraph.edges();
            while (edgeCursor.ok()) {
                Edge edge = edgeCursor.edge();
                double d2 = this.desiredEdgeLength(edge);
                // An edge of desired length 120 with exponents 1 gets attraction weight 1/14400
                // and repulsion weight 14400.
                this.attractionWeights[edge.index()] = Math.pow(d2, -(this.attractionExponent + 1));
                this.repulsionWeights[edge.index()] = Math.pow(d2, this.repulsionExponent + 1);
                edgeCursor.next();
                if (bl) break;
            }
        } else {
            this.useGroupForces = false;
        }
        return this.movableNodes.length > 0;
    }

    /**
     * Moves selected nodes towards their neighbours, going outward through the selected nodes by
     * breadth-first search from those that touch another selected node.
     */
    private void centerGroups() {
        boolean bl = k.a;
        Config queue = new Config();
        NodeMap nodeMap = this.graph.createNodeMap();
        Object queued = new Object();
        Object done = new Object();
        DataMap dataProvider = this.graph.getDataProvider(sphereOfActionKey);
        NodeCursor nodeCursor = this.graph.nodes();
        while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            // Starts the search from each selected neighbour of a selected node, so a selected
            // node with no selected neighbour is never moved.
            if (dataProvider.getBool(node)) {
                NodeCursor nodeCursor2 = node.neighbors();
                while (nodeCursor2.ok()) {
                    Node neighbor = nodeCursor2.node();
                    if (dataProvider.getBool(neighbor) && nodeMap.get(neighbor) == null) {
                        nodeMap.set(neighbor, queued);
                        queue.add(neighbor);
                    }
                    nodeCursor2.next();
                    if (bl) break;
                }
            }
            nodeCursor.next();
            if (bl) break;
        }
        while (!queue.isEmpty()) {
            Node node = (Node) queue.pop();
            int n = 0;
            int n2 = 0;
            int n3 = 0;
            NodeCursor nodeCursor3 = node.neighbors();
            while (nodeCursor3.ok()) {
                Node neighbor = nodeCursor3.node();
                if (nodeMap.get(neighbor) == null && dataProvider.getBool(neighbor)) {
                    nodeMap.set(neighbor, queued);
                    queue.add(neighbor);
                }
                // Averages over neighbours that are selected or already placed; unplaced
                // unselected neighbours are ignored.
                if (dataProvider.getBool(neighbor) || nodeMap.get(neighbor) == done) {
                    // The running sums are truncated to int at each step: x values 10.6 and 20.2
                    // give 10, then 30, and 30/2 = 15.
                    n2 = (int) ((double) n2 + this.nodes[neighbor.index()].x);
                    n3 = (int) ((double) n3 + this.nodes[neighbor.index()].y);
                    ++n;
                }
                nodeCursor3.next();
                if (bl) break;
            }
            if (n > 0) {
                this.nodes[node.index()].x = n2 / n;
                this.nodes[node.index()].y = n3 / n;
            }
            // Placed nodes count as anchors for the nodes handled after them.
            nodeMap.set(node, done);
            if (bl) break;
        }
        this.graph.disposeNodeMap(nodeMap);
    }

    /**
     * Fisher-Yates shuffle: each position from the end swaps with a random position at or before
     * it, so every order is equally likely if nextInt is uniform.
     */
    private void shuffleNodes() {
        boolean bl = k.a;
        int n = this.movableNodes.length - 1;
        while (n > 0) {
            int n2 = this.random.nextInt(n + 1);
            LayoutNode layoutNode = this.movableNodes[n2];
            this.movableNodes[n2] = this.movableNodes[n];
            this.movableNodes[n] = layoutNode;
            --n;
            if (bl) break;
        }
    }

    /**
     * Adds the edge forces of one node when per-edge weights exist and marks every neighbour, so
     * the repulsion pass that follows skips those nodes.
     */
    private void accumulateSpringForces(LayoutNode layoutNode, Vector3D vector3D, boolean[] blArray) {
        boolean bl = k.a;
        int n = layoutNode.node.index();
        double d = 0.0;
        double d2 = 0.0;
        double d3 = 0.0;
        blArray[n] = true;
        double d4;
        // Group factor (groupRadius / nominalLength) cubed times attractionScale; a group spread
        // to 1.5 times its nominal size pulls 3.375 times as hard.
        if (layoutNode.children != null && layoutNode.nominalLength > 0.0) {
            d4 = Math.pow(layoutNode.groupRadius / layoutNode.nominalLength, 3.0) * this.attractionScale;
        } else {
            d4 = 0.0;
        }
        // No edge status means an ungrouped graph, where every edge is ordinary.
        boolean bl2 = this.edgeStatus == null;
        // A fixed group is pulled along each edge that the containment helper lists for it,
        // measured from the inner end's absolute position (group plus offset).
        if (layoutNode.kind == 3) {
            ListCell listCell = this.treeHelper.getEdgesGoingIn(layoutNode.node).firstCell();
            while (listCell != null) {
                double d6;
                double d7;
                double d8;
                Edge edge = (Edge) listCell.getInfo();
                LayoutNode layoutNode2 = this.nodes[edge.source().index()];
                int n2 = edge.target().index();
                LayoutNode layoutNode3 = this.nodes[n2];
                blArray[n2] = true;
                LayoutNode layoutNode4 = layoutNode2.parent;
                // An end inside a fixed group is at its group's position plus its own offset.
                if (layoutNode4 != null && layoutNode4.kind == 3) {
                    d6 = layoutNode4.x + layoutNode2.x - (layoutNode.x + layoutNode3.x);
                    d7 = layoutNode4.y + layoutNode2.y - (layoutNode.y + layoutNode3.y);
                    d8 = layoutNode4.z + layoutNode2.z - (layoutNode.z + layoutNode3.z);
                } else {
                    d6 = layoutNode2.x - (layoutNode.x + layoutNode3.x);
                    d7 = layoutNode2.y - (layoutNode.y + layoutNode3.y);
                    d8 = layoutNode2.z - (layoutNode.z + layoutNode3.z);
                }
                double d9 = d6 * d6 + d7 * d7 + d8 * d8;
                if (this.nodeSizeAware) {
                    double d10 = Math.sqrt(d9);
                    double d11 = d10 - (layoutNode2.radius + layoutNode3.radius);
                    // With node sizes, only a positive gap between the two radii pulls, by
                    // repulsionScale * gap^(forceExponent + 1) in total.
                    if (!(d11 <= 0.0)) {
                        double d12 = this.repulsionScale * Math.pow(d11, this.forceExponent + 1) / d10;
                        d += d6 * d12;
                        d2 += d7 * d12;
                        d3 += d8 * d12;
                    }
                } else {
                    double d13 = this.repulsionScale * Math.pow(d9, (double) this.forceExponent * 0.5);
                    d += d6 * d13;
                    d2 += d7 * d13;
                    d3 += d8 * d13;
                }
                listCell = listCell.succ();
                if (bl) break;
            }
            ListCell listCell2 = this.treeHelper.getEdgesGoingOut(layoutNode.node).firstCell();
            while (listCell2 != null) {
                double d14;
                double d15;
                double d16;
                Edge edge = (Edge) listCell2.getInfo();
                LayoutNode layoutNode5 = this.nodes[edge.target().index()];
                int n3 = edge.source().index();
                LayoutNode layoutNode6 = this.nodes[n3];
                blArray[n3] = true;
                LayoutNode layoutNode7 = layoutNode5.parent;
                if (layoutNode7 != null && layoutNode7.kind == 3) {
                    d14 = layoutNode7.x + layoutNode5.x - (layoutNode.x + layoutNode6.x);
                    d15 = layoutNode7.y + layoutNode5.y - (layoutNode.y + layoutNode6.y);
                    d16 = layoutNode7.z + layoutNode5.z - (layoutNode.z + layoutNode6.z);
                } else {
                    d14 = layoutNode5.x - (layoutNode.x + layoutNode6.x);
                    d15 = layoutNode5.y - (layoutNode.y + layoutNode6.y);
                    d16 = layoutNode5.z - (layoutNode.z + layoutNode6.z);
                }
                double d17 = d14 * d14 + d15 * d15 + d16 * d16;
                if (this.nodeSizeAware) {
                    double d18 = Math.sqrt(d17);
                    double d19 = d18 - (layoutNode5.radius + layoutNode6.radius);
                    if (!(d19 <= 0.0)) {
                        double d20 = this.repulsionScale * Math.pow(d19, this.forceExponent + 1) / d18;
                        d += d14 * d20;
                        d2 += d15 * d20;
                        d3 += d16 * d20;
                    }
                } else {
                    double d21 = this.repulsionScale * Math.pow(d17, (double) this.forceExponent * 0.5);
                    d += d14 * d21;
                    d2 += d15 * d21;
                    d3 += d16 * d21;
                }
                listCell2 = listCell2.succ();
                if (bl) break;
            }
        }
        // Incoming edges; the vector points from this node to the other end, so a positive
        // magnitude pulls towards it.
        Edge edge = layoutNode.node.firstInEdge();
        while (edge != null) {
            double d22;
            double d23;
            double d24;
            int n4 = edge.source().index();
            LayoutNode layoutNode7 = this.nodes[n4];
            blArray[n4] = true;
            LayoutNode layoutNode8 = layoutNode7.parent;
            if (layoutNode8 != null && layoutNode8.kind == 3) {
                d22 = layoutNode8.x + layoutNode7.x - layoutNode.x;
                d23 = layoutNode8.y + layoutNode7.y - layoutNode.y;
                d24 = layoutNode8.z + layoutNode7.z - layoutNode.z;
            } else {
                d22 = layoutNode7.x - layoutNode.x;
                d23 = layoutNode7.y - layoutNode.y;
                d24 = layoutNode7.z - layoutNode.z;
            }
            double d25 = d22 * d22 + d23 * d23 + d24 * d24;
            double d26 = 1.0;
            double d27 = Math.sqrt(d25);
            // Ends at the same point give no direction and are skipped.
            if (d27 != 0.0) {
                double d28;
                if (this.nodeSizeAware) {
                    // The gap is floored at 1e-6 so the divisions below stay finite when nodes
                    // overlap.
                    d28 = Math.max(1.0E-6, d27 - (layoutNode.radius + layoutNode7.radius));
                } else {
                    d28 = d27;
                }
                boolean apply = true;
                // Ordinary edge: weighted attraction minus weighted repulsion; with exponents 1
                // and desired length L the magnitude is g²/L² - L²/g², zero at g = L, 3.75 at g =
                // 2L, negative and pushing when shorter.
                if (bl2 || this.edgeStatus[edge.index()] == 0) {
                    switch (this.attractionExponent) {
                        case 0: {
                            d26 = d28 * this.attractionWeights[edge.index()];
                            break;
                        }
                        case 1: {
                            d26 = d28 * d28 * this.attractionWeights[edge.index()];
                            break;
                        }
                        case 2: {
                            d26 = d28 * d28 * d28 * this.attractionWeights[edge.index()];
                            break;
                        }
                        default: {
                            d26 = Math.pow(d28, this.attractionExponent + 1) * this.attractionWeights[edge.index()];
                        }
                    }
                    switch (this.repulsionExponent) {
                        case 0: {
                            d26 -= this.repulsionWeights[edge.index()] / d28;
                            break;
                        }
                        case 1: {
                            d26 -= this.repulsionWeights[edge.index()] / (d28 * d28);
                            break;
                        }
                        case 2: {
                            d26 -= this.repulsionWeights[edge.index()] / (d28 * d28 * d28);
                            break;
                        }
                        default: {
                            d26 -= this.repulsionWeights[edge.index()] / Math.pow(d28, this.repulsionExponent + 1);
                        }
                    }
                } else {
                    switch (this.edgeStatus[edge.index()]) {
                        // Tree edge to a direct parent: here this node is the parent group, which
                        // is pulled towards its child using its own group factor.
                        case 1: {
                            d26 = d4 * Math.pow(d27, this.lengthExponent + 1);
                            break;
                        }
                        case 2: {
                            // Tree edges to higher ancestors add no force; their ends are still
                            // marked and skip repulsion.
                            apply = false;
                            break;
                        }
                        case 3: {
                            // Edge between a group and a descendant: a pull growing with the
                            // centre distance, less the edge's repulsion term.
                            d26 = this.repulsionScale * Math.pow(d27, this.forceExponent + 1);
                            switch (this.repulsionExponent) {
                                case 0: {
                                    d26 -= this.repulsionWeights[edge.index()] / d28;
                                    break;
                                }
                                case 1: {
                                    d26 -= this.repulsionWeights[edge.index()] / (d28 * d28);
                                    break;
                                }
                                case 2: {
                                    d26 -= this.repulsionWeights[edge.index()] / (d28 * d28 * d28);
                                    break;
                                }
                                default: {
                                    d26 -= this.repulsionWeights[edge.index()] / Math.pow(d28, this.repulsionExponent + 1);
                                }
                            }
                            break;
                        }
                        default: {
                            d26 = 0.0;
                        }
                    }
                }
                if (apply) {
                    // Dividing by the distance turns the magnitude into a factor for the
                    // unnormalised vector.
                    double d29 = d26 / d27;
                    d += d22 * d29;
                    d2 += d23 * d29;
                    d3 += d24 * d29;
                }
            }
            edge = edge.nextInEdge();
            if (bl) break;
        }
        // Outgoing edges are handled like incoming ones, with the target as the other end.
        Edge outEdge = layoutNode.node.firstOutEdge();
        while (outEdge != null) {
            double d30;
            double d31;
            double d32;
            int n5 = outEdge.target().index();
            LayoutNode layoutNode9 = this.nodes[n5];
            blArray[n5] = true;
            LayoutNode layoutNode10 = layoutNode9.parent;
            if (layoutNode10 != null && layoutNode10.kind == 3) {
                d30 = layoutNode10.x + layoutNode9.x - layoutNode.x;
                d31 = layoutNode10.y + layoutNode9.y - layoutNode.y;
                d32 = layoutNode10.z + layoutNode9.z - layoutNode.z;
            } else {
                d30 = layoutNode9.x - layoutNode.x;
                d31 = layoutNode9.y - layoutNode.y;
                d32 = layoutNode9.z - layoutNode.z;
            }
            double d36 = d30 * d30 + d31 * d31 + d32 * d32;
            double d37 = 1.0;
            double d38 = Math.sqrt(d36);
            if (d38 != 0.0) {
                double d39;
                if (this.nodeSizeAware) {
                    d39 = Math.max(1.0E-6, d38 - (layoutNode.radius + layoutNode9.radius));
                } else {
                    d39 = d38;
                }
                boolean apply = true;
                if (bl2 || this.edgeStatus[outEdge.index()] == 0) {
                    switch (this.attractionExponent) {
                        case 0: {
                            d37 = d39 * this.attractionWeights[outEdge.index()];
                            break;
                        }
                        case 1: {
                            d37 = d39 * d39 * this.attractionWeights[outEdge.index()];
                            break;
                        }
                        case 2: {
                            d37 = d39 * d39 * d39 * this.attractionWeights[outEdge.index()];
                            break;
                        }
                        default: {
                            d37 = Math.pow(d39, this.attractionExponent + 1) * this.attractionWeights[outEdge.index()];
                        }
                    }
                    switch (this.repulsionExponent) {
                        case 0: {
                            d37 -= this.repulsionWeights[outEdge.index()] / d39;
                            break;
                        }
                        case 1: {
                            d37 -= this.repulsionWeights[outEdge.index()] / (d39 * d39);
                            break;
                        }
                        case 2: {
                            d37 -= this.repulsionWeights[outEdge.index()] / (d39 * d39 * d39);
                            break;
                        }
                        default: {
                            d37 -= this.repulsionWeights[outEdge.index()] / Math.pow(d39, this.repulsionExponent + 1);
                        }
                    }
                } else {
                    switch (this.edgeStatus[outEdge.index()]) {
                        case 1: {
                            // Status 1 here means this node is the child, so the pull uses the
                            // parent group's factor taken from the target.
                            layoutNode9.node.index();
                            d37 = Math.pow(layoutNode9.groupRadius / layoutNode9.nominalLength, 3.0) * this.attractionScale * Math.pow(d38, this.lengthExponent + 1);
                            break;
                        }
                        case 2: {
                            apply = false;
                            break;
                        }
                        case 3: {
                            d37 = this.repulsionScale * Math.pow(d38, this.forceExponent + 1);
                            switch (this.repulsionExponent) {
                                case 0: {
                                    d37 -= this.repulsionWeights[outEdge.index()] / d39;
                                    break;
                                }
                                case 1: {
                                    d37 -= this.repulsionWeights[outEdge.index()] / (d39 * d39);
                                    break;
                                }
                                case 2: {
                                    d37 -= this.repulsionWeights[outEdge.index()] / (d39 * d39 * d39);
                                    break;
                                }
                                default: {
                                    d37 -= this.repulsionWeights[outEdge.index()] / Math.pow(d39, this.repulsionExponent + 1);
                                }
                            }
                            break;
                        }
                        default: {
                            d37 = 0.0;
                        }
                    }
                }
                if (apply) {
                    double d42 = d37 / d38;
                    d += d30 * d42;
                    d2 += d31 * d42;
                    d3 += d32 * d42;
                }
            }
            outEdge = outEdge.nextOutEdge();
            if (bl) break;
        }
        vector3D.x += d;
        vector3D.y += d2;
        vector3D.z += d3;
    }

    /**
     * Adds global repulsion on one node; a fixed group also collects the repulsion on each child
     * at the child's absolute position, and those children are marked so they do not repel their
     * own group.
     */
    private void accumulateNeighborForces(LayoutNode layoutNode, Vector3D vector3D, boolean[] blArray) {
        boolean bl = k.a;
        Vector3D vector3D2 = new Vector3D();
        LayoutNode layoutNode2 = layoutNode;
        if (layoutNode2 != null && layoutNode2.kind == 3) {
            ListCell listCell = layoutNode2.children.firstCell();
            while (listCell != null) {
                int n = ((Node) listCell.getInfo()).index();
                LayoutNode layoutNode3 = this.nodes[n];
                vector3D2.x = layoutNode3.x + layoutNode2.x;
                vector3D2.y = layoutNode3.y + layoutNode2.y;
                vector3D2.z = layoutNode3.z + layoutNode2.z;
                blArray[n] = true;
                this.accumulateGlobalForces(layoutNode3, vector3D2, vector3D, blArray);
                listCell = listCell.succ();
                if (bl) return;
            }
        }
        vector3D2.x = layoutNode2.x;
        vector3D2.y = layoutNode2.y;
        vector3D2.z = layoutNode2.z;
        this.accumulateGlobalForces(layoutNode, vector3D2, vector3D, blArray);
    }

    /**
     * Adds repulsion on the body at the given position from every node not marked; the vector
     * points away from each other node.
     */
    private void accumulateGlobalForces(LayoutNode layoutNode, Vector3D vector3D, Vector3D vector3D2, boolean[] blArray) {
        boolean bl = k.a;
        double d = 0.0;
        double d2 = 0.0;
        double d3 = 0.0;
        for (int n = this.nodeCount - 1; n >= 0; --n) {
            if (blArray[n]) continue;
            double d4;
            double d5;
            double d6;
            LayoutNode layoutNode2 = this.nodes[n];
            LayoutNode layoutNode3 = layoutNode2.parent;
            if (layoutNode3 != null && layoutNode3.kind == 3) {
                // Nodes inside the same fixed group as this body move with it and are skipped.
                if (layoutNode3 == layoutNode || layoutNode3 == layoutNode.parent) continue;
                d4 = vector3D.x - (layoutNode3.x + layoutNode2.x);
                d5 = vector3D.y - (layoutNode3.y + layoutNode2.y);
                d6 = vector3D.z - (layoutNode3.z + layoutNode2.z);
            } else {
                d4 = vector3D.x - layoutNode2.x;
                d5 = vector3D.y - layoutNode2.y;
                d6 = vector3D.z - layoutNode2.z;
            }
            double d7 = d4 * d4 + d5 * d5 + d6 * d6;
            if (d7 != 0.0) {
                double d8;
                double d9 = Math.sqrt(d7);
                double d10;
                if (this.nodeSizeAware) {
                    d10 = Math.max(1.0E-6, d9 - (layoutNode.radius + layoutNode2.radius));
                } else {
                    d10 = d9;
                }
                // The factor is divided again by the distance, so the magnitude is repulsionCoeff
                // / gap^(exponent + 1): with length 80 and exponent 1, 1 at a gap of 80 and 4 at a
                // gap of 40.
                switch (this.repulsionExponent) {
                    case 0: {
                        d8 = this.repulsionCoeff / (d10 * d9);
                        break;
                    }
                    case 1: {
                        d8 = this.repulsionCoeff / (d10 * d10 * d9);
                        break;
                    }
                    case 2: {
                        d8 = this.repulsionCoeff / (d10 * d10 * d10 * d9);
                        break;
                    }
                    default: {
                        d8 = this.repulsionCoeff / (Math.pow(d10, this.repulsionExponent + 1) * d9);
                    }
                }
                d += d4 * d8;
                d2 += d5 * d8;
                d3 += d6 * d8;
            }
            if (bl) break;
        }
        vector3D2.x += d;
        vector3D2.y += d2;
        vector3D2.z += d3;
    }

    /**
     * Edge forces for the path without per-edge weights; n is the attraction exponent. Unlike
     * accumulateSpringForces, only ends of tree edges are marked, so ordinary neighbours still
     * take part in repulsion.
     */
    private void accumulateDirectForces(int n, LayoutNode layoutNode, Vector3D vector3D, boolean[] blArray) {
        boolean bl = k.a;
        double d = 0.0;
        double d2 = 0.0;
        double d3 = 0.0;
        blArray[layoutNode.node.index()] = true;
        double d4;
        // Only groups with children (kind 1) get the group pull factor.
        if (layoutNode.kind == 1) {
            d4 = Math.pow(layoutNode.groupRadius / layoutNode.nominalLength, 3.0) * this.attractionScale;
        } else {
            d4 = 0.0;
        }
        // Edge status exists only for grouped graphs, so ungrouped graphs always use the ordinary
        // branch.
        boolean bl2 = this.edgeStatus != null;
        if (layoutNode.kind == 3) {
            ListCell listCell = this.treeHelper.getEdgesGoingIn(layoutNode.node).firstCell();
            while (listCell != null) {
                double d6;
                double d7;
                double d8;
                Edge edge = (Edge) listCell.getInfo();
                LayoutNode layoutNode2 = this.nodes[edge.source().index()];
                int n2 = edge.target().index();
                LayoutNode layoutNode3 = this.nodes[n2];
                blArray[n2] = true;
                LayoutNode layoutNode4 = layoutNode2.parent;
                if (layoutNode4 != null && layoutNode4.kind == 3) {
                    d6 = layoutNode4.x + layoutNode2.x - (layoutNode.x + layoutNode3.x);
                    d7 = layoutNode4.y + layoutNode2.y - (layoutNode.y + layoutNode3.y);
                    d8 = layoutNode4.z + layoutNode2.z - (layoutNode.z + layoutNode3.z);
                } else {
                    d6 = layoutNode2.x - (layoutNode.x + layoutNode3.x);
                    d7 = layoutNode2.y - (layoutNode.y + layoutNode3.y);
                    d8 = layoutNode2.z - (layoutNode.z + layoutNode3.z);
                }
                double d9 = d6 * d6 + d7 * d7 + d8 * d8;
                if (this.nodeSizeAware) {
                    double d11 = Math.sqrt(d9);
                    double d12 = d11 - (layoutNode2.radius + layoutNode3.radius);
                    if (!(d12 <= 0.0)) {
                        double d13 = this.repulsionScale * Math.pow(d12, this.forceExponent + 1) / d11;
                        d += d6 * d13;
                        d2 += d7 * d13;
                        d3 += d8 * d13;
                    }
                } else {
                    double d14 = this.repulsionScale * Math.pow(d9, (double) this.forceExponent * 0.5);
                    d += d6 * d14;
                    d2 += d7 * d14;
                    d3 += d8 * d14;
                }
                listCell = listCell.succ();
                if (bl) break;
            }
            ListCell listCell2 = this.treeHelper.getEdgesGoingOut(layoutNode.node).firstCell();
            while (listCell2 != null) {
                double d15;
                double d16;
                double d17;
                Edge edge = (Edge) listCell2.getInfo();
                LayoutNode layoutNode5 = this.nodes[edge.target().index()];
                int n3 = edge.source().index();
                LayoutNode layoutNode6 = this.nodes[n3];
                blArray[n3] = true;
                LayoutNode layoutNode7 = layoutNode5.parent;
                if (layoutNode7 != null && layoutNode7.kind == 3) {
                    d15 = layoutNode7.x + layoutNode5.x - (layoutNode.x + layoutNode6.x);
                    d16 = layoutNode7.y + layoutNode5.y - (layoutNode.y + layoutNode6.y);
                    d17 = layoutNode7.z + layoutNode5.z - (layoutNode.z + layoutNode6.z);
                } else {
                    d15 = layoutNode5.x - (layoutNode.x + layoutNode6.x);
                    d16 = layoutNode5.y - (layoutNode.y + layoutNode6.y);
                    d17 = layoutNode5.z - (layoutNode.z + layoutNode6.z);
                }
                double d18 = d15 * d15 + d16 * d16 + d17 * d17;
                if (this.nodeSizeAware) {
                    double d20 = Math.sqrt(d18);
                    double d21 = d20 - (layoutNode5.radius + layoutNode6.radius);
                    if (!(d21 <= 0.0)) {
                        double d22 = this.repulsionScale * Math.pow(d21, this.forceExponent + 1) / d20;
                        d += d15 * d22;
                        d2 += d16 * d22;
                        d3 += d17 * d22;
                    }
                } else {
                    double d23 = this.repulsionScale * Math.pow(d18, (double) this.forceExponent * 0.5);
                    d += d15 * d23;
                    d2 += d16 * d23;
                    d3 += d17 * d23;
                }
                listCell2 = listCell2.succ();
                if (bl) break;
            }
        }
        Edge edge = layoutNode.node.firstInEdge();
        while (edge != null) {
            double d5;
            double d6;
            double d7;
            int o = edge.index();
            int n2 = edge.source().index();
            LayoutNode layoutNode3 = this.nodes[n2];
            LayoutNode layoutNode4 = layoutNode3.parent;
            if (layoutNode4 != null && layoutNode4.kind == 3) {
                d5 = layoutNode4.x + layoutNode3.x - layoutNode.x;
                d6 = layoutNode4.y + layoutNode3.y - layoutNode.y;
                d7 = layoutNode4.z + layoutNode3.z - layoutNode.z;
            } else {
                d5 = layoutNode3.x - layoutNode.x;
                d6 = layoutNode3.y - layoutNode.y;
                d7 = layoutNode3.z - layoutNode.z;
            }
            double d8 = d5 * d5 + d6 * d6 + d7 * d7;
            double d10 = 0.0;
            boolean apply = true;
            if (bl2 && this.edgeStatus[o] != 0) {
                switch (this.edgeStatus[o]) {
                    case 1: {
                        blArray[n2] = true;
                        // Pull on a parent towards its child: group factor times distance to the
                        // power lengthExponent, times the vector, so magnitude factor *
                        // distance^(lengthExponent + 1).
                        d10 = d4 * Math.pow(d8, (double) this.lengthExponent * 0.5);
                        break;
                    }
                    case 2: {
                        blArray[n2] = true;
                        apply = false;
                        break;
                    }
                    case 3: {
                        if (this.nodeSizeAware) {
                            double d9 = Math.sqrt(d8);
                            double d11 = d9 - (layoutNode3.radius + layoutNode.radius);
                            // With node sizes, overlapping or touching ends of a
                            // group-to-descendant edge give no force.
                            if (!(d11 > 0.0)) {
                                apply = false;
                            } else {
                                d10 = this.repulsionScale * Math.pow(d11, this.forceExponent + 1) / d9;
                            }
                        } else {
                            d10 = this.repulsionScale * Math.pow(d8, (double) this.forceExponent * 0.5);
                        }
                        break;
                    }
                    default: {
                        apply = false;
                    }
                }
            } else if (this.nodeSizeAware) {
                double d9 = Math.sqrt(d8);
                double d11 = d9 - (layoutNode3.radius + layoutNode.radius);
                if (d11 <= 0.0) {
                    apply = false;
                } else {
                    switch (n) {
                        case 0: {
                            d10 = d11 * this.attractionCoeff / d9;
                            break;
                        }
                        case 1: {
                            d10 = d11 * d11 * this.attractionCoeff / d9;
                            break;
                        }
                        case 2: {
                            d10 = d11 * d11 * d11 * this.attractionCoeff / d9;
                            break;
                        }
                        default: {
                            d10 = this.attractionCoeff * Math.pow(d11, n + 1) / d9;
                        }
                    }
                }
            } else {
                // Without node sizes the factor is attractionCoeff * distance^n, giving magnitude
                // (distance / edgeLength)^(n + 1).
                switch (n) {
                    case 0: {
                        d10 = this.attractionCoeff;
                        break;
                    }
                    case 1: {
                        d10 = this.attractionCoeff * Math.sqrt(d8);
                        break;
                    }
                    case 2: {
                        d10 = this.attractionCoeff * d8;
                        break;
                    }
                    default: {
                        d10 = this.attractionCoeff * Math.pow(d8, (double) n * 0.5);
                    }
                }
            }
            if (apply) {
                d += d5 * d10;
                d2 += d6 * d10;
                d3 += d7 * d10;
            }
            edge = edge.nextInEdge();
            if (bl) break;
        }
        Edge outEdge = layoutNode.node.firstOutEdge();
        while (outEdge != null) {
            double d5;
            double d6;
            double d7;
            int o = outEdge.index();
            int n2 = outEdge.target().index();
            LayoutNode layoutNode3 = this.nodes[n2];
            LayoutNode layoutNode4 = layoutNode3.parent;
            if (layoutNode4 != null && layoutNode4.kind == 3) {
                d5 = layoutNode4.x + layoutNode3.x - layoutNode.x;
                d6 = layoutNode4.y + layoutNode3.y - layoutNode.y;
                d7 = layoutNode4.z + layoutNode3.z - layoutNode.z;
            } else {
                d5 = layoutNode3.x - layoutNode.x;
                d6 = layoutNode3.y - layoutNode.y;
                d7 = layoutNode3.z - layoutNode.z;
            }
            double d8 = d5 * d5 + d6 * d6 + d7 * d7;
            double d10 = 0.0;
            boolean apply = true;
            if (bl2 && this.edgeStatus[o] != 0) {
                switch (this.edgeStatus[o]) {
                    case 1: {
                        blArray[n2] = true;
                        // Status 1 on an outgoing edge means the target is this node's parent; its
                        // group factor scales the pull.
                        d10 = Math.pow(layoutNode3.groupRadius / layoutNode3.nominalLength, 3.0) * this.attractionScale * Math.pow(d8, (double) this.lengthExponent * 0.5);
                        break;
                    }
                    case 2: {
                        blArray[n2] = true;
                        apply = false;
                        break;
                    }
                    case 3: {
                        if (this.nodeSizeAware) {
                            double d9 = Math.sqrt(d8);
                            double d11 = d9 - (layoutNode3.radius + layoutNode.radius);
                            if (!(d11 > 0.0)) {
                                apply = false;
                            } else {
                                d10 = this.repulsionScale * Math.pow(d11, this.forceExponent + 1) / d9;
                            }
                        } else {
                            d10 = this.repulsionScale * Math.pow(d8, (double) this.forceExponent * 0.5);
                        }
                        break;
                    }
                    default: {
                        apply = false;
                    }
                }
            } else if (this.nodeSizeAware) {
                double d9 = Math.sqrt(d8);
                double d11 = d9 - (layoutNode3.radius + layoutNode.radius);
                if (d11 <= 0.0) {
                    apply = false;
                } else {
                    switch (n) {
                        case 0: {
                            d10 = d11 * this.attractionCoeff / d9;
                            break;
                        }
                        case 1: {
                            d10 = d11 * d11 * this.attractionCoeff / d9;
                            break;
                        }
                        case 2: {
                            d10 = d11 * d11 * d11 * this.attractionCoeff / d9;
                            break;
                        }
                        default: {
                            d10 = this.attractionCoeff * Math.pow(d11, n + 1) / d9;
                        }
                    }
                }
            } else {
                switch (n) {
                    case 0: {
                        d10 = this.attractionCoeff;
                        break;
                    }
                    case 1: {
                        d10 = this.attractionCoeff * Math.sqrt(d8);
                        break;
                    }
                    case 2: {
                        d10 = this.attractionCoeff * d8;
                        break;
                    }
                    default: {
                        d10 = this.attractionCoeff * Math.pow(d8, (double) n * 0.5);
                    }
                }
            }
            if (apply) {
                d += d5 * d10;
                d2 += d6 * d10;
                d3 += d7 * d10;
            }
            outEdge = outEdge.nextOutEdge();
            if (bl) break;
        }
        vector3D.x += d;
        vector3D.y += d2;
        vector3D.z += d3;
    }

    /**
     * Same wrapper as accumulateNeighborForces, passing the repulsion exponent to
     * accumulateModeForces.
     */
    private void accumulateModeGlobalForces(int n, LayoutNode layoutNode, Vector3D vector3D, boolean[] blArray) {
        boolean bl = k.a;
        Vector3D vector3D3 = new Vector3D();
        LayoutNode layoutNode2 = layoutNode;
        if (layoutNode2 != null && layoutNode2.kind == 3) {
            ListCell listCell = layoutNode2.children.firstCell();
            while (listCell != null) {
                int n2 = ((Node) listCell.getInfo()).index();
                LayoutNode layoutNode3 = this.nodes[n2];
                vector3D3.x = layoutNode3.x + layoutNode2.x;
                vector3D3.y = layoutNode3.y + layoutNode2.y;
                vector3D3.z = layoutNode3.z + layoutNode2.z;
                blArray[n2] = true;
                this.accumulateModeForces(n, layoutNode3, vector3D3, vector3D, blArray);
                listCell = listCell.succ();
                if (bl) return;
            }
        }
        vector3D3.x = layoutNode.x;
        vector3D3.y = layoutNode.y;
        vector3D3.z = layoutNode.z;
        this.accumulateModeForces(n, layoutNode, vector3D3, vector3D, blArray);
    }

    /**
     * Repulsion from every other node for the path without per-edge weights; in ungrouped graphs
     * the marks are ignored, so neighbours repel too.
     */
    private void accumulateModeForces(int n, LayoutNode layoutNode, Vector3D vector3D, Vector3D vector3D2, boolean[] blArray) {
        boolean bl = k.a;
        double d = 0.0;
        double d2 = 0.0;
        double d3 = 0.0;
        boolean bl2 = this.edgeStatus != null;
        for (int n3 = this.nodeCount - 1; n3 >= 0; --n3) {
            if (bl2 && blArray[n3]) continue;
            double d4;
            double d5;
            double d6;
            LayoutNode layoutNode2 = this.nodes[n3];
            LayoutNode layoutNode3 = layoutNode2.parent;
            if (layoutNode3 != null && layoutNode3.kind == 3) {
                // Nodes inside the same fixed group as this body are skipped.
                if (layoutNode3 == layoutNode || layoutNode3 == layoutNode.parent) continue;
                d4 = vector3D.x - (layoutNode3.x + layoutNode2.x);
                d5 = vector3D.y - (layoutNode3.y + layoutNode2.y);
                d6 = vector3D.z - (layoutNode3.z + layoutNode2.z);
            } else {
                d4 = vector3D.x - layoutNode2.x;
                d5 = vector3D.y - layoutNode2.y;
                d6 = vector3D.z - layoutNode2.z;
            }
            double d7 = d4 * d4 + d5 * d5 + d6 * d6;
            if (d7 != 0.0) {
                double d9;
                if (this.nodeSizeAware) {
                    double d8 = Math.sqrt(d7);
                    double d10 = d8 - (layoutNode.radius + layoutNode2.radius);
                    if (d10 <= 0.0) {
                        // overlapping nodes push apart strongly
                        d9 = this.repulsionCoeff / (1.0E-8 * d8);
                    } else {
                        switch (n) {
                            case 0: {
                                d9 = this.repulsionCoeff / (d10 * d8);
                                break;
                            }
                            case 1: {
                                d9 = this.repulsionCoeff / (d10 * d10 * d8);
                                break;
                            }
                            case 2: {
                                d9 = this.repulsionCoeff / (d10 * d10 * d10 * d8);
                                break;
                            }
                            default: {
                                d9 = this.repulsionCoeff / (Math.pow(d10, n + 1) * d8);
                            }
                        }
                    }
                } else {
                    // Without node sizes the magnitude is repulsionCoeff / distance^(n + 1); the
                    // factor has one more power because the vector is not normalised.
                    switch (n) {
                        case 0: {
                            d9 = this.repulsionCoeff / d7;
                            break;
                        }
                        case 1: {
                            d9 = this.repulsionCoeff / (d7 * Math.sqrt(d7));
                            break;
                        }
                        case 2: {
                            d9 = this.repulsionCoeff / (d7 * d7);
                            break;
                        }
                        default: {
                            d9 = this.repulsionCoeff / Math.pow(d7, (double) (n + 2) * 0.5);
                        }
                    }
                }
                d += d4 * d9;
                d2 += d5 * d9;
                d3 += d6 * d9;
            }
            if (bl) break;
        }
        vector3D2.x += d;
        vector3D2.y += d2;
        vector3D2.z += d3;
    }

    /**
     * Pulls the node's z towards the mean z of the movable nodes, scaled by movable count over the
     * summed squared speed, so the pull grows as nodes slow down: 10 nodes with summed squares 100
     * give 0.1, and a node 5 above the mean gets -0.5.
     */
    private void accumulateCentroidDelta(LayoutNode layoutNode, Vector3D vector3D) {
        double d = this.accumulatedForce.z / (double) this.movableNodes.length - layoutNode.z;
        vector3D.z += d * (double) this.movableNodes.length / this.totalWeight;
    }

    /**
     * Gravity towards the centroid of the movable nodes, proportional to the distance; it adds
     * nothing when gravity is 0.
     */
    private void addCentroidForce(LayoutNode layoutNode, Vector3D vector3D) {
        if (this.centerForce != 0.0) {
            double d = this.accumulatedForce.x / (double) this.movableNodes.length - layoutNode.x;
            double d2 = this.accumulatedForce.y / (double) this.movableNodes.length - layoutNode.y;
            double d3 = this.accumulatedForce.z / (double) this.movableNodes.length - layoutNode.z;
            vector3D.x += d * this.centerForce;
            vector3D.y += d2 * this.centerForce;
            vector3D.z += d3 * this.centerForce;
        }
    }

    /**
     * Replaces the force with a small random vector in ±0.0001 * (speed + 2), for example ±0.0052
     * at speed 50; it runs first in a step, so the other forces are added to it and nodes at the
     * same point still get a direction.
     */
    private void randomizeForce(LayoutNode layoutNode, Vector3D vector3D, SeededRandom generator) {
        double d = CONVERGENCE_THRESHOLD * (layoutNode.speed + 2.0);
        if (d > 0.0) {
            vector3D.x = generator.nextInRange(-d, d);
            vector3D.y = generator.nextInRange(-d, d);
            vector3D.z = generator.nextInRange(-d, d);
        }
    }

    /**
     * Moves the node's radius towards min(groupRadius, nominalLength); nodes with nominalLength 0,
     * which is every node but a nested group, are left alone.
     */
    private void limitDisplacement(LayoutNode layoutNode) {
        if (layoutNode.nominalLength == 0.0) {
            return;
        }
        double d = Math.min(layoutNode.groupRadius, layoutNode.nominalLength);
        if (d > 0.0) {
            // More than 10 below the target grows it by a tenth of the gap: radius 100 with target
            // 150 becomes 105.
            if (layoutNode.radius < d - 10.0) {
                layoutNode.radius = (9.0 * layoutNode.radius + d) / 10.0;
                if (!k.a) return;
            }
            // More than 10 above the target shrinks it by a quarter of the gap: radius 200 with
            // target 150 becomes 187.5.
            if (layoutNode.radius > d + 10.0) {
                layoutNode.radius = (3.0 * layoutNode.radius + d) / 4.0;
            }
        }
    }

    /**
     * Recomputes the extent of the moved node's parent group: the largest child centre distance
     * plus child radius, never less than edgeLength + 1.
     */
    private void updateGroupRadius(LayoutNode layoutNode) {
        boolean bl = k.a;
        LayoutNode layoutNode2 = layoutNode.parent;
        if (layoutNode2 != null && layoutNode2.kind == 1) {
            Config children = layoutNode2.children;
            double d = this.edgeLength + 1.0;
            ListCell listCell = children.firstCell();
            while (listCell != null) {
                LayoutNode layoutNode3 = this.nodes[((Node) listCell.getInfo()).index()];
                double d2 = layoutNode2.x - layoutNode3.x;
                double d3 = layoutNode2.y - layoutNode3.y;
                double d4 = layoutNode2.z - layoutNode3.z;
                // A child 100 from the group centre with radius 15 gives 115.
                double d5 = Math.sqrt(d2 * d2 + d3 * d3 + d4 * d4) + layoutNode3.radius;
                if (bl) return;
                if (d5 > d) {
                    d = d5;
                }
                listCell = listCell.succ();
                if (bl) break;
            }
            layoutNode2.groupRadius = d;
        }
    }

    /**
     * Updates the node's speed from how the new force lines up with the previous one, and records
     * the speed change in deltaX and the squared speed change in deltaZ for moveNode.
     */
    void applyDisplacement(LayoutNode layoutNode, Vector3D vector3D, double d) {
        layoutNode.deltaX = 0.0;
        layoutNode.deltaZ = 0.0;
        if (d != 0.0 && layoutNode.weight != 0.0) {
            // weight holds the previous force length, so this is the cosine between the current
            // and previous force, in [-1,1]; on the first step the previous force is zero, so it
            // is 0.
            double d2 = (vector3D.x * layoutNode.prevX + vector3D.y * layoutNode.prevY + vector3D.z * layoutNode.prevZ) / (d * layoutNode.weight);
            layoutNode.deltaZ = -layoutNode.speed * layoutNode.speed;
            layoutNode.deltaX = -layoutNode.speed;
            // speed up while the direction is kept, slow down otherwise
            if (layoutNode.lastAlignment * d2 > 0.0) {
                // Two steps in a row with the same sign of cosine add 45% of it, otherwise 15%:
                // cosine 0.8 after a positive one raises speed by 0.36.
                layoutNode.speed += d2 * 0.45;
            } else {
                layoutNode.speed += d2 * 0.15;
            }
            if (layoutNode.speed > this.maxDisplacement) {
                layoutNode.speed = this.maxDisplacement;
            } else if (layoutNode.speed < MIN_TEMPERATURE) {
                layoutNode.speed = MIN_TEMPERATURE;
            }
            if (this.layoutMode == 1 && !layoutNode.fixed) {
                // Mode 1 damps nodes outside the selection by hop distance: 2 hops multiply the
                // speed by 1 - 0.066 * 3 = 0.802.
                layoutNode.speed *= 1.0 - 0.066 * (double) (layoutNode.depth + 1);
            }
            layoutNode.deltaX += layoutNode.speed;
            layoutNode.deltaZ += layoutNode.speed * layoutNode.speed;
            layoutNode.lastAlignment = d2;
        }
    }

    /**
     * Moves the node by its speed along the force direction: speed 10 with force (3,4,0) moves by
     * (6,8,0). The move is added to the position sum and the force is kept for the next alignment;
     * a zero force leaves everything unchanged.
     */
    void accumulateMovement(LayoutNode layoutNode, Vector3D vector3D, double d) {
        if (d > 0.0) {
            double d2 = layoutNode.speed / d;
            double d3 = vector3D.x * d2;
            layoutNode.x += d3;
            this.accumulatedForce.x += d3;
            double d4 = vector3D.y * d2;
            layoutNode.y += d4;
            this.accumulatedForce.y += d4;
            double d5 = vector3D.z * d2;
            layoutNode.z += d5;
            this.accumulatedForce.z += d5;
            layoutNode.weight = d;
            layoutNode.prevX = vector3D.x;
            layoutNode.prevY = vector3D.y;
            layoutNode.prevZ = vector3D.z;
        }
    }

    /**
     * Drops references to the graph and per-run arrays; the layouter needs a new doLayoutCore run
     * before these are used again.
     */
    public void dispose() {
        this.graph = null;
        this.nodes = null;
        this.movableNodes = null;
        this.repulsionWeights = null;
        this.attractionWeights = null;
    }

    private void setNodePositions() {
        boolean bl = k.a;
        if (this.treeHelper != null) {
            // children of fixed groups were laid out relative to the group
            for (int i = 0; i < this.nodes.length; ++i) {
                LayoutNode layoutNode = this.nodes[i];
                LayoutNode parent = layoutNode.parent;
                if (parent != null && parent.kind == 3) {
                    layoutNode.x += parent.x;
                    layoutNode.y += parent.y;
                    layoutNode.z += parent.z;
                }
                if (bl) break;
            }
        }
        // Only x and y are written to the graph; z is dropped.
        int n = this.nodes.length - 1;
        while (n >= 0) {
            LayoutNode layoutNode = this.nodes[n];
            this.graph.setCenterCoords(layoutNode.node, layoutNode.x, layoutNode.y);
            --n;
            if (bl) break;
        }
    }

    private static int square(int n) {
        return n * n;
    }

    private static double squareDouble(double d) {
        return d * d;
    }

    /**
     * Desired length of an edge: positive edge length data if present, else edgeLength.
     */
    private double desiredEdgeLength(Edge edge) {
        double d = this.edgeLength;
        DataMap dataProvider = this.graph.getDataProvider(edgeLengthKey);
        if (dataProvider != null && dataProvider.getInt(edge) > 0) {
            d = dataProvider.getInt(edge);
        }
        if (this.layoutMode == 1) {
            DataMap dataProvider2 = this.graph.getDataProvider(sphereOfActionKey);
            // In mode 1 an edge with neither end selected asks for 95% of its current length plus
            // 1, less both radii with node sizes: centres 100 apart with radii 15 give 66, never
            // below 1.
            if (!dataProvider2.getBool(edge.source()) && !dataProvider2.getBool(edge.target())) {
                // edges between unselected nodes keep their current length
                double d2 = this.graph.getCenterX(edge.source()) - this.graph.getCenterX(edge.target());
                double d3 = this.graph.getCenterY(edge.source()) - this.graph.getCenterY(edge.target());
                d = Math.sqrt(d2 * d2 + d3 * d3) * 0.95 + 1.0;
                if (this.nodeSizeAware) {
                    d = Math.max(1.0, d - (this.nodes[edge.source().index()].radius + this.nodes[edge.target().index()].radius));
                }
            }
        }
        return d;
    }

    /**
     * Computes the force and new speed of one node; it runs inline in the sequential path and as a
     * task in the concurrent one, and moveNode applies the move afterwards.
     */
    private class NodeMover
    implements Runnable {
        private LayoutNode node;
        private double energy;
        /**
         * Drawn from the shared generator at construction, so each concurrent run uses its own
         * generator.
         */
        private int seed;

        public NodeMover(LayoutNode layoutNode) {
            this.node = layoutNode;
            this.seed = OrganicLayouter.this.random.nextInt();
        }

        public void setNode(LayoutNode layoutNode) {
            this.node = layoutNode;
        }

        public LayoutNode getNode() {
            return this.node;
        }

        public double getEnergy() {
            return this.energy;
        }

        @Override
        public void run() {
            // Concurrent runs get their own mark array and generator, so no state other than
            // positions is shared while forces are computed.
            this.step(new boolean[OrganicLayouter.this.graph.nodeCount()], new SeededRandom(this.seed));
        }

        /**
         * Starts from zero, adds jitter, gravity and the z pull (except for unselected nodes in
         * mode 1), then edge and repulsion forces; the force length is stored as the energy.
         */
        public void step(boolean[] blArray, SeededRandom generator) {
            this.node.force.x = 0.0;
            this.node.force.y = 0.0;
            this.node.force.z = 0.0;
            Vector3D vector3D = this.node.force;
            if (OrganicLayouter.this.layoutMode != 1 || this.node.fixed) {
                OrganicLayouter.this.randomizeForce(this.node, vector3D, generator);
                OrganicLayouter.this.addCentroidForce(this.node, vector3D);
                OrganicLayouter.this.accumulateCentroidDelta(this.node, vector3D);
            }
            if (OrganicLayouter.this.useGroupForces) {
                OrganicLayouter.this.accumulateSpringForces(this.node, vector3D, blArray);
                OrganicLayouter.this.accumulateNeighborForces(this.node, vector3D, blArray);
                if (k.a) {
                    OrganicLayouter.this.accumulateDirectForces(OrganicLayouter.this.attractionExponent, this.node, vector3D, blArray);
                    OrganicLayouter.this.accumulateModeGlobalForces(OrganicLayouter.this.repulsionExponent, this.node, vector3D, blArray);
                }
            } else {
                OrganicLayouter.this.accumulateDirectForces(OrganicLayouter.this.attractionExponent, this.node, vector3D, blArray);
                OrganicLayouter.this.accumulateModeGlobalForces(OrganicLayouter.this.repulsionExponent, this.node, vector3D, blArray);
            }
            this.energy = vector3D.length();
            OrganicLayouter.this.applyDisplacement(this.node, vector3D, this.energy);
        }
    }

    /**
     * State of one node during the layout; x, y and z are absolute except for children of a fixed
     * group, where they are offsets from the group.
     */
    static class LayoutNode {
        public final Node node;
        public double prevX;
        public double prevY;
        public double prevZ;
        /**
         * Length of the previous force, starting at 1e-4 so the first alignment check does not
         * divide by zero.
         */
        public double weight;
        /**
         * Length of the node's next move; starts at the value given by initialize and stays within
         * [0.1, maxDisplacement] after each update except for the mode 1 damping.
         */
        public double speed;
        public double x;
        public double y;
        public double z;
        /**
         * Half the mean of width and height: a 40 by 20 node has radius 15.
         */
        public double radius;
        public double lastAlignment;
        /**
         * True for nodes that initialize creates as moving with the full start speed: every node
         * in mode 0 and the selected nodes in modes 1 and 2.
         */
        public final boolean fixed;
        /**
         * Hop distance from the selection, set only for unselected nodes in mode 1.
         */
        public int depth;
        /**
         * 0 plain node or empty group, 1 group with children, 3 fixed group.
         */
        public byte kind;
        public LayoutNode parent;
        /**
         * Current extent of a group, starting at the edge length and updated by updateGroupRadius.
         */
        public double groupRadius;
        /**
         * Size computed by computeSphereRadius for nested non-fixed groups; stays 0 for other
         * nodes.
         */
        public double nominalLength;
        public Config children;
        public Vector3D force;
        /**
         * Speed change of the last step; moveNode adds it to totalEnergy.
         */
        public double deltaX;
        /**
         * Squared speed change of the last step; moveNode adds it to totalWeight.
         */
        public double deltaZ;

        LayoutNode(Node node, double d, boolean bl, double d2, int n2, SeededRandom generator, LayoutGraph layoutGraph, byte by) {
            this.node = node;
            this.weight = 1.0E-4;
            this.fixed = bl;
            this.speed = d;
            this.lastAlignment = 1.0;
            this.radius = (layoutGraph.getWidth(node) + layoutGraph.getHeight(node)) / 4.0;
            this.groupRadius = d2;
            this.force = new Vector3D();
            switch (by) {
                case 0: {
                    // random start positions
                    double d3 = 0.45 * d2 * Math.sqrt(n2);
                    this.x = generator.nextInRange(-d3, d3);
                    this.y = generator.nextInRange(-d3, d3);
                    this.z = generator.nextInRange(-d3, d3);
                    break;
                }
                case 1: {
                    // All nodes start at the origin; the random jitter in each step separates
                    // them.
                    this.z = 0.0;
                    this.y = 0.0;
                    this.x = 0.0;
                    break;
                }
                default: {
                    // start from the current positions
                    this.x = layoutGraph.getCenter(node).x();
                    this.y = layoutGraph.getCenter(node).y();
                    // Fixed nodes get a random z within ±0.3 edge lengths, ±24 for length 80, so
                    // they do not all start in one plane.
                    if (this.fixed) {
                        this.z = generator.nextInRange(-d2 * 0.3, d2 * 0.3);
                    } else {
                        this.z = 0.0;
                    }
                }
            }
        }
    }

    /**
     * Stage in front of the core that applies compactMode to grouped graphs.
     */
    private final class GroupPreprocessor
    extends AbstractLayoutStage {
        private GroupPreprocessor() {
        }

        public boolean canLayout(LayoutGraph layoutGraph) {
            return layoutGraph == null || this.getChild() == null || this.getChild().canLayout(layoutGraph);
        }

        public void doLayout(LayoutGraph layoutGraph) {
            boolean bl = k.a;
            if (this.getChild() == null) {
                return;
            }
            // Ungrouped graphs and compact mode 0 pass straight through to the core.
            if (ContainmentMap.isGrouped(layoutGraph)) {
                switch (OrganicLayouter.this.getCompactMode()) {
                    case 1: {
                        NodeMap nodeMap = null;
                        // A fixed-group provider supplied by the caller is used as it is and left
                        // in place.
                        if (layoutGraph.getDataProvider(OrganicLayouter.fixedGroupNodesKey) == null) {
                            // mark the top level group nodes as fixed
                            nodeMap = layoutGraph.createNodeMap();
                            layoutGraph.addDataProvider(OrganicLayouter.fixedGroupNodesKey, nodeMap);
                            ContainmentMap grouping = new ContainmentMap(layoutGraph);
                            ListCell listCell = grouping.getChildren(grouping.getRoot()).firstCell();
                            while (listCell != null) {
                                Node node = (Node) listCell.getInfo();
                                // Only top-level nodes that are groups are marked, so each
                                // top-level group moves as one block.
                                nodeMap.setBool(node, grouping.isGroup(node));
                                listCell = listCell.succ();
                                if (bl) break;
                            }
                            grouping.dispose();
                        }
                        this.getChild().doLayout(layoutGraph);
                        if (nodeMap == null) {
                            return;
                        }
                        // The temporary marks are removed after the core has run.
                        layoutGraph.removeDataProvider(OrganicLayouter.fixedGroupNodesKey);
                        layoutGraph.disposeNodeMap(nodeMap);
                        return;
                    }
                    case 2: {
                        // Compact mode 2 runs f9() inside GroupingLayouter with the configured node placer.
                        GroupingLayouter groupingLayouter = new GroupingLayouter(this.getChild());
                        groupingLayouter.setLayouter(OrganicLayouter.this.getNodePlacer());
                        groupingLayouter.doLayout(layoutGraph);
                        return;
                    }
                    default: {
                        this.getChild().doLayout(layoutGraph);
                        return;
                    }
                }
            }
            this.getChild().doLayout(layoutGraph);
        }
    }

    /**
     * Mutable three-component vector used for forces and positions.
     */
    static final class Vector3D {
        public double x;
        public double y;
        public double z;

        public double length() {
            return Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
        }
    }
}
