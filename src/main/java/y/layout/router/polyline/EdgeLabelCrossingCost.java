/*
 * Registers the area of each node label, grown by a margin, as an entry in the path layer manager,
 * tagged with the label's crossing cost factor. Later, storeCrossingCosts reads back the label
 * entries found under a routing node. onLayout must run first, because it sets hasLabels from the
 * configuration and fills the manager. storeCrossingCosts reads entries only when hasLabels is
 * true, and stores the labels and their matching factors as two list attributes on the routing
 * node.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.geometry.NodeSize;
import app.geometry.Rectangle2;
import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.MutableBounds;
import app.layout.PortSource;

class EdgeLabelCrossingCost extends AbstractLayouter {

  /**
   * Extra room in layout units added on every side of a label's box before it is registered; for
   * example, a 10 by 4 label becomes 16 by 10.
   */
  private static final double MARGIN = 3;

  /**
   * Owner object stored with each registered rectangle; storeCrossingCosts recognizes label
   * entries by this type and reads back the label and its factor from it.
   */
  private static class LabelCost {
    private final PortSource label;
    private final double costFactor;

    private LabelCost(final PortSource label, final double costFactor) {
      this.label = label;
      this.costFactor = costFactor;
    }
  }

  /**
   * Set by onLayout from the node-label option; when false, no entries were added and
   * storeCrossingCosts does nothing.
   */
  boolean hasLabels;

  public void onLayout(final LayoutContext context,
                          final PathLayerManager pathManager) {

    final boolean debug = RouterBase.debug;

    // Base setup runs before the early return below, so it happens even when node labels are not
    // considered.
    super.onLayout(context, pathManager);

    hasLabels = context.getConfig().isConsiderNodeLabels();

    if (!hasLabels) {
      return;
    }

    // registers the enlarged bounds of every node label together with its crossing cost factor

    final DataMap costFactorDp = context.getGraph().getDataProvider("y.layout.router.polyline.EdgeRouter.LABEL_CROSSING_COST_FACTOR_DPKEY");

    // When set, labels lying wholly inside the bounds of their node are not registered.
    final boolean skipContainedLabels = context.getConfig().isIgnoreInnerLabels();

    final LayoutGraph graph = context.getGraph();
    // Optional map of labels to leave out; a null map means no label is excluded.
    final DataMap ignoreLabels = graph.getDataProvider(LayoutKeys.ignoreLabelKey);
    for (final NodeCursor nCur = graph.getNodeCursor(); nCur.valid(); nCur.next()) {

      final Node node = nCur.node();
      final MutableBounds bounds = graph.getNodeBounds(node);

      final PortSource[] labels = graph.getNodeLabels(node);
      for (final PortSource label : labels) {
        if (ignoreLabels != null && ignoreLabels.contains(label)) {
          if (debug) {
            break;
          }
          continue;
        }

        // The label box is placed through its label model against the current node bounds rather
        // than read as stored.
        final Rectangle2 labelBorder = labelBounds(label, bounds);

        // optionally skip labels that lie completely inside their node
        if (skipContainedLabels
            && bounds.getX() <= labelBorder.x
            && bounds.getX() + bounds.getWidth() >= labelBorder.getX() + labelBorder.getWidth()
            && bounds.getY() <= labelBorder.getY()
            && bounds.getY() + bounds.getHeight() >= labelBorder.getY() + labelBorder.getHeight()) {

          if (debug) {
            break;
          }
          continue;
        }

        final Rectangle2 bigBounds = expandBounds(labelBorder);
        // Without a factor map every label gets factor 1.0; with one, the map's value for the
        // label is used as is.
        final double weight = costFactorDp != null ? costFactorDp.getDouble(label) : 1.0;
        pathManager.addEntry(bigBounds, new LabelCost(label, weight));
        if (debug) {
          break;
        }
      }
      if (debug) {
        break;
      }
    }

  }

  /**
   * Computes the bounds of the label placed relative to the given node bounds.
   */
  private static Rectangle2 labelBounds(final PortSource label, final MutableBounds nodeBounds) {
    final NodeSize nodeSize = label.getBox().getSize();
    // Only the size is taken from the label's box; the position comes from the model applied to
    // the node bounds and the model parameter.
    return label.getLabelModel().createLabelBox(nodeSize, nodeBounds, label.getModelParameter()).getBounds();
  }

  /**
   * Returns a new rectangle grown by MARGIN on each side, e.g. x=10, y=20, w=30, h=8 becomes x=7,
   * y=17, w=36, h=14.
   */
  private static Rectangle2 expandBounds(final Rectangle2 first) {
    return new Rectangle2(first.getX() - MARGIN, first.getY() - MARGIN,
                              first.getWidth() + 2 * MARGIN, first.getHeight() + 2 * MARGIN);
  }

  public void storeCrossingCosts(RoutingNode rn) {
    final boolean debug = RouterBase.debug;
    
    if (hasLabels) {
      // Entries the layer manager holds under this routing node; only those owned by a LabelCost
      // are collected, so the i-th factor belongs to the i-th label.
      final Iterator it = getLayerManager().getChildren(rn).iterator();
      List label = new ArrayList();
      List factors = new ArrayList();
      while (it.hasNext()) {
        final BoundsOwner owner = (BoundsOwner) it.next();
        if (owner.getOwner() instanceof LabelCost) {
          final LabelCost cost = (LabelCost) owner.getOwner();
          label.add(cost.label);
          factors.add(new Double(cost.costFactor));
          if (debug) {
            break;
          }
        }
      }
      // Attributes are set only when at least one label entry was found, so a node without labels
      // gets neither attribute.
      if (label.size() > 0) {
        rn.putAttribute(DataKeys.labelPorts, label);
        rn.putAttribute(DataKeys.LABEL_CROSSINGS, factors);
      }
    }
  }

}
