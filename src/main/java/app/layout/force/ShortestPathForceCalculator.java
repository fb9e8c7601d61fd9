/*
 * Sums forces on a node from all nodes within maxHops edges, reached by a breadth-first walk. Each
 * node reached pulls along the unit direction toward it by (gap / path weight)^mode. That pull is
 * damped by decayRate once for each hop beyond the first. The gap is the center distance minus
 * both radii, and the path weight is the stiffness summed along the walk.
 */
package app.layout.force;

import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

class ShortestPathForceCalculator implements ForceModel {

    /**
     * Damping per hop. With the default 0.5, neighbors count fully, nodes two hops away count half
     * and nodes three hops away a quarter.
     */
    private double decayRate;
    private int mode;
    /**
     * The default of 1 limits the walk to direct neighbors.
     */
    private int maxHops;

    public int getMaxHops() {
        return maxHops;
    }

    public void setMaxHops(int i) {
        maxHops = i;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int i) {
        mode = i;
    }

    public double getDecayRate() {
        return decayRate;
    }

    public void setDecayRate(double d) {
        decayRate = d;
    }

    public ShortestPathForceCalculator() {
        decayRate = 0.5D;
        mode = 1;
        maxHops = 1;
    }


    public Vector2 computeForce(NodeContext nodecontext, LayoutContext layoutcontext,
            MutablePoint point) {
        boolean booleandebug = ForceLayout.debugFlag;
        ForceContext forcecontext = layoutcontext.getLayoutData();
        // These arrays are indexed by Node.index(), so getNodeCount() must exceed every node index.
        boolean[] aflag = new boolean[forcecontext.getNodeCount()];
        int[] ai = new int[forcecontext.getNodeCount()];
        double[] ad = new double[forcecontext.getNodeCount()];
        Vector2 point1 = nodecontext.getPosition();
        Node node = nodecontext.getNode();
        NodeList nodelist = new NodeList();
        point.clear();
        // The start node is marked visited at hop 0, so it is never queued again and exerts no
        // force on itself.
        aflag[node.index()] = true;
        ai[node.index()] = 0;
        Node node2 = node;
        MutablePoint direction = new Point3F();
        // breadth-first walk up to maxHops, accumulating path lengths
        while (node2 != null) {
            int i = ai[node2.index()];
            if(i != 0) {
                Vector2 point2 = forcecontext.wrapNode(node2).getPosition();
                point2.subtract(point1, direction);
                double distance = point1.distanceTo(point2);
                // Overlapping or touching radii would give a zero or negative gap, so the gap is
                // floored at 0.001.
                double d = Math.max(distance - (nodecontext.getRadius() + forcecontext.wrapNode(node2).getRadius()), 0.001D);
                double d1 = ad[node2.index()];
                // Normalizing is skipped for nodes that nearly coincide, which leaves the short
                // raw offset.
                if(distance > 0.001D) {
                    direction.scale(1.0D / distance);
                }
                double mod = 0.0D;
                                                        switch (mode) {
                            case 1:
                                // A gap of 20 over a path weight of 10 gives 2 in mode 1 and 4 in
                                // mode 2.
                                mod =  d / d1;
                                break;
                            case 2:
                                mod =  d * d / (d1 * d1);
                                break;
                            default:
                                mod= ForceMath.power(d / d1, mode);
                        }
                direction.scale(mod * ForceMath.power(decayRate, i - 1));
                point.addVector(direction);
            }
            if(i < maxHops) {
                NodeCursor nodecursor = node2.neighbors();
                do {
                    if(!nodecursor.isValid()) {
                        break;
                    }
                    Node node1 = nodecursor.node();
                    // Each node is queued once, so its path weight is summed along the first path
                    // that reached it. That path has the fewest hops but not necessarily the least
                    // weight.
                    if(!aflag[node1.index()]) {
                        aflag[node1.index()] = true;
                        ai[node1.index()] = i + 1;
                        // Each edge adds at least 0.001, so the path weight divided by above is
                        // never zero.
                        ad[node1.index()] = ad[node2.index()] + Math.max(forcecontext.wrapEdge(node2.getEdge(node1)).getStiffness(), 0.001D);
                        nodelist.append(node1);
                    }
                    nodecursor.next();
                } while (!booleandebug);
            }
            if(nodelist.isEmpty()) {
                break;
            }
            node2 = nodelist.pop();
            if(booleandebug) {
                break;
            }
        }
        return point;
    }
}
