package app.layout2;

import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import layout.grouping.GroupAlignment;

/**
 * Group bounds calculator that encloses the nodes of a group in an ellipse.
 */
public class EllipticalBoundsCalculator extends GroupAlignment {
    /**
     * A data provider key for {@link ShapePointProvider}
     * instances that determine the shape of a node.
     */
    public static final Object SHAPE_POINT_PROVIDER_KEY =
            "y.layout.organic.EllipticalGroupBoundsCalculator#SHAPE_POINT_PROVIDER_DPKEY";

    /**
     * The ellipse begins as a 1x1 ellipse with its upper-left corner at the center of the
     * superclass frame. It only grows from there.
     */
    public Rectangle2D computeBounds(LayoutGraph graph, Node groupNode, NodeList nl) {
        DataMap targetPoints = graph.getDataMap(SHAPE_POINT_PROVIDER_KEY);

        // set the shape
        Rectangle2D frame = super.computeBounds(graph, groupNode, nl);
        Ellipse2D.Double shape = new Ellipse2D.Double(
                frame.getCenterX(), frame.getCenterY(), 1, 1);

        // compute bounds
        for (NodeCursor nodes = nl.getNodeCursor(); nodes.valid(); nodes.next()) {
            // Nodes whose provider returns a non-empty point list use those points. All others
            // fall back to the four corners of their box.
            if (targetPoints != null) {
                ShapePointProvider spp = (ShapePointProvider) targetPoints.get(nodes.node());
                if (spp != null) {
                    List points = spp.getShapePoints(graph, nodes.node());
                    if (points != null && !points.isEmpty()) {
                        for (int i = 0; i < points.size(); ++i) {
                            Point2 p = (Point2) points.get(i);
                            includePoint(shape, p.x, p.y);
                        }
                        continue;
                    }
                }
            }

            // default shape: bounding box of the node
            MutableBounds b = graph.getNodeLayout(nodes.node());
            includePoint(shape, b.getX(), b.getY());
            includePoint(shape, b.getX() + b.getWidth(), b.getY());
            includePoint(shape, b.getX(), b.getY() + b.getHeight());
            includePoint(shape, b.getX() + b.getWidth(), b.getY() + b.getHeight());
        }
        // The final rectangle comes from the four-argument overload, given the ellipse's bounding
        // box.
        return padBounds(graph, groupNode, nl, shape.getBounds2D());
    }

    /**
     * Ensures that <code>shape</code> is expanded to include
     * the point (<code>x</code>,<code>y</code>).
     */
    void includePoint(Ellipse2D.Double shape, double x, double y) {
        // Points already inside leave the ellipse unchanged, so the ellipse only ever grows.
        if (shape.contains(x, y)) {
            return;
        }
        double rx = shape.getWidth() / 2;
        double ry = shape.getHeight() / 2;
        double cx = shape.getCenterX(), cy = shape.getCenterY();
        // scale the offset to the unit circle and project it onto the ellipse
        double nx = (x - cx) / rx;
        double ny = (y - cy) / ry;
        // Normalized distance of the point from the center. Points outside the ellipse have a
        // value above 1.
        double factor = Math.sqrt(nx * nx + ny * ny);
        double px = nx * (rx / factor);
        double py = ny * (ry / factor);
        // (x - cx) / px equals factor, so both radii grow by (factor - 1) and the ellipse scales
        // about its center with the same aspect ratio. Example: center (0,0), radius 1, point
        // (2,0) gives factor 2, and the frame becomes -2..2 on both axes.
        double dx = (px == 0.0 ? factor - 1 : (x - cx) / px - 1) * rx;
        double dy = (py == 0.0 ? factor - 1 : (y - cy) / py - 1) * ry;
        shape.setFrame(shape.getX() - dx, shape.getY() - dy, shape.getWidth() + 2 * dx, shape.getHeight() + 2 * dy);
    }

    /**
     * Provides the points of the outline of a node.
     */
    public interface ShapePointProvider {
        /**
         * Returns a list of <code>Point2</code> objects describing the outline
         * of the given node.
         */
        public List getShapePoints(LayoutGraph graph, Node node);
    }

    /**
     * {@link ShapePointProvider} instance that provides an ellipse
     * for each node based on its bounding box.
     */
    public static final class EllipsePointProvider implements ShapePointProvider {
        /**
         * Returns a list containing the points of an ellipse
         * inscribed to the slightly enlarged bounding box of the given node.
         */
        public List getShapePoints(LayoutGraph graph, Node node) {
            MutableBounds b = graph.getNodeLayout(node);
            // enlarge the box slightly
            Ellipse2D shape = new Ellipse2D.Double(
                    b.getX() - 3.0, b.getY() - 3.0, b.getWidth() + 6.0, b.getHeight() + 6.0);
            // Flattened with flatness 3.0. Only MOVETO and LINETO end points are kept, and the
            // close segment adds no point. The box is first enlarged by 3 on every side.
            PathIterator path = shape.getPathIterator(null, 3.0);
            ArrayList points = new ArrayList(32);
            double[] coords = new double[6];
            while (!path.isDone()) {
                switch (path.currentSegment(coords)) {
                    case PathIterator.SEG_LINETO:
                    case PathIterator.SEG_MOVETO:
                        points.add(new Point2(coords[0], coords[1]));
                        break;
                }
                path.next();
            }
            return points;
        }
    }
}
