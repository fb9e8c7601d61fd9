package layout.routing;

/**
 * The public static flags that guard the loops of the hierarchic layout phases. All are false
 * unless a caller sets them.
 */
public class Flags {
    public static boolean BAIL_OUT;
    public static boolean ESC;
    public static boolean abort;
    public static boolean cancelled;
    public static boolean debug;
    public static boolean earlyExit;
    public static boolean passed;
    public static boolean skipping;
    public static boolean stopFlag;
    public static boolean stopped;
    public static boolean stop;

    /** Key of the data provider that marks, by a boolean, the nodes a layering adds to existing layers. */
    public static final Object INCREMENTAL_NODES_KEY = "INCREMENTAL_NODES_KEY";

    /** The mode of a node's routing information; RoutePipeline gives every node the default. */
    public enum Kind {
        DEFAULT
    }
}
