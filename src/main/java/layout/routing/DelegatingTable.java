package layout.routing;

import app.geometry.Point3;
import y.graph.Edge;
import y.graph.EdgeList;
import y.graph.ListCell;

/**
 * A {@link LayoutView} that forwards all calls to another view and
 * additionally holds an array of {@link Point3}.
 */
class DelegatingTable implements LayoutView {

    private LayoutView delegate;
    private Point3[] ports;

    /**
     * Creates a new view that delegates all method calls.
     * @param delegate the view to which the calls are delegated.
     */
    public DelegatingTable(final LayoutView delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns the array of {@link Point3}, creating it on first access.
     */
    public Point3[] getPorts() {
        if (ports == null) {
            ports = new Point3[4];
        }
        return ports;
    }

    /**
     * Every LayoutView call below is forwarded unchanged, including any exception the delegate
     * throws.
     */
    public void setRoot(Edge edge) {
        delegate.setRoot(edge);
    }

    public ListCell getLayout() {
        return delegate.getLayout();
    }

    public RouteMetrics getLane(final int side) {
        return delegate.getLane(side);
    }

    public double getWidth(int side) {
        return delegate.getWidth(side);
    }

    public EdgeList getGraph() {
        return delegate.getGraph();
    }

    public RouteMetrics getItemAt(final int side) {
        return delegate.getItemAt(side);
    }

    public double getOffset(int side) {
        return delegate.getOffset(side);
    }

    public RouteMetrics getSegment(final int side) {
        return delegate.getSegment(side);
    }

    public double getHeight(int side) {
        return delegate.getHeight(side);
    }

    public int getLevel(int side) {
        return delegate.getLevel(side);
    }

}
