package layout.routing;

/**
 * The lengths that an edge of the layered layout keeps at its ends before it may bend, and the
 * distance it keeps from other edges.
 */
public interface EdgeMetrics {
    double getSourceLength();

    double getTargetLength();

    double getDistance();
}
