/*
 * Lays out a graph as a tree by hiding two kinds of edges: those flagged in the NON_TREE_EDGES_KEY
 * data map, and those left outside a spanning tree. The child layouter then runs on what remains,
 * and the hidden edges are restored afterwards. All restored edges are gathered into an edge set,
 * which reduceWithStage passes to the delegate in one or both of two ways: a data map registered
 * for the run under dataKey, and the filter field of EdgeFilterStage. Edges from
 * Connectivity.connectingEdges are only in the graph while the child layouter runs.
 */
package layout.tree;

import app.layout.AbstractLayoutStage;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import graph.algorithms.Connectivity;
import graph.algorithms.TreeAlgorithms;
import y.graph.DataMap;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;

public class TreeReductionStage extends AbstractLayoutStage {
    public static final Object NON_TREE_EDGES_KEY = "TreeReductionStage#NON_TREE_EDGES_DPKEY";

    /**
     * Runs after the child layouter on the restored edges; when null, doLayout ends once those
     * edges are back in the graph.
     */
    private LayouterKeys delegate;
    /**
     * Key under which the restored edge set is published while the delegate runs; when null, no
     * data map is registered.
     */
    private Object dataKey;

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        boolean trapFlag = AbstractAligner.trapFlag;
        EdgeSet edgeSet;
        Object dataKey = NON_TREE_EDGES_KEY;
        // Without this map no edge is forced out, and the spanning tree alone decides which edges
        // get hidden.
        DataMap nonTreeEdgesDp = graph.getDataMap(dataKey);
        EdgeList edgeList = new EdgeList();
        // hide the edges explicitly marked as non-tree edges
        if (nonTreeEdgesDp != null) {
            EdgeCursor cursor1 = graph.edgeCursor();
            while (true) {
                if (cursor1.valid()) {
                    if (nonTreeEdgesDp.getBool(cursor1.edge())) {
                        // The cursor's edge can still be read after removal, so it is recorded
                        // here for restoring later.
                        graph.removeEdge(cursor1.edge());
                        edgeList.add(cursor1.edge());
                    }
                    cursor1.next();
                    if(trapFlag)break;
                    if(!trapFlag)continue;
                }
                break;
            }
        }
        // Connecting edges join the components for the core layouter and are removed after it.
        EdgeList edgeList1 = Connectivity.connectingEdges(graph);
        // Edges kept in a spanning tree of the graph, which now includes the connecting edges.
        EdgeList edgeList2 = TreeAlgorithms.spanningEdges(graph);
        // every edge that is not part of the spanning tree
        EdgeList edgeList3 = new EdgeList(graph.edgeCursor());
        edgeList3.removeAll(edgeList2);
        EdgeCursor cursor = edgeList1.cursor();
        while (true) {
            if (cursor.valid()) {
                // each connecting edge stays until the core layouter is done
                cursor.next();
                if(trapFlag)break;
                if(!trapFlag)continue;
            }
            cursor = edgeList3.cursor();
            break;
        }
        while (true) {
            if (cursor.valid()) {
                // Hiding these leaves the child layouter with only the spanning tree edges.
                graph.removeEdge(cursor.edge());
                cursor.next();
                if(trapFlag)break;
                if(!trapFlag)continue;
            }
            getChild().doLayout(graph);
            // Connecting edges are taken out right after the child run, so they are gone before
            // the hidden edges come back.
            for (EdgeCursor ec = edgeList1.cursor(); ec.valid(); ec.next()) graph.removeEdge(ec.edge());
            break;
        }
        cursor = edgeList3.cursor();
        while (true) {
            if (cursor.valid()) {
                // Edges come back in the reverse of their hiding order: the spanning tree
                // leftovers first, then the explicitly marked ones.
                graph.restoreEdge(cursor.edge());
                cursor.next();
                if(trapFlag)break;
                if(!trapFlag)continue;
            }
            cursor = edgeList.cursor();
            break;
        }
        while (true) {
            if (cursor.valid()) {
                graph.restoreEdge(cursor.edge());
                cursor.next();
                if(trapFlag)break;
                if(!trapFlag)continue;
            }
            // edgeList3 now holds both kinds of restored edges, and these are the edges the
            // delegate receives.
            edgeList3.addAll(edgeList);
            break;
        }
        edgeSet = graph.createEdgeSet();
        cursor = edgeList3.cursor();
        while (cursor.valid()) {
            edgeSet.set(cursor.edge(), true);
            cursor.next();
            if(trapFlag)return;
            if(trapFlag)break;
        }
        reduceWithStage(graph, edgeSet);
        // The edge set is created and disposed within this call, so the delegate must not keep it.
        graph.disposeEdgeSet(edgeSet);
    }

    protected void reduceWithStage(LayoutGraph graph, EdgeSet selection) {
        LayouterKeys layouter = this.delegate;
        if (layouter == null) {
            return;
        }
        Object dpKey = this.dataKey;
        DataMap dataMap = null;
        // The map already registered under the key is saved before the selection replaces it, and
        // it is put back after the delegate returns.
        if (dpKey != null) {
            dataMap = graph.getDataMap(dpKey);
            graph.setDataMap(dpKey, selection);
        }
        if ((layouter = this.delegate) instanceof EdgeFilterStage) {
            EdgeFilterStage filterStage = (EdgeFilterStage)layouter;
            // The filter is set directly rather than through a data map, so it reaches
            // EdgeFilterStage even when dataKey is null.
            filterStage.filter = selection;
        }
        this.delegate.doLayout(graph);
        graph.removeDataMap(dpKey);
        if (dataMap != null) {
            graph.setDataMap(dpKey, dataMap);
        }
    }

    public LayouterKeys getDelegate() {
        return this.delegate;
    }

    public void setDelegate(LayouterKeys delegate) {
        this.delegate = delegate;
    }

    public Object getDataKey() {
        return this.dataKey;
    }

    public void setDataKey(Object dataKey) {
        this.dataKey = dataKey;
    }

    public LayouterKeys createDefaultDelegate() {
        return new EdgeFilterStage();
    }

    static class EdgeFilterStage implements LayouterKeys {
        DataMap filter;

        public boolean canLayout(LayoutGraph graph) {
            return true;
        }

        public void doLayout(LayoutGraph graph) {
            boolean trapFlag = AbstractAligner.trapFlag;
            DataMap dataMap = this.filter;
            if (dataMap == null) {
                return;
            }
            EdgeCursor cursor = graph.edgeCursor();
            while (cursor.valid()) {
                if (dataMap.getBool(cursor.edge())) {
                    // Only edges flagged in the filter have their route reset, so tree edges keep
                    // the routes from the child layouter.
                    EdgeRouteUtils.resetEdge(graph, cursor.edge());
                }
                cursor.next();
                if(trapFlag)return;
                if(trapFlag)continue;
            }
        }
    }

}
