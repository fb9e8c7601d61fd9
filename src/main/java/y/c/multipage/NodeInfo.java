/*
 * Byte codes for node kinds; EdgeRouter.labelSize sizes DUMMY, BEND and PORT nodes and gives any
 * other code 30 by 30.
 */
package y.c.multipage;

import y.graph.Node;

public interface NodeInfo {
    public static final byte NODE= 0;
    public static final byte LABEL= 1;
    public static final byte PORT= 2;
    public static final byte BEND= 3;
    public static final byte DUMMY= 4;

    public Node getSourceNode();
    public Node getTargetNode();
    public byte getType();
    public int getIndex();
    public Object getOwner();
}
