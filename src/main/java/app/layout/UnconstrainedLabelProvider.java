package app.layout;

import app.geometry.Label;
import app.geometry.NodeSize;
import y.graph.Config;

/**
 * Edge label model that allows every position: a placement is the label's anchor relative to the
 * center of the source node, together with the label's up vector.
 */
public class UnconstrainedLabelProvider implements LabelModelProvider {

  /** The default placement: anchored at the source node center, upright. */
  public Object getLabelModel() {
    return new double[] {0, 0, 0, -1};
  }

  public Label createLabelLayout(NodeSize labelSize, LayoutPath path, MutableBounds sourceBox,
                                 MutableBounds targetBox, Object labelRefObject) {
    double[] p = (double[]) labelRefObject;
    return new Label(centerX(sourceBox) + p[0], centerY(sourceBox) + p[1],
        labelSize.getWidth(), labelSize.getHeight(), p[2], p[3]);
  }

  /** The one candidate is the label's current placement. */
  public Config createLabelPosition(PortLayoutSpec labelSpec, LayoutPath path, MutableBounds sourceBox,
                                    MutableBounds targetBox) {
    Object param = labelSpec.getUserData() == null ? getLabelModel() : labelSpec.getUserData();
    Label box = createLabelLayout(labelSpec.getLabel().getNodeSize(), path, sourceBox, targetBox, param);
    Config result = new Config();
    result.add(new OrientedEdgeLayout(box, param, labelSpec, false));
    return result;
  }

  public Object createLabelPlacement(Label labelBox, LayoutPath path, MutableBounds sourceBox,
                                     MutableBounds targetBox) {
    return new double[] {labelBox.getAnchorX() - centerX(sourceBox), labelBox.getAnchorY() - centerY(sourceBox),
        labelBox.getUpX(), labelBox.getUpY()};
  }

  private static double centerX(MutableBounds b) {
    return b.getX() + b.getWidth() / 2;
  }

  private static double centerY(MutableBounds b) {
    return b.getY() + b.getHeight() / 2;
  }
}
