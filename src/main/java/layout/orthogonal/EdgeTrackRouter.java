/*
 * Moves the ends of orthogonally routed edges onto anchor positions of the tracks beside their
 * nodes, one node side at a time. doLayout runs the child layouter, gives each edge a
 * NodeRouteState with its arrow flags, splits edges with five or more points at temporary nodes,
 * builds the tracks with SegmentDataBuilder, links overlapping tracks in a connection graph and
 * maps each path segment to a track, in that order because each step reads what the one before
 * wrote. Depending on mode, a priority queue then visits node sides largest bucket first; for
 * each, removeSegmentFor builds a slice graph of track anchors and edge ends, and resolveSlices
 * matches them under width-bucket counts and moves the matched ends with placeSegment.
 * restoreBends joins the split edges again and the per-call maps are released. Each method copies
 * the static OrthogonalEdgeRouter.abort into a local on entry and leaves loops early or takes
 * other branches while it is set.
 */
package layout.orthogonal;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.collections.NodeIntQueue;
import app.geometry.Point2;
import app.geometry.Segment;
import app.geometry.SegmentIterator;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import y.graph.NodeIterator;
import y.graph.Config;
import app.layout.AbstractLayoutStage;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import app.layout.LayouterKeys;

// orthogonal edge router
public class EdgeTrackRouter extends AbstractLayoutStage {
    /**
     * Mode values read by doLayout: MODE_NONE, and any value other than the two below, reassigns
     * edge ends on every side of every node through routeBuckets.
     */
    public static final byte MODE_NONE = 0;
    /**
     * Makes doLayout require a DataProvider under segmentProvider and reassign ends only at the
     * nodes it marks, through routeInCrossMode.
     */
    public static final byte MODE_CROSS = 4;
    /**
     * Makes doLayout require a DataProvider under providerKey and work only at nodes with a
     * selected, non-fixed edge, through routeSegments.
     */
    public static final byte MODE_TWO = 2;
    /**
     * The graph of the current doLayout call; every pass after the start of doLayout reads it from
     * here instead of taking it as a parameter.
     */
    private LayoutGraph graph;
    // maps path segments to the track they were assigned to
    private EdgeDataMap portMap;
    /**
     * Per slice node, whether its match is settled; resolveSlices and collapseChains set it, and
     * Tracker walks past such nodes without counting them.
     */
    private NodeMap finishedNodes;
    /**
     * Per slice edge, whether it was chosen as the match between an anchor slice and an edge
     * slice; once one side of a match is settled, its slice edges that are not kept are removed.
     */
    private EdgeSet keptEdges;
    /**
     * Maps each slice node to its Slot, which tells whether the node stands for a track anchor or
     * an edge end and holds its span.
     */
    private NodeMap nodeSlots;
    /**
     * Holds the slices of one node side at a time: removeSegmentFor fills it, and each caller
     * clears it right after that call returns.
     */
    private Graph sliceGraph;
    // edges that may not be rerouted
    private EdgeSet fixedEdges;
    /**
     * One NodeRouteState per edge. It is filled in doLayout before any other pass reads it, and
     * collectBends adds the head edges it creates.
     */
    private EdgeSet routeStates;
    /**
     * One of the two track lists from SegmentDataBuilder; connectOverlaps gives each of its tracks
     * with a non-empty range a connection-graph node and tests it against its parallel set.
     */
    private Config leftSegments;
    /**
     * The other track list; connectOverlaps gives each of these a node before any left track is
     * handled, so a left track can link to any of them.
     */
    private Config rightSegments;
    /**
     * Per track, a NodeTracks of the nodes at its ends; computeAnchors takes the node at the end
     * the direction starts from, and collectParallel compares these end nodes between tracks.
     */
    private DataMap segmentData;
    /**
     * Per graph node, a NodeTracks with the tracks on its top, bottom, left and right sides;
     * findSegment, removeSegmentFor and the second rounds of the queue passes pick from these four
     * lists.
     */
    private DataMap nodeSegments;
    /**
     * Per left track, the list of tracks that connectOverlaps tests for intersecting bounds.
     */
    private DataMap parallelSets;
    // maps each segment to its node in the connection graph
    private LabelDataMap segmentLinks;
    // maps each node of the connection graph to its segment
    private NodeMap segmentByNode;
    /**
     * Per node, its Buckets; each of the three queue passes creates this map on entry and disposes
     * it on its exit.
     */
    private NodeMap bucketsByNode;
    /**
     * Width-sorted Bucket list for the side resolveSlices works on: edge slice spans add capacity,
     * anchor slice spans add demand.
     */
    private Config trackBuckets;
    /**
     * The four base side values are what nextSide, findSegment, removeSegmentFor and
     * Buckets.bucketFor switch on; the local sides arrays list them as top, bottom, left, right,
     * so an index from sideOf or Buckets picks the matching value.
     */
    private static final byte SIDE_TOP = 1;
    private static final byte SIDE_TOP_ALT = 10;
    private static final byte SIDE_BOTTOM = 2;
    private static final byte SIDE_BOTTOM_ALT = 20;
    private static final byte SIDE_LEFT = 8;
    private static final byte SIDE_LEFT_ALT = 80;
    private static final byte SIDE_RIGHT = 4;
    private static final byte SIDE_RIGHT_ALT = 40;
    /**
     * Largest coordinate difference at which sideOf and bucketIndexOf still treat two points as
     * lying on one vertical or horizontal line; x values 10.0 and 10.005 count as vertical.
     */
    private static final double TOLERANCE = 0.01;
    /**
     * Set through setOption("addS"); lets computeAnchors add anchors beyond the entries of a
     * track, on grid lines with useFixedSpacing or 2 * minDistance apart otherwise.
     */
    boolean hasAddS;
    /**
     * Set through setOption("TT"); when true, each queue pass runs a second round after the queue
     * first drains, clearing the estimates on all tracks of the visited nodes and visiting their
     * buckets again.
     */
    boolean keepTT;
    /**
     * Switches configureRouter to a builder spacing of 5 * spacing and a minimum distance of 0.5,
     * makes computeAnchors place extra anchors on gridPositions, and uses spacing as the gap next
     * to track entries.
     */
    boolean useFixedSpacing;
    /**
     * Grid origin for gridPositions; its x serves vertical tracks and its y horizontal ones.
     */
    Point2 gridOrigin;
    /**
     * Gap that computeAnchors keeps next to an entry under useFixedSpacing; configureRouter passes
     * five times this value to the builder.
     */
    int spacing;
    /**
     * Distance between grid lines in gridPositions, which divides by it.
     */
    int gridStep;
    /**
     * Minimum distance for the builder without fixed spacing; computeAnchors spaces extra anchors
     * 2 * minDistance apart and keeps minDistance from the track ends.
     */
    double minDistance;
    /**
     * One of the MODE_ constants, set through setMode and read by the provider check and the
     * routing switch in doLayout.
     */
    byte mode;
    /**
     * DataProvider key whose boolean per node selects the nodes handled in MODE_CROSS.
     */
    Object segmentProvider = LayouterKeys.SELECTED_NODES_KEY;
    /**
     * DataProvider key whose boolean per edge selects the edges handled in MODE_TWO; routeSegments
     * and Buckets.classifyEdges read it.
     */
    Object providerKey = LayouterKeys.SELECTED_EDGES_KEY;
    /**
     * Temporary nodes made by collectBends: the set keeps a node from being listed twice, and the
     * list keeps creation order for restoreBends.
     */
    Set splitNodeSet;
    List splitNodes;

    /**
     * Checks that the selection a mode needs is registered, lets the child layouter place the
     * graph, and routes only when the graph has nodes. The first loop gives every edge a
     * NodeRouteState; the passes after it run in a fixed order because each reads what the
     * previous one wrote: arrow flags, split edges, tracks, connection graph and the
     * segment-to-track map.
     */
    public void doLayout(LayoutGraph graph) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        // A missing DataProvider for a selective mode throws IllegalStateException before the
        // child runs or anything is changed.
        if (mode == MODE_TWO) {
            Object key = this.providerKey;
            if (graph.getDataProvider(key) == null) {
                throw new IllegalStateException("No DataProvider " + key + " registered with graph!");
            }
        } else if (mode == MODE_CROSS) {
            Object key = this.segmentProvider;
            if (graph.getDataProvider(key) == null) {
                throw new IllegalStateException("No DataProvider " + key + " registered with graph!");
            }
        }
        // The child runs before the node-count check, so it sees every graph, even one without
        // nodes; the routing below works on the coordinates the child leaves.
        LayouterKeys coreLayouter = getChild();
        if (coreLayouter != null) {
            coreLayouter.doLayout(graph);
        }
        // An empty graph is left as the child made it; no maps have been created yet, so nothing
        // needs disposing.
        if (graph.nodeCount() == 0) {
            return;
        }
        this.graph = graph;
        // Filled for every edge before markFixedEdges, which reads the state of each edge with no
        // null check.
        routeStates = graph.createEdgeMap();
        EdgeCursor edges = graph.edges();
        while (true) {
            if (edges.ok()) {
                routeStates.set(edges.edge(), new NodeRouteState(edges.edge()));
                edges.next();
                if (mayBreak) {
                    break;
                }
                if (!mayBreak) {
                    continue;
                }
            }
            // Reached only once the cursor is exhausted while the abort flag is clear, so every
            // edge has its state by now.
            markFixedEdges();
            // The slice graph and its node and edge maps live for the whole call; removeSegmentFor
            // fills the slice graph once per node side and the callers clear it afterwards.
            sliceGraph = new Graph();
            nodeSlots = sliceGraph.createNodeMap();
            finishedNodes = sliceGraph.createNodeMap();
            keptEdges = sliceGraph.createEdgeMap();
            // portMap and fixedEdges must exist before markNodeEdges, which stores the
            // segment-to-track map and marks the edges it cannot map.
            portMap = new EdgeDataMap();
            fixedEdges = graph.createEdgeMap();
            // collectBends copies the flags set by markFixedEdges onto the head edges it creates,
            // and must run before configureRouter so the builder sees the split edges.
            collectBends(graph);
            configureRouter();
            // connectOverlaps needs the track lists and parallel sets from configureRouter;
            // markNodeEdges then follows the connection graph from track to track.
            connectOverlaps();
            markNodeEdges();
            break;
        }
        routed: {
            allNodes: {
                // MODE_TWO leaves the switch and runs routeSegments, MODE_CROSS runs
                // routeInCrossMode and jumps to restoreBends, and any other value leaves allNodes
                // and runs routeBuckets; while the abort flag is clear exactly one of the three
                // runs.
                switch (mode) {
                    case MODE_TWO:
                        break;
                    case MODE_CROSS:
                        routeInCrossMode();
                        if (mayBreak) {
                            break;
                        }
                        break routed;
                    default:
                        break allNodes;
                }
                routeSegments();
                if (!mayBreak) {
                    break routed;
                }
            }
            routeBuckets();
        }
        // Joins the edges split by collectBends after routing, so the original edge objects carry
        // the joined point lists again.
        restoreBends();
        // The two edge maps are disposed on the layout graph; the track maps are released by
        // dropping the references.
        graph.disposeEdgeMap(fixedEdges);
        graph.disposeEdgeMap(routeStates);
        segmentLinks = null;
        nodeSegments = null;
        segmentData = null;
        parallelSets = null;
        nodeSegments = null;
        rightSegments = null;
        leftSegments = null;
        segmentByNode = null;
    }

    /**
     * Routing places no restriction of its own: the answer is the child's, or true when there is
     * no child.
     */
    public boolean canLayout(LayoutGraph graph) {
        LayouterKeys coreLayouter = getChild();
        return coreLayouter == null ? true : coreLayouter.canLayout(graph);
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Records per edge end whether it has a strong arrow, with setFlag(true, …) for the source and
     * setFlag(false, …) for the target. For an edge without labels that has such an arrow at
     * exactly one end, the other end is marked blocked. removeSegmentFor gives no slice to a
     * flagged or blocked end, and computeAnchors reads both marks when it decides whether a group
     * of entries is blocked.
     */
    private void markFixedEdges() {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        EdgeCursor edges = graph.edges();
        while (edges.ok()) {
            Edge edge = edges.edge();
            NodeRouteState state = (NodeRouteState) routeStates.get(edge);
            ArrowEnd sourceArrow = ArrowEnd.getSourceArrow(graph, edge);
            ArrowEnd targetArrow = ArrowEnd.getTargetArrow(graph, edge);
            if (sourceArrow != null && sourceArrow.isStrong()) {
                state.setFlag(true, true);
            }
            if (targetArrow != null && targetArrow.isStrong()) {
                state.setFlag(false, true);
            }
            // straight is 1 only for edges without labels; labelled edges get no blocked end here.
            int straight = graph.getLabelCollection(edge).size() == 0 ? 1 : 0;
            checked: {
                // An unlabelled edge with a strong arrow only at its source gets its target end
                // blocked, and one with an arrow only at its target gets its source end blocked;
                // with arrows at both ends or none, neither end is blocked.
                if (straight != 0 && state.getFlag(true) && !state.getFlag(false)) {
                    state.setBlocked(false, true);
                    if (!mayBreak) {
                        break checked;
                    }
                }
                if (straight != 0 && !state.getFlag(true) && state.getFlag(false)) {
                    state.setBlocked(true, true);
                }
            }
            edges.next();
            if (mayBreak) {
                break;
            }
        }
    }

    /**
     * Steps one side clockwise: top to right, right to bottom, bottom to left, left to top. Any
     * other value, the _ALT constants included, throws IllegalArgumentException.
     */
    byte nextSide(byte side) {
        switch (side) {
            case SIDE_TOP:
                return SIDE_RIGHT;
            case SIDE_BOTTOM:
                return SIDE_LEFT;
            case SIDE_RIGHT:
                return SIDE_BOTTOM;
            case SIDE_LEFT:
                return SIDE_TOP;
            default:
                throw new IllegalArgumentException("" + side);
        }
    }

    // builds a graph whose edges link overlapping left and right segments
    private void connectOverlaps() {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        // The connection graph itself is local, but segmentLinks and segmentByNode keep its nodes
        // reachable for findNextSegment, collectSuccessors and collectCrossings after this method
        // returns.
        Graph connectionGraph = new Graph();
        if (segmentByNode != null) {
            connectionGraph.disposeNodeMap(segmentByNode);
        }
        segmentByNode = connectionGraph.createNodeMap();
        segmentLinks = new LabelDataMap();
        int segmentCount = 0;
        // Every right track whose minimum and maximum coordinates differ gets a node first, so the
        // left tracks handled below can link to any of them; a track with an empty range gets no
        // node and takes part in no link.
        NodeIterator rightCursor = rightSegments.cursor();
        int lastCompare;
        while (true) {
            if (rightCursor.ok()) {
                segmentCount++;
                RoutePath segment = (RoutePath) rightCursor.current();
                double lower = segment.getMinCoord();
                double upper = segment.getMaxCoord();
                // lastCompare is 1, 0 or -1 as lower lies above, at or below upper; only 0, an
                // empty range, leaves the track without a node.
                lastCompare = lower > upper ? 1 : lower == upper ? 0 : -1;
                if (mayBreak) {
                    break;
                }
                if (lastCompare != 0) {
                    Node linkNode = connectionGraph.createNode();
                    segmentLinks.storeValue(segment, linkNode);
                    segmentByNode.set(linkNode, segment);
                }
                rightCursor.next();
                if (!mayBreak) {
                    continue;
                }
            }
            lastCompare = 0;
            break;
        }
        int leftCount = lastCompare;
        NodeIterator leftCursor = leftSegments.cursor();
        while (true) {
            // state is 1 while left tracks remain; the scan block handles one track, breaks out
            // after leftCursor.next(), and the outer loop re-reads ok(), so the method returns
            // once no left track is left.
            int state = leftCursor.ok() ? 1 : 0;
            scan: while (true) {
                if (state != 0) {
                    leftCount++;
                    RoutePath segment = (RoutePath) leftCursor.current();
                    if (segment.getMinCoord() != segment.getMaxCoord()) {
                        Node linkNode = connectionGraph.createNode();
                        segmentLinks.storeValue(segment, linkNode);
                        segmentByNode.set(linkNode, segment);
                        // Rectangle spanned by the track's start and end points; the same
                        // rectangle is built for each parallel track, and the two must intersect
                        // for a link.
                        Rectangle2D.Double bounds = new Rectangle2D.Double(segment.start.x, segment.start.y,
                                segment.end.x - segment.start.x, segment.end.y - segment.start.y);
                        // Only tracks in this track's parallel set are tested, and only those that
                        // already own a node: the right tracks, and left tracks already handled,
                        // this one included.
                        NodeIterator parallelCursor = ((Config) parallelSets.get(segment)).cursor();
                        do {
                            if (!parallelCursor.ok()) {
                                break;
                            }
                            RoutePath other = (RoutePath) parallelCursor.current();
                            double lower = other.getMinCoord();
                            double upper = other.getMaxCoord();
                            // state is reused here for the range test of the other track, so a
                            // parallel track with an empty range is passed over.
                            state = lower > upper ? 1 : lower == upper ? 0 : -1;
                            if (mayBreak) {
                                continue scan;
                            }
                            if (state != 0) {
                                Rectangle2D.Double otherBounds = new Rectangle2D.Double(other.start.x, other.start.y,
                                        other.end.x - other.start.x, other.end.y - other.start.y);
                                // An edge is created for each intersecting pair found from a left
                                // track's side, so two left tracks that list each other can be
                                // joined by two edges.
                                if ((Node) segmentLinks.get(other) != null && bounds.intersects(otherBounds)) {
                                    connectionGraph.createEdge(linkNode, (Node) segmentLinks.get(other));
                                }
                            }
                            parallelCursor.next();
                        } while (!mayBreak);
                    }
                    leftCursor.next();
                    if (!mayBreak) {
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Builds the tracks with SegmentDataBuilder over the current graph and keeps its five results
     * in fields. With useFixedSpacing the builder gets spacing 5 * spacing, e.g. 20 for a spacing
     * of 4, and a minimum distance of 0.5 while the abort flag is clear; otherwise only
     * minDistance is set. Strict mode and the left start side are set in every case.
     */
    private void configureRouter() {
        SegmentDataBuilder builder = new SegmentDataBuilder(graph, new EdgeList());
        if (useFixedSpacing) {
            builder.setSpacing(5 * spacing);
            builder.setMinDistance(0.5);
            if (OrthogonalEdgeRouter.abort) {
                builder.setMinDistance(minDistance);
            }
        } else {
            builder.setMinDistance(minDistance);
        }
        builder.setStrict(true);
        builder.setStartSide(SIDE_LEFT);
        builder.build();
        leftSegments = builder.leftSegments();
        rightSegments = builder.rightSegments();
        segmentData = builder.segmentData();
        nodeSegments = builder.nodeSegments();
        parallelSets = builder.parallelSets();
    }

    /**
     * Takes the option names "TT" for keepTT and "addS" for hasAddS, each only with a Boolean
     * value, and returns whether the value was taken. Any other name, or a value that is not a
     * Boolean, changes nothing and returns false; e.g. setOption("TT", "yes") returns false.
     */
    boolean setOption(String name, Object value) {
        boolean hasFoundName = false;
        if (name.equals("TT")) {
            if (!(value instanceof Boolean)) {
                return hasFoundName;
            }
            keepTT = (Boolean) value;
            hasFoundName = true;
            // While the abort flag is clear, a "TT" option returns here without the name being
            // tested against "addS".
            if (!OrthogonalEdgeRouter.abort) {
                return hasFoundName;
            }
        }
        if (name.equals("addS") && value instanceof Boolean) {
            hasAddS = (Boolean) value;
            hasFoundName = true;
        }
        return hasFoundName;
    }

    /**
     * Maps the segments of every edge not yet in fixedEdges onto tracks with routeEdge; an edge
     * that cannot be mapped is added to fixedEdges there, and every later pass leaves such edges
     * alone.
     */
    void markNodeEdges() {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        EdgeCursor edges = graph.edges();
        while (edges.ok()) {
            Edge edge = edges.edge();
            if (!fixedEdges.getBool(edge)) {
                routeEdge(edge);
            }
            edges.next();
            if (mayBreak) {
                break;
            }
        }
    }

    // assigns every segment of the edge's path to a track
    private void routeEdge(Edge edge) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        Node source = edge.source();
        // A missing state is created here, so the rest of routeEdge never works with a null state.
        NodeRouteState state = (NodeRouteState) routeStates.get(edge);
        if (state == null) {
            state = new NodeRouteState(edge);
            routeStates.set(edge, state);
        }
        // The first path segment leaves the source, so its track is looked up on the node side it
        // leaves from; each later segment must lie on a track linked to the previous one in the
        // connection graph.
        SegmentIterator pathSegments = graph.getEdgePath(edge).segments();
        Segment segment = pathSegments.segment();
        Point2 start = segment.getStart();
        Point2 end = segment.getEnd();
        // A first segment lying wholly inside the source's bounds gives no side to start from, so
        // the edge is fixed and keeps its route.
        if (graph.getBounds(source).contains(start) && graph.getBounds(source).contains(end)) {
            fixedEdges.setBool(edge, true);
            return;
        }
        RoutePath path = findSegment(edge, start, end, source);
        // No track on that side covers the segment's coordinate; the edge is fixed before anything
        // is recorded for it.
        if (path == null) {
            fixedEdges.setBool(edge, true);
            return;
        }
        // A vertical track gets the segment's x as its place and the y span as its extent, a
        // horizontal one gets y as place and the x span; e.g. a vertical segment from (50, 10) to
        // (50, 90) is stored with place 50 and range 10 to 90.
        if (path.isVertical()) {
            path.addSegment(edge, start.x, start.y, end.y);
            if (mayBreak) {
                path.addSegment(edge, start.y, start.x, end.x);
            }
        } else {
            path.addSegment(edge, start.y, start.x, end.x);
        }
        // portMap ties the segment object to its track, and the state keeps the segments in path
        // order; placeSegment, refreshSegmentOwners and the collect methods rely on both.
        portMap.storeValue(segment, path);
        state.addRouteEdge(segment);
        pathSegments.next();
        while (pathSegments.ok()) {
            Segment nextSegment = pathSegments.segment();
            Point2 nextStart = nextSegment.getStart();
            Point2 nextEnd = nextSegment.getEnd();
            RoutePath nextPath = findNextSegment(edge, nextStart, nextEnd, path);
            // A break in the chain of linked tracks marks the whole edge fixed, but the segments
            // already added to tracks and to portMap stay there.
            if (nextPath == null) {
                fixedEdges.setBool(edge, true);
                return;
            }
            if (nextPath.isVertical()) {
                nextPath.addSegment(edge, nextStart.x, nextStart.y, nextEnd.y);
                if (mayBreak) {
                    nextPath.addSegment(edge, nextStart.y, nextStart.x, nextEnd.x);
                }
            } else {
                nextPath.addSegment(edge, nextStart.y, nextStart.x, nextEnd.x);
            }
            portMap.storeValue(nextSegment, nextPath);
            state.addRouteEdge(nextSegment);
            path = nextPath;
            pathSegments.next();
            if (mayBreak) {
                break;
            }
        }
    }

    /**
     * Picks the track on the side of source that the first segment leaves from: sideOf gives an
     * index into sides, top and bottom are searched by the segment's x and left and right by its
     * y. The first track whose half-open range [getMinCoord, getMaxCoord) holds that value wins;
     * with ranges [0, 20) and [20, 40) the value 20 falls in the second. Returns null when sideOf
     * cannot tell the side or no range holds the value.
     */
    private RoutePath findSegment(Edge edge, Point2 start, Point2 end, Node source) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        byte[] sides = {SIDE_TOP, SIDE_BOTTOM, SIDE_LEFT, SIDE_RIGHT};
        RoutePath found = null;
        NodeTracks tracks = (NodeTracks) nodeSegments.get(source);
        int sideIndex = sideOf(source, start, end);
        if (sideIndex == -9) {
            return null;
        }
        Config candidates = null;
        double coordinate = 0.0;
        switch (sides[sideIndex]) {
            case SIDE_TOP:
                candidates = tracks.top;
                coordinate = start.x;
                break;
            case SIDE_BOTTOM:
                candidates = tracks.bottom;
                coordinate = start.x;
                break;
            case SIDE_RIGHT:
                candidates = tracks.right;
                coordinate = start.y;
                break;
            case SIDE_LEFT:
                candidates = tracks.left;
                coordinate = start.y;
                break;
            default:
                break;
        }
        int done = 0;
        NodeIterator cursor = candidates.cursor();
        while (cursor.ok() && done == 0) {
            RoutePath candidate = (RoutePath) cursor.current();
            if (coordinate >= candidate.getMinCoord() && coordinate < candidate.getMaxCoord()) {
                done = 1;
                found = candidate;
            }
            cursor.next();
            if (mayBreak) {
                break;
            }
        }
        return found;
    }

    /**
     * Looks for the next segment's track only among the connection-graph neighbours of the
     * previous segment's track. After a vertical track the start y of the next segment is tested
     * against each candidate's half-open range, after a horizontal one its start x. The first
     * neighbour whose range holds the value is returned, null when none does.
     */
    private RoutePath findNextSegment(Edge edge, Point2 start, Point2 end, RoutePath previous) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        RoutePath found = null;
        Node linkNode = (Node) segmentLinks.get(previous);
        double coordinate = previous.isVertical() ? start.y : start.x;
        int done = 0;
        EdgeCursor links = linkNode.edges();
        while (links.ok() && done == 0) {
            RoutePath candidate = (RoutePath) segmentByNode.get(links.edge().opposite(linkNode));
            if (coordinate >= candidate.getMinCoord() && coordinate < candidate.getMaxCoord()) {
                done = 1;
                found = candidate;
            }
            links.next();
            if (mayBreak) {
                break;
            }
        }
        return found;
    }

    // index of the node side the segment leaves from, -9 if undetermined
    private int sideOf(Node node, Point2 start, Point2 end) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        int side;
        // A vertical segment leaves through top (0) or bottom (1), by whether its end lies at or
        // above the node's vertical centre; with node y 0 and height 40, an end at y -10 gives 0.
        // A horizontal segment gives left (2) or right (3) by the horizontal centre, and a slanted
        // one -9.
        if (Math.abs(start.x - end.x) < TOLERANCE) {
            double center = graph.getY(node) + graph.getHeight(node) / 2.0;
            side = end.y <= center ? 0 : 1;
            if (!mayBreak) {
                return side;
            }
        }
        if (Math.abs(start.y - end.y) < TOLERANCE) {
            double center = graph.getX(node) + graph.getWidth(node) / 2.0;
            side = end.x <= center ? 2 : 3;
            if (!mayBreak) {
                return side;
            }
        }
        side = -9;
        return side;
    }

    /**
     * Visits the side buckets of every node through a NodeIntQueue keyed by minus the current
     * bucket size, so getMinNode yields the node whose pending side holds the most edges; buckets
     * of 5 and 2 edges get priorities -5 and -2. Each visit hands that bucket to removeSegmentFor,
     * clears the slice graph and advances; the node gets its next bucket's size as priority, or is
     * polled when its buckets run out or the next one is empty. With keepTT a second round resets
     * all nodes and repeats. The map and the queue are released before returning.
     */
    void routeBuckets() {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        NodeIntQueue queue = new NodeIntQueue(graph);
        bucketsByNode = graph.createNodeMap();
        NodeCursor nodes = graph.nodes();
        while (true) {
            int status = 0;
            int draining;
            if (nodes.ok()) {
                Node node = nodes.node();
                // Without a selection, Buckets puts every edge of the node into a side bucket and
                // orders the sides largest first; a node whose largest bucket is empty is never
                // queued.
                Buckets buckets = new Buckets(node, null);
                bucketsByNode.set(node, buckets);
                int size = buckets.currentBucket().size();
                status = size;
                if (!mayBreak) {
                    if (status > 0) {
                        queue.insert(node, -size);
                    }
                    nodes.next();
                    if (!mayBreak) {
                        continue;
                    }
                    draining = 0;
                } else {
                    draining = 1;
                }
            } else {
                draining = 0;
            }
            while (true) {
                if (draining != 0) {
                    boolean flag;
                    // status is 0 while the queue still holds nodes; once it is 1 the first round
                    // is over and flag takes keepTT.
                    if (status == 0) {
                        Node node = queue.getMinNode();
                        Buckets buckets = (Buckets) bucketsByNode.get(node);
                        removeSegmentFor(node, buckets.currentBucket());
                        sliceGraph.clear();
                        // Buckets orders the sides by size, so once the next bucket is empty all
                        // later ones are empty too, and polling the node there leaves no edges
                        // unvisited.
                        flag = buckets.advance();
                        if (!mayBreak) {
                            if (flag) {
                                int size = buckets.currentBucket().size();
                                if (size > 0) {
                                    queue.setPriority(node, -size);
                                    if (!mayBreak) {
                                        draining = 0;
                                        continue;
                                    }
                                }
                                queue.poll();
                                if (!mayBreak) {
                                    draining = 0;
                                    continue;
                                }
                            }
                            queue.poll();
                            if (!mayBreak) {
                                draining = 0;
                                continue;
                            }
                            flag = keepTT;
                        }
                    } else {
                        flag = keepTT;
                    }
                    if (flag) {
                        // second pass with reversed orientations
                        NodeCursor allNodes = graph.nodes();
                        secondPass: while (true) {
                            Node node = null;
                            Object value = null;
                            int phase;
                            if (allNodes.ok()) {
                                node = allNodes.node();
                                // All four side lists of the node's tracks have their estimates
                                // cleared, top and left with false, bottom and right with true,
                                // before the buckets are rewound and the node queued again.
                                NodeTracks tracks = (NodeTracks) nodeSegments.get(node);
                                value = tracks.top.cursor();
                                if (!mayBreak) {
                                    NodeIterator cursor = (NodeIterator) value;
                                    while (true) {
                                        if (cursor.ok()) {
                                            ((RoutePath) cursor.current()).clearEstimates(false);
                                            cursor.next();
                                            if (mayBreak) {
                                                break;
                                            }
                                            if (!mayBreak) {
                                                continue;
                                            }
                                        }
                                        cursor = tracks.bottom.cursor();
                                        break;
                                    }
                                    while (true) {
                                        if (cursor.ok()) {
                                            ((RoutePath) cursor.current()).clearEstimates(true);
                                            cursor.next();
                                            if (mayBreak) {
                                                break;
                                            }
                                            if (!mayBreak) {
                                                continue;
                                            }
                                        }
                                        cursor = tracks.left.cursor();
                                        break;
                                    }
                                    while (true) {
                                        if (cursor.ok()) {
                                            ((RoutePath) cursor.current()).clearEstimates(false);
                                            cursor.next();
                                            if (mayBreak) {
                                                break;
                                            }
                                            if (!mayBreak) {
                                                continue;
                                            }
                                        }
                                        cursor = tracks.right.cursor();
                                        break;
                                    }
                                    while (cursor.ok()) {
                                        ((RoutePath) cursor.current()).clearEstimates(true);
                                        cursor.next();
                                        if (mayBreak) {
                                            continue secondPass;
                                        }
                                        if (mayBreak) {
                                            break;
                                        }
                                    }
                                    Buckets buckets = (Buckets) bucketsByNode.get(node);
                                    // resetCursor returns to the largest bucket, so the second
                                    // round visits the sides in the same order as the first.
                                    buckets.resetCursor();
                                    int size = buckets.currentBucket().size();
                                    if (size > 0) {
                                        queue.insert(node, -size);
                                    }
                                    allNodes.next();
                                    if (!mayBreak) {
                                        continue;
                                    }
                                    phase = 0;
                                } else {
                                    phase = 1;
                                }
                            } else {
                                phase = 0;
                            }
                            // phase 0 fetches the next queued node and phase 1 processes it; the
                            // loop ends when the queue is empty.
                            while (true) {
                                if (phase == 0) {
                                    if (!queue.isEmpty()) {
                                        node = queue.getMinNode();
                                        value = bucketsByNode.get(node);
                                        phase = 1;
                                        continue;
                                    }
                                    break;
                                }
                                Buckets buckets = (Buckets) value;
                                removeSegmentFor(node, buckets.currentBucket());
                                sliceGraph.clear();
                                if (mayBreak) {
                                    return;
                                }
                                if (buckets.advance()) {
                                    int size = buckets.currentBucket().size();
                                    if (size > 0) {
                                        queue.setPriority(node, -size);
                                        if (!mayBreak) {
                                            phase = 0;
                                            continue;
                                        }
                                    }
                                    queue.poll();
                                    if (!mayBreak) {
                                        phase = 0;
                                        continue;
                                    }
                                }
                                queue.poll();
                                if (mayBreak) {
                                    break;
                                }
                                phase = 0;
                            }
                            break;
                        }
                    }
                    // The map and the queue are released on this one exit, whether the pass ends
                    // after the first round or the second.
                    graph.disposeNodeMap(bucketsByNode);
                    queue.release();
                    return;
                }
                status = queue.isEmpty() ? 1 : 0;
                draining = 1;
            }
        }
    }

    // splits edges with at least five points at a temporary node
    void collectBends(LayoutGraph layoutGraph) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        // New collections on every call; restoreBends reads splitNodes and then drops both.
        splitNodeSet = new HashSet<>();
        splitNodes = new ArrayList<>();
        EdgeCursor edges = layoutGraph.edges();
        while (edges.ok()) {
            Edge edge = edges.edge();
            // Only edges with bends are looked at, and among them only those whose point list
            // holds five or more points.
            if (layoutGraph.getEdgeLayout(edge).pointCount() > 0) {
                Config points = layoutGraph.getEdgePoints(edge);
                if (points.size() >= 5) {
                    // The head edge gets the two points removed by pop plus the point then first
                    // in the list, which is also where the split node is placed, so head and tail
                    // meet at that point.
                    Config headPoints = new Config();
                    headPoints.add(points.pop());
                    headPoints.add(points.pop());
                    headPoints.add(points.first());
                    Node splitNode = layoutGraph.createNode();
                    // A 1 x 1 node stands at the shared point, so both parts have a real end node
                    // while the tracks are built.
                    layoutGraph.setSize(splitNode, 1.0, 1.0);
                    layoutGraph.setLocation(splitNode, (Point2) points.first());
                    Edge headEdge = layoutGraph.createEdge(edge.source(), splitNode);
                    NodeRouteState headState = new NodeRouteState(headEdge);
                    // The head edge starts at the original source, so it takes over the source-end
                    // flag; it also copies the target-end flag.
                    if (((NodeRouteState) routeStates.get(edge)).getFlag(true)) {
                        headState.setFlag(true, true);
                    }
                    if (((NodeRouteState) routeStates.get(edge)).getFlag(false)) {
                        headState.setFlag(false, true);
                    }
                    routeStates.set(headEdge, headState);
                    layoutGraph.setEdgePoints(headEdge, headPoints);
                    // The original edge now runs from the split node to its old target with the
                    // remaining points and keeps its state, so restoreBends finds it as the split
                    // node's out edge.
                    layoutGraph.changeEdge(edge, splitNode, edge.target());
                    layoutGraph.setEdgePoints(edge, points);
                    if (splitNodeSet.add(splitNode)) {
                        splitNodes.add(splitNode);
                    }
                }
            }
            edges.next();
            if (mayBreak) {
                break;
            }
        }
    }

    // joins the edges split by collectBends again
    void restoreBends() {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        for (Node splitNode : (List<Node>) splitNodes) {
            // The tail is the original edge, the split node's only out edge; the head is the edge
            // collectBends added, its only in edge.
            Edge tailEdge = splitNode.firstOutEdge();
            Edge headEdge = splitNode.firstInEdge();
            Config tailPoints = graph.getEdgePoints(tailEdge);
            Config headPoints = graph.getEdgePoints(headEdge);
            // Drops the head's last point, which collectBends took from the start of the tail's
            // list, so the joined list holds that point once.
            headPoints.popLast();
            headPoints.appendAll(tailPoints);
            // The head edge is removed and the tail reconnected to the head's source before the
            // split node goes, so the original edge object carries the joined points.
            graph.removeEdge(headEdge);
            graph.changeEdge(tailEdge, headEdge.source(), tailEdge.target());
            graph.removeNode(splitNode);
            graph.setEdgePoints(tailEdge, headPoints);
            if (mayBreak) {
                return;
            }
            if (mayBreak) {
                break;
            }
        }
        splitNodeSet = null;
        splitNodes = null;
    }

    /**
     * Runs the same queue-driven visit as routeBuckets, but only for nodes whose boolean under
     * segmentProvider is true: only they get Buckets, enter the queue and, with keepTT, have their
     * track estimates cleared and buckets visited again. Edge ends at nodes that are not selected
     * are not reassigned; with two selected nodes whose largest buckets hold 3 and 4 edges, the
     * second node is handled first.
     */
    void routeInCrossMode() {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        NodeIntQueue queue = new NodeIntQueue(graph);
        bucketsByNode = graph.createNodeMap();
        DataMap selectedNodes = graph.getDataProvider(segmentProvider);
        NodeCursor nodes = graph.nodes();
        while (true) {
            boolean flag = false;
            int draining;
            if (nodes.ok()) {
                Node node = nodes.node();
                // flag holds the node's selection during the scan; afterwards it is reused as the
                // queue-empty test.
                flag = selectedNodes.getBool(node);
                if (!mayBreak) {
                    if (flag) {
                        Buckets buckets = new Buckets(node, null);
                        bucketsByNode.set(node, buckets);
                        int size = buckets.currentBucket().size();
                        if (size > 0) {
                            queue.insert(node, -size);
                        }
                    }
                    nodes.next();
                    if (!mayBreak) {
                        continue;
                    }
                    draining = 0;
                } else {
                    draining = 1;
                }
            } else {
                draining = 0;
            }
            while (true) {
                if (draining != 0) {
                    boolean again;
                    if (!flag) {
                        Node node = queue.getMinNode();
                        Buckets buckets = (Buckets) bucketsByNode.get(node);
                        removeSegmentFor(node, buckets.currentBucket());
                        sliceGraph.clear();
                        again = buckets.advance();
                        if (!mayBreak) {
                            if (again) {
                                int size = buckets.currentBucket().size();
                                if (size > 0) {
                                    queue.setPriority(node, -size);
                                    if (!mayBreak) {
                                        draining = 0;
                                        continue;
                                    }
                                }
                                queue.poll();
                                if (!mayBreak) {
                                    draining = 0;
                                    continue;
                                }
                            }
                            queue.poll();
                            if (!mayBreak) {
                                draining = 0;
                                continue;
                            }
                            again = keepTT;
                        }
                    } else {
                        again = keepTT;
                    }
                    if (again) {
                        NodeCursor allNodes = graph.nodes();
                        while (true) {
                            boolean selected = false;
                            int phase;
                            if (allNodes.ok()) {
                                Node node = allNodes.node();
                                selected = selectedNodes.getBool(node);
                                if (!mayBreak) {
                                    reset: {
                                        if (selected) {
                                            NodeTracks tracks = (NodeTracks) nodeSegments.get(node);
                                            NodeIterator cursor = tracks.top.cursor();
                                            while (true) {
                                                if (cursor.ok()) {
                                                    ((RoutePath) cursor.current()).clearEstimates(false);
                                                    cursor.next();
                                                    if (mayBreak) {
                                                        break;
                                                    }
                                                    if (!mayBreak) {
                                                        continue;
                                                    }
                                                }
                                                cursor = tracks.bottom.cursor();
                                                break;
                                            }
                                            while (true) {
                                                if (cursor.ok()) {
                                                    ((RoutePath) cursor.current()).clearEstimates(true);
                                                    cursor.next();
                                                    if (mayBreak) {
                                                        break;
                                                    }
                                                    if (!mayBreak) {
                                                        continue;
                                                    }
                                                }
                                                cursor = tracks.left.cursor();
                                                break;
                                            }
                                            while (true) {
                                                if (cursor.ok()) {
                                                    ((RoutePath) cursor.current()).clearEstimates(false);
                                                    cursor.next();
                                                    if (mayBreak) {
                                                        break;
                                                    }
                                                    if (!mayBreak) {
                                                        continue;
                                                    }
                                                }
                                                cursor = tracks.right.cursor();
                                                break;
                                            }
                                            while (cursor.ok()) {
                                                ((RoutePath) cursor.current()).clearEstimates(true);
                                                cursor.next();
                                                if (mayBreak) {
                                                    break reset;
                                                }
                                                if (mayBreak) {
                                                    break;
                                                }
                                            }
                                            Buckets buckets = (Buckets) bucketsByNode.get(node);
                                            buckets.resetCursor();
                                            int size = buckets.currentBucket().size();
                                            if (size > 0) {
                                                queue.insert(node, -size);
                                            }
                                        }
                                        allNodes.next();
                                    }
                                    if (!mayBreak) {
                                        continue;
                                    }
                                    phase = 0;
                                } else {
                                    phase = 1;
                                }
                            } else {
                                phase = 0;
                            }
                            while (true) {
                                if (phase != 0) {
                                    if (selected) {
                                        break;
                                    }
                                    Node node = queue.getMinNode();
                                    Buckets buckets = (Buckets) bucketsByNode.get(node);
                                    removeSegmentFor(node, buckets.currentBucket());
                                    sliceGraph.clear();
                                    if (mayBreak) {
                                        return;
                                    }
                                    if (buckets.advance()) {
                                        int size = buckets.currentBucket().size();
                                        if (size > 0) {
                                            queue.setPriority(node, -size);
                                            if (!mayBreak) {
                                                phase = 0;
                                                continue;
                                            }
                                        }
                                        queue.poll();
                                        if (!mayBreak) {
                                            phase = 0;
                                            continue;
                                        }
                                    }
                                    queue.poll();
                                    if (mayBreak) {
                                        break;
                                    }
                                    phase = 0;
                                } else {
                                    // selected is reused as the queue-empty test; once it is true
                                    // the second round ends.
                                    selected = queue.isEmpty();
                                    phase = 1;
                                }
                            }
                            break;
                        }
                    }
                    graph.disposeNodeMap(bucketsByNode);
                    queue.release();
                    return;
                }
                flag = queue.isEmpty();
                draining = 1;
            }
        }
    }

    /**
     * Restricts the queue pass to nodes with at least one incident edge that is selected under
     * providerKey and not fixed, each listed once in the order graph.nodes() yields them. Their
     * Buckets are built with the selection, so only sides holding a selected edge stay filled; the
     * queue, the removeSegmentFor calls and the optional keepTT round then run as in routeBuckets.
     */
    void routeSegments() {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        NodeList selectedNodes = new NodeList();
        DataMap selectedEdges = graph.getDataProvider(providerKey);
        // added keeps a node with several selected edges from being listed more than once; the map
        // is disposed once the scan is over.
        NodeMap added = graph.createNodeMap();
        NodeCursor nodes = graph.nodes();
        collect: while (true) {
            boolean flag = nodes.ok();
            scan: while (true) {
                if (flag) {
                    Node node = nodes.node();
                    if (mayBreak) {
                        break;
                    }
                    EdgeCursor edges = node.edges();
                    while (edges.ok()) {
                        Edge edge = edges.edge();
                        flag = fixedEdges.getBool(edge);
                        if (mayBreak) {
                            continue scan;
                        }
                        if (!flag && selectedEdges.getBool(edge) && !added.getBool(node)) {
                            // The first qualifying edge decides; the node's remaining edges are
                            // not scanned.
                            selectedNodes.add(node);
                            added.setBool(node, true);
                            if (!mayBreak) {
                                break;
                            }
                        }
                        edges.next();
                        if (mayBreak) {
                            break;
                        }
                    }
                    nodes.next();
                    if (!mayBreak) {
                        continue collect;
                    }
                }
                graph.disposeNodeMap(added);
                break;
            }
            NodeIntQueue queue = new NodeIntQueue(graph);
            bucketsByNode = graph.createNodeMap();
            NodeCursor selected = selectedNodes.nodes();
            while (true) {
                int status = 0;
                int draining;
                if (selected.ok()) {
                    Node node = selected.node();
                    // Passing selectedEdges makes Buckets keep only the sides where a selected
                    // edge ends.
                    Buckets buckets = new Buckets(node, selectedEdges);
                    bucketsByNode.set(node, buckets);
                    int size = buckets.currentBucket().size();
                    status = size;
                    if (!mayBreak) {
                        if (status > 0) {
                            queue.insert(node, -size);
                        }
                        selected.next();
                        if (!mayBreak) {
                            continue;
                        }
                        draining = 0;
                    } else {
                        draining = 1;
                    }
                } else {
                    draining = 0;
                }
                while (true) {
                    if (draining != 0) {
                        boolean again;
                        if (status == 0) {
                            Node node = queue.getMinNode();
                            Buckets buckets = (Buckets) bucketsByNode.get(node);
                            removeSegmentFor(node, buckets.currentBucket());
                            sliceGraph.clear();
                            again = buckets.advance();
                            if (!mayBreak) {
                                if (again) {
                                    int size = buckets.currentBucket().size();
                                    if (size > 0) {
                                        queue.setPriority(node, -size);
                                        if (!mayBreak) {
                                            draining = 0;
                                            continue;
                                        }
                                    }
                                    queue.poll();
                                    if (!mayBreak) {
                                        draining = 0;
                                        continue;
                                    }
                                }
                                queue.poll();
                                if (!mayBreak) {
                                    draining = 0;
                                    continue;
                                }
                                again = keepTT;
                            }
                        } else {
                            again = keepTT;
                        }
                        if (again) {
                            NodeCursor selectedAgain = selectedNodes.nodes();
                            secondPass: while (true) {
                                Node node = null;
                                Object value = null;
                                int phase;
                                if (selectedAgain.ok()) {
                                    node = selectedAgain.node();
                                    NodeTracks tracks = (NodeTracks) nodeSegments.get(node);
                                    value = tracks.top.cursor();
                                    if (!mayBreak) {
                                        NodeIterator cursor = (NodeIterator) value;
                                        while (true) {
                                            if (cursor.ok()) {
                                                ((RoutePath) cursor.current()).clearEstimates(false);
                                                cursor.next();
                                                if (mayBreak) {
                                                    break;
                                                }
                                                if (!mayBreak) {
                                                    continue;
                                                }
                                            }
                                            cursor = tracks.bottom.cursor();
                                            break;
                                        }
                                        while (true) {
                                            if (cursor.ok()) {
                                                ((RoutePath) cursor.current()).clearEstimates(true);
                                                cursor.next();
                                                if (mayBreak) {
                                                    break;
                                                }
                                                if (!mayBreak) {
                                                    continue;
                                                }
                                            }
                                            cursor = tracks.left.cursor();
                                            break;
                                        }
                                        while (true) {
                                            if (cursor.ok()) {
                                                ((RoutePath) cursor.current()).clearEstimates(false);
                                                cursor.next();
                                                if (mayBreak) {
                                                    break;
                                                }
                                                if (!mayBreak) {
                                                    continue;
                                                }
                                            }
                                            cursor = tracks.right.cursor();
                                            break;
                                        }
                                        while (cursor.ok()) {
                                            ((RoutePath) cursor.current()).clearEstimates(true);
                                            cursor.next();
                                            if (mayBreak) {
                                                continue secondPass;
                                            }
                                            if (mayBreak) {
                                                break;
                                            }
                                        }
                                        Buckets buckets = (Buckets) bucketsByNode.get(node);
                                        buckets.resetCursor();
                                        int size = buckets.currentBucket().size();
                                        if (size > 0) {
                                            queue.insert(node, -size);
                                        }
                                        selectedAgain.next();
                                        if (!mayBreak) {
                                            continue;
                                        }
                                        phase = 0;
                                    } else {
                                        phase = 1;
                                    }
                                } else {
                                    phase = 0;
                                }
                                while (true) {
                                    if (phase == 0) {
                                        if (!queue.isEmpty()) {
                                            node = queue.getMinNode();
                                            value = bucketsByNode.get(node);
                                            phase = 1;
                                            continue;
                                        }
                                        break;
                                    }
                                    Buckets buckets = (Buckets) value;
                                    removeSegmentFor(node, buckets.currentBucket());
                                    sliceGraph.clear();
                                    if (mayBreak) {
                                        return;
                                    }
                                    if (buckets.advance()) {
                                        int size = buckets.currentBucket().size();
                                        if (size > 0) {
                                            queue.setPriority(node, -size);
                                            if (!mayBreak) {
                                                phase = 0;
                                                continue;
                                            }
                                        }
                                        queue.poll();
                                        if (!mayBreak) {
                                            phase = 0;
                                            continue;
                                        }
                                    }
                                    queue.poll();
                                    if (mayBreak) {
                                        break;
                                    }
                                    phase = 0;
                                }
                                break;
                            }
                        }
                        graph.disposeNodeMap(bucketsByNode);
                        queue.release();
                        return;
                    }
                    status = queue.isEmpty() ? 1 : 0;
                    draining = 1;
                }
            }
        }
    }

    // builds the slice graph for the edges leaving one side of the node
    private void removeSegmentFor(Node node, EdgeList edges) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        // With fewer than two edges on the side there is nothing to distribute, and the slice
        // graph stays empty.
        if (edges.size() < 2) {
            return;
        }
        // Edges are put in the order EdgeOrientationComparator gives for this node; their slices
        // are created and chained in that order below.
        edges.sort(new EdgeOrientationComparator(graph, node));
        Buckets buckets = (Buckets) bucketsByNode.get(node);
        byte[] sides = {SIDE_TOP, SIDE_BOTTOM, SIDE_LEFT, SIDE_RIGHT};
        NodeTracks tracks = (NodeTracks) nodeSegments.get(node);
        Config paths = null;
        boolean increasing = false;
        // The side worked on is the one Buckets currently points at. Bottom and right are the
        // increasing sides, where an edge end's span is measured from the track's lower bound; top
        // and left measure to its upper bound.
        switch (sides[buckets.currentSide()]) {
            case SIDE_TOP:
                paths = tracks.top;
                increasing = false;
                break;
            case SIDE_BOTTOM:
                paths = tracks.bottom;
                increasing = true;
                break;
            case SIDE_RIGHT:
                paths = tracks.right;
                increasing = true;
                break;
            case SIDE_LEFT:
                paths = tracks.left;
                increasing = false;
                break;
            default:
                break;
        }
        // Tracks are sorted with a DistanceComparator built on the node centre; the anchor slices
        // below are created and chained in that order.
        paths.sort(new DistanceComparator(graph.getCenter(node)));
        // Anchors must exist before slices are made: assignTrackGroup fills each track's estimates
        // for this direction and its list of overlapping entries.
        assignTrackGroup(paths, increasing);
        LabelDataMap firstSlices = new LabelDataMap();
        // previousSlot is not reset between tracks, so all anchor slices of the side form one
        // chain through Slot.next, which Tracker later walks.
        Slot previousSlot = null;
        NodeIterator pathCursor = paths.cursor();
        while (pathCursor.ok()) {
            Object current = pathCursor.current();
            anchors: while (true) {
                RoutePath path = (RoutePath) current;
                Config anchorList = path.getEstimates(increasing);
                if (anchorList == null) {
                    break;
                }
                NodeIterator anchorCursor = anchorList.cursor();
                do {
                    if (!anchorCursor.ok()) {
                        break;
                    }
                    RoutePath.Anchor anchor = (RoutePath.Anchor) anchorCursor.current();
                    Node sliceNode = sliceGraph.createNode();
                    // The anchor remembers its slice node, so assignAtPosition and assignSpan can
                    // link edge slices to it.
                    anchor.node = sliceNode;
                    current = previousSlot;
                    if (mayBreak) {
                        continue anchors;
                    }
                    if (current != null) {
                        previousSlot.setNext(sliceNode);
                    }
                    Slot slot = new Slot();
                    slot.isSegment = true;
                    // An anchor slice refers to its track and the anchor's coordinate, and its
                    // span is the anchor's level.
                    slot.setOwner(new SegmentRef(path, anchor.coord));
                    slot.setSpan(anchor.level);
                    nodeSlots.set(sliceNode, slot);
                    if (previousSlot == null) {
                        firstSlices.storeValue(path, sliceNode);
                    }
                    previousSlot = slot;
                    anchorCursor.next();
                } while (!mayBreak);
                break;
            }
            pathCursor.next();
            if (mayBreak) {
                break;
            }
        }
        // Edge slices form their own chain through lastSlot, separate from the anchor chain.
        Slot lastSlot = null;
        EdgeCursor edgeCursor = edges.edges();
        while (edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            boolean atSource = edge.source() == node;
            NodeRouteState state = (NodeRouteState) routeStates.get(edge);
            // Only free ends get a slice: no strong arrow and no block at this end, a state that
            // is not fixed, and an edge outside fixedEdges.
            if (!state.getFlag(atSource) && !state.isBlocked(atSource) && !state.getFixed() && !fixedEdges.getBool(edge)) {
                Node sliceNode = sliceGraph.createNode();
                state.setRouteNode(sliceNode);
                if (lastSlot != null) {
                    lastSlot.setNext(sliceNode);
                }
                Slot slot = new Slot();
                lastSlot = slot;
                slot.isSegment = false;
                slot.setOwner(edge);
                nodeSlots.set(sliceNode, slot);
                // The end segment is the first recorded segment at the source end and the last one
                // at the target end.
                NodeIterator segmentCursor = state.edgeCursor();
                if (atSource) {
                    segmentCursor.toFirst();
                    if (mayBreak) {
                        segmentCursor.toLast();
                    }
                } else {
                    segmentCursor.toLast();
                }
                Segment segment = (Segment) segmentCursor.current();
                RoutePath path = (RoutePath) portMap.get(segment);
                // limit is the track's lower bound on an increasing side and its upper bound
                // otherwise; it replaces the near end of the segment's extent below.
                double limit = increasing ? path.getLowerBound() : path.getUpperBound();
                double min;
                double max;
                double coordinate;
                if (path.isVertical()) {
                    min = Math.min(segment.getStart().y, segment.getEnd().y);
                    max = Math.max(segment.getStart().y, segment.getEnd().y);
                    coordinate = segment.getStart().x;
                    if (mayBreak) {
                        min = Math.min(segment.getStart().x, segment.getEnd().x);
                        max = Math.max(segment.getStart().x, segment.getEnd().x);
                        coordinate = segment.getStart().y;
                    }
                } else {
                    min = Math.min(segment.getStart().x, segment.getEnd().x);
                    max = Math.max(segment.getStart().x, segment.getEnd().x);
                    coordinate = segment.getStart().y;
                }
                // The span runs from the track bound to the far end of the segment: increasing,
                // lower bound 40, segment y from 55 to 100 gives min 40, max 100 and span 60.
                if (increasing) {
                    min = limit;
                    if (mayBreak) {
                        max = limit;
                    }
                } else {
                    max = limit;
                }
                // For an edge with a single recorded segment the span is the length of its track
                // instead.
                if (segmentCursor.size() == 1) {
                    slot.span = path.getLength();
                    if (mayBreak) {
                        slot.span = max - min;
                    }
                } else {
                    slot.span = max - min;
                }
                // Links the edge slice to anchors of its own track at its present coordinate or
                // with a level of at least the span.
                assignAtPosition(sliceNode, path, slot.span, increasing, coordinate);
            }
            edgeCursor.next();
            if (mayBreak) {
                break;
            }
        }
        NodeCursor sliceNodes = sliceGraph.nodes();
        boolean flag;
        while (true) {
            if (sliceNodes.ok()) {
                Node sliceNode = sliceNodes.node();
                Slot slot = (Slot) nodeSlots.get(sliceNode);
                flag = slot.isSegment;
                if (mayBreak) {
                    break;
                }
                edgeSlot: {
                    if (!flag) {
                        Edge edge = (Edge) slot.getOwner();
                        Config candidates;
                        // A straight edge with two points may move to a parallel track joining the
                        // same end nodes; a bent edge may move to tracks linked to the track of
                        // its next segment.
                        if (graph.getEdgePoints(edge).size() == 2) {
                            candidates = collectParallel(node, edge, paths);
                            if (mayBreak) {
                                candidates = collectSuccessors(node, edge, paths);
                            }
                        } else {
                            candidates = collectSuccessors(node, edge, paths);
                        }
                        NodeIterator candidateCursor = candidates.cursor();
                        do {
                            if (!candidateCursor.ok()) {
                                break;
                            }
                            // assignSpan adds a slice edge for each anchor on the candidate track
                            // with enough level and no overlap over the span.
                            assignSpan(sliceNode, (RoutePath) candidateCursor.current(), slot.span, increasing);
                            candidateCursor.next();
                            if (mayBreak) {
                                break edgeSlot;
                            }
                        } while (!mayBreak);
                    }
                    sliceNodes.next();
                }
                if (!mayBreak) {
                    continue;
                }
            }
            // Only a non-empty slice graph goes on to resolveSlices; the caller clears the slice
            // graph afterwards either way.
            flag = sliceGraph.isEmpty();
            break;
        }
        if (!flag) {
            resolveSlices(node, edges, increasing);
        }
    }

    // matches edge slices to track slices and moves the edge ends accordingly
    private void resolveSlices(Node node, EdgeList edges, boolean increasing) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        // trackBuckets is rebuilt for every side, counting spans by width.
        trackBuckets = new Config();
        NodeCursor sliceNodes = sliceGraph.nodes();
        // Anchor slices were created before edge slices, so the first node tells whether the side
        // has any anchor at all; without one nothing is moved.
        Slot firstSlot = (Slot) nodeSlots.get(sliceNodes.node());
        if (!firstSlot.isSegment) {
            return;
        }
        // The first anchor's coordinate seeds maxOffset for the matching pass below.
        double firstOffset = ((SegmentRef) firstSlot.getOwner()).offset;
        // Skips the anchor slices; the loop after it adds the span of every edge slice as
        // capacity.
        while (sliceNodes.ok() && ((Slot) nodeSlots.get(sliceNodes.current())).isSegment) {
            sliceNodes.next();
        }
        while (true) {
            if (sliceNodes.ok()) {
                Node sliceNode = sliceNodes.node();
                Slot slot = (Slot) nodeSlots.get(sliceNode);
                addCapacity(trackBuckets, slot.getSpan());
                sliceNodes.next();
                if (mayBreak) {
                    break;
                }
                if (!mayBreak) {
                    continue;
                }
            }
            sliceNodes.toFirst();
            break;
        }
        int stop = 0;
        outer: while (true) {
            boolean ok = sliceNodes.ok();
            inner: while (true) {
                // First phase: each anchor slice in turn adds its demand; if an edge slice has
                // this anchor as its only option, with degree 1, the two are matched at once, the
                // anchor's other slice edges are removed and the anchor is finished. Without such
                // a neighbour the anchor stays open. The phase stops at the first edge slice.
                if (ok && stop == 0) {
                    Node sliceNode = sliceNodes.node();
                    Slot slot = (Slot) nodeSlots.get(sliceNode);
                    if (slot.isSegment) {
                        incrementDemand(trackBuckets, slot.getSpan());
                        int found = 0;
                        EdgeCursor sliceEdges = sliceNode.edges();
                        while (true) {
                            int result;
                            if (sliceEdges.ok()) {
                                result = found;
                                if (!mayBreak) {
                                    if (result == 0) {
                                        Edge sliceEdge = sliceEdges.edge();
                                        Node neighbor = sliceEdge.opposite(sliceNode);
                                        // Only the first such neighbour is matched; updateSpan
                                        // takes one demand of the anchor's width and one capacity
                                        // of the edge slice's width out of trackBuckets.
                                        if (neighbor.degree() == 1) {
                                            Slot neighborSlot = (Slot) nodeSlots.get(neighbor);
                                            updateSpan(trackBuckets, slot.getSpan(), neighborSlot.getSpan());
                                            keptEdges.setBool(sliceEdge, true);
                                            finishedNodes.setBool(neighbor, true);
                                            found = 1;
                                        }
                                        sliceEdges.next();
                                        if (!mayBreak) {
                                            continue;
                                        }
                                    }
                                    result = found;
                                }
                            } else {
                                result = found;
                            }
                            if (result != 0) {
                                EdgeCursor removal = sliceNode.edges();
                                while (removal.ok()) {
                                    Edge sliceEdge = removal.edge();
                                    ok = keptEdges.getBool(sliceEdge);
                                    if (mayBreak) {
                                        continue inner;
                                    }
                                    if (!ok) {
                                        sliceGraph.removeEdge(sliceEdge);
                                    }
                                    removal.next();
                                    if (mayBreak) {
                                        break;
                                    }
                                }
                                finishedNodes.setBool(sliceNode, true);
                            }
                            sliceNodes.next();
                            if (mayBreak) {
                                break;
                            }
                            continue outer;
                        }
                    }
                    stop = 1;
                    if (!mayBreak) {
                        break;
                    }
                }
                // Second phase: from the first edge slice on, each unfinished edge slice picks one
                // anchor. maxOffset is the largest anchor coordinate met so far, starting from the
                // first anchor's.
                double maxOffset = firstOffset;
                NodeList pending = new NodeList();
                Node otherNode = null;
                Slot otherSlot = null;
                Edge chosenEdge = null;
                Node current = null;
                boolean flag = false;
                Object value = null;
                int phase;
                slices: while (true) {
                    if (sliceNodes.ok()) {
                        current = sliceNodes.node();
                        Slot currentSlot = (Slot) nodeSlots.get(current);
                        flag = finishedNodes.getBool(current);
                        if (mayBreak) {
                            phase = 1;
                            break;
                        }
                        handled: {
                            if (!flag) {
                                EdgeList candidates = new EdgeList();
                                // Neighbouring anchors are visited in EdgeValueComparator order;
                                // one becomes a candidate when canFit says trackBuckets stays
                                // consistent after the match.
                                EdgeValueComparator comparator = new EdgeValueComparator(current, nodeSlots);
                                EdgeList sorted = new EdgeList(current.edges());
                                sorted.sort(comparator);
                                boolean chosen = false;
                                boolean reached = false;
                                Tracker tracker = new Tracker();
                                // The tracker counts, as capacity, the unfinished edge slices
                                // chained after this one, against which canAdd tests each anchor.
                                tracker.markBlocked(current);
                                EdgeCursor sortedEdges = sorted.edges();
                                while (true) {
                                    boolean skip = false;
                                    int step;
                                    if (sortedEdges.ok()) {
                                        skip = reached;
                                        if (mayBreak) {
                                            step = 1;
                                        } else {
                                            if (!skip) {
                                                Edge sliceEdge = sortedEdges.edge();
                                                otherNode = sliceEdge.opposite(current);
                                                otherSlot = (Slot) nodeSlots.get(otherNode);
                                                double otherOffset = ((SegmentRef) otherSlot.getOwner()).offset;
                                                if (!finishedNodes.getBool(current)
                                                        && canFit(trackBuckets, otherSlot.getSpan(), currentSlot.getSpan())) {
                                                    candidates.add(sliceEdge);
                                                }
                                                // Scanning stops at the first anchor at or beyond
                                                // maxOffset once a candidate exists: with maxOffset
                                                // 30 and anchors at 10, 20 and 30 that all fit, all
                                                // three become candidates and the scan ends after
                                                // 30.
                                                reached = otherOffset >= maxOffset;
                                                if (reached && candidates.isEmpty()) {
                                                    reached = false;
                                                }
                                                sortedEdges.next();
                                                if (!mayBreak) {
                                                    continue;
                                                }
                                            }
                                            chosenEdge = null;
                                            step = 0;
                                        }
                                    } else {
                                        chosenEdge = null;
                                        step = 0;
                                    }
                                    while (true) {
                                        if (step != 0) {
                                            boolean found;
                                            if (!skip) {
                                                found = chosen;
                                                if (!mayBreak) {
                                                    if (!found) {
                                                        // Candidates are tried from the last added back to
                                                        // the first until the tracker accepts one; if none
                                                        // is accepted the last one tried, the first
                                                        // candidate, is used. With no candidate at all the
                                                        // method returns, and no edge end of this side is
                                                        // moved.
                                                        chosenEdge = candidates.popLast();
                                                        otherNode = chosenEdge.opposite(current);
                                                        chosen = tracker.canAdd(otherNode);
                                                        otherSlot = (Slot) nodeSlots.get(otherNode);
                                                        // maxOffset is raised for every candidate tried,
                                                        // accepted or not.
                                                        maxOffset = Math.max(maxOffset, ((SegmentRef) otherSlot.getOwner()).offset);
                                                        if (!mayBreak) {
                                                            step = 0;
                                                            continue;
                                                        }
                                                    }
                                                    found = chosenEdge != null;
                                                }
                                            } else {
                                                found = chosenEdge != null;
                                            }
                                            if (!found) {
                                                return;
                                            }
                                            // The match takes one demand and one capacity out of
                                            // trackBuckets, keeps the slice edge and finishes both
                                            // slices.
                                            updateSpan(trackBuckets, otherSlot.getSpan(), currentSlot.getSpan());
                                            keptEdges.setBool(chosenEdge, true);
                                            finishedNodes.setBool(current, true);
                                            finishedNodes.setBool(otherNode, true);
                                            EdgeCursor otherEdges = otherNode.edges();
                                            do {
                                                if (!otherEdges.ok()) {
                                                    break handled;
                                                }
                                                Edge otherEdge = otherEdges.edge();
                                                value = otherEdge;
                                                if (mayBreak) {
                                                    phase = 2;
                                                    break slices;
                                                }
                                                // Every other slice edge of the chosen anchor is
                                                // removed; an unfinished edge slice left with one
                                                // option is then matched through collapseChains.
                                                if (value != chosenEdge) {
                                                    Node farNode = otherEdge.opposite(otherNode);
                                                    sliceGraph.removeEdge(otherEdge);
                                                    if (!finishedNodes.getBool(farNode) && farNode.degree() == 1) {
                                                        pending.add(farNode);
                                                        collapseChains(pending);
                                                    }
                                                }
                                                otherEdges.next();
                                            } while (!mayBreak);
                                            break;
                                        }
                                        skip = candidates.isEmpty();
                                        step = 1;
                                    }
                                    break;
                                }
                            }
                            // For an edge slice that was already finished, the anchor at the end
                            // of its first slice edge still raises maxOffset.
                            otherNode = current.edges().edge().opposite(current);
                            otherSlot = (Slot) nodeSlots.get(otherNode);
                            maxOffset = Math.max(maxOffset, ((SegmentRef) otherSlot.getOwner()).offset);
                        }
                        sliceNodes.next();
                        if (!mayBreak) {
                            continue;
                        }
                    }
                    // Third phase: every anchor slice with a kept edge moves the matching edge end
                    // onto the anchor's track and coordinate.
                    sliceNodes.toFirst();
                    phase = 0;
                    break;
                }
                while (true) {
                    switch (phase) {
                        case 0:
                            flag = sliceNodes.ok();
                            phase = 1;
                            continue;
                        case 1:
                            if (flag) {
                                current = sliceNodes.node();
                                value = nodeSlots.get(current);
                                phase = 2;
                                continue;
                            }
                            break;
                        default:
                            {
                                Slot slot = (Slot) value;
                                Edge keptEdge = null;
                                if (slot.isSegment) {
                                    RoutePath path = ((SegmentRef) slot.getOwner()).segment;
                                    double offset = ((SegmentRef) slot.getOwner()).offset;
                                    int found = 0;
                                    EdgeCursor sliceEdges = current.edges();
                                    while (true) {
                                        int result;
                                        if (sliceEdges.ok()) {
                                            result = found;
                                            if (!mayBreak) {
                                                if (result == 0) {
                                                    Edge sliceEdge = sliceEdges.edge();
                                                    if (keptEdges.getBool(sliceEdge)) {
                                                        keptEdge = sliceEdge;
                                                        found = 1;
                                                    }
                                                    sliceEdges.next();
                                                    if (!mayBreak) {
                                                        continue;
                                                    }
                                                }
                                                result = found;
                                            }
                                        } else {
                                            result = found;
                                        }
                                        if (result != 0) {
                                            Node edgeSlice = keptEdge.opposite(current);
                                            Edge edge = (Edge) ((Slot) nodeSlots.get(edgeSlice)).getOwner();
                                            NodeRouteState state = (NodeRouteState) routeStates.get(edge);
                                            NodeIterator segmentCursor = state.edgeCursor();
                                            // atSource compares with the node whose side is
                                            // resolved, so the end touching this node is the one
                                            // moved.
                                            boolean atSource = node == edge.source();
                                            if (atSource) {
                                                segmentCursor.toFirst();
                                                if (mayBreak) {
                                                    segmentCursor.toLast();
                                                }
                                            } else {
                                                segmentCursor.toLast();
                                            }
                                            RoutePath endPath = (RoutePath) portMap.get(segmentCursor.current());
                                            // crossing is the edge's entry on its present track
                                            // for this direction.
                                            RoutePath.Segment crossing = endPath.findSegmentOn(edge, increasing);
                                            moved: {
                                                // Moving to another track removes the entry there
                                                // and adds one on the new track at the anchor
                                                // coordinate with the same extent; on the same track
                                                // the entry is moved only when its coordinate
                                                // differs, e.g. from 100 to 120.
                                                if (path != endPath && crossing != null) {
                                                    endPath.removeSegment(crossing);
                                                    path.addSegment(edge, offset, crossing.min, crossing.max);
                                                    placeSegment(edge, atSource, offset, path);
                                                    if (!mayBreak) {
                                                        break moved;
                                                    }
                                                }
                                                if (crossing != null && offset != crossing.coord) {
                                                    path.moveSegment(crossing, offset);
                                                    placeSegment(edge, atSource, offset, null);
                                                }
                                            }
                                            // A single-segment edge is marked fixed after the
                                            // move, so removeSegmentFor gives it no slice on later
                                            // sides, and it has no neighbour segment to update.
                                            if (segmentCursor.size() == 1) {
                                                state.setFixed(true);
                                                if (!mayBreak) {
                                                    break;
                                                }
                                            }
                                            // placeSegment changed the edge's points, so the
                                            // portMap keys are moved to the new path segments
                                            // before the neighbour segment is looked up.
                                            refreshSegmentOwners(edge);
                                            NodeIterator refreshed = state.edgeCursor();
                                            if (atSource) {
                                                refreshed.toFirst();
                                                refreshed.next();
                                                if (mayBreak) {
                                                    refreshed.toLast();
                                                    refreshed.prev();
                                                }
                                            } else {
                                                refreshed.toLast();
                                                refreshed.prev();
                                            }
                                            // The segment next to the end one shares the moved
                                            // point, so its entry on its own track gets the new
                                            // start and end.
                                            Segment neighborSegment = (Segment) refreshed.current();
                                            RoutePath neighborPath = (RoutePath) portMap.get(neighborSegment);
                                            neighborPath.replaceSegmentRange(neighborPath.findSegmentByEdge(edge), neighborSegment.getStart(),
                                                    neighborSegment.getEnd());
                                        }
                                        break;
                                    }
                                }
                                sliceNodes.next();
                                if (mayBreak) {
                                    break;
                                }
                                phase = 0;
                                continue;
                            }
                    }
                    return;
                }
            }
        }
    }

    // re-keys the segment owners after the edge's path has changed
    private void refreshSegmentOwners(Edge edge) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        NodeRouteState state = (NodeRouteState) routeStates.get(edge);
        // Walks the recorded segments and the edge's current path segments in step, moving each
        // track from the old segment key to the new one; the walk is driven by the recorded list,
        // so both must hold the same number of segments.
        SegmentIterator pathSegments = graph.getEdgePath(edge).segments();
        NodeIterator oldSegments = state.edgeCursor();
        Config newSegments = new Config();
        while (oldSegments.ok()) {
            Segment oldSegment = (Segment) oldSegments.current();
            Segment newSegment = pathSegments.current();
            RoutePath path = (RoutePath) portMap.get(oldSegment);
            portMap.storeValue(oldSegment, null);
            portMap.storeValue(newSegment, path);
            newSegments.add(newSegment);
            oldSegments.next();
            pathSegments.next();
            if (mayBreak) {
                return;
            }
            if (mayBreak) {
                break;
            }
        }
        // The state now holds the new segment objects in path order.
        state.setRouteEdges(newSegments);
    }

    /**
     * Shifts the end of edge at its source or target onto position across the track. For a
     * vertical track the end point and its neighbour point, the nearest bend or, without bends,
     * the other end point, get x = position; for a horizontal track they get y = position. E.g.
     * vertical track, position 120, source (100, 50) and first bend (100, 80) become (120, 50) and
     * (120, 80). The new end segment replaces the old one in the state and in portMap, mapped to
     * newPath or, when that is null, to the old track.
     */
    private void placeSegment(Edge edge, boolean atSource, double position, RoutePath newPath) {
        NodeRouteState state = (NodeRouteState) routeStates.get(edge);
        NodeIterator segments = state.edgeCursor();
        if (atSource) {
            segments.toFirst();
            if (OrthogonalEdgeRouter.abort) {
                segments.toLast();
            }
        } else {
            segments.toLast();
        }
        Segment oldSegment = (Segment) segments.current();
        RoutePath oldPath = (RoutePath) portMap.get(oldSegment);
        LayoutPath layout = graph.getEdgeLayout(edge);
        Point2 first;
        Point2 second;
        if (atSource) {
            if (oldPath.isVertical()) {
                first = new Point2(position, graph.getSourcePoint(edge).y);
                graph.setSourcePoint(edge, first);
                if (layout.pointCount() > 0) {
                    second = new Point2(position, layout.getPoint(0).y);
                    layout.setPoint(0, second.x, second.y);
                } else {
                    second = new Point2(position, graph.getTargetPoint(edge).y);
                    graph.setTargetPoint(edge, second);
                }
            } else {
                first = new Point2(graph.getSourcePoint(edge).x, position);
                graph.setSourcePoint(edge, first);
                if (layout.pointCount() > 0) {
                    second = new Point2(layout.getPoint(0).x, position);
                    layout.setPoint(0, second.x, second.y);
                } else {
                    second = new Point2(graph.getTargetPoint(edge).x, position);
                    graph.setTargetPoint(edge, second);
                }
            }
        } else if (oldPath.isVertical()) {
            first = new Point2(position, graph.getTargetPoint(edge).y);
            graph.setTargetPoint(edge, first);
            if (layout.pointCount() > 0) {
                second = new Point2(position, layout.getPoint(layout.pointCount() - 1).y);
                layout.setPoint(layout.pointCount() - 1, second.x, second.y);
            } else {
                second = new Point2(position, graph.getSourcePoint(edge).y);
                graph.setSourcePoint(edge, second);
            }
        } else {
            first = new Point2(graph.getTargetPoint(edge).x, position);
            graph.setTargetPoint(edge, first);
            if (layout.pointCount() > 0) {
                second = new Point2(layout.getPoint(layout.pointCount() - 1).x, position);
                layout.setPoint(layout.pointCount() - 1, second.x, second.y);
            } else {
                second = new Point2(graph.getSourcePoint(edge).x, position);
                graph.setSourcePoint(edge, second);
            }
        }
        Segment replacement = new Segment(first, second);
        portMap.storeValue(oldSegment, null);
        portMap.storeValue(replacement, newPath != null ? newPath : oldPath);
        state.addRouteEdgeAt(atSource, replacement);
    }

    // segments with the same coordinate and the same end nodes as the edge's first segment
    private Config collectParallel(Node node, Edge edge, Config paths) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        Config result = new Config();
        // Uses the edge's first recorded segment whichever end node is at, and matches other
        // tracks by equal getLength values together with the first node at each end of the track.
        NodeIterator segments = ((NodeRouteState) routeStates.get(edge)).edgeCursor();
        segments.toFirst();
        OrthogonalSegment segment = (OrthogonalSegment) portMap.get(segments.current());
        double coordinate = segment.getLength();
        NodeTracks tracks = (NodeTracks) segmentData.get(segment);
        Config lowerEnds = segment.isVertical() ? tracks.top : tracks.left;
        Config upperEnds = segment.isVertical() ? tracks.bottom : tracks.right;
        // A track without an end node on either side has no parallel tracks, and the result stays
        // empty.
        if (!lowerEnds.isEmpty() && !upperEnds.isEmpty()) {
            Node lowerNode = (Node) lowerEnds.first();
            Node upperNode = (Node) upperEnds.first();
            NodeIterator candidates = paths.cursor();
            while (candidates.ok()) {
                OrthogonalSegment other = (OrthogonalSegment) candidates.current();
                if (other != segment && other.getLength() == coordinate) {
                    NodeTracks otherTracks = (NodeTracks) segmentData.get(other);
                    Node otherLower;
                    Node otherUpper;
                    if (segment.isVertical()) {
                        otherLower = (Node) otherTracks.top.first();
                        otherUpper = (Node) otherTracks.bottom.first();
                        if (mayBreak) {
                            otherLower = (Node) otherTracks.left.first();
                            otherUpper = (Node) otherTracks.right.first();
                        }
                    } else {
                        otherLower = (Node) otherTracks.left.first();
                        otherUpper = (Node) otherTracks.right.first();
                    }
                    if (lowerNode == otherLower && upperNode == otherUpper) {
                        result.add(other);
                    }
                }
                candidates.next();
                if (mayBreak) {
                    break;
                }
            }
            return result;
        }
        return result;
    }

    // segments linked to the segment following the edge's end segment
    private Config collectSuccessors(Node node, Edge edge, Config paths) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        Config result = new Config();
        NodeIterator segments = ((NodeRouteState) routeStates.get(edge)).edgeCursor();
        OrthogonalSegment endSegment;
        Segment nextSegment;
        // At the source end the end segment is the first recorded one and the next the second; at
        // the target end they are the last and the one before it, so the edge needs at least two
        // recorded segments.
        located: {
            if (node == edge.source()) {
                segments.toFirst();
                endSegment = (OrthogonalSegment) portMap.get(segments.current());
                segments.next();
                nextSegment = (Segment) segments.current();
                if (!mayBreak) {
                    break located;
                }
            }
            segments.toLast();
            endSegment = (OrthogonalSegment) portMap.get(segments.current());
            segments.prev();
            nextSegment = (Segment) segments.current();
        }
        OrthogonalSegment nextPath = (OrthogonalSegment) portMap.get(nextSegment);
        Node nextLink = (Node) segmentLinks.get(nextPath);
        // Each track of the side other than the end segment's own is added once for every
        // connection-graph edge joining it to the next segment's track.
        NodeIterator candidates = paths.cursor();
        while (candidates.ok()) {
            Object current = candidates.current();
            scan: while (true) {
                OrthogonalSegment candidate = (OrthogonalSegment) current;
                if (candidate == endSegment) {
                    break;
                }
                NodeCursor neighbors = ((Node) segmentLinks.get(candidate)).neighbors();
                do {
                    if (!neighbors.ok()) {
                        break;
                    }
                    current = neighbors.node();
                    if (mayBreak) {
                        continue scan;
                    }
                    if (current == nextLink) {
                        result.add(candidate);
                    }
                    neighbors.next();
                } while (!mayBreak);
                break;
            }
            candidates.next();
            if (mayBreak) {
                return result;
            }
        }
        return result;
    }

    /**
     * Prepares every track of the side before slices are built: computeAnchors fills its estimates
     * for the given direction, and collectCrossings rebuilds its list of overlapping entries from
     * linked tracks.
     */
    private void assignTrackGroup(Config paths, boolean increasing) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        if (paths.isEmpty()) {
            return;
        }
        NodeIterator cursor = paths.cursor();
        while (cursor.ok()) {
            RoutePath path = (RoutePath) cursor.current();
            computeAnchors(path, increasing);
            collectCrossings(path);
            cursor.next();
            if (mayBreak) {
                break;
            }
        }
    }

    /**
     * Rebuilds the track's reg-segment list from the entries of every track linked to it in the
     * connection graph, keeping those whose range overlaps the track's. An entry must end above
     * getMinCoord and start below getMaxCoord: with a track range of 10 to 30, an entry from 5 to
     * 10 is left out and one from 25 to 40 is kept.
     */
    private void collectCrossings(RoutePath path) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        path.clearRegSegments();
        NodeCursor neighbors = ((Node) segmentLinks.get(path)).neighbors();
        while (true) {
            // state is 1 while neighbours remain; one neighbour is handled per pass of scan, and
            // the method returns when none is left.
            int state = neighbors.ok() ? 1 : 0;
            scan: while (true) {
                if (state != 0) {
                    RoutePath neighbor = (RoutePath) segmentByNode.get(neighbors.node());
                    if (neighbor != null) {
                        NodeIterator crossings = neighbor.segmentCursor();
                        if (crossings != null) {
                            do {
                                if (!crossings.ok()) {
                                    break;
                                }
                                RoutePath.Segment crossing = (RoutePath.Segment) crossings.current();
                                double end = crossing.max;
                                double lower = path.getMinCoord();
                                state = end < lower ? -1 : end == lower ? 0 : 1;
                                if (mayBreak) {
                                    continue scan;
                                }
                                if (state > 0 && !(crossing.min >= path.getMaxCoord())) {
                                    path.addRegSegment(crossing);
                                }
                                crossings.next();
                            } while (!mayBreak);
                        }
                    }
                    neighbors.next();
                    if (!mayBreak) {
                        break;
                    }
                }
                return;
            }
        }
    }

    // creates the anchors at which slices may attach to the track
    private void computeAnchors(RoutePath path, boolean increasing) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        // ends holds the nodes at the track end this direction starts from: top or left when
        // increasing, bottom or right otherwise; a track without such a node gets no anchors.
        NodeTracks tracks = (NodeTracks) segmentData.get(path);
        Config ends;
        if (path.isVertical()) {
            ends = increasing ? tracks.top : tracks.bottom;
            if (mayBreak) {
                ends = increasing ? tracks.left : tracks.right;
            }
        } else {
            ends = increasing ? tracks.left : tracks.right;
        }
        if (!ends.isEmpty()) {
            Node endNode = (Node) ends.first();
            NodeIterator crossings = path.segmentCursor();
            // With entries on the track, they are sorted and the track marked fixed; the first
            // entry's coordinate bounds the extra anchors placed before it.
            if (crossings != null && crossings.size() > 0) {
                path.sortCrossings();
                path.setFixed(true);
                double firstPosition = ((RoutePath.Segment) crossings.current()).coord;
                gridBefore: {
                    // With hasAddS, extra full-length anchors go before the first entry: on grid
                    // lines from getMinCoord to below firstPosition - 1 under useFixedSpacing,
                    // otherwise in the neighbour-spaced loop below; the grid branch leaves the
                    // block when its list ends, so the two never both run.
                    if (hasAddS) {
                        if (useFixedSpacing) {
                            Config positions = gridPositions(path.getMinCoord(), firstPosition - 1.0, path.isVertical());
                            if (positions == null) {
                                break gridBefore;
                            }
                            NodeIterator positionCursor = positions.cursor();
                            do {
                                if (!positionCursor.ok()) {
                                    break gridBefore;
                                }
                                path.addEstimate(((Double) positionCursor.current()).doubleValue(), path.getLength(), increasing);
                                positionCursor.next();
                                if (mayBreak) {
                                    return;
                                }
                            } while (!mayBreak);
                        }
                        Config lowerNeighbors = path.leftNeighbours;
                        // highest ends as the larger of bound and the last coordinate of the last
                        // left neighbour that has one; above bound, anchors keep 2 * minDistance
                        // from it, otherwise they start minDistance inside the track.
                        double bound = path.getMinCoord() - minDistance;
                        double highest = bound - 1.0;
                        NodeIterator lowerCursor = lowerNeighbors.cursor();
                        int compare;
                        while (true) {
                            if (lowerCursor.ok()) {
                                double lastAnchor = ((RoutePath) lowerCursor.current()).getLastCoord();
                                compare = Double.isNaN(lastAnchor) ? 1 : 0;
                                if (mayBreak) {
                                    break;
                                }
                                if (compare == 0) {
                                    highest = Math.max(bound, lastAnchor);
                                }
                                lowerCursor.next();
                                if (!mayBreak) {
                                    continue;
                                }
                            }
                            compare = highest > bound ? 1 : highest == bound ? 0 : -1;
                            break;
                        }
                        double start;
                        if (compare > 0) {
                            start = highest + 2.0 * minDistance;
                        } else {
                            start = path.getMinCoord() + minDistance;
                        }
                        // Anchors go down from the first entry in steps of 2 * minDistance: with
                        // minDistance 5, getMinCoord 0, no neighbour coordinates and firstPosition
                        // 40, start is 5 and count floor(35 / 10) = 3, giving anchors at 30, 20
                        // and 10.
                        int count = (int) Math.floor((firstPosition - start) / (2.0 * minDistance));
                        if (count > 0) {
                            int i = 1;
                            do {
                                if (i > count) {
                                    break;
                                }
                                path.addEstimate(firstPosition - i * 2 * minDistance, path.getLength(), increasing);
                                i++;
                                if (mayBreak) {
                                    return;
                                }
                            } while (!mayBreak);
                        }
                    }
                }
                RoutePath.Segment crossing = null;
                // Entries are grouped by coordinate; starting just below the first entry makes
                // that entry open the first group.
                double groupPosition = firstPosition - 1.0;
                double lowerLimit = 0.0;
                double upperLimit = 0.0;
                int blocked = 0;
                int first = 1;
                while (true) {
                    int compare;
                    if (crossings.ok()) {
                        crossing = (RoutePath.Segment) crossings.current();
                        double position = crossing.coord;
                        compare = position > groupPosition ? 1 : position == groupPosition ? 0 : -1;
                        if (!mayBreak) {
                            // A higher coordinate closes the previous group, which gets a reserved
                            // anchor unless it is blocked, and opens a new one with the track's
                            // bounds as limits.
                            if (compare > 0) {
                                if (first == 0 && blocked == 0) {
                                    path.addEstimate(groupPosition, upperLimit - lowerLimit, increasing).reserved = true;
                                }
                                groupPosition = crossing.coord;
                                lowerLimit = path.getLowerBound();
                                upperLimit = path.getUpperBound();
                                blocked = 0;
                                first = 0;
                            }
                            limits: {
                                // On an increasing side an entry starting at the lower bound
                                // blocks the group only if its edge end at endNode is flagged or
                                // blocked, or it reaches both bounds with a fixed state; an entry
                                // starting elsewhere narrows upperLimit and blocks the group. The
                                // decreasing side mirrors this with the upper bound and
                                // lowerLimit.
                                if (blocked == 0) {
                                    if (increasing) {
                                        if (crossing.min == path.getLowerBound()) {
                                            NodeRouteState state = (NodeRouteState) routeStates.get(crossing.edge);
                                            boolean atSource = crossing.edge.source() == endNode;
                                            blocked = (!state.getFlag(atSource) && !state.isBlocked(atSource) ? 0 : 1)
                                                    | (crossing.max == path.getUpperBound() && state.getFixed() ? 1 : 0);
                                            if (!mayBreak) {
                                                break limits;
                                            }
                                        }
                                        // Every narrowing also sets blocked, so a reserved anchor
                                        // is emitted only for a group whose limits are still those
                                        // read when it opened.
                                        upperLimit = Math.min(upperLimit,
                                                crossing.min - (useFixedSpacing ? spacing : 2.0 * minDistance));
                                        blocked = 1;
                                        if (!mayBreak) {
                                            break limits;
                                        }
                                    }
                                    if (crossing.max == path.getUpperBound()) {
                                        NodeRouteState state = (NodeRouteState) routeStates.get(crossing.edge);
                                        boolean atSource = crossing.edge.source() == endNode;
                                        blocked = (!state.getFlag(atSource) && !state.isBlocked(atSource) ? 0 : 1)
                                                | (crossing.min == path.getLowerBound() && state.getFixed() ? 1 : 0);
                                        if (mayBreak) {
                                            lowerLimit = Math.max(lowerLimit,
                                                    crossing.max + (useFixedSpacing ? spacing : 2.0 * minDistance));
                                            blocked = 1;
                                        }
                                    } else {
                                        lowerLimit = Math.max(lowerLimit,
                                                crossing.max + (useFixedSpacing ? spacing : 2.0 * minDistance));
                                        blocked = 1;
                                    }
                                }
                            }
                            crossings.next();
                            if (!mayBreak) {
                                continue;
                            }
                            compare = blocked;
                        }
                    } else {
                        compare = blocked;
                    }
                    // The last group is closed here the same way as the others.
                    if (compare == 0) {
                        path.addEstimate(groupPosition, upperLimit - lowerLimit, increasing).reserved = true;
                    }
                    // With hasAddS, extra full-length anchors follow the last entry: on grid lines
                    // from its coordinate + 1 to below getMaxCoord, or every 2 * minDistance up to
                    // end, which keeps 2 * minDistance before the first coordinate of the last
                    // right neighbour that has one, or minDistance inside the track.
                    if (hasAddS) {
                        if (useFixedSpacing) {
                            Config positions = gridPositions(crossing.coord + 1.0, path.getMaxCoord(), path.isVertical());
                            if (positions == null) {
                                return;
                            }
                            NodeIterator positionCursor = positions.cursor();
                            do {
                                if (!positionCursor.ok()) {
                                    return;
                                }
                                path.addEstimate(((Double) positionCursor.current()).doubleValue(), path.getLength(), increasing);
                                positionCursor.next();
                            } while (!mayBreak);
                        }
                        Config upperNeighbors = path.rightNeighbours;
                        double bound = path.getMaxCoord() + minDistance;
                        double lowest = bound + 1.0;
                        NodeIterator upperCursor = upperNeighbors.cursor();
                        int upperCompare;
                        while (true) {
                            if (upperCursor.ok()) {
                                double firstAnchor = ((RoutePath) upperCursor.current()).getFirstCoord2();
                                upperCompare = Double.isNaN(firstAnchor) ? 1 : 0;
                                if (mayBreak) {
                                    break;
                                }
                                if (upperCompare == 0) {
                                    lowest = Math.min(bound, firstAnchor);
                                }
                                upperCursor.next();
                                if (!mayBreak) {
                                    continue;
                                }
                            }
                            upperCompare = lowest < bound ? -1 : lowest == bound ? 0 : 1;
                            break;
                        }
                        double end;
                        if (upperCompare < 0) {
                            end = lowest - 2.0 * minDistance;
                        } else {
                            end = path.getMaxCoord() - minDistance;
                        }
                        // With the last entry at 20, getMaxCoord 60, minDistance 5 and no
                        // neighbour coordinate, end is 55 and count floor(35 / 10) = 3, giving
                        // anchors at 30, 40 and 50.
                        int count = (int) Math.floor((end - crossing.coord) / (2.0 * minDistance));
                        if (count > 0) {
                            int i = 1;
                            do {
                                if (i > count) {
                                    return;
                                }
                                path.addEstimate(crossing.coord + i * 2 * minDistance, path.getLength(), increasing);
                                i++;
                            } while (!mayBreak);
                            break;
                        }
                        return;
                    }
                    return;
                }
            }
            // A track without entries gets anchors only with hasAddS: grid lines across its whole
            // range, or evenly spaced anchors between a start and an end derived from both
            // neighbour sides.
            if (hasAddS) {
                if (useFixedSpacing) {
                    Config positions = gridPositionsOf(path);
                    if (positions == null) {
                        return;
                    }
                    NodeIterator positionCursor = positions.cursor();
                    do {
                        if (!positionCursor.ok()) {
                            return;
                        }
                        path.addEstimate(((Double) positionCursor.current()).doubleValue(), path.getLength(), increasing);
                        positionCursor.next();
                    } while (!mayBreak);
                }
                Config lowerNeighbors = path.leftNeighbours;
                double lowerBound = path.getMinCoord() - minDistance;
                double highest = lowerBound - 1.0;
                NodeIterator lowerCursor = lowerNeighbors.cursor();
                int lowerCompare;
                while (true) {
                    if (lowerCursor.ok()) {
                        double lastAnchor = ((RoutePath) lowerCursor.current()).getLastCoord();
                        lowerCompare = Double.isNaN(lastAnchor) ? 1 : 0;
                        if (mayBreak) {
                            break;
                        }
                        if (lowerCompare == 0) {
                            highest = Math.max(lowerBound, lastAnchor);
                        }
                        lowerCursor.next();
                        if (!mayBreak) {
                            continue;
                        }
                    }
                    lowerCompare = highest > lowerBound ? 1 : highest == lowerBound ? 0 : -1;
                    break;
                }
                double start;
                if (lowerCompare > 0) {
                    start = highest + 2.0 * minDistance;
                } else {
                    start = path.getMinCoord() + minDistance;
                }
                Config upperNeighbors = path.rightNeighbours;
                double upperBound = path.getMaxCoord() + minDistance;
                double lowest = upperBound + 1.0;
                NodeIterator upperCursor = upperNeighbors.cursor();
                int upperCompare;
                while (true) {
                    if (upperCursor.ok()) {
                        double firstAnchor = ((RoutePath) upperCursor.current()).getFirstCoord2();
                        upperCompare = Double.isNaN(firstAnchor) ? 1 : 0;
                        if (mayBreak) {
                            break;
                        }
                        if (upperCompare == 0) {
                            lowest = Math.min(upperBound, firstAnchor);
                        }
                        upperCursor.next();
                        if (!mayBreak) {
                            continue;
                        }
                    }
                    upperCompare = lowest < upperBound ? -1 : lowest == upperBound ? 0 : 1;
                    break;
                }
                double end;
                if (upperCompare < 0) {
                    end = lowest - 2.0 * minDistance;
                } else {
                    end = path.getMaxCoord() - minDistance;
                }
                // count anchors from start upward, 2 * minDistance apart: with range 0 to 50,
                // minDistance 5 and no neighbour coordinates, start 5 and end 45 give 4 anchors at
                // 5, 15, 25 and 35.
                int count = (int) Math.floor((end - start) / (2.0 * minDistance));
                if (count > 0) {
                    int i = 0;
                    do {
                        if (i >= count) {
                            return;
                        }
                        path.addEstimate(start + i * 2 * minDistance, path.getLength(), increasing);
                        i++;
                    } while (!mayBreak);
                }
                return;
            }
            return;
        }
    }

    // grid coordinates in [from, to), or null if there are none
    private Config gridPositions(double from, double to, boolean vertical) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        Config positions = null;
        // Vertical tracks are placed by x, so their grid comes from the origin's x; horizontal
        // ones use its y.
        double origin = vertical ? gridOrigin.x : gridOrigin.y;
        // first is rounded up and last rounded down onto the grid, with last kept strictly below
        // to: origin 0, step 10, from 12 and to 40 give first 20 and last 30, so the positions are
        // 20 and 30.
        double first = (int) Math.floor((from - origin) / gridStep) * gridStep + origin;
        if (first < from) {
            first += (double) gridStep;
        }
        double last = (int) Math.floor((to - origin) / gridStep) * gridStep + origin;
        if (last >= to) {
            last -= (double) gridStep;
        }
        Config result;
        if (first >= from && last < to) {
            positions = new Config();
            double position = first;
            do {
                if (!(position <= last)) {
                    break;
                }
                result = positions;
                if (mayBreak) {
                    return result;
                }
                result.add(Double.valueOf(position));
                position += (double) gridStep;
            } while (!mayBreak);
        }
        result = positions;
        return result;
    }

    /**
     * Grid lines across the whole range of the track.
     */
    private Config gridPositionsOf(RoutePath segment) {
        return gridPositions(segment.getMinCoord(), segment.getMaxCoord(), segment.isVertical());
    }

    /**
     * Adds a slice edge from the edge slice to each anchor of the track that sits exactly at the
     * edge end's present coordinate, and to each anchor whose level is at least span. Both nodes
     * must belong to the current slice graph, and an anchor that passes both tests still gets only
     * one edge.
     */
    private void assignAtPosition(Node sliceNode, RoutePath path, double span, boolean increasing, double coordinate) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        Config anchors = path.getEstimates(increasing);
        if (anchors == null) {
            return;
        }
        NodeIterator cursor = anchors.cursor();
        while (cursor.ok()) {
            RoutePath.Anchor anchor = (RoutePath.Anchor) cursor.current();
            linked: {
                if (anchor.coord == coordinate && sliceNode.getGraph() == sliceGraph && anchor.node.getGraph() == sliceGraph) {
                    sliceGraph.createEdge(sliceNode, anchor.node);
                    if (!mayBreak) {
                        break linked;
                    }
                }
                if (anchor.level >= span) {
                    double limit = increasing ? path.getLowerBound() + span : path.getUpperBound() - span;
                    Slot slot = (Slot) nodeSlots.get(sliceNode);
                    if (sliceNode.getGraph() == sliceGraph && anchor.node.getGraph() == sliceGraph) {
                        sliceGraph.createEdge(sliceNode, anchor.node);
                    }
                }
            }
            cursor.next();
            if (mayBreak) {
                break;
            }
        }
    }

    /**
     * Links the edge slice to every anchor of a candidate track whose level is at least span and
     * where hasOverlap finds no conflict between the anchor coordinate and limit for the slice's
     * edge; limit lies span beyond the lower bound on an increasing side, e.g. 40 + 60 = 100, or
     * span below the upper bound otherwise.
     */
    private void assignSpan(Node sliceNode, RoutePath path, double span, boolean increasing) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        Config anchors = path.getEstimates(increasing);
        if (anchors == null) {
            return;
        }
        NodeIterator cursor = anchors.cursor();
        while (cursor.ok()) {
            RoutePath.Anchor anchor = (RoutePath.Anchor) cursor.current();
            if (anchor.level >= span) {
                double limit = increasing ? path.getLowerBound() + span : path.getUpperBound() - span;
                Slot slot = (Slot) nodeSlots.get(sliceNode);
                if (!path.hasOverlap(anchor.coord, limit, (Edge) slot.getOwner())
                        && sliceNode.getGraph() == sliceGraph && anchor.node.getGraph() == sliceGraph) {
                    sliceGraph.createEdge(sliceNode, anchor.node);
                }
            }
            cursor.next();
            if (mayBreak) {
                break;
            }
        }
    }

    // the buckets are kept sorted by width
    private void addCapacity(Config buckets, double width) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        // Adds one unit of capacity at width: the first bucket at least as wide is found, an equal
        // width is counted up, a wider one gets a new bucket inserted before it, and a width
        // beyond all buckets is appended. Widths 10 and 30 plus 20 give 10, 20 and 30, the new
        // bucket with demand 0 and capacity 1.
        int done = 0;
        ListCell cell = buckets.firstCell();
        int result;
        while (true) {
            if (cell != null) {
                result = done;
                if (mayBreak) {
                    break;
                }
                if (result == 0) {
                    Bucket bucket = (Bucket) cell.getInfo();
                    double bucketWidth = bucket.width;
                    if (bucketWidth < width) {
                        cell = buckets.succCell(cell);
                        if (!mayBreak) {
                            continue;
                        }
                    }
                    if (bucketWidth == width) {
                        bucket.capacity++;
                        done = 1;
                        if (!mayBreak) {
                            continue;
                        }
                    }
                    cell = buckets.insertBefore(new Bucket(width, 0, 1), cell);
                    done = 1;
                    if (!mayBreak) {
                        continue;
                    }
                }
            }
            result = done;
            break;
        }
        if (result == 0) {
            buckets.add(new Bucket(width, 0, 1));
        }
    }

    /**
     * Adds one demand to every bucket whose width is at most width, walking from the narrowest and
     * stopping at the first wider one; with widths 10, 20 and 30 and width 20 the first two are
     * counted up.
     */
    private void incrementDemand(Config buckets, double width) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        int done = 0;
        ListCell cell = buckets.firstCell();
        while (cell != null && done == 0) {
            Bucket bucket = (Bucket) cell.getInfo();
            if (bucket.width <= width) {
                bucket.demand++;
                cell = buckets.succCell(cell);
                if (!mayBreak) {
                    continue;
                }
            }
            done = 1;
            if (mayBreak) {
                break;
            }
        }
    }

    /**
     * Takes back one demand and one capacity: every narrower bucket loses a demand, a bucket of
     * equal width loses a demand and a capacity and ends the walk, and a wider bucket ends it
     * unchanged.
     */
    private void decrementDemand(Config buckets, double width) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        int done = 0;
        ListCell cell = buckets.firstCell();
        while (cell != null && done == 0) {
            Bucket bucket = (Bucket) cell.getInfo();
            double bucketWidth = bucket.width;
            if (bucketWidth < width) {
                bucket.demand--;
                cell = buckets.succCell(cell);
                if (!mayBreak) {
                    continue;
                }
            }
            if (bucketWidth == width) {
                bucket.demand--;
                bucket.capacity--;
                done = 1;
                if (!mayBreak) {
                    continue;
                }
            }
            done = 1;
            if (mayBreak) {
                break;
            }
        }
    }

    /**
     * Records a match: buckets up to demandWidth lose a demand, the bucket of width capacityWidth
     * loses a capacity, and a bucket whose capacity reaches 0 is removed. The walk covers buckets
     * up to and including the first one wider than demandWidth, so a capacityWidth beyond that is
     * not reached.
     */
    private void updateSpan(Config buckets, double demandWidth, double capacityWidth) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        int done = 0;
        NodeIterator cursor = buckets.cursor();
        while (cursor.ok() && done == 0) {
            Bucket bucket = (Bucket) cursor.current();
            if (bucket.width <= demandWidth) {
                bucket.demand--;
            }
            if (bucket.width == capacityWidth) {
                bucket.capacity--;
            }
            if (bucket.capacity == 0) {
                buckets.removeAt(cursor);
            }
            done = bucket.width > demandWidth ? 1 : 0;
            cursor.next();
            if (mayBreak) {
                break;
            }
        }
    }

    /**
     * Tests, without changing the buckets, whether they stay consistent after one more match: one
     * demand comes off widths up to demandWidth and one capacity off capacityWidth, then the walk
     * runs from the widest bucket down, summing capacity. It fails when a bucket with capacity has
     * less demand than that sum, or any bucket less demand than its capacity. Buckets (10: demand
     * 2, capacity 1) and (20: demand 1, capacity 1) with both widths 20 fit: 20 drops to 0 and 0,
     * 10 has demand 1 against a sum of 1.
     */
    private boolean canFit(Config buckets, double demandWidth, double capacityWidth) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        boolean fits = true;
        int total = 0;
        NodeIterator cursor = buckets.cursor();
        cursor.toLast();
        boolean result;
        while (cursor.ok()) {
            result = fits;
            if (mayBreak) {
                return result;
            }
            if (!result) {
                break;
            }
            Bucket bucket = (Bucket) cursor.current();
            int demand = bucket.demand;
            int capacity = bucket.capacity;
            if (bucket.width <= demandWidth) {
                demand--;
            }
            if (bucket.width == capacityWidth) {
                capacity--;
            }
            total += capacity;
            if (capacity > 0 && demand < total) {
                fits = false;
            }
            if (demand < capacity) {
                fits = false;
            }
            cursor.prev();
            if (mayBreak) {
                break;
            }
        }
        result = fits;
        return result;
    }

    // fixes slice nodes of degree one together with their only neighbor
    private void collapseChains(NodeList pending) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        // Each pending slice is matched to its only neighbour, counted out of trackBuckets with
        // updateSpan and removed from the list; the neighbour's other slice edges go, and any
        // unfinished slice left with one edge is appended, so forced matches spread until the list
        // is empty.
        NodeCursor cursor = pending.nodes();
        outer: while (true) {
            boolean ok = cursor.ok();
            while (ok) {
                Node sliceNode = cursor.node();
                Slot slot = (Slot) nodeSlots.get(sliceNode);
                Edge sliceEdge = sliceNode.edges().edge();
                Node otherNode = sliceEdge.opposite(sliceNode);
                Slot otherSlot = (Slot) nodeSlots.get(otherNode);
                updateSpan(trackBuckets, otherSlot.getSpan(), slot.getSpan());
                keptEdges.setBool(sliceEdge, true);
                finishedNodes.setBool(sliceNode, true);
                finishedNodes.setBool(otherNode, true);
                pending.removeAt(cursor);
                EdgeCursor otherEdges = otherNode.edges();
                while (true) {
                    if (otherEdges.ok()) {
                        Edge otherEdge = otherEdges.edge();
                        ok = keptEdges.getBool(otherEdge);
                        if (mayBreak) {
                            break;
                        }
                        if (!ok) {
                            Node farNode = otherEdge.opposite(otherNode);
                            sliceGraph.removeEdge(otherEdge);
                            if (!finishedNodes.getBool(farNode) && farNode.degree() == 1) {
                                pending.add(farNode);
                            }
                        }
                        otherEdges.next();
                        if (!mayBreak) {
                            continue;
                        }
                    }
                    cursor.next();
                    if (mayBreak) {
                        return;
                    }
                    continue outer;
                }
            }
            return;
        }
    }

    /**
     * Builds a Buckets for node; a null selection puts all its edges into side buckets.
     */
    Buckets newBuckets(Node node, DataMap selection) {
        return new Buckets(node, selection);
    }

    Slot createSlot() {
        return new Slot();
    }

    SegmentRef newSegmentRef(RoutePath path, double offset) {
        return new SegmentRef(path, offset);
    }

    Tracker createTracker() {
        return new Tracker();
    }

    Bucket newBucket(double width, int demand, int capacity) {
        return new Bucket(width, demand, capacity);
    }

    /**
     * Debug output: "sightV" and every left track's segments, then "sightH" and every right
     * track's.
     */
    private void printSegments() {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        System.out.println("sightV");
        NodeIterator leftCursor = leftSegments.cursor();
        while (true) {
            if (leftCursor.ok()) {
                ((RoutePath) leftCursor.current()).printSegments();
                leftCursor.next();
                if (mayBreak) {
                    break;
                }
                if (!mayBreak) {
                    continue;
                }
            }
            System.out.println("sightH");
            break;
        }
        NodeIterator rightCursor = rightSegments.cursor();
        while (rightCursor.ok()) {
            ((RoutePath) rightCursor.current()).printSegments();
            rightCursor.next();
            if (mayBreak) {
                break;
            }
        }
    }

    /**
     * Debug output: title, node and edge counts, then each node and edge of dumped.
     */
    private void dumpGraph(Graph dumped, String title) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        System.out.print(title);
        System.out.println(dumped.numberOfNodes() + " nodes, " + dumped.numberOfEdges() + " edges");
        NodeCursor nodes = dumped.nodes();
        while (nodes.ok()) {
            System.out.println("  node:" + nodes.node());
            nodes.next();
            if (mayBreak) {
                break;
            }
        }
        EdgeCursor edges = dumped.edges();
        while (edges.ok()) {
            System.out.println("  edge:" + edges.edge());
            edges.next();
            if (mayBreak) {
                break;
            }
        }
    }

    /**
     * Like the two-argument form, but prints the keptEdges mark of each edge as well.
     */
    private void dumpGraph(Graph dumped, String title, boolean withKeepFlags) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        System.out.print(title);
        System.out.println(dumped.numberOfNodes() + " nodes, " + dumped.numberOfEdges() + " edges");
        NodeCursor nodes = dumped.nodes();
        while (nodes.ok()) {
            System.out.println("  node:" + nodes.node());
            nodes.next();
            if (mayBreak) {
                break;
            }
        }
        EdgeCursor edges = dumped.edges();
        while (edges.ok()) {
            System.out.println("  edge:" + edges.edge() + " ; keep = " + keptEdges.getBool(edges.edge()));
            edges.next();
            if (mayBreak) {
                break;
            }
        }
    }

    /**
     * Debug output of each bucket as width; demand // capacity.
     */
    private void printCapacityAndDemand(Config buckets) {
        boolean mayBreak = OrthogonalEdgeRouter.abort;
        System.out.println("____DEBUG_printCapacityAndDemand()");
        NodeIterator cursor = buckets.cursor();
        while (cursor.ok()) {
            Bucket bucket = (Bucket) cursor.current();
            System.out.println("  " + bucket.width + "; " + bucket.demand + " // " + bucket.capacity);
            cursor.next();
            if (mayBreak) {
                break;
            }
        }
    }

    /**
     * One entry of a width-sorted bucket list: capacity counts edge slices whose span equals
     * width, and demand counts anchor slices whose span is at least width, since incrementDemand
     * adds to every bucket up to the anchor's span.
     */
    static class Bucket {
        double width;
        int demand;
        int capacity;

        Bucket(double width, int demand, int capacity) {
            this.width = width;
            this.demand = demand;
            this.capacity = capacity;
        }
    }

    // checks whether the tracks of a slice chain can take another slice
    class Tracker {
        /**
         * Bucket list of its own, separate from trackBuckets; markBlocked fills its capacity and
         * canAdd adds demand, and the counts carry over between canAdd calls on the same tracker.
         */
        private Config pending = new Config();

        public Tracker() {}

        /**
         * From an edge slice, walks its Slot.next chain and adds the span of every later
         * unfinished edge slice as capacity; finished ones are passed over, but the walk goes on
         * through them. On an anchor slice it does nothing.
         */
        public void markBlocked(Node sliceNode) {
            boolean mayBreak = OrthogonalEdgeRouter.abort;
            Slot slot = (Slot) EdgeTrackRouter.this.nodeSlots.get(sliceNode);
            if (slot.isSegment) {
                return;
            }
            int done = 0;
            while (done == 0) {
                Node next = (Node) slot.getNext();
                if (next != null) {
                    slot = (Slot) EdgeTrackRouter.this.nodeSlots.get(next);
                    if (EdgeTrackRouter.this.finishedNodes.getBool(next)) {
                        continue;
                    }
                    EdgeTrackRouter.this.addCapacity(pending, slot.span);
                    if (!mayBreak) {
                        continue;
                    }
                }
                done = 1;
                if (mayBreak) {
                    break;
                }
            }
        }

        /**
         * For an anchor slice, walks the chain after it and adds each later unfinished anchor's
         * span as demand, then applies the same test as canFit; an edge slice always gives false.
         */
        public boolean canAdd(Node sliceNode) {
            boolean mayBreak = OrthogonalEdgeRouter.abort;
            Slot slot = (Slot) EdgeTrackRouter.this.nodeSlots.get(sliceNode);
            if (!slot.isSegment) {
                return false;
            }
            int done = 0;
            while (done == 0) {
                Node next = (Node) slot.getNext();
                if (next != null) {
                    slot = (Slot) EdgeTrackRouter.this.nodeSlots.get(next);
                    if (EdgeTrackRouter.this.finishedNodes.getBool(next)) {
                        continue;
                    }
                    EdgeTrackRouter.this.incrementDemand(pending, slot.span);
                    if (!mayBreak) {
                        continue;
                    }
                }
                done = 1;
                if (mayBreak) {
                    break;
                }
            }
            return fits();
        }

        /**
         * Same test as canFit on the tracker's own list, with no match subtracted: from the widest
         * bucket down, summing capacity, each bucket with capacity needs demand of at least that
         * sum, and every bucket needs demand of at least its capacity. An empty list fits.
         */
        private boolean fits() {
            boolean mayBreak = OrthogonalEdgeRouter.abort;
            boolean fits = true;
            int total = 0;
            NodeIterator cursor = pending.cursor();
            cursor.toLast();
            boolean result;
            while (cursor.ok()) {
                result = fits;
                if (mayBreak) {
                    return result;
                }
                if (!result) {
                    break;
                }
                Bucket bucket = (Bucket) cursor.current();
                total += bucket.capacity;
                if (bucket.capacity > 0 && bucket.demand < total) {
                    fits = false;
                }
                if (bucket.demand < bucket.capacity) {
                    fits = false;
                }
                cursor.prev();
                if (mayBreak) {
                    break;
                }
            }
            result = fits;
            return result;
        }
    }

    /**
     * Owner of an anchor slice: the track and the anchor's coordinate on it; resolveSlices moves
     * the matched edge end to that coordinate.
     */
    static class SegmentRef {
        public final RoutePath segment;
        public final double offset;

        SegmentRef(RoutePath segment, double offset) {
            this.segment = segment;
            this.offset = offset;
        }
    }

    /**
     * Data of one slice node. isSegment true means an anchor slice owned by a SegmentRef with the
     * anchor's level as span; false means an edge end owned by its Edge with the span worked out
     * in removeSegmentFor. next points to the following slice node of the same chain.
     */
    static class Slot {
        public boolean isSegment;
        private Object owner;
        private int count;
        private int index;
        private Object next;
        private EdgeList edges;
        private double span;

        public void setOwner(Object owner) {
            this.owner = owner;
        }

        public Object getOwner() {
            return owner;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public void decrementCount() {
            count--;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void setNext(Object next) {
            this.next = next;
        }

        public Object getNext() {
            return next;
        }

        /**
         * The list is created on first use, so edgeIterator returns null for a slot that never had
         * an edge added.
         */
        public void addEdge(Edge edge) {
            if (edges == null) {
                edges = new EdgeList();
            }
            edges.add(edge);
        }

        public EdgeCursor edgeIterator() {
            if (edges != null) {
                return edges.edges();
            }
            return null;
        }

        public void setSpan(double span) {
            this.span = span;
        }

        public double getSpan() {
            return span;
        }

        public void dumpEdges() {
            boolean mayBreak = OrthogonalEdgeRouter.abort;
            if (edges == null) {
                System.out.println("  no real edges here");
                return;
            }
            EdgeCursor cursor = edges.edges();
            while (cursor.ok()) {
                System.out.println("  dec.edge() = " + cursor.edge());
                cursor.next();
                if (mayBreak) {
                    break;
                }
            }
        }
    }

    // partitions the edges at a node into four side buckets, largest first
    class Buckets {
        /**
         * Index 0 is top, 1 bottom, 2 left and 3 right, as bucketIndexOf returns them; order holds
         * these indices largest bucket first, and cursor points into order.
         */
        private EdgeList[] buckets;
        private int[] order;
        private int cursor;
        private Node node;
        private LayoutGraph graph;

        /**
         * Creates the four lists, then fills them, with a selection through classifyEdges and
         * without one through assignAllEdges; computeOrder runs last because it reads the sizes.
         */
        public Buckets(Node node, DataMap selection) {
            boolean mayBreak = OrthogonalEdgeRouter.abort;
            buckets = new EdgeList[4];
            order = new int[4];
            cursor = 0;
            int i = 0;
            while (true) {
                if (i < 4) {
                    buckets[i] = new EdgeList();
                    i++;
                    if (mayBreak) {
                        break;
                    }
                    if (!mayBreak) {
                        continue;
                    }
                }
                this.node = node;
                graph = (LayoutGraph) this.node.getGraph();
                break;
            }
            if (selection != null) {
                classifyEdges(selection);
                if (mayBreak) {
                    assignAllEdges();
                }
            } else {
                assignAllEdges();
            }
            computeOrder();
        }

        /**
         * Sorts the node's edges that are not in fixedEdges into side buckets and notes which
         * sides have at least one selected edge; afterwards every side without one is emptied. A
         * left side with two unselected edges and a bottom side with one selected edge leave only
         * the bottom bucket filled.
         */
        private void classifyEdges(DataMap selection) {
            boolean mayBreak = OrthogonalEdgeRouter.abort;
            boolean[] marked = new boolean[4];
            EdgeCursor edges = node.edges();
            int fixed;
            while (true) {
                if (edges.ok()) {
                    Edge edge = edges.edge();
                    fixed = EdgeTrackRouter.this.fixedEdges.getBool(edge) ? 1 : 0;
                    if (mayBreak) {
                        break;
                    }
                    if (fixed == 0) {
                        int atSource = node == edge.source() ? 1 : 0;
                        Config points = graph.getEdgePoints(edge);
                        int size = points.size();
                        Point2 first;
                        Point2 second;
                        // The side comes from the first two points at the source end or the last
                        // two at the target end, so the point list needs at least two points.
                        if (atSource != 0) {
                            first = (Point2) points.elementAt(0);
                            second = (Point2) points.elementAt(1);
                            if (mayBreak) {
                                first = (Point2) points.elementAt(size - 1);
                                second = (Point2) points.elementAt(size - 2);
                            }
                        } else {
                            first = (Point2) points.elementAt(size - 1);
                            second = (Point2) points.elementAt(size - 2);
                        }
                        int side = bucketIndexOf(first, second);
                        if (side != -9) {
                            buckets[side].add(edge);
                            if (selection.getBool(edge)) {
                                marked[side] = true;
                            }
                        }
                    }
                    edges.next();
                    if (!mayBreak) {
                        continue;
                    }
                }
                fixed = 0;
                break;
            }
            int i = fixed;
            while (i < 4) {
                if (!marked[i]) {
                    buckets[i].clear();
                }
                i++;
                if (mayBreak) {
                    break;
                }
            }
        }

        /**
         * Puts every edge of the node, fixed or not, into the bucket of the side its end leaves
         * from; an end that is not axis-parallel keeps the edge out of all buckets.
         */
        private void assignAllEdges() {
            boolean mayBreak = OrthogonalEdgeRouter.abort;
            EdgeCursor edges = node.edges();
            while (edges.ok()) {
                Edge edge = edges.edge();
                int atSource = node == edge.source() ? 1 : 0;
                Config points = graph.getEdgePoints(edge);
                int size = points.size();
                Point2 first;
                Point2 second;
                if (atSource != 0) {
                    first = (Point2) points.elementAt(0);
                    second = (Point2) points.elementAt(1);
                    if (mayBreak) {
                        first = (Point2) points.elementAt(size - 1);
                        second = (Point2) points.elementAt(size - 2);
                    }
                } else {
                    first = (Point2) points.elementAt(size - 1);
                    second = (Point2) points.elementAt(size - 2);
                }
                int side = bucketIndexOf(first, second);
                if (side != -9) {
                    buckets[side].add(edge);
                }
                edges.next();
                if (mayBreak) {
                    break;
                }
            }
        }

        /**
         * Same rule as sideOf, applied to the end point and the point next to it: vertical gives 0
         * or 1 by the vertical centre, horizontal 2 or 3 by the horizontal centre, anything else
         * -9.
         */
        private int bucketIndexOf(Point2 first, Point2 second) {
            boolean mayBreak = OrthogonalEdgeRouter.abort;
            int side;
            if (Math.abs(first.x - second.x) < TOLERANCE) {
                double center = graph.getY(node) + graph.getHeight(node) / 2.0;
                side = second.y <= center ? 0 : 1;
                if (!mayBreak) {
                    return side;
                }
            }
            if (Math.abs(first.y - second.y) < TOLERANCE) {
                double center = graph.getX(node) + graph.getWidth(node) / 2.0;
                side = second.x <= center ? 2 : 3;
                if (!mayBreak) {
                    return side;
                }
            }
            side = -9;
            return side;
        }

        /**
         * Orders the four buckets by size, largest first: the first largest index goes to
         * order[0], the last smallest to order[3], and the other two follow by size. Sizes 3, 0, 5
         * and 1 for top, bottom, left and right give the order 2, 0, 3, 1. With all sizes equal
         * the largest is index 0 and the smallest index 3, so the two indices always differ.
         */
        private void computeOrder() {
            boolean mayBreak = OrthogonalEdgeRouter.abort;
            int biggest = Integer.MIN_VALUE;
            int biggestIndex = -1;
            int smallest = Integer.MAX_VALUE;
            int smallestIndex = -1;
            int i = 0;
            int size;
            while (true) {
                if (i < 4) {
                    size = buckets[i].size();
                    if (mayBreak) {
                        break;
                    }
                    if (size > biggest) {
                        biggestIndex = i;
                        biggest = buckets[i].size();
                    }
                    if (buckets[i].size() <= smallest) {
                        smallestIndex = i;
                        smallest = buckets[i].size();
                    }
                    i++;
                    if (!mayBreak) {
                        continue;
                    }
                }
                order[0] = biggestIndex;
                order[3] = smallestIndex;
                size = 2;
                break;
            }
            int[] middle = new int[size];
            middle[0] = 0;
            // middle collects the two indices that are neither largest nor smallest, the higher
            // one ending in middle[0].
            middle[1] = 0;
            int j = 0;
            int firstValue;
            int secondValue;
            while (true) {
                if (j < 4) {
                    firstValue = j;
                    secondValue = smallestIndex;
                    if (mayBreak) {
                        break;
                    }
                    if (firstValue != secondValue && j != biggestIndex) {
                        middle[1] = middle[0];
                        middle[0] = j;
                    }
                    j++;
                    if (!mayBreak) {
                        continue;
                    }
                }
                firstValue = buckets[middle[0]].size();
                secondValue = buckets[middle[1]].size();
                break;
            }
            if (firstValue > secondValue) {
                order[1] = middle[0];
                order[2] = middle[1];
                if (!mayBreak) {
                    return;
                }
            }
            order[1] = middle[1];
            order[2] = middle[0];
        }

        public void resetCursor() {
            cursor = 0;
        }

        /**
         * Moves to the next side and reports whether one is left; after the fourth bucket it
         * returns false, and currentBucket or currentSide must not be called again before
         * resetCursor, as cursor would then index past order.
         */
        public boolean advance() {
            cursor++;
            return cursor >= 0 && cursor < 4;
        }

        public EdgeList currentBucket() {
            return buckets[order[cursor]];
        }

        /**
         * An index from 0 to 3 into the sides arrays of removeSegmentFor, not a SIDE_ value.
         */
        public int currentSide() {
            return order[cursor];
        }

        /**
         * Maps a SIDE_ value to its bucket with the same index layout as bucketIndexOf; any other
         * value, the _ALT constants included, gives null.
         */
        public EdgeList bucketFor(byte side) {
            EdgeList bucket = null;
            switch (side) {
                case SIDE_TOP:
                    bucket = buckets[0];
                    break;
                case SIDE_BOTTOM:
                    bucket = buckets[1];
                    break;
                case SIDE_RIGHT:
                    bucket = buckets[3];
                    break;
                case SIDE_LEFT:
                    bucket = buckets[2];
                    break;
                default:
                    break;
            }
            return bucket;
        }

        /**
         * Reads as [n: node; sequence = (o0, o1, o2, o3); currIndex = cursor].
         */
        public String toString() {
            boolean mayBreak = OrthogonalEdgeRouter.abort;
            StringBuffer buffer = new StringBuffer();
            buffer.append("[n: ").append(node);
            buffer.append("; sequence = (");
            int i = 0;
            while (true) {
                if (i < 3) {
                    buffer.append(order[i]).append(", ");
                    i++;
                    if (mayBreak) {
                        break;
                    }
                    if (!mayBreak) {
                        continue;
                    }
                }
                buffer.append(order[3]).append(")");
                buffer.append("; currIndex = ").append(cursor).append("]");
                break;
            }
            return buffer.toString();
        }
    }
}
