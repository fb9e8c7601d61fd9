/*
 * Holds an edge list of ports and derives positions from two running sequences: one starts at
 * offset + leftMargin and advances by step, the other starts at startPosition + portExtent and
 * advances by spacing. The getters report where the last port of each sequence falls for the
 * current port count, and getCenterX and getCenterY add a trailing margin to that. getRightX and
 * getLeftX hand out successive positions from cached cursors, which every setter and updateCache
 * rewind to the start. lineAt turns a pair of positions into a point through scaleX and scaleY,
 * which a subclass supplies.
 */
package layout.routing;

import app.geometry.Point2;

/**
 * Base for placing a list of ports at fixed steps along a side.
 */
abstract class AbstractPortLayout implements LayoutPhaseStep, RouteMetrics {
    protected double startPosition = 0.0;
    protected double spacing = 10.0;
    protected double portExtent = 20.0;
    protected double offset = 0.0;
    protected double step = 10.0;
    protected double leftMargin = 0.0;
    /**
     * rightMargin and bottomMargin start at 0 and are added only by getCenterY and getCenterX,
     * after the last position.
     */
    protected double rightMargin;
    protected double bottomMargin;
    /**
     * Cursors for getRightX and getLeftX; updateCache rewinds them to offset + leftMargin and
     * startPosition + portExtent.
     */
    private double cachedStart;
    private double cachedEnd;
    private y.graph.EdgeList ports;

    public AbstractPortLayout() {
        updateCache();
    }

    public double getTopY() {
        int count = size();
        if(count < 1) return offset;
        // With offset 0, leftMargin 0, step 10 and three ports this gives 0 + 0 + 2 * 10 = 20, the
        // position of the third port.
        return offset + leftMargin + (count - 1) * step;
    }

    public double getBottomY() {
        int count = size();
        if(count < 1) return startPosition;
        return startPosition + portExtent + (count - 1) * spacing;
    }

    public double getCenterY() {
       int count = size();
       if(count < 1) return offset;
       return offset + leftMargin + (count - 1) * step + rightMargin;
    }

    public double getCenterX() {
        int count = size();
        if(count < 1) return startPosition;
        return startPosition + portExtent + (count - 1) * spacing + bottomMargin;
    }

    public void updateCache() {
        cachedStart = offset + leftMargin;
        cachedEnd = startPosition + portExtent;
    }

    public double getRightX() {
        double start = cachedStart;
        // Each call returns the cursor and then moves it one step on, so after updateCache the
        // n-th call yields the value getTopY reports for n ports.
        cachedStart += step;
        return start;
    }

    public double getLeftX() {
        double end = cachedEnd;
        cachedEnd += spacing;
        return end;
    }

    public void setTopY(double val) {
        leftMargin = val;
        updateCache();
    }

    public void setBottomY(double val) {
        portExtent = val;
        updateCache();
    }

    public void setCenterX(double val) {
        offset = val;
        updateCache();
    }

    public void setHeight(double val) {
        rightMargin = val;
        // One value sets both the trailing margin and the step between ports.
        step = val;
        updateCache();
    }

    public void setWidth(double val) {
        rightMargin = val;
        updateCache();
    }

    public void setLeftX(double val) {
        startPosition = val;
        updateCache();
    }

    public void setRightX(double val) {
        bottomMargin = val;
        spacing = val;
        updateCache();
    }

    public void setCenterY(double val) {
        bottomMargin = val;
        updateCache();
    }

    public void addPoint(y.graph.Edge edge) {
        getPorts().add(edge);
    }

    public int size() {
        // A list that was never created counts as empty, so the getters fall back to their start
        // values without allocating it.
        return (this.ports != null) ? this.ports.size() : 0;
    }

    /** The number of ports on the list; see {@link #size()}. */
    public int getSide() {
        return size();
    }

    /** The edges whose ports are on the list; see {@link #getPorts()}. */
    public y.graph.EdgeList getPoints() {
        return getPorts();
    }

    public y.graph.EdgeList getPorts() {
        // Created on first use; addPoint, removePoint and getPoints all go through here.
        if(this.ports == null) {
            this.ports = new y.graph.EdgeList();
        }
        return this.ports;
    }

    public Point2 lineAt(double left, double right) {
        return new Point2(scaleX(left, right), scaleY(left, right));
    }

    public void removePoint(y.graph.Edge edge) {
        getPorts().remove(edge);
    }
}
