/*
 * When the graph has grouping, process gives nodes lists of region forces built from the group
 * nodes marked active, and registers that per-node lookup with the owner as one force model;
 * release disposes the map and unregisters the model. A first pass builds an inner containment
 * policy and an outer box obstacle for each active grouped node, and fixes that node. A second
 * pass hangs each box obstacle on the list of its nearest active ancestor, or on a shared
 * top-level list. A third pass points the other nodes at such a list, and an edge pass sets
 * stiffness for edges that enter or join active groups.
 */
package app.layout.force;

import java.util.ArrayList;
import java.util.List;

import y.util.DataProviders;
import app.geometry.Insets;
import app.layout.LayoutGraph;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

class LabelLayouter implements LabelPass {
  private final OrganicLayouter2 owner;
  /**
   * Node to obstacle list, built by process and kept until release; MapProvider reads it during
   * layout.
   */
  private NodeMap labelMap;
  /**
   * The force model registered with the owner; it is non-null only between a process that found
   * active groups and release.
   */
  private MapProvider labelLayout;

  LabelLayouter(OrganicLayouter2 owner) {
    this.owner = owner;
  }

  /**
   * @return The map from Node to Boolean, where a true result indicates that the interior of the node is active.
   */
  private DataMap activeMap(LayoutGraph graph) {
    // Without a registered map every node counts as active, because the constant provider answers
    // true for all nodes.
    DataMap map = graph.getDataMap(FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY);
    if (map == null)
      map = DataProviders.constant(Boolean.TRUE);
    return map;
  }

  public void process(LayoutContext context, ForceLayout layout) {
    boolean debug = ForceLayout.debugFlag;
    LayoutGraph graph = layout.getGraph();
    Insets insets;
    // Without grouping no map is created and no force model is registered.
    if (!ContainmentMap.isApplicable(graph))
      return;

    DataMap insetsMap = graph.getDataMap(GroupingKeys.groupNodeInsetsKey);
    labelMap = graph.createNodeMap();

    ContainmentMap containmentMap = new ContainmentMap(graph);
    NodeMap obstacleMaps = graph.createNodeMap();
    NodeMap boxObstacleMap = graph.createNodeMap();
    List activeObstacles = new ArrayList();
    // Fallback insets of 5 on each side, used when there is no insets map or it has no entry for a
    // group.
    double llWidth = 5.0;
    double llHeight = 5.0;
    Insets defaultInsets = new Insets(llWidth, llHeight, llWidth, llHeight);
    DataMap activeMap = activeMap(graph);

    NodeCursor nc;
    int labelNodes = 0;
    for (nc = graph.nodes(); nc.valid(); nc.next()) {
      Node group = nc.node();
      boolean grouped = containmentMap.isGrouped(group);
      if (debug) break;

      if (grouped && activeMap.getBoolean(group)) {
        labelNodes++;
        insets = defaultInsets;
        if (insetsMap != null) {
          Insets tmp = Insets.of(insetsMap.get(group));
          if (tmp != null)
            insets = tmp;
        }
        // Interior rectangle inside the insets; for example, a 100x60 group at (0,0) with default
        // insets gives (5,5) 90x50, and radius min(90,50)/10 = 5.
        double x = graph.getX(group) + insets.left;
        double y = graph.getY(group) + insets.top;
        double w = graph.getWidth(group) - insets.left - insets.right;
        double h = graph.getHeight(group) - insets.top - insets.bottom;
        double radius = Math.min(w, h) / 10.0;
        LayoutPolicy innerObstacle = new LayoutPolicy(new ContainmentForce(x, y, w, h, radius),
                                                        LayoutPolicy.REGION_MODE, 0.0, 1.0);

        innerObstacle.setValue(10);
        // The list starts with the inner policy, and the second pass appends the box obstacles of
        // nested active groups, so it must stay an ArrayList for the cast there.
        List lst = new ArrayList(1);
        lst.add(innerObstacle);
        obstacleMaps.set(group, lst);

        // The outer box is the node bounds grown by radius on every side, so the example above
        // becomes (-5,-5) 110x70.
        LayoutPolicy outerObstacle = new LayoutPolicy(new BoxObstacle(graph.getX(group) - radius,
            graph.getY(group) - radius,
            graph.getWidth(group) + 2 * radius,
            graph.getHeight(group) + 2 * radius,
            radius),
            LayoutPolicy.REGION_MODE, 0.0, 1.0);

        outerObstacle.setPolicy(LayoutPolicy.REGION_MODE);

        outerObstacle.setValue(10);

        // Top-level groups feed activeObstacles, the list for nodes that have no active ancestor,
        // here; the second pass adds the nested groups that have no active ancestor either.
        if (containmentMap.parent(group) == containmentMap.root())
          activeObstacles.add(outerObstacle);
        boxObstacleMap.set(group, outerObstacle);
        // Fixing the group here makes the third pass skip it, since fixed active nodes get no
        // obstacle list.
        layout.getNodeState(group).setWeight(1.0);
        layout.getNodeState(group).setFixed(true);
      }
    }

    // Both later passes run only when at least one active group exists; otherwise labelMap stays
    // empty and no force model is registered.
    if (labelNodes > 0) {
      for (nc = graph.nodes(); nc.valid(); nc.next()) {
        Node group = nc.node();
        if (containmentMap.isGrouped(group) && activeMap.getBoolean(group)) {
          if (debug) break;

          Node parent;
          // Walks up to the nearest active ancestor, and ends at the root when there is none.
          for (parent = containmentMap.parent(group);
               parent != containmentMap.root(); parent = containmentMap.parent(parent)) {
            if (activeMap.getBoolean(parent))
              break;
          }

          // A nested active group repels the nodes of its nearest active ancestor; without one it
          // joins the top-level list, unless the first pass already added it there as a top-level
          // group.
          if (parent != containmentMap.root())
            ((ArrayList) obstacleMaps.get(parent)).add(boxObstacleMap.get(group));
          else if (containmentMap.parent(group) != containmentMap.root())
            activeObstacles.add(boxObstacleMap.get(group));
          if (debug) break;
        }
      }
    }

    if (labelNodes > 0) {
      for (nc = graph.nodes(); nc.valid(); nc.next()) {
        Node node = nc.node();
        ForceLayout.NodeState state = layout.getNodeState(node);
        if (debug)
          break;
        // Fixed active nodes, including every group fixed in the first pass, get no entry, so the
        // lookup yields an empty list for them.
        if (state.isFixed() && activeMap.getBoolean(node)) {
          continue;
        }

        Node parent;
        for (parent = containmentMap.parent(node);
             parent != containmentMap.root(); parent = containmentMap.parent(parent)) {
          if (activeMap.getBoolean(parent))
            break;
        }

        // Nodes inside an active group share that group's list, which holds its containment force
        // plus the box obstacles of its nearest active nested groups; other nodes share the
        // top-level list of outer boxes.
        if (parent != containmentMap.root()) {
          labelMap.set(node, obstacleMaps.get(parent));
          if (debug)
            labelMap.set(node, activeObstacles);
        } else {
          labelMap.set(node, activeObstacles);
        }

        if (debug) break;
      }

      for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
        Edge e = ec.edge();
        if (debug) break;

        // Edges touching a group node get no stiffness change here.
        if (containmentMap.isGroupNode(e.source()) || containmentMap.isGroupNode(e.target()))
          continue;
        Node source = e.source();
        Node target = e.target();
        Node sgroup = containmentMap.parent(source);
        Node tgroup = containmentMap.parent(target);
        // Only the direct parent is checked, so an endpoint whose own parent is inactive counts as
        // outside, even under an active ancestor.
        boolean sactive = sgroup != containmentMap.root() && activeMap.getBoolean(sgroup);
        boolean tactive = tgroup != containmentMap.root() && activeMap.getBoolean(tgroup);

        // Endpoints in two different active groups: stiffness becomes the distance between the
        // group centers; for example, centers (0,0) and (30,40) give 50.
        if (sactive && tactive && tgroup != sgroup) {
          double gx = graph.getCenterX(sgroup);
          double gy = graph.getCenterY(sgroup);
          double gx2 = graph.getCenterX(tgroup);
          double gy2 = graph.getCenterY(tgroup);
          double length = Math.sqrt((gx2 - gx) * (gx2 - gx)
                                    + (gy2 - gy) * (gy2 - gy));
          layout.getEdgeData(e).setStiffness(length);
          if (debug) break;
        }

        // Top-level source with its target in an active group: stiffness is 0.3 times the group's
        // half diagonal; for example, 60x80 gives a half diagonal of 50 and a stiffness of 15.
        if (tactive && sgroup == containmentMap.root()) {
          double gw = graph.getWidth(tgroup) / 2.0;
          double gh = graph.getHeight(tgroup) / 2.0;
          double radius = Math.sqrt(gw * gw + gh * gh);
          layout.getEdgeData(e).setStiffness(0.3 * radius);
          if (debug) break;
        }

        // Mirror of the case above, using the source's group.
        if (tgroup == containmentMap.root() && sactive) {
          double gw = graph.getWidth(sgroup) / 2.0;
          double gh = graph.getHeight(sgroup) / 2.0;
          double radius = Math.sqrt(gw * gw + gh * gh);
          layout.getEdgeData(e).setStiffness(0.3 * radius);
        }
      }

      // MapProvider serves the lists in labelMap, which stays alive after this method until
      // release disposes it.
      labelLayout = new MapProvider(labelMap);
      owner.addForceModel(labelLayout);
    }

    // The helper maps were needed only to build labelMap.
    graph.disposeNodeMap(obstacleMaps);
    graph.disposeNodeMap(boxObstacleMap);
    containmentMap.dispose();
  }

  /**
   * Undoes process; the null checks make repeated calls, or a call after a process that returned
   * early, do nothing.
   */
  void release(ForceLayout layout) {
    if (labelMap != null) {
      layout.getGraph().disposeNodeMap(labelMap);
      labelMap = null;
    }
    if (labelLayout != null) {
      owner.removeForceModel(labelLayout);
      labelLayout = null;
    }
  }

  /**
   * Region force for a rectangle with a border band of width radius: zero outside, a unit push
   * away from the center in the core, and in the band an outward push that fades from 1 at the
   * core to 0 at the border.
   */
  static class BoxObstacle implements ForceModel {
    private double radius = 50.0;
    private double width, height, x, y;
    /**
     * cx and cy cache the center; setBounds and each setter of x, y, width or height recompute
     * them.
     */
    private double cx = x + width / 2.0, cy = y + height / 2.0;

    public void setBounds(double x, double y, double width, double height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      cx = this.x + width / 2.0;
      cy = this.y + this.height / 2.0;
    }

    public double getRadius() {
      return radius;
    }

    public void setRadius(double radius) {
      this.radius = radius;
    }

    public double getHeight() {
      return height;
    }

    public void setHeight(double height) {
      this.height = height;
      cy = y + height / 2.0;
    }

    public double getWidth() {
      return width;
    }

    public void setWidth(double width) {
      this.width = width;
      cx = x + width / 2.0;
    }

    public double getX() {
      return x;
    }

    public void setX(double x) {
      this.x = x;
      cx = x + width / 2.0;
    }

    public double getY() {
      return y;
    }

    public void setY(double y) {
      this.y = y;
      cy = y + height / 2.0;
    }

    public BoxObstacle() {
    }

    /**
     * Goes through setBounds so the cached center matches the bounds.
     */
    public BoxObstacle(double x, double y, double width, double height, double r) {
      setBounds(x, y, width, height);
      radius = r;
    }

    public Vector2 computeForce(NodeContext node, LayoutContext context,
                                MutablePoint result) {
      Vector2 pos = node.getPosition();
      // Empty or negative extents leave result as the caller passed it.
      if (width <= 0.0 || height <= 0.0) {
        return result;
      }
      // w and h describe the core, which is the box shrunk by radius on each side.
      double w = width - 2 * radius;
      double h = height - 2 * radius;
      // Offsets are taken from the box center.
      double dx = pos.getX() - cx;
      double dy = pos.getY() - cy;
      // Outside the box the force is zero.
      if (Math.abs(dx) > width / 2.0 || Math.abs(dy) > height / 2.0) {
        result.clear();
        return result;
      }
      // In the core the result is the unit vector from the center to the node.
      if (Math.abs(dx) <= w / 2.0 && Math.abs(dy) <= h / 2.0) {
        result.set(dx, dy, 0);
        result.normalize();
        return result;
      }
      {
        double fx = 0.0;
        double fy = 0.0;
        // In a side band the component is the distance to that edge divided by radius; for
        // example, width 110, radius 5 and dx 52 give fx 3 and a force of 0.6.
        if (dx > w / 2.0) {
          fx = width / 2.0 - dx;
          if (Math.abs(dy) <= h / 2.0) {
            result.set(fx / radius, 0, 0);
            return result;
          }
        } else if (dx < -w / 2.0) {
          fx = -width / 2.0 - dx;
          if (Math.abs(dy) <= h / 2.0) {
            result.set(fx / radius, 0, 0);
            return result;
          }
        }
        if (dy > h / 2.0) {
          fy = height / 2.0 - dy;
          if (Math.abs(dx) <= w / 2.0) {
            result.set(0, fy / radius, 0);
            return result;
          }
        } else if (dy < -h / 2.0) {
          fy = -height / 2.0 - dy;
          if (Math.abs(dx) <= w / 2.0) {
            result.set(0, fy / radius, 0);
            return result;
          }
        }
        // Corner band: ox and oy are how far the node lies past the core corner, and d is its
        // distance from that corner; beyond radius the rounded corner gives zero.
        double ox = radius - Math.abs(fx);
        double oy = radius - Math.abs(fy);
        double d = Math.sqrt(ox * ox + oy * oy);
        if (d > radius) {
          result.clear();
          return result;
        }
        // Strength fades linearly with d along the outward direction; for example, fx = fy = 3
        // with radius 5 gives d ≈ 2.83 and s ≈ 0.43.
        double s = 1 - d / radius;
        result.set(fx, fy, 0.0);
        result.normalize();
        result.scale(s);
        return result;
      }
    }
  }

  /**
   * Answers the map passed to the constructor, whatever graph is given.
   */
  static class MapProvider extends ListLookupBase {
    private DataMap map;

    MapProvider(DataMap f) {
      this.map = f;
    }

    protected DataMap findMap(LayoutGraph graph) {
      return this.map;
    }
  }

}
