package app.layout.force;

/**
 * Pulls a node towards a fixed position with a spring force.
 */
public class SpringDisplacer implements ForceModel
{

	private double springLength = 0;

	private double stiffness = 0;

	private Vector2 position = new Point3F();


	/**
	 * Creates a spring displacement model with a length set to 0 and stiffness
	 * of the springs to 0.
	 */
	public SpringDisplacer()
	{
	}


	/**
	 * Creates a spring displacement model with the given specification of the
	 * spring properties.
	 *
	 * @param p The position the node is pulled towards
	 * @param springLength The length of the spring
	 * @param stiffness The stiffness of the spring
	 */
	public SpringDisplacer(Vector2 p, double springLength, double stiffness)
	{
		this.springLength = springLength;
		this.stiffness = stiffness;
		this.position = p;
	}


	/**
	 * Determines the length of the spring.
	 *
	 * @return The length of the spring
	 */
	public double getSpringLength()
	{
		return springLength;
	}


	/**
	 * Sets the length of the spring.
	 *
	 * @param springLength The length of the spring
	 */
	public void setSpringLength(double springLength)
	{
		this.springLength = springLength;
	}


	/**
	 * Determines the stiffness of the spring.
	 *
	 * @return the stiffness of the spring
	 */
	public double getStiffness()
	{
		return stiffness;
	}


	/**
	 * Sets the stiffness of the spring.
	 *
	 * @param stiffness the stiffness of the spring
	 */
	public void setStiffness(double stiffness)
	{
		this.stiffness = stiffness;
	}


	/**
	 *  Returns the position the node is pulled towards.
	 */
	public Vector2 getPosition()
	{
		return position;
	}


	/**
	 *  Sets the current position.
	 * @see #getPosition()
	 */
	public void setPosition(Vector2 position)
	{
		this.position = position;
	}


	/**
	 *  Determines the correct effect of this <code>ForceModel</code> according
	 * to the specified node.
	 */
	public Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint result)
	{
		Vector2 point = node.getPosition();
		double diffX = position.getX() - point.getX();
		double diffY = position.getY() - point.getY();
		double dist = Math.sqrt(diffX * diffX + diffY * diffY);
		// The node moves only when its distance exceeds stiffness minus length. Example: stiffness
		// 10 and length 4 give 6; at distance 8 the pull has size (8 - 6) / 4 = 0.5 towards
		// position.
		double springRound = stiffness - springLength;
		// On return here result is left as the caller passed it. Past this check dist exceeds a
		// positive value, so the divisions below never divide by zero; only X and Y are considered
		// and Z is set to 0.
		if (springLength <= 0 || springRound <= 0 || dist < springRound)
		// Don't move, either no spring set or the node is close enough
		{
			return result;
		}
		double scale = (dist - springRound) / springLength;
		double nx = (diffX / dist) * scale;
		double ny = (diffY / dist) * scale;
		result.setX(nx);
		result.setY(ny);
		result.setZ(0);
		return result;
	}

}
