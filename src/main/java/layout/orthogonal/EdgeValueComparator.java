/*
 * Sorts edges that meet at one node by looking up the slot stored for each edge's far end and
 * comparing the offsets of the segment references owning those slots, so smaller offsets come
 * first.
 */
package layout.orthogonal;

import java.util.Comparator;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.Node;

/**
 * Comparator to sort edges around a node by the offset of the
 * slots stored for their opposite nodes.
 */
class EdgeValueComparator implements Comparator {

    private Node key;
    private DataMap provider;

    public EdgeValueComparator(Node key, DataMap provider) {
        this.key = key;
        this.provider = provider;
    }

    public int compare(Object a, Object b) {
        Edge ea = (Edge) a;
        Edge eb = (Edge) b;
        Node na = ea.opposite(key);
        Node nb = eb.opposite(key);
        EdgeTrackRouter.Slot sa = (EdgeTrackRouter.Slot) provider.get(na);
        EdgeTrackRouter.Slot sb =(EdgeTrackRouter.Slot) provider.get(nb);
        // Each opposite node needs a slot in the provider whose owner is a SegmentRef.
        double ax = ((EdgeTrackRouter.SegmentRef) sa.getOwner()).offset;
        double bx = ((EdgeTrackRouter.SegmentRef) sb.getOwner()).offset;
        // Example: offsets 2.0 and 5.0 give -1.
        if (ax < bx)
        	return -1;
        else if (ax > bx)
        	return 1;
		return 0;
    }
}
