package app.tree.view;

import app.tree.model.NodeMapper;
import app.tree.model.NodeTraversal;
import app.tree.model.NodeVisitor;
import app.tree.model.TreeNode;
import app.tree.model.TreeNodeWrapper;
import org.routing.r;
import app.layout.flow.i;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.EdgeCursor;

/**
 * Raises the weight of edges gathered from the node tree before the inherited step runs, then
 * hands the weight map back once that step is done.
 */
public class LayoutStage extends i {
    private r engine;
    private NodeMapper nodeMap;

    public void setEngine(r engine) {
        this.engine = engine;
    }

    public void setNodeMap(NodeMapper nodeMap) {
        this.nodeMap = nodeMap;
    }

    public void if_() {
        int flag = TreeViewSettings.guardFlag;
        // Every edge gets weight 1, the edges collected from the tree get 50000.
        EdgeSet edges = I.g().t();
        EdgeCursor cursor = I.g().int__3();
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
            // The tree edges are written after every edge has its default of 1, so the value 50000
            // is the one they end up with.
            cursor = collectEdges().edges();
            break;
        }
        while (cursor.ok()) {
            Edge edge = cursor.edge();
            edges.a(I.a(edge), 50000);
            cursor.next();
            if (flag != 0) {
                return;
            }
            if (flag != 0) {
                break;
            }
        }
        if__3(edges);
        // The weights must be in place before the inherited step runs, and are returned only after
        // it finishes.
        super.if_();
        I.g().a(edges);
    }

    /**
     * Walks nodeMap from its root and gathers the engine's edges for every inner node.
     */
    private y.graph.EdgeList collectEdges() {
        EdgeCollector collector = new EdgeCollector();
        NodeTraversal.traverseBreadthFirstFromEdge(collector, this.nodeMap);
        return collector.edges;
    }

    private class EdgeCollector implements NodeVisitor {
        y.graph.EdgeList edges = new y.graph.EdgeList();

        public void visit(TreeNode tree) {
            int flag = TreeViewSettings.guardFlag;
            // The root and leaves add no edges; only inner nodes between them do.
            if (!tree.isRoot()) {
                if (tree.isLeaf()) {
                    return;
                }
                // Every node in nodeMap must be a TreeNodeWrapper, which is all that NodeMapper
                // creates.
                Node n = ((TreeNodeWrapper) tree).getKey();
                EdgeCursor cursor = LayoutStage.this.engine.byte__2(n).c();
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
