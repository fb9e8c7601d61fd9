/*
 * Returns the difference between the layout center and the node's position, written into the point
 * the caller supplies.
 */
package app.layout.force;

public class DirectForceCalculator implements ForceModel {

    public Vector2 computeForce(NodeContext nodecontext, LayoutContext layoutcontext,
            MutablePoint point) {
        Vector2 point1 = layoutcontext.getLayoutData().getCenter();
        point1.subtract(nodecontext.getPosition(), point);
        return point;
    }

}
