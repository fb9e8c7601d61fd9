package y.c.c;

/**
 * Holds the horizontal, vertical and inter-layer distances used by the orthogonal layout.
 */
public class d_2  {
    /**
     * All three distances default to 15.
     */
    private double horizontalDistance = 15;
    private double verticalDistance = 15;
    private double interLayerDistance = 15;

    /**
     * Sets the horizontal distance.
     * @param horizontal horizontal distance.
     */
    public void setHorizontalDistance(double horizontal) {
        this.horizontalDistance = horizontal;
    }

    /**
     * Returns the horizontal distance.
     * @return the horizontal distance.
     */
    public double getHorizontalDistance() {
        return horizontalDistance;
    }

    /**
     * Sets the vertical distance.
     * @param vertical vertical distance.
     */
    public void setVerticalDistance(double vertical) {
        this.verticalDistance = vertical;
    }

    /**
     * Returns the vertical distance.
     * @return the vertical distance.
     */
    public double getVerticalDistance() {
        return verticalDistance;
    }

    /**
     * Sets the inter-layer distance.
     * @param interLayer inter-layer distance.
     */
    public void setInterLayerDistance(double interLayer) {
        this.interLayerDistance = interLayer;
    }

    /**
     * Returns the inter-layer distance.
     *
     * @return the inter-layer distance.
     */
    public double getInterLayerDistance() {
        return interLayerDistance;
    }

    /**
     * Returns a copy of this spacing instance.
     * @return a copy of this spacing instance.
     */
    public d_2 copy() {
        // All three distances are copied into a new instance, so later changes to the copy leave
        // this one as it is. A new field must be added here too.
        d_2 spacing = new d_2();
        spacing.setHorizontalDistance(this.getHorizontalDistance());
        spacing.setVerticalDistance(this.getVerticalDistance());
        spacing.setInterLayerDistance(this.getInterLayerDistance());
        return spacing;
    }

    /**
     * Flag checked by the layout code; zero by default.
     */
    public static int if_;
}
