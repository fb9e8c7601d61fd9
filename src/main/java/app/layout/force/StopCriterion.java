package app.layout.force;

/**
 * Strategy that determines when the layout algorithm should stop.
 */
public interface StopCriterion
{
  /**
   * Calculates the progress ratio of this layout step.
   * @param context Context object
   * @return Ratio of this layout step.
   */
  double computeRatio(LayoutContext context);

  /**
   * Determines if this layout is finished after this step.
   * @param context Context object
   * @return True or False
   */
  boolean shouldStop(LayoutContext context);
}
