/*
 * Port layout data holding a provider returned as the port calculator and LabelFlags, which start
 * as the flags for placement byte 0 and can be replaced from a byte or a non-null object.
 */
package app.layout;

public class PortData extends GraphWrapper implements PortLayoutSpec {
    private LabelModelProvider owner;
    /**
     * Never null: the initial value, setOrientationByte and the null check in setOrientation keep
     * it set.
     */
    private LabelFlags orientation = LabelFlags.fromPlacement((byte) 0);

    @Override // app.layout.PortLayoutSpec
    public LabelModelProvider createPortCalculator() {
        return this.owner;
    }

    public void setOwner(LabelModelProvider labelModelProvider) {
        this.owner = labelModelProvider;
    }

    public void setOrientationByte(byte b) {
        this.orientation = LabelFlags.fromPlacement(b);
    }

    @Override // app.layout.PortLayoutSpec
    public byte getSideMask() {
        // Combines the along-edge and side-of-edge bytes with bitwise OR into one mask.
        return (byte) (this.orientation.getAlongEdge() | this.orientation.getSideOfEdge());
    }

    public void setOrientation(LabelFlags labelFlags) {
        if (labelFlags == null) {
            throw new IllegalArgumentException("null");
        }
        this.orientation = labelFlags;
    }

    @Override // app.layout.PortLayoutSpec
    public LabelFlags getPortLookup() {
        return this.orientation;
    }
}
