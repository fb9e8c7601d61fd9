package app.tree.model;

import app.layout.bh;
import layout.grouping.k;
import y.graph.Config;
import y.graph.NodeCursor;
import y.graph.Node;

public class TreeBuilder {
    /**
     * Mirrors containment in the graph: a keyless root wrapper, then one keyed wrapper per
     * contained node.
     */
    public static NodeMapper buildTree(bh graph) {
        boolean z = TreeNodeBase.continueFlag;
        k containmentMap = new k(graph);
        NodeMapper treeMap = new NodeMapper(graph);
        Config nodeSeq = new Config();
        Config treeNodeSeq = new Config();
        treeMap.setCurrent(null);
        // Both sequences are added to and taken from in step, so each node taken pairs with its
        // own wrapper. They must always be extended together.
        treeNodeSeq.if__4(treeMap.getRoot());
        nodeSeq.if__4(containmentMap.a());
        while (!nodeSeq.isEmpty()) {
            Node node = (Node) nodeSeq.pop();
            TreeNodeWrapper tnw = (TreeNodeWrapper) treeNodeSeq.pop();
            NodeCursor cursor = containmentMap.int__2(node).f();
            while (true) {
                if (cursor.ok()) {
                    Node child = cursor.node();
                    TreeNodeWrapper childTnw = treeMap.createChildInList(tnw, null, child);
                    tnw.addChild(childTnw);
                    if (z) {
                        containmentMap.if__4();
                        if (Config.do_) {
                            TreeNodeBase.continueFlag = !z;
                        }
                        return treeMap;
                    } else if (containmentMap.if__2(child)) {
                        treeNodeSeq.if__4(childTnw);
                        nodeSeq.addLast(child);
                    }
                    cursor.next();
                    if (z) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        containmentMap.if__4();
        if (Config.do_) {
            TreeNodeBase.continueFlag = !z;
        }
        return treeMap;
    }
}
