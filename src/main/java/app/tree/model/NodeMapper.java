/*
 * Builds a tree of TreeNodeWrapper objects over graph nodes and keeps a key-to-wrapper index, so a
 * graph node can be mapped back to its wrapper. Children created with a non-null key are
 * registered on creation; keyless ones are not indexed. setCurrent picks the wrapper held in the
 * inherited current field, and removeUnused prunes index entries whose nodes report no graph.
 */
package app.tree.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.graph.Config;
import y.graph.NodeIterator;
import y.graph.Node;

public class NodeMapper extends Graph {
    protected Map wrapperByKey;
    protected y.graph.Graph settings;

    public NodeMapper() {
        this.wrapperByKey = new HashMap();
    }

    public NodeMapper(y.graph.Graph graph) {
        this();
        setSettings(graph);
    }

    public TreeNodeWrapper createChild(TreeNodeWrapper parent, Node key) {
        return createChildInList(parent, null, key);
    }

    public TreeNodeWrapper createChildInList(TreeNodeWrapper parent, Config list, Node key) {
        TreeNodeWrapper tnw = new TreeNodeWrapper(parent, list, key);
        if (key != null) {
            register(key, tnw);
        }
        return tnw;
    }

    public void clearCurrent() {
        this.current = null;
    }

    public void reset() {
    }

    public void prepare() {
    }

    public void setSettings(y.graph.Graph settings) {
        this.settings = settings;
    }

    public void setCurrent(TreeNodeWrapper n) {
        if (n == null) {
            // A null argument yields a fresh wrapper with no parent, no list and no key, which is
            // not registered.
            this.current = createChildInList(null, null, null);
            if (!TreeNodeBase.continueFlag) {
                return;
            }
        }
        this.current = n;
    }

    /**
     * A later registration under the same key replaces the earlier wrapper.
     */
    public void register(Node key, TreeNodeWrapper node) {
        this.wrapperByKey.put(key, node);
    }

    public TreeNodeWrapper lookup(Node key) {
        return (TreeNodeWrapper) this.wrapperByKey.get(key);
    }

    public Node keyOf(TreeNodeWrapper w) {
        return w.getKey();
    }

    public String toString() {
        return NodeUtils.describeEdgeEnd(this);
    }

    public void removeUnused() {
        boolean z = TreeNodeBase.continueFlag;
        Iterator iter = this.wrapperByKey.keySet().iterator();
        while (iter.hasNext()) {
            if (((Node) iter.next()).getGraph() == null) {
                // Removing through the iterator keeps the key-set walk valid, where Map.remove
                // during iteration would throw ConcurrentModificationException.
                iter.remove();
                if (z) {
                    return;
                }
            }
        }
    }
}
