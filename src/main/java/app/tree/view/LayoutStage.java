/*
 * Prepares edge weights for a layout run, executes the run, and can straighten the resulting edge
 * paths afterwards. Every edge of the run's graph first gets weight 1. Then the tree in the node
 * map is walked, and every edge that the engine reports for an inner, non-root tree node is mapped
 * into the run and raised to 50000. The weights reach the inherited step through setWeights before
 * super.execute, and paths are adjusted only afterwards; setEngine and setNodeMap must be called
 * before execute.
 */
package app.tree.view;

import app.tree.model.NodeMapper;
import app.tree.model.NodeTraversal;
import app.tree.model.NodeVisitor;
import app.tree.model.TreeNode;
import app.tree.model.TreeNodeWrapper;
import org.routing.LayoutEngine;
import app.layout.flow.RunStep;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.EdgeCursor;

public class LayoutStage extends RunStep {
    private LayoutEngine engine;
    private NodeMapper nodeMap;
    private boolean orthogonalRouting;

    public void setEngine(LayoutEngine engine) {
        this.engine = engine;
    }

    /** Whether every edge path is made of horizontal and vertical segments once the layout is done. */
    public void setOrthogonalRouting(boolean orthogonalRouting) {
        this.orthogonalRouting = orthogonalRouting;
    }

    /** Turns every slanted segment into a vertical, a horizontal and a vertical one. */
    private void routeOrthogonally() {
        app.layout.LayoutGraph graph = layoutRun.getGraph();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            y.graph.Config points = graph.getEdgePoints(ec.edge());
            y.graph.Config path = new y.graph.Config();
            app.geometry.Point2 p = null;
            for (java.util.Iterator it = points.iterator(); it.hasNext();) {
                app.geometry.Point2 q = (app.geometry.Point2) it.next();
                // Example: p (0,0) and q (10,20) add (0,10) and (10,10) before q; a pair that
                // shares x or y is kept as it is.
                if (p != null && p.getX() != q.getX() && p.getY() != q.getY()) {
                    double midY = (p.getY() + q.getY()) / 2;
                    path.add(new app.geometry.Point2(p.getX(), midY));
                    path.add(new app.geometry.Point2(q.getX(), midY));
                }
                path.add(q);
                p = q;
            }
            graph.setEdgePoints(ec.edge(), path);
        }
    }

    public void setNodeMap(NodeMapper nodeMap) {
        this.nodeMap = nodeMap;
    }

    public void execute() {
        int flag = TreeViewSettings.guardFlag;
        // Every edge gets weight 1, the edges collected from the tree get 50000.
        EdgeSet edges = layoutRun.getGraph().createEdgeMap();
        EdgeCursor cursor = layoutRun.getGraph().edges();
        while (true) {
            if (cursor.ok()) {
                edges.setInt(cursor.edge(), 1);
                cursor.next();
                if (flag != 0) {
                    break;
                }
                if (flag == 0) {
                    continue;
                }
            }
            // Reached once every edge carries weight 1; from here on, cursor walks the collected
            // edges instead.
            cursor = collectEdges().edges();
            break;
        }
        while (cursor.ok()) {
            Edge edge = cursor.edge();
            // Collected edges are translated through getRunEdge because the map belongs to the
            // run's graph; an edge collected twice simply gets 50000 again.
            edges.setInt(layoutRun.getRunEdge(edge), 50000);
            cursor.next();
            if (flag != 0) {
                return;
            }
            if (flag != 0) {
                break;
            }
        }
        setWeights(edges);
        super.execute();
        // Disposed only after super.execute returns, so the map exists for the whole run.
        layoutRun.getGraph().disposeEdgeMap(edges);
        if (orthogonalRouting) {
            routeOrthogonally();
        }
    }

    private y.graph.EdgeList collectEdges() {
        EdgeCollector collector = new EdgeCollector();
        NodeTraversal.traverseBreadthFirstFromEdge(collector, this.nodeMap);
        return collector.edges;
    }

    private class EdgeCollector implements NodeVisitor {
        y.graph.EdgeList edges = new y.graph.EdgeList();

        public void visit(TreeNode tree) {
            int flag = TreeViewSettings.guardFlag;
            // The root and leaves add nothing; an edge between two inner nodes is collected once
            // from each end.
            if (!tree.isRoot()) {
                if (tree.isLeaf()) {
                    return;
                }
                Node n = ((TreeNodeWrapper) tree).getKey();
                EdgeCursor cursor = LayoutStage.this.engine.getNodeEdges(n).edges();
                while (cursor.ok()) {
                    this.edges.add(cursor.edge());
                    cursor.next();
                    if (flag != 0) {
                        return;
                    }
                }
                return;
            }
        }
    }
}
