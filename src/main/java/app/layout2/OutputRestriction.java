package app.layout2;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import app.layout.LayoutGraph;
import app.layout.force.CircleOverlapRemover;
import app.layout.force.ForceModel;
import app.layout.force.LabelPass;
import app.layout.force.OrganicLayouter2;
import app.layout.force.RegionForce;
import app.layout.force.ViewportFitter;

/**
 * Abstraction for restricting the output of the organic layout algorithms to compact
 * areas. Instances of this class configure an {@link app.layout.force.OrganicLayouter2}
 * appropriately to constrain the layout to a specific layout area.
 *
 */
public abstract class OutputRestriction {
    /**
     * Clears the region of an existing or newly added cage; the force model itself stays in the
     * layouter.
     */
    public static final OutputRestriction NONE = new OutputRestriction() {
        void apply(OrganicLayouter2 ol) {
            findOrCreateCage(ol).clear();
        }

        public String toString() {
            return "OutputRestriction.NONE";
        }
    };
    public static boolean abortRequested;

    /**
     * Configures the cage. Whatever beforeLayout adds, afterLayout must remove, using the same
     * instances.
     */
    abstract void apply(OrganicLayouter2 ol);

    void beforeLayout(OrganicLayouter2 ol, LayoutGraph graph) {
    }

    void afterLayout(OrganicLayouter2 ol, LayoutGraph graph) {
    }

    /**
     * Returns the force model that acts as a cage.
     * If such a model does not exist, it will be created and
     * added to the force models.
     */
    RegionForce findOrCreateCage(OrganicLayouter2 ol) {
        // The first RegionForce found is reused, so one layouter holds a single cage.
        RegionForce cage = null;
        for (Iterator m = ol.getForceModels().iterator(); m.hasNext(); ) {
            ForceModel fm = (ForceModel) m.next();
            if (fm instanceof RegionForce) {
                cage = (RegionForce) fm;
                break;
            }
        }
        if (cage == null) {
            cage = new RegionForce();
            ol.addForceModel(cage);
        }
        return cage;
    }

    /**
     * Private, so only the nested subclasses in this class can exist.
     */
    private OutputRestriction() {
    }

    /**
     * Creates a rectangular cage OutputRestriction.
     *
     * @param x the x-coordinate of the cage
     * @param y the y-coordinate of the cage
     * @param w the width of the cage
     * @param h the height of the cage
     */
    public static OutputRestriction rectangularCage(
            final double x, final double y, final double w, final double h) {

        return new OutputRestriction() {
            // One fitter per restriction, so the instance added in beforeLayout is the one removed
            // in afterLayout.
            private LabelPass viewportFitter = new ViewportFitter(new Rectangle2D.Double(x, y, w, h));

            void apply(OrganicLayouter2 ol) {
                findOrCreateCage(ol).setRectangle(x, y, w, h);
            }

            void beforeLayout(OrganicLayouter2 ol, LayoutGraph graph) {
                // The same fitter serves as both the post processor and the final processor.
                ol.addPostProcessor(viewportFitter);
                ol.addFinalProcessor(viewportFitter);
            }

            void afterLayout(OrganicLayouter2 ol, LayoutGraph graph) {
                ol.removePostProcessor(viewportFitter);
                ol.removeFinalProcessor(viewportFitter);
            }

            public String toString() {
                return "Rectangular Cage "
                        + "OutputRestriction x:" + x + " y:" + y + " w:" + w + " h:" + h;
            }
        };
    }

    /**
     * Creates a circular cage OutputRestriction.
     *
     * @param x the center x-coordinate of the cage
     * @param y the center y-coordinate of the cage
     * @param r the radius of the cage
     */
    public static OutputRestriction circularCage(final double x, final double y, final double r) {
        return new OutputRestriction() {
            // Viewport is the square around the circle. Example: center (0,0) and radius 50 give
            // (-50,-50,100,100).
            private LabelPass viewportFitter = new ViewportFitter(new Rectangle2D.Double(x - r, y - r, r * 2, r * 2));
            // The final pass keeps nodes inside the circle, with both radii equal to r.
            private LabelPass overlapRemover = new CircleOverlapRemover(x, y, r, r);

            void apply(OrganicLayouter2 ol) {
                findOrCreateCage(ol).setCircle(x, y, r);
            }

            void beforeLayout(OrganicLayouter2 ol, LayoutGraph graph) {
                ol.addPostProcessor(viewportFitter);
                ol.addFinalProcessor(overlapRemover);
            }

            void afterLayout(OrganicLayouter2 ol, LayoutGraph graph) {
                ol.removePostProcessor(viewportFitter);
                ol.removeFinalProcessor(overlapRemover);
            }

            public String toString() {
                return "Circular Cage "
                        + "OutputRestriction center x:" + x + " center y:" + y + " radius:" + r;
            }
        };
    }

    /**
     * Creates an elliptical cage OutputRestriction.
     *
     * @param x the x-coordinate (upper corner of embedding rectangle)
     * @param y the y-coordinate (upper corner of embedding rectangle)
     * @param w the width of the cage (the embedding rectangle)
     * @param h the height of the cage (the embedding rectangle)
     */
    public static OutputRestriction ellipticalCage(
            final double x, final double y, final double w, final double h) {

        return new OutputRestriction() {
            private LabelPass viewportFitter = new ViewportFitter(new Rectangle2D.Double(x, y, w, h));
            // Center and half-axes come from the embedding rectangle. Example: (0,0,200,100) gives
            // center (100,50) and radii 100 and 50.
            private LabelPass overlapRemover = new CircleOverlapRemover(
                    x + w * 0.5, y + h * 0.5,
                    w * 0.5, h * 0.5);

            void apply(OrganicLayouter2 ol) {
                findOrCreateCage(ol).setCenteredRectangle(x, y, w, h);
            }

            void beforeLayout(OrganicLayouter2 ol, LayoutGraph graph) {
                ol.addPostProcessor(viewportFitter);
                ol.addFinalProcessor(overlapRemover);
            }

            void afterLayout(OrganicLayouter2 ol, LayoutGraph graph) {
                ol.removePostProcessor(viewportFitter);
                ol.removeFinalProcessor(overlapRemover);
            }

            public String toString() {
                return "Elliptical Cage "
                        + "OutputRestriction x:" + x + " y:" + y + " width:" + w + " height:" + h;
            }
        };
    }

    /**
     * Creates an OutputRestriction which specifies an aspect ratio
     * shrinking force.
     *
     * @param aspectRatio the ratio of width to height (w/h)
     */
    public static OutputRestriction aspectRatioCage(final double aspectRatio) {
        // Only sets the cage strength and leaves its region as it is. No processors are added, so
        // the inherited before and after hooks do nothing.
        return new OutputRestriction() {
            void apply(OrganicLayouter2 ol) {
                RegionForce rf = findOrCreateCage(ol);
                rf.setStrength(aspectRatio);
            }

            public String toString() {
                return "Aspect Ratio "
                        + "OutputRestriction " + aspectRatio;
            }
        };
    }
}
