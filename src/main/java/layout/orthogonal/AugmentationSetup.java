package layout.orthogonal;

import app.cursor.AbstractDataReader;
import y.util.Maps;
import app.layout.LayoutGraph;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;

/**
 * Temporarily swaps the provider under the context's edge key and the context's key type; restore
 * undoes both.
 */
class AugmentationSetup {

    private LayoutGraph graph;

    private OrthogonalEdgeRouter context;

    private byte savedMode;

    private DataMap dataProvider;

    /** Copy of the edge data registered under the edge key. */
    private EdgeSet groupEdges;

    public AugmentationSetup(LayoutGraph graph, OrthogonalEdgeRouter context) {
        this.graph = graph;
        this.context = context;
    }

    /**
     * Returns the set of group edges. This set is <code>null</code> if
     * the apply method has not yet been invoked.
     */
    EdgeSet getGroupEdges() {
        return groupEdges;
    }

    /**
     * Key type 2 needs a provider under the edge key, 4 one under the node key; other types need
     * none.
     */
    public void checkProviders() {
        if (context.getSelectionMode() == OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES) {
            Object edgeKey = context.getSelectedEdgesKey();
            if (graph.getDataProvider(edgeKey) == null) {
                throw new IllegalStateException(
                        "No DataProvider " + edgeKey + " registered with graph!");
            }
        }
        else if (context.getSelectionMode() == OrthogonalEdgeRouter.ROUTE_EDGES_AT_SELECTED_NODES) {
            Object nodeKey = context.getSelectedNodesKey();
            if (graph.getDataProvider(nodeKey) == null) {
                throw new IllegalStateException(
                        "No DataProvider " + nodeKey + " registered with graph!");
            }
        }
    }

    /**
     * Prepares the data providers and copies the boolean values registered
     * under the edge key into a new edge set, which is then registered
     * under the edge key instead.
     */
    public void apply() {
        boolean bo = OrthogonalEdgeRouter.alternate;
        prepare();
        Object edgeKey = context.getSelectedEdgesKey();
        DataMap edgePaths = graph.getDataProvider(edgeKey);
        // Without an edge provider the key type is already 2 and groupEdges stays null.
        if (edgePaths == null) {
            return;
        }
        // The snapshot is read after prepare, so for saved mode 0 it marks every edge and for mode
        // 4 the edges with a selected endpoint.
        groupEdges = Maps.createMap();
        for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid();) {
            Edge edge = ec.edge();
            groupEdges.add(edge, edgePaths.getBoolean(edge));
            ec.next();
            if (bo) {
                return;
            }
            if (bo) {
                break;
            }
        }

        // Replaces the provider installed by prepare; the original remains stored for restore.
        graph.addDataProvider(edgeKey, groupEdges);
    }

    /**
     * Saves the current key type and, depending on it, registers a provider
     * under the edge key that marks all edges or the edges at selected nodes.
     */
    public void prepare() {
        savedMode = context.getSelectionMode();
        // After prepare the key type is always 2, whatever it was before.
        context.setSelectionMode(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);

        Object edgeKey = context.getSelectedEdgesKey();
        // Kept so restore can register it again.
        this.dataProvider = graph.getDataProvider(edgeKey);
        final DataMap selectedNodesDP = graph.getDataProvider(context.getSelectedNodesKey());
        
        
        
        AbstractDataReader amdp = null;
        
        if (this.savedMode == OrthogonalEdgeRouter.ROUTE_ALL_EDGES) {    
            amdp = new AbstractDataReader() {
            	public boolean getBoolean(Object dataHolder) {
            		return true;
            	}
            };
        } else if (this.savedMode == OrthogonalEdgeRouter.ROUTE_EDGES_AT_SELECTED_NODES) {
            amdp = new AbstractDataReader() {
            	public boolean getBoolean(Object dataHolder) {
            		Edge e = (Edge)dataHolder;
            		// Without a node provider every edge counts as selected.
            		if (selectedNodesDP == null) return true;
            		return selectedNodesDP.getBoolean(e.getSource()) || selectedNodesDP.getBoolean(e.getTarget());
            	}
            };
        }
        if (amdp != null) {
            context.setSelectionMode(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
            graph.addDataProvider(edgeKey, amdp);
        }
    }

    /**
     * Restores the original data provider of the edge key and the
     * original key type of the context.
     */
    public void restore() {
        // With saved mode 2 and no snapshot, nothing was replaced, so there is nothing to undo.
        if ((groupEdges != null) || (savedMode != OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES)) {
            Object edgeKey = context.getSelectedEdgesKey();
            if (dataProvider != null) {
                graph.addDataProvider(edgeKey, dataProvider);
                if (OrthogonalEdgeRouter.alternate) {
                    graph.removeDataProvider(edgeKey);
                }
            }
            else {
                // in the graph there wasn't a data provider
                // so remove it explicitly.
                graph.removeDataProvider(edgeKey);
            }
            context.setSelectionMode(savedMode);
        }
        // Cleared so a second call with saved mode 2 changes nothing.
        groupEdges = null;
    }

}
