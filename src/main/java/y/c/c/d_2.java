package y.c.c;

/**
 * Holds the horizontal, vertical and inter-layer distances used by the orthogonal layout.
 */
public class d_2  {
    /**
     * All three distances default to 15.
     */
    private double for_ = 15;
    private double a = 15;
    private double do_ = 15;

    /**
     * Sets the horizontal distance.
     * @param horizontal horizontal distance.
     */
    public void a(double horizontal) {
        this.for_ = horizontal;
    }

    /**
     * Returns the horizontal distance.
     * @return the horizontal distance.
     */
    public double a() {
        return for_;
    }

    /**
     * Sets the vertical distance.
     * @param vertical vertical distance.
     */
    public void do_(double vertical) {
        this.a = vertical;
    }

    /**
     * Returns the vertical distance.
     * @return the vertical distance.
     */
    public double for_() {
        return a;
    }

    /**
     * Sets the inter-layer distance.
     * @param interLayer inter-layer distance.
     */
    public void if_(double interLayer) {
        this.do_ = interLayer;
    }

    /**
     * Returns the inter-layer distance.
     *
     * @return the inter-layer distance.
     */
    public double do__2() {
        return do_;
    }

    /**
     * Returns a copy of this spacing instance.
     * @return a copy of this spacing instance.
     */
    public d_2 if__2() {
        // All three distances are copied into a new instance, so later changes to the copy leave
        // this one as it is. A new field must be added here too.
        d_2 spacing = new d_2();
        spacing.a(this.a());
        spacing.do_(this.for_());
        spacing.if_(this.do__2());
        return spacing;
    }

    /**
     * Flag checked by the layout code; zero by default.
     */
    public static int if_;
}
