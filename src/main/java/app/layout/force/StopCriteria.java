/*
 * Ends a force layout run when the graph has fewer than two nodes, the layouter's count exceeds
 * maxSteps, the iteration reaches maxNodes, or average temperature and its deviation both fall
 * below minEnergy and minSpeed. computeRatio reports progress as the largest of the energy,
 * iteration and step ratios, clamped so it reaches exactly 1 only when shouldStop holds.
 */
package app.layout.force;

/**
 * Criteria that determines when the layout algorithm should stop.
 */
public class StopCriteria implements StopCriterion
{
  protected double minEnergy;
  protected double minSpeed;
  protected int maxNodes = Integer.MAX_VALUE;
  protected long maxSteps = Long.MAX_VALUE;

  public StopCriteria()
  {
    // Defaults: stop below average temperature 0.05 and deviation 0.03.
    this(0.05, 0.03);
  }

  /**
   * Initializes the stop criteria
   * @param minEnergy Minimum energy
   * @param minSpeed Minimum speed
   */
  public StopCriteria(double minEnergy, double minSpeed)
  {
    this.minEnergy = minEnergy;
    this.minSpeed = minSpeed;
  }

  /**
   * Returns the minimum energy value
   * @return Minimum energy value
   */
  public double getMinEnergy()
  {
    return minEnergy;
  }

  /**
   * Sets the minimum energy value
   * @param minEnergy Minimum energy value
   */
  public void setMinEnergy(double minEnergy)
  {
    this.minEnergy = minEnergy;
  }

  public double getMinSpeed()
  {
    return minSpeed;
  }

  public void setMinSpeed(double minSpeed)
  {
    this.minSpeed = minSpeed;
  }

  public int getMaxNodes()
  {
    return maxNodes;
  }

  public void setMaxNodes(int maxNodes)
  {
    boolean z= ForceLayout.debugFlag;

      // zero means no limit
      if (maxNodes == 0)
      {
        // Zero is stored as Integer.MAX_VALUE, which shouldStop never reaches and computeRatio
        // treats as no limit; other values, negative ones included, are stored as given.
        this.maxNodes = Integer.MAX_VALUE;
        if(!z)
        {
          return;
        }
      }
          this.maxNodes = maxNodes;
  }

  public long getMaxSteps()
  {
    return maxSteps;
  }

  public void setMaxSteps(long maxSteps)
  {
    boolean b= ForceLayout.debugFlag;

      // zero means no limit
      if (maxSteps == 0L)
      {
        this.maxSteps = Long.MAX_VALUE;
        if(!b)
        {
          return;
        }
      }
          this.maxSteps = maxSteps;

  }

  public double computeRatio(LayoutContext context)
  {
    if (shouldStop(context))
    {
      return 1;
    }

    double energyLimit = 1 - minEnergy;
    // Linear in temperature between 1 and minEnergy; e.g. minEnergy 0.05 and average 0.525 give 1
    // - 0.475/0.95 = 0.5.
    double energyRatio = 1 - ((context.getLayoutData().getAverageTemperature() - minEnergy) / energyLimit);
    double nodeRatio = 0;
    if (maxNodes > 0 && maxNodes < Integer.MAX_VALUE)
    {
      nodeRatio = context.getIteration() / (double) maxNodes;
    }
    double value = Math.max(energyRatio, nodeRatio);
    double stepRatio = 0;
    if (maxSteps > 0 && maxSteps < Long.MAX_VALUE)
    {
      // context.getLayouter() must be an EdgeInfo or the cast throws ClassCastException.
      stepRatio = ((EdgeInfo) context.getLayouter()).getCount() / (double) maxSteps;
    }
    value = Math.max(value, stepRatio);
    if (value < 0)
    {
      value = 0;
    }
    if (value > 1)
    {
      // Capped just below 1 so that only the shouldStop branch returns 1.
      value = 0.9999999;
    }
    return value;
  }

  public boolean shouldStop(LayoutContext context)
  {
    return (context.getLayoutData().getGraph().getNodeCount() < 2
        || ((EdgeInfo) context.getLayouter()).getCount() > maxSteps
        || context.getIteration() >= maxNodes
        || (context.getLayoutData().getAverageTemperature() < minEnergy
            && context.getLayoutData().getTemperatureDeviation() < minSpeed));
  }
}
