package app.layout.force;

/**
 * This strategy moves a node along its accumulated displacement vector.
 * The length of the move depends on the node's temperature and weight
 * and on a constant factor.
 */
class ForceDisplacer implements ActionHandler
{

	/**
	 * multiplier to amplify or dampen all movements
	 */
	private double factor;


	ForceDisplacer()
	{
		// Default factor is 100.
		this(100);
	}


	ForceDisplacer(double factor)
	{
		this.factor = factor;
	}


	public double getFactor()
	{
		return factor;
	}


	public void setFactor(double factor)
	{
		this.factor = factor;
	}


	/**
	 *  Moves the specified node along its displacement vector, scaled by the
	 *  square root of its temperature, its weight and the factor.
	 */
	public void apply(ForceLayout.NodeState node, LayoutContext context, MutablePoint temp)
	{
		double temperature = node.getTemperature();
		if (temperature == 0) {
			return;
		}
		// A distance of exactly 1 would give a step length of 0 below, so the node is left where
		// it is.
		if (node.getDistance() == 1) {
			return;
		}
		double energy = Math.sqrt(temperature);
		if (energy == 0) {
			return;
		}
		Vector2 velocity = node.getVelocity();
		if (velocity.isZero()) {
			return;
		}
		temp.set(velocity.getX(), velocity.getY(), velocity.getZ());
		temp.normalize();
		// Example: temperature 0.81, distance 0.5 and factor 100 give 0.5 * 0.9 * 100 = 45.
		temp.scale((1 - node.getDistance()) * energy * factor);
		node.applyForce(temp);
	}

}
