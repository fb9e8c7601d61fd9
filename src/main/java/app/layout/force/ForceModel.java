package app.layout.force;

/**
 * Strategy for computing the force applied to nodes.
 */
public interface ForceModel
{
  /** Minimum distance between two nodes*/
  double MIN_DISTANCE = 1 / 1000d;

  /**
   * Calculates the force applied to the given node.
   * @param node Node to compute force for
   * @param context Context object
   * @param force Will return force
   * @return Calculated force.
   */
  Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint force);
}
