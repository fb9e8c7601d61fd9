package app.layout;

/**
 * Describes the layout of a port and provides the calculator used to place it.
 */
public interface PortLayoutSpec extends Describable, SideFlags{

	/**
	 * Returns the calculator used to compute the placement of this port from an edge path
	 * and the boxes of the edge's end nodes.
	 * @return the calculator
	 */
	public LabelModelProvider createPortCalculator();

	/**
	 * Returns the lookup associated with this port.
	 */
	public LabelFlags getPortLookup();

	/**
	 * Returns the preferred placement as one byte, the sum of its along-edge and side codes.
	 */
	public byte getSideMask();

	/** Same as {@link #getPortLookup()}: the preferred placement. */
	default LabelFlags getOrientation() {
		return getPortLookup();
	}

	/** Same as {@link #getPortLookup()}. */
	default LabelFlags getPlacementHint() {
		return getPortLookup();
	}

	/** Same as {@link #createPortCalculator()}: the label model of this label. */
	default LabelModelProvider getLabelModel() {
		return createPortCalculator();
	}
}
