/*
 * Computes a repulsive force on one node by picking one of three strategies from the layout
 * temperature on each call. The strategies are an exact own-cell pass plus aggregated far cells, a
 * mix over neighbouring grid cells, or a full hand-off to a DistanceForceModel. computeForce must
 * select the strategy and store the maximum distance in scale before running it, since the grid
 * strategies read scale and exponent from the outer object. The grid strategies add their
 * contributions into the caller's result point and never reset it, so whatever result holds on
 * entry stays in the sum.
 */
package app.layout.force;

import y.graph.Node;
import y.graph.NodeList;
import app.layout.grid.NodeBox;
import app.layout.grid.NodeGrid;
import app.layout.grid.WeightedNodeBox;
import java.util.List;

class ForceModel2 implements ForceModel {
	private PairwiseForceStrategy pairwiseStrategy = new PairwiseForceStrategy();
	private EdgeForceStrategy edgeStrategy = new EdgeForceStrategy();
	private DirectForceStrategy directStrategy = new DirectForceStrategy();
	/**
	 * Reassigned on every computeForce call, while the three strategy instances above are created
	 * once and reused.
	 */
	private ForceStrategy currentStrategy;
	private int exponent = 2;
	/**
	 * Used only by DirectForceStrategy, which hands the whole computation to it.
	 */
	private DistanceForceModel defaultStrategy;
	/**
	 * Maximum distance of the current layout context, written by computeForce before each run and
	 * used as the numerator of the force ratio in addDisplacement.
	 */
	private double scale;
	private double lowerThreshold = 0.5;
	private double upperThreshold = 0.8;

	public ForceModel2() {
		this(new DistanceForceModel());
	}

	public ForceModel2(final DistanceForceModel strategy) {
		defaultStrategy = strategy;
	}

	public Vector2 computeForce(final NodeContext node,
								final LayoutContext context, final MutablePoint result) {
		selectStrategy(context);
		// Must be set before run, because addDisplacement reads scale while the grid strategies
		// execute.
		scale = context.getMaximumDistance();
		currentStrategy.run(node, context, result);
		return result;
	}

	private void selectStrategy(final LayoutContext context) {
		// A temperature below 0.5 picks pairwise, from 0.5 up to 0.8 the edge mix, and 0.8 or more
		// direct; for example, 0.6 gives the edge strategy. If the lower threshold is set at or
		// above the upper one, the edge strategy is never chosen.
		if (context.getTemperature() < lowerThreshold) {
			currentStrategy = pairwiseStrategy;

		} else if (context.getTemperature() < upperThreshold) {
			currentStrategy = edgeStrategy;

		} else {
			currentStrategy = directStrategy;
		}
	}

	public int getExponent() {
		return exponent;
	}

	public void setExponent(final int exponent) {
		this.exponent = exponent;
	}

	public double getUpperThreshold() {
		return upperThreshold;
	}

	/**
	 * sets the temperature threshold. below that value one of the grid based
	 * strategies is chosen instead of the direct one
	 */
	public void setUpperThreshold(final double threshold) {
		upperThreshold = threshold;
	}

	public double getLowerThreshold() {
		return lowerThreshold;
	}

	public void setLowerThreshold(final double threshold) {
		lowerThreshold = threshold;
	}

	private abstract class ForceStrategy {
		/**
		 * Layout data of the current call, set in run so that toState can wrap grid nodes.
		 */
		protected ForceContext graph;

		void run(final NodeContext node, final LayoutContext context,
				 final MutablePoint result) {
			graph = context.getLayoutData();
			computeForces(node, context, result);
		}

		abstract protected void computeForces(final NodeContext node,
				final LayoutContext context, final MutablePoint result);

		/**
		 * Removes the node itself from the copy of its cell's nodes so that it exerts no force on
		 * itself.
		 */
		void applyToEdge(final NodeContext node, final MutablePoint result,
						 final NodeBox edge, final Vector2 nodePos) {
			final NodeList nodes = new NodeList(edge.getNodes().cursor());
			nodes.remove(node.getNode());
			applyToNodes(node, result, nodes, nodePos);
		}

		/**
		 * Applies exact pairwise forces from every node in each cell the grid reports as adjacent
		 * to the node's cell.
		 */
		void applyToEdges(final NodeContext node, final MutablePoint result,
						  final NodeGrid grid, final NodeBox edge,
						  final Vector2 nodePos) {
			final List l = grid.getAdjacent(edge);

			for (int i = 0, in = l.size(); i < in; i++) {
				applyToNodes(node, result, ((WeightedNodeBox) l.get(i))
								.getNodes(), nodePos);
				if (ForceLayout.debugFlag) {
					break;
				}
			}
		}

		void applyToNodes(final NodeContext node, final MutablePoint result,
						  final List l, final Vector2 nodePos) {

			for (int i = 0, in = l.size(); i < in; i++) {
				applyPairForce(node, result, nodePos, toState((Node) l
								.get(i)));
				if (ForceLayout.debugFlag) {
					break;
				}
			}
		}

		void applyPairForce(final NodeContext node, final MutablePoint result,
							final Vector2 nodePos, final NodeContext other) {
			// Fixed nodes exert no force on others.
			if (other.isFixed()) {
				return;
			}

			final Vector2 otherPos = other.getPosition();
			addDisplacement(nodePos.getX() - otherPos.getX(), nodePos.getY()
							- otherPos.getY(), nodePos.getZ()
							- otherPos.getZ(), other.getRadius(), 1, node, result);

		}

		void addDisplacement(double dx, double dy, double dz,
							 final double otherRadius, final int weight,
							 final NodeContext node, final MutablePoint result) {
			final double len = Math.sqrt(dx * dx + dy * dy + dz * dz);

			// Coincident centers give no direction to push in, so no force is added.
			if (len == 0) {
				return;
			}

			// Gap between the two circles: for radii 10 and 15 and a center distance of 60 it is
			// 35, while any overlap, such as distance 20, is floored to 0.001 so the ratio stays
			// finite.
			final double dist = Math.max(len - (node.getRadius() + otherRadius),
					0.001);

			// Dividing by len turns dx, dy, dz into a unit direction, so the added vector has
			// magnitude weight times ForceMath.power(scale / dist, exponent) and points away from
			// the other position.
			final double force = weight
					* ForceMath.power(scale / dist, exponent)
					/ len;

			result.add(dx * force, dy * force, dz * force);
		}

		void applyToNeighbors(final NodeContext node, final MutablePoint result,
							  final NodeGrid grid, final NodeBox edge,
							  final Vector2 nodePos) {
			final List l = grid.findOverlapping(edge);

			for (int i = 0, in = l.size(); i < in; i++) {
				applyToNodes(node, result, ((WeightedNodeBox) l.get(i))
								.getNodes(), nodePos);
				if (ForceLayout.debugFlag) {
					break;
				}
			}
		}

		void applyToEdgesConditionally(final NodeContext node,
									   final MutablePoint result, final NodeGrid grid,
									   final NodeBox edge, final Vector2 nodePos) {
			final List l = grid.findOverlapping(edge);

			for (int i = 0, in = l.size(); i < in; i++) {
				final WeightedNodeBox item = ((WeightedNodeBox) l.get(i));

				// A weight deviation above the weight sum makes the cell's nodes count one by one;
				// otherwise the cell acts as a single aggregate.
				if (item.getWeightDeviation() > item.weightSum()) {
					applyToNodes(node, result, item.getNodes(), nodePos);

					if (ForceLayout.debugFlag) {
						applyToEdgeItem(node, result, item, nodePos);
					}

				} else {
					applyToEdgeItem(node, result, item, nodePos);
				}
				if (ForceLayout.debugFlag) {
					break;
				}
			}
		}

		/**
		 * Treats a non-empty cell as one pseudo-node at its mean x and y, with the cell's average
		 * weight as the z coordinate, a fixed radius of 15 and a weight equal to its node count. A
		 * cell of four nodes therefore pushes four times as hard as one node at the same spot.
		 */
		private void applyToEdgeItem(final NodeContext node,
									 final MutablePoint result, final WeightedNodeBox item,
									 final Vector2 nodePos) {
			if (item.getNodeCount() == 0) {
				return;
			}

			addDisplacement(nodePos.getX() - item.getMeanX(), nodePos.getY()
					- item.getMeanY(), nodePos.getZ()
					- item.getAverageWeight(), 15.0, item.getNodeCount(),
					node, result);
		}

		/**
		 * Aggregated force from every grid cell except the node's own, which is skipped by
		 * identity because applyToEdge already covers it exactly; every cell must be a
		 * WeightedNodeBox for the cast.
		 */
		void applyToAllEdges(final NodeContext node, final MutablePoint result,
							 final NodeGrid grid, final NodeBox edge,
							 final Vector2 nodePos) {
			final NodeBox[][] s = grid.getCells();

			for (int i = 0; i < s.length; i++) {
				for (int j = 0; j < s[i].length; j++) {
					final WeightedNodeBox other = (WeightedNodeBox) s[i][j];

					if (ForceLayout.debugFlag) {
						return;
					}

					if (other != edge) {
						applyToEdgeItem(node, result, other, nodePos);
					}
				}
			}
		}

		NodeContext toState(final Node node) {
			return graph.wrapNode(node);
		}
	}

	/**
	 * Computes the own cell node by node and every other cell as an aggregate.
	 */
	private class PairwiseForceStrategy extends ForceStrategy {
		protected void computeForces(final NodeContext node,
									 final LayoutContext context, final MutablePoint result) {
			final Vector2 nodePos = node.getPosition();
			final NodeGrid grid = NodeGridFeature.gridOf(context.getLayoutData());
			final NodeBox edge = grid.getCell(nodePos.getX(), nodePos.getY());
			applyToEdge(node, result, edge, nodePos);
			applyToAllEdges(node, result, grid, edge, nodePos);
		}
	}

	/**
	 * Computes the own cell and adjacent cells exactly, then overlapping cells either exactly or
	 * as aggregates depending on their weight spread.
	 */
	private class EdgeForceStrategy extends ForceStrategy {
		protected void computeForces(final NodeContext node,
									 final LayoutContext context, final MutablePoint result) {
			final Vector2 nodePos = node.getPosition();
			final NodeGrid grid = NodeGridFeature.gridOf(context.getLayoutData());
			final NodeBox edge = grid.getCell(nodePos.getX(), nodePos.getY());
			applyToEdge(node, result, edge, nodePos);
			applyToEdges(node, result, grid, edge, nodePos);
			applyToEdgesConditionally(node, result, grid, edge, nodePos);
		}
	}

	/**
	 * Ignores the grid and scale and leaves the result entirely to defaultStrategy.
	 */
	private class DirectForceStrategy extends ForceStrategy {
		protected void computeForces(final NodeContext node,
									 final LayoutContext context, final MutablePoint result) {
			defaultStrategy.computeForce(node, context, result);
		}
	}

}
