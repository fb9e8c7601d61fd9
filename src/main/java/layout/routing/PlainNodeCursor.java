package layout.routing;

import app.geometry.Point3;
import app.layout.MutableBounds;
import y.graph.Edge;
import y.graph.ListCell;
import y.graph.Node;

/**
 * The node information of the layerings in this package: a plain node of layer 0 with no group,
 * outline, same-layer edges or sort key. Subclasses give what they hold.
 */
abstract class PlainNodeCursor implements NodeCursor {

    public Node getGroup() {
        return null;
    }

    public Point3 getNodeAt(int index) {
        return null;
    }

    public Point3 getNodeAt(int index, MutableBounds bounds) {
        return null;
    }

    public ListCell getCursor() {
        return null;
    }

    public int getCount() {
        return 0;
    }

    public byte getFlag() {
        return KIND_0;
    }

    public Object getPayload() {
        return null;
    }

    public Node getSourceEdge() {
        return null;
    }

    public Edge getRepresentedEdge() {
        return null;
    }

    public int getLayer() {
        return 0;
    }

    public int getIndexB() {
        return 0;
    }

    public Node getTargetEdge() {
        return null;
    }

    public NodeLayer getSuccessors() {
        return null;
    }

    public byte getType() {
        return KIND_0;
    }

    public SpacingConfig getLayerList() {
        return null;
    }

    public SortKey getCoordinates() {
        return null;
    }
}
