package app.layout.force;

/**
 * Strategy for calculating magnitude of force vectors.
 */
interface MagnitudeCalculator
{
  /**
   * Computes the magnitude for the given node in this layout step.
   * @param node Node to calculate magnitude for
   * @param context Context object
   * @return magnitude for this node in this layout step.
   */
  double computeMagnitude(NodeContext node, LayoutContext context);
}
