/*
 * Configures an organic layouter with group support and supplies the force models it runs.
 * addSliders disables the default stage and registers a grouping pass before layout, a per-step
 * pass that refits group radii, a final pass that releases the containment data, and two stages:
 * LengthForce pulls members toward their parent group, and GroupRepulsion pulls each group node
 * toward its members. Forces holds the state these passes share: GroupBuilder creates the
 * ContainmentMap and the top-level node list that GroupBoundsUpdater and GroupRepulsion read, and
 * the releaser disposes it. PathForce and EdgeForce are the models behind the mode and force
 * sliders, and their integer modes select the exponent of the force law.
 */
package app.layout.force;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import app.layout.LayoutGraph;
import layout.grouping.ContainmentMap;

/**
 *  Organic layout settings with grouping support and selectable force strategies.
 */
public class SpringLayouter extends ForceSettings {

  /**
   * Order matters: the grouping pass must run before any stage reads groups, and once the final
   * releaser nulls groups, GroupBoundsUpdater and GroupRepulsion do nothing.
   */
  public void addSliders(OrganicLayouter2 c) {
    super.addSliders(c);
    c.setStageEnabled(false);
    // A single Forces instance per call, so every pass registered here shares the same groups and
    // currentGroup fields.
    Forces forces = new Forces();
    c.addInitialProcessor(forces.getGroupingStep());
    c.addStepProcessor(forces.getBoundsStep());
    c.addFinalProcessor(forces.createGroupReleaser());
    c.addStage(new LayoutPolicy(new LengthForce(), LayoutPolicy.DEFAULT_POLICY, 0.0, 200.0));
    c.addStage(new LayoutPolicy(forces.getGroupRepulsion(), LayoutPolicy.DEFAULT_POLICY, 0.0, 200.0));

  }

  ForceModel createModeStrategy() {
    return new PathForce();
  }

  ForceModel createForceStrategy() {
    return new EdgeForce();
  }

  /**
   * setForceStrategy and getForceStrategy cast forceSlider's model to EdgeForce, and the mode
   * methods below cast modeSlider's model to PathForce; any other model type throws
   * ClassCastException.
   */
  public void setForceStrategy(final int i) {
    ((EdgeForce) forceSlider.getModel()).setMode(i);
  }

  public void setModeStrategy(final int i) {
    ((PathForce) modeSlider.getModel()).setMode(i);
  }

  public int getForceStrategy() {
    return ((EdgeForce) forceSlider.getModel()).getMode();
  }

  public int getModeStrategy() {
    return ((PathForce) modeSlider.getModel()).getMode();
  }

  /**
   * Spring attraction along edges: each neighbour pulls the node with magnitude
   * (distance/restLength)^k, where k and the rest length depend on whether both ends share a
   * parent context.
   */
  static final class PathForce implements ForceModel {

    /**
     * Exponent of the spring law when both ends share a parent; 1 gives a pull linear in distance.
     */
    private int mode = 1;
    /**
     * Exponent used in place of mode when the ends have different parents.
     */
    private int exponent = 1;
    /**
     * Multiplier on the edge length for ends with different parents; the default 1 leaves it
     * unchanged.
     */
    private double stiffness = 1d;

    public int getMode() {
      return mode;
    }

    public void setMode(final int mode) {
      this.mode = mode;
    }

    public int getExponent() {
      return exponent;
    }

    public void setExponent(final int m) {
      exponent = m;
    }

    public double getStiffness() {
      return stiffness;
    }

    public void setStiffness(double stiffness) {
      this.stiffness = stiffness;
    }


    /**
     * Clears result and then adds one pull per incident edge toward the opposite node. The
     * gradient is scaled so the magnitude equals (distance/length)^k: for distance 100, length 50
     * and k 2 the gradient is 100/2500 = 0.04, and the pull has magnitude 4.
     */
    public Vector2 computeForce(NodeContext f, LayoutContext cr, MutablePoint result) {
      final boolean debug = ForceLayout.debugFlag;
      final Node nv = f.getNode();
      final Vector2 fd = f.getPosition();
      final NodeContext fw = f.getParent();

      result.clear();

      double length;
      final EdgeCursor nc = nv.edges();
      while (nc.ok()) {
        Edge ne = nc.edge();
        Node m = ne.opposite(nv);
        // A self-loop has the node itself on the other end and adds no pull.
        if (m != nv) {
          final ForceContext d = cr.getLayoutData();
          final NodeContext nw = d.wrapNode(m);
          // The rest length is reread for each edge, so scaling by stiffness below affects only
          // the current edge.
          length = d.wrapEdge(ne).getLength();
          int movingMode = this.mode;
          NodeContext fw2 = fw;
          NodeContext nw2 = nw.getParent();
          // The labelled loop runs at most once per edge: break mainloop drops the edge before any
          // force is added, and the plain breaks end it after adding one pull or none.
          mainloop:
          for (; ;) {
            // nodes with different parents use the stiffened length and the exponent
            if (fw2 != nw2) {
              // Ends with different parents use a scaled rest length and the exponent instead of
              // mode. For example, length 80 with stiffness 0.5 becomes 40.
              length *= stiffness;
              movingMode = exponent;
              if (f.isFixed() || nw.isFixed()) {
                // no force if one node lies on the parent chain of the other
                NodeContext next = nw.getParent();
                // This walks m's parent chain; meeting f drops the edge.
                while (next != null) {
                  fw2 = next;
                  nw2 = f;
                  if (debug) {
                    continue mainloop;
                  }
                  if (fw2 == nw2) {
                    break mainloop;
                  }
                  next = next.getParent();
                  if (debug) {
                    break;
                  }
                }
                // This then walks f's own chain from its parent; meeting m's context drops the
                // edge.
                next = fw;
                do {
                  if (next == null) {
                    break;
                  }
                  fw2 = next;
                  nw2 = nw;
                  if (debug) {
                    continue mainloop;
                  }
                  if (fw2 == nw2) {
                    break mainloop;
                  }
                  next = next.getParent();
                } while (!debug);
              }
            }

            final Vector2 cr1 = nw.getPosition();
            final double force_x = cr1.getX() - fd.getX();
            final double force_y = cr1.getY() - fd.getY();
            final double force_z = cr1.getZ() - fd.getZ();
            final double angle = Math.sqrt(force_x * force_x + force_y * force_y + force_z * force_z);
            // Coincident ends give no direction, so the edge adds nothing.
            if (angle < 0.001) {
              break;
            }

            double gradient;
            // A zero rest length would divide by zero; 0.001 turns it into a very strong pull
            // instead.
            if (length == 0) {
              length = 0.001;
            }
            // Cases 1 and 2 are closed forms of the default formula (angle/length)^mode/angle.
            // With debugFlag set, each case falls through, so the default value is the one used.
            switch (movingMode) {
              case 1:
                gradient = 1 / length;
                if (!debug) {
                  break;
                }
              case 2:
                gradient = angle / (length * length);
                if (!debug) {
                  break;
                }
              default:
                gradient = ForceMath.power(angle / length, movingMode) / angle;
                break;
            }

            // setXYZ adds, so the pulls from all edges accumulate in result.
            result.setXYZ(force_x * gradient, force_y * gradient, force_z * gradient);
            break;
          }
        }
        nc.next();
        if (debug) {
          break;
        }
      }

      return result;
    }
  }

  /**
   * Repulsion between all pairs: every other non-selected node pushes this node away, more
   * strongly as the gap between their radii shrinks; mode (default 2) is the exponent.
   */
  static final class EdgeForce implements ForceModel {
    private int mode = 2;

    public int getMode() {
      return mode;
    }

    public void setMode(int mode) {
      this.mode = mode;
    }


    /**
     * Unlike PathForce, result is not cleared, so each push is added to what the caller passed.
     * The push has magnitude (maximumDistance/gap)^mode, where gap is the distance minus both
     * radii: distance 100 with radii 20 and 30 gives gap 50, and with maximumDistance 100 and mode
     * 2 the gradient is 10000/(2500*100) = 0.04, a push of magnitude 4.
     */
    public Vector2 computeForce(NodeContext f, LayoutContext cr, MutablePoint result) {
      final boolean debug = ForceLayout.debugFlag;
      final Node nv = f.getNode();
      final Vector2 fd = f.getPosition();
      final ForceContext d = cr.getLayoutData();

      final double radius = f.getRadius();
      double distance, distance_y, distance_z, stiffness;
      final NodeCursor nc = d.getGraph().nodes();
      while (nc.ok()) {
        final Node m = nc.node();
        skip:
        {
          if (m != nv) {
            final NodeContext nw1 = d.wrapNode(m);
            // Selected nodes exert no push.
            if (!nw1.isSelected()) {
              // no force if one node lies on the parent chain of the other
              mainloop:
              {
                NodeContext fw = null;
                NodeContext nw = null;
                NodeContext other = null;
                int mainCase;
                // When f is fixed, the pair is dropped if f lies on m's parent chain. When m is
                // fixed, it is dropped if m lies on f's chain. With neither fixed, there is no
                // check.
                if (f.isFixed()) {
                  fw = nw1.getParent();
                  while (true) {
                    if (fw != null) {
                      nw = fw;
                      other = f;
                      if (debug) {
                        mainCase = 2;
                        break;
                      }
                      if (nw == other) {
                        break skip;
                      }
                      fw = fw.getParent();
                      if (!debug) {
                        continue;
                      }
                    }
                    if (nw1.isFixed()) {
                      fw = f.getParent();
                      mainCase = 0;
                      break;
                    }
                    break mainloop;
                  }
                } else {
                  mainCase = 1;
                }
                // A state machine that walks f's parent chain one step per pass and compares each
                // context with nw1. Case 1 starts the walk only when nw1 is fixed, while cases 0
                // and 2 step and compare. Reaching a null parent ends the loop and the push is
                // computed, and a match leaves block skip so this pair adds nothing.
                caseloop:
                while (true) {
                  compare:
                  {
                    switch (mainCase) {
                      case 0:
                        if (fw != null) {
                          nw = fw;
                          other = nw1;
                          break compare;
                        }
                        break caseloop;
                      case 1:
                        if (nw1.isFixed()) {
                          fw = f.getParent();
                          break;
                        }
                        break caseloop;
                      default:
                        if (nw == other) {
                          break skip;
                        }
                        fw = fw.getParent();
                        if (debug) {
                          break caseloop;
                        }
                        break;
                    }
                    if (fw == null) {
                      break caseloop;
                    }
                    nw = fw;
                    other = nw1;
                    if (!debug) {
                      mainCase = 2;
                      continue;
                    }
                  }
                  if (!debug) {
                    if (nw == other) {
                      break skip;
                    }
                    fw = fw.getParent();
                    if (debug) {
                      mainCase = 1;
                      continue;
                    }
                    mainCase = 0;
                  } else {
                    mainCase = 2;
                  }
                }
              }

              final Vector2 cr1 = nw1.getPosition();
              distance = fd.getX() - cr1.getX();
              distance_y = fd.getY() - cr1.getY();
              distance_z = fd.getZ() - cr1.getZ();
              double angle = Math.sqrt(distance * distance + distance_y * distance_y + distance_z * distance_z);
              // Coincident nodes give no direction and are skipped; overlapping radii make the gap
              // negative, which is floored at 0.001 so the push becomes very large instead of
              // infinite.
              if (angle != 0) {
                stiffness = Math.max(angle - (radius + nw1.getRadius()), 0.001);
                double gradient;
                // The layout's maximum distance scales the push, so for a fixed gap a larger value
                // spreads nodes further apart.
                final double strength = cr.getMaximumDistance();
                switch (mode) {
                  case 1:
                    gradient =  strength / (stiffness*angle);
                    if (!debug) {
                      break;
                    }
                  case 2:
                    gradient = strength*strength / (stiffness * stiffness * angle);
                    if (!debug) {
                      break;
                    }
                  default:
                    gradient = ForceMath.power(strength / stiffness, mode) / angle;
                    break;
                }
                result.setXYZ(distance * gradient, distance_y * gradient, distance_z * gradient);
              }
            }
          }
        }
        nc.next();
        if (debug) {
          break;
        }
      }
      return result;
    }
  }

  /**
   * Pulls a node toward its parent once it is farther away than half the parent's edge length;
   * it never pushes.
   */
  static final class LengthForce implements ForceModel {


    /**
     * Returns result untouched when there is no pull; otherwise the magnitude is excess/rest with
     * rest half the parent's edge length. Parent edge length 100 gives rest 50; at distance 80 the
     * excess is 30, the gradient 30/(50*80) = 0.0075 and the magnitude 0.6.
     */
    public Vector2 computeForce(NodeContext f, LayoutContext cr, MutablePoint result) {
      final boolean debug = ForceLayout.debugFlag;
      // get parent (if any)
      final NodeContext nw = f.getParent();
      // Without a parent, or with a selected one, result is returned as given.
      if (nw == null || nw.isSelected()) {
        return result;
      }

      final Vector2 fd = f.getPosition();
      final Vector2 cr1 = nw.getPosition();

      final double force_x = cr1.getX() - fd.getX();
      final double force_y = cr1.getY() - fd.getY();
      final double force_z = cr1.getZ() - fd.getZ();
      final double angle = Math.sqrt(force_x * force_x + force_y * force_y + force_z * force_z);


      // Within half the edge length the excess is below 0.001, so there is no pull; this force
      // only pulls, never pushes.
      final double strength = angle - nw.getEdgeLength() * 0.5;
      if (strength < 0.001) {
        return result;
      }


      double restLength = nw.getEdgeLength() * 0.5;
      // mode is fixed at 1, so the first case applies unless debugFlag makes it fall through to
      // the later cases.
      final int mode = 1;
      if (restLength == 0) {
        restLength = 0.001;
      }

      double gradient;
      switch (mode) {
        case 1:
          gradient = strength / (restLength * angle);
          if (!debug) {
            break;
          }
        case 2:
          gradient = strength * strength / (restLength * restLength * angle);
          if (!debug) {
            break;
          }
        default:
          gradient = ForceMath.power(strength / restLength, mode) / angle;
          break;
      }
      // For example, a radius of 400 with an edge length of 100 multiplies the gradient by sqrt(4)
      // = 2.
      if (nw.getRadius() > nw.getEdgeLength()) {
        // scale up when the radius exceeds the edge length
        gradient *= Math.sqrt(nw.getRadius() / nw.getEdgeLength());
      }
      // set replaces whatever result held, unlike the accumulating setXYZ used by the other
      // models.
      result.set(force_x * gradient, force_y * gradient, force_z * gradient);
      return result;
    }
  }

  static final class Forces {

    LabelPass boundsStep;
    LabelPass groupingStep;
    ForceModel groupRepulsion;
    /**
     * Created by GroupBuilder and read by GroupBoundsUpdater and GroupRepulsion; it is null when
     * the graph is not groupable or after the releaser has run.
     */
    ContainmentMap groups;
    /**
     * Nodes directly under the root; the sizing and bounds passes visit only the groups in this
     * list.
     */
    NodeList currentGroup;

    public Forces() {
      super();
      boundsStep = new GroupBoundsUpdater();
      groupingStep = new GroupBuilder();
      groupRepulsion = new GroupRepulsion();
    }


    final class GroupBuilder implements LabelPass {


      /**
       * Builds the containment map, marks group nodes as moving, links members to their parent
       * context, then sizes every non-selected top-level group: energy comes from the members'
       * radii and the layout distances, and radius from their bounding box.
       */
      public void process(LayoutContext context, ForceLayout forceLayout) {
        final boolean debug = ForceLayout.debugFlag;
        // Reset first so that, for a graph that is not groupable, the later passes find null and
        // treat it as having no groups.
        groups = null;
        currentGroup = null;
        LayoutGraph g = forceLayout.getGraph();
        if (!ContainmentMap.isGroupable(g)) {
          return;
        }
        ContainmentMap cm = new ContainmentMap(g);
        groups = cm;
        Node v;
        ForceLayout.NodeState ns;
        // mark group nodes and link each node to its parent group
        nodes:
        {
          for (NodeCursor c = g.nodes(); c.ok(); c.next()) {
            v = c.node();
            ns = forceLayout.getNodeState(v);
            if (debug) {
              break nodes;
            }
            if (cm.isGroup(v)) {
              ns.setMoving(true);
            }
            // Nodes directly under the root get no parent, so LengthForce leaves them alone.
            if (cm.parentOf(v) != cm.root()) {
              ns.setParent(forceLayout.wrapNode(cm.parentOf(v)));
            }
          }

          currentGroup = cm.childrenOf(cm.root());
        }
        final double gd = context.getMinimumDistance();
        final double nd = context.getMaximumDistance();
        final double gdmid = 0.5 * gd + 0.5 * nd;
        final double sizeFactor = 0.9;
        groupLoop:
        for (ListCell tc = currentGroup.firstCell(); tc != null; tc = tc.nextCell()) {
          v = (Node) tc.data();
          if (cm.isGroup(v) && !forceLayout.wrapNode(v).isSelected()) {
            NodeList children = cm.membersOf(v);
            double r = 0;
            double min_x = Double.MAX_VALUE, min_y = Double.MAX_VALUE, min_z = Double.MAX_VALUE;
            double max_x = -Double.MAX_VALUE, max_y = -Double.MAX_VALUE, max_z = -Double.MAX_VALUE;
            for (ListCell child = children.firstCell(); child != null; child = child.next()) {
              NodeContext nd_w = forceLayout.wrapNode((Node) child.data());
              double current_r = nd_w.getRadius();
              r += current_r * current_r * 3;
              double current_x = nd_w.getCenterX();
              double current_y = nd_w.getCenterY();
              double current_z = nd_w.getCenterZ();
              // The box takes getCenterX, getCenterY and getCenterZ of each member as its three
              // coordinates, widened by the member's radius.
              min_x = Math.min(min_x, current_x - current_r);
              max_x = Math.max(max_x, current_x + current_r);
              min_y = Math.min(min_y, current_y - current_r);
              max_y = Math.max(max_y, current_y + current_r);
              min_z = Math.min(min_z, current_z - current_r);
              max_z = Math.max(max_z, current_z + current_r);
              if (debug) {
                break groupLoop;
              }
            }
            // set radius of group to average radius of contained items
            final int cs = children.size() + 1;
            // Example: two members of radius 10 with minimum distance 20 and maximum 40 give gdmid
            // 30 and a sum of 600; 600/3 = 200, whose root 14.14 plus 27 is 41.14. The next line
            // gives sqrt(41.14²*2)*0.5 + 30 = 59.09, and the energy is about 53.2.
            r = Math.sqrt(r / cs) + sizeFactor * gdmid;
            // enlarge radius to roughly accommodate children
            r = Math.sqrt(r * r * children.size()) * 0.5 + gdmid;
            final ForceLayout.NodeState gn = forceLayout.getNodeState(v);
            gn.setEnergy(r*0.9);
            // The radius is half the widest box extent, at least 50. With no members the extents
            // stay negative, so the radius falls back to 50.
            gn.setRadius(Math.max(50, Math.max(Math.max((max_x - min_x) / 2, (max_y - min_y) / 2), (max_z - min_z) / 2)));
          }
          if (debug) {
            break;
          }
        }
      }
    }

    final class GroupBoundsUpdater implements LabelPass {
      /**
       * Recomputes each top-level group's box radius every step and blends it into the current
       * radius, so groups resize gradually instead of jumping.
       */
      public void process(LayoutContext context, ForceLayout forceLayout) {
        final boolean debug = ForceLayout.debugFlag;
        final ContainmentMap cm = groups;
        if (cm == null) {
          return;
        }
        Node v;
        groupLoop:
        for (ListCell tc = currentGroup.firstCell(); tc != null; tc = tc.nextCell()) {
          v = (Node) tc.data();
          if (cm.isGroup(v) && !forceLayout.wrapNode(v).isSelected()) {
            // bound radius by bounding box of all children
            NodeList children = cm.membersOf(v);
            double min_x = Double.MAX_VALUE, min_y = Double.MAX_VALUE, min_z = Double.MAX_VALUE;
            double max_x = -Double.MAX_VALUE, max_y = -Double.MAX_VALUE, max_z = -Double.MAX_VALUE;
            for (ListCell c = children.firstCell(); c != null; c = c.next()) {
              NodeContext nd_w = forceLayout.wrapNode((Node) c.data());
              double current_x = nd_w.getCenterX();
              double current_y = nd_w.getCenterY();
              double current_z = nd_w.getCenterZ();
              final double current_r = nd_w.getRadius();

              min_x = Math.min(min_x, current_x - current_r);
              max_x = Math.max(max_x, current_x + current_r);
              min_y = Math.min(min_y, current_y - current_r);
              max_y = Math.max(max_y, current_y + current_r);
              min_z = Math.min(min_z, current_z - current_r);
              max_z = Math.max(max_z, current_z + current_r);
              if (debug) {
                break groupLoop;
              }
            }

            final ForceLayout.NodeState gw = forceLayout.getNodeState(v);
            final double r = Math.max(50, Math.max(Math.max((max_x - min_x) / 2, (max_y - min_y) / 2), (max_z - min_z) / 2));


            // smooth transition with recursive average
            final double u = 0.4;
            // Keeps 40 percent of the old radius, e.g. old 100 and box 50 give 70; with no members
            // the box radius is 50.
            final double ratio = u * gw.getRadius() + (1 - u) * r;
            gw.setRadius(ratio);
          }
          if (debug) {
            break;
          }
        }
      }
    }

    final class GroupRepulsion implements ForceModel {
      /**
       * Pulls a group node toward each of its members with magnitude distance/radius, e.g. a
       * member 60 away from a group of radius 30 adds a pull of 2. Non-group nodes, and all nodes
       * when groups is null, get result back unchanged.
       */
      public Vector2 computeForce(NodeContext f, LayoutContext cr, MutablePoint result) {
        final boolean debug = ForceLayout.debugFlag;
        final ContainmentMap cm = groups;
        final Node nv = f.getNode();
        if (cm == null || !cm.isGroup(nv)) {
          return result;
        }
        final Vector2 fd = f.getPosition();
        final ForceContext d = cr.getLayoutData();
        double distance_x, distance_y, distance_z;
        final double sr = f.getRadius();
        // attract the group node toward each of its members
        for (ListCell c = cm.membersOf(nv).firstCell(); c != null; c = c.next()) {
          Vector2 dw = d.wrapNode((Node) c.data()).getPosition();
          distance_x = dw.getX() - fd.getX();
          distance_y = dw.getY() - fd.getY();
          distance_z = dw.getZ() - fd.getZ();
          final double angle = Math.sqrt(distance_x * distance_x + distance_y * distance_y + distance_z * distance_z);
          if (!(angle < 0.001)) {
            final double strength = angle;
            double stiffnesspsi;
            // A zero group radius is replaced by 0.001 to avoid dividing by zero.
            stiffnesspsi = sr == 0 ? 0.001 : sr;

            final int mode = 1;
            double gradient;
            switch (mode) {
              case 1:
                gradient = 1 / stiffnesspsi;
                if (!debug) {
                  break;
                }
              case 2:
                gradient = strength / (stiffnesspsi * stiffnesspsi);
                if (!debug) {
                  break;
                }
              default:
                gradient = ForceMath.power(strength / stiffnesspsi, mode) / strength;
                break;
            }

            // setXYZ adds, so the pulls from all members accumulate.
            result.setXYZ(distance_x * gradient, distance_y * gradient, distance_z * gradient);
          }
          if (debug) {
            break;
          }
        }
        return result;
      }
    }

    public LabelPass getBoundsStep() {
      return boundsStep;
    }

    public LabelPass getGroupingStep() {
      return groupingStep;
    }

    public ForceModel getGroupRepulsion() {
      return groupRepulsion;
    }

    /**
     * Disposes the containment map and nulls it; after that, the bounds pass and GroupRepulsion do
     * nothing until GroupBuilder runs again.
     */
    public LabelPass createGroupReleaser() {
      return new LabelPass() {
        public void process(LayoutContext context, ForceLayout forceLayout) {
          if (groups != null) {
            groups.dispose();
            groups = null;
          }
        }
      };
    }
  }
}
