package layout.tree;

import java.util.Comparator;

import app.geometry.Point2;
import app.layout.AbstractLayouter;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import graph.algorithms.TreeAlgorithms;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.GraphException;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeMap;

/**
 * Lays out trees level by level. Subtrees are placed next to each other
 * by comparing their contours.
 */
public class TreeLayouter extends AbstractLayouter {

    /** structure that holds information about a tree */
    private TreeStructure structure;

    /** graph that is to be layed out */
    private LayoutGraph graph;

    /** horizontal distance between nodes, default = 20 */
    private double nodeDistance = 20;
    /** vertical distance between nodes, default = 40 */
    private double levelDistance = 40;

    /** comparator used to sort children */
    private Comparator childComparator = new NodeValueComparator();

    /** node info map*/
    private NodeMap nodeInfo;

    /** routing mode */
    private int routingMode = MODE_DEFAULT;

    /** alignment mode */
    private int nodeAlignment = ALIGN_NONE;


    /** ports are left as they are */
    public static final int ALIGN_NONE = 0;
    /** ports at the bottom center of the source and the top center of the target */
    public static final int ALIGN_LEAVES = 1;
    /** source ports spread along the bottom border of the parent */
    public static final int ALIGN_ALL = 2;

    /** edges are lines between linked nodes */
    public static final int MODE_DEFAULT = 0;
    /** edges of nodes with several children get two bends between the levels */
    public static final int MODE_COMPACT = 1;

    private static final boolean DEBUG = false;

    /**
     * Sets a comparator used to sort the children of a node.
     * It can be set to null iff the edge list
     * of every node provides the right order.
     * @param comparator Comparator used to sort the outgoing edges of a node
     */
    public void setChildComparator(Comparator comparator) {
        // Null leaves each node's out-edge order as it is; that order becomes the left-to-right
        // order of the children.
        this.childComparator = comparator;
    }

    /**
     * Returns the comparator used to order the children of a node.
     * @return the comparator used to order the children of a node.
     */
    public Comparator getChildComparator() {
        return childComparator;
    }

    /**
     * Defines how edge ports are placed.
     * @param mode alignment flag, must be ALIGN_NONE,
     * ALIGN_LEAVES or ALIGN_ALL
     *
     */
    public void setNodeAlignment(int mode) {
        // Not checked here; any other value matches no branch in assignCoordinates, so ports are
        // left as they are.
        nodeAlignment = mode;
    }

    /**
     * Returns the node alignment mode.
     * @return node alignment flag
     */
    public int getNodeAlignment() {
        return nodeAlignment;
    }

    /**
     * Defines routing mode. Edges can be routed in a straight
     * line between source and target node, or the are routed
     * in a more compact looking fashion.
     * @param mode routing mode, must be either MODE_DEFAULT
     * or MODE_COMPACT
     *
     */
    public void setRoutingMode(int mode) {
        // Not checked here; any other value adds no bends.
        routingMode = mode;
    }

    /**
     * Returns the current routing mode.
     * @return mode routing mode, MODE_DEFAULT
     * or MODE_COMPACT
     */
    public int getRoutingMode() {
        return routingMode;
    }


    /**
     * Defines minimum horizontal distance between subtrees.
     * Be aware, that negative values will make the subtree shapes overlap.
     * @param nodeDistance distance between subtrees (default =20)
     *
     */
    public void setNodeDistance(double nodeDistance) {
        // Used as the gap between the closest contour points of neighbouring subtrees on any
        // level.
        this.nodeDistance = nodeDistance;
    }


    /**
     * Returns the current minimum horizontal distance between subtrees
     * @return the current minimum horizontal distance between subtrees
     */
    public double getNodeDistance() {
        return nodeDistance;
    }

    /**
     * Defines minimum vertical distance between levels.
     * Be aware, that negative values will make the nodes on a level
     * overlap.
     * @param levelDistance distance level levels (default = 40)
     *
     */
    public void setLevelDistance(double levelDistance) {
        // Added between the bottom of one level and the top of the next.
        this.levelDistance = levelDistance;
    }

    /**
     * Returns the current minimum vertical distance between levels
     * @return the current minimum vertical distance between levels
     */
    public double getLevelDistance() {
        return levelDistance;
    }

    /**
     * Determines, if a graph is a tree.
     * @param graph Graph to be analysed
     */
    public boolean canLayoutCore(LayoutGraph graph) {
        return TreeAlgorithms.isTree(graph);
    }

    /**
     * Lays out the given tree.
     * @param graph Graph object to be layed out
     */
    public void doLayoutCore(LayoutGraph graph) {
        // When AbstractAligner.trapFlag is set, the loops in this class end after their first
        // pass.
        boolean lbreak = AbstractAligner.trapFlag;

        // graph is not a tree, throw GraphException
        if (!canLayoutCore(graph))
            throw new GraphException("Graph is not a tree");

        // Every edge in this list is reversed again after layout, together with its path.
        EdgeList cycleEdges = TreeAlgorithms.directTree(graph);
        this.graph = graph;

        // get internal tree structure
        this.structure = new TreeStructure(graph);

        // reset edges
        EdgeRouteUtils.resetEdges(graph);

        // create the node map holding the subtree contours
        nodeInfo = graph.createNodeMap();

        // An empty graph has no root, so getHeight would give -1 and the level array could not be
        // created.
        if (!graph.isEmpty()) {
            // only sort children and assign coordinates
            // if the graph is not empty
            sortChildren();
            // Contours must exist before placeRoot, which reads each child's offset from nodeInfo.
            // x is fixed first, and assignCoordinates then keeps x while setting y, which compact
            // routing needs.
            computeContours(structure.getRoot());

            placeRoot(structure);

            // do assign coordinates
            assignCoordinates(structure);
        }

        // handle the edges returned by directTree
        while (!cycleEdges.isEmpty()) {
            Edge e = cycleEdges.popEdge();
            EdgeRouteUtils.reversePath(graph.getEdgeLayout(e));
            graph.reverseEdge(e);
            if (lbreak) return;
        }

        // dispose the node map
        graph.disposeNodeMap(nodeInfo);
    }

    /**
     * Sorts child nodes using the child comparator.
     */
    private void sortChildren() {
        boolean lbreak = AbstractAligner.trapFlag;

        // if there is no comparator, just leave as is
        if (childComparator != null) {
            // sort each node´s outgoing edges
            NodeCursor nodes = graph.nodes();

            while (nodes.ok()) {
                // Out-edge order sets the left-to-right order used by computeContours and
                // placeDescendants.
                nodes.node().sortOutEdges(childComparator);
                nodes.next();
                if (lbreak) break;
            }
        }
    }

    /**
     * Compute the maximum node height that occurs
     * at each level of the tree.
     * This method collects the heights info
     */
    private void computeLevelHeights(double[] heights, int currentLevel, Node currentNode) {
        boolean lbreak = AbstractAligner.trapFlag;
        // heights needs one slot per level, at least the tree height, and should start at zero;
        // each slot ends as the tallest node on that level.
        heights[currentLevel] = Math.max(heights[currentLevel], graph.getHeight(currentNode));

        NodeCursor children = currentNode.successors();
        while (children.ok()) {
            computeLevelHeights(heights, currentLevel + 1, children.node());
            children.next();
            if (lbreak) break;
        }
    }

    /**
     * Assigns the y coordinates of all nodes level by level and
     * places ports and bends according to the alignment and routing mode.
     */
    private void assignCoordinates(TreeStructure structure) {
        boolean lbreak = AbstractAligner.trapFlag;

        // Index i holds the nodes at depth i, in left-to-right order.
        Config[] levelLists = buildLevelLists(structure);

        // First, get the height of the tree nodes at each level.
        // This is required to place the nodes vertically.
        double[] levelHeights = new double[levelLists.length];

        for (int i = 0; i < levelLists.length; i++) {
            Config level = levelLists[i];
            double maxHeight = 0.0;
            NodeIterator nodes = level.cursor();
            while (nodes.ok()) {
                Node node = (Node) nodes.current();
                maxHeight = Math.max(maxHeight, graph.getHeight(node));
                nodes.next();
                if (lbreak) break;
            }
            levelHeights[i] = maxHeight;
        }

        // now place nodes vertically according to their level height
        double currentY = -levelDistance;

        for (int i = 0; i < levelLists.length; i++) {
            // Starting at minus levelDistance makes the bottom of level 0 equal its height.
            // Example: levelDistance 40 and heights 30 and 50 give bottoms 30 and 120 and centers
            // 15 and 95, leaving a gap of 40 between 30 and 70.
            currentY += levelDistance + levelHeights[i];
            Config level = levelLists[i];
            NodeIterator nodes = level.cursor();


            while (nodes.ok()) {
                Node node = (Node) nodes.current();
                // Nodes on a level share one center y, so shorter nodes sit in the middle of the
                // band; x from placeRoot is kept.
                graph.setCenterCoords(node, graph.getCenterX(node), currentY - (levelHeights[i] / 2));
                nodes.next();
                if (lbreak) break;
            }
        }

        // ports at the bottom center of the source and the top center of the target
        if (nodeAlignment == ALIGN_LEAVES) {
            EdgeCursor edges = graph.edges();

            while (edges.ok()) {
                Edge e = edges.edge();

                // position source port
                MutableBounds srcNode = graph.getNodeLayout(e.source());
                // Relative points are measured from the node center, so half the height reaches
                // the bottom border.
                graph.getEdgeLayout(e).setSourcePoint(new Point2(0, srcNode.getHeight() / 2));

                // position target port
                MutableBounds trgNode = graph.getNodeLayout(e.target());
                graph.getEdgeLayout(e).setTargetPoint(new Point2(0, -trgNode.getHeight() / 2));
                edges.next();
                if (lbreak) break;
            }
        }
        // spread the source ports along the bottom border of the parent
        else if (nodeAlignment == ALIGN_ALL) {
            NodeCursor nodes = graph.nodes();

            while (nodes.ok()) {
                // get current node and number of children
                Node node = nodes.node();
                int numberOfChildren = node.outDegree();
                if (lbreak) break;

                // only handle nodes with children
                if (numberOfChildren > 0) {
                    // compute the width of each child´s segment along the
                    // parents lower border
                    double portulaca = graph.getWidth(node) / numberOfChildren;
                    // target position of the first child ´s port
                    double pos = -graph.getWidth(node) / 2 + (portulaca / 2);

                    // iterate over all children in the
                    // specified order.
                    Edge e = node.firstOutEdge();

                    // Each child gets an equal segment of the parent's width, in out-edge order.
                    // Example: width 90 with three children gives segments of 30 and ports at -30,
                    // 0 and 30.
                    while (e != null) {
                        // source port in the middle of the child's segment,
                        // target port at the top of the child
                        graph.getEdgeLayout(e).setSourcePoint(new Point2(pos, graph.getHeight(node) / 2));
                        graph.getEdgeLayout(e).setTargetPoint(new Point2(0, -graph.getHeight(e.target()) / 2));
                        pos += portulaca;
                        e = e.nextOutEdge();
                        if (lbreak) break;
                    }
                }
                nodes.next();
                if (lbreak) break;
            }
        }


        // compact routing: bend the edges of nodes with several children
        // between the levels
        if (routingMode == MODE_COMPACT) {

            double currentLevelY = 0;
            // nextLevelY starts at the bottom of level 0, matching the y values set above.
            double nextLevelY = levelHeights[0];

            int level = 0;

            // The last level is skipped; its nodes have no children.
            while (level < levelLists.length - 1) {
                Config currentLevel = levelLists[level];

                // iterate over nodes on current level
                currentLevelY = nextLevelY;
                // Top of the next level.
                nextLevelY = currentLevelY + levelDistance;
                NodeIterator nodes = currentLevel.cursor();

                while (nodes.ok()) {
                    Node node = (Node) nodes.current();
                    if (lbreak) break;
                    // A single child keeps a straight edge.
                    if (node.outDegree() > 1) {
                        EdgeCursor edges = node.outEdges();

                        // add two bends to each outgoing edge
                        while (edges.ok()) {
                            // Both bends sit levelDistance/2.5 above the next level's top, so at
                            // 60 percent of the gap below the parent's level: with a gap of 40,
                            // that is 24 below. The first bend keeps the source x and the second
                            // the target x, so the edge runs horizontally between them.
                            Config bends = graph.getLabelCollection(edges.edge());
                            // connect both end points
                            // at the distance between the level rectangulars
                            bends.add(new Point2(graph.getSourcePoint(edges.edge()).getX(),
                                    nextLevelY - (levelDistance / 2.5)));
                            bends.add(new Point2(graph.getTargetPoint(edges.edge()).getX(),
                                    nextLevelY - (levelDistance / 2.5)));

                            graph.setBendsFromList(edges.edge(), bends);

                            edges.next();
                            if (lbreak) break;
                        }
                    }
                    nodes.next();
                    if (lbreak) break;
                }
                // Advances to the bottom of the next level.
                nextLevelY += levelHeights[++level];
            }
        }
    }

    /**
     * Convenience method to build a Config of levels of node objects
     * from the given tree structure object.
     * @return an array of Config objects representing the tree
     */
    private Config[] buildLevelLists(TreeStructure structure) {
        boolean lbreak = AbstractAligner.trapFlag;

        // One list per level; the height counts the nodes on the longest root-to-leaf path.
        Config[] levelLists = new Config[structure.getHeight()];
        for (int i = 0; i < levelLists.length; i++) {
            levelLists[i] = new Config();
            if (lbreak) break;
        }

        structure.getRoot();
        // Pre-order traversal keeps each level list in left-to-right child order.
        collectLevel(structure.getRoot(), 0, levelLists);

        return levelLists;
    }

    /**
     * Recursive helper method to collect all nodes of a certain level.
     */
    private void collectLevel(Node current, int currentLevel, Config[] levelLists) {
        boolean lbreak = AbstractAligner.trapFlag;

        // collect node at current level
        levelLists[currentLevel].addLast(current);

        // collect children at next level
        NodeCursor children = current.successors();
        while (children.ok()) {
            // collect each child at next level
            collectLevel(children.node(), currentLevel + 1, levelLists);
            children.next();
            if (lbreak) break;
        }
    }

    /** Places the root node at x = 0. */
    private void placeRoot(TreeStructure structure) {
        Node root = structure.getRoot();

        // The root keeps its y; all other x values are offsets from this one.
        graph.setCenterCoords(root, 0, graph.getCenterY(root));

        // place other nodes relative to the root
        placeDescendants(root);
    }

    /**
     * Pre-order: a parent's x is set before its children read it. Offsets are relative to the
     * parent's center, as left by computeContours.
     */
    private void placeDescendants(Node parent) {
        boolean lbreak = AbstractAligner.trapFlag;

        // traverse all children of parent and recursively place their children
        NodeCursor nodes = parent.successors();
        while (nodes.ok()) {
            Node node = nodes.node();
            SubtreeContour subtreeInfo = (SubtreeContour) nodeInfo.get(node);

            // position the child at "offset" distance from the parent's x coordinate
            double parentU = graph.getCenterX(parent);
            graph.setCenterCoords(node, parentU + subtreeInfo.offset, graph.getCenterY(node));

            placeDescendants(node);
            nodes.next();
            if (lbreak) break;
        }
    }

    /**
     * Creates the contour pair for all children of the given node.
     * This method is called recursively for all nodes of the tree
     * in a post-order traversal.
     */
    private void computeContours(Node node) {
        boolean lbreak = AbstractAligner.trapFlag;

        // node is a leaf, so create simple contour
        if (structure.isLeaf(node)) {
            // Each contour list has one entry per level of the subtree; summing the offsets down
            // to an entry gives its x relative to the subtree root's center. A leaf has one entry
            // with offset 0.
            nodeInfo.set(node, new SubtreeContour(node));
            return;
        }


        // recursively build and retrieve the contour of the first child
        NodeCursor children = node.successors();
        Object dontCare = null;
        Node firstNode = children.node();
        children.next();
        // Post-order: each child's contour is complete before it is merged.
        computeContours(firstNode);

        // initialize contour list from the first child
        SubtreeContour struct1 = (SubtreeContour) (nodeInfo.get(firstNode));
        // The constructor swaps its arguments, so struct shares the first child's rightContour and
        // leftContour lists as they are; changing struct's lists also changes the child's.
        SubtreeContour struct = new SubtreeContour(
                struct1.rightContour, struct1.leftContour,
                0);


        // only one child: add the node itself on top of the contours
        if (!children.ok()) {
            // The child keeps offset 0, directly under the node.
            struct.rightContour.addFirst(
                    new ContourOffset(graph.getWidth(node) / 2, 0));
            struct.leftContour.addFirst(
                    new ContourOffset(graph.getWidth(node) / 2, 0));
            nodeInfo.set(node, struct);

            return;
        }


        // more than one child node, so build up contour of all children
        SubtreeContour struct2 = struct1;
        do {
            NodeIterator lc, rc;
            double old_ofs, new_ofs, minofs, spreiz, l_sum, r_sum;

            Node secondNode = firstNode;
            firstNode = children.node();
            children.next();
            computeContours(firstNode);
            struct2 = (SubtreeContour) (nodeInfo.get(firstNode));

            // We have to shift contour and subtree struct
            lc = struct.leftContour.cursor();
            // Compares the accumulated leftContour, which faces the next sibling, with the new
            // child's rightContour. Positions here are relative to the first child's center.
            rc = struct2.rightContour.cursor();
            // Any real gap is smaller; both lists have at least one entry, so the loop replaces
            // this value at least once.
            old_ofs = 2147483647;

            // compute the minimal distance between the two structures
            r_sum = l_sum = 0;
            if (lbreak) break;
            // Only levels present in both contours are compared.
            while (lc.ok()) {
                if (!rc.ok())
                    break;

                ContourOffset l_tmp = (ContourOffset) lc.current();
                lc.next();
                ContourOffset r_tmp = (ContourOffset) rc.current();
                rc.next();
                l_sum += l_tmp.offset;
                r_sum += r_tmp.offset;
                // Gap between the facing borders at this depth if the new child sat at offset 0.
                minofs = r_sum - l_sum - l_tmp.halfWidth - r_tmp.halfWidth;

                old_ofs = Math.min(old_ofs, minofs);
                if (lbreak) break;
            }


            // compute the final offset
            spreiz = old_ofs;
            // Shifts the new child so the narrowest gap becomes exactly nodeDistance. Example:
            // half widths 10 and 15 at the same x give a gap of -25, so with nodeDistance 20 the
            // offset is 45.
            struct2.offset = nodeDistance - spreiz;
            // x of the new child's deepest compared entry after the shift.
            new_ofs = r_sum + struct2.offset;

            // the top entry of the new child's left contour gets the offset
            ((ContourOffset) struct2.leftContour.first()).offset = struct2.offset;


            concatleft:
            {
                // existing contour is deeper: append its remaining levels
                // to the left contour of the new child
                if (lc.ok() && !rc.ok()) {
                    // The first appended entry bridges from the end of the new list to position
                    // l_sum, so cumulative positions stay unchanged; later entries keep their
                    // relative offsets.
                    old_ofs = (l_sum - sumOffsets(struct2.leftContour));
                    do {
                        if (!lc.ok()) {
                            break;
                        }
                        ContourOffset tmp = (ContourOffset)
                                lc.current();
                        lc.next();
                        struct2.leftContour.addLast(
                                new ContourOffset(tmp.halfWidth, tmp.offset + old_ofs));
                        old_ofs = 0;
                        if (lbreak) break concatleft;
                    } while (!lbreak);
                }

                // new child is deeper: append its remaining levels
                // to the right contour of the existing structure
                if (!lc.ok() && rc.ok()) {
                    // Same bridging: the first appended entry continues from the end of
                    // struct.rightContour to new_ofs.
                    old_ofs =
                            new_ofs - sumOffsets(struct.rightContour);
                    do {
                        if (!rc.ok()) {
                            break;
                        }
                        ContourOffset tmp = (ContourOffset)
                                rc.current();
                        rc.next();
                        struct.rightContour.addLast(
                                new ContourOffset(tmp.halfWidth, tmp.offset + old_ofs));
                        old_ofs = 0;
                        if (lbreak) break concatleft;
                    } while (!lbreak);
                }
                // The newest child's leftContour becomes the side facing the next sibling;
                // struct.rightContour stays the first child's.
                struct.leftContour = struct2.leftContour;
            }

        } while (!lbreak && children.ok());


        // finalize parent node´s contour
        nodeInfo.set(node, struct);

        // move the parent above the center of the all children
        double bump = -struct2.offset / 2;

        // shift the former top-level subtree structure so it is centered
        // under the parent node
        children = node.successors();
        // bump is minus half the last child's offset, so offsets become relative to the parent,
        // which sits midway between its first and last child. Example: offsets 0, 45 and 90 become
        // -45, 0 and 45. Because struct shares the first child's rightContour and the last child's
        // leftContour, this also shifts the combined outline.
        while (children.ok()) {
            Node child = children.node();
            children.next();
            SubtreeContour childStruct =
                    (SubtreeContour) nodeInfo.get(child);
            ((ContourOffset) childStruct.leftContour.first()).offset += bump;
            childStruct.offset += bump;
            ((ContourOffset) childStruct.rightContour.first()).offset += bump;

            if (lbreak) break;
        }

        // add the node itself on top of both contours
        struct.rightContour.addFirst(
                new ContourOffset(graph.getWidth(node) / 2, 0));
        // The node's own entry has offset 0, so every finished contour starts at its root.
        struct.leftContour.addFirst(
                new ContourOffset(graph.getWidth(node) / 2, 0));
    }

    /**
     * Sums up the offsets of all entries of a contour list.
     */
    private double sumOffsets(Config l) {
        boolean lbreak = AbstractAligner.trapFlag;
        // The result is the x of the last entry relative to the list's reference.
        double sum = 0;
        NodeIterator iter = l.cursor();

        while (iter.ok()) {
            ContourOffset tmpo = (ContourOffset) (iter.current());
            sum += tmpo.offset;
            iter.next();
            if (lbreak) break;
        }
        return sum;
    }


    /**
     * This class represents an offset relative to a sibling on
     * a certain level.
     */
    static class ContourOffset {
        // half width of the enclosed node
        double halfWidth;
        // the offset relative to the sibling enclosing
        // this contourOffset.
        double offset;

        ContourOffset(double halfWidth, double offset) {
            this.halfWidth = halfWidth;
            this.offset = offset;
        }

        public String toString() {
            return "{offset:" + offset + " hw:" + halfWidth + "}";
        }
    }

    /** Contour pair and offset of a subtree. */
    class SubtreeContour {
        /**
         * x of the subtree root relative to its parent's center, once the parent's contour is
         * finished.
         */
        double offset;
        Config leftContour;
        Config rightContour;

        SubtreeContour() {
            this(new Config(), new Config(), 0);
        }

        SubtreeContour(Node node) {
            this();
            // Reads the enclosing layouter's graph, which is why this class cannot be static.
            ContourOffset rightNode =
                    new ContourOffset(graph.getWidth(node) / 2, 0);
            rightContour.addFirst(rightNode);
            ContourOffset leftNode =
                    new ContourOffset(
                            graph.getWidth(node) / 2, 0);
            leftContour.addFirst(leftNode);
        }

        /**
         * The first argument becomes rightContour and the second leftContour.
         */
        SubtreeContour(Config ll, Config rl, double offset) {
            this.rightContour = ll;
            this.leftContour = rl;
            this.offset = offset;
        }

        public String toString() {
            return "offset=" + offset;
        }
    }
}
