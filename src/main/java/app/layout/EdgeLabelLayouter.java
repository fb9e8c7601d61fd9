/*
 * Places edge labels after the child stage has laid out the graph. placeLabels walks every edge of
 * a LayoutMapper twice. The first pass turns each non-fixed LabelBox into a port candidate owned
 * by a LabelCandidate. The labeling strategy then chooses among all candidates, scored by
 * LabelCost. The second pass rebuilds each non-fixed label's geometry from its port and stores it
 * with setPlacement. The graph must carry LabelBox arrays under LayoutKeys.edgeLabelLayoutKey,
 * keyed by original edge and index-aligned with the mapper's edge ports, and the static
 * LayoutGraph.stopFlag ends both passes early.
 */
package app.layout;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.ListCell;
import y.graph.Config;
import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.layout.conflict.AbstractLabelingAlgorithm;
import app.layout.conflict.PriorityLabelSequencer;

public class EdgeLabelLayouter extends AbstractLayoutStage {

    /**
     * Default strategy; the constructor enables fallback placement and labels above nodes on it,
     * while a strategy given to setLabelStrategy keeps whatever settings it already has.
     */
    private AbstractLabelingAlgorithm labelStrategy = new PriorityLabelSequencer();

    public EdgeLabelLayouter() {
        this.labelStrategy.setFallbackPlacement(true);
        this.labelStrategy.setLabelsAboveNodes(true);
    }

    public void setLabelStrategy(AbstractLabelingAlgorithm labelStrategy) {
        this.labelStrategy = labelStrategy;
    }

    public AbstractLabelingAlgorithm getLabelStrategy() {
        return this.labelStrategy;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {

        // The child layout runs first so that labels are computed against the final node bounds
        // and edge paths; with no child the current geometry is used.
        final LayouterKeys keys = getChild();

        if (keys != null) {
            keys.doLayout(graph);
        }

        placeLabels(graph);
    }

    private void placeLabels(LayoutGraph graph) {

        LayoutMapper mapper = new LayoutMapper(graph);
        Config candidates = new Config();

        // An absent map throws IllegalStateException before any edge is touched.
        DataMap labelDataMap = graph.getDataMap(LayoutKeys.edgeLabelLayoutKey);
        if (labelDataMap == null) {
            throw new IllegalStateException("No LabelLayoutData registered with graph!");
        }

        for (EdgeCursor edges = mapper.edges(); edges.valid(); edges.next()) {

            Edge e = edges.edge();

            Edge originalEdge = (Edge) mapper.getEdgeId(e);

            PortLayoutSpec[] ports = mapper.getEdgePorts(e);
            
            // Boxes are looked up by the original edge, and labelBoxes[i] is paired with ports[i],
            // so the array must hold at least as many entries as the edge has ports.
            LabelBox[] labelBoxes = (LabelBox[]) labelDataMap.get(originalEdge);

            LayoutPath path = mapper.getLabelLayout(e);

            MutableBounds sourceBounds = mapper.getNodeBounds(e.source());

            MutableBounds targetBounds = mapper.getNodeBounds(e.target());

            for (int i = 0; i < ports.length; i++) {

                LabelBox lBox = labelBoxes[i];
                
                // Fixed boxes produce no candidate and are skipped again in the second pass, so
                // this stage never changes their placement.
                if (!lBox.getFlags().isFixed()) {
                    PortData port = (PortData) ports[i];
                    port.setOwner(new LabelCandidate(lBox, e));
                    Object model = port.createPortCalculator().getLabelModel();
                    Label label = port.createPortCalculator().createLabelLayout(lBox.getLabel().getSize(), path, sourceBounds, targetBounds, model);
                    // The model object is kept as the port's user data; the second pass reads it
                    // back to rebuild the label.
                    port.setUserData(model);
                    port.setGraph(label);
                    port.setOrientation(lBox.getFlags());
                    candidates.add(port);
                }
                if (LayoutGraph.stopFlag)
                    break;
            }

            if (LayoutGraph.stopFlag)
                break;
        }

        boolean noCandidates = candidates.isEmpty();

        // With no candidate the strategy is not run and every LabelBox keeps its placement.
        if (noCandidates) {
            return;
        }

        this.labelStrategy.setPlacer(new LabelCost());
        this.labelStrategy.applyToFiltered(mapper, new Config(), candidates);

        for (EdgeCursor ec = mapper.edges(); ec.valid(); ec.next()) {
            Edge edge = ec.edge();

            Edge originalEdge = (Edge) mapper.getEdgeId(edge);

            PortLayoutSpec[] labels = mapper.getEdgePorts(edge);
            LabelBox[] labelBoxes = (LabelBox[]) labelDataMap.get(originalEdge);

            for (int i = 0; i < labels.length; i++) {
                LabelBox lBox = labelBoxes[i];
                if (lBox.getFlags().isFixed()) {
                    continue;
                }

                PortLayoutSpec spec = labels[i];
                LabelModelProvider pc = spec.createPortCalculator();

                // Geometry is recomputed from the mapper's current path and node bounds and the
                // port's user data, rather than reusing the Label built in the first pass.
                Label labelLayout = pc.createLabelLayout(lBox.getLabel().getSize(), mapper.getLabelLayout(edge), mapper.getNodeBounds(edge.source()),
                        mapper.getNodeBounds(edge.target()), spec.getUserData());
                lBox.setPlacement(labelLayout);
            }

            if (LayoutGraph.stopFlag)
                return;
        }
    }

    /**
     * Cost of one candidate, taken from the side flags of its PortLayoutSpec and the distance in
     * its model parameters. For distance 0.2, left-only flags give 0.8, right-only flags give 0.2
     * and other flag mixes give |0.5 - 0.2| + 0.5 = 0.8. A model that is not a PortLayoutSpec
     * costs 1.0, and parameters of another type cost 0.9.
     */
    static class LabelCost implements LabelPlacer2 {
        public double place(EdgeLabelLayout edgeLabelLayout) {
            Object model = edgeLabelLayout.getModel();
            double placementCost = 1.0D;

            if (!(model instanceof PortLayoutSpec)) {
                return placementCost;
            }

            PortLayoutSpec portLayout = (PortLayoutSpec) edgeLabelLayout.getModel();
            LabelFlags lookup = portLayout.getPortLookup();

            Object modelParameter = edgeLabelLayout.getObject();
            if ((modelParameter instanceof EdgeLabelModel.ModelParameters)) {
                EdgeLabelModel.ModelParameters edgeModel = (EdgeLabelModel.ModelParameters) modelParameter;

                if ((lookup.isLeftSide()) && (!lookup.isFixed()) && (!lookup.isRightSide())) {
                    return 1.0D - edgeModel.getDistance();
                }

                if ((lookup.isRightSide()) && (!lookup.isLeftSide()) && (!lookup.isFixed())) {
                    return edgeModel.getDistance();
                }

                // Both sides, neither side or a fixed flag: the cost is 0.5 at distance 0.5 and
                // rises toward 1.0 at either end.
                return Math.abs(0.5D - edgeModel.getDistance()) + 0.5D;
            }
    
            return 0.9D;
        }
    }

    /**
     * Label model adapter for one label box on one edge, attached to its port as owner. Its
     * EdgeLabelModel uses angled mode for fixed boxes and free mode otherwise. placeLabels only
     * builds it for non-fixed boxes, so free mode is the one used there.
     */
    private static class LabelCandidate implements LabelModelProvider {
        Edge edge;
        LabelBox box;
        EdgeLabelModel model;

        LabelCandidate(LabelBox box, Edge edge) {
            this.edge = edge;
            this.box = box;

            if (isFixed()) {
                this.model = new EdgeLabelModel(EdgeLabelModel.MODE_ANGLED);
            } else {
                this.model = new EdgeLabelModel(EdgeLabelModel.MODE_FREE);
            }
        }

        boolean isFixed() {
            return this.box.getFlags().isFixed();
        }

        public Object createLabelPlacement(Label label, LayoutPath path, MutableBounds sourceBounds, MutableBounds targetBounds) {
            throw new UnsupportedOperationException();
        }

        public Object getLabelModel() {
            // The edge must belong to a LayoutGraph, whose current edge path and end node bounds
            // feed the model.
            LayoutGraph g = (LayoutGraph) this.edge.getGraph();
            LayoutPath path = g.getLabelLayout(this.edge);
            MutableBounds srcbounds = g.getNodeBounds(this.edge.source());
            MutableBounds tbounds = g.getNodeBounds(this.edge.target());

            return this.model.createLabelPlacement(this.box.getLabel(), path, srcbounds, tbounds);
        }

        public Config createLabelPosition(PortLayoutSpec portLayoutSpec, LayoutPath path, MutableBounds sourceBounds, MutableBounds targetBounds) {
            // Reference parameters for the box's label along this path; side-mode filtering
            // compares each candidate's distance with this one.
            EdgeLabelModel.ModelParameters params = (EdgeLabelModel.ModelParameters) this.model.createLabelPlacement(this.box.getLabel(), path, sourceBounds, targetBounds);

            LabelFlags flags = this.box.getFlags();
            byte sm = flags.getSideMode();
            Config locations = this.model.createLabelPosition(portLayoutSpec, path, sourceBounds, targetBounds);

            for (ListCell cell = locations.firstCell(); cell != null; ) {
                OrientedEdgeLayout layout = (OrientedEdgeLayout) cell.getInfo();
                EdgeLabelModel.ModelParameters ps = (EdgeLabelModel.ModelParameters) layout.getObject();

                // Side mode 1 drops candidates at or beyond the reference distance, and side mode
                // 2 drops those at or below it. With reference 0.4 and mode 1, a candidate at 0.5
                // is removed and one at 0.3 is kept. Candidates of mode 3 or 4 are dropped when
                // side A or side B is not allowed.
                if (((sm == 1) && (ps.getDistance() >= params.getDistance())) || ((sm == 2) && (ps.getDistance() <= params.getDistance())))
                    locations.remove(cell);
                else if ((!flags.allowsSideA()) && (ps.getMode() == 3))
                    locations.remove(cell);
                else if ((!flags.allowsSideB()) && (ps.getMode() == 4))
                    locations.remove(cell);
                cell = cell.next();
            }

            // The box's own position and size are added as one more candidate with the reference
            // parameters; the last argument is true only for non-fixed boxes.
            OrientedEdgeLayout layout = new OrientedEdgeLayout(new Point2(box.getX(), box.getY()), new NodeSize(box.getWidth(), box.getHeight()), params, portLayoutSpec, !isFixed());
            locations.add(layout);

            return locations;
        }

        public Label createLabelLayout(NodeSize labelSize, LayoutPath path, MutableBounds sourceBounds, MutableBounds targetBounds, Object modelObject) {
            return this.model.createLabelLayout(labelSize, path, sourceBounds, targetBounds, modelObject);
        }
    }
}
