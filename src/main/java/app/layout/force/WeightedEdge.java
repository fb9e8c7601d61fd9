/*
 * The edge contract the force models read: stiffness, length and the contexts of both end nodes.
 */
package app.layout.force;

public interface WeightedEdge {

    double getStiffness();

    double getLength();

    NodeContext getStartNode();

    NodeContext getEndNode();

}
