package app.layout;

/**
 * Defines the keys under which port constraint data and edge group ids are registered
 * with a graph.
 */

public interface PortConstraintKeys {

    /**
     * Key to retrieve the port constraint for the source end of an edge.
     */
    public static final Object SOURCE_PORT_CONSTRAINT_KEY  = initSourcePortConstraintKey();
    /**
     * Static interface methods need Java 8 or later. EdgeReverser and BendConverter read, swap and
     * restore these four keys together, so any new per-end key needs the same handling in both.
     */
    static Object initSourcePortConstraintKey()
    {
      return "y.layout.PortConstraintKeys.PortConstraintKeys.SPC_KEY";
    }

    /**
     * Key to retrieve the port constraint for the target end of an edge.
     */
    public static final Object TARGET_PORT_CONSTRAINT_KEY  = initTargetPortConstraintKey();
    static Object initTargetPortConstraintKey()
    {
        return "y.layout.PortConstraintKeys.PortConstraintKeys.TPC_KEY";
    }

    /**
     * Key to retrieve the id which groups edges at their source node.
     */
    public static final Object SOURCE_GROUP_ID_KEY  = initSourceGroupIdKey();
    static Object initSourceGroupIdKey()
    {
        return "y.layout.PortConstraintKeys.SOURCE_GROUPID_KEY";
    }

    /**
     * Key to retrieve the id which groups edges at their target node.
     */
    public static final Object TARGET_GROUP_ID_KEY  = initTargetGroupIdKey();
    static Object initTargetGroupIdKey()
    {
        return "y.layout.PortConstraintKeys.TARGET_GROUPID_KEY";
    }

}
