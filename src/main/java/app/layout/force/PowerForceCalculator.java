/*
 * Builds a force on a node toward its neighbors along incident edges. Its size follows distance
 * over the edge's getLength(), raised to the power mode. Self-loops and neighbors at the same spot
 * are left out. The caller's point is cleared first and then receives the result.
 */
package app.layout.force;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;

class PowerForceCalculator implements ForceModel {

    /**
     * Exponent of the force curve. Values 1 and 2 have shortcut formulas; any other value goes
     * through ForceMath.power, which throws on negatives.
     */
    private int mode = 1;

    public int getMode() {
        return mode;
    }

    public void setMode(int i) {
        mode = i;
    }


    public Vector2 computeForce(NodeContext nodecontext, LayoutContext layoutcontext,
            MutablePoint point) {
        boolean booleandebug = ForceLayout.debugFlag;
        Node node = nodecontext.getNode();
        Vector2 point1 = nodecontext.getPosition();
        point.clear();
        for (EdgeCursor edgecursor = node.edges();edgecursor.isValid();) {
            Edge edge = edgecursor.edge();
            Node node1 = edge.opposite(node);
            // A self-loop's opposite end is the node itself, so it is skipped.
            if(node1 != node) {
                ForceContext forcecontext = layoutcontext.getLayoutData();
                NodeContext nodecontext1 = forcecontext.wrapNode(node1);
                double d = forcecontext.wrapEdge(edge).getLength();
                Vector2 point2 = nodecontext1.getPosition();
                double d1 = point2.getX() - point1.getX();
                double d2 = point2.getY() - point1.getY();
                double d3 = point2.getZ() - point1.getZ();
                double length = Math.sqrt(d1 * d1 + d2 * d2 + d3 * d3);
                if(length < 0.001D) {
                    // nodes at the same position exert no force
                } else {
                    // A zero edge length would divide by zero below, so it is raised to 0.001.
                    if(d == 0.0D) {
                        d = 0.001D;
                    }
                    double mod = 0.0D;
                                                        // In every mode the offset times mod has magnitude
                                                        // (length / d)^mode and points at the neighbor.
                                                        // Length 10, d 5 and mode 2 give mod 0.4 and a
                                                        // vector of size 4 = 2².
                                                        switch (mode) {
                            case 1:
                                mod =  1.0D / d;
                                break;
                            case 2:
                                mod =  length / (d * d);
                                break;
                            default:
                                mod= ForceMath.power(length / d, mode) / length;
                        }
                    point.setXYZ(d1 * mod, d2 * mod, d3 * mod);
                }
            }
            edgecursor.next();
            if (booleandebug) {
                break;
            }
        }
        return point;
    }
}
