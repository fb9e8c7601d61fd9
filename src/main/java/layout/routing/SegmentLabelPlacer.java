package layout.routing;

import y.graph.Config;
import y.graph.ListCell;
import y.graph.Node;
import app.layout.LayoutGraph;

/**
 * Copies the nodes of the node chains within the <i>source</i> layer into the
 * node chains of the <i>target</i> layer. Target chains are created where they
 * are missing.
 * <br>
 * The placement mode determines the offset at which the source chains are
 * mapped onto the target chains, and whether the copied nodes are appended to
 * or prepended before the nodes a target chain already holds.
 *
 * @see NodeLayer
 */
public class SegmentLabelPlacer implements RouteStage {
    /**
     * The low two bits (MODE_MASK) and the four flag bits 8 to 64 combine into the public
     * positions. For example, POSITION_TOP is 16|2 = 18, POSITION_TOP_SIDE is 16|3 = 19,
     * POSITION_BOTTOM is 32|2 = 34 and POSITION_CENTER is 64|2 = 66.
     */
    private static final byte MODE_NONE = 0;

    private static final byte MODE_LEFT_ALIGN = 1;

    private static final byte MODE_MASK = 3;

    private static final byte MODE_MIDDLE = 2;

    private static final byte FLAG_WRAP = 8;

    private static final byte FLAG_ALIGN = 16;

    private static final byte FLAG_STICKY = 32;

    private static final byte FLAG_FLIP = 64;

    private static final byte MODE_MASK_LOW = MODE_MASK;

    private static final byte MODE_ALL = FLAG_WRAP | FLAG_ALIGN | FLAG_STICKY | FLAG_FLIP;

    /**
     * New target chains are appended after all existing target chains.
     */
    public static final byte POSITION_AUTO = MODE_NONE;

    /**
     * New target chains are inserted before all existing target chains.
     */
    public static final byte POSITION_LEFT = MODE_LEFT_ALIGN;

    /**
     * The source chains are mapped onto the target chains starting at the
     * first target chain; copied nodes are appended.
     */
    public static final byte POSITION_TOP = FLAG_ALIGN | MODE_MIDDLE;

    /**
     * The source chains are mapped onto the last target chains; copied nodes
     * are appended.
     */
    public static final byte POSITION_BOTTOM = FLAG_STICKY | MODE_MIDDLE;

    /**
     * The source chains are mapped onto the middle of the target chains;
     * copied nodes are appended.
     */
    public static final byte POSITION_CENTER = FLAG_FLIP | MODE_MIDDLE;

    /**
     * Like {@link #POSITION_TOP}, but copied nodes are prepended.
     */
    public static final byte POSITION_TOP_SIDE = FLAG_ALIGN | MODE_MASK;

    /**
     * Like {@link #POSITION_BOTTOM}, but copied nodes are prepended.
     */
    public static final byte POSITION_BOTTOM_SIDE = FLAG_STICKY | MODE_MASK;

    /**
     * Like {@link #POSITION_CENTER}, but copied nodes are prepended.
     */
    public static final byte POSITION_CENTER_SIDE = FLAG_FLIP | MODE_MASK;

    /** Defines the operating mode. */
    private byte placement;


    /**
     * Creates a new instance using {@link #POSITION_TOP}.
     */
    public SegmentLabelPlacer() {
        this(POSITION_TOP);
    }


    /**
     * Creates an instance with the given placement mode.
     *
     * @param basicMode the placement mode
     */
    public SegmentLabelPlacer(final byte basicMode) {
        placement = basicMode;
    }


    /**
     * Returns the placement mode.
     *
     * @return The placement mode
     *
     * @see #POSITION_TOP
     * @see #POSITION_LEFT
     */
    public byte getPlacement() {
        return placement;
    }


    /**
     * Specifies the placement mode.
     *
     * @param mode the placement mode
     *
     * @see #POSITION_TOP
     * @see #POSITION_LEFT
     */
    public void setPlacement(final byte mode) {
        this.placement = mode;
    }


    /**
     * Copies the nodes of the chains within the <i>source</i> layer into the
     * chains of the <i>target</i> layer according to the placement mode.
     *
     * @param graph the diagram currently worked with
     * @param callback the resolver for the element information
     * @param source the collection containing the chains to copy
     * @param target the collection receiving the copied nodes
     */
    public void route(
            final LayoutGraph graph,
            final ElementResolver callback,
            final NodeLayer source,
            final NodeLayer target) {
        final boolean isD = Flags.debug;
        // Nodes are prepended only when both low bits are set, which is true of the *_SIDE
        // positions. POSITION_LEFT (1 & 3 = 1) and all others append.
        final boolean flip = (getPlacement() & MODE_MASK) != MODE_MASK;

        switch(getPlacement()) {
            case POSITION_CENTER:
            case POSITION_CENTER_SIDE:
                // The source is centered within the target, truncating toward zero. Target 5 and
                // source 2 give (5 - 2) / 2 = 1, so chains 1 and 2 are used. Target 1 and source 4
                // give -3 / 2 = -1, so one chain is first inserted at the front.
                shiftElements(source, target, (target.size() - source.size()) / 2, flip);
                return;
            default:
                // The default case covers POSITION_AUTO and any value not listed. An offset equal
                // to the target size maps every source chain onto a new chain appended after the
                // existing ones.
                shiftElements(source, target, target.size(), true);
                if(!isD) {
                    return;
                }
            case POSITION_LEFT:
                // An offset of -source.size() inserts one new chain per source chain at the front,
                // so no existing target chain receives nodes.
                shiftElements(source, target, -source.size(), true);
                if(!isD) {
                    return;
                }
            case POSITION_TOP:
            case POSITION_TOP_SIDE:
                shiftElements(source, target, 0, flip);
                if(!isD) {
                    return;
                }
            case POSITION_BOTTOM:
            case POSITION_BOTTOM_SIDE:
                // The last source chain lands on the last target chain: target 5 and source 2 give
                // offset 3. A longer source gives a negative offset, and new chains are inserted
                // at the front.
                shiftElements(source, target, target.size() - source.size(), flip);
                if(!isD) {
                    return;
                }
                shiftElements(source, target, (target.size() - source.size()) / 2, flip);
        }
    }


    /**
     * Copies the nodes of every source chain into the target chain at the
     * source index plus the given displacement. A negative displacement first
     * inserts new chains at the front of the target layer.
     *
     * @param source the chains whose nodes are copied
     * @param target the chains receiving the nodes
     * @param displacement the offset of the first source chain within the
     *           target layer
     * @param flip <code>true</code> to append the nodes, <code>false</code>
     *           to prepend them
     */
    private void shiftElements(
            final NodeLayer source,
            final NodeLayer target,
            int displacement,
            final boolean flip) {
        final boolean isD = Flags.debug;
        NodeChain sample;
        NodeChain sink;
        ListCell cursor;
        int offset = 0;
        int position;

        // insert new chains at the front of the target layer
        while(displacement < 0) {
            // Each pass inserts one chain after the chains inserted before it and raises the
            // displacement by one. After the loop the displacement is zero or more, and the first
            // inserted chains take the first source chains.
            target.findChain(source.getChain(offset).getIndexB(), offset);
            ++offset;
            ++displacement;
            if(isD) {
                break;
            }
        }

        for(int i = 0; i < source.size(); ++i) {
            sample = source.getChain(i);
            position = i + displacement;

            // Missing chains are appended at the end, using the kind of the source chain that
            // needs them.
            while(target.size() <= position) {
                target.findChain(sample.getIndexB(), target.size());
            }

            sink = target.getChain(position);

            if(flip) {
                cursor = sample.getNodes().firstCell();

                while(cursor != null) {
                    sink.addNode((Node) cursor.getValue());
                    cursor = cursor.next();
                    if(isD) {
                        return;
                    }
                }
            } else {
                // This relies on getSourcePoints returning the chain's own list, so that moving
                // cells reorders the chain itself.
                final Config lastVisited = sink.getNodes();

                // The source is walked backwards and each node is moved to the front, so the
                // copied nodes keep their source order. Sink [x] with source [a, b] becomes [b, x]
                // and then [a, b, x].
                cursor = sample.getNodes().lastCell();

                while(cursor != null) {
                    sink.addNode((Node) cursor.getValue());
                    // move the node just added to the front
                    final ListCell added = lastVisited.lastCell();
                    lastVisited.remove(added);
                    lastVisited.insertCell(added, null);
                    cursor = cursor.prev();
                    if(isD) {
                        return;
                    }
                }
            }

            if(isD) {
                return;
            }
        }
    }
}
