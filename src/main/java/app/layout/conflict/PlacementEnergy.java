/*
 * Scores label candidates by combining weighted per-candidate terms. The constructor numbers every
 * candidate of every route entry, sizes the cost arrays to that count and precomputes two
 * geometric terms. The three accumulated arrays start at zero and grow only through the accumulate
 * methods, so the surrounding code must call those before place to reflect node and segment
 * distances. place sums the terms with their weights and divides by the weight total. If a
 * fallback LabelPlacer2 is set and smoothing is positive, place blends the result with that
 * fallback's value.
 */
package app.layout.conflict;

import java.util.HashMap;
import java.util.Map;

import app.geometry.Label;
import app.geometry.Point2;
import app.geometry.PointIterator;
import app.geometry.PointPath;
import app.geometry.Rectangle2;
import app.geometry.Segment;
import app.geometry.SegmentIterator;
import y.graph.Config;
import y.graph.Edge;
import y.graph.NodeIterator;
import y.graph.Node;
import app.layout.EdgeLabelLayout;
import app.layout.LabelFlags;
import app.layout.LabelPlacer2;
import app.layout.LayoutGraph;
import app.layout.Describable;
import app.layout.PortLayoutSpec;

/**
 * Rates label candidates by a weighted sum of several normalized criteria.
 * The result can be blended with the value of a fallback model.
 */
class PlacementEnergy implements LabelPlacer2 {
    /**
     * Maps each candidate to its slot in the cost arrays. A candidate not indexed in the
     * constructor makes place and the accumulate methods throw a NullPointerException when the
     * null Integer is unboxed.
     */
    private Map indexOf = new HashMap();
    /**
     * Maps each candidate to the route entry whose path holds it, for the candidate-count term.
     */
    private Map labelOwner = new HashMap();

    /**
     * Sums of label-to-rectangle distances added by accumulateLength.
     */
    private double[] leftFraction;
    /**
     * Sums of distance differences (second rectangle minus first) added by accumulateCase; these
     * can be negative.
     */
    private double[] rightFraction;
    /**
     * Sums of label-to-segment distances added by accumulateCrossing.
     */
    private double[] crossingCost;
    /**
     * pathDeviation result for each candidate.
     */
    private double[] nodeOverlap;
    /**
     * positionPenalty result for each candidate.
     */
    private double[] distanceCost;

    /**
     * Largest box area among the first candidates of all entries; each candidate's area is divided
     * by it.
     */
    private double normalizer;
    private LabelPlacer2 fallbackModel;

    private double sizeWeight = 1;
    private double crossingWeight = 2;
    private double distanceWeight = 1.5;
    private double overlapWeight = 3;
    private double sideWeight = 3;
    private double lengthWeight = 1;
    private double bendWeight = 1;
    private double pathWeight = 1;
    private double smoothing = 0.1d;

    public double getSmoothing() {
        return smoothing;
    }

    /**
     * Defines how strongly the fallback model is blended in. Values are clamped to [0, 1].
     */
    public void setSmoothing(final double smoothing) {
        if (smoothing < 0) {
            this.smoothing = 0;
            if (!LayoutSettings.trace) return;
        }
        if (smoothing > 1) {
            this.smoothing = 1;
            if (!LayoutSettings.trace) return;
        }
        this.smoothing = smoothing;
    }

    /**
     * Creates an energy-model for label placements.
     */
    public PlacementEnergy(RouteBase[] labels, LayoutGraph network) {
        // Order matters: indexLabels yields the array length, and updateCosts writes into the
        // arrays, so it must run after they exist.
        normalizer = maxNodeSize(labels);
        int maxIndex = indexLabels(labels);

        leftFraction = new double[maxIndex];
        rightFraction = new double[maxIndex];
        crossingCost = new double[maxIndex];
        nodeOverlap = new double[maxIndex];
        distanceCost = new double[maxIndex];

        updateCosts(labels, network);
    }


    public double getOverlapWeight() {
        return overlapWeight;
    }

    /**
     * Defines the importance of the accumulated distances to node rectangles.
     * Higher values mean more emphasis on this property.
     * Values equal to 0 deactivate it.
     */
    public void setOverlapWeight(double overlapWeight) {
        this.overlapWeight = overlapWeight;
    }

    public double getSizeWeight() {
        return sizeWeight;
    }

    /**
     * Defines the importance of the deviation of a label from its preferred distance to the edge.
     * Higher values mean more emphasis on this property.
     * Values equal to 0 deactivate it.
     */
    public void setSizeWeight(double sizeWeight) {
        this.sizeWeight = sizeWeight;
    }

    public double getDistanceWeight() {
        return distanceWeight;
    }

    /**
     * Defines the importance of the accumulated distances to edge segments.
     * Higher values mean more emphasis on this property.
     * Values equal to 0 deactivate it.
     */
    public void setDistanceWeight(double distanceWeight) {
        this.distanceWeight = distanceWeight;
    }

    public double getLengthWeight() {
        return lengthWeight;
    }

    /**
     * Defines the importance of the label area relative to the largest label.
     * Higher values mean more emphasis on this property.
     * Values equal to 0 deactivate it.
     */
    public void setLengthWeight(double lengthWeight) {
        this.lengthWeight = lengthWeight;
    }

    public double getCrossingWeight() {
        return crossingWeight;
    }

    /**
     * Defines the importance of the number of candidates of a label.
     * Values equal to 0 deactivate it.
     */
    public void setCrossingWeight(double crossingWeight) {
        this.crossingWeight = crossingWeight;
    }

    public double getBendWeight() {
        return bendWeight;
    }

    /**
     * Defines the importance of the preferred position (source, center, target) on the edge.
     * Higher values mean more emphasis on this property.
     * Values equal to 0 deactivate it.
     */
    public void setBendWeight(double bendWeight) {
        this.bendWeight = bendWeight;
    }

    public double getPathWeight() {
        return pathWeight;
    }

    /**
     * Defines the importance of the ratio of the candidate itself.
     * Values equal to 0 deactivate it.
     */
    public void setPathWeight(double pathWeight) {
        this.pathWeight = pathWeight;
    }


    public double getSideWeight() {
        return sideWeight;
    }

    /**
     * Weights the term built from the sums of accumulateCase; 0 deactivates it like the other
     * weights.
     */
    public void setSideWeight(double sideWeight) {
        this.sideWeight = sideWeight;
    }


    /**
     * Example with the default weights, whose sum is 13.5: a leftFraction of 0.3 adds (1 - 0.3) *
     * 3 = 2.1; an entry with 4 candidates adds 0.25 * 2; a 20 by 10 box against a normalizer of
     * 400 adds 0.5 * 1. The total is then divided by 13.5.
     */
    public double place(EdgeLabelLayout lsp) {
        double energy = 0;
        double sum = (overlapWeight + distanceWeight + bendWeight + crossingWeight + lengthWeight +
                sizeWeight + pathWeight + sideWeight);

        // With every weight at zero the score is 0, which avoids dividing by zero.
        if (sum == 0d)
            return 0d;

        energy += lsp.getRatio() * pathWeight;

        int index = ((Integer) indexOf.get(lsp)).intValue();

        energy += distanceCost[index] * bendWeight;
        energy += nodeOverlap[index] * sizeWeight;

        // The three accumulated terms are inverted: a sum above 1 contributes nothing, and a sum
        // of 0 contributes the full weight.
        energy += (crossingCost[index] > 1 ? 0.0d : (1.0d - crossingCost[index])) * distanceWeight;
        energy += (leftFraction[index] > 1 ? 0.0d : (1.0d - leftFraction[index])) * overlapWeight;
        energy += (rightFraction[index] > 1 ? 0.0d : (1.0d - rightFraction[index])) * sideWeight;
        // The path size is at least 1 here, because the candidate was indexed from that same path.
        energy += 1d / ((RouteBase) labelOwner.get(lsp)).getPath().size() * crossingWeight;
        energy += (lsp.getBox().getWidth() * lsp.getBox().getHeight()) / normalizer * lengthWeight;

        energy /= sum;

        // With smoothing 0.1, the result is 0.1 times the fallback score plus 0.9 times this
        // score.
        if (fallbackModel != null && smoothing > 0)
            energy = fallbackModel.place(lsp) * smoothing + energy * (1 - smoothing);

        return energy;
    }

    /**
     * Builds a semicolon-separated list of the raw term values, followed by the fallback score in
     * parentheses when blending and the combined energy after the arrow.
     */
    String describe(EdgeLabelLayout lsp) {
        double sum = (overlapWeight + distanceWeight + bendWeight + crossingWeight + lengthWeight
                + sizeWeight + sideWeight);
        if (sum == 0d)
            return "-";
        StringBuffer buf = new StringBuffer();
        double energy = 0;
        int index = ((Integer) indexOf.get(lsp)).intValue();
        energy += distanceCost[index] * bendWeight;
        buf.append(distanceCost[index] + "; ");

        energy += nodeOverlap[index] * sizeWeight;
        buf.append(nodeOverlap[index] + "; ");

        energy += (crossingCost[index] > 1 ? 0.0d : (1.0d - crossingCost[index])) * distanceWeight;
        buf.append((crossingCost[index] > 1 ? 0.0d : (1.0d - crossingCost[index])) + "; ");

        energy += (leftFraction[index] > 1 ? 0.0d : (1.0d - leftFraction[index])) * overlapWeight;
        buf.append((leftFraction[index] > 1 ? 0.0d : (1.0d - leftFraction[index])) + "; ");

        energy += (rightFraction[index] > 1 ? 0.0d : (1.0d - rightFraction[index])) * sideWeight;
        buf.append((rightFraction[index] > 1 ? 0.0d : (1.0d - rightFraction[index])) + "; ");

        energy += 1d / ((RouteBase) labelOwner.get(lsp)).getPath().size() * crossingWeight;
        buf.append((1d / ((RouteBase) labelOwner.get(lsp)).getPath().size()) + "; ");

        energy += (lsp.getBox().getWidth() * lsp.getBox().getHeight()) / normalizer * lengthWeight;
        buf.append(((lsp.getBox().getWidth() * lsp.getBox().getHeight()) / normalizer) + "; ");

        energy /= sum;

        if (fallbackModel != null && smoothing > 0) {
            energy = fallbackModel.place(lsp) * smoothing + energy * (1 - smoothing);
            buf.append(" (" + fallbackModel.place(lsp) + "); ");
        }

        buf.append(" -> " + energy);
        return buf.toString();
    }

    /**
     * Lower bound of the scaling factor in positionPenalty.
     */
    private static final double maxSmoothing = 100.0d;
    /**
     * Deviation at and above which pathDeviation returns 0.
     */
    static final double energyThreshold = 100d;
    /**
     * Extra slack added to the preferred edge distance in positionPenalty.
     */
    static final double baseDistance = 15;

    /**
     * For candidates whose model is a PortLayoutSpec, finds the smallest distance from any corner
     * of the box to any segment of the owner edge's path. It then rates how close that distance is
     * to the preferred distance. Other models score 0.
     */
    private double pathDeviation(LayoutGraph network, EdgeLabelLayout lsp) {
        boolean returnFinal = LayoutSettings.trace;
        Describable mdl = lsp.getModel();

        if (mdl instanceof PortLayoutSpec) {
            Point2[] points = Label.cornerPoints(lsp.getBox());
            double distance = Double.MAX_VALUE;
            PointPath pp = network.getEdgePath(edgeOf(mdl, network));
            PointIterator it = pp.pointIterator();
            Point2 point = it.currentPoint();
            it.next();

            double currentDistance;
            path:
            while (true) {
                // Each outer pass handles one segment, from the previous point to the iterator's
                // current point. Once the iterator is no longer valid the inner loop is skipped
                // and the score is returned.
                int cmp = it.valid() ? 1 : 0;
                segments:
                while (cmp != 0) {
                    Segment s = new Segment(point, it.currentPoint());
                    int i = 0;
                    while (i < points.length) {
                        currentDistance = Distance.segmentPointDistance(s, points[i]);
                        cmp = (currentDistance < distance) ? -1 : ((currentDistance == distance) ? 0 : 1);
                        if (returnFinal) continue segments;
                        if (cmp < 0)
                            distance = currentDistance;
                        i++;
                        if (returnFinal) break;
                    }
                    point = it.currentPoint();
                    it.next();
                    if (!returnFinal) continue path;
                    break;
                }
                // deviation of the nearest corner from the preferred distance to the edge
                double weight = Math.abs(distance - Math.max(0, ((PortLayoutSpec) mdl).getPortLookup().getDistance()));
                // Example: nearest corner 25 from the edge with a preferred distance of 5 gives a
                // deviation of 20 and a score of 0.8. If no segment is visited, distance stays
                // Double.MAX_VALUE and the score is 0.
                return weight > energyThreshold ? 0 : (1 - (weight / energyThreshold));
            }
        }
        return 0.0d;
    }

    /**
     * Sums the lengths of all segments of the edge's path.
     */
    private double edgeLength(LayoutGraph network, Edge e) {
        boolean returnFinal = LayoutSettings.trace;
        double length = 0;
        PointPath pp = network.getEdgePath(e);
        SegmentIterator it = pp.segments();
        while (it.hasNext()) {
            Segment s = it.segment();
            length += s.getLength();
            if (returnFinal) break;
            it.advance();
        }
        return length;
    }


    private static Edge edgeOf(Describable model, LayoutGraph network) {
        return network.getOwnerEdge((PortLayoutSpec) model);
    }

    /**
     * Scores how far the box is from the end or ends its PortLayoutSpec prefers;
     * non-PortLayoutSpec models score 0.
     */
    private double positionPenalty(LayoutGraph network, EdgeLabelLayout lsp) {
        Describable mdl = lsp.getModel();
        if (mdl instanceof PortLayoutSpec) {
            LabelFlags pc = ((PortLayoutSpec) mdl).getPortLookup();
            // All three sides set, or none, give the fixed value 1.
            if ((pc.isSourceSide() && pc.isCenter() && pc.isTargetSide()) ||
                    (!pc.isSourceSide() && !pc.isCenter() && !pc.isTargetSide()))
                return 1.0d;

            double eval = 1.0d;

            Edge edge = edgeOf(mdl, network);

            double length = edgeLength(network, edge);
            // delta is the closeness that counts as a full hit, and factor is the range over which
            // distance scales eval. Example: preferred distance 5 and edge length 300 give delta
            // 20 and factor max(100, 60) = 100.
            double delta = baseDistance + Math.max(0, ((PortLayoutSpec) mdl).getPortLookup().getDistance());

            double factor = Math.max(maxSmoothing, length * 0.2);

            Label b = lsp.getBox();

            if (pc.isSourceSide()) {
                double distance = Distance.rectLineDistance(network.getRectangle(edge.getSource()), b);
                // With those numbers, a box 10 from the source node scores 1, a box 50 away gives
                // eval 0.5 and scores 0.5, and a box 150 away leaves eval at 1 and scores 0.
                if (distance <= delta) return 1.0d;
                if (distance < factor)
                    eval *= distance / factor;
            }

            if (pc.isTargetSide()) {
                double distance = Distance.rectLineDistance(network.getRectangle(edge.getTarget()), b);
                if (distance <= delta) return 1.0d;
                if (distance < factor)
                    eval *= distance / factor;
            }

            if (pc.isCenter()) {
                PointPath pp = network.getEdgePath(edge);
                // The reference is the middle of the middle segment; for a size of 4 the index is
                // floor(1.5) = 1.
                Segment s = pp.segmentAt((int) Math.floor((pp.size() - 1) * 0.5));

                double distance = Distance.linePointDistance(b, new Point2(s.midX(), s.midY()));
                eval *= distance / factor;
            }

            return 1.0d - eval;

        }

        return 0.0d;
    }


    /**
     * Fills the two precomputed terms for every candidate; it relies on indexOf being complete.
     */
    private void updateCosts(RouteBase[] labels, LayoutGraph graph) {
        boolean returnFinal = LayoutSettings.trace;
        NodeIterator cursor;
        for (int i = 0; i < labels.length; i++) {
            cursor = labels[i].getPath().cursor();
            while (cursor.hasNext()) {
                EdgeLabelLayout lsp = (EdgeLabelLayout) cursor.current();
                int index = ((Integer) indexOf.get(lsp)).intValue();

                nodeOverlap[index] = pathDeviation(graph, lsp);

                distanceCost[index] = positionPenalty(graph, lsp);

                cursor.advance();
                if (returnFinal) break;
            }
            if (returnFinal) break;
        }

    }

    /**
     * Numbers candidates consecutively in entry order and path order, and records each candidate's
     * owning entry. It returns the count, which sizes the arrays.
     */
    private int indexLabels(RouteBase[] labels) {
        boolean returnFinal = LayoutSettings.trace;
        int index = 0;
        NodeIterator cursor;
        for (int i = 0; i < labels.length; i++) {
            RouteBase c = labels[i];
            cursor = c.getPath().cursor();
            while (cursor.hasNext()) {
                EdgeLabelLayout lsp = (EdgeLabelLayout) cursor.current();
                indexOf.put(lsp, new Integer(index++));
                labelOwner.put(lsp, c);
                cursor.advance();
                if (returnFinal) break;
            }
            if (returnFinal) break;
        }

        return index;
    }

    /**
     * Adds the box's distance to the given rectangle to this candidate's running sum.
     */
    void accumulateLength(EdgeLabelLayout lsp, final Node n, final Rectangle2 bb) {
        int index = ((Integer) indexOf.get(lsp)).intValue();
        Label s = lsp.getBox();
        double hr = LabelDistance.distanceToRect(s, bb);
        leftFraction[index] += hr;
    }

    void accumulateCase(EdgeLabelLayout lsp, final Node n, final Rectangle2 a,
                        final Rectangle2 b) {
        int index = ((Integer) indexOf.get(lsp)).intValue();
        Label s = lsp.getBox();

        //compute the distances from the label to the rects
        double d1 = LabelDistance.distanceToRect(s, a);
        double d2 = LabelDistance.distanceToRect(s, b);
        // Example: a box 5 from rectangle a and 12 from rectangle b adds 7; closer to b than to a
        // makes the addition negative.
        rightFraction[index] += d2 - d1;
    }


    void accumulateCrossing(EdgeLabelLayout lsp, Edge e, Segment s) {
        int index = ((Integer) indexOf.get(lsp)).intValue();
        double d = LabelDistance.distanceToSegment(lsp.getBox(), s);
        // The instanceof test also rejects a null model, so only PortLayoutSpec labels can get the
        // halving below.
        if (lsp.getModel() != null && lsp.getModel() instanceof PortLayoutSpec) {
            PortLayoutSpec spec = (PortLayoutSpec) lsp.getModel();
            // segments of the label's own edge count half
            if (e.getGraph() != null && e.getGraph() instanceof LayoutGraph && e.equals(((LayoutGraph) e.getGraph()).getOwnerEdge(spec)))
                d /= 2;
        }
        crossingCost[index] += d;
    }


    /**
     * Returns 0 when every entry's path is empty; only the first candidate of each path is
     * measured.
     */
    private double maxNodeSize(RouteBase[] labels) {

        boolean returnFinal = LayoutSettings.trace;
        double h = 0;
        Config cfg;
        for (int i = 0; i < labels.length; i++) {
            cfg = labels[i].getPath();
            if (!cfg.isEmpty()) {
                EdgeLabelLayout lsp = (EdgeLabelLayout) cfg.first();
                double nh = lsp.getBox().getWidth() * lsp.getBox().getHeight();
                if (nh > h) h = nh;
            }
            if (returnFinal) break;
        }
        return h;

    }


    /**
     * A null model, or a smoothing of 0, disables blending in place.
     */
    public void setFallbackModel(LabelPlacer2 model) {
        this.fallbackModel = model;
    }
}
