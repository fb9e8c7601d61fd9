package layout.orthogonal;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.geometry.Point2;
import app.layout.LayoutGraph;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeMap;

/**
 * Cuts the free space around the nodes into tracks. A vertical track is a strip between two node
 * borders in x that runs in y from one obstacle to the next; a horizontal track is the same with
 * the axes swapped. Each track is a RoutePath whose min and max coord are its extent across and
 * whose lower and upper bound are its extent along. The segments of the given edges are
 * obstacles as well.
 */
class SegmentDataBuilder {
    /**
     * How far the outer tracks reach beyond the drawing when no spacing is set.
     */
    private static final double DEFAULT_MARGIN = 20.0;
    private static final byte SIDE_RIGHT = 4;
    private static final byte SIDE_BOTTOM = 2;

    private final LayoutGraph graph;
    private final EdgeList obstacleEdges;
    private double spacing;
    private double minDistance;
    private boolean strict;
    private byte startSide = 8;

    private Config leftSegments;
    private Config rightSegments;
    private LabelDataMap segmentData;
    private NodeMap nodeSegments;
    private LabelDataMap parallelSets;

    public SegmentDataBuilder(LayoutGraph graph, EdgeList obstacleEdges) {
        this.graph = graph;
        this.obstacleEdges = obstacleEdges;
    }

    /**
     * The distance the outer tracks reach beyond the drawing.
     */
    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /**
     * Tracks narrower than this leave no room for an edge and are left out.
     */
    public void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    /**
     * When set, neighbouring strips join into one track only if they end at the same nodes;
     * otherwise equal limits suffice.
     */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /**
     * The side the track lists start at: 8 (left) or 1 (top) lists them by ascending coordinate,
     * 4 (right) or 2 (bottom) by descending coordinate.
     */
    public void setStartSide(byte startSide) {
        this.startSide = startSide;
    }

    public void build() {
        // obstacle: {x1, y1, x2, y2} plus its node (or null) in owners
        List boxes = new ArrayList();
        List owners = new ArrayList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            boxes.add(new double[] {graph.getX(node), graph.getY(node), graph.getX(node) + graph.getWidth(node),
                    graph.getY(node) + graph.getHeight(node)});
            owners.add(node);
        }
        for (EdgeCursor ec = obstacleEdges.edges(); ec.ok(); ec.next()) {
            Config points = graph.getEdgePoints(ec.edge());
            Point2 previous = null;
            for (NodeIterator it = points.cursor(); it.ok(); it.next()) {
                Point2 p = (Point2) it.current();
                if (previous != null) {
                    boxes.add(new double[] {Math.min(p.x, previous.x), Math.min(p.y, previous.y), Math.max(p.x, previous.x),
                            Math.max(p.y, previous.y)});
                    owners.add(null);
                }
                previous = p;
            }
        }
        Rectangle bounds = graph.getBounds();
        double margin = spacing > 0 ? spacing : DEFAULT_MARGIN;
        double[] outer = {bounds.x - margin, bounds.y - margin, bounds.x + bounds.width + margin,
                bounds.y + bounds.height + margin};
        leftSegments = new Config();
        rightSegments = new Config();
        segmentData = new LabelDataMap();
        nodeSegments = graph.createNodeMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            nodeSegments.set(nc.node(), new NodeTracks());
        }
        sweep(true, boxes, owners, outer, leftSegments);
        sweep(false, boxes, owners, outer, rightSegments);
        if (startSide == SIDE_RIGHT || startSide == SIDE_BOTTOM) {
            leftSegments.reverse();
            rightSegments.reverse();
        }
        // Each vertical track is tested against the horizontal tracks its box meets.
        parallelSets = new LabelDataMap();
        for (NodeIterator it = leftSegments.cursor(); it.ok(); it.next()) {
            RoutePath vertical = (RoutePath) it.current();
            Config candidates = new Config();
            for (NodeIterator hit = rightSegments.cursor(); hit.ok(); hit.next()) {
                RoutePath horizontal = (RoutePath) hit.current();
                if (horizontal.getMinCoord() < vertical.getUpperBound() && horizontal.getMaxCoord() > vertical.getLowerBound()
                        && horizontal.getLowerBound() < vertical.getMaxCoord() && horizontal.getUpperBound() > vertical.getMinCoord()) {
                    candidates.add(horizontal);
                }
            }
            parallelSets.storeValue(vertical, candidates);
        }
    }

    /**
     * Cuts the outer box into strips at the obstacle borders across the track direction and
     * makes a track of each free interval of a strip. Strips next to each other with the same
     * interval are joined.
     */
    private void sweep(boolean vertical, List boxes, List owners, double[] outer, Config result) {
        // across axis index a, along axis index b within {x1, y1, x2, y2}
        final int a = vertical ? 0 : 1;
        final int b = vertical ? 1 : 0;
        List cuts = new ArrayList();
        cuts.add(Double.valueOf(outer[a]));
        cuts.add(Double.valueOf(outer[a + 2]));
        for (int i = 0; i < boxes.size(); i++) {
            double[] box = (double[]) boxes.get(i);
            cuts.add(Double.valueOf(box[a]));
            cuts.add(Double.valueOf(box[a + 2]));
        }
        Collections.sort(cuts);
        List open = new ArrayList();
        for (int s = 0; s + 1 < cuts.size(); s++) {
            double from = ((Double) cuts.get(s)).doubleValue();
            double to = ((Double) cuts.get(s + 1)).doubleValue();
            if (to <= from) {
                continue;
            }
            // obstacles that cover the inside of this strip, by their lower end along
            List inside = new ArrayList();
            for (int i = 0; i < boxes.size(); i++) {
                double[] box = (double[]) boxes.get(i);
                if (box[a] < to && box[a + 2] > from) {
                    inside.add(Integer.valueOf(i));
                }
            }
            final List all = boxes;
            Collections.sort(inside, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return Double.compare(((double[]) all.get(((Integer) o1).intValue()))[b],
                            ((double[]) all.get(((Integer) o2).intValue()))[b]);
                }
            });
            List current = new ArrayList();
            double reached = outer[b];
            Node lowerNode = null;
            for (int k = 0; k <= inside.size(); k++) {
                double start = k < inside.size() ? ((double[]) boxes.get(((Integer) inside.get(k)).intValue()))[b] : outer[b + 2];
                double end = k < inside.size() ? ((double[]) boxes.get(((Integer) inside.get(k)).intValue()))[b + 2] : outer[b + 2];
                Node upperNode = k < inside.size() ? (Node) owners.get(((Integer) inside.get(k)).intValue()) : null;
                if (start > reached) {
                    current.add(extend(open, vertical, from, to, reached, start, lowerNode, upperNode));
                }
                if (end >= reached) {
                    reached = end;
                    lowerNode = upperNode;
                }
            }
            // tracks of the previous strip that did not go on are finished; neighbours across
            for (int i = 0; i < open.size(); i++) {
                RoutePath done = (RoutePath) open.get(i);
                if (!current.contains(done)) {
                    addTrack(done, vertical, result);
                }
                for (int j = 0; j < current.size(); j++) {
                    RoutePath next = (RoutePath) current.get(j);
                    if (next != done && done.getMaxCoord() == from && next.getMinCoord() == from
                            && next.getLowerBound() < done.getUpperBound()
                            && next.getUpperBound() > done.getLowerBound()) {
                        done.addNeighbour(false, next);
                        next.addNeighbour(true, done);
                    }
                }
            }
            open = current;
        }
        for (int i = 0; i < open.size(); i++) {
            addTrack((RoutePath) open.get(i), vertical, result);
        }
    }

    /**
     * Widens the open track with the same limits (and, when strict, the same end nodes) up to
     * the strip's far side, or starts a new track.
     */
    private RoutePath extend(List open, boolean vertical, double from, double to, double lower, double upper,
                             Node lowerNode, Node upperNode) {
        for (int i = 0; i < open.size(); i++) {
            RoutePath track = (RoutePath) open.get(i);
            NodeTracks ends = (NodeTracks) segmentData.get(track);
            Config lowerEnds = vertical ? ends.top : ends.left;
            Config upperEnds = vertical ? ends.bottom : ends.right;
            if (track.getMaxCoord() == from && track.getLowerBound() == lower && track.getUpperBound() == upper
                    && (!strict || (lowerEnds.isEmpty() ? null : lowerEnds.first()) == lowerNode
                    && (upperEnds.isEmpty() ? null : upperEnds.first()) == upperNode)) {
                track.setMaxCoord(to);
                track.end = vertical ? new Point2(to, upper) : new Point2(upper, to);
                return track;
            }
        }
        RoutePath track = vertical ? new RoutePath(from, lower, to, upper, true) : new RoutePath(lower, from, upper, to, false);
        track.setMinCoord(from);
        track.setMaxCoord(to);
        track.setLowerBound(lower);
        track.setUpperBound(upper);
        NodeTracks ends = new NodeTracks();
        if (lowerNode != null) {
            (vertical ? ends.top : ends.left).add(lowerNode);
        }
        if (upperNode != null) {
            (vertical ? ends.bottom : ends.right).add(upperNode);
        }
        segmentData.storeValue(track, ends);
        return track;
    }

    /**
     * Lists a finished track and enters it at the sides of its end nodes; tracks narrower than
     * minDistance are dropped.
     */
    private void addTrack(RoutePath track, boolean vertical, Config result) {
        if (track.getMaxCoord() - track.getMinCoord() < minDistance) {
            return;
        }
        result.add(track);
        NodeTracks ends = (NodeTracks) segmentData.get(track);
        if (vertical) {
            if (!ends.top.isEmpty()) {
                ((NodeTracks) nodeSegments.get(ends.top.first())).bottom.add(track);
            }
            if (!ends.bottom.isEmpty()) {
                ((NodeTracks) nodeSegments.get(ends.bottom.first())).top.add(track);
            }
        } else {
            if (!ends.left.isEmpty()) {
                ((NodeTracks) nodeSegments.get(ends.left.first())).right.add(track);
            }
            if (!ends.right.isEmpty()) {
                ((NodeTracks) nodeSegments.get(ends.right.first())).left.add(track);
            }
        }
    }

    /**
     * The vertical tracks ("left" segments), in sweep order.
     */
    public Config leftSegments() {
        return leftSegments;
    }

    /**
     * The horizontal tracks ("right" segments), in sweep order.
     */
    public Config rightSegments() {
        return rightSegments;
    }

    /**
     * For each track, its NodeTracks with the nodes at its ends.
     */
    public DataMap segmentData() {
        return segmentData;
    }

    /**
     * For each node, its NodeTracks with the tracks at its four sides.
     */
    public DataMap nodeSegments() {
        return nodeSegments;
    }

    /**
     * For each vertical track, the horizontal tracks whose boxes meet it.
     */
    public DataMap parallelSets() {
        return parallelSets;
    }
}
