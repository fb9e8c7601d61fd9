/*
 * Compares nodes, or edges by their end nodes, like the int-rank comparator, but node values are
 * doubles read from a NodeMap and port keys are doubles from leftWeight and rightWeight. The mode
 * fixed at construction picks whether Nodes or Edges are compared and which keys are chained: node
 * value, port weight, the other end's node value, the other end's port weight. There are no
 * coordinate modes here. The port weights use the point's coordinates whether or not the end is
 * strong, scaled by 1/10000.
 */
package layout.hierarchic;

import java.util.Comparator;

import app.cursor.ArraySorter2;
import app.geometry.Point2;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.Node;
import y.graph.NodeMap;

class WeightedOrderComparator implements Comparator{

    public static final byte SOURCE_ORDER = 0;
    public static final byte TARGET_ORDER = 1;
    public static final byte NODE_ORDER = 2;
    public static final byte TARGET_END_ORDER = 3;
    public static final byte SOURCE_END_ORDER = 4;

    /**
     * The NodeMap of node values. The LayoutGraph is taken from each edge in
     * compare.
     */
    protected NodeMap values;
    /**
     * Should be one of the five constants above; other values fail only when compare runs.
     */
    protected byte mode;

    public WeightedOrderComparator(NodeMap values, byte mode){
        this.values = values;
        // the data of the nodes is contained
        // into this NodeMap.
        this.mode = mode;
    }

    /**
     * Edges are expected in every mode except NODE_ORDER. The graph comes from the first edge, so
     * both edges should lie in one LayoutGraph.
     */
    public int compare(Object v1, Object v2){
        switch (mode){
            case SOURCE_ORDER: {  //indegree
                Edge e1 = (Edge)v1;
                Edge e2 = (Edge)v2;
                LayoutGraph igraph = (LayoutGraph)e1.graph();
                Node s1 = e1.source();
                Node s2 = e2.source();
                // Source values decide first; ties fall to the source port weight, then the target
                // values, then the target port weight.
                int rval = ArraySorter2.compare(values.getDouble(s1),values.getDouble(s2));
                if (rval == 0){
                    rval = ArraySorter2.compare(rightWeight(ArrowEnd.getSource(igraph, e1),igraph.getSourcePoint(e1)),
                            rightWeight(ArrowEnd.getSource(igraph, e2),igraph.getSourcePoint(e2)));
                    if (rval == 0){
                        rval = ArraySorter2.compare(values.getDouble(e1.target()),values.getDouble(e2.target()));
                        if (rval == 0){
                            rval = ArraySorter2.compare(leftWeight(ArrowEnd.getTarget(igraph, e1),igraph.getTargetPoint(e1)),
                                    leftWeight(ArrowEnd.getTarget(igraph, e2),igraph.getTargetPoint(e2)));
                        }
                    }
                }
                return rval;
            }
            case TARGET_ORDER: { //outdegree
                Edge e1 = (Edge)v1;
                Edge e2 = (Edge)v2;
                LayoutGraph igraph = (LayoutGraph)e1.graph();
                Node t1 = e1.target();
                Node t2 = e2.target();
                // Mirror of SOURCE_ORDER, starting from the target end.
                int rval = ArraySorter2.compare(values.getDouble(t1),values.getDouble(t2));
                if (rval == 0){
                    rval = ArraySorter2.compare(leftWeight(ArrowEnd.getTarget(igraph, e1),igraph.getTargetPoint(e1)),
                            leftWeight(ArrowEnd.getTarget(igraph, e2),igraph.getTargetPoint(e2)));
                    if (rval == 0){
                        rval = ArraySorter2.compare(values.getDouble(e1.source()),values.getDouble(e2.source()));
                        if (rval == 0){
                            rval = ArraySorter2.compare(rightWeight(ArrowEnd.getSource(igraph, e1),igraph.getSourcePoint(e1)),
                                    rightWeight(ArrowEnd.getSource(igraph, e2),igraph.getSourcePoint(e2)));
                        }
                    }
                }
                return rval;
            }
            case NODE_ORDER: { // order of the nodes themselves
                // The raw arguments are passed to the NodeMap without a cast to Node.
                return ArraySorter2.compare(values.getDouble(v1),values.getDouble(v2));
            }
            case TARGET_END_ORDER: {  // sort by left end of edges
                Edge e1 = (Edge)v1;
                Edge e2 = (Edge)v2;
                LayoutGraph igraph = (LayoutGraph)e1.graph();
                return ArraySorter2.compare(leftWeight(ArrowEnd.getTarget(igraph, e1),igraph.getTargetPoint(e1)),
                        leftWeight(ArrowEnd.getTarget(igraph, e2),igraph.getTargetPoint(e2)));
            }
            case SOURCE_END_ORDER: {   // sort by right end of edges
                Edge e1 = (Edge)v1;
                Edge e2 = (Edge)v2;
                LayoutGraph igraph = (LayoutGraph)e1.graph();
                return ArraySorter2.compare(rightWeight(ArrowEnd.getSource(igraph, e1),igraph.getSourcePoint(e1)),
                        rightWeight(ArrowEnd.getSource(igraph, e2),igraph.getSourcePoint(e2)));
            }
            default:
                throw new IllegalStateException("Unknown mode "+mode);
        }
    }

    /**
     * Left weight for a target port: null gives 0, north near 0.1 and falling as y grows, south
     * near -0.1 and rising with y, west below -0.3, any other side x/10000. Example: north at
     * y=300 gives 0.1-0.03=0.07; west at x=500 gives -0.35.
     */
    public static double leftWeight(ArrowEnd end, Point2 pnt){
        if (end == null){
            return 0.0;
        }
        double x = pnt.x;
        double y = pnt.y;
        if (end.isNorth()){
            return 0.1d-(y/10000);
        }
        if (end.isSouth()){
            return -0.1d+(y/10000);
        }
        if (end.isWest()){
            return -0.3d-(x/10000);
        }
        return (x/10000);
    }

    /**
     * Mirror for source ports: north at y=300 gives 0.13, south at y=300 gives -0.13, east at
     * x=500 gives -0.35, other sides x/10000.
     */
    public static double rightWeight(ArrowEnd end, Point2 pnt){
        if (end == null){
            return 0;
        }
        double x = pnt.x;
        double y = pnt.y;
        if (end.isNorth()){
            return 0.1d+(y/10000);
        }
        if (end.isSouth()){
            return -0.1d-(y/10000);
        }
        if (end.isEast()){
            return -0.3d-(x/10000);
        }
        return (x/10000);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof WeightedOrderComparator)) {
            return false;
        } else {
            // Requires the same NodeMap object, not just equal contents, and the same mode.
            return (this == obj || (values == ((WeightedOrderComparator)obj).values && mode == ((WeightedOrderComparator)obj).mode));
        }
    }

    public int hashCode() {
        // Equal instances share one NodeMap object and one mode, so they get equal hashes.
        return 31*(values!=null?values.hashCode():0)+mode;
    }
}
