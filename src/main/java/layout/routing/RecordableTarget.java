/*
 * Declares a recorder keyed by place objects. The add methods register a segment, reverse segment,
 * point, endpoint or terminal, some with an index and count, and return an IndexHolder.
 * removeEntry drops a place, while getSteps and release complete the contract.
 */
package layout.routing;

public interface RecordableTarget {
    /**
     * Initialised once from createMementoKey when the interface loads, so every reader shares the
     * same string value.
     */
    public static final Object LAYER_CONSTRAINTS_MEMENTO_KEY = createMementoKey();

    public static Object createMementoKey() {
        return "y.layout.hierarchic.incremental.LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY";
    }

    public Object getSteps();

    public void release();

    public IndexHolder addSegment(Object place, Object search);

    public IndexHolder addSegmentWithOffset(Object place, Object search, int index);

    public IndexHolder addSegmentWithSpan(Object place, Object search, int index, int count);

    public IndexHolder addReverseSegment(Object place, Object add);

    public IndexHolder addReverseSegmentWithOffset(Object place, Object add, int index);

    public IndexHolder addReverseSegmentWithSpan(Object place, Object add, int index, int count);

    public IndexHolder addPoint(Object place, Object path);

    public IndexHolder addEndpoint(Object place);

    public IndexHolder addTerminal(Object place);

    public void removeEntry(Object place);
}
