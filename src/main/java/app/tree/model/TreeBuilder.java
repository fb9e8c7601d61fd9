/*
 * Builds a NodeMapper tree that mirrors the group containment of a layout graph. Starting from a
 * fresh keyless root wrapper paired with the containment root, it takes one graph node and its
 * wrapper at a time. For each contained child it creates a registered wrapper and queues group
 * children for expansion, so non-group nodes end up as leaves. The ContainmentMap is disposed
 * before returning.
 */
package app.tree.model;

import app.layout.LayoutGraph;
import layout.grouping.ContainmentMap;
import y.graph.Config;
import y.graph.NodeCursor;
import y.graph.Node;

public class TreeBuilder {
    public static NodeMapper buildTree(LayoutGraph graph) {
        boolean z = TreeNodeBase.continueFlag;
        ContainmentMap containmentMap = new ContainmentMap(graph);
        NodeMapper treeMap = new NodeMapper(graph);
        Config nodeSeq = new Config();
        Config treeNodeSeq = new Config();
        treeMap.setCurrent(null);
        // The two sequences are filled in lockstep, so each node popped from nodeSeq matches the
        // wrapper popped from treeNodeSeq.
        treeNodeSeq.addLast(treeMap.getRoot());
        nodeSeq.addLast(containmentMap.getRoot());
        while (!nodeSeq.isEmpty()) {
            Node node = (Node) nodeSeq.pop();
            TreeNodeWrapper tnw = (TreeNodeWrapper) treeNodeSeq.pop();
            NodeCursor cursor = containmentMap.getChildren(node).nodes();
            while (true) {
                if (cursor.ok()) {
                    Node child = cursor.node();
                    // createChildInList registers the child under its graph node, so lookup can
                    // find it later.
                    TreeNodeWrapper childTnw = treeMap.createChildInList(tnw, null, child);
                    tnw.addChild(childTnw);
                    if (z) {
                        containmentMap.dispose();
                        if (Config.do_) {
                            TreeNodeBase.continueFlag = !z;
                        }
                        return treeMap;
                    } else if (containmentMap.isGroupNode(child)) {
                        treeNodeSeq.addLast(childTnw);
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
        containmentMap.dispose();
        if (Config.do_) {
            TreeNodeBase.continueFlag = !z;
        }
        return treeMap;
    }
}
