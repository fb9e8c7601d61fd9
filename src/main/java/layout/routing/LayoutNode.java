package layout.routing;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import y.graph.Config;
import y.graph.Node;

/**
 * A group of the layered layout as the group handler sees it: the group node, the first and last
 * chain (layer) that hold its content, its bounds, and its items (member nodes and nested groups),
 * all of them and per layer.
 */
class LayoutNode {
    /** The group node, null for the root. */
    Node node;
    /** The group handler this layout node belongs to. */
    HierarchicEdgeRouter pathFinder;
    /** The position of this group in the list that the swimlane sort works on. */
    int index;
    /** The bounds of the group's content, set when coordinates are assigned. */
    Rectangle2D bounds;
    /** The first and last chain holding a member, and the same without chains of kind 2 or 3. */
    NodeChain firstChain;
    NodeChain lastChain;
    NodeChain firstNormalChain;
    NodeChain lastNormalChain;
    /** How far the group reaches above its first and below its last layer. */
    double leftOffset;
    double rightOffset;
    double startCoordinate;
    double endCoordinate;
    /** The swimlane of the group, -1 when it has none. */
    int laneIndex = -1;
    /** The place of the group in the layer that NodeRanker.orderLayer last worked on. */
    double value;
    /** The member nodes and nested layout nodes, in the order they were added. */
    private final Config items = new Config();
    /** Per layer index, the members and nested groups in that layer. */
    private final ArrayList layerItems = new ArrayList();

    LayoutNode(HierarchicEdgeRouter pathFinder, Node node) {
        this.pathFinder = pathFinder;
        this.node = node;
    }

    /** Adds a member node or a nested layout node. */
    void addItem(Object item) {
        items.add(item);
    }

    /** The member nodes and nested layout nodes. */
    Config children() {
        return items;
    }

    /** The members and nested groups in the given layer; the list is made on first use. */
    Config itemsAt(int layer) {
        while (layerItems.size() <= layer) {
            layerItems.add(new Config());
        }
        return (Config) layerItems.get(layer);
    }

    /** Empties the per-layer lists. */
    void clearItems() {
        layerItems.clear();
    }

    /** Forgets the items, the per-layer lists, the span and the bounds. */
    void reset() {
        items.clear();
        layerItems.clear();
        firstChain = lastChain = firstNormalChain = lastNormalChain = null;
        bounds = null;
    }

    /**
     * Widens the span of this group by the given layer, where buildGroups found it, and does the
     * same for the groups nested in it in that layer.
     */
    void propagate(NodeLayer layers, int layer, ElementResolver info) {
        NodeChain chain = layers.getChain(layer);
        if (firstChain == null || firstChain.getIndex() > chain.getIndex()) {
            firstChain = chain;
        }
        if (lastChain == null || lastChain.getIndex() < chain.getIndex()) {
            lastChain = chain;
        }
        for (y.graph.ListCell c = itemsAt(layer).firstCell(); c != null; c = c.succ()) {
            if (c.getInfo() instanceof LayoutNode) {
                ((LayoutNode) c.getInfo()).propagate(layers, layer, info);
            }
        }
    }
}
