package app.tree.view;

import app.tree.model.NodeMapper;
import app.tree.model.NodeTraversal;
import app.tree.model.NodeVisitor;
import app.tree.model.TreeNode;
import app.tree.model.TreeNodeWrapper;
import org.routing.r;
import app.layout.flow.i;
import y.graph.h;
import y.graph.j;
import y.graph.y_2;
import y.graph.z;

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
        j edges = I.g().t();
        z cursor = I.g().int__3();
        while (true) {
            if (cursor.do_()) {
                edges.a(cursor.f(), 1);
                cursor.if_();
                if (flag != 0) {
                    break;
                }
                if (flag == 0) {
                    continue;
                }
            }
            // The tree edges are written after every edge has its default of 1, so the value 50000
            // is the one they end up with.
            cursor = collectEdges().c();
            break;
        }
        while (cursor.do_()) {
            h edge = cursor.f();
            edges.a(I.a(edge), 50000);
            cursor.if_();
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
    private y.d.a collectEdges() {
        EdgeCollector collector = new EdgeCollector();
        NodeTraversal.traverseBreadthFirstFromEdge(collector, this.nodeMap);
        return collector.edges;
    }

    private class EdgeCollector implements NodeVisitor {
        y.d.a edges = new y.d.a();

        public void visit(TreeNode tree) {
            int flag = TreeViewSettings.guardFlag;
            // The root and leaves add no edges; only inner nodes between them do.
            if (!tree.isRoot()) {
                if (tree.isLeaf()) {
                    return;
                }
                // Every node in nodeMap must be a TreeNodeWrapper, which is all that NodeMapper
                // creates.
                y_2 n = ((TreeNodeWrapper) tree).getKey();
                z cursor = LayoutStage.this.engine.byte__2(n).c();
                while (cursor.do_()) {
                    this.edges.add(cursor.f());
                    cursor.if_();
                    if (flag != 0) {
                        return;
                    }
                }
                return;
            }
        }
    }
}
