package y.c.multipage;

import y.graph.Edge;

/**
 * Placement specification for an edge label.
 * @see ElementLookup#labelSpec(Edge)
 */
public interface LabelSpec {

    /**
     * Values returned by getKind().
     */
    public static final byte NONE= 0;

    public static final byte TOP = 1;

    public static final byte BOTTOM = 2;

    public static final byte CENTER = 3;
    
    /**
     * Returns the edge this specification refers to.
     */
    public Edge getNode();

    /**
     * Returns the placement kind.
     */ 
    public byte getKind();

    /**
     * Returns an additional value of this specification.
     */
    public Object getValue();
}
