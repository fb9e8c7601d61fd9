/*
 * Lays out the subtree under one node as a cell. It builds the node's own cell, stacks a secondary
 * cell for each child, aligns the children with the configured Alignment, routes each
 * parent-to-child edge against a bound at the root's port, and then applies port constraints that
 * depend on the side and on the arrow flags of the node's incoming edge. createCell drives the
 * whole sequence; applyPortConstraints runs last on every path, including leaves. The shared state
 * is the inherited spacing and cells values and the two settings fields.
 */
package layout.tree;

import app.geometry.Point2;
import app.geometry.Point3;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import app.layout.ArrowEnd;

/**
 * Aligner that creates the layout for a sub tree of a tree graph and arranges
 * the child cells with a configurable child alignment.
 */
public class SubtreeLayouter extends AbstractAligner {
    /**
     * Strategy whose alignAll call arranges the child cells around the parent cell; createCell
     * uses it once per inner node.
     */
    private Alignment childAlignment;
    
    /**
     * When true, the parent cell is shifted one extra spacing step, and the root port sits exactly
     * at the bottom anchor's Z value instead of half an aspect delta below it.
     */
    private boolean centerRoot;
    
    /**
     * Initializes the aligner with the identity matrix as transformation matrix
     * and the <code>RIGHT_OF</code> child alignment.
     */
    public SubtreeLayouter() {
        this(Matrix.identity);
    }

    /**
     * Uses the RIGHT_OF child alignment with the given matrix, the same default the no-argument
     * constructor uses.
     */
    public SubtreeLayouter(final Matrix matrix) {
        this(matrix, Alignment.RIGHT_OF);
    }

    /**
     * Initializes the aligner with the given transformation matrix
     * and the given child alignment.
     */
    public SubtreeLayouter(final Matrix matrix, final Alignment alignment) {
        super(matrix);
        this.childAlignment = alignment;
    }

    /**
     * This implementation always returns <code>0</code>.
     */
    protected byte computeSide(final Node node) {
        return 0;
    }

    public Alignment getChildAlignment() {
        return childAlignment;
    }

    /**
     * Takes effect at the next createCell call, which invokes alignAll on this value for every
     * node that has children.
     */
    public void setChildAlignment(final Alignment pChildAlignment) {
        childAlignment = pChildAlignment;
    }

    public boolean isCenterRoot() {
        return centerRoot;
    }

    /**
     * Read on each createCell call, both when the parent cell is shifted and when the root routing
     * bound is chosen.
     */
    public void setCenterRoot(final boolean pCenterRoot) {
        centerRoot = pCenterRoot;
    }

    /**
     * Creates the layout of the sub-tree rooted at given node.
     */
    protected TransformableShape createCell(final Node node, final byte side) {
        // The primary cell is created first, because every later step moves, aligns or normalizes
        // this same object.
        final TransformableShape cell = createPrimaryCell(node);

        // a leaf node only gets its port constraints
        if (node.outDegree() == 0) {
            applyPortConstraints(node, side, cell);
            return cell;
        }

        // The parent is shifted by its own maxX so the children can be laid out from a common
        // origin. For example, with maxX 30 and spacing 10 the shift is -40 with centerRoot and
        // -30 without it.
        if (centerRoot) {
            cell.moveVertically((-cell.getMaxX()) - spacing);
        }
        else {
            cell.moveVertically(-cell.getMaxX());
        }

        // Both anchors start at the extreme corner (-MAX_VALUE, MAX_VALUE). With that start, the
        // first child's anchoring cannot be limited by an earlier sibling.
        final Point3 top = new Point3(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0d);
        final Point3 bottom = new Point3(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0d);
        TransformableShape leftChild = null;
        TransformableShape rightChild = null;
        // for all children of node we create a secondary cell
        for (final EdgeCursor oc = node.outEdges(); oc.ok(); oc.next()) {
            final Node child = oc.edge().target();
            final TransformableShape childCell = createSecondaryCell(child);

            // remember the first and the last child cell
            if (leftChild == null) {
                leftChild = childCell;
            }
            // rightChild is overwritten on every pass, so after the loop it holds the last child
            // in out-edge order, while leftChild keeps the first.
            rightChild = childCell;

            // Each child is anchored left against bottom, and its fourth point is set to (0, y,
            // x). The child is then anchored right against top, and top moves to this child's y
            // and x, so the next sibling is placed relative to the one before it.
            childCell.anchorLeft(bottom, spacing);

            final double cx = childCell.getX();

            childCell.getPoint(3).setCoords(0.0d, childCell.getY(), cx);

            childCell.anchorRight(top, spacing);

            top.update(0.0d, childCell.getY(), cx);

            // Projecting onto the updated top anchor and applying the change fixes this child's
            // geometry before the next sibling is anchored against it.
            childCell.projectToBottom(top);
            childCell.applyModification();
        }

        // Alignment runs only after every child cell is placed, because alignAll works on the
        // whole set of cells at once.
        childAlignment.alignAll(cell, cells, spacing);
        cell.applyModification();

        // determine root port position
        final RoutingBase.RoutingBound rootBound;
        // The bound is fixed before any edge is routed, so every child edge starts from the same
        // root port position.
        if (centerRoot) {
            rootBound = new RoutingBase.RoutingBound(new Point2(0.0d,
                                                              bottom.getZ()));
        }
        else {
            rootBound = new RoutingBase.RoutingBound(new Point2(0.0d,
                                                              bottom.getZ()
                                                                        - (cell.getAspectDelta() / 2.0)));
        }

        // Secondary cells are requested again for each child so each edge context gets that
        // child's cell. Every edge gets the root bound, direction 1 and segment 0 before
        // routeToTarget.
        for (final EdgeCursor oc = node.outEdges(); oc.ok(); oc.next()) {
            final Edge out = oc.edge();
            final Node childNode = out.target();
            final TransformableShape childCell = createSecondaryCell(childNode);
            final RoutingBase.EndpointRouting context =
                createNodeContext(out, childCell);

            context.addBound(rootBound);
            context.setDirection(1);
            context.setSegment(0);
            context.routeToTarget();
        }

        // The parent's modification is pushed to all cells before the bounds are read, so the
        // min/max below use the final positions.
        cell.applyToAll(cells);
        // The bounds take the smaller of the parent's maxY and the first child's y, and the larger
        // of the parent's width and the last child's y, with the first child's x as the third
        // value.
        if (leftChild != null) {
            final Point3 bounds = new Point3(Math.min(
                                                              cell.getMaxY(),
                                                              leftChild.getY()),
                                                       Math.max(
                                                              cell.getWidth(),
                                                              rightChild
                                                                          .getY()),
                                                       leftChild.getX());

            cell.alignLeft(bounds);
        }

        applyPortConstraints(node, side, cell);
        return cell;
    }

    /**
     * Returns at once for a node without an incoming edge. Otherwise the edge bounds of the
     * incoming edge are adjusted according to the side (0 to 3) and the arrow flags from
     * resolveSide, and every path ends with cell.normalize().
     */
    private void applyPortConstraints(
                        final Node node,
                        final byte side,
                        final TransformableShape cell) {
        if (node.firstInEdge() == null) {
            return;
        }

        final ArrowEnd arrow = resolveSide(node);
        final RoutingBase.EdgeBoundsPair edgeContext =
            createEdgeContext(node, cell);

        // Each side case first applies the margin moves that its flag case selects, then moves one
        // bound without a margin: right for 0, left for 1, upper for 2, lower for 3.
        switch (side) {
            case 0: {
                // Only flags 4, 2 and 8 are handled here. Any other flag value adds no margin
                // before the right bound is moved.
                switch (arrow.getFlags()) {
                    case 4: {
                        edgeContext.moveLeftBoundWithMargin(0, true);
                        break;
                    }
                    case 2:
                        edgeContext.moveUpperBoundWithMargin(0, true);
                        edgeContext.moveLowerBoundWithMargin(0, true);
                        break;
                    case 8:
                        edgeContext.moveLowerBoundWithMargin(0, true);
                        break;
                }

                edgeContext.moveRightBound(1);
                cell.normalize();
                break;
            }

            case 1: {
                switch (arrow.getFlags()) {
                    case 4: {
                        edgeContext
                                    .moveLeftBoundWithMargin(0, true);
                        edgeContext
                                    .moveRightBoundWithMargin(1, true);
                        break;
                    }
                    case 2: {
                        edgeContext
                                    .moveUpperBoundWithMargin(0, true);
                        edgeContext
                                    .moveLowerBoundWithMargin(0, true);
                        edgeContext
                                    .moveRightBoundWithMargin(1, true);
                        break;
                    }
                    case 8: {
                        edgeContext
                                    .moveLowerBoundWithMargin(0, true);
                        edgeContext
                                    .moveRightBoundWithMargin(1, true);
                        break;
                    }
                    // Sides 1 and 2 have a default, so an unlisted flag still moves the right
                    // bound (side 1) or the lower bound (side 2) with a margin. Sides 0 and 3 have
                    // no default.
                    default: {
                        edgeContext
                                    .moveRightBoundWithMargin(1, true);
                    }
                }

                edgeContext.moveLeftBound(1);
                cell.normalize();
                break;
            }

            case 2: {
                switch (arrow.getFlags()) {
                    case 1: {
                        edgeContext
                                    .moveRightBoundWithMargin(0, true);
                        edgeContext
                                    .moveLowerBoundWithMargin(1, true);
                        break;
                    }
                    case 2: {
                        edgeContext
                                    .moveUpperBoundWithMargin(0, true);
                        edgeContext
                                    .moveLowerBoundWithMargin(1, true);
                        break;
                    }
                    case 4: {
                        edgeContext
                                    .moveLeftBoundWithMargin(0, true);
                        edgeContext
                                    .moveRightBoundWithMargin(0, true);
                        edgeContext
                                    .moveLowerBoundWithMargin(1, true);
                        break;
                    }
                    default: {
                        edgeContext
                                    .moveLowerBoundWithMargin(1, true);
                    }
                }

                edgeContext.moveUpperBound(1);
                cell.normalize();
                break;
            }

            case 3: {
                switch (arrow.getFlags()) {
                    case 1: {
                        edgeContext
                                    .moveRightBoundWithMargin(0, true);
                        break;
                    }
                    case 2: {
                        edgeContext
                                    .moveUpperBoundWithMargin(0, true);
                        break;
                    }
                    case 4: {
                        edgeContext
                                    .moveLeftBoundWithMargin(0, true);
                        edgeContext
                                    .moveRightBoundWithMargin(1, true);
                        break;
                    }
                }

                edgeContext.moveLowerBound(1);
                cell.normalize();
                break;
            }

            // Side values outside 0 to 3 skip every bound move and only normalize the cell.
            default: {
                cell.normalize();
                break;
            }
        }
    }
}
