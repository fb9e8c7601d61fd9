/*
 * Converts between label geometry and LabelParams, which hold an anchor offset relative to a box
 * plus the label's up vector in the fields named width and height. createLabelParams reads a label
 * into params, and createLabelBox rebuilds a label from them. For the same bounds and label
 * height, each undoes the other.
 */
package app.layout;

import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Point2;
import y.graph.Config;

public class LabelPlacer implements LabelModel {
    /**
     * Default params have offset (-20, -20) and, through the two-argument constructor, up vector
     * (0, -1).
     */
    @Override // y.layout.LabelModel
    public Object createDefault() {
        return new LabelParams(-20.0d, -20.0d);
    }

    /**
     * Moves the anchor back from the up-vector end: anchor = offset - up * height + bounds origin.
     * This undoes createLabelParams.
     */
    @Override // y.layout.LabelModel
    public Label createLabelBox(NodeSize nodeSize, MutableBounds mutableBounds, Object obj) {
        LabelParams labelParams = (LabelParams) obj;
        double height = nodeSize.getHeight();
        // The width and height fields hold the up-vector components stored by createLabelParams,
        // so these products are the up vector scaled by the label height.
        double scale = labelParams.width * height;
        double scale2 = labelParams.height * height;
        double d = labelParams.offsetX - scale;
        double d2 = labelParams.offsetY - scale2;
        return new Label(d + mutableBounds.getX(), d2 + mutableBounds.getY(), nodeSize.getWidth(), height, labelParams.width, labelParams.height);
    }

    /**
     * Returns a one-element Config built from the port source's own box and model parameter. The
     * bounds argument is not read.
     */
    @Override // y.layout.LabelModel
    public Config createCandidates(PortSource portSource, MutableBounds mutableBounds) {
        Config config = new Config();
        config.add(new EdgeLabelLayout(portSource.getBox(), portSource.getModelParameter(), portSource, false));
        return config;
    }

    /**
     * Rejects bounds containing NaN before any arithmetic, so NaN never reaches the stored
     * offsets.
     */
    @Override // y.layout.LabelModel
    public Object createLabelParams(Label label, MutableBounds mutableBounds) {
        if (EdgeRouteUtils.hasNaN(label)) {
            throw new IllegalArgumentException(new StringBuffer().append("Invalid label bounds: ").append(label).toString());
        }
        double upX = label.getUpX();
        double upY = label.getUpY();
        double height = label.getHeight();
        // Example: anchor (10, 50), height 20, up (0, -1), bounds at (0, 0) give offset (10, 30).
        // createLabelBox turns that back into anchor (10, 30 + 20) = (10, 50).
        return new LabelParams(label.getAnchorX() + height * upX - mutableBounds.getX(), label.getAnchorY() + height * upY - mutableBounds.getY(), upX, upY);
    }

    /**
     * Parameter object for LabelPlacer. The no-argument and two-argument constructors both start
     * with up vector (0, -1).
     */
    public static class LabelParams {
        double offsetX;
        double offsetY;
        /**
         * Holds the up vector's x and y components, not a size.
         */
        double width;
        double height;

        public LabelParams() {
            this(0.0d, 0.0d, 0.0d, -1.0d);
        }

        public LabelParams(double d, double d2) {
            this(d, d2, 0.0d, -1.0d);
        }

        LabelParams(double d, double d2, double d3, double d4) {
            this.offsetX = d;
            this.offsetY = d2;
            this.width = d3;
            this.height = d4;
        }

        public Point2 toPoint() {
            return new Point2(this.offsetX, this.offsetY);
        }

        public void setOffset(double d, double d2) {
            this.offsetX = d;
            this.offsetY = d2;
        }
    }
}
