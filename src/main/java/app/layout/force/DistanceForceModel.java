/*
 * Computes the repulsion that other graph nodes exert on one node, skipping the node itself,
 * selected nodes and nodes at the same position. The gap between the two nodes' radii is raised to
 * a power chosen by mode, scaled by the layout's maximum distance and written into the caller's
 * MutablePoint.
 */
package app.layout.force;

import y.graph.Node;
import y.graph.NodeCursor;

/**
 * Calculates the repulsive force that all other nodes apply to a given node.
 */
class DistanceForceModel implements ForceModel
{
  /**
   * Exponent of the falloff: 2 and 1 use closed forms, and any other value goes through
   * ForceMath.power.
   */
  private int mode = 2;

  /**
   * Returns which force model to use
   * @return the mode
   */
  public int getMode()
  {
    return mode;
  }

  /**
   * Sets which force model to use
   * @param mode the mode
   */
  public void setMode(int mode)
  {
    this.mode = mode;
  }

  public Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint force)
  {
    boolean flag=ForceLayout.debugFlag;
    Node n = node.getNode();
    Vector2 currentNode = node.getPosition();
    ForceContext layoutData = context.getLayoutData();
    double radius = node.getRadius();
    for (NodeCursor i = layoutData.getGraph().nodes(); i.valid(); i.next())
    {
      Node other = i.node();
      if (other == n)
      {
        continue;
      }
      NodeContext otherNode = layoutData.wrapNode(other);
      if (otherNode.isSelected())
      {
        continue;
      }

      Vector2 otherCurrent = otherNode.getPosition();
      double dx = currentNode.getX() - otherCurrent.getX();
      double dy = currentNode.getY() - otherCurrent.getY();
      double dz = currentNode.getZ() - otherCurrent.getZ();
      double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
      // Coincident nodes give no direction and would divide by zero below.
      if (distance == 0)
      {
        continue;
      }

      // Gap between the two node outlines, floored at MIN_DISTANCE so overlapping nodes still give
      // a finite force.
      double actual = Math.max(distance - (radius + otherNode.getRadius()), MIN_DISTANCE);
      double magnitude = context.getMaximumDistance();
      double norm;
      switch (mode)
      {
        case 2:
          // Dividing by distance turns (dx, dy, dz) into a unit vector; e.g. magnitude 10,
          // distance 5 and radii 1 and 1 give actual 3, norm 100/45 and a force of length 100/9.
          norm = (magnitude * magnitude) / (actual * actual * distance);
          break;

        case 1:
          norm = (magnitude / (actual * distance));
          break;

        default:
          norm = ForceMath.power(magnitude / actual, mode) / distance;
          break;
      }
      force.setXYZ(dx * norm, dy * norm, dz * norm);
      if(flag)
      {
        break;
      }
    }
    return force;
  }
}
