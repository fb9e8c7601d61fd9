/*
 * Places edge labels by a polar coordinate around the source node center, with the angle measured
 * from the direction of the edge's first segment. createLabelPlacement turns a placed label into
 * such a coordinate. createLabelLayout turns a coordinate and a label size back into a placed
 * label. Both methods derive the source center and edge direction the same way.
 */
package app.layout;

import app.geometry.GeometryUtils;
import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import y.graph.Config;

public class RadialLabelModel implements LabelModelProvider {

  public Object getLabelModel() {
    return new PolarCoordinate(20, 20, 0);
  }

  /**
   * Inverse of createLabelLayout. The radius is the distance from the source center to the label
   * center, theta is the label's direction minus the edge direction, and the label's own angle
   * becomes the offset. Labels with NaN values are rejected.
   */
  public Object createLabelPlacement(Label label, LayoutPath layoutPath, MutableBounds bounds1, MutableBounds bounds2) {
    if (EdgeRouteUtils.hasNaN(label)) {
      throw new IllegalArgumentException("Invalid label bounds: " + label);
    }

    // The first path point is an offset from the source node center: bounds x=10, y=20, w=40, h=30
    // with first point (5,0) give a center of (35,35).
    Point2 startPoint = layoutPath.getFirstPoint();
    Point2 startNodeCenter = new Point2(
            startPoint.getX() + bounds1.getX() + bounds1.getWidth() / 2.0,
            startPoint.getY() + bounds1.getY() + bounds1.getHeight() / 2.0
    );
    Point2 endPoint;
    // With no bends, the edge direction points at the target center, built from the last point in
    // the same way; otherwise it points at the first bend.
    if (layoutPath.getPointCount() == 0) {
      Point2 endBendPoint = layoutPath.getLastPoint();
      endPoint = new Point2(
              endBendPoint.getX() + bounds2.getX() + bounds2.getWidth() / 2.0,
              endBendPoint.getY() + bounds2.getY() + bounds2.getHeight() / 2.0);
      if (LayoutGraph.loopBreakFlag) {
        endPoint = layoutPath.getPoint(0);
      }
    } else {
      endPoint = layoutPath.getPoint(0);
    }

    double edgeAngle = angleBetween(startNodeCenter, endPoint);
    Rectangle2 labelBounds = label.getBounds();
    Point2 labelCenter = new Point2(
            labelBounds.getX() + labelBounds.getWidth() / 2.0,
            labelBounds.getY() + labelBounds.getHeight() / 2.0
    );
    double labelAngle = angleBetween(startNodeCenter, labelCenter);
    // Both angles lie in (-π, π], so theta can fall anywhere in (-2π, 2π) and is not normalized.
    double theta = labelAngle - edgeAngle;
    double xd = labelCenter.getX() - startNodeCenter.getX();
    double yd = labelCenter.getY() - startNodeCenter.getY();
    double radius = xd == 0.0 && yd == 0.0 ? 0.0: Math.sqrt(xd * xd + yd * yd);
    return createPolar(radius, theta, label.getAngle());
  }

  private Object createPolar(double radius, double theta, double offset) {
    return new PolarCoordinate(radius, theta, offset);
  }

  /**
   * Direction of the vector from start to end, in radians; coincident points yield 0.
   */
  private double angleBetween(Point2 startNodeCenter, Point2 endCenter) {
    double xd = endCenter.getX() - startNodeCenter.getX();
    double yd = endCenter.getY() - startNodeCenter.getY();
    return xd == 0.0 && yd == 0.0 ? 0.0: Math.atan2(yd, xd);
  }

  public Label createLabelLayout(NodeSize labelSize, LayoutPath layoutPath, MutableBounds sourceNodeBounds, MutableBounds targetNodeBounds, Object model) {
    Point2 startPoint = layoutPath.getFirstPoint();
    Point2 startNodeCenter = new Point2(startPoint.getX() + sourceNodeBounds.getX() + sourceNodeBounds.getWidth() / 2.0, startPoint.getY() + sourceNodeBounds.getY() + sourceNodeBounds.getHeight() / 2.0
    );
    Point2 endPoint;
    if (layoutPath.getPointCount() == 0) {
      Point2 endBendPoint = layoutPath.getLastPoint();
      endPoint = new Point2(endBendPoint.getX() + targetNodeBounds.getX() + targetNodeBounds.getWidth() / 2.0, endBendPoint.getY() + targetNodeBounds.getY() + targetNodeBounds.getHeight() / 2.0);
      if (LayoutGraph.loopBreakFlag) {
        endPoint = layoutPath.getPoint(0);
      }
    } else {
      endPoint = layoutPath.getPoint(0);
    }
    double edgeAngle = angleBetween(startNodeCenter, endPoint);
    PolarCoordinate polar;
    // A null model falls back to the default coordinate from getLabelModel.
    if (model != null) {
      polar = (PolarCoordinate) model;
    } else {
      polar = (PolarCoordinate) getLabelModel();
    }
    double labelAngle = edgeAngle + polar.theta;
    double w2 = Math.cos(labelAngle);
    double h2 = Math.sin(labelAngle);
    Label layout = new Label(0, 0, labelSize.getWidth(), labelSize.getHeight());
    layout.setAngle(polar.getOffset());
    Rectangle2 posBounds = layout.getBounds();
    // Subtracting and then re-adding half the box size cancels out, so setPosition receives the
    // polar point itself. For example, center (0,0), edge angle 0, theta π/2 and radius 20 give
    // about (0,20).
    Point2 location = new Point2(
            startNodeCenter.getX() + w2 * polar.radius - posBounds.getWidth() / 2,
            startNodeCenter.getY() + h2 * polar.radius - posBounds.getHeight() / 2
    );
    layout.setPosition(location.x + posBounds.getWidth() * 0.5, location.y + posBounds.getHeight() * 0.5);
    return layout;
  }

  /**
   * Ignores the path and node bounds and returns a one-element Config wrapping the spec's current
   * layout and data.
   */
  public Config createLabelPosition(PortLayoutSpec portLayoutSpec, LayoutPath layoutPath, MutableBounds sourceNodeBounds, MutableBounds targetNodeBounds) {
    Config result = new Config();
    result.add(new OrientedEdgeLayout(portLayoutSpec.createLayout(), portLayoutSpec.getData(), portLayoutSpec));
    return result;
  }

  /**
   * Mutable coordinate: theta is in radians relative to the edge direction, and offset is the
   * label's rotation angle.
   */
  public static class PolarCoordinate {
    double radius;
    double theta;
    double offset;

    public PolarCoordinate() {
      this(50, 0, 0);
    }

    public PolarCoordinate(double radius, double theta) {
      this(radius, theta, 0);
    }

    public PolarCoordinate(double radius, double theta, double offset) {
      this.radius = radius;
      this.theta = theta;
      this.offset = offset;
    }

    public double getOffset() {
      return offset;
    }

    public void setOffset(double offset) {
      this.offset = offset;
    }

    /**
     * Packs radius into x and theta into y, not a conversion to Cartesian coordinates.
     */
    public Point2 toPoint() {
      return new Point2(radius, theta);
    }

    public void setRadiusTheta(double radius, double theta) {
      this.radius = radius;
      this.theta = theta;
    }

    public String toString() {
      return getClass() + " radius=" + radius + "  theta(deg)=" + GeometryUtils.toDegrees(theta);
    }
  }

}
