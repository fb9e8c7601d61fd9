/*
 * Records ordering constraints between arbitrary objects as edges in a private chainGraph. nodeFor
 * gives each object one node, created on first use. setEntry adds an edge from before to
 * reference, and setValue adds one from reference to after. removeEntry and getValue set a true or
 * false flag for the object's node in headNode. The constructor publishes chainGraph on the given
 * graph under MEMENTO_KEY. reset withdraws it, clears chainGraph and disposes headNode.
 */
package layout.routing;

import java.util.HashMap;

public class NodeSequence extends BaseSequence implements SequenceMemento {

    private final y.graph.Graph chainGraph;
    private final HashMap nodeMap;
    private final y.graph.NodeMap headNode;
    private y.graph.Graph graph;

    public NodeSequence(y.graph.Graph graph) {
        this.graph = graph;
        chainGraph = new y.graph.Graph();
        nodeMap = new HashMap();
        headNode = chainGraph.createNodeMap();

        // Other code can look up the item-to-node map and the per-node flags on chainGraph through
        // these two keys.
        chainGraph.addDataProvider(KEY_NODES, y.util.DataProviders.constant(nodeMap));
        chainGraph.addDataProvider(KEY_HEAD, headNode);
        // A null graph is accepted; the sequence is then not published anywhere and reset skips
        // the withdrawal.
        if (graph != null) {
            graph.addDataProvider(MEMENTO_KEY, y.util.DataProviders.constant(chainGraph));
        }
    }

    public Object getMementoKey() {
        return chainGraph;
    }

    public void reset() {
        if (graph != null) {
            graph.removeDataProvider(MEMENTO_KEY);
            graph = null;
        }

        chainGraph.removeDataProvider(KEY_HEAD);
        chainGraph.clear();
        chainGraph.disposeNodeMap(headNode);
    }

    public void setEntry(Object reference, Object before) {
        if (reference == null) {
            throw new IllegalArgumentException("reference == null");
        }
        if (before == null) {
            throw new IllegalArgumentException("before == null");
        }
        // The edge points from before to reference, the same direction setValue uses from
        // reference to after.
        chainGraph.createEdge(nodeFor(before), nodeFor(reference));
    }

    public void setValue(Object reference, Object after) {
        if (reference == null) {
            throw new IllegalArgumentException("reference == null");
        }
        if (after == null) {
            throw new IllegalArgumentException("after == null");
        }
        chainGraph.createEdge(nodeFor(reference), nodeFor(after));
    }

    public void removeEntry(Object type) {
        if (type == null) {
            throw new IllegalArgumentException("null");
        }
        markNode(nodeFor(type), true);
    }

    public void getValue(Object type) {
        if (type == null) {
            throw new IllegalArgumentException("null");
        }
        markNode(nodeFor(type), false);
    }

    private y.graph.Node nodeFor(Object item) {
        // Equal keys in the HashMap share one node, so every constraint on the same item attaches
        // to that node.
        y.graph.Node node = (y.graph.Node) nodeMap.get(item);
        if (node == null) {
            node = chainGraph.newNode();
            nodeMap.put(item, node);
        }
        return node;
    }

    private void markNode(y.graph.Node node, boolean value) {
        headNode.set(node, value);
    }

}
