/*
 * Places small obstacles at port positions that lie outside their node, so routes treat those
 * spots as blocked. For each edge it gathers source and target port constraints from one of three
 * places, in priority order: arrow ends, then per-edge port constraint lists, then port candidate
 * sets on the end nodes. Each strong constraint whose port point falls outside the node bounds
 * becomes a 1 by 1 rectangle centered on that point, registered with the layer manager under a
 * Marker. When all five checked data maps are absent, nothing is added.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.geometry.Point2;
import app.geometry.Rectangle2;
import y.graph.DataMap;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import app.layout.PortCandidateSet;
import app.layout.PortConstraint2;
import app.layout.PortConstraintKeys;

class ObstacleBuilder extends AbstractLayouter {
  private static final double PORT_SIZE = 1.0D;
  private static final double EPSILON = 1.0E-6D;

  public void onLayout( LayoutContext context, PathLayerManager layerManager ) {
    boolean abort = RouterBase.abortRequested;
    super.onLayout(context, layerManager);
    LayoutGraph graph = context.getGraph();
    DataMap candidateSets = graph.getDataMap(PortCandidateSet.DP_KEY);
    DataMap sourceConstraintMap = graph.getDataMap(PortConstraint2.SOURCE_KEY);
    DataMap targetConstraintMap = graph.getDataMap(PortConstraint2.TARGET_KEY);
    DataMap sourcePortConstraints = graph.getDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    DataMap targetPortConstraints = graph.getDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    if (sourcePortConstraints == null && targetPortConstraints == null && candidateSets == null && sourceConstraintMap == null && targetConstraintMap == null) {
      return;
    }

    y.graph.EdgeCursor cursor = graph.edges();

    edges:
    while (true) {
      boolean valid = cursor.isValid();
      while (valid) {
        y.graph.Edge edge = cursor.edge();
        y.graph.Node source = edge.source();
        y.graph.Node target = edge.target();
        ArrayList sourceConstraints = new ArrayList();
        ArrayList targetConstraints = new ArrayList();

        collect:
        {
          // Arrow ends come first: once this branch runs, the port constraint maps and candidate
          // sets are not consulted for the edge, even if only the source end exists.
          if (hasArrow(graph, edge)) {
            ArrowEnd end = ArrowEnd.getSourceEnd(graph, edge);
            if (end != null) {
              sourceConstraints.add(this.toConstraint(end, graph, edge, true));
            }

            end = ArrowEnd.getTargetEnd(graph, edge);
            if (end == null) {
              break collect;
            }
            targetConstraints.add(this.toConstraint(end, graph, edge, false));
            if (!abort) {
              break collect;
            }
          }

          // Second choice: the source list is taken when non-empty, and the branch ends collection
          // whether or not a target list is found.
          if (hasPortConstraint(graph, edge)) {
            List constraints;
            if (sourceConstraintMap != null && sourceConstraintMap.get(edge) != null) {
              constraints = (List) sourceConstraintMap.get(edge);
              if (!constraints.isEmpty()) {
                sourceConstraints.addAll(constraints);
              }
            }

            if (targetConstraintMap == null || targetConstraintMap.get(edge) == null) {
              break collect;
            }
            constraints = (List) targetConstraintMap.get(edge);
            if (constraints.isEmpty()) {
              break collect;
            }
            targetConstraints.addAll(constraints);
            if (!abort) {
              break collect;
            }
          }

          // Last choice: every candidate in the source node's set goes to the source list, and
          // every candidate in the target node's set goes to the target list.
          if (hasSideConstraint(graph, edge)) {
            Iterator candidates;
            if (candidateSets != null && candidateSets.get(source) != null) {
              candidates = ((PortCandidateSet) candidateSets.get(source)).iterator();

              while (candidates.hasNext()) {
                PortCandidateSet.Candidate candidate = (PortCandidateSet.Candidate) candidates.next();
                sourceConstraints.add(candidate.getCandidate());
                if (abort) {
                  break collect;
                }
              }
            }

            if (candidateSets != null && candidateSets.get(target) != null) {
              candidates = ((PortCandidateSet) candidateSets.get(target)).iterator();

              while (candidates.hasNext()) {
                PortCandidateSet.Candidate candidate = (PortCandidateSet.Candidate) candidates.next();
                targetConstraints.add(candidate.getCandidate());
                if (abort) {
                  continue edges;
                }
              }
            }
          }
        }

        int index = 0;
        int strong;
        while (true) {
          if (index < sourceConstraints.size()) {
            PortConstraint2 constraint = (PortConstraint2) sourceConstraints.get(index);
            strong = constraint.isStrong() ? 1 : 0;
            if (abort) {
              break;
            }

            // Example: a 30 by 30 node at 0,0 has center 15,15, and a strong constraint with
            // offset 20,0 puts the port at 35,15, outside the node. That adds a 1 by 1 rectangle
            // starting at 34.5,14.5. Weak constraints never add obstacles.
            if (strong != 0 && this.overlapsNode(graph, source, constraint)) {
              Point2 port = this.portPoint(constraint, source);
              Rectangle2 obstacle = new Rectangle2(port.getX() - 0.5D, port.getY() - 0.5D, 1.0D, 1.0D);
              getLayerManager().addEntry(obstacle, new ObstacleBuilder.Marker());
            }

            ++index;
            if (!abort) {
              continue;
            }
          }
          strong = 0;
          break;
        }

        // After a complete source pass, strong has been reset to 0, so target scanning starts at
        // the first constraint.
        int targetIndex = strong;
        while (true) {
          if (targetIndex < targetConstraints.size()) {
            PortConstraint2 constraint = (PortConstraint2) targetConstraints.get(targetIndex);
            valid = constraint.isStrong();
            if (abort) {
              break;
            }

            if (valid && this.overlapsNode(graph, target, constraint)) {
              Point2 port = this.portPoint(constraint, target);
              Rectangle2 obstacle = new Rectangle2(port.getX() - 0.5D, port.getY() - 0.5D, 1.0D, 1.0D);
              getLayerManager().addEntry(obstacle, new ObstacleBuilder.Marker());
            }

            ++targetIndex;
            if (!abort) {
              continue;
            }
          }

          // Advances once both lists are done; the outer loop then reloads valid from the cursor.
          cursor.next();
          if (abort) {
            return;
          }
          continue edges;
        }
      }

      return;
    }
  }

  private boolean hasArrow( LayoutGraph graph, y.graph.Edge edge ) {
    return ArrowEnd.exists(graph, edge);
  }

  private boolean hasPortConstraint( LayoutGraph graph, y.graph.Edge edge ) {
    DataMap sourceMap = graph.getDataMap(PortConstraint2.SOURCE_KEY);
    DataMap targetMap = graph.getDataMap(PortConstraint2.TARGET_KEY);
    return sourceMap != null && sourceMap.get(edge) != null || targetMap != null && targetMap.get(edge) != null;
  }

  private boolean hasSideConstraint( LayoutGraph graph, y.graph.Edge edge ) {
    DataMap candidateSets = graph.getDataMap(PortCandidateSet.DP_KEY);
    return candidateSets != null && (candidateSets.get(edge.source()) != null || candidateSets.get(edge.target()) != null);
  }

  /**
   * Absolute port location: the node center from its layout graph plus the constraint's offsets.
   */
  static Point2 portPoint( PortConstraint2 constraint, y.graph.Node node ) {
    Point2 center = ((LayoutGraph) node.getGraph()).getCenter(node);
    double x = center.getX() + constraint.getOffsetX();
    double y = center.getY() + constraint.getOffsetY();
    return new Point2(x, y);
  }

  /**
   * True when the port point is not inside the node bounds grown by 1e-6 on every side, so a port
   * exactly on the border counts as inside and adds no obstacle.
   */
  private boolean overlapsNode( LayoutGraph graph, y.graph.Node node, PortConstraint2 constraint ) {
    MutableBounds layout = graph.getNodeLayout(node);
    Rectangle2 bounds = new Rectangle2(layout.getX() - 1.0E-6D, layout.getY() - 1.0E-6D, layout.getWidth() + 2.0E-6D, layout.getHeight() + 2.0E-6D);
    Point2 center = graph.getCenter(node);
    Point2 port = new Point2(center.getX() + constraint.getOffsetX(), center.getY() + constraint.getOffsetY());
    return !Rectangle2.containsPointEdges(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(), port.getX(), port.getY(), true);
  }

  /**
   * A fixed arrow end becomes a constraint at the edge's current source or target point on the
   * end's side; a free end is converted from the arrow end itself.
   */
  private PortConstraint2 toConstraint( ArrowEnd end, LayoutGraph graph, y.graph.Edge edge, boolean atSource ) {
    Point2 point = atSource ? graph.getSourcePoint(edge) : graph.getTargetPoint(edge);
    return end.isFixed() ? PortConstraint2.create(point.getX(), point.getY(), end.getSide()) : PortConstraint2.create(end);
  }

  /**
   * Tags layer entries created by onLayout; it carries no data.
   */
  private static class Marker {
  }
}
