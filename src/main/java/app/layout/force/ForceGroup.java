package app.layout.force;

import java.util.List;

/**
 * Base support class for force providing instances that are able to provide
 * whole groups of forces.
 * <p>
 * Inside of the computeForce() method, this group iterates over the forces
 * returned by {@link #collectForces}.
 * </p>
 *
 * @see #collectForces
 */
abstract class ForceGroup implements ForceModel {
	public Vector2 computeForce(NodeContext node, LayoutContext ctx, MutablePoint outForce) {
		boolean debug = ForceLayout.debugFlag;
		// The list is fetched anew for every call. Null or empty leaves outForce unchanged.
		List forces = collectForces(node, ctx);

		if (forces == null || forces.isEmpty())
			return outForce;

		MutablePoint temp1 = new Point3F();

		for (int i = 0; i < forces.size(); i++) {
			ForceModel f = (ForceModel) forces.get(i);
			temp1.clear();

			// With debugFlag set, the group returns before any force is queried.
			if (debug)
				return outForce;

			// addVector adds each force's vector to outForce (see Point3F).
			outForce.addVector(f.computeForce(node, ctx, temp1));

			if (debug)
				break;
		}

		return outForce;
	}

	/**
	 * Returns the list of forces considered for the current node state.
	 *
	 * @param node the node to examine
	 */
	protected abstract List collectForces(NodeContext node, LayoutContext ctx);
}
