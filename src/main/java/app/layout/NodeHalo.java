package app.layout;

import app.geometry.Rectangle2;
import y.graph.DataMap;
import y.graph.Node;

/**
 * An object that encapsulates the halo size of a node.
 * Node halos are declared by registering a data map at the graph under the
 * key {@link #NODE_HALO_KEY} that maps nodes to <code>NodeHalo</code>
 * instances. Nodes without a halo get {@link #NONE}.
 */
public final class NodeHalo {
    /**
     * The key under which the node halo collection is stored at the graph.
     */
    public static final Object NODE_HALO_KEY = "y.layout.NodeHalo.NODE_HALO_DPKEY";

    /**
     * A NodeHalo instance with all values <code>0</code>.
     */
    public static final NodeHalo NONE = uniform(0.0d);

    /**
     * Fields are final; values built by create and uniform are finite and not negative.
     */
    public final double top;
    public final double left;
    public final double bottom;
    public final double right;

    /**
     * Does no checks; only the validated factories call it.
     */
    private NodeHalo(double top,
                     double left,
                     double bottom,
                     double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    /**
     * Creates a halo with the specified parameters.
     * @param top the top insets.
     * @param left the left insets.
     * @param bottom the bottom insets.
     * @param right the right insets.
     * @return the halo instance.
     * @throws java.lang.IllegalArgumentException if a specified parameter is
     * less than <code>0</code>, infinite, or <code>NaN</code>.
     */
    public static NodeHalo create(double top,
                                  double left,
                                  double bottom,
                                  double right) {
        checkValue(top);
        checkValue(left);
        checkValue(bottom);
        checkValue(right);
        return new NodeHalo(top, left, bottom, right);
    }

    /**
     * Creates a uniform halo with the specified value.
     * @param a the halo value.
     * @return the halo instance.
     * @throws java.lang.IllegalArgumentException if <code>a</code> is
     * less than <code>0</code>, infinite, or <code>NaN</code>.
     */
    public static NodeHalo uniform(double a) {
        checkValue(a);
        return new NodeHalo(a, a, a, a);
    }

    /**
     * Internal helper method for parameter validation.
     */
    private static void checkValue(double a) {
        // NaN fails every comparison, so it needs its own test besides the sign check.
        if (a < 0.0d || Double.isInfinite(a) || Double.isNaN(a)) {
            throw new IllegalArgumentException(Double.toString(a));
        }
    }

    /**
     * Convenience method for testing whether the specified <code>LayoutGraph</code>
     * has a halo map registered by key {@link #NODE_HALO_KEY}.
     * @return whether a halo map is registered.
     */
    public static boolean hasHalo(LayoutGraph graph) {
        return graph.getDataMap(NODE_HALO_KEY) != null;
    }

    /**
     * Returns the bounding box of the node enlarged by its halo.
     * @param v the node whose halo bounds are required.
     * @return a non-null rectangle instance that contains the node and its halo.
     */
    public static Rectangle2 getHaloBounds(LayoutGraph graph, Node v) {
        // Grows the box by each side's halo. Example: box (10, 20, 100, 40) with top 2, left 5,
        // bottom 4 and right 3 gives (5, 18, 108, 46).
        final MutableBounds box = graph.getNodeLayout(v);
        final NodeHalo halo = getHalo(graph, v);
        return new Rectangle2(box.getX() - halo.left,
                                         box.getY() - halo.top,
                                         box.getWidth() + halo.left + halo.right,
                                         box.getHeight() + halo.top + halo.bottom);
    }

    /**
     * Convenience method for accessing the registered halo size.
     * @return the halo size for the registered node, or {@link #NONE}.
     */
    public static NodeHalo getHalo(LayoutGraph graph, Node node) {
        // A missing map and a node without an entry both give NONE. A value that is not a NodeHalo
        // throws ClassCastException.
        DataMap bounds = graph.getDataMap(NODE_HALO_KEY);
        if (bounds != null) {
            NodeHalo halo = (NodeHalo) bounds.get(node);
            if (halo != null) {
                return halo;
            }
        }
        return NONE;
    }

    /**
     * Compares this object with another node halo.
     * @param o another node halo to be compared with this one.
     * @return <code>true</code> if both halos are equal;
     * <code>false</code> otherwise.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class check. The class is final, so apart from null this matches instanceof.
        if (o == null || getClass() != o.getClass()) return false;

        final NodeHalo nodeHalo = (NodeHalo) o;

        if (nodeHalo.bottom != bottom) return false;
        if (nodeHalo.left != left) return false;
        if (nodeHalo.right != right) return false;
        if (nodeHalo.top != top) return false;

        return true;
    }

    /**
     * Returns the hashcode of this node halo.
     * @return An int containing this halo's hashcode.
     */
    public int hashCode() {
        // Folds the 64 bits of each field as Double.hashCode does, with factor 31, over the same
        // four fields that equals compares.
        long temp;
        temp = Double.doubleToLongBits(top);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(left);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(bottom);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(right);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
