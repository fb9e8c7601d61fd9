/*
 * Replaces each node of degree above four in a planar embedding with a ring of small work nodes,
 * one per edge end, and flags the face bounded by that ring as a node face carrying the node's
 * size. The work graph is later laid out, and its layout is mapped back onto the original graph.
 * setLayout must be called first. clear() then builds the work graph, its embedding, the edge
 * copies and the face flag and size data providers, and getLayout() hands that embedding out.
 * execute() reads work node centers as socket positions, recenters original nodes between their
 * sockets and, by mode, moves edge ports or reroutes edge ends onto node sides. The maps filled by
 * clear() are the state execute() relies on, so both must run on one instance in that order.
 */
package flow.mincost;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import app.cursor.AbstractDataReader;
import app.cursor.ArraySorter2;
import y.util.Maps;
import app.geometry.NodeSize;
import app.geometry.Point2;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeMap;
import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import orthogonal.general.SplitterContext;
import graph.cursor.Bend;
import graph.cursor.EmbeddedGraph;
import graph.cursor.KeyCursor;
import graph.cursor.PropertyMap;

public class FixedSizeNodeSplitter implements SplitterContext {

    /**
     * Read by the loops of MinCostFlow. Nothing sets it; while it is false the loops run to
     * completion.
     */
    public static boolean abortFlag = false;

    /** Data provider key for the sizes of faces and nodes in the work graph. */
    public static final String NODE_SIZE_KEY = "y.layout.orthogonal.ring.FixedSizeNodeSplitter#NODE_SIZE";
    /**
     * Same value as MODE_DOUBLE, so passing it to setMode selects the branch of execute() that
     * moves ports onto the socket positions.
     */
    public static final short FIXED_SOCKETS = 2;
    /**
     * Same value as MODE_TRIPLE, so passing it to setMode selects the branch of execute() that
     * reroutes edge ends onto the sides of replaced nodes.
     */
    public static final short SIDE_ROUTING = 3;

    /**
     * Original graph, cast from the embedding passed to setLayout; execute() writes node positions
     * and edge paths back into it.
     */
    private LayoutGraph graph;
    /**
     * Original embedding; supplies the outer face, the pairing of reverse edges and the reversed
     * flags that clear() copies.
     */
    private EmbeddedGraph layout;
    /** Graph in which each node of high degree is replaced by a face. */
    private LayoutGraph workGraph;
    /** Embedding of the work graph. */
    private EmbeddedGraph faceBuilder;
    /**
     * Compared in execute() only against MODE_DOUBLE and MODE_TRIPLE; any other value leaves the
     * original node positions and edge routes unchanged.
     */
    private short mode;
    private int nodeSize;

    /** Maps each original node to its work node, or to the face that replaces it. */
    private NodeMap nodeFaces;
    /** Maps each original edge to its copy in the work graph. */
    private EdgeSet nodeMap;
    /** Maps each original edge to the work node at its source end. */
    private EdgeSet leftMap;
    /** Maps each original edge to the work node at its target end. */
    private EdgeSet rightMap;

    /** Nodes with a higher degree are replaced by faces. */
    private int degreeLimit = 4;

    /**
     * Of these levels, only MODE_DOUBLE and MODE_TRIPLE are tested in execute().
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_SINGLE = 1;
    private static final int MODE_DOUBLE = 2;
    private static final int MODE_TRIPLE = 3;

    /** Sizes of the work nodes that stand for nodes of low degree. */
    private NodeMap faceMap;

	/**
	 * Sets the embedding to split.
	 */
	public void setLayout(EmbeddedGraph o) {
		// The cast requires the embedded graph to be a LayoutGraph, since clear() and execute()
		// read coordinates, sizes and paths from it.
		graph = (LayoutGraph)o.getGraph();
		layout = o;
	}

    /** Configures the splitter to operate in a particular mode. */
    public void setMode(short mode) {
        this.mode = mode;
    }

    /** Sets the node size value. */
    public void setDepth(int depth) {
        this.nodeSize = depth;
    }

    /**
	 * Returns the embedding of the work graph.
	 */
	public EmbeddedGraph getLayout() {
        // Null until clear() has run.
        return faceBuilder;
    }

    /**
	 * Builds the work graph, in which each node of high degree becomes a face, and its embedding.
	 */
    public void clear() {
        // Any edge on the outer face of the original embedding; after faces are computed, the face
        // of its copy becomes the outer face of the work embedding, so the outer face needs at
        // least one edge.
        Edge outerSelf = layout.getOuterFace().edges().edge();
        /*
         * Initialize and classify.
         */
        workGraph = new GraphMappings();
        faceBuilder = new EmbeddedGraph(workGraph);

        // Values change type during the build: a work Node for nodes of degree up to degreeLimit,
        // and for higher degree first the Edge that closes its ring, then the face (Bend) of that
        // edge after calcFaces. execute() casts by the same degree test.
        nodeFaces = Maps.createNodeMap(new Object[graph.nodeCount()]);
        nodeMap   = Maps.createEdgeMap(new Object[graph.edgeCount()]);
        /*
         * Create a work node for each node of low degree.
         */
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            // With the default limit, a node of degree 4 keeps one work node shared by all its
            // edge ends, while a node of degree 5 gets one work node per edge end in fillMaps.
            if (n.degree() <= degreeLimit) {
                Node circle = workGraph.createNode();
                nodeFaces.set(n, circle);
            }

        }
        /*
         * Create the end nodes of each edge.
         */
        leftMap  = Maps.createEdgeMap(new Object[graph.edgeCount()]);
        rightMap = Maps.createEdgeMap(new Object[graph.edgeCount()]);
        // Must follow the loop above, because nodeOfEdge reads the shared work nodes from
        // nodeFaces for sources of low degree.
        fillMaps(leftMap, rightMap);
        /*
         * Link the edge ends around each node and copy the edges.
         */
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node me = nc.node();
            /*
             * Skip isolated nodes.
             */
            if (me.degree() == 0) {
                continue;
            }
            // The loop starts at the second edge and wraps around to the first, so for edges a, b,
            // c, d, e in cursor order the links are a-b, b-c, c-d, d-e and e-a, closing a ring of
            // five work nodes.
            EdgeCursor ec = me.edges();
            Edge self = ec.edge();
            Node curNode = (Node) leftMap.get(self);
            for (ec.cyclicNext(); ec.ok(); ec.cyclicNext()) {
                Edge other = ec.edge();
                Node neoNode = (Node) leftMap.get(other);
                Node outNode = (Node) rightMap.get(other);
                // For a node of low degree every end maps to the same shared work node, so
                // connectNodes returns null and no ring edge is made.
                Edge link = connectNodes(curNode, neoNode);
                // Each pass overwrites the entry, so afterwards it holds the link made on the last
                // pass, the one that closes the ring.
                if (me.degree() > degreeLimit) {
                    nodeFaces.set(me, link);
                }
                /*
                 * Create Edge Copy.
                 */
                curNode = (Node) leftMap.get(other);
                // The copy runs from the work node at the edge's source end to the one at its
                // target end, so at a replaced node it attaches to one node of the ring.
                Edge copy = workGraph.createEdge(neoNode, outNode);
                nodeMap.set(other, copy);
                /*
                 * Stop after the initial edge.
                 */
                if (other == self) {
                    // Leaving at the first edge makes it the last one handled, after the link to
                    // it from the preceding end has been made.
                    break;
                }
            }
        }
        /*
         * Copy the edge flags and link the reverse edges.
         */
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge ed = ec.edge();
            // Each original edge and its reverse both need a copy in nodeMap here; the forward or
            // reversed flag and the reverse pairing carry over to the copies.
            if (layout.isReversed(ed)) {
                faceBuilder.markReversed((Edge) nodeMap.get(ed));
            } else {
                faceBuilder.markForward((Edge) nodeMap.get(ed));
            }
            Edge clone = layout.getReverse(ed);
            faceBuilder.setReverse((Edge) nodeMap.get(ed),
                                 (Edge) nodeMap.get(clone));
        }
        /*
         * Face flags and sizes for the work graph.
         */
        PropertyMap faceDesig = faceBuilder.createFaceMap();
        // One boolean per face of the work embedding, true only for faces that stand for a
        // replaced node.
        workGraph.addDataProvider("y.layout.orthogonal.general.NodeSplitter.NODE_FACES", faceDesig);

        PropertyMap sizeFace = faceBuilder.createFaceMap();
        workGraph.addDataProvider(NODE_SIZE_KEY, sizeFace);
        faceMap = faceBuilder.getGraph().createNodeMap();
        // Face sizes go into sizeFace and node sizes into faceMap; this mapper, registered under
        // the same key, answers both, choosing by whether the key is a face or a node.
        DelegatingMapper sizeProp = new DelegatingMapper(sizeFace, faceMap);
        workGraph.addDataProvider(NODE_SIZE_KEY, sizeProp);
        /*
         * Compute Planar Faces !!
         */
        try {
            faceBuilder.calcFaces();
            /*
             * Find outer face.
             */
            Edge outer = (Edge) nodeMap.get(outerSelf);
            faceBuilder.setOuterFace(faceBuilder.getFace(outer));
            /*
             * Mark all faces as plain faces.
             */
            for (KeyCursor kc = faceBuilder.faces(); kc.ok(); kc.next()) {
                // Every face is set to false first, so faces not named in the next loop read as
                // plain faces.
                faceDesig.setBool(kc.face(), false);
            }
            /*
             * Mark the faces that replace nodes and store the sizes.
             */
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node node = nc.node();
                if (node.degree() > degreeLimit) {
                    // The entry still holds the ring-closing link from above; its face is taken as
                    // the face of this node and replaces the edge in nodeFaces.
                    Edge sock = (Edge)nodeFaces.get(node);
                    Bend hyper = faceBuilder.getFace(sock);
                    nodeFaces.set(node, hyper);
                    faceDesig.setBool(hyper, true);
                    // Width and height are truncated to whole units before being stored as the
                    // face size.
                    int width  = (int) graph.getWidth(node);
                    int height = (int) graph.getHeight(node);
                    Dimension depth = new Dimension(width, height);
                    sizeFace.set(hyper, depth);
                }
                else {
                    NodeSize depth = graph.getSize(node);
                    // Nodes whose width and height are both not positive get no entry in faceMap.
                    if (depth.width > 0 || depth.height > 0) {
                        Node hyper = (Node) nodeFaces.get(node);
                        faceMap.set(hyper, graph.getSize(node));
                    }
                }
            }
        } catch (Exception ex) {
            // The error is only printed; clear() goes on to the loop below with whatever faces and
            // flags were set before the failure.
            System.err.println("Internal Error in Face calculation !");
            ex.printStackTrace(System.err);
        }
        /*
         * Update the edge flags around the faces that replace nodes.
         */
        for (NodeIterator ni = faceBuilder.faces(); ni.ok(); ni.next()) {
            Bend hyper = (Bend) ni.current();
            // Every edge on a node face is marked forward and its reverse edge reversed, so the
            // edges bounding each ring carry the forward flag and their partners the reversed
            // flag.
            if (faceDesig.getBool(hyper)) {
                EdgeCursor ec = hyper.edges();
                for (; ec.ok(); ec.next()) {
                    Edge ed = ec.edge();
                    faceBuilder.markReversed(faceBuilder.getReverse(ed));
                    faceBuilder.markForward(ed);
                }
            }

        }
    }

    /**
     * Connects two distinct nodes in both directions.
     * @return the edge from neoIdx back to curIdx, or null if both nodes are the same.
     */
    private Edge connectNodes(Node curIdx, Node neoIdx) {
        // Happens whenever both edge ends belong to a low-degree node, since they share one work
        // node; no edges are created then.
        if (curIdx.equals(neoIdx)) {
            return null;
        }
        // The cursor skips the first edge of neoIdx. When another edge follows, the reverse edge
        // is created relative to it, which fixes its place in the edge order of neoIdx; when
        // intoward is the only edge, the reverse edge goes to the end.
        Edge intoward = workGraph.createEdge(curIdx, neoIdx);
        Edge outoward = null;
        EdgeCursor ex = neoIdx.edges();
        ex.next();
        if (!ex.ok()) {
            outoward = workGraph.createEdge(neoIdx, curIdx);
        } else {
            outoward = ex.edge();
            outoward = workGraph.createEdge(neoIdx, outoward, curIdx, null, 1, 0);
        }
        // The two new edges are registered as each other's reverse in the work embedding, like the
        // copied original edges.
        faceBuilder.setReverse(intoward, outoward);
        return outoward;
    }

    /**
     * Fills left with the work node at the source end of each edge via nodeOfEdge, then derives
     * right from it. The target end of an edge is the source end of its reverse edge, so right(ed)
     * is left(reverse(ed)).
     */
    private void fillMaps(EdgeSet left, EdgeSet right) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            EdgeCursor nec = node.edges();
            for(; nec.ok(); nec.next()) {
                Edge ed = nec.edge();
                Node outer = nodeOfEdge(ed);
                left.set(ed, outer);
            }
        }
        // Both directions of a pair are written in one pass, so each pair is set once from each of
        // its edges, with the same values both times.
        for (EdgeCursor nec = graph.edges(); nec.ok(); nec.next()) {
            Edge ed = nec.edge();
            Edge clone = layout.getReverse(ed);
            right.set(ed, left.get(clone));
            right.set(clone, left.get(ed));
        }
    }

    /**
     * Returns the shared work node for a source of degree up to degreeLimit; for a higher-degree
     * source each call creates a new work node, which becomes one socket of that node's ring.
     */
    private Node nodeOfEdge(Edge ed) {
        Node track;
        /*
         * Nodes of low degree share one work node.
         */
        if (ed.source().degree() <= degreeLimit) {
            track = (Node) nodeFaces.get(ed.source());
        } else {
            track = workGraph.createNode();
        }
        return track;
    }

	/**
	 * Transfers the layout of the work graph back to the original graph.
	 */
	public void execute() {
        /*
         * Give all work nodes a size of 10 x 10, keeping their centers.
         */
        for (NodeCursor nc = workGraph.nodes(); nc.ok(); nc.next()) {
            // The center is read before the resize and written back after it, so each work node
            // shrinks to 10 x 10 around its own center.
            Point2 p = workGraph.getCenter(nc.node());
            workGraph.setSize(nc.node(), 10.0, 10.0);
            workGraph.setCenter(nc.node(), p);
        }
        /*
         * Collect the socket positions of each node.
         */
        NodeMap potLists = graph.createNodeMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            Config pots = new Config();

            if (node.degree() > degreeLimit) {
                EdgeCursor ec = ((Bend) nodeFaces.get(node)).edges();
                for (; ec.ok(); ec.next()) {
                    Edge ed = ec.edge();
                    // The source of each edge on the node face is one ring node, so this collects
                    // one point per edge along the face.
                    pots.add(workGraph.getCenter(ed.source()));
                }
            } else {
                Node rep = (Node) nodeFaces.get(node);
                pots.add(workGraph.getCenter(rep));
            }
            potLists.set(node, pots);
        }
        /*
         * Adjust Node Positions.
         */
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            // Extremes start at the int limits so the first point sets all four; stored values are
            // truncated, so points (10.7, 5) and (30, 20.2) give x1 = 10, x2 = 30, y1 = 5, y2 =
            // 20.
            int x1 = Integer.MAX_VALUE;
            int x2 = Integer.MIN_VALUE;
            int y1 = Integer.MAX_VALUE;
            int y2 = Integer.MIN_VALUE;
            Config pots = (Config) potLists.get(node);
            for (NodeIterator ni = pots.cursor(); ni.ok(); ni.next()) {
                Point2 p = (Point2) ni.current();
                if (p.getX() < x1) {
                    x1 = (int)p.getX();
                }
                if (p.getY() < y1) {
                    y1 = (int)p.getY();
                }
                if (p.getX() > x2) {
                    x2 = (int)p.getX();
                }
                if (p.getY() > y2) {
                    y2 = (int)p.getY();
                }
            }
            /*
             * Center the node between its sockets.
             */
            if (mode == MODE_TRIPLE
                    || mode == MODE_DOUBLE) {
                int width = (int)graph.getWidth(node);
                int height = (int)graph.getHeight(node);
                NodeSize hint;
                hint = graph.getSize(node);
                Config sockTop = new Config();
                Config sockBot = new Config();
                Config sockLef = new Config();
                Config sockRgt = new Config();
                if (node.degree() > degreeLimit) {
                    EdgeCursor ec = ((Bend) nodeFaces.get(node)).edges();
                    for (; ec.ok(); ec.next()) {
                        Edge ed = ec.edge();
                        Point2 p = workGraph.getCenter(ed.source());
                        /*
                         * At top/bottom.
                         */
                        if (p.getX() >= x1
                                && p.getX() <= x2) {
                            if (p.getY() == y1) {
                                sockTop.add(new Integer((int)p.getX()));
                            }
                            if (p.getY() == y2) {
                                sockBot.add(new Integer((int)p.getX()));
                            }
                        }
                        /*
                         * At left/right.
                         */
                        if (p.getY() >= y1
                                && p.getY() <= y2) {
                            if (p.getX() == x1) {
                                sockLef.add(new Integer((int)p.getY()));
                            }
                            if (p.getX() == x2) {
                                sockRgt.add(new Integer((int)p.getY()));
                            }
                        }
                    }
                    // Each axis is placed from the socket coordinates on the two sides across it,
                    // with the node size from getSize as the extent to keep inside the socket
                    // span.
                    int x = computeSlotCoordinate(sockTop, sockBot, x1, x2, (int)hint.width);
                    int y = computeSlotCoordinate(sockLef, sockRgt, y1, y2, (int)hint.height);
                    graph.setCenterCoords(node, x, y);
                } else {
                    // A node of low degree has a single socket, so x1 equals x2 and y1 equals y2,
                    // and the node is centered on its work node.
                    graph.setCenterCoords(node, (x1 + x2) / 2, (y1 + y2) / 2);
                }
            }
        }
        faceBuilder.dispose();
        /*
         * Adjust Fixed Socket Position.
         */
        if (mode == MODE_DOUBLE) {
            Rectangle2D.Double box = new Rectangle2D.Double();
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge ed = ec.edge();
                Node leaf = ed.source();
                Edge tmp = (Edge) nodeMap.get(ed);
                // Bends are taken from the work copy whatever the degree of the end nodes.
                Config pts = workGraph.getEdgePoints(tmp);
                if (leaf.degree() > degreeLimit) {
                    Point2 test = workGraph.getCenter((Node) leftMap.get(ed));
                    // The node bounds grown by one unit on every side; for a node at (50, 50)
                    // sized 30 x 20 this is the box from (49, 49) to (81, 71).
                    box.setFrame(graph.getX(leaf) - 1, graph.getY(leaf) - 1, graph.getWidth(leaf) + 2, graph.getHeight(leaf) + 2);
                    if (!box.contains(test.x, test.y)) {
                        /*
                         * Add the socket as a bend unless it is aligned with the port.
                         */
                        Point2 orig = graph.getSourcePoint(ed);
                        // A socket sharing either coordinate with the port already lies on an
                        // axis-parallel line from it, so no bend is added.
                        if (orig.getX() != test.getX()
                                && orig.getY() != test.getY()) {
                            pts.addFirst(test);
                        }
                    } else {
                        // A socket on or close to the node bounds becomes the source port itself.
                        graph.setSourcePoint(ed, test);
                    }
                }
                leaf = ed.target();
                // The target end mirrors the source end, reading its socket from rightMap and
                // appending the bend at the path's end.
                if (leaf.degree() > degreeLimit) {
                    Point2 test = workGraph.getCenter((Node) rightMap.get(ed));
                    box.setFrame(graph.getX(leaf) - 1, graph.getY(leaf) - 1, graph.getWidth(leaf) + 2, graph.getHeight(leaf) + 2);
                    if (!box.contains( test.x, test.y)) {
                        /*
                         * Add the socket as a bend unless it is aligned with the port.
                         */
                        Point2 orig = graph.getTargetPoint(ed);
                        if (orig.getX() != test.getX()
                                && orig.getY() != test.getY()) {
                            pts.addLast(test);
                        }
                    } else {
                        graph.setTargetPoint(ed, test);
                    }
                }
                // Runs for every edge, so edges with no replaced end still get the bends of their
                // work copy.
                graph.setEdgePoints(ed, pts);
            }
            /*
             * Route the edge ends onto the node sides.
             */
        } else if (mode == MODE_TRIPLE) {
            Rectangle2D.Double box = new Rectangle2D.Double();
            /*
             * Copy the paths of the work graph.
             */
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge ed = ec.edge();
                Edge tmp = (Edge) nodeMap.get(ed);
                Config pts = workGraph.getPath(tmp);
                // Only edges not marked reversed are copied; setEdgePath gives each one's reverse
                // edge the same path backwards, so every pair is covered once.
                if (!layout.isReversed(ed)) {
                    setEdgePath(ed, pts);
                }
            }
            /*
             * Move the edge ends onto the sides of the replaced nodes.
             */
            NodeComparator sorter = new NodeComparator();
            sorter.nodeIndex = graph;
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node node = nc.node();
                /*
                 * Determine current bounding box.
                 */
                double x1 = graph.getX(node);
                double y1 = graph.getY(node);
                double x2 = x1 + graph.getWidth(node);
                double y2 = y1 + graph.getHeight(node);
                /*
                 * Skip nodes that were not replaced by faces.
                 */
                if (node.degree() <= degreeLimit) {
                    continue;
                }
                /*
                 * Buckets of edges by side (top, left, bottom, right) and by
                 * position (before, along, beyond the side).
                 */
                EdgeList[][] sides = new EdgeList[2 * 2][3];
                {
                    for (int j = 0; j < sides.length; j++) {
                        for (int i = 0; i < sides[j].length; i++) {
                            sides[j][i] = new EdgeList();
                        }
                    }
                    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
                        Edge ed = ec.edge();
                        Config pts = graph.getPath(ed);
                        // The first two points of the path are taken as the end at this node and
                        // the next point, which together give the first segment.
                        Point2 pos = (Point2) pts.pop();
                        Point2 next = (Point2) pts.pop();
                        double xDif = Math.abs(pos.x - next.x);
                        // A difference below 0.1 counts as a vertical first segment; anything else
                        // is treated as horizontal.
                        if (xDif < 1e-1) {
                            /*
                             * Vertical first segment.
                             */
                            int landIdx = pos.x < x1 ? 0 : (pos.x > x2 ? 2 : 1);
                            // A segment heading toward smaller y goes to side 0, whose ends are
                            // later moved to y1; otherwise to side 2, moved to y2.
                            if (pos.y > next.y) {
                                sides[0][landIdx].add(ed);
                            } else {
                                sides[2][landIdx].add(ed);
                            }
                        } else {
                            /*
                             * Horizontal first segment.
                             */
                            int landIdx = pos.y < y1 ? 0 : (pos.y > y2 ? 2 : 1);
                            // A segment heading toward smaller x goes to side 1, moved to x1;
                            // otherwise to side 3, moved to x2.
                            if (pos.x > next.x) {
                                sides[1][landIdx].add(ed);
                            } else {
                                sides[3][landIdx].add(ed);
                            }
                        }
                    }
                }
                for (int j = 0; j < sides.length; j++) {
                    for (int i = 0; i < sides[j].length; i++) {
                        // The side index doubles as sort mode: top by ascending x, left by
                        // descending y, bottom by descending x, right by ascending y, so every
                        // side runs in the same rotational direction around the box.
                        sorter.sortMode = j;
                        sides[j][i].sort(sorter);
                    }
                }
                for (int side = 0; side < sides.length; side++) {
                    {
                        // Ends within a side's range are projected onto that side's line, keeping
                        // their coordinate along the side.
                        for (EdgeCursor ec = sides[side][1].edges(); ec.ok(); ec.next()) {
                            Edge ed = ec.edge();
                            Config pts = graph.getPath(ed);
                            Point2 pos = (Point2) pts.pop();
                            if (side == 0) {
                                pts.push(new Point2(pos.x, y1));
                            }
                            if (side == 1) {
                                pts.push(new Point2(x1, pos.y));
                            }
                            if (side == 2) {
                                pts.push(new Point2(pos.x, y2));
                            }
                            if (side == 3) {
                                pts.push(new Point2(x2, pos.y));
                            }
                            setEdgePath(ed, pts);
                        }
                    }
                }
                /*
                 * Interleave edges that end beyond a side with the edges of the adjacent side.
                 */
                {
                    // Top edges left of the box are turned onto the left side. Levels split the
                    // span from y1 to the first left-side end, or the full height when that side
                    // is empty, into equal slots used from the bottom up. For y1 = 100, y2 = 160,
                    // an empty left side and three edges, delta = 20 and the levels are 150, 130
                    // and 110. The edge with the smallest x is taken first, so the farthest edge
                    // turns lowest and the L-shaped ends nest.
                    EdgeList src = sides[0][0];
                    if (!src.isEmpty()) {
                        EdgeList lastSide = sides[1][1];
                        double lastVal = y2 - y1;
                        if (!lastSide.isEmpty()) {
                            Point2 last = graph.getSourcePoint(lastSide.firstEdge());
                            lastVal = last.y - y1;
                        }
                        double delta = lastVal / src.size();
                        double level = y1 + lastVal - (0.5 * delta);
                        while (!src.isEmpty()) {
                            Edge ed = src.popEdge();
                            Config pts = graph.getPath(ed);
                            Point2 pos = (Point2) pts.pop();
                            // push adds at the front, so the end becomes (x1, level) with a bend
                            // at (pos.x, level) before the rest of the path.
                            pts.push(new Point2(pos.x, level));
                            pts.push(new Point2(x1, level));
                            setEdgePath(ed, pts);
                            // The moved edge joins the left side list, which later blocks read for
                            // their limits, so the order of these blocks matters.
                            lastSide.addLast(ed);
                            level -= delta;
                        }
                    }
                }
                {
                    // Top edges right of the box move onto the right side, limited by the last
                    // right-side end; popping from the end takes the largest x first, so again the
                    // farthest edge turns lowest.
                    EdgeList src = sides[0][2];
                    if (!src.isEmpty()) {
                        EdgeList lastSide = sides[3][1];
                        double lastVal = y2 - y1;
                        if (!lastSide.isEmpty()) {
                            Point2 last = graph.getSourcePoint(lastSide.lastEdge());
                            lastVal = last.y - y1;
                        }
                        double delta = lastVal / src.size();
                        double level = y1 + lastVal - (0.5 * delta);
                        while (!src.isEmpty()) {
                            Edge ed = src.popLast();
                            Config pts = graph.getPath(ed);
                            Point2 pos = (Point2) pts.pop();
                            pts.push(new Point2(pos.x, level));
                            pts.push(new Point2(x2, level));
                            setEdgePath(ed, pts);
                            lastSide.addFirst(ed);
                            level -= delta;
                        }
                    }
                }
                {
                    // Left-heading edges above the box move onto the top side, at x levels
                    // counting down from the last top end, or from x2 when the top side is empty.
                    EdgeList src = sides[1][0];
                    if (!src.isEmpty()) {
                        EdgeList lastSide = sides[0][1];
                        double lastVal = x2 - x1;
                        if (!lastSide.isEmpty()) {
                            Point2 last = graph.getSourcePoint(lastSide.lastEdge());
                            lastVal = last.x - x1;
                        }
                        double delta = lastVal / src.size();
                        double level = x1 + lastVal - (0.5 * delta);
                        while (!src.isEmpty()) {
                            Edge ed = src.popLast();
                            Config pts = graph.getPath(ed);
                            Point2 pos = (Point2) pts.pop();
                            pts.push(new Point2(level, pos.y));
                            pts.push(new Point2(level, y1));
                            setEdgePath(ed, pts);
                            lastSide.addFirst(ed);
                            level -= delta;
                        }
                    }
                }
                {
                    // Left-heading edges below the box move onto the bottom side, at x levels
                    // counting down from the first bottom end.
                    EdgeList src = sides[1][2];
                    if (!src.isEmpty()) {
                        EdgeList lastSide = sides[2][1];
                        double lastVal = x2 - x1;
                        if (!lastSide.isEmpty()) {
                            Point2 last = graph.getSourcePoint(lastSide.firstEdge());
                            lastVal = last.x - x1;
                        }
                        double delta = lastVal / src.size();
                        double level = x1 + lastVal - (0.5 * delta);
                        while (!src.isEmpty()) {
                            Edge ed = src.pop();
                            Config pts = graph.getPath(ed);
                            Point2 pos = (Point2) pts.pop();
                            pts.push(new Point2(level, pos.y));
                            pts.push(new Point2(level, y2));
                            setEdgePath(ed, pts);
                            lastSide.addLast(ed);
                            level -= delta;
                        }
                    }
                }
                {
                    // Right-heading edges above the box move onto the top side, at levels counting
                    // up from the first top end, or from x1 when the top side is empty. For x1 =
                    // 0, x2 = 90, an empty top side and three edges, delta = 30 and the levels are
                    // 15, 45 and 75.
                    EdgeList src = sides[3][0];
                    if (!src.isEmpty()) {
                        EdgeList lastSide = sides[0][1];
                        double lastVal = x2 - x1;
                        if (!lastSide.isEmpty()) {
                            Point2 last = graph.getSourcePoint(lastSide.firstEdge());
                            lastVal = x2 - last.x;
                        }
                        double delta = lastVal / src.size();
                        double level = x2 - lastVal + (0.5 * delta);
                        while (!src.isEmpty()) {
                            Edge ed = src.pop();
                            Config pts = graph.getPath(ed);
                            Point2 pos = (Point2) pts.pop();
                            pts.push(new Point2(level, pos.y));
                            pts.push(new Point2(level, y1));
                            setEdgePath(ed, pts);
                            lastSide.addLast(ed);
                            level += delta;
                        }
                    }
                }
                {
                    // Right-heading edges below the box move onto the bottom side, at levels
                    // counting up from the last bottom end toward x2.
                    EdgeList src = sides[3][2];
                    if (!src.isEmpty()) {
                        EdgeList lastSide = sides[2][1];
                        double lastVal = x2 - x1;
                        if (!lastSide.isEmpty()) {
                            Point2 last = graph.getSourcePoint(lastSide.lastEdge());
                            lastVal = x2 - last.x;
                        }
                        double delta = lastVal / src.size();
                        double level = x2 - lastVal + (0.5 * delta);
                        while (!src.isEmpty()) {
                            Edge ed = src.popLast();
                            Config pts = graph.getPath(ed);
                            Point2 pos = (Point2) pts.pop();
                            pts.push(new Point2(level, pos.y));
                            pts.push(new Point2(level, y2));
                            setEdgePath(ed, pts);
                            lastSide.addLast(ed);
                            level += delta;
                        }
                    }
                }
                {
                    // Bottom-heading edges left of the box move onto the left side, at levels
                    // counting up from the last left-side end toward y2.
                    EdgeList src = sides[2][0];
                    if (!src.isEmpty()) {
                        EdgeList lastSide = sides[1][1];
                        double lastVal = y2 - y1;
                        if (!lastSide.isEmpty()) {
                            Point2 last = graph.getSourcePoint(lastSide.lastEdge());
                            lastVal = y2 - last.y;
                        }
                        double delta = lastVal / src.size();
                        double level = y2 - lastVal + (0.5 * delta);
                        while (!src.isEmpty()) {
                            Edge ed = src.popLast();
                            Config pts = graph.getPath(ed);
                            Point2 pos = (Point2) pts.pop();
                            pts.push(new Point2(pos.x, level));
                            pts.push(new Point2(x1, level));
                            setEdgePath(ed, pts);
                            lastSide.addLast(ed);
                            level += delta;
                        }
                    }
                }
                {
                    // Bottom-heading edges right of the box move onto the right side, at levels
                    // counting up from the first right-side end toward y2.
                    EdgeList src = sides[2][2];
                    if (!src.isEmpty()) {
                        EdgeList lastSide = sides[3][1];
                        double lastVal = y2 - y1;
                        if (!lastSide.isEmpty()) {
                            Point2 last = graph.getSourcePoint(lastSide.firstEdge());
                            lastVal = y2 - last.y;
                        }
                        double delta = lastVal / src.size();
                        double level = y2 - lastVal + (0.5 * delta);
                        while (!src.isEmpty()) {
                            Edge ed = src.pop();
                            Config pts = graph.getPath(ed);
                            Point2 pos = (Point2) pts.pop();
                            pts.push(new Point2(pos.x, level));
                            pts.push(new Point2(x2, level));
                            setEdgePath(ed, pts);
                            lastSide.addLast(ed);
                            level += delta;
                        }
                    }
                }
            }
        }
        /*
         * Release the socket lists.
         */
        graph.disposeNodeMap(potLists);
        /*
         * Release the node size map of the work graph.
         */
        if (faceMap != null) {
            faceBuilder.getGraph().disposeNodeMap(faceMap);
            faceMap = null;
        }
	}
    /**
     * Sets the path of the edge and the reversed path of its reverse edge.
     */
    void setEdgePath(Edge ed, Config pts) {
        // ed gets pts in the given order; pts is then reversed and stored for the reverse edge, so
        // after the call pts holds the reversed order.
        graph.setPath(ed, pts);
        Edge clone = layout.getReverse(ed);
        pts.reverse();
        graph.setPath(clone, pts);
    }

    /**
     * Merges the socket coordinates of two opposite sides and returns their median, or the
     * midpoint of x1 and x2 when both are empty; for 10, 20 and 90 the result is 20.
     */
    private int computeCoordinate(Config l1, Config l2, int x1, int x2) {
        Config sock = new Config();
        sock.addAll(l1);
        sock.addAll(l2);
        if (sock.size() == 0) {
            return (x2 + x1) / 2;
        }
        /*
         * Take a median.
         */
        sock.sort();
        return medianOf(sock);
    }

    /**
     * If the size is at least the socket span, the node starts at x1 and overhangs. Otherwise the
     * median is clamped so half the size fits on each side. For x1 = 0, x2 = 100 and size 40,
     * sockets 10, 20, 90 give 20, a single socket at 90 gives 80, and one at 5 gives 20.
     */
    private int computeSlotCoordinate(Config l1, Config l2, int x1, int x2, int delta) {
        if (delta >= (x2 - x1)) {
            return x1 + delta / 2;
        }
        int x0 = computeCoordinate(l1, l2, x1, x2);
        /*
         * Respect boundaries
         */
        if (x0 - delta / 2 < x1) {
            x0 = x1 + delta / 2;
        } else if (x0 + delta / 2 > x2) {
            x0 = x2 - delta / 2;
        }
        return x0;
    }

    /**
	 * Returns the median of the given base.
	 */
    private int medianOf(Config base) {
        class IntComparator implements Comparator {
            public int compare(Object o1, Object o2) {
                Integer i1 = (Integer)o1;
                Integer i2 = (Integer)o2;
                return ArraySorter2.compare(i1.intValue(), i2.intValue());
            }
        }
        IntComparator intSort = new IntComparator();
        base.sort(intSort);
        // Advancing size/2 times lands on the element at index size/2, the upper middle for even
        // counts: for 3, 7, 9, 12 the result is 9, and a single element is returned as is.
        NodeIterator ni = base.cursor();
        int avg = 0;
        for (;avg < base.size()/2;avg++) {
            ni.next();
        }
        return ((Integer)ni.current()).intValue();
    }

	/**
	 * Orders edges by their source points along the side given by the sort mode.
	 */
	class NodeComparator implements Comparator {
        Graph nodeIndex;

        int sortMode;

		/**
		 * Compares the source points of the two edges along the side's direction; sort modes
		 * outside 0 to 3 treat all edges as equal.
		 */
		public int compare(Object o1, Object o2) {
            Edge e1 = (Edge)o1;
            Edge e2 = (Edge)o2;
            Point2 p1 = graph.getSourcePoint(e1);
            Point2 p2 = graph.getSourcePoint(e2);
            switch (sortMode) {
                case 0 : return ArraySorter2.compare(p1.x, p2.x);
                case 1 : return ArraySorter2.compare(p2.y, p1.y);
                case 2 : return ArraySorter2.compare(p2.x, p1.x);
                case 3 : return ArraySorter2.compare(p1.y, p2.y);
                default : break;
            }
            return 0;
		}
	}
    /**
     * Provides face sizes for faces and node sizes for nodes.
     */
    static class DelegatingMapper extends AbstractDataReader {
        PropertyMap nodeMapper;
        NodeMap edgeMapper;

        DelegatingMapper(PropertyMap nodeMap, NodeMap edgeMapper) {
            this.nodeMapper = nodeMap;
            this.edgeMapper = edgeMapper;
        }

        /**
         * Faces are answered from the face size map and work nodes from the node size map; any
         * other key throws IllegalStateException.
         */
        public Object get(Object key) {
            if (key instanceof Bend) {
                return nodeMapper.get(key);
            } else if (key instanceof Node) {
                return edgeMapper.get(key);
            } else {
                throw new IllegalStateException("Illegal Type " + key);
            }
        }
    }
}
