/*
 * Computes a push on one node from the nodes within maxDepth hops of it, found by a breadth-first
 * walk over graph neighbours. Each node reached at hop d of at least 1 adds the vector from it to
 * the source, divided by the gap between their borders, times a power of maxDistance over that gap
 * and times damping to the power d - 1. The visited and hop arrays are indexed by Node.index(), so
 * that index must stay below the layout's node count.
 */
package app.layout.force;

import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * This displacer starts a breadth-first traversal at the given node and sums up
 * the forces exerted by the visited nodes, damped by their depth.
 */
class PropagationDisplacer implements ForceModel
{

	private double damping = 0.5D;

	private int depth = 2;

	private int maxDepth = 1;


	/**
	 * the maximum depth of the breadth-first traversal
	 */
	public int getMaxDepth()
	{
		return this.maxDepth;
	}


	public void setMaxDepth(int maxDepth)
	{
		this.maxDepth = maxDepth;
	}


	public int getDepth()
	{
		return this.depth;
	}


	public void setDepth(int depth)
	{
		this.depth = depth;
	}


	public double getDamping()
	{
		return this.damping;
	}


	public void setDamping(double d)
	{
		this.damping = d;
	}


	public PropagationDisplacer()
	{

	}


	/**
	 *  Determines the effect of this <code>ForceModel</code>.
	 */
	public Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint result)
	{
		boolean b = ForceLayout.debugFlag;
		ForceContext data = context.getLayoutData();
		boolean[] visited = new boolean[data.getNodeCount()];
		int[] tempDepth = new int[data.getNodeCount()];
		Vector2 sourcePosition = node.getPosition();
		Node sourceNode = node.getNode();
		NodeList queue = new NodeList();
		result.clear();
		visited[sourceNode.index()] = true;
		tempDepth[sourceNode.index()] = 0;
		Node node2 = sourceNode;

		MutablePoint diff = new Point3F();
		while (node2 != null) {
			int currentDepth = tempDepth[node2.index()];
			// The source is depth 0 and adds nothing.
			if (currentDepth != 0) {
				Vector2 node2Position = data.wrapNode(node2).getPosition();
				sourcePosition.subtract(node2Position, diff);
				// The gap is the centre distance minus both radii, floored at 0.001 so touching or
				// overlapping nodes still give a positive divisor.
				double length = Math.max(sourcePosition.distanceTo(node2Position) - (node.getRadius() + data.wrapNode(node2).getRadius()), 0.001D);
				double maxDistance = context.getMaximumDistance();
				diff.scale(1.0D / length);

				double forceValue;
				// depth is the exponent; for example, maxDistance 100, gap 50 and depth 2 give 4.
				switch (depth) {
					case 1:
						forceValue = maxDistance / length;
						if (!b) {
							break;
						}

					case 2:
						forceValue = maxDistance * maxDistance / (length * length);
						if (!b) {
							break;
						}

					default:
						forceValue = ForceMath.power(maxDistance / length, depth);
						break;
				}

				// With damping 0.5, a node two hops away is halved.
				double dampingFactor = ForceMath.power(damping, currentDepth - 1);
				diff.scale(forceValue * dampingFactor);
				result.addVector(diff);
			}

			boolean cursorValid;
			neighbors: {
				// With the default maxDepth of 1, only direct neighbours are queued.
				if (currentDepth < maxDepth) {
					for (NodeCursor nc = node2.neighbors(); nc.valid(); nc.next()) {
						Node neighbor = nc.node();
						cursorValid = visited[neighbor.index()];
						if (b) {
							break neighbors;
						}

						if (!cursorValid) {
							visited[neighbor.index()] = true;
							tempDepth[neighbor.index()] = currentDepth + 1;
							queue.add(neighbor);
						}
						if (b) {
							break;
						}
					}
				}

				// Here cursorValid holds whether the queue is empty, which ends the walk.
				cursorValid = queue.isEmpty();
			}
			if (cursorValid) {
				break;
			}

			node2 = queue.removeFirst();
			if (b) {
				break;
			}
		}
		return result;
	}
}
