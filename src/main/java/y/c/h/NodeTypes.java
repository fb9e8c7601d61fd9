package y.c.h;

import app.layout.LayoutGraph;
import y.graph.DataMap;
import y.graph.NodeMap;

/**
 * Node types of the layered drawing, kept in a node map registered on the graph.
 */
public class NodeTypes {

    /** Key under which the node map of node types is registered on the graph. */
    public static final Object TYPE_DPKEY = "y.c.h.c.TYPE_DPKEY";

    /** Type of a dummy node on the chain of a long edge. */
    public static final Object LONG_EDGE_DUMMY = "LONG_EDGE_DUMMY";

    /** Returns the node map of node types of the graph, registering a new one when it has none. */
    public static NodeMap getTypeMap(LayoutGraph graph) {
        DataMap map = graph.getDataMap(TYPE_DPKEY);
        if (map instanceof NodeMap) {
            return (NodeMap) map;
        }
        NodeMap types = graph.createNodeMap();
        graph.setDataMap(TYPE_DPKEY, types);
        return types;
    }
}
