package graph.cursor;

/**
 * A port of an edge end at a node of the orthogonal layout: the node side (0 top, 1 right,
 * 2 bottom, 3 left) and the offset from the middle of that side.
 */
public class NodePort {

    public int side;
    public double offset;

    public NodePort(int side, double offset) {
        this.side = side;
        this.offset = offset;
    }
}
