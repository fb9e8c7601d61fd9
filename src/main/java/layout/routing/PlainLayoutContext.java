/*
 * Gives default answers to every edge query: kind 0, an edge that is directed but not locked,
 * selected, reversed or upward, and null for each constraint, candidate list, label, port, group
 * id, setting and metric. Subclasses override only the answers they hold.
 */
package layout.routing;

import java.util.Collection;

import app.layout.ArrowEnd;
import y.graph.Edge;
import y.graph.Node;

/**
 * The edge information of the layerings in this package: a plain directed edge with no port
 * constraints, candidates, group ids or settings, never locked. Subclasses give what they hold.
 */
abstract class PlainLayoutContext implements LayoutContext {

    public byte getKind() {
        return 0;
    }

    public Node getRoot() {
        return null;
    }

    public Edge getOriginalEdge() {
        return null;
    }

    public ArrowEnd getSourceConstraint() {
        return null;
    }

    /**
     * This is null rather than an empty collection; PortCandidateSequencer.getCandidates passes
     * such a null on unchanged when no constraint is attached.
     */
    public Collection getSourceCandidates() {
        return null;
    }

    public ArrowEnd getTargetConstraint() {
        return null;
    }

    public Collection getTargetCandidates() {
        return null;
    }

    public Object getUserData() {
        return null;
    }

    public Object getLabels() {
        return null;
    }

    public Object getPorts() {
        return null;
    }

    public boolean isDirected() {
        return true;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isSelected() {
        return false;
    }

    public boolean isReversed() {
        return false;
    }

    public LayoutSettings getLayoutState() {
        return null;
    }

    public EdgeMetrics getMetrics() {
        return null;
    }

    public Object getSourceGroupId() {
        return null;
    }

    public Object getTargetGroupId() {
        return null;
    }

    public boolean isUpward() {
        return false;
    }

    /**
     * Locking does nothing here, so isLocked keeps returning false unless a subclass overrides
     * both methods.
     */
    public void setLocked(boolean doLock) {
    }
}
