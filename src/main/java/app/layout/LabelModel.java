package app.layout;

import app.geometry.Label;
import app.geometry.NodeSize;
import y.graph.Config;

/**
 * A model for the positions of a node label. A model parameter names one position; the model
 * turns it into the label box for a node and, back, a label box into the parameter nearest to it.
 */
public interface LabelModel {

  /** The parameter of the position a label takes when nothing else is known. */
  Object createDefault();

  /** The label box of a label of the given size at the parameter's position on the node. */
  Label createLabelBox(NodeSize labelSize, MutableBounds nodeBounds, Object param);

  /** The candidate positions of the label on the node, as {@link LabelCandidate}s. */
  Config createCandidates(PortSource label, MutableBounds nodeBounds);

  /** The parameter whose position lies nearest to the given label box. */
  Object createLabelParams(Label labelBox, MutableBounds nodeBounds);

  /** Same as {@link #createDefault()}. */
  default Object defaultContext() {
    return createDefault();
  }

  /** Same as {@link #createLabelBox(NodeSize, MutableBounds, Object)}. */
  default Label boundsFor(NodeSize labelSize, MutableBounds nodeBounds, Object param) {
    return createLabelBox(labelSize, nodeBounds, param);
  }

  /** Same as {@link #createLabelBox(NodeSize, MutableBounds, Object)}. */
  default Label getLabelPlacement(NodeSize labelSize, MutableBounds nodeBounds, Object param) {
    return createLabelBox(labelSize, nodeBounds, param);
  }

  /** Same as {@link #createLabelBox(NodeSize, MutableBounds, Object)}. */
  default Label createLabelLayout(NodeSize labelSize, MutableBounds nodeBounds, Object param) {
    return createLabelBox(labelSize, nodeBounds, param);
  }

  /** Same as {@link #createCandidates(PortSource, MutableBounds)}. */
  default Config candidates(PortSource label, MutableBounds nodeBounds) {
    return createCandidates(label, nodeBounds);
  }

  /** Same as {@link #createLabelParams(Label, MutableBounds)}. */
  default Object contextFor(Label labelBox, MutableBounds nodeBounds) {
    return createLabelParams(labelBox, nodeBounds);
  }
}
