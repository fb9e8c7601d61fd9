package layout.routing;

/**
 * The public static flags that guard the loops of the hierarchic layout phases. All are false
 * unless a caller sets them.
 */
public class Flags {
    public static boolean BAIL_OUT;
    public static boolean ESC;
    public static boolean abort;
    public static boolean cancelled;
    public static boolean debug;
    public static boolean earlyExit;
    public static boolean passed;
    public static boolean skipping;
    public static boolean stopFlag;
    public static boolean stopped;
    public static boolean stop;

    /** Key of the data provider that marks, by a boolean, the nodes a layering adds to existing layers. */
    public static final Object INCREMENTAL_NODES_KEY = "INCREMENTAL_NODES_KEY";

    /**
     * Key of the data provider that gives, for the graph itself, the group handler
     * ({@link HierarchicEdgeRouter}) of the running layout; AspectRatioComponentLayerer reads it
     * under this text.
     */
    public static final Object ROUTER_KEY = "AspectRatioComponentLayerer.GROUPING_SUPPORT";

    /**
     * Key of the data provider that gives, for the graph itself, the sequence constraint support
     * ({@link GroupingStrategy}) that the crossing minimizer keeps to.
     */
    public static final Object GROUPING_KEY = "layout.routing.Flags.GROUPING_KEY";

    /** Key of the data provider that gives, for the graph itself, the node spacing as a NodeSize. */
    public static final Object SPACING_KEY = "layout.routing.Flags.SPACING_KEY";

    /**
     * The information of a node of the layered graph that the group handler changes: the group
     * that owns the node ({@link NodeCursor#getEdge()}), the group a border node bounds, the
     * node's position in its layer, its sequence key and its same-layer edges.
     */
    public interface NodeInfo extends NodeCursor {
        /** Sets the group node that owns this node; null attaches it to the root. */
        void setNode(y.graph.Node group);

        /** The group node that this border or proxy node stands for. */
        y.graph.Node getGroupNode();

        int getPosition();

        void setPosition(int position);

        void setSortKey(SortKey key);

        void addSameLayerEdge(y.graph.Edge edge);

        void removeSameLayerEdge(y.graph.ListCell cell);
    }

    /** The information of an edge of the layered graph whose ends the group handler changes. */
    public interface EdgeData extends LayoutContext {
        /** Sets the port constraint at the source end (true) or the target end. */
        void setPortConstraint(boolean atSource, app.layout.ArrowEnd constraint);

        void setSourceGroup(Object groupId);

        void setTargetGroup(Object groupId);
    }

    /** The information of a same-layer edge, whose port constraints the group handler resets. */
    public interface ChannelData extends LayoutContext {
        void setPortConstraint(boolean atSource, app.layout.ArrowEnd constraint);
    }

    /** Takes the default port constraints that a router hands out for the unconstrained edge ends. */
    public interface PortSink {
        /** Takes the constraint for the source end (true) or the target end of the edge. */
        void assign(y.graph.Edge edge, boolean atSource, app.layout.ArrowEnd constraint);
    }

    /** The mode of a node's routing information; RoutePipeline gives every node the default. */
    public enum Kind {
        DEFAULT
    }
}
