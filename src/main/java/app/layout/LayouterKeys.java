/*
 * Names four data-provider lookup keys, each a fixed string produced by a static helper when the
 * interface is initialized, and declares canLayout and doLayout for layout steps, such as the node
 * and edge stages of the label configuration.
 */
package app.layout;

public interface LayouterKeys {

    public static final Object NODE_ID_KEY = initNodeIdKey();
    public static final Object EDGE_ID_KEY = initEdgeIdKey();
    public static final Object SELECTED_NODES_KEY = initSelectedNodesKey();
    public static final Object SELECTED_EDGES_KEY = initSelectedEdgesKey();

    static Object initNodeIdKey() {
        return "y.layout.Layouter.NODE_ID_DPKEY";
    }

    static Object initEdgeIdKey() {
        return "y.layout.Layouter.EDGE_ID_DPKEY";
    }

    static Object initSelectedNodesKey() {
        return "y.layout.Layouter.SELECTED_NODES";
    }

    static Object initSelectedEdgesKey() {
        return "y.layout.Layouter.SELECTED_EDGES";
    }

    boolean canLayout(LayoutGraph graph);

    void doLayout(LayoutGraph graph);
}
