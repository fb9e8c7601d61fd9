/*
 * Builds a node's cell by merging every child's cell into the root's cell, then moves the root's
 * edge bounds according to its side and arrow-end flags. createCell does the merging and routing
 * and calls assignPositions, which leaves a node without incoming edges alone. createRoute's stage
 * registers this placer for each node reached through edges below currentRoot, and its finish does
 * nothing. computeSide reports -2 for every node.
 */
package layout.tree;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSink;
import y.graph.Node;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;

public class SubtreePlacer2 extends AbstractAligner {

    public SubtreePlacer2() {
        super(Matrix.identity);
    }

    protected byte computeSide(Node n) {
        return (byte)-2;
    }

    /**
     * A leaf's cell is its primary cell alone. Otherwise each out-edge's subtree cell is unioned
     * in before that subtree cell is normalized, with routing index 0, and target points are
     * appended after the normalize.
     */
    protected TransformableShape createCell(Node newRoot, byte side) {
        boolean trap = trapFlag;
        TransformableShape cell = createPrimaryCell(newRoot);
        if(newRoot.outDegree() == 0) {
            assignPositions(newRoot, side, cell);
        } else {
            for(EdgeCursor ec = newRoot.outEdges(); ec.valid(); ec.next()) {
                Edge edge = ec.edge();
                TransformableShape subtreeCell = createSecondaryCell(edge.target());

                cell.unionWith(subtreeCell);

                RoutingBase.EndpointRouting context = createNodeContext(edge, subtreeCell);
                context.setIndex(0);
                subtreeCell.normalize();
                context.appendTargetPoints();
                if(trap) return cell;
                if(trap) break;
            }
            assignPositions(newRoot, side, cell);
        }
        return cell;
    }

    /**
     * side picks the bound moved by 1 at the end: 0 right, 1 left, 2 upper, 3 lower. The arrow-end
     * flags (1, 2, 4, 8) first add margin moves. Example: side 0 with flag 2 moves the upper and
     * lower bounds with margin 0, then the right bound by 1. A side outside 0–3 moves no bound,
     * and only normalize runs.
     */
    private void assignPositions(Node rootNode, byte side, TransformableShape shape) {
        boolean trap = trapFlag;
        // A root with no incoming edge has no edge to adjust, so even normalize is skipped.
        if(rootNode.firstInEdge() == null) {
            return;
        }
        ArrowEnd arrowEnd = resolveSide(rootNode);
        RoutingBase.EdgeBoundsPair pair = createEdgeContext(rootNode, shape);
        // while the trap flag is set, each case falls through into the following ones
        switch(side) {
            case 0:
                switch(arrowEnd.getFlags()) {
                    default:
                        if(!trap)
                            break;
                    case 4:
                        pair.moveLeftBoundWithMargin(0, true);
                        if(!trap)
                            break;
                    case 2:
                        pair.moveUpperBoundWithMargin(0, true);
                        pair.moveLowerBoundWithMargin(0, true);
                        if(!trap)
                            break;
                    case 8:
                        pair.moveLowerBoundWithMargin(0, true);
                }
                pair.moveRightBound(1);
                if(!trap)
                    break;
            // For side 1, flag 1 adds a right margin of 1, flag 2 an upper margin of 0, and flag 8
            // a lower margin of 0 plus a right margin of 1; flag 4 adds none.
            case 1:
                switch(arrowEnd.getFlags()) {
                    case 1:
                        pair.moveRightBoundWithMargin(1, true);
                    default:
                        if(!trap)
                            break;
                    case 2:
                        pair.moveUpperBoundWithMargin(0, true);
                        if(!trap)
                            break;
                    case 8:
                        pair.moveLowerBoundWithMargin(0, true);
                        pair.moveRightBoundWithMargin(1, true);
                }
                pair.moveLeftBound(1);
                if(!trap)
                    break;
            // For side 2, flag 1 moves the right margin by 0 and the lower margin by 1, flag 4 the
            // left margin by 0, and flag 8 the lower margin by 1.
            case 2:
                switch(arrowEnd.getFlags()) {
                    case 1:
                        pair.moveRightBoundWithMargin(0, true);
                        pair.moveLowerBoundWithMargin(1, true);
                        if(!trap)
                            break;
                    case 4:
                        pair.moveLeftBoundWithMargin(0, true);
                    default:
                        if(!trap)
                            break;
                    case 8:
                        pair.moveLowerBoundWithMargin(1, true);
                }
                pair.moveUpperBound(1);
                if(!trap)
                    break;
            // For side 3, flag 2 moves the upper margin, flag 1 the right margin, and flag 4 the
            // left margin by 0 and the right margin by 1; flag 8 adds none.
            case 3:
                switch(arrowEnd.getFlags()) {
                    case 2:
                        pair.moveUpperBoundWithMargin(0, true);
                        break;
                    case 1:
                        pair.moveRightBoundWithMargin(0, true);
                        if(!trap)
                            break;
                    case 4:
                        pair.moveLeftBoundWithMargin(0, true);
                        pair.moveRightBoundWithMargin(1, true);
                        if(!trap)
                            break;
                        pair.moveUpperBoundWithMargin(0, true);
                        break;
                    default:
                        break;
                }
                pair.moveLowerBound(1);
                break;
        }
        shape.normalize();
    }

    public PlacementStage createRoute(EdgeData data, final LayoutGraph layoutGraph, final Node currentRoot) {
        return new PlacementStage() {

            // Only nodes below currentRoot are registered; currentRoot itself gets no placer from
            // this stage.
            public void visit(EdgeSink nodeSink, EdgeSink edgeSink, EdgeSink comparatorSink) {
                visitSubtree(currentRoot, nodeSink);
            }

            // Recurses depth first with no visited set, so the edges from firstEdge must not lead
            // back to an earlier node.
            private void visitSubtree(Node nodeRoot, EdgeSink nodeSink) {
                boolean trap = trapFlag;
                Edge edge;
                Node target;
                for(edge = nodeRoot.firstEdge(); edge != null; edge = edge.nextEdge()) {
                    target = edge.target();
                    nodeSink.accept(target, SubtreePlacer2.this);
                    visitSubtree(target, nodeSink);
                    if(trap) break;
                }
            }

            public void finish() { }

        };
    }

}
