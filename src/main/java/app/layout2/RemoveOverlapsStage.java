package app.layout2;

import java.util.ArrayList;

import app.cursor.GraphEditor;
import app.geometry.IntervalSweep;
import app.layout.AbstractLayoutStage;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import graph.algorithms.Deadline;

/**
 * Runs the child layout first, then pushes nodes apart with a stress model until no overlaps
 * remain or the deadline, the time limit or a stop request ends the work.
 */
public class RemoveOverlapsStage extends AbstractLayoutStage {
    public static final Object FIXED_NODE_KEY = "y.layout.organic.OrganicRemoveOverlapsStage.FIXED_NODE_DPKEY";

    /* Iteration stops when the overall force of the model
       changes not more than RELATIVE_TOLERANCE times
       the previous force */
    private static final double RELATIVE_TOLERANCE = 1.0e-4;

    /* Extra margin that is applied when overlaps are removed by elevating the y-coordinates */
    static final double EXTRA_MARGIN = 0.1;

    private double nodeDistance = 10.0;
    private long timeLimit = Long.MAX_VALUE;
    private long startTime;
    private int iterationCount;
    private boolean stopRequested;

    public RemoveOverlapsStage(LayouterKeys layouter) {
        super(layouter);
    }

    public RemoveOverlapsStage() {
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(long timeLimit) {
        // Negative limits become 0. With 0, the first time check (after 1500 iterations) stops the
        // run.
        this.timeLimit = Math.max(0, timeLimit);
    }

    public double getNodeDistance() {
        return nodeDistance;
    }

    public void setNodeDistance(double nodeDistance) {
        this.nodeDistance = nodeDistance;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        if (getChild() != null) {
            getChild().doLayout(graph);
        }

        // Timing and counters are reset on every call, so one stage instance can lay out several
        // graphs in turn.
        startTime = System.currentTimeMillis();
        stopRequested = false;
        iterationCount = 0;

        GraphEditor cursor = new GraphEditor(graph);
        cursor.hideEdges(graph.getEdgeCursor());

        StressModel model = new StressModel(graph, nodeDistance);
        double force = Double.MAX_VALUE;

        Deadline deadline = Deadline.getOrDefault(graph);

        // First phase: triangulate, refresh ideal edge lengths and relax until the model force
        // reaches exactly zero or stops dropping. Moving nodes can create new small overlaps, so
        // this repeats.
        while (!deadline.isExpired() && !stopRequested && force > 0.0) {
            double lastForce = force;
            // build triangulation; used to identify possible overlapping pairs
            Triangulator.buildTriangulation(model);

            for (int count = 0; count < model.getEdgeCount(); ++count) {
                model.getEdge(count).updateIdealLength();
            }

            // remove the overlaps;
            // by iterating, small overlaps may occur again
            force = removeOverlaps(model);
            if (lastForce - force <= RELATIVE_TOLERANCE * lastForce) {
                break;
            }
        }

        boolean someOverlapsLeft = true;
        // Second phase: a sweep over node intervals catches overlaps that triangulation missed.
        // The loop ends once a sweep reports no pair.
        while (!deadline.isExpired() && !stopRequested && someOverlapsLeft) {
            Triangulator.buildTriangulation(model);

            // sweep to identify pairs of nodes
            // that are still overlapping
            MoveRecorder recorder = new MoveRecorder(model);

            IntervalSweep.sweepIntervals(model.getNodeList(), recorder);

            // remove remaining overlaps;
            // the sweep is needed to identify small overlaps
            // that may not have been found by triangulation
            someOverlapsLeft = recorder.isMoved();
            if (someOverlapsLeft) {
                for (int count = 0; count < model.getEdgeCount(); ++count) {
                    model.getEdge(count).updateIdealLength();
                }

                removeOverlaps(model);
            }
        }

        // Positions are written back even when a deadline or stop request ended either phase
        // early.
        model.updateCoordinates();

        cursor.unhideAll();
    }

    /**
     * Removes the remaining overlaps of the given stress model.
     * Returns the overall force after all overlaps have been removed
     * or the relative tolerance or time limit has been reached.
     */
    private double removeOverlaps(StressModel model) {
        double force = model.relax();
        if (force == 0.0)
            return 0.0;

        // Starting at twice the force lets the first tolerance test pass. Example: force 10 gives
        // oldf 20, and 20 - 10 = 10 > 2e-3.
        double oldf = force * 2.0;

        ArrayList nodeList = model.getMovableNodes();

        // Stops once one iteration lowers the force by no more than RELATIVE_TOLERANCE of the
        // previous force. Example: 100 to 99.995 is a drop of 0.005, which is not above 0.01.
        while (force > 0.0 && oldf - force > RELATIVE_TOLERANCE * oldf) {
            oldf = force;
            ++iterationCount;

            for (int i = 0; i < nodeList.size(); i++) {
                LayoutNode node = (LayoutNode) nodeList.get(i);
                // Nodes with no pending move, or already flagged against a fixed neighbor, keep
                // their position until commitMove clears the flag.
                if (node.getPendingMove() <= 0.0 || node.isMoved())
                    continue;

                // compute ideal location considering all edges at once
                double x = 0.0;
                double y = 0.0;
                double w = 0.0;
                // Highest y among fixed neighbors. It stays at -Double.MAX_VALUE when there is
                // none.
                double m = -Double.MAX_VALUE;

                for (int k = 0; k < node.getEdgeCount(); ++k) {
                    SpringEdge e = node.getEdge(k);
                    LayoutNode neighbor = e.getOpposite(node);

                    double tx = neighbor.getPosX();
                    double ty = neighbor.getPosY();
                    if (neighbor.isFixed() && m < ty)
                        m = ty;

                    double dx = node.getPosX() - tx;
                    double dy = node.getPosY() - ty;

                    // Ratio of ideal to current length. tx + D * dx places the node at the ideal
                    // length from the neighbor, in its current direction, or straight up when both
                    // share one position.
                    double len = Math.sqrt(dx * dx + dy * dy);
                    if (len == 0.0) {
                        dy = 1.0;
                        len = 1.0;
                    }
                    double D = e.getIdealLength() / len;

                    double tw = e.getStiffness();

                    x += tw * (tx + D * dx);
                    y += tw * (ty + D * dy);
                    w += tw;
                }

                // New position is the stiffness-weighted average of the targets from all edges.
                node.setPosX(x / w);
                // setPosY ignores any value at or below the node's max load.
                node.setPosY(y / w);

                // adjust force of edges and recompute
                // overall force of model and node
                for (int k = 0; k < node.getEdgeCount(); ++k) {
                    SpringEdge e = node.getEdge(k);
                    double o = e.getEnergy();
                    double n = e.computeEnergy();
                    double f = n - o;

                    LayoutNode neighbor = e.getOpposite(node);
                    // Energy toward a fixed neighbor that did not drop flags the node, and the
                    // node is lifted below.
                    if (neighbor.isFixed() && n >= o && n > 0.0) {
                        node.setMoved(true);
                    }

                    if (f != 0.0) {
                        force += f;
                        // Both endpoints take the energy change, so the neighbor's pending move
                        // changes too.
                        e.getSource().addMove(f);
                        e.getTarget().addMove(f);
                    }
                }

                // if the force has been shifted across a fixed node
                // then the new position must be corrected
                double p = node.getPendingMove();
                double c = node.getCommittedMove();
                if (p >= c && node.isMoved()) {
                    // Lifts the node above the highest fixed neighbor by EXTRA_MARGIN.
                    node.raiseMaxLoad(m + EXTRA_MARGIN);
                }
            }

            // The clock is read only every 1500 iterations. iterationCount carries over between
            // calls and the two phases.
            if (iterationCount == 1500) {
                iterationCount = 0;
                if (System.currentTimeMillis() - startTime > timeLimit) {
                    stopRequested = true;
                    break;
                }
            }
        }
        return force;
    }

    private static class MoveRecorder implements IntervalSweep.PairAction {

        private final StressModel target;
        private boolean moved;

        MoveRecorder(StressModel target) {
            this.target = target;
        }

        public boolean isMoved() {
            return moved;
        }

        public void accept(Object a, Object b) {
            LayoutNode n1 = (LayoutNode) a;
            LayoutNode n2 = (LayoutNode) b;
            // A pair of fixed nodes is skipped because neither can move. Any other pair gets an
            // edge and forces another round.
            if (n1.isFixed() && n2.isFixed())
                return;

            target.addEdge(n1, n2);
            moved = true;
        }
    }
}
