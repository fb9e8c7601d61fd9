/*
 * Places labels along an edge's polyline route and encodes each position as a ModelParameters
 * value: a segment index, a ratio along that segment, an offset, a side code and a fraction of the
 * whole route length. createLabelPosition builds the route with
 * EdgeRouteUtils.createPathWithMargin and walks its segments. For each side the mode allows, it
 * adds one OrientedEdgeLayout per sampled ratio and offset ring to a Config. createLabelPlacement
 * runs that enumeration for an existing label and keeps the candidate nearest its center.
 * createLabelLayout turns stored parameters back into a Label, and computeLabelCenter does the
 * geometry shared by both directions.
 */
package app.layout;

import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Offset;
import app.geometry.Point2;
import app.geometry.PointIterator;
import app.geometry.PointPath;
import app.geometry.Rectangle2;
import app.geometry.Segment;
import y.graph.Config;

public class EdgeLabelModel implements LabelModelProvider {
  public static final byte MODE_FREE = 0;
  public static final byte MODE_ANGLED = 1;
  public static final byte SIDE_NONE = 0;
  public static final byte SIDE_DEFAULT = 1;
  public static final byte SIDE_FIRST = 2;
  public static final byte SIDE_SECOND = 3;
  public static final byte SIDE_THIRD = 4;
  /**
   * Length of the tiny segment built when a segment has zero length, so computeLabelCenter still
   * gets a direction.
   */
  private static final double EPSILON = 1e-06;
  private double offsetX = 1;
  private double offsetY = 1;
  private double curvature = 1;
  /**
   * Margin passed to EdgeRouteUtils.createPathWithMargin each time a route is built; 9.125 by
   * default.
   */
  private double maxDistance = 2 + 7.125;
  private byte mode;
  /**
   * Default returned by getLabelModel for MODE_ANGLED: segment 0, ratio 0, zero offset,
   * SIDE_FIRST, distance 0.
   */
  private static final EdgeLabelModel.ModelParameters ANGLED_PARAMS =
      new EdgeLabelModel.ModelParameters(
          0,
          0,
          new Offset(0, 0),
          SIDE_FIRST,
          0);
  /**
   * Default for every other mode, using SIDE_NONE; both defaults are single static instances
   * shared by all models.
   */
  private static final EdgeLabelModel.ModelParameters FREE_PARAMS =
      new EdgeLabelModel.ModelParameters(
          0,
          0,
          new Offset(0, 0),
          SIDE_NONE,
          0);

  /**
   * The mode is not checked here; an unknown value makes createLabelPosition throw through
   * modesForMode, while getLabelModel treats it like MODE_FREE.
   */
  public EdgeLabelModel(byte mode) { super();
    this.mode = mode;
  }

  public byte getMode() {
    return mode;
  }

  public void setOffset(double offsetX, double offsetY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  public double getOffsetY() {
    return offsetY;
  }

  public void setOffsetY(double offsetY) {
    this.offsetY = offsetY;
  }

  public double getOffsetX() {
    return offsetX;
  }

  public void setOffsetX(double offsetX) {
    this.offsetX = offsetX;
  }

  public double getCurvature() {
    return curvature;
  }

  public void setCurvature(double curvature) {
    this.curvature = curvature;
  }

  public double getMaxDistance() {
    return maxDistance;
  }

  public void setMaxDistance(double maxDistance) {
    this.maxDistance = maxDistance;
  }

  /**
   * This shared object is also used when createLabelLayout gets null data and when
   * createLabelPlacement finds no candidate.
   */
  public Object getLabelModel() {
    return (this.mode == MODE_ANGLED ? ANGLED_PARAMS : FREE_PARAMS);
  }

  public Label createLabelLayout(
      NodeSize size,
      LayoutPath path,
      MutableBounds outerSource,
      MutableBounds outerTarget,
      Object data) {
    EdgeLabelModel.ModelParameters params =
        (
            (data != null) ?
            (EdgeLabelModel.ModelParameters)data :
            (EdgeLabelModel.ModelParameters)getLabelModel());
    int seg = params.getSegmentIndex();
    byte side = params.getMode();
    double ratio = params.getRatio();
    Offset po = params.getPoint();
    PointPath pp =
        EdgeRouteUtils.createPathWithMargin(
            path,
            outerSource, outerTarget,
            maxDistance);
    // negative segment indices count from the end of the path
    Segment s = pp.segmentAt(seg < 0 ? seg + pp.size() - 1 : seg);

    // The label starts at the origin, so only its size matters until setCenter; when no segment is
    // found, the box is aligned to the top-left corner of the source bounds.
    Label b = new Label(new Point2(0, 0), size);
    Rectangle2 rect2D = b.getBounds();
    if (s == null) {
      b.setCenter(
          outerSource.getX() + 0.5 * rect2D.width,
          outerSource.getY() + 0.5 * rect2D.height);
      return b;
    }
    Point2 start = s.getStart();
    Point2 end = s.getEnd();

    // A zero-length segment gives computeLabelCenter no direction, so the end is pushed EPSILON
    // away along the vector between the node centers shifted by the route's first and last points;
    // for dx=3, dy=4 the end becomes start plus (0.6e-6, 0.8e-6).
    if (s.getLength() == 0) {
      // degenerate segment: derive a direction from the node centers
      double dx = outerTarget.getX() + outerTarget.getWidth() * 0.5 + path.getLastPoint().x
          - (outerSource.getX() + outerSource.getWidth() * 0.5 + path.getFirstPoint().x);
      double dy = outerTarget.getY() + outerTarget.getHeight() * 0.5 + path.getLastPoint().y
          - (outerSource.getY() + outerSource.getHeight() * 0.5 + path.getFirstPoint().y);
      // If that vector is zero too, a horizontal step of EPSILON is used instead.
      if (dx == 0 && dy == 0) {
        end = new Point2(start.x + EPSILON, start.y);
        Point2 center = computeLabelCenter(ratio, start, end, rect2D, side);
        Point2 lp = Point2.add(Offset.translate(center, po), start);

        b.setCenter(
            lp.getX() + 0.5 * rect2D.width,
            lp.getY() + 0.5 * rect2D.height);
        return b;
      }
      double mag = Math.sqrt(dx * dx + dy * dy);
      end = new Point2(start.x + EPSILON * dx / mag, start.y + EPSILON * dy / mag);
    } 
      // computeLabelCenter returns the box's top-left corner relative to start, so adding start,
      // the stored offset and half the size gives the absolute center.
      Point2 center = computeLabelCenter(ratio, start, end, rect2D, side);
      Point2 lp = Point2.add(Offset.translate(center, po), start);
      
      b.setCenter(
          lp.getX() + 0.5 * rect2D.width,
          lp.getY() + 0.5 * rect2D.height);
    return b;
  }

  public Config createLabelPosition(
      PortLayoutSpec spec,
      LayoutPath path,
      MutableBounds outerSource,
      MutableBounds outerTarget) {
    byte[] possibleSides = modesForMode(this.mode);
    Label label = ClosestNodeFinder.toBounds(spec.createLayout());
    double width = label.getWidth();
    double height = label.getHeight();
    NodeSize nodeSize = new NodeSize(width, height);
    Config cfg = new Config();

    PointPath pp =
        EdgeRouteUtils.createPathWithMargin(
            path,
            outerSource, outerTarget,
            maxDistance);
    // A route with no points yields a single candidate at the source corner that carries the mode
    // default and is not flagged as default side.
    PointIterator ppi = pp.pointIterator();
    if (!ppi.ok()) {
      label.setCenter(
          outerSource.getX() + 0.5 * width,
          outerSource.getY() + 0.5 * height);
      cfg.add(
          new OrientedEdgeLayout(
          label,
          getLabelModel(),
          spec,
          false));
      return cfg;
    }
    // One entry per segment: xs receives each segment's share of the total length and ys the
    // length before it, both filled by computePathLength.
    double[] xs = new double[pp.size() - 1];
    double[] ys = new double[pp.size() - 1];
    double length = computePathLength(pp, xs, ys);
    int pathIndex = 0;
    Point2 end = ppi.currentPoint(); ppi.next();
    for (; ppi.ok(); ppi.next(), ++pathIndex) {
      Point2 start = end;
      end = ppi.currentPoint();

      double dx = end.getX() - start.getX();
      double dy = end.getY() - start.getY();
      // Samples depend only on the segment's extent and the label size, so all sides of this
      // segment share them.
      double[] samples = computeSamples(dx, dy, width, height);
      for (int s = 0, max = possibleSides.length; s < max; ++s) {
        boolean defaultSide;
          // Only SIDE_NONE, which only MODE_FREE offers, produces candidates flagged as default
          // side.
          defaultSide = possibleSides[s] == SIDE_NONE;
        Offset po = computeAnchorOffset(dx, dy, width, height, possibleSides[s]);
        // The first ring lies offsetX away in the direction of the side's anchor offset; each
        // later ring adds the full anchor offset po again.
        Offset offset = Offset.normalized(po);
        offset.scale(offsetX);
        
        for (int xoffCount = 0; ; ++xoffCount) {
          for (int pos = 0; pos < samples.length; ++pos) {
            double ratio = samples[pos];

            Point2 center = computeLabelCenter(ratio, start, end, nodeSize, possibleSides[s]);
            Point2 lp =
                Point2.add(Offset.translate(center, offset), start);

            // Fraction of the whole route length at this candidate: for segments of 30 and 70
            // units, the second segment at ratio 0.5 gives 30/100 + 0.5 * 0.7 = 0.65.
            double abratio = ys[pathIndex] / length + ratio * xs[pathIndex];

            // Segments in the later half are stored as negative indices counted from the end,
            // which createLabelLayout decodes by adding size minus one: with 5 points, segment 3
            // is stored as -1 and segment 2 as -2.
            EdgeLabelModel.ModelParameters params =
                new EdgeLabelModel.ModelParameters(
                (pathIndex > (pp.size() - 2) / 2) ?
                (pathIndex + 1 - pp.size()) :
                pathIndex,
                ratio,
                offset,
                possibleSides[s],
                abratio);
            // Each candidate gets its own Label object built from the template before it is
            // centered.
            Label candidate = new Label(label);

            candidate.setCenter(
                lp.getX() + 0.5 * width,
                lp.getY() + 0.5 * height);
            cfg.add(
                new OrientedEdgeLayout(
                candidate,
                params,
                spec,
                defaultSide));
          }
          // MODE_FREE stops after one ring; in MODE_ANGLED the loop compares offsetY with the
          // length of an Offset built from the grown offset and po.
          offset.add(po);
          // move further away only while still close to the anchor, at most five rounds
          if (!(new Offset(offset.x(), offset.y(), po.x(), po.y()).length() < offsetY)
              || mode == MODE_FREE 
              || xoffCount >= 4) {
            break;
          }
        }
      }
    }
    return cfg;
  }

  /**
   * Maps an existing label back to model parameters by enumerating candidates for it and keeping
   * the one nearest its center; with no candidates or no match it returns the mode default.
   */
  public Object createLabelPlacement(
      Label label,
      LayoutPath path,
      MutableBounds outerSource, 
      MutableBounds outerTarget) {
    // Bounds containing NaN are rejected before any candidate is built.
    if (EdgeRouteUtils.hasNaN(label)) {
      throw new IllegalArgumentException("Invalid label bounds: " + label);
    }
    PortData port = new PortData();
    port.setGraph(label);
    Config cfg = createLabelPosition(port, path, outerSource, outerTarget);
    if (cfg.isEmpty()) {
      return getLabelModel();
    }
    EdgeLabelLayout son =
        ClosestNodeFinder.findClosestNode(cfg, label.getCenter());
    return (son != null) ? son.getLabelObject() : getLabelModel();
  }

  /**
   * Offset that moves a label clear of a segment on the chosen side, perpendicular to the
   * segment's dominant axis. For dx=10, dy=0 and a 20 by 10 label, the segment is flatter than the
   * label's diagonal and beta = 5 + 0, giving (0, 5) or (0, -5).
   */
  public Offset computeAnchorOffset(
      double dx,
      double dy,
      double width,
      double height,
      byte side) {
    if (side == SIDE_NONE) {
      return new Offset(0, 0);
    }
    double absDx = Math.abs(dx);
    double absDy = Math.abs(dy);
    // dx = dy = 0 gives NaN and is treated as slope 1; dx = 0 alone gives an infinite slope, which
    // takes the second branch with beta equal to half the width.
    double slope = dy / dx;
    if (Double.isNaN(slope)) {
      slope = 1f;
    }
    width = Math.max(0.01, width);
    height = Math.max(0.01, height);
    double whslope = height / width;
    double beta;
    double hh = height * 0.5;
    double wh = width * 0.5;

    if (absDy < absDx * whslope) {
      beta = hh + Math.abs(wh * slope);
      if (isFlippedY(side, dx, dy)) {
        return new Offset(0, -beta);
      } else {
        return new Offset(0,  beta);
      }
    } else {
      beta = wh + Math.abs(hh / slope);
      if (isFlippedX(side, dx, dy)) {
        return new Offset(-beta, 0);
      } else {
        return new Offset( beta, 0);
      }
    }
  }

  /**
   * MODE_FREE offers only the unshifted position, MODE_ANGLED offers SIDE_SECOND and SIDE_THIRD,
   * which fall on opposite sides of a segment, and any other mode throws.
   */
  private static byte[] modesForMode(byte mode) {
    byte[] possibleSides;
    if (mode == MODE_FREE) {
      possibleSides = new byte[] { SIDE_NONE };
    } else if (mode == MODE_ANGLED) {
      possibleSides = new byte[] { SIDE_SECOND, SIDE_THIRD };
    } else {
      throw new IllegalArgumentException(
          "Unknown model mode " + mode);
    }
    return possibleSides;
  }

  // relative positions along a segment, from 0 to 1
  private double[] computeSamples(
      double dx,
      double dy,
      double width,
      double height) {
    // min counts how many label lengths fit along the dominant axis, at least 2, and curvature
    // above 1 adds samples. With dx=100, dy=0, a 20 by 10 label and curvature 1, min is 5, giving
    // samples 0, 0.25, 0.5, 0.75 and 1; curvature 2 gives 9. The cap of 20 becomes 21 after the
    // odd adjustment.
    int min;
    double absDx = Math.abs(dx);
    double absDy = Math.abs(dy);
    width = Math.max(0.01, width);
    height = Math.max(0.01, height);
    if (absDy < absDx * height / width) {
      min = Math.max(2, (int)Math.floor(absDx / width));
    } else {
      min = Math.max(2, (int)Math.floor(absDy / height));
    }
    int numSamples =
        Math.max(3,
        Math.min(
        (int)(min + (curvature - 1) * (min - 1)),
        20));
    // the number of samples is always odd
    if (numSamples % 2 == 0) {
      numSamples++;
    }
    // samples[0] stays 0 from array initialization and the last entry is exactly 1, so only
    // interior entries are computed.
    double[] samples = new double[numSamples];
    samples[numSamples - 1] = 1f;

    double div = 1.0 / (numSamples - 1);
    for (int i = samples.length - 2; i > 0; --i) {
      samples[i] = div * i;
    }
    return samples;
  }

  /**
   * Returns the box's top-left corner relative to start for ratio r. The usable span is inset at
   * both ends by half the label's extent plus one unit along the dominant axis, with the other
   * coordinate following the slope, then shifted by beta to the chosen side. For dx=100, dy=0, a
   * 20 by 10 label and SIDE_NONE, a1=11 and b1=89, so r=0.5 gives (40, -5), a center at (50, 0).
   */
  private Point2 computeLabelCenter(
      double r,
      Point2 start,
      Point2 end,
      NodeSize size,
      byte side) {
    double dx = end.getX() - start.getX();
    double dy = end.getY() - start.getY();
    double absDx = Math.abs(dx);
    double absDy = Math.abs(dy);
    // The floor on absDx only affects the branch test; slope still divides by the raw dx.
    if (absDx < 1e-07) {
      absDx = 1e-07;
    }
    double slope = dy / dx;
    if (Double.isNaN(slope)) {
      slope = 1f;
    }
    double w = Math.max(0.01, size.getWidth());
    double h = Math.max(0.01, size.getHeight());
    double beta;
    double a1, a2;
    double b1, b2;
    double h2 = h * 0.5;
    double w2 = w * 0.5;

    if (absDy < absDx * (h / w)) {
      int direction;
      
      direction = dx > 0 ? 1 : -1;
      a1 = direction * (w2) + direction * 1;
      b1 = dx - a1;
      a2 = a1 * slope;
      b2 = dy - a2;
      if (side != SIDE_NONE) {
        beta = h2 + Math.abs(w2 * slope);
        if (isFlippedY(side, dx, dy)) {
          a2 -= beta;
          b2 -= beta;
        } else {
          a2 += beta;
          b2 += beta;
        }
      }
    } else {
      int direction = dy > 0 ? 1 : -1;
      double id = 1 / slope;
      a2 = direction * (h2 + 1);
      b2 = dy - a2;
      a1 = a2 / slope;
      b1 = dx - a1;
      if (side != SIDE_NONE) {
        beta = w2 + Math.abs(h2 * id);
        if (isFlippedX(side, dx, dy)) {
          a1 -= beta;
          b1 -= beta;
        } else {
          a1 += beta;
          b1 += beta;
        }
      }
    }
    // If the insets cross, as with dx=10 and the same label (a1=11, b1=-1), the ratio is ignored
    // and the box is centered on the midpoint (5, 0).
    double bza = b1 - a1;
    double dbza = b2 - a2;
    // the label does not fit into the segment: center it
    if (bza * dx < 0 || dbza * dy < 0) {
      return new Point2(
          (a1 + b1) * 0.5 - w2,
          (a2 + b2) * 0.5 - h2);
    }
    return new Point2(
        a1 + bza * r - w2,
        a2 + dbza * r - h2);
  }

  /**
   * SIDE_FIRST always flips and SIDE_DEFAULT never does; SIDE_SECOND and SIDE_THIRD flip by the
   * sign of dx, so for nonzero dx they land on opposite sides.
   */
  private static boolean isFlippedY(byte side, double dx, double dy) {
    if (side == SIDE_FIRST) {
      return true;
    } else if (side == SIDE_DEFAULT) {
      return false;
    } else if (dx > 0 && side == SIDE_SECOND) {
      return true;
    } else if (dx < 0 && side == SIDE_THIRD) {
      return true;
    }
    return false;
  }

  /**
   * Same rule as isFlippedY for steep segments, keyed on dy: SIDE_SECOND flips when dy is
   * negative, SIDE_THIRD when it is positive.
   */
  private static boolean isFlippedX(byte side, double dx, double dy) {
    if (side == SIDE_FIRST) {
      return true;
    } else if (side == SIDE_DEFAULT) {
      return false;
    } else if (dy > 0 && side == SIDE_THIRD) {
      return true;
    } else if (dy < 0 && side == SIDE_SECOND) {
      return true;
    }
    return false;
  }

  // fills each segment's share of the total length and the length before it
  private double computePathLength(PointPath pp, double[] xs, double[] ys) {
    // Two passes: the first sums the total length, the second fills xs and ys once the total is
    // known; segments of 30 and 70 give xs = {0.3, 0.7} and ys = {0, 30}.
    double length = 0;
    double abslen = 0;
    Point2 p1 = null;
    Point2 p2 = null;

    PointIterator ppi = pp.pointIterator();
    if (!ppi.ok()) {
      return 0;
    }
    p2 = ppi.currentPoint(); ppi.next();
    for (; ; ppi.next()) {
      if (ppi.ok()) {
        p1 = p2;
        p2 = ppi.currentPoint();
        double dx = p1.getX() - p2.getX();
        double dy = p1.getY() - p2.getY();
        length += Math.sqrt(dx * dx + dy * dy);
      } else {
        break;
      }
    }
    ppi = pp.pointIterator();
    p2 = ppi.currentPoint();
    ppi.next();
    int i = 0;
    for (; ppi.ok(); ppi.next(), ++i) {
      p1 = p2;
      p2 = ppi.currentPoint();
      double dx = p1.getX() - p2.getX();
      double dy = p1.getY() - p2.getY();
      double mag = Math.sqrt(dx * dx + dy * dy);
      ys[i] = abslen;
      xs[i] = mag / length;
      abslen += mag;
    }
    return length;
  }

  /**
   * One label position: segmentIndex may be negative to count from the route's end, ratio is the
   * place along that segment, point the offset from it, mode a SIDE_ value and distance the
   * fraction of total route length.
   */
  public static class ModelParameters {
    private int segmentIndex;
    private double ratio;
    private double distance;
    private Offset point;
    private byte mode;

    public ModelParameters(
        int segmentIndex,
        double ratio,
        Offset point,
        byte mode,
        double distance) { super(); this.segmentIndex = segmentIndex;
    this.ratio = ratio;
    // Stores a new Offset built from the argument rather than the argument itself;
    // createLabelPosition keeps changing its ring offset after passing it here.
    this.point = new Offset(point);
    this.mode = mode;
    this.distance = distance;
  }

    public int getSegmentIndex() {
      return this.segmentIndex;
    }

    public double getRatio() {
      return this.ratio;
    }

    public Offset getPoint() {
      return this.point;
    }

    public byte getMode() {
      return this.mode;
    }

    public double getDistance() {
      return this.distance;
    }
  }
}
