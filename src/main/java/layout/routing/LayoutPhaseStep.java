package layout.routing;

/**
 * Turns the two positions of a port along a node side into the port's offset from the node
 * center.
 */
interface LayoutPhaseStep {

    /** The x offset from the node center of the port at the given positions. */
    double scaleX(double posa, double posb);

    /** The y offset from the node center of the port at the given positions. */
    double scaleY(double posa, double posb);
}
