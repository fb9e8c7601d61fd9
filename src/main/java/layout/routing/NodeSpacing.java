/*
 * Describes one edge label near a node: its height, its horizontal extent split into a left and a
 * right part around a port reservation, and a vertical position (cachedStart) that is set later.
 * collect builds a ConflictIndex for the node and then makes one NodeSpacing for each label of
 * each edge that holds a Reservation there. ConflictIndex records a Reservation (port x offset and
 * side) for each accepted edge end and keeps the x positions of each side sorted. conflicts tests
 * whether a label's span comes within 10 of the neighbouring ports on its side. placeLabel
 * positions the label box from the node centre, the reservation, the extents and cachedStart.
 */
package layout.routing;

import java.util.Arrays;

import app.geometry.Point2;
import app.layout.ArrowEnd;
import app.layout.LabelBox;
import app.layout.LabelFlags;
import app.layout.LayoutGraph;

class NodeSpacing {
    private final LabelBox node;
    private final Reservation reservation;
    private final double rightExtent;
    private final double leftExtent;
    private final double offset;
    private final LayoutGraph layout;
    private final double position;
    private double cachedStart;

    NodeSpacing(LabelBox node, boolean trueEdge, Reservation reservation, double anchor, LayoutGraph layout) {
        this.node = node;
        this.reservation = reservation;
        this.layout = layout;
        this.position = anchor;
        // The label height, returned by getHeight and used in placeLabel to centre the label
        // vertically.
        this.offset = node.getHeight();
        LabelFlags labelFlags = node.getFlags();

        if (labelFlags.isOnEdge()) {
            this.leftExtent = node.getWidth() / 2.0D;
            this.rightExtent = leftExtent;
        } else if (labelFlags.isLeftOfEdge() ^ trueEdge) {
            this.leftExtent = node.getWidth() + LabelPadding.size(node);
            this.rightExtent = 0.0D;
        } else {
            this.leftExtent = 0.0D;
            this.rightExtent = node.getWidth() + LabelPadding.size(node);
        }
    }

    public void placeLabel() {
        Point2 point = layout.getCenter(reservation.getNode());
        // With the port at cx + pos: rightExtent 35 places the label from cx + pos - 35 to cx +
        // pos - 5, and leftExtent 35 places it from cx + pos + 5 to cx + pos + 35. An on-edge
        // label of width 30 spans cx + pos - 15 to cx + pos + 15.
        double x = rightExtent > 0.0D ? (point.getX() + reservation.getPosition()) - rightExtent : (point.getX() + reservation.getPosition() + leftExtent) - node.getWidth();
        // setCachedStart must run first, because the label is centred vertically on cachedStart,
        // measured from the node centre.
        getLabelBox().setLocation(x, point.getY() + cachedStart - getHeight() * 0.5D);
    }

    public Reservation getReservation() {
        return reservation;
    }

    public double getOffset() {
        return position;
    }

    public LabelBox getLabelBox() {
        return node;
    }

    public double getCachedStart() {
        return cachedStart;
    }

    public void setCachedStart(double cachedStart) {
        this.cachedStart = cachedStart;
    }

    public double getHeight() {
        return offset;
    }

    public double getExtent() {
        return rightExtent + leftExtent;
    }

    public double getRightExtent() {
        return rightExtent;
    }

    public double getLeftExtent() {
        return leftExtent;
    }

    /**
     * The spacings of the labels on the node's edges that have a reservation at the node, one per
     * label, or null when the graph has no edge labels. A label keeps its padding as the offset.
     */
    static java.util.ArrayList collect(y.graph.Node node, ElementResolver resolver, LayoutGraph graph) {
        y.graph.DataMap labels = graph.getDataMap(app.layout.LayoutKeys.edgeLabelLayoutKey);
        if (labels == null) {
            return null;
        }
        ConflictIndex index = buildIndex(node, resolver, graph);
        java.util.ArrayList result = new java.util.ArrayList();
        for (y.graph.EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
            Reservation reservation = index.reservationFor(ec.edge());
            LabelBox[] boxes = (LabelBox[]) labels.get(ec.edge());
            // An edge without a reservation at this node, or without label boxes, adds nothing.
            for (int i = 0; reservation != null && boxes != null && i < boxes.length; i++) {
                // trueEdge is true when the edge leaves this node.
                result.add(new NodeSpacing(boxes[i], ec.edge().source() == node, reservation, LabelPadding.size(boxes[i]), graph));
            }
        }
        return result;
    }

    static ConflictIndex buildIndex(y.graph.Node node, ElementResolver resolver, LayoutGraph layoutGraph) {
        return new ConflictIndex(node, resolver, layoutGraph);
    }

    private static boolean accepts(ArrowEnd arrowEnd, byte n1) {
        // A missing or none constraint accepts any side; otherwise only the given type passes.
        return arrowEnd == null || arrowEnd.isNone() || arrowEnd.getType() == n1;
    }

    static class ConflictIndex {
        private final y.graph.Node node;
        private double[] rightPositions;
        private double[] leftPositions;
        private final y.graph.EdgeSet reservations;

        private ConflictIndex(y.graph.Node n, ElementResolver elementResolver, LayoutGraph graph) {
            node = n;
            this.reservations = y.util.Maps.createEdgeMap();

            NodeCursor item = elementResolver.getInfo(node);

            int lIndex = 0;
            // Sized to the in-degree plus item.getCount(). lIndex counts the slots actually
            // filled, and only those are copied out below.
            double[] inLine = new double[node.inDegree() + item.getCount()];

            for (y.graph.EdgeCursor incoming = node.inEdges(); incoming.valid(); ) {
                y.graph.Edge edge = incoming.edge();
                // Incoming edges whose source constraint passes with type 2 reserve a left
                // position at the x of their source port offset.
                if (accepts(elementResolver.getEdgeContext(edge).getSourceConstraint(), (byte) 2)) {
                    double val = graph.getSourcePortOffset(edge).getX();
                    reservations.set(edge, new Reservation(node, false, val));
                    inLine[(lIndex++)] = val;
                }
                incoming.next();
            }

            int riIndex = 0;
            double[] outLine = new double[node.outDegree() + item.getCount()];
            for (y.graph.EdgeCursor outgoing = node.outEdges(); outgoing.valid(); ) {
                y.graph.Edge edge = outgoing.edge();
                // Outgoing edges whose target constraint passes with type 1 reserve a right
                // position at the x of their target port offset.
                if (accepts(elementResolver.getEdgeContext(edge).getTargetConstraint(), (byte) 1)) {
                    double fn = graph.getTargetPortOffset(edge).getX();
                    reservations.set(edge, new Reservation(node, true, fn));
                    outLine[(riIndex++)] = fn;
                }
                outgoing.next();
            }

            // Edges in the node's cell list that end at this node reserve by the side of their
            // constraint at that end: west goes left, east goes right, and any other side reserves
            // nothing.
            for (y.graph.ListCell cell = item.getCursor(); cell != null; cell = cell.next()) {
                y.graph.Edge path = (y.graph.Edge) cell.getInfo();

                LayoutContext info = elementResolver.getEdgeContext(path);

                boolean reverse = path.source() == node;
                if ((reverse) || (path.target() == node)) {
                    ArrowEnd a = reverse ? info.getSourceConstraint() : info.getTargetConstraint();
                    if (a != null) {
                        double aValue = reverse ? graph.getSourcePortOffset(path).getX() : graph.getTargetPortOffset(path).getX();

                        if (a.isWest()) {
                            reservations.set(path, new Reservation(node, false, aValue));
                            inLine[(lIndex++)] = aValue;
                        } else if (a.isEast()) {
                            reservations.set(path, new Reservation(node, true, aValue));
                            outLine[(riIndex++)] = aValue;
                        }
                    }
                }

            }
            leftPositions = new double[lIndex];
            System.arraycopy(inLine, 0, leftPositions, 0, lIndex);
            rightPositions = new double[riIndex];
            System.arraycopy(outLine, 0, rightPositions, 0, riIndex);
            // Sorted so that conflicts can binary-search them.
            Arrays.sort(leftPositions);
            Arrays.sort(rightPositions);
        }

      public boolean conflicts(NodeSpacing spacing) {
            Reservation reservation = spacing.getReservation();
            double[] space = reservation.isRight() ? getRightPositions() : getLeftPositions();
            int index = Arrays.binarySearch(space, reservation.getPosition());
            // A position missing from the array, such as one reserved at another node, counts as a
            // conflict.
            if (index < 0) {
                return true;
            }

            // Each neighbouring port needs 10 of clearance. Example: positions [0, 20, 50] and a
            // label at 20 with rightExtent 15 give 0 + 10 > 20 - 15, a conflict; with leftExtent
            // 35, 50 - 10 < 55 also conflicts. When positions are equal, either match may be
            // found, so a neighbour can lie at the same place.
            return ((index > 0) && (space[(index - 1)] + 10.0 > reservation.getPosition() - spacing.getRightExtent()))
                || ((index + 1 < space.length) && (space[(index + 1)] - 10.0 < reservation.getPosition() + spacing.getLeftExtent()));
        }

        public Reservation reservationFor(y.graph.Edge edge) {
            // Null for edges that reserved nothing at this node.
            return (Reservation) reservations.get(edge);
        }

        public double[] getLeftPositions() {
            return leftPositions;
        }

        public y.graph.Node getNode() {
            return node;
        }

        public double[] getRightPositions() {
            return rightPositions;
        }
    }

    static class Reservation {
        private final double position;
        private final boolean right;
        private final y.graph.Node node;

        private Reservation(y.graph.Node node, boolean right, double position) {
            this.node = node;
            this.right = right;
            this.position = position;
        }

        public y.graph.Node getNode() {
            return node;
        }

        public boolean isRight() {
            return right;
        }

        public double getPosition() {
            return position;
        }
    }
}
