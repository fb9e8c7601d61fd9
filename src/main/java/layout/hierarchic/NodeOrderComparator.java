/*
 * Sorts nodes, or edges by their end nodes, for the hierarchic layout. Each node's rank is an int
 * read from a caller-supplied array at the node's index. The byte mode fixed at construction
 * decides whether compare expects Nodes or Edges and which keys it chains. Edge modes compare node
 * ranks first, then break ties with port keys from leftOrderKey and rightOrderKey, or with raw x
 * coordinates in the two coordinate modes. The array is held by reference, so later changes to it
 * change the ordering and also what equals treats as equal.
 */
package layout.hierarchic;

import java.util.Comparator;

import app.cursor.ArraySorter2;
import app.geometry.Point2;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.Node;

class NodeOrderComparator implements Comparator{

    public static final byte SOURCE_ORDER = 0;
    public static final byte TARGET_ORDER = 1;
    public static final byte NODE_ORDER = 2;
    public static final byte TARGET_END_ORDER = 3;
    public static final byte SOURCE_END_ORDER = 4;
    public static final byte SOURCE_COORDINATE_ORDER = 5;
    public static final byte TARGET_COORDINATE_ORDER = 6;

    /**
     * Rank per node, read as indices[node.index()]; it must cover every node index of the graph
     * being sorted, or compare throws ArrayIndexOutOfBoundsException.
     */
    protected int[] indices;
    /**
     * Should be one of the seven constants above; any other value is accepted here and fails only
     * when compare runs.
     */
    protected byte mode;

    public NodeOrderComparator(int[] indices, byte mode){
        this.indices = indices;
        this.mode = mode;
    }

    /**
     * Arguments must be Edges in every mode except NODE_ORDER, which expects Nodes, or the cast
     * throws ClassCastException. The graph is taken from the first edge only, so both edges should
     * belong to the same LayoutGraph.
     */
    public int compare(Object v1, Object v2){
        switch (mode){
            case SOURCE_ORDER: {  //indegree
                Edge e1 = (Edge)v1;
                Edge e2 = (Edge)v2;
                LayoutGraph graph = (LayoutGraph)e1.graph();
                Node s1 = e1.source();
                Node s2 = e2.source();
                // Source rank decides first; ties fall through to the source port key, then the
                // target rank, then the target port key, so edges leaving one node are ordered by
                // where they leave it.
                int rval = ArraySorter2.compare(indices[s1.index()], indices[s2.index()]);
                if (rval == 0){
                    rval = ArraySorter2.compare(rightOrderKey(ArrowEnd.getSource(graph, e1),graph.getSourcePoint(e1)),
                            rightOrderKey(ArrowEnd.getSource(graph, e2),graph.getSourcePoint(e2)) );
                    if (rval == 0){
                        rval = ArraySorter2.compare(indices[e1.target().index()], indices[e2.target().index()]);
                        if (rval == 0){
                            rval = ArraySorter2.compare(leftOrderKey(ArrowEnd.getTarget(graph, e1),graph.getTargetPoint(e1)),
                                                   leftOrderKey(ArrowEnd.getTarget(graph, e2),graph.getTargetPoint(e2)));
                        }
                    }
                }
                return rval;
            }
            case TARGET_ORDER: { //outdegree
                Edge e1 = (Edge)v1;
                Edge e2 = (Edge)v2;
                LayoutGraph graph = (LayoutGraph)e1.graph();
                Node t1 = e1.target();
                Node t2 = e2.target();
                // Mirror of SOURCE_ORDER: target rank, then target port via leftOrderKey, then
                // source rank, then source port via rightOrderKey.
                int rval = ArraySorter2.compare(indices[t1.index()], indices[t2.index()]);
                if (rval == 0){
                    rval = ArraySorter2.compare(leftOrderKey(ArrowEnd.getTarget(graph, e1),graph.getTargetPoint(e1)),
                                           leftOrderKey(ArrowEnd.getTarget(graph, e2),graph.getTargetPoint(e2)));
                    if (rval == 0){
                        rval = ArraySorter2.compare(indices[e1.source().index()], indices[e2.source().index()]);
                        if (rval == 0){
                            rval = ArraySorter2.compare(rightOrderKey(ArrowEnd.getSource(graph, e1),graph.getSourcePoint(e1)),
                                                   rightOrderKey(ArrowEnd.getSource(graph, e2),graph.getSourcePoint(e2)) );
                        }
                    }
                }
                return rval;
            }
            case NODE_ORDER: { // order of the nodes themselves
                Node n1 = (Node)v1;
                Node n2 = (Node)v2;
                // Nodes with equal ranks compare as equal, so their relative order is left to the
                // sort that uses this comparator.
                return ArraySorter2.compare(indices[n1.index()], indices[n2.index()]);
            }
            case TARGET_END_ORDER: {  // sort by left end of edges
                Edge e1 = (Edge)v1;
                Edge e2 = (Edge)v2;
                LayoutGraph graph = (LayoutGraph)e1.graph();
                return ArraySorter2.compare(leftOrderKey(ArrowEnd.getTarget(graph, e1),graph.getTargetPoint(e1)),
                                       leftOrderKey(ArrowEnd.getTarget(graph, e2),graph.getTargetPoint(e2)));
            }
            case SOURCE_END_ORDER: {   // sort by right end of edges
                Edge e1 = (Edge)v1;
                Edge e2 = (Edge)v2;
                LayoutGraph graph = (LayoutGraph)e1.graph();
                return ArraySorter2.compare(rightOrderKey(ArrowEnd.getSource(graph, e1),graph.getSourcePoint(e1)),
                                      rightOrderKey(ArrowEnd.getSource(graph, e2),graph.getSourcePoint(e2)) );
            }
            case SOURCE_COORDINATE_ORDER: {   // indegree, x of from
                Edge e1 = (Edge)v1;
                Edge e2 = (Edge)v2;
                LayoutGraph graph = (LayoutGraph)e1.graph();
                Node s1 = e1.source();
                Node s2 = e2.source();
                int rval = ArraySorter2.compare(indices[s1.index()], indices[s2.index()]);
                if (rval == 0){
                    // Ties on source rank are broken by the raw x of the source point, then of the
                    // target point; port sides are not consulted.
                    rval = ArraySorter2.compare(graph.getSourcePoint(e1).x , graph.getSourcePoint(e2).x );
                    if (rval == 0){
                        rval = ArraySorter2.compare(graph.getTargetPoint(e1).x, graph.getTargetPoint(e2).x);
                    }
                }
                return rval;
            }
            case TARGET_COORDINATE_ORDER: {   // outdegree, x of to
                Edge e1 = (Edge)v1;
                Edge e2 = (Edge)v2;
                LayoutGraph graph = (LayoutGraph)e1.graph();
                Node t1 = e1.target();
                Node t2 = e2.target();
                int rval = ArraySorter2.compare(indices[t1.index()], indices[t2.index()]);
                if (rval == 0){
                    // Ties on target rank use the target point's x first, then the source point's
                    // x.
                    rval = ArraySorter2.compare(graph.getTargetPoint(e1).x, graph.getTargetPoint(e2).x);
                    if (rval == 0){
                        rval = ArraySorter2.compare(graph.getSourcePoint(e1).x, graph.getSourcePoint(e2).x);
                    }
                }
                return rval;
            }
            default:
                // Reached only when compare runs with a mode outside 0 to 6.
                throw new IllegalStateException("Unknown mode "+mode);
        }
    }

    /**
     * Maps a target port to an int key, with each side in its own range: null end gives 0, north
     * near 10000 and falling as y grows, south near -10000 and rising with y, west below -20000,
     * any other side its x. Coordinates count only when the end is strong; otherwise north gives
     * exactly 10000, south -10000, west -20000 and others 0. Example: strong north end at y=30
     * gives 9970, strong west end at x=50 gives -20050. Coordinates are truncated to int first.
     */
    public static final int leftOrderKey(ArrowEnd end, Point2 pnt){
        if (end == null){
            return 0;
        }
        int x = end.isStrong()?(int)pnt.x:0;
        int y = end.isStrong()?(int)pnt.y:0;
        if (end.isNorth()){
            return 10000-y;
        }
        if (end.isSouth()){
            return -10000+y;
        }
        if (end.isWest()){
            return -20000-x;
        }
        return x;
    }

    /**
     * Same scheme for source ports, with the y terms reversed and east taking the lowest range:
     * strong north at y=30 gives 10030, strong south at y=30 gives -10030, strong east at x=50
     * gives -20050.
     */
    public static final int rightOrderKey(ArrowEnd end, Point2 pnt){
        if (end == null){
            return 0;
        }
        int x = end.isStrong()?(int)pnt.x:0;
        int y = end.isStrong()?(int)pnt.y:0;
        if (end.isNorth()){
            return 10000+y;
        }
        if (end.isSouth()){
            return -10000-y;
        }
        if (end.isEast()){
            return -20000-x;
        }
        return x;
    }

    /**
     * Equal only to another instance holding the very same indices array object and the same mode;
     * a separate array with equal contents does not count.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof NodeOrderComparator)) {
            return false;
        } else {
            return (this == obj || (indices == ((NodeOrderComparator)obj).indices && mode == ((NodeOrderComparator)obj).mode));
        }
    }

    public int hashCode() {
        // An array's hashCode is identity-based, which matches the reference comparison in equals.
        return 31*(indices!=null?indices.hashCode():0)+mode;
    }
}
