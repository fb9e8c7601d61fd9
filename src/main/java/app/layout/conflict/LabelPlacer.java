/*
 * Builds the candidate set (a Config of EdgeLabelLayout entries) for one label element around its
 * owner node. placeLabels picks one of three cases. A last element gets only its current box. An
 * element with a previous model that is a different object gets that model's candidates, mapped
 * onto its own model through contextFor and boundsFor. Any other element goes through
 * candidatesWith, which uses generated geometric candidates only when the model is null or passes
 * acceptsCandidates. Otherwise it uses the model's own candidates.
 */
package app.layout.conflict;

import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import y.graph.Config;
import y.graph.NodeIterator;
import y.graph.Node;
import app.layout.BoundsBox;
import app.layout.EdgeLabelLayout;
import app.layout.LabelModel;
import app.layout.LayoutGraph;
import app.layout.Metrics;
import app.layout.MutableBounds;
import app.layout.PortSource;

/**
 * Creates label candidates for a label element around the bounds of its node.
 */
class LabelPlacer {
    /**
     * Reference node bounds of 30 by 30 at the origin; acceptsCandidates uses them as the owner
     * layout for every probe box.
     */
    private static final MutableBounds defaultBox = new BoundsBox(0, 0, 30, 30);
    /**
     * Probe boxes of different positions and sizes; a model must reproduce each one to be given
     * generated candidates.
     */
    private static final Label[] candidatePositions = new Label[]{
            new Label(15, 5, 30, 10, 1, 0),
            new Label(-15, -15, 100, 30, 0.5, 0.5),
            new Label(50, 90, 40, 15, 0.0, -1.0),
    };


    /**
     * Only static helpers, so no instances are created.
     */
    private LabelPlacer() {
    }

    /**
     * Collects the label candidates for the given element.
     */

    static Config placeLabels(final LayoutGraph network,
                              final Node src,
                              final PortSource element,
                              final LabelModel last, boolean isLast) {

        LabelModel model;
        Object context;
        Label size;
        MutableBounds bounds;
        boolean returnFinal = LayoutSettings.trace;
        Config cfg = new Config();
        bounds = network.getNodeLayout(src);
        model = element.getLabelModel();
        // The context is the element's user data, or the model's default context when the user
        // data is null and a model exists; with no model it stays the user data, possibly null.
        context = element.getUserData() == null && model != null ? model.defaultContext() : element.getUserData();
        // Without a model the label's own box is the size; otherwise the model derives a box from
        // the label size, node bounds and context.
        size = model == null ? element.getLabel() : model.boundsFor(element.getLabel().getNodeSize(), bounds, context);

        // A last element contributes just its present box as the single candidate.
        if (isLast) {
            cfg.add(new EdgeLabelLayout(size, context, element, false));
            if (!returnFinal) return cfg;
        }
        // The test is identity, so any previous model object other than this element's model takes
        // the mapping path, even an equal one.
        if (last != null && last != model) {
            // take the candidates of the other model and map them back onto this model
            context = last.contextFor(size, bounds);
            // A temporary Metrics element pairs this label with the previous model and its derived
            // context, so candidatesWith queries that model instead of the element's own.
            PortSource opp = createLabelModel(element.getLabel(), last, context);
            NodeIterator cursor = candidatesWith(network, src, opp, last).cursor();

            while (cursor.hasNext()) {
                EdgeLabelLayout lsp = (EdgeLabelLayout) cursor.current();
                if (returnFinal) return cfg;
                // Each foreign candidate is converted into a box this element's model can actually
                // produce.
                cfg.add(mirrorCandidate(lsp, element, model, bounds));
                cursor.advance();
            }
            return cfg;
        }

        cfg.addAll(candidatesWith(network, src, element, model));

        return cfg;
    }

    /**
     * Retrieves candidates for the specified arguments.
     *
     * @return a list of <code>LabelCandidate</code> elements
     *
     */
    private static Config candidatesFor(final LayoutGraph network,
                                        final Node src,
                                        final PortSource element) {
        // Generated candidates keep a gap of 4 between the label and the node bounds.
        return generateCandidates(network, src, element, 4.0);
    }

    private static Config candidatesWith(final LayoutGraph network,
                                         final Node src,
                                         final PortSource element, final LabelModel model) {
        MutableBounds bounds = network.getNodeLayout(src);
        // A null model, or one that maps free boxes back onto themselves, falls through to the
        // geometric generator.
        if (model != null && !acceptsCandidates(model)) {
            return model.candidates(element, bounds);
        } else {
            return candidatesFor(network, src, element);
        }
    }

    /**
     * Places candidates in columns left and right of the node and in rows above and below it, each
     * label offset by distance from the node rectangle.
     */
    private static Config generateCandidates(final LayoutGraph network,
                                             final Node src,
                                             final PortSource element,
                                             final double distance) {
        boolean returnFinal = LayoutSettings.trace;
        Config cfg = new Config();
        Label b = element.getLabel();
        NodeSize lbd = b.getNodeSize();
        LabelModel model = element.getLabelModel();
        MutableBounds bounds = network.getNodeLayout(src);
        Rectangle2 rectNode = network.getRectangle(src);
        Point2 nP;
        int offset, max = candidateCount(network);
        double x, y;
        Label box = null;
        // The number of positions per side is the number of label widths that fit the node width,
        // at least 3 and at most candidateCount. For a node 100 wide and a label 20 wide that
        // gives 5, and xOffset = (100 - 20) / 4 = 20.
        offset = Math.min((int) Math.max(3, rectNode.width / lbd.width), max);
        double xOffset = (rectNode.width - lbd.width) / (offset - 1);
        // The left column ends distance before the node's left edge; the right column starts
        // distance after its right edge. Both columns step downward from the node top by xOffset.
        x = rectNode.getX() - distance - lbd.width;
        double xm = rectNode.getX() + rectNode.width + distance;
        y = rectNode.getY();
        Object context;

        double yOffset = xOffset;
        sides:
        {
            for (int i = 0; i < offset; i++, y += xOffset) {
                nP = new Point2(x, y);
                box = new Label(b);
                // The location passed is the corner point shifted by half the label's width and
                // height.
                box.setLocation(nP.getX() + lbd.getWidth() * 0.5, nP.getY() + lbd.getHeight() * 0.5);
                // Each candidate gets the context that the element's model derives for that box,
                // or null without a model.
                context = model == null ? null : model.contextFor(box, bounds);
                cfg.add(new EdgeLabelLayout(box, context, element, false));
                nP = new Point2(xm, y);
                box = new Label(b);
                box.setLocation(nP.getX() + lbd.getWidth() * 0.5, nP.getY() + lbd.getHeight() * 0.5);
                context = model == null ? null : model.contextFor(box, bounds);
                cfg.add(new EdgeLabelLayout(box, context, element, false));
                // when tracing, the second run keeps the count and step of the first
                if (returnFinal) break sides;
            }

            // Rows use the number of label heights in the node height plus 2, at least 3 and at
            // most 15. For height 40 and label height 10 that gives 6, and yOffset = (40 + 10) / 5
            // = 10.
            offset = Math.min((int) (Math.max(3, rectNode.height / lbd.height + 2)), 15);
            yOffset = (rectNode.height + lbd.height) / (offset - 1);
        }

        y = rectNode.getY() - distance - lbd.height;
        double ym = rectNode.getY() + rectNode.height + distance;
        // Rows start one label width left of the node and advance by yOffset; the top row sits
        // distance above the node and the bottom row distance below it.
        x = rectNode.getX() - lbd.width;
        for (int i = 0; i < offset; i++) {
            nP = new Point2(x, y);
            box = new Label(b);
            box.setLocation(nP.getX() + lbd.getWidth() * 0.5, nP.getY() + lbd.getHeight() * 0.5);
            context = model == null ? null : model.contextFor(box, bounds);
            cfg.add(new EdgeLabelLayout(box, context, element, false));
            nP = new Point2(x, ym);
            box = new Label(b);
            box.setLocation(nP.getX() + lbd.getWidth() * 0.5, nP.getY() + lbd.getHeight() * 0.5);
            context = model == null ? null : model.contextFor(box, bounds);
            EdgeLabelLayout toAdd = new EdgeLabelLayout(box, context, element, false);
            if (returnFinal) return cfg;
            cfg.add(toAdd);
            x += yOffset;
        }
        return cfg;
    }

    /**
     * contextFor derives this model's context for the foreign box, then boundsFor yields the box
     * this model produces for that context; that box may differ from the input box.
     */
    private static EdgeLabelLayout mirrorCandidate(EdgeLabelLayout oppEdl, final PortSource element, final LabelModel model, final MutableBounds bounds) {
        Object placer = model.contextFor(oppEdl.getBox(), bounds);
        Label bounding = model.boundsFor(oppEdl.getBox().getNodeSize(), bounds, placer);
        return new EdgeLabelLayout(bounding, placer, element, false);

    }

    /**
     * Builds a detached element holding the given label, model and context, used only to query a
     * model for candidates.
     */
    private static PortSource createLabelModel(Label toBeLabel, LabelModel model, Object context) {
        Metrics ecElement = new Metrics();
        ecElement.setLabelModel(model);
        ecElement.setOwner(context);
        ecElement.setLabel(toBeLabel);
        return ecElement;
    }


    /**
     * Determines whether generated candidates can be used for the supplied <code>LabelModel</code>,
     * i.e. whether the model maps each sample box back onto itself.
     */
    private static boolean acceptsCandidates(LabelModel lm) {

        boolean returnFinal = LayoutSettings.trace;

        // Models of type app.layout.LabelPlacer are accepted without probing.
        if (lm instanceof app.layout.LabelPlacer) return true;

        boolean alwaysFits = true;

        Object context;
        Label conv;
        for (int i = 0; i < candidatePositions.length; i++) {
            context = lm.contextFor(candidatePositions[i], defaultBox);
            conv = lm.boundsFor(candidatePositions[i].getNodeSize(), defaultBox, context);
            // Each probe must come back within tolerance 1 of itself; the first mismatch rejects
            // the model.
            alwaysFits = Label.isClose(candidatePositions[i], conv, 1);
            if (returnFinal) return alwaysFits;
            if (!alwaysFits) return false;
        }
        return true;
    }

    /**
     * Fewer candidates per side on larger graphs: 15 up to 100 nodes, 10 up to 500, and 5 above
     * that.
     */
    private static int candidateCount(final LayoutGraph network) {
        int offset = 15;
        if (network.nodeCount() > 500) {
            offset = 5;
        } else if (network.nodeCount() > 100) {
            offset = 10;
        }
        return offset;
    }
}
