/*
 * Places a node's children in two columns beside the node, and can put the last child under the
 * node instead. applyLayout gives each child a direction. The direction comes from
 * LEFT_RIGHT_DPKEY when present; otherwise children alternate left and right, starting on the
 * left, and the last child gets side 0 while alternate is on. createCell builds the subtree shape.
 * It finds the span of the transformed ports, stacks each child's cell in its column using
 * horizontalSpacing and verticalSpacing, and adds a rectangle over the port span. setPortOffsets
 * then configures the node's incoming edge. createComparator orders edges by transformed vertical
 * position, and SideFilter derives the left flag from node positions.
 */
package layout.tree;

import java.util.Comparator;

import app.cursor.AbstractDataReader;
import app.geometry.Point2;
import app.geometry.Point3;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSink;
import y.graph.Node;
import app.layout.ArrowEnd;
import app.layout.MutableBounds;
import app.layout.LayoutGraph;

public class LeftRightPlacer extends AbstractAligner{

    /**
     * When true, the last child is not put in a column but centered under its port.
     */
    private boolean alternate = true;
    private double horizontalSpacing = 20.0D;
    private double verticalSpacing = 20.0D;

    /**
     * Data provider key whose boolean per child overrides the alternation: true means left, false
     * means right.
     */
    public static final Object LEFT_RIGHT_DPKEY = "y.layout.tree.LeftRightPlacer.LEFT_RIGHT_DPKEY";

    public LeftRightPlacer() {
        this(Matrix.identity);
    }

    public LeftRightPlacer(final Matrix m) {
        super(m);
    }

    public double getHorizontalSpacing() {
        return horizontalSpacing;
    }


    public void setHorizontalSpacing(final double horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }


    public double getVerticalSpacing() {
        return verticalSpacing;
    }

    public void setVerticalSpacing(final double verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }


    /**
     * One value sets the inherited spacing and both column spacings.
     */
    public void setSpacing(final double spacing) {
        super.setSpacing(spacing);
        setHorizontalSpacing(spacing);
        setVerticalSpacing(spacing);
    }

    /**
     * The graph field is only set for this call and is cleared in finally, even when an exception
     * is thrown.
     */
    public void applyLayout(final Node root, final EdgeSink s) {
        graph = (LayoutGraph) root.getGraph();
        try {
            int max = root.outDegree() - 1;
            int counter = 0;
            boolean left = true;
            DataMap sideProvider = graph.getDataProvider(LEFT_RIGHT_DPKEY);
            Node child;
            // With 4 children, alternate on and no provider, the sides are 1, 3, 1, then 0 for the
            // last child.
            for (Edge edge = root.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                child = edge.target();

                if (sideProvider != null) {
                    // With a provider, its value overrides the toggle below on every iteration, so
                    // the toggle only matters when there is no provider.
                    left = sideProvider.getBool(child);
                }
                byte side;
                if (alternate && counter == max) {
                    side = 0;
                } else if (left) {
                    side = 1;
                } else {
                    side = 3;
                }
                left = !left;
                s.set(child, mapDirection(side));
                counter++;
            }
        } finally {
            graph = null;
        }
    }


    /**
     * Any call throws; sides are assigned in applyLayout instead.
     */
    protected byte computeSide(final Node n) {
        throw new IllegalStateException("Should not be called");
    }


    /**
     * Reads the side provider through the inherited graph field, which must be set when this runs.
     */
    protected TransformableShape createCell(final Node root, final byte side) {
        TransformableShape top = createPrimaryCell(root);
        TransformableShape result = createPrimaryCell(root);
        // A leaf's cell is just its own primary cell, with only the incoming-edge ports
        // configured.
        if (root.outDegree() == 0) {
            setPortOffsets(root, side, top);
            return top;
        }
        Edge firstEdge = root.firstOutEdge();
        if (firstEdge == null) {
            return top;
        }
        boolean left = true;
        DataMap sideProvider = graph.getDataProvider(LEFT_RIGHT_DPKEY);
        // max is the index of the last child; only that child goes under the node when alternate
        // is on.
        int max = root.outDegree() - 1;
        int counter = 0;
        double height = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        // First pass over the transformed ports at the root, where the children's edges start:
        // leftmost and rightmost x and the smallest y.
        for (Edge e = firstEdge; e != null; e = e.nextOutEdge()) {
            Point2 d = transformNodeCenter(e);

            if (minY > d.getY()) {
                minY = d.getY();
            }
            if (minX > d.getX()) {
                minX = d.getX();
            }
            if (maxX < d.getX()) {
                maxX = d.getX();
            }
        }
        // Both column tops start at the root cell's center y. The column cursors start at the
        // outermost ports.
        Point3 ltop = new Point3(-Double.MAX_VALUE, Double.MAX_VALUE, result.getCenterY());
        Point3 rtop = new Point3(-Double.MAX_VALUE, Double.MAX_VALUE, result.getCenterY());
        Point3 lcur = new Point3(-Double.MAX_VALUE, Double.MAX_VALUE, minX);
        Point3 rcur = new Point3(-Double.MAX_VALUE, Double.MAX_VALUE, maxX);

        for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next(), counter++) {
            Edge ce = ec.edge();
            Node child = ce.target();
            if (sideProvider != null) {
                left = sideProvider.getBool(child);
            }
            TransformableShape c = createSecondaryCell(child);

            // The last child goes under its transformed port x and is shifted against
            // whichever column contour is nearer, less verticalSpacing.
            if (alternate && counter == max) {
                Point2 d = transformNodeCenter(ce);
                c.moveHorizontally(d.getX() - c.getX());
                double sh = Math.min(c.distanceToSide(0, ltop),
                        c.distanceToSide(0, rtop));
                c.moveUp(sh - verticalSpacing);
                RoutingBase.EndpointRouting s = createNodeContext(ce, c);
                c.normalize();
                s.appendTargetPoints();
            } else {
                // Each column child is anchored to its column cursor with horizontalSpacing and to
                // the column top with verticalSpacing. The same ltop or rtop object then goes to
                // projectToTop, so the next child on that side anchors against it.
                if (left) {
                    c.anchorBottom(lcur, horizontalSpacing);
                    RoutingBase.EndpointRouting ctx = createNodeContext(ce, c);
                    ctx.attachLeft(0);
                    c.normalize();
                    c.anchorLeft(ltop, verticalSpacing);
                    ctx.appendTargetPoints();
                    c.projectToTop(ltop);
                } else {
                    c.anchorRight(rcur, horizontalSpacing);
                    RoutingBase.EndpointRouting ctx = createNodeContext(ce, c);
                    ctx.attachRight(0);
                    c.normalize();
                    c.anchorLeft(rtop, verticalSpacing);
                    ctx.appendTargetPoints();
                    c.projectToTop(rtop);
                }
                // Only column children flip the side; the last child in alternate mode leaves it
                // alone.
                left = !left;
            }
            // height keeps the greatest cell y for the span rectangle below.
            height = Math.max(height, c.getY());
            top.unionWith(c);
        }
        // Covers the port span down to height; with minX 10, maxX 50, minY 5 and height 100 the
        // rectangle is 40 wide and 95 tall.
        top.appendRect(minX, minY, maxX - minX, height - minY);
        setPortOffsets(root, side, top);
        return top;
    }

    /**
     * The pair of placement side and resolved end side decides which edge-context options are
     * enabled at index 0 and 1. For example, side 1 with end side 8 enables the source side at 0
     * and the opposite side at 1. Pairs not listed change nothing, except that placement side 2
     * enables the target side at 1 by default. The shape is normalized afterwards in every case
     * that gets past the first check.
     */
    private void setPortOffsets(final Node n, final byte side, final TransformableShape s) {
        // A node with no incoming edge has no port to configure, so its shape is returned
        // unnormalized.
        if (n.firstInEdge() == null) {
            return;
        }
        ArrowEnd end = resolveSide(n);
        RoutingBase.EdgeBoundsPair ne = createEdgeContext(n, s);
        // configures the edge context according to the placement side and the resolved side
        switch (side) {
            case 0:
                switch (end.getSide()) {
                    case 2:
                        ne.useCenter(0, true);
                        ne.useTargetSide(0, true);
                        break;
                    case 4:
                        ne.useTargetSide(0, true);
                        break;
                    case 8:
                        ne.useSourceSide(0, true);
                        break;
                    default:
                }
                break;
            case 1:
                switch (end.getSide()) {
                    case 1:
                        ne.useOppositeSide(0, true);
                        break;
                    case 2:
                        ne.useCenter(0, true);
                        break;
                    case 8:
                        ne.useSourceSide(0, true);
                        ne.useOppositeSide(1, true);
                        break;
                    default:
                }
                break;
            case 2:
                switch (end.getSide()) {
                    case 1:
                        ne.useOppositeSide(0, true);
                        ne.useSourceSide(1, true);
                        break;
                    case 2:
                        ne.useCenter(0, true);
                        ne.useTargetSide(1, true);
                        break;
                    case 8:
                        ne.useSourceSide(1, true);
                        break;
                    default:
                        ne.useTargetSide(1, true);
                }
                break;
            case 3:
                switch (end.getSide()) {
                    case 1:
                        ne.useOppositeSide(0, true);
                        break;
                    case 2:
                        ne.useCenter(0, true);
                        break;
                    case 4:
                        ne.useTargetSide(0, true);
                        ne.useOppositeSide(0, true);
                        break;
                    default:
                }
                break;
            default:
        }
        s.normalize();

    }

    public boolean isAlternate() {
        return alternate;
    }

    public void setAlternate(final boolean alternate) {
        this.alternate = alternate;
    }

    /**
     * Sorts edges by the transformed y of their targets, smallest first. For example, with the
     * identity matrix, targets at y 10 and y 30 give d.y = 20 > 0, so the first edge sorts first.
     * Only y is compared, so targets at the same transformed y compare equal whatever their x.
     */
    public Comparator createComparator() {
        return new Comparator() {

            public int compare(final Object o1, final Object o2) {
                Node n1 = ((Edge) o1).target();
                Node n2 = ((Edge) o2).target();

                LayoutGraph g = (LayoutGraph) n1.getGraph();
                Point2 d = new Point2(
                        g.getCenterX(n2) - g.getCenterX(n1),
                        g.getCenterY(n2) - g.getCenterY(n1));
                d = transformPoint(matrix, d);

                if (d.getY() == 0) {
                    return 0;
                }
                return d.getY() > 0 ? -1 : 1;
            }
        };
    }

    /**
     * Gives each node a left flag computed from where its parent lies. The node must have an
     * incoming edge, because its first in-edge's source is taken as the parent.
     */
    public static final class SideFilter extends AbstractDataReader {

        private DataMap sideProvider;

        public SideFilter(final DataMap sideProvider) {
            this.sideProvider = sideProvider;
        }

        public boolean getBoolean(final Object node) {
            Node n = (Node) node;
            Node c = n.firstInEdge().source();
            LayoutGraph g = (LayoutGraph) n.getGraph();
            MutableBounds b = g.getNodeLayout(n);
            MutableBounds bc = g.getNodeLayout(c);
            // d is the parent's layout origin minus the node's layout origin.
            Point2 d = new Point2(
                    bc.getX() - b.getX(),
                    bc.getY() - b.getY());
            Object o = sideProvider.get(c);
            // The flag is true only when the parent's provider value is an AbstractAligner and, in
            // that aligner's matrix frame, the parent lies to the right. For example, with the
            // identity matrix, a parent at x 100 and a node at x 40 give d.x = 60, so the result
            // is true.
            if (o instanceof AbstractAligner) {
                d = transformPoint((((AbstractAligner) o)).getMatrix(), d);
                return d.getX() > 0;
            }
            return false;
        }
    }
}
