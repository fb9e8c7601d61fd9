package app.layout;

import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.PointPath;
import app.geometry.Segment;
import y.graph.Config;

/**
 * Edge label model with nine positions. A placement is an <code>Integer</code> key: 1, 2 and 4
 * put the label left of the edge near its source, at its middle and near its target; 8, 16 and 32
 * put it on the edge at the same spots; 64, 128 and 256 put it right of the edge.
 */
public class LabelAlignmentModel implements LabelModelProvider {

  /** Gap between the edge and a label beside it. */
  private static final double GAP = 2;
  private static final double[] FRACTIONS = {0.05, 0.5, 0.95};

  /** The default placement: on the edge at its middle. */
  public Object getLabelModel() {
    return Integer.valueOf(16);
  }

  public Label createLabelLayout(NodeSize labelSize, LayoutPath path, MutableBounds sourceBox,
                                 MutableBounds targetBox, Object labelRefObject) {
    PointPath route = EdgeRouteUtils.createPathWithMargin(path, sourceBox, targetBox, 0);
    int key = ((Integer) labelRefObject).intValue();
    int bit = Integer.numberOfTrailingZeros(key);
    double fraction = FRACTIONS[bit % 3];
    int side = bit / 3 - 1;
    // the point at the fraction of the route's length and the direction of its segment there
    double rest = route.length() * fraction;
    double x = route.size() > 0 ? route.first().x : sourceBox.getX() + sourceBox.getWidth() / 2;
    double y = route.size() > 0 ? route.first().y : sourceBox.getY() + sourceBox.getHeight() / 2;
    double dx = 1, dy = 0;
    for (int i = 0; i + 1 < route.size(); i++) {
      Segment s = route.segmentAt(i);
      double len = s.getLength();
      if (len <= 0) {
        continue;
      }
      dx = s.dx() / len;
      dy = s.dy() / len;
      double t = Math.min(rest, len);
      x = s.getStart().x + dx * t;
      y = s.getStart().y + dy * t;
      rest -= t;
      if (rest <= 0) {
        break;
      }
    }
    double w = labelSize.getWidth();
    double h = labelSize.getHeight();
    // the normal (dy, -dx) points to the left of the edge
    double reach = Math.abs(dy) * w / 2 + Math.abs(dx) * h / 2 + GAP;
    double cx = x - side * dy * reach;
    double cy = y + side * dx * reach;
    return new Label(cx - w / 2, cy + h / 2, w, h);
  }

  /** The nine positions, each as one candidate. */
  public Config createLabelPosition(PortLayoutSpec labelSpec, LayoutPath path, MutableBounds sourceBox,
                                    MutableBounds targetBox) {
    Config result = new Config();
    NodeSize size = labelSpec.getLabel().getNodeSize();
    for (int key = 1; key <= 256; key <<= 1) {
      Integer param = Integer.valueOf(key);
      result.add(new OrientedEdgeLayout(createLabelLayout(size, path, sourceBox, targetBox, param), param, labelSpec, false));
    }
    return result;
  }

  /** The key of the position whose center lies nearest to the label's center. */
  public Object createLabelPlacement(Label labelBox, LayoutPath path, MutableBounds sourceBox,
                                     MutableBounds targetBox) {
    NodeSize size = labelBox.getNodeSize();
    double cx = labelBox.getBounds().getX() + labelBox.getBounds().getWidth() / 2;
    double cy = labelBox.getBounds().getY() + labelBox.getBounds().getHeight() / 2;
    int best = 16;
    double bestDist = Double.MAX_VALUE;
    for (int key = 1; key <= 256; key <<= 1) {
      Label l = createLabelLayout(size, path, sourceBox, targetBox, Integer.valueOf(key));
      double ex = l.getBounds().getX() + l.getBounds().getWidth() / 2 - cx;
      double ey = l.getBounds().getY() + l.getBounds().getHeight() / 2 - cy;
      if (ex * ex + ey * ey < bestDist) {
        bestDist = ex * ex + ey * ey;
        best = key;
      }
    }
    return Integer.valueOf(best);
  }
}
