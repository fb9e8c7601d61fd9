/*
 * Computes a multilevel force-directed layout. A hierarchy of ever smaller node subsets is built
 * by greedily choosing nodes that lie far apart in hop distance, and the node array is reordered
 * so each coarser level is a prefix of the next finer one. The coarsest level is placed on a
 * circle and relaxed. Each finer level then places its new nodes from three already placed coarser
 * anchors found by breadth-first search, and relaxes the whole level again. Relaxation computes
 * one force per node in tasks that write only their own node's slots, and applies all moves
 * afterwards. All working state lives in per-node fields that are rebuilt per call and released at
 * the end, so one instance must not run two layouts at once.
 */
package app.layout2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cursor.ObjectQueue;
import app.cursor.SeededRandom;
import app.cursor.TaskRunner;
import app.cursor.TaskRunnerFactory;
import app.layout.AbstractLayouter;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.Node;
import y.graph.NodeCursor;
import graph.algorithms.NodeOrdering;

/**
 * Positions are kept in posX/posY during the run and written to the graph only after all levels
 * are done; graphs with fewer than three nodes are handled directly without a hierarchy.
 */
public class MultilevelLayouter extends AbstractLayouter {

    private static final boolean ENABLED = true;

    private static final int MODE_NONE = 0;
    private static final int MODE_UNIT = 1;

    /**
     * altTaskQueue always runs tasks on the calling thread; taskQueue is a parallel runner when
     * threaded is set and otherwise the same sequential runner, and both are created per layout
     * call and shut down in releaseBuffers.
     */
    private TaskRunner taskQueue;
    private TaskRunner altTaskQueue;

    /**
     * When true, initialize seeds the shared generator with a fixed value, so repeated runs draw
     * the same random values.
     */
    private boolean seeded = false;

    private LayoutGraph graph;

    /**
     * Ideal distance between adjacent nodes; doLayoutCore enlarges it temporarily in
     * node-size-aware mode and puts the old value back afterwards.
     */
    private int edgeLength = 40;
    /**
     * Recomputed in initialize from the current edgeLength, so this initializer only reflects the
     * default.
     */
    private double edgeLengthSq = edgeLength * edgeLength;
    private int baseStrength = 15;
    private double springConstant = 2.0;
    /**
     * repulsionConstant and inverseScale are derived from edgeLength and springConstant in
     * initialize, giving 16000 and 1/160 with the defaults 40 and 2.0.
     */
    private double repulsionConstant;
    private double inverseScale;
    /**
     * Size of the coarsest level; initialize lowers it to the node count, and buildHierarchy pads
     * or trims the coarsest level to exactly this many nodes.
     */
    private int minNodes = 3;
    private int iterations = 10;
    private int coarseIterations = 25;

    /**
     * Node array in graph order; posX[i] and posY[i] are read from and written back to
     * graphNodes[i].
     */
    private Node[] graphNodes;

    private Hierarchy hierarchy;
    private int levelCount;
    /**
     * levelSizes[l] is the number of nodes on level l or coarser, which are exactly the first
     * levelSizes[l] entries of nodes, so levelSizes[0] is the node count.
     */
    private int[] levelSizes;
    private Node[] nodes;
    /**
     * Indexed by node index: the coarsest level each node belongs to.
     */
    private int[] nodeLevel;

    /**
     * Per-node step length: moveNode and refineNode scale each force to exactly this length,
     * updateStep grows or shrinks it, and doLayoutCore resets it for the whole level before
     * refining that level.
     */
    private double[] nodeScale;
    private double[] prevForceLength;
    private double[] forceLength;
    private double[] forceX;
    private double[] forceY;
    private double[] prevForceX;
    private double[] prevForceY;
    /**
     * Cosine between each node's two most recent forces, used by updateStep to detect repeated
     * reversals; starts at 1.
     */
    private double[] lastDirection;
    private double[] posX;
    private double[] posY;

    private int[] levelCap;
    /**
     * levelNeighbors[node][level] holds the nodes found by selectAnchors for that level with their
     * hop distances; a node's row is filled when the node is first placed.
     */
    private NeighborList[][] levelNeighbors;
    private int nodeCount;
    private boolean threaded;
    private SeededRandom random;

    private boolean useTriangulation = true;
    private boolean nodeSizeAware;
    private double avgRadius;

    /**
     * Accepts every non-null graph; graphs with fewer than three nodes are special cases in
     * doLayoutCore.
     */
    public boolean canLayoutCore(LayoutGraph graph) {
        return graph != null;
    }

    public boolean isThreaded() {
        return threaded;
    }

    public void setThreaded(boolean threaded) {
        this.threaded = threaded;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public void setCoarseIterations(int coarseIterations) {
        this.coarseIterations = coarseIterations;
    }

    public void setEdgeLength(int edgeLength) {
        this.edgeLength = edgeLength;
    }

    public void setBaseStrength(int baseStrength) {
        this.baseStrength = baseStrength;
    }

    public int getIterations() {
        return iterations;
    }

    public int getCoarseIterations() {
        return coarseIterations;
    }

    public int getEdgeLength() {
        return edgeLength;
    }

    public int getBaseStrength() {
        return baseStrength;
    }

    public void doLayoutCore(LayoutGraph graph) {
        // An empty or one-node graph only gets its edge bends cleared; its coordinates are left
        // unchanged.
        if (graph == null || graph.nodeCount() < 2) {
            if (graph != null) {
                EdgeRouteUtils.resetEdgeBends(graph, true);
            }
            return;
        }
        // Two nodes need no forces: the first goes to the origin and the second along the y axis,
        // edgeLength away, or edgeLength plus both half heights in node-size-aware mode so the gap
        // between their borders is edgeLength.
        if (graph.nodeCount() == 2) {
            EdgeRouteUtils.resetEdgeBends(graph, true);
            NodeCursor nc = graph.nodes();
            Node n1 = nc.node();
            graph.setCenterCoords(n1, 0.0, 0.0);
            nc.next();
            if(nodeSizeAware){
                graph.setCenterCoords(nc.node(), 0.0, edgeLength + graph.getHeight(nc.node()) / 2.0 + graph.getHeight(n1) / 2.0);
            }
            else{
                graph.setCenterCoords(nc.node(), 0.0, edgeLength);
            }

            return;
        }

        graphNodes = graph.getNodeArray();

        // In node-size-aware mode edgeLength grows by twice the mean node radius, taken as
        // (width+height)/4 per node, and the int compound assignment drops any fraction. Two 30 by
        // 30 nodes give a mean radius of 15, so 40 becomes 70.
        final int savedEdgeLength = edgeLength;
        if (nodeSizeAware) {
            avgRadius = 0.0;
            for (int i = graphNodes.length - 1; i >= 0; --i) {
                Node n = graphNodes[i];
                avgRadius += (graph.getWidth(n) + graph.getHeight(n)) / 4.0;
            }
            avgRadius /= graphNodes.length;
            edgeLength += 2 * avgRadius;
        }

        // initialize reads graphNodes for the starting coordinates, so the array must be taken
        // first, and it derives the force constants from the already enlarged edgeLength.
        initialize(graph);

        altTaskQueue = TaskRunnerFactory.SEQUENTIAL.createTaskRunner();
        taskQueue = threaded ? TaskRunnerFactory.parallel().createTaskRunner() : altTaskQueue;

        int level;
        final int refineLevel = levelCount - 1;

        // place the nodes of the coarsest level on a circle
        initializePositions();

        // initialize coarse layout
        for (int times = iterations - 1; times > 0; --times) {
            // Coarsest level: attraction only, run iterations minus one times, nine with the
            // default of 10.
            relaxLevel(refineLevel, false);
        }

        List tasks = new ArrayList();
        // Walks from the second coarsest level down to level 0; level l holds all nodes of level
        // l+1 plus the new ones in nodes[levelSizes[l+1]..levelSizes[l]).
        for (level = levelCount - 2; level >= 0; --level) {
            final int start = levelSizes[level];
            final double baseStrength;
            // For level > 0 the step is baseStrength times 4^(level-1), since the shift binds
            // after the multiplication, times 1 + edgeLength/80 in integer division; level 0 uses
            // half of baseStrength. With 15 and edgeLength 40: level 2 gives 60, level 1 gives 15,
            // level 0 gives 7.5.
            if (level > 0) {
                baseStrength = this.baseStrength * (1 << (level - 1) * 2) * (1 + edgeLength / 80);
            } else {
                baseStrength = this.baseStrength * 0.5F * (1 + edgeLength / 80);
            }

            // reset scalings of the nodes on this level
            for (int i = start - 1; i >= 0; --i) {
                // Coarser nodes whose steps were changed by earlier relaxation get the fresh step
                // too, not only the new nodes.
                nodeScale[nodes[i].index()] = baseStrength;
            }

            // place the nodes that are new on this level
            for (int i = levelSizes[level + 1]; i < start; i++) {
                // don't put null in the queue!
                tasks.add(new RefineTask(i));
            }

            // Refinement tasks write only their own new node's slots and read anchors on coarser
            // levels, which do not move meanwhile, so they may run in parallel; fewer than 10
            // tasks stay on the calling thread.
            if (tasks.size() < 10) {
                altTaskQueue.runAll(tasks);
            } else {
                taskQueue.runAll(tasks);
            }
            // the list is reused for the next level
            tasks.clear();

            int times;
            // Level 0 runs coarseIterations minus one rounds with edge springs and neighbor
            // repulsion; coarser levels run (iterations-1)*(1+level²) attraction-only rounds, e.g.
            // 9*5 = 45 on level 2 with the default 10.
            if (level < 1) {
                // more iterations on the finest level for better results!
                for (times = coarseIterations - 1; times > 0; --times) {
                    // move nodes with spring and repulsive forces
                    relaxLevel(level, true);
                }
            } else {
                // additional several iterations with different cooling
                // todo: better cooling?
                int maxLimit = iterations - 1;
                for (times = maxLimit * (1 + level * level); times > 0; --times) {
                    relaxLevel(level, false);
                }
            }
        }

        if (nodeSizeAware)
            edgeLength = savedEdgeLength;

        // The graph is updated once per layout, pairing graphNodes[i] with slot i just as
        // initialize did when reading.
        for (int i = nodeCount - 1; i >= 0; --i) {
            graph.setCenterCoords(graphNodes[i], posX[i], posY[i]);
        }

        // Drops the per-run arrays and shuts down both runners; a later call rebuilds everything
        // in initialize.
        releaseBuffers();
    }

    // constant nodes = nodes on level+1!
    private void refineNode(int i) {
        // selectAnchors returns three coarser nodes with their hop distances in k, and also fills
        // this node's neighbor lists for every level it belongs to, which relaxLevel needs later.
        Node node = nodes[i];
        int idx = node.index();

        Node[] T = new Node[3];
        int[] k = new int[3];
        selectAnchors(node, T, k);
        int t0 = T[0].index();
        int t1 = T[1].index();
        int t2 = T[2].index();

        // With triangulation each pair of anchors yields two candidate points, six in total, and
        // the node goes to the centroid of the tightest three; otherwise it goes to the plain
        // centroid of the anchors.
        if (useTriangulation) {
            double[][] points = new double[6][2];
            placeCircleIntersections(0, 1, 0, T, k, points);
            placeCircleIntersections(0, 2, 2, T, k, points);
            placeCircleIntersections(1, 2, 4, T, k, points);
            placeAtCentroid(idx, points);
        } else {
            posX[idx] = (posX[t0] + posX[t1] + posX[t2]) / 3;
            posY[idx] = (posY[t0] + posY[t1] + posY[t2]) / 3;
        }

        // move recursively without neighbors, intial temperature is lower
        for (int l = 2; l > 0; --l) {
            // Two steps driven only by the anchors; on the first, updateStep leaves the step
            // unchanged because the node has no previous force yet.
            computeAnchorForce(node, 3, T, k);
            updateStep(node);
            prevForceX[idx] = forceX[idx];
            prevForceY[idx] = forceY[idx];
            prevForceLength[idx] = forceLength[idx];

            // Scaling then dividing by the length turns the force into a vector of length
            // nodeScale; a zero force stays zero and the node does not move.
            forceX[idx] *= nodeScale[idx];
            forceY[idx] *= nodeScale[idx];
            if (forceLength[idx] != 0) {
                // normalize
                forceX[idx] /= forceLength[idx];
                forceY[idx] /= forceLength[idx];
            }

            posX[idx] += forceX[idx];
            posY[idx] += forceY[idx];
        }
    }

    private void releaseBuffers() {
        graphNodes = null;
        forceX = null;
        forceY = null;
        nodeScale = null;
        prevForceLength = null;
        forceLength = null;
        prevForceX = null;
        prevForceY = null;
        lastDirection = null;
        posX = null;
        posY = null;
        levelCap = null;
        levelNeighbors = null;
        levelSizes = null;
        nodes = null;
        nodeLevel = null;
        taskQueue.shutdown();
        taskQueue = null;
        altTaskQueue.shutdown();
        altTaskQueue = null;
    }

    /**
     * Checks all 20 triples of the six candidate points and keeps the first one with the smallest
     * perimeter, since an equal perimeter does not replace it; the node goes to that triple's
     * centroid.
     */
    private void placeAtCentroid(int idx, double[][] points) {
        // for all triplets of candidate points take the one
        // with the smallest perimeter and use its centroid
        double[][] distances = new double[6][6];
        // Distances are computed once and mirrored, so the triple loop only adds three table
        // entries.
        for (int i = 0; i < 6; i++) {
            for (int j = i + 1; j < 6; j++) {
                distances[j][i] = distances[i][j] = Math.sqrt(
                        (points[i][0] - points[j][0]) * (points[i][0] - points[j][0])
                                + (points[i][1] - points[j][1]) * (points[i][1] - points[j][1])
                );
            }
        }
        int[] minDistCorners = new int[3];
        double minDist = Double.MAX_VALUE;
        for (int i = 0; i < 6; i++) {
            for (int j = i + 1; j < 6; j++) {
                for (int k = j + 1; k < 6; k++) {
                    double currDist = distances[i][j] + distances[i][k] + distances[j][k];
                    if (currDist < minDist) {
                        minDist = currDist;
                        minDistCorners[0] = i;
                        minDistCorners[1] = j;
                        minDistCorners[2] = k;
                    }
                }
            }
        }

        posX[idx] = (points[minDistCorners[0]][0] + points[minDistCorners[1]][0] + points[minDistCorners[2]][0]) / 3.0;
        posY[idx] = (points[minDistCorners[0]][1] + points[minDistCorners[1]][1] + points[minDistCorners[2]][1]) / 3.0;
    }

    /**
     * Writes two points into points[slot] and points[slot+1]: where a circle of radius
     * k[t0]*edgeLength/2 around anchor T[t0] meets one of radius k[t1]*edgeLength/2 around T[t1].
     */
    private void placeCircleIntersections(int t0, int t1, int slot, Node[] T, int[] k, double[][] points) {
        int a = T[t0].index();
        int b = T[t1].index();
        double distbaseX = posX[b] - posX[a];
        double distbaseY = posY[b] - posY[a];
        double radiusBase = k[t0] * edgeLength * 0.5F;
        double radiusY = k[t1] * edgeLength * 0.5F;
        double distBase = Math.sqrt(distbaseX * distbaseX + distbaseY * distbaseY);

        // there are 3 possible constraints
        // - no solution: coinciding circle centers
        // - one solution: intersects in one point
        // - two solutios: intersection in two points
        if (distBase > 0) {
            // dist is the distance from a along the base to the chord through both intersections,
            // (rBase² + D² − rY²)/(2D), and discr2 is the squared half chord. With k = 1, 1 and
            // edgeLength 40 both radii are 20; for D = 30 this gives dist 15 and discr2 175, so
            // the points lie 15 along the base and about 13.2 to either side.
            double dist = (radiusY * radiusY - radiusBase * radiusBase - distBase * distBase) / (-2 * distBase);
            double discr2 = radiusBase * radiusBase - dist * dist; // Discriminating equation
            if (discr2 > 0) {
                double p;
                double q;
                double discr;
                discr = Math.sqrt(discr2);

                p = dist;
                q = discr;
                // The base direction and its perpendicular, each divided by D, form the frame in
                // which p and q are measured.
                points[slot][0] = posX[a] + (distbaseX * p + distbaseY * q) / distBase;
                points[slot][1] = posY[a] + (distbaseY * p - distbaseX * q) / distBase;

                ++slot;
                p = dist;
                q = -discr;
                points[slot][0] = posX[a] + (distbaseX * p + distbaseY * q) / distBase;
                points[slot][1] = posY[a] + (distbaseY * p - distbaseX * q) / distBase;
            } else {
                // one intersection possible
                double x1;
                // Circles that do not cross give one point on the line through both centers,
                // stored twice so there are still six candidates; x1 is a fraction of the base
                // vector. Two radius-20 circles 50 apart take the last case: x1 = (20 + 30)/100 =
                // 0.5, the midpoint.
                if (radiusBase > radiusY + distBase) {
                    x1 = (radiusBase + radiusY + distBase) / (2 * distBase);
                } else if (radiusY > radiusBase + distBase) {
                    x1 = (-radiusBase + (distBase - radiusY)) / (2 * distBase);
                } else {
                    x1 = (radiusBase + (distBase - radiusY)) / (2 * distBase);
                }

                points[slot][0] = posX[a] + distbaseX * x1;
                points[slot][1] = posY[a] + distbaseY * x1;

                points[slot+1][0] = posX[a] + distbaseX * x1;
                points[slot+1][1] = posY[a] + distbaseY * x1;
            }
        } else {
            // Coincident anchors give no direction, so both points are the anchor itself.
            points[slot][0] = posX[a];
            points[slot][1] = posY[a];

            points[slot+1][0] = posX[a];
            points[slot+1][1] = posY[a];
        }
    }

    /**
     * One synchronous round for the first levelSizes[level] nodes: all forces come from unchanged
     * positions and all moves are added afterwards, so the result does not depend on task order or
     * thread count.
     */
    private void relaxLevel(int level, boolean considerNeighbors) {
        int baseLevelNodeCount = levelSizes[level];
        List tasks = new ArrayList(baseLevelNodeCount);
        for (int i = 0; i < baseLevelNodeCount; i++) {
            // parallel applying to the nodes on current level the movements
            // don't put null in the queue!
            tasks.add(new MoveTask(level, considerNeighbors, i));
        }
        // queue length not yet reached? let this thread do the job!
        if (tasks.size() < 10) {        // 10 TASKS
            altTaskQueue.runAll(tasks);
        } else {
            taskQueue.runAll(tasks);
        }

        // Moving inside the tasks would let nodes see partly updated neighbors; adding moves only
        // after runAll returns keeps every task reading the same positions.
        for (int i = 0; i < baseLevelNodeCount; i++) {
            int nIdx = nodes[i].index();
            posX[nIdx] += forceX[nIdx];
            posY[nIdx] += forceY[nIdx];
        }
    }

    /**
     * Computes one node's move into forceX/forceY without applying it: springs and repulsion when
     * moveFreeNode is set, otherwise attraction toward its level neighbors only.
     */
    private void moveNode(boolean moveFreeNode, NodeContext context) {
        if (moveFreeNode) {
            computeNodeForce(context);
        } else {
            // include attraction only
            computeAttraction(context);
        }
        // adapt the node's step length from the angle between
        // the current and the previous force
        updateStep(context.getNode());
        int idx = context.getNode().index();
        // saving a copy of the computed forces
        prevForceX[idx] = forceX[idx];
        prevForceY[idx] = forceY[idx];
        prevForceLength[idx] = forceLength[idx];
        // apply force
        forceX[idx] *= nodeScale[idx];
        forceY[idx] *= nodeScale[idx];
        if (forceLength[idx] != 0) {
            // normalize ("free cooling")
            forceX[idx] = forceX[idx] / forceLength[idx];
            forceY[idx] = forceY[idx] / forceLength[idx];
        }
    }

    /**
     * Puts the minNodes coarsest nodes evenly on a circle of radius 2^levelCount * (edgeLength/4),
     * with integer division; with three levels and edgeLength 40 the radius is 8*10 = 80.
     */
    private void initializePositions() {
        int level = levelCount - 1;
        int start = levelSizes[level];

        double cx = 0.0;
        double cy = 0.0;

        // initialize the nodes on the smallest level
        // positions on circle
        double r = (1 << levelCount) * (edgeLength / 4);
        Node[] tmpT = new Node[3];
        int[] tmpk = new int[3];
        int i;
        for (i = 0; i < minNodes; i++) {
            Node cur = nodes[i];
            posX[cur.index()] = Math.sin(i * Math.PI * 2 / minNodes) * r;
            posY[cur.index()] = Math.cos(i * Math.PI * 2 / minNodes) * r;
            // find nearest neighbors and their distances
            selectAnchors(cur, tmpT, tmpk);
        }

        // get center of the nodes
        for (i = 0; i < start; i++) {
            cx += posX[nodes[i].index()];
            cy += posY[nodes[i].index()];
        }
        // start equals minNodes here, so exactly the circle nodes are shifted until their mean is
        // the origin.
        cx = cx / start;
        cy = cy / start;

        // recenter
        for (i = 0; i < start; i++) {
            posX[nodes[i].index()] -= cx;
            posY[nodes[i].index()] -= cy;
        }
    }

    /**
     * Prepares a run: random source, derived force constants, hierarchy, neighbor capacities and
     * per-node arrays indexed by node index. computeNeighborCounts needs the level sizes, so it
     * must follow buildHierarchy.
     */
    private void initialize(LayoutGraph graph) {
        this.graph = graph;
        if(seeded){
            random = new SeededRandom(42L);
        }else{
            random = new SeededRandom();
        }

        EdgeRouteUtils.resetEdgeBends(graph, true);
        nodeCount = graph.numberOfNodes();

        edgeLengthSq = edgeLength * edgeLength;
        repulsionConstant = edgeLengthSq * edgeLength / (2.0 * springConstant);
        inverseScale = 1 / (2.0 * springConstant * edgeLength);

        // doLayoutCore reaches this only with three or more nodes, so with the default minNodes
        // stays 3.
        minNodes = Math.min(nodeCount, minNodes);
        hierarchy = buildHierarchy(graph, minNodes);

        levelCount = hierarchy.levelCount;
        levelSizes = hierarchy.levelSizes;
        nodes = hierarchy.nodes;
        nodeLevel = hierarchy.nodeLevel;

        nodeScale = new double[nodeCount];
        prevForceLength = new double[nodeCount];
        forceLength = new double[nodeCount];
        forceX = new double[nodeCount];
        forceY = new double[nodeCount];
        prevForceX = new double[nodeCount];
        prevForceY = new double[nodeCount];
        lastDirection = new double[nodeCount];
        posX = new double[nodeCount];
        posY = new double[nodeCount];

        // depends on graph
        computeNeighborCounts();
        // Rows start empty; selectAnchors fills a node's lists for levels 0 up to its own level.
        levelNeighbors = new NeighborList[nodeCount][levelCount];

        // Positions are copied from the graph, but circle placement or refinement overwrites each
        // one before it is used in any force.
        for (int i = 0; i < nodeCount; ++i) {
            nodeScale[i] = baseStrength;
            lastDirection[i] = 1.0;
            prevForceX[i] = 0.0;
            prevForceY[i] = 0.0;
            forceX[i] = 0.0;
            forceY[i] = 0.0;
            posX[i] = graph.getCenterX(graphNodes[i]);
            posY[i] = graph.getCenterY(graphNodes[i]);
        }
    }

    /**
     * Same formula as computeAttraction but over the given anchors, using their hop distances k as
     * the level; an anchor on the node's own position adds nothing instead of getting jitter.
     */
    private void computeAnchorForce(Node node, int count, Node[] T, int[] k) {
        int idx = node.index();
        double posx = posX[idx];
        double posy = posY[idx];

        double frc_x = 0;
        double frc_y = 0;

        for (int i = count - 1; i >= 0; --i) {
            Node other = T[i];
            int u = other.index();
            double dx = posX[u] - posx;
            double dy = posY[u] - posy;
            // simple formula of fruchterman and reingold... attractive force
            // a = (k^2 ln(d/k))/d -> nur die richtung, der rest ist egal...
            // a=((x/k^2) -(k/x)) * (x/|x|)          [x=vector; k=konstant]
            double dist = dx * dx + dy * dy;
            if (dist > 0.0) {
                double lvl = k[i];
                // The factor pulls toward the other node when the distance exceeds lvl*edgeLength
                // and pushes away when it is shorter. With edgeLength 40, lvl 2 and distance 40:
                // (1600/6400 − 1)/(2*40) = −0.009375, a push of 0.375.
                double factor = ((dist / (lvl * lvl * edgeLengthSq)) - 1.0) / (lvl * Math.sqrt(dist));
                frc_x += factor * dx;
                frc_y += factor * dy;
            }
        }
        forceX[idx] = frc_x;
        forceY[idx] = frc_y;
        forceLength[idx] = Math.sqrt(frc_x * frc_x + frc_y * frc_y);
    }

    /**
     * Attraction toward each entry of the node's list for this level, weighted by hop distance so
     * each neighbor settles at hop distance times edgeLength.
     */
    private void computeAttraction(NodeContext context) {
        int idx = context.getNode().index();
        int levelIx = context.getIndex();
        Node[] neighbors = levelNeighbors[idx][levelIx].nodes;
        int[] neighborDistances = levelNeighbors[idx][levelIx].indices;

        double frc_x = 0.0;
        double frc_y = 0.0;

        for (int i = levelCap[levelIx] - 1; i >= 0; --i) {
            int u = neighbors[i].index();
            int lvl = neighborDistances[i];
            if (lvl == 0) {
                // self
                continue;
            }
            double dx = posX[u] - posX[idx];
            double dy = posY[u] - posY[idx];
            double dist = dx * dx + dy * dy;
            // Two nodes on one spot have no direction, so a random offset in [-0.5, 0.5] from the
            // task's own generator and a fixed squared distance of 0.01 break the tie.
            if (dist == 0) {
                dx = context.getRandom().nextInRange(-0.5, 0.5);
                dy = context.getRandom().nextInRange(-0.5, 0.5);
                dist = 0.01;
            }
            double factor = ((dist / (lvl * lvl * edgeLengthSq)) - 1.0) / (lvl * Math.sqrt(dist));
            frc_x += factor * dx;
            frc_y += factor * dy;
        }

        forceX[idx] = frc_x;
        forceY[idx] = frc_y;
        forceLength[idx] = Math.sqrt(frc_x * frc_x + frc_y * frc_y);
    }

    /**
     * Level-0 force: springs along edges in both directions plus repulsion from the level
     * neighbors. The spring has magnitude d²/(2·springConstant·edgeLength) and the repulsion
     * edgeLength³/(2·springConstant·d²), so for one adjacent pair they cancel at d = edgeLength;
     * with the defaults both are 10 at distance 40.
     */
    private void computeNodeForce(NodeContext context) {
        Node node = context.getNode();
        int idx = node.index();
        Node[] neighbors = levelNeighbors[idx][context.getIndex()].nodes;

        double frc_x = 0.0;
        double frc_y = 0.0;

        // TODO: rethink, whether using levelNeighbours for spring forces could
        // improve the layout

        // for all outgoing edges of node: compute spring force
        for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
            int u = edge.target().index();
            double dx = posX[u] - posX[idx];
            double dy = posY[u] - posY[idx];
            double factor = Math.sqrt(dx * dx + dy * dy) * inverseScale;
            frc_x += dx * factor;
            frc_y += dy * factor;
        }

        // for all incoming edges of node: compute spring force
        for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
            int u = edge.source().index();
            double dx = posX[u] - posX[idx];
            double dy = posY[u] - posY[idx];
            double factor = Math.sqrt(dx * dx + dy * dy) * inverseScale;
            frc_x += dx * factor;
            frc_y += dy * factor;
        }

        // compute repulsive force for all neighbors (negative springForce)
        for (int i = levelCap[context.getIndex()] - 1; i >= 0; --i) {
            int u = neighbors[i].index();
            double dx = posX[idx] - posX[u];
            double dy = posY[idx] - posY[u];
            double dist = dx * dx + dy * dy;
            if (dist == 0) {
                dx = context.getRandom().nextInRange(-0.5, 0.5);
                dy = context.getRandom().nextInRange(-0.5, 0.5);
                dist = 0.01;
            }
            // factor is repulsionConstant/d³, applied to a vector of length d, so the push falls
            // off with d².
            double factor = repulsionConstant / (dist * Math.sqrt(dist));
            frc_x += dx * factor;
            frc_y += dy * factor;
        }

        forceX[idx] = frc_x;
        forceY[idx] = frc_y;
        forceLength[idx] = Math.sqrt(frc_x * frc_x + frc_y * frc_y);
    }

    /**
     * pfact is the cosine between the new and previous force. If it has the same sign as the
     * previous cosine the step changes by 0.45*pfact, otherwise by 0.15*pfact. Starting from 1, a
     * reversal with cosine −1 cuts the step by 0.15, a second reversal in a row by 0.45, and
     * steady motion with cosine 1 adds 0.45 per round.
     */
    private void updateStep(Node node) {
        int index = node.index();
        double stepLength = nodeScale[index];
        double oldlen = prevForceLength[index];
        double newlen = forceLength[index];
        // Zero on either side leaves the step unchanged, which covers a node's first move, since
        // prevForceLength starts at 0.
        if (newlen == 0 || oldlen == 0) {
            // do not adjust
            return;
        }
        // corresponds to angle between the force ...
        double pfact = (forceX[index] * prevForceX[index]
                + forceY[index] * prevForceY[index]) / (newlen * oldlen);
        // same direction
        if (lastDirection[index] * pfact > 0) {
            stepLength += pfact * 0.45;
        } else {
            stepLength += pfact * 0.5 * 0.3;
        }
        lastDirection[index] = pfact;
        nodeScale[index] = stepLength;
    }

    /**
     * Levels of at most 100 nodes list every other node of the level; larger levels get about
     * 2*theta/size entries, where theta is twice the edge count but at least 10000. Level 0's cap
     * is then doubled, up to nodeCount − 1.
     */
    private void computeNeighborCounts() {
        final double maxNodesSq = 10000;

        double theta = graph.edgeCount() * 2;

        if (theta < maxNodesSq) {
            theta = maxNodesSq;
        }

        // first level that is small enough to check all of its nodes
        int highLevel = 0;
        // highLevel is the first level with at most 100 nodes, reached at the latest at the
        // coarsest level of minNodes nodes.
        for (int level = 0; level < levelCount; level++) {
            if ((double) levelSizes[level] * levelSizes[level] - maxNodesSq <= 0) {
                highLevel = level;
                break;
            }
        }

        levelCap = new int[levelCount];

        // compute number of neighbors per level
        for (int level = 0; level < levelCount; level++) {
            if (level < highLevel) {

                // number of neighbors depend on number of total nodes on this level
                double val = interpolate(level, 0, 2, 10000, 1);
                // Example: level 0 with 1000 nodes and 1500 edges gives theta 10000 and a cap of
                // 2*10000/1000 = 20, clamped between minNodes−1 and size−1, and then doubled to
                // 40.
                levelCap[level] = (int) (val * theta / levelSizes[level]);
                // avoid checking of all nodes!
                levelCap[level] = Math.min(levelSizes[level] - 1, levelCap[level]);
                levelCap[level] = Math.max(minNodes - 1, levelCap[level]);
            } else {
                levelCap[level] = Math.max(levelSizes[level] - 1, minNodes - 1);
            }
        }

        // enable more neighbors for small-scale adjustments
        levelCap[0] = Math.min(2 * levelCap[0], nodeCount - 1);

    }

    /**
     * Linear interpolation from l1 at i = l to m1 at i = m, held at l1 below and m1 above; with
     * (0, 2, 10000, 1), level 3 gives 2 − 3/10000 = 1.9997.
     */
    private static final double interpolate(final int i,
                                            final int l, final int l1,
                                            final int m, final int m1) {

        if (i <= l) {
            return l1;
        }

        if (l <= i && i <= m) {
            return (m1 - l1) / ((double) m - l) * (i - l) + l1;
        }

        return m1;
    }

    /**
     * Per-task data: the node, the level being relaxed (stored as index) and a private random
     * source.
     */
    private class NodeContext {
        private Node node;
        private int index;
        private SeededRandom random;

        private NodeContext(Node node, int index) {
            this.node = node;
            this.index = index;
            // Seeded on the calling thread while the task is built, so worker threads never touch
            // the shared SeededRandom.
            random = new SeededRandom(MultilevelLayouter.this.random
                            .nextInt()
            );
        }

        public SeededRandom getRandom() {
            return random;
        }

        public Node getNode() {
            return node;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * forward is passed to moveNode as moveFreeNode.
     */
    private class MoveTask implements Runnable {
        private boolean forward;
        private NodeContext context;

        private MoveTask(int level, boolean forward, int index) {
            this.forward = forward;
            this.context = new NodeContext(nodes[index], level);
        }

        public void run() {
            moveNode(forward, context);
        }
    }

    /**
     * Refines the node at position i of the nodes array.
     */
    private class RefineTask implements Runnable {
        private int i;

        private RefineTask(int i) {
            this.i = i;
        }

        public void run() {
            refineNode(i);
        }
    }

    // breadth first search from node: fills the neighbor lists of the node per level
    // and collects the first three nodes of a coarser level as anchors
    private void selectAnchors(Node node, Node[] T, int[] k) {
        ObjectQueue queue = new ObjectQueue(nodeCount + 1);

        boolean[] inQueue = new boolean[nodeCount];
        int[] distances = new int[nodeCount];

        // currNode is the lowest level whose list is not yet full; later discoveries skip the
        // levels below it.
        int currNode = 0;
        // The hop distance given to nodes discovered from the node being expanded; the start
        // node's neighbors get 1.
        int currDepth = 1;
        boolean addedCoarserNodes = false;
        int maxTypedNeighbourNodes = 3;
        int anchorCount = 0;

        int u;
        int k2 = node.index();
        int maxlevel = nodeLevel[k2];
        int[] neighborCount = new int[maxlevel + 1];

        for (int i = nodeLevel[k2]; i >= 0; --i) {
            levelNeighbors[k2][i] = new NeighborList();
            levelNeighbors[k2][i].nodes = new Node[levelCap[i]];
            levelNeighbors[k2][i].indices = new int[levelCap[i]];
        }

        Node current = node;
        do {
            inQueue[current.index()] = true;

            // Outgoing edges are walked first, then incoming ones; a node without outgoing edges
            // starts directly on the incoming list.
            Edge edge = current.firstOutEdge();
            boolean outgoingEdge = true;
            if (edge == null) {
                outgoingEdge = false;
                edge = current.firstInEdge();
            }

            while (edge != null) {
                Node other = outgoingEdge ? edge.target() : edge.source();
                u = other.index();
                if (inQueue[u] == false) {
                    inQueue[u] = true;
                    queue.append(other);
                    int dist = currDepth;
                    distances[u] = dist;

                    // A discovered node is listed on level i only if both it and the start node
                    // belong to level i.
                    int maxLevel = Math.min(nodeLevel[u], nodeLevel[k2]);
                    // unten, wo hoehere level (mit langen Verbindungen) sind
                    for (int i = currNode; i <= maxLevel; ++i) {
                        if (neighborCount[i] < levelCap[i]) {
                            levelNeighbors[k2][i].nodes[neighborCount[i]] = other;
                            levelNeighbors[k2][i].indices[neighborCount[i]++] = dist;
                        } else if (i == currNode) {
                            ++currNode;
                        }
                    }

                    // only takes 3 nodes of a coarser level
                    if (!addedCoarserNodes && anchorCount < maxTypedNeighbourNodes && nodeLevel[u] > nodeLevel[k2]) {
                        k[anchorCount] = dist;
                        T[anchorCount++] = other;

                        if (anchorCount == maxTypedNeighbourNodes) {
                            addedCoarserNodes = true;
                        }
                    }
                }

                if (outgoingEdge) {
                    edge = edge.nextOutEdge();
                    if (edge == null) {
                        outgoingEdge = false;
                        edge = current.firstInEdge();
                    }
                } else {
                    edge = edge.nextInEdge();
                }
            }

            // An exhausted queue ends the search with whatever lists and anchors were found so
            // far.
            if (queue.isEmpty()) {
                // no more neighbors in this component
                return;
            }
            current = (Node) queue.removeFirst();
            // next level
            currDepth = distances[current.index()] + 1;
            // stop when the anchors are found and all neighbor lists are full
            if (addedCoarserNodes && currNode > nodeLevel[k2] || queue.remaining() < 0) {
                return;
            }
        } while (true);
    }

    public boolean isUseTriangulation() {
        return useTriangulation;
    }

    public void setUseTriangulation(boolean flag) {
        this.useTriangulation = flag;
    }

    public boolean isSeeded() {
        return seeded;
    }

    public void setSeeded(boolean seeded) {
        this.seeded = seeded;
    }

    public double getSpringConstant() {
        return springConstant;
    }

    public void setSpringConstant(double springConstant) {
        this.springConstant = springConstant;
    }

    public boolean getNodeSizeAware() {
        return nodeSizeAware;
    }

    public void setNodeSizeAware(boolean nodeSizeAware) {
        this.nodeSizeAware = nodeSizeAware;
    }

    /**
     * Parallel arrays: indices holds the hop distance of each listed node from the list's owner.
     */
    static final class NeighborList {
        Node[] nodes;
        int[] indices;

    }

    /**
     * nodes is ordered so the nodes of level l or coarser are its first levelSizes[l] entries;
     * nodeLevel is indexed by node index.
     */
    static final class Hierarchy {
        int levelCount;
        int[] levelSizes;
        Node[] nodes;
        int[] nodeLevel;
    }


    /**
     * Greedy selection among the first nodesCount entries of nodes: in array order, each node not
     * yet covered is chosen and covers every node within 2^level − 1 hops. The result holds the
     * number chosen at [0] and, for entry u, 1 at [u+1] if chosen or 0 if covered.
     */
    static int[] computeLevelDistances(LayoutGraph graph, Node[] nodes, int nodesCount, int level) {
        int dist = 1 << level;
        int nodeCount = 0;

        int[] startOfLevel = new int[nodesCount + 1];
        Arrays.fill(startOfLevel, -1);

        ObjectQueue nQueue = new ObjectQueue(graph.nodeCount());
        ObjectQueue eQueue = new ObjectQueue(graph.nodeCount() + dist + 1);

        // id maps a node index to its position in nodes, since markBfs reports nodes rather than
        // positions.
        int[] id = new int[graph.nodeCount()];
        for (int i = 0; i < nodes.length; ++i) {
            id[nodes[i].index()] = i;
        }
        // Each search uses its own tag u+1 (negative while queued), so the array never needs
        // clearing between searches.
        int[] inQueue = new int[graph.nodeCount()];

        for (int u = 0; u < nodesCount; ++u) {
            if (startOfLevel[u + 1] == -1) {
                markBfs(graph, nodes[u], dist, u + 1, eQueue, inQueue, nQueue);
                ++nodeCount;
                startOfLevel[u + 1] = 1;
                // skip the source itself
                nQueue.removeFirst();
                while (!nQueue.isEmpty()) {
                    Node e = (Node) nQueue.removeFirst();
                    int i = id[e.index()];
                    // Nodes beyond the candidate prefix are not on this level and are ignored.
                    if (i < nodesCount) {
                        startOfLevel[i + 1] = 0;
                    }
                }
            }
        }
        startOfLevel[0] = nodeCount;
        return startOfLevel;
    }

    /**
     * Breadth-first search in both edge directions from source, appending every node within dist −
     * 1 hops to nQueue. Each null in eQueue ends a layer and uses up one unit of dist; inQueue
     * holds i for visited and −i for queued nodes. With dist 2 the source and its direct neighbors
     * are collected, and their neighbors are queued but never visited.
     */
    static void markBfs(LayoutGraph graph, Node source, int dist, int i,
                        ObjectQueue eQueue, int[] inQueue, ObjectQueue nQueue) {

        eQueue.clear();

        eQueue.add(source);
        // null separates the layers of the search
        eQueue.add(null);

        while (!eQueue.isEmpty()) {

            Node v = (Node) eQueue.removeFirst();
            if (v == null) {
                dist--;
                // Stops when the layer budget is spent or nothing follows the separator.
                if (dist == 0 || eQueue.isEmpty()) {
                    return;
                } else {
                    // A new separator goes behind the next layer before its first node is taken.
                    if (!eQueue.isEmpty()) {
                        eQueue.add(null);
                        v = (Node) eQueue.removeFirst();
                        if (v == null) {
                            return;
                        }
                    }
                }
            }

            nQueue.add(v);
            inQueue[v.index()] = i;

            for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                Node u = e.source();
                int k = u.index();
                if (inQueue[k] != i && inQueue[k] != -i) {
                    eQueue.add(u);
                    inQueue[k] = -i;
                }
            }

            for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                Node u = e.target();
                int k = u.index();
                if (inQueue[k] != i && inQueue[k] != -i) {
                    eQueue.add(u);
                    inQueue[k] = -i;
                }
            }
        }
    }

    /**
     * Each level chooses among the previous level's nodes with a coverage radius that doubles, and
     * moves the chosen ones to the front of nodes. At most floor(log10(n)) + 2 levels are allowed,
     * e.g. 4 for 500 nodes, and for three or more nodes the coarsest level ends with exactly
     * minNodes nodes.
     */
    private static final Hierarchy buildHierarchy(LayoutGraph graph, int minNodes) {
        int nodeCount = graph.numberOfNodes();
        int maxLevelCount = (int) (Math.log(nodeCount) / Math.log(10.0)) + 2;
        int[] startOfLevel = new int[maxLevelCount];
        int[] levelOfNode = new int[nodeCount];
        Hierarchy h = new Hierarchy();

        // The greedy selection prefers nodes that come earlier in this order.
        Node[] nodes = NodeOrdering.sortNodes(graph);

        startOfLevel[0] = nodeCount;
        for (int i = 0; i < nodeCount; ++i) {
            levelOfNode[i] = 0;
        }

        int curLevel = 1;
        while (true) {
            if (curLevel >= maxLevelCount) {
                break;
            }
            int[] distances = computeLevelDistances(graph, nodes, startOfLevel[curLevel - 1], curLevel);
            int newIx = 0;
            startOfLevel[curLevel] = distances[0];

            // distances[i] refers to the node at position i−1; swaps only exchange it with a
            // position already passed, so later entries still match their flags.
            for (int i = 1; i <= startOfLevel[curLevel - 1]; ++i) {
                if (distances[i] == 1) {
                    levelOfNode[nodes[i - 1].index()] = curLevel;
                    swapElements(nodes, newIx++, i - 1);
                }
            }

            // A level of at most minNodes chosen nodes is padded to exactly minNodes with the next
            // nodes in the order, which are lifted to this level, and building stops.
            if (startOfLevel[curLevel] < minNodes + 1) {
                for (int i = startOfLevel[curLevel]; i < minNodes; ++i) {
                    levelOfNode[nodes[i].index()] = curLevel;
                }
                startOfLevel[curLevel] = minNodes;
                curLevel++;
                break;
            }
            ++curLevel;
        }

        --curLevel;
        // If the level limit was reached first, the last level is trimmed to minNodes and the
        // extra nodes go back to the level below.
        if (startOfLevel[curLevel] > minNodes) {
            int k = minNodes;
            while (k < startOfLevel[curLevel]) {
                levelOfNode[nodes[k].index()] = curLevel - 1;
                ++k;
            }
            startOfLevel[curLevel] = minNodes;
        }

        h.levelCount = curLevel + 1;
        h.levelSizes = startOfLevel;
        h.nodes = nodes;
        h.nodeLevel = levelOfNode;

        return h;
    }

    private static void swapElements(Node[] nodes, int i, int ii) {
        Node tmp = nodes[i];
        nodes[i] = nodes[ii];
        nodes[ii] = tmp;
    }
}
