package app.tree.model;

import app.layout.bh;
import layout.grouping.k;
import y.graph.ab;
import y.graph.e;
import y.graph.y_2;

public class TreeBuilder {
    /**
     * Mirrors containment in the graph: a keyless root wrapper, then one keyed wrapper per
     * contained node.
     */
    public static NodeMapper buildTree(bh graph) {
        boolean z = TreeNodeBase.continueFlag;
        k containmentMap = new k(graph);
        NodeMapper treeMap = new NodeMapper(graph);
        ab nodeSeq = new ab();
        ab treeNodeSeq = new ab();
        treeMap.setCurrent(null);
        // Both sequences are added to and taken from in step, so each node taken pairs with its
        // own wrapper. They must always be extended together.
        treeNodeSeq.if__4(treeMap.getRoot());
        nodeSeq.if__4(containmentMap.a());
        while (!nodeSeq.isEmpty()) {
            y_2 node = (y_2) nodeSeq.if__3();
            TreeNodeWrapper tnw = (TreeNodeWrapper) treeNodeSeq.if__3();
            e cursor = containmentMap.int__2(node).f();
            while (true) {
                if (cursor.do_()) {
                    y_2 child = cursor.c();
                    TreeNodeWrapper childTnw = treeMap.createChildInList(tnw, null, child);
                    tnw.addChild(childTnw);
                    if (z) {
                        containmentMap.if__4();
                        if (ab.do_) {
                            TreeNodeBase.continueFlag = !z;
                        }
                        return treeMap;
                    } else if (containmentMap.if__2(child)) {
                        treeNodeSeq.if__4(childTnw);
                        nodeSeq.if__4(child);
                    }
                    cursor.if_();
                    if (z) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        containmentMap.if__4();
        if (ab.do_) {
            TreeNodeBase.continueFlag = !z;
        }
        return treeMap;
    }
}
