/*
 * Gives read access to one node's layout data: its group, points, edge list, count, flag, type,
 * layer, neighbouring layer data and ordering key. It also defines sixteen byte constants, 0
 * through 15.
 */
package layout.routing;

import app.geometry.Point3;
import app.layout.MutableBounds;
import y.graph.Edge;
import y.graph.ListCell;
import y.graph.Node;

public interface NodeCursor {

    public static final byte KIND_0 = 0;

    public static final byte KIND_1 = 1;

    public static final byte KIND_2 = 2;

    public static final byte KIND_3 = 3;

    public static final byte KIND_4 = 4;

    public static final byte KIND_5 = 5;

    public static final byte KIND_6 = 6;

    public static final byte KIND_7 = 7;

    public static final byte KIND_8 = 8;

    public static final byte KIND_9 = 9;

    public static final byte KIND_10 = 10;

    public static final byte KIND_11 = 11;

    public static final byte KIND_12 = 12;

    public static final byte KIND_13 = 13;

    public static final byte KIND_14 = 14;

    public static final byte KIND_15 = 15;

    public Node getGroup();

    public Point3 getNodeAt(final int index);

    public Point3 getNodeAt(final int index, final MutableBounds bounds);

    /**
     * AbstractSequencer walks these cells with next() and casts each value to an edge, and only
     * does so when getCount is positive.
     */
    public ListCell getCursor();

    public int getCount();

    /**
     * AbstractSequencer sequences edges only at nodes for which this returns 0.
     */
    public byte getFlag();

    public Object getPayload();

    public Node getSourceEdge();

    public Edge getRepresentedEdge();

    public int getLayer();

    public int getIndexB();

    public Node getTargetEdge();

    public NodeLayer getSuccessors();

    public byte getType();

    public SpacingConfig getLayerList();

    public SortKey getCoordinates();

}
