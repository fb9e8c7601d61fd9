package layout.orthogonal;

import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;
import graph.algorithms.Deadline;
import app.layout.AbstractLayoutStage;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

/**
 * Layout stage that routes edges orthogonally while the nodes keep their places.
 * The core layouter, if any, runs first; then the edges in the sphere of action
 * (all edges, the selected edges, or the edges at selected nodes) get new
 * orthogonal routes from an {@link OrthogonalPatternEdgeRouter}.
 */
public class OrthogonalEdgeRouter extends AbstractLayoutStage
{
    /**
     * Set to stop the routing loops early.
     */
    public static boolean abortFlag;
    /**
     * Switches the helper classes to their alternate branch.
     */
    public static boolean useAltBranch;
    /** Loop guards of the routing helpers; all default to false. */
    public static boolean abort;
    public static boolean aborted;
    public static boolean abortRequested;
    public static boolean alternate;
    public static boolean swapOrder;

    /** Sphere of action: every edge is routed. */
    public static final byte ROUTE_ALL_EDGES = 0;
    /** Sphere of action: the edges marked by the selected-edges key are routed. */
    public static final byte ROUTE_SELECTED_EDGES = 2;
    /** Sphere of action: the edges at nodes marked by the selected-nodes key are routed. */
    public static final byte ROUTE_EDGES_AT_SELECTED_NODES = 4;

    private byte selectionMode = ROUTE_ALL_EDGES;
    private Object selectedNodesKey = LayouterKeys.SELECTED_NODES_KEY;
    private Object selectedEdgesKey = LayouterKeys.SELECTED_EDGES_KEY;
    private double timeLimit;
    private final OrthogonalPatternEdgeRouter patternRouter = new OrthogonalPatternEdgeRouter();
    private final java.util.Map options = new java.util.HashMap();
    private int edgeSpacing = 10;
    private int trackSpacing = 5;
    private int maxTrackCount = 10;
    private boolean floatingPorts;

    public OrthogonalEdgeRouter()
    {
        // Edges keep apart: running along a route already laid costs as much as crossing it.
        patternRouter.setOverlapCost(patternRouter.getEdgeCrossingCost());
    }

    public boolean canLayout(LayoutGraph graph)
    {
        return canLayoutCore(graph) && patternRouter.canLayout(graph);
    }

    /**
     * Runs the core layouter, then routes the edges in the sphere of action.
     */
    public void doLayout(LayoutGraph graph)
    {
        doLayoutCore(graph);
        if (timeLimit > 0)
        {
            Deadline.getOrCreate(graph).setTimeout((long) timeLimit);
        }

        DataMap nodeSelection = graph.getDataMap(selectedNodesKey);
        DataMap edgeSelection = graph.getDataMap(selectedEdgesKey);
        EdgeSet affected = graph.createEdgeMap();
        for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next())
        {
            Edge e = ec.edge();
            boolean route;
            if (selectionMode == ROUTE_SELECTED_EDGES)
            {
                route = edgeSelection != null && edgeSelection.getBool(e);
            }
            else if (selectionMode == ROUTE_EDGES_AT_SELECTED_NODES)
            {
                route = nodeSelection != null
                        && (nodeSelection.getBool(e.source()) || nodeSelection.getBool(e.target()));
            }
            else
            {
                route = true;
            }
            affected.setBool(e, route);
        }

        Object key = patternRouter.getAffectedEdgesKey();
        DataMap old = graph.getDataMap(key);
        graph.setDataMap(key, affected);
        try
        {
            patternRouter.doLayout(graph);
        }
        finally
        {
            if (old != null)
            {
                graph.setDataMap(key, old);
            }
            else
            {
                graph.removeDataMap(key);
            }
            graph.disposeEdgeMap(affected);
        }
    }

    public byte getSelectionMode()
    {
        return selectionMode;
    }

    /**
     * Sets the sphere of action: {@link #ROUTE_ALL_EDGES}, {@link #ROUTE_SELECTED_EDGES}
     * or {@link #ROUTE_EDGES_AT_SELECTED_NODES}.
     */
    public void setSelectionMode(byte mode)
    {
        this.selectionMode = mode;
    }

    public Object getSelectedNodesKey()
    {
        return selectedNodesKey;
    }

    public Object getSelectedEdgesKey()
    {
        return selectedEdgesKey;
    }

    public void setSelectedEdgesKey(Object key)
    {
        this.selectedEdgesKey = key;
    }

    /**
     * Whether the node is marked by the map under the selected-nodes key.
     */
    public boolean isFlagged(Node node)
    {
        DataMap selection = ((LayoutGraph) node.getGraph()).getDataMap(selectedNodesKey);
        return selection != null && selection.getBool(node);
    }

    /**
     * Sets the routing time in milliseconds; 0 or less means no limit.
     */
    public void setTimeLimit(double timeLimit)
    {
        this.timeLimit = timeLimit;
    }

    /**
     * The distance kept between the routes and the node corners.
     */
    public double getMargin()
    {
        return patternRouter.getNodeSpacing();
    }

    /**
     * Stores a named option for the stages that share this router.
     */
    public void setOption(String name, Object value)
    {
        options.put(name, value);
    }

    /**
     * Clears or sets the abort flag that stops the routing loops.
     */
    public void setAborted(boolean aborted)
    {
        abortFlag = aborted;
    }

    public int getEdgeSpacing()
    {
        return edgeSpacing;
    }

    public void setEdgeSpacing(int edgeSpacing)
    {
        this.edgeSpacing = edgeSpacing;
    }

    public int getTrackSpacing()
    {
        return trackSpacing;
    }

    public void setTrackSpacing(int trackSpacing)
    {
        this.trackSpacing = trackSpacing;
    }

    public void setMaxTrackCount(int maxTrackCount)
    {
        this.maxTrackCount = maxTrackCount;
    }

    public boolean isFloatingPorts()
    {
        return floatingPorts;
    }

    public void setFloatingPorts(boolean floatingPorts)
    {
        this.floatingPorts = floatingPorts;
    }

    /**
     * The distance the routes keep to the nodes.
     */
    public double getNodeDistance()
    {
        return patternRouter.getNodeSpacing();
    }

    public void setNodeDistance(double distance)
    {
        patternRouter.setNodeSpacing(distance);
    }

    /**
     * Whether the routes are placed on the grid.
     */
    public boolean isCompactRouting()
    {
        return patternRouter.isGridRouting();
    }

    public void setCompactRouting(boolean compact)
    {
        patternRouter.setGridRouting(compact);
    }

    public int getGridSize()
    {
        return (int) patternRouter.getGridWidth();
    }

    public Point2 getGridOrigin()
    {
        return patternRouter.getGridOrigin();
    }

    public void setGridOrigin(int x, int y)
    {
        patternRouter.setGridOrigin(new Point2(x, y));
    }
}
