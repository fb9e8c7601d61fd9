package layout.tree;

import y.graph.Edge;
import y.graph.Node;
import app.geometry.Point2;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import app.layout.MutableBounds;

/**
 * <code>EdgeLabelPlacer2</code> sets the points of the edges at a root node
 * according to the selected placement, see
 * {@link #setPlacement(byte) setPlacement()}. For placements along a side of
 * the node, the distance factor (default 0.5) controls the offset of the
 * first and last point from the node border.
 */
public class EdgeLabelPlacer2 implements LayoutStage {

  /**
   * Uses the side of the edge's port constraint.
   */
  public static final byte ON_EDGE = 1;

  /**
   * Spreads the points along the top side of the node.
   *
   * @see #ON_EDGE
   */
  public static final byte ABOVE = 2;

  /**
   * Spreads the points along the bottom side of the node.
   *
   * @see #ABOVE
   */
  public static final byte BELOW = 3;

  /**
   * Spreads the points along the right side of the node.
   *
   * @see #BELOW
   */
  public static final byte RIGHT = 4;

  /**
   * Spreads the points along the left side of the node.
   *
   * @see #RIGHT
   */
  public static final byte LEFT = 5;

  /**
   * Places all points in the center of the node. Default value.
   */
  public static final byte CENTER = 0;

  /** Field to save the requested placement option. */
  private byte placement;

  /**
   * Field to save the requested distance factor.
   */
  private double distance;

  /** Determines whether the computed offsets are mirrored. */
  private boolean centered;

  /**
   * Creates a new EdgeLabelPlacer2 instance with the <code>CENTER</code>
   * placement.
   */
  public EdgeLabelPlacer2() {
    // Defaults are the CENTER placement and a distance factor of 0.5.
    this(CENTER, 0.5);
  }

  /**
   * Creates a new EdgeLabelPlacer2 instance with the specified placement.
   */
  public EdgeLabelPlacer2(byte directionHint) {
    this(directionHint, 0.5);
  }

  /**
   * Creates a new EdgeLabelPlacer2 instance with the specified placement
   * and distance factor.
   */
  public EdgeLabelPlacer2(byte directionHint, double spacing) {
    this.placement = directionHint;
    this.distance = spacing;
    // Offsets start unmirrored; only setCentered changes this.
    this.centered = false;
  }

  public void applyTo(LayoutGraph graph, Node root) {
    final boolean trace = AbstractAligner.trapFlag;
    // The self-loop is placed through placeLabel, which uses its start constraint; the indexed
    // loop below uses end constraints.
    if (root.selfLoop() != null) {
      placeLabel(graph, root, root.selfLoop());
    }
    int labelCount = 0;
    for (Edge currentEdge = root.firstEdge(); currentEdge != null;
             currentEdge = currentEdge.nextEdge()) {
      // labelCount is the edge's position in the node's edge order, and it is the slot index along
      // the side.
      placeIndexedLabel(graph, root, currentEdge, labelCount);
      labelCount++;
      // In trace mode only the first edge gets a point.
      if (trace) {
        // only one iteration in trace mode
        break;
      }
    }
  }
  
  /**
   * Sets the point of <code>currentEdge</code> at the root node, using the
   * side of its port constraint for the <code>ON_EDGE</code> placement and
   * the node center otherwise.
   *
   * @param graph holds reference to graph instance and layout data
   * @param root the root node
   * @param currentEdge the edge whose point should be placed
   */
  protected void placeLabel(LayoutGraph graph, Node root, Edge currentEdge) {
    final boolean trace = AbstractAligner.trapFlag;
    LayoutPath labelPath = graph.getEdgeLayout(currentEdge);
    // Every placement other than ON_EDGE, including CENTER, takes this default branch. In trace
    // mode break ends the switch and then the method, so it acts just like return.
    switch (placement) {
      default:
        labelPath.removePoint(Point2.ZERO);
        if (trace) {
          break;
        }
        return;
    
      case ON_EDGE:
        ArrowEnd constraint = findLabelPlacement(graph, currentEdge);
        // fixed constraints keep their point
        if (constraint == null || !constraint.isFixed()) {
          if (constraint == null || constraint.isAtAnySide()) {
            labelPath.removePoint(Point2.ZERO);
            if (trace) {
              break;
            }
            return;
          }
          MutableBounds center = graph.getNodeLayout(root);
          if (constraint.isNorth()) {
            // Offsets are relative to the node center; a height of 60 gives (0, -30).
            labelPath.removePoint(new Point2(0, -center.getHeight() * 0.5));
            if (trace) {
              break;
            }
            return;
          }
          if (constraint.isEast()) {
            labelPath.removePoint(new Point2(center.getWidth() * 0.5, 0));
            if (trace) {
              break;
            }
            return;
          }
          if (constraint.isSouth()) {
            labelPath.removePoint(new Point2(0, center.getHeight() * 0.5));
            if (trace) {
              break;
            }
            return;
          }
          // west side
          labelPath.removePoint(new Point2(-center.getWidth() * 0.5, 0));
        }
    }
  }

  /**
   * Sets the point of the <code>labelCount</code>-th edge at the root node
   * according to the selected placement.
   *
   * @param graph holds reference to graph instance and layout data
   * @param root the root node
   * @param currentEdge the edge whose point should be placed
   * @param labelCount the index of the edge at the root node
   */
  protected void placeIndexedLabel(LayoutGraph graph, Node root, Edge currentEdge,
          int labelCount) {
    final boolean trace = AbstractAligner.trapFlag;
    LayoutPath labelPath = graph.getEdgeLayout(currentEdge);
    MutableBounds center = graph.getNodeLayout(root);
    double width = center.getWidth();
    double height = center.getHeight();
    // gets the degree of the node
    int degree = root.outDegree();
    // sign to mirror the offsets
    int centeredSign = this.centered ? -1 : 1;
    // centeredSign is -1 when centered is set and mirrors the offset along the side. Placement
    // values not handled below add no point.
    switch (placement) {
    
      case ON_EDGE:
        ArrowEnd constraint = findIndexedLabelPlacement(graph, currentEdge,
                labelCount);
        // fixed constraints keep their point
        if (constraint == null || !constraint.isFixed()) {
          if (constraint == null || constraint.isAtAnySide()) {
            labelPath.addPoint(Point2.ZERO);
            if (trace) {
              break;
            }
            return;
          }
          if (constraint.isNorth()) {
            labelPath.addPoint(new Point2(0, -height * 0.5));
            if (trace) {
              break;
            }
            return;
          }
          if (constraint.isEast()) {
            labelPath.addPoint(new Point2(width * 0.5, 0));
            if (trace) {
              break;
            }
            return;
          }
          if (constraint.isSouth()) {
            labelPath.addPoint(new Point2(0, height * 0.5));
            if (trace) {
              break;
            }
            return;
          }
          
          // west side
          labelPath.addPoint(new Point2(-width * 0.5, 0));
        }
        // ON_EDGE with a fixed constraint adds no point.
        return;
      case CENTER:
        // just places the point in the middle of the node
        labelPath.addPoint(Point2.ZERO);
        return;
        
      // Example with width 100, degree 3 and distance 0.5: the start offset is 16.67 and the step
      // is 33.33. The slots sit at x = 16.67, 50 and 83.33, which become -33.33, 0 and 33.33 once
      // half the width is subtracted.
      case ABOVE:
        // computes the offset to the left side
        double xAxis = computeStartOffset(width, degree);
        double xWidth = computeStep(width, degree, xAxis);
        // computes the position on the x axis according to the spacing factor
        labelPath.addPoint(new Point2(
                centeredSign * (xAxis + labelCount * xWidth - width / 2.0),
                -height / 2.0));
        return;
        
      case BELOW:
        // computes the offset to the left side
        xAxis = computeStartOffset(width, degree);
        xWidth = computeStep(width, degree, xAxis);
        // computes the position on the x axis according to the spacing factor
        labelPath.addPoint(new Point2(
                centeredSign * (xAxis + labelCount * xWidth - width / 2.0),
                height / 2.0));
        return;
        
      case RIGHT:
      case LEFT:
        // computes the offset to the upper side
        double yAxis = computeStartOffset(height, degree);
        double yWidth = computeStep(height, degree, yAxis);
        if (placement == LEFT) {
          // computes the position on the y axis according to the spacing factor
          labelPath.addPoint(new Point2(-width / 2.0,
                  centeredSign * (yAxis + labelCount * yWidth - height / 2.0)));
          return;
        }
        // computes the position on the y axis according to the spacing factor
        labelPath.addPoint(new Point2(width / 2.0,
                centeredSign * (yAxis + labelCount * yWidth - height / 2.0)));
        return;
    }
  }

  /**
   * Helper method to compute the offset of the first point from the
   * upper/left edge of the node.
   *
   * @param side the width or height of the node
   * @param degree the degree of the node
   * @return the used offset on the corresponding width/height
   */
  protected double computeStartOffset(double side, int degree) {
    // special case, a single point is centered
    if (degree <= 1) {
      // A single edge sits at the middle of the side.
      return side * 0.5;
    } else {
      // The start offset equals distance times the step that computeStep derives from it. Distance
      // 0 puts the first and last points on the corners, and 0.5 leaves half a step of margin at
      // each end.
      return distance * (side / (degree - 1 + 2.0 * distance));
    }
  }

  /**
   * Helper method to compute the space between two neighbouring points.
   *
   * @param side the width or height of the node
   * @param degree the degree of the node
   * @param offset the offset from the upper/left edge of the node
   * @return the used space between two points on the corresponding width/height
   * @see #computeStartOffset(double, int)
   */
  protected double computeStep(double side, int degree,
          double offset) {
    // special case: only one point
    if (degree <= 1) {
      return 0d;
    } else {
      // After both end offsets are taken off, the remaining length is shared by degree - 1 equal
      // gaps.
      return (side - (2 * offset)) / (degree - 1);
    }
  }

  /**
   * Returns the port constraint used for the <code>ON_EDGE</code> placement
   * of the indexed edges. By default
   * <tt>ArrowEnd.endOf(graph, currentEdge)</tt> is returned.
   *
   * @param graph holds reference  to graph instance and layout data
   * @param currentEdge the current edge
   * @param labelCount the index of the edge at the root node
   * @return the port constraint of the edge
   */
  
  protected ArrowEnd findIndexedLabelPlacement(LayoutGraph graph, Edge currentEdge,
          int labelCount) {
    // Indexed edges use the constraint at their end, while placeLabel uses the start.
    return ArrowEnd.endOf(graph, currentEdge);
  }

  /**
   * Returns the port constraint used for the <code>ON_EDGE</code> placement
   * of the edge passed to {@link #placeLabel placeLabel}. By default
   * <tt>ArrowEnd.startOf(graph, currentEdge)</tt> is returned.
   *
   * @param graph holds reference  to graph instance and layout data
   * @param currentEdge the current edge
   * @return the port constraint of the edge
   */
  protected ArrowEnd findLabelPlacement(LayoutGraph graph, Edge currentEdge) {
    return ArrowEnd.startOf(graph, currentEdge);
  }

  /**
   * Gets the placement option.
   *
   * @return the placement option
   */
  public byte getPlacement() {
    return placement;
  }

  /**
   * Sets the placement option.
   *
   * @param hint the placement option
   */
  public void setPlacement(byte hint) {
    this.placement = hint;
  }

  /**
   * Gets the distance factor.
   *
   * @return distance factor
   */
  public double getDistance() {
    return distance;
  }

  /**
   * Sets the distance factor that controls the offset of the first and last
   * point from the node border.
   *
   * @param distance the distance factor
   */
  public void setDistance(double distance) {
    // The value is not checked; it goes straight into the divisor of computeStartOffset.
    this.distance = distance;
  }

  /**
   * Gets whether the computed offsets are mirrored.
   *
   * @return <code>true</code> if the computed offsets are mirrored
   */
  public boolean isCentered() {
    return centered;
  }

  /**
   * Defines whether the computed offsets are mirrored. Only the placements
   * along a side of the node are affected.
   *
   * @param centered <code>true</code> if the computed offsets should be
   * mirrored
   */
  public void setCentered(boolean centered) {
    this.centered = centered;
  }

}
