/*
 * Holds spacing values, a ratio, two boolean switches and an Alignment whose middle value decides
 * the default mode.
 */
package layout.routing;

/**
 * Spacing values, flags and alignment settings.
 */
public class LayoutSettings {

    private Alignment config;

    private double nodeSpacing = 10.0;

    private double edgeSpacing = 15.0;

    private double layerSpacing = 20.0;

    private double portSpacing = 20.0;

    private double ratio = 0.3;

    private double bendSpacing = 10.0;

    private boolean enabled = false;

    private boolean inverted = false;

    /**
     * The alignment is created with 2 and then passed through reset(false), which writes 2 into
     * middle and 0 into the other four values, so a new instance is not in default mode.
     */
    public LayoutSettings() {
        super();
        this.config = new Alignment((byte) 2);
        this.reset(false);
    }

    public void setNodeSpacing(final double nodeSpacing) {
        this.nodeSpacing = nodeSpacing;
    }

    public double getNodeSpacing() {
        return this.nodeSpacing;
    }

    public void setEdgeSpacing(final double edgeSpacing) {
        this.edgeSpacing = edgeSpacing;
    }

    public double getEdgeSpacing() {
        return this.edgeSpacing;
    }

    public void setLayerSpacing(final double layerSpacing) {
        this.layerSpacing = layerSpacing;
    }

    public double getLayerSpacing() {
        return this.layerSpacing;
    }

    public void setBendSpacing(final double bendSpacing) {
        this.bendSpacing = bendSpacing;
    }

    public double getBendSpacing() {
        return this.bendSpacing;
    }

    public void setRatio(final double ratio) {
        this.ratio = ratio;
    }

    public double getRatio() {
        return this.ratio;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isInverted() {
        return this.inverted;
    }

    public void setInverted(final boolean inverted) {
        this.inverted = inverted;
    }

    /**
     * With true, middle becomes 0 and isDefaultMode returns true. With false, middle becomes 2.
     * Tail, inner, outer and head are always set to 0.
     */
    public void reset(final boolean stringLengths) {

        final int spacingType = stringLengths ? 0
                : 2;

        this.config.setMiddle((byte) spacingType);
        this.config.setTail((byte) 0);
        this.config.setInner((byte) 0);
        this.config.setOuter((byte) 0);
        this.config.setHead((byte) 0);

    }

    /**
     * This reflects whichever Alignment is current, including one supplied through setConfig.
     */
    public boolean isDefaultMode() {
        return this.config.getMiddle() == 0;
    }

    public Alignment getConfig() {
        return this.config;
    }

    /**
     * The supplied object replaces the current one, so later reset and isDefaultMode calls act on
     * it.
     */
    public void setConfig(final Alignment alignment) {
        this.config = alignment;
    }

    public double getPortSpacing() {
        return this.portSpacing;
    }

    public void setPortSpacing(final double portSpacing) {
        this.portSpacing = portSpacing;
    }

}
