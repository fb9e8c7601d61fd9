/*
 * Configures a force-directed layout whose main models are a spring per outgoing edge and a
 * repulsion between node pairs, plus extra band forces tied to a partition grid and, when enabled,
 * cluster forces for grouped graphs. ForceGraph turns each column and row boundary of the grid
 * into an extra layout node called a band, bounded by the unit-weight nodes whose cell ranges
 * touch it. BandLayout.beforeLayout creates those nodes, process wraps them into bands and records
 * every unpinned node's band range, and afterLayout writes the band positions back into the grid
 * and clears the shared fields, so each step needs the one before it. SpacingForce, NeighbourForce
 * and AlignForce push nodes and bands relative to band positions, and OverlapRemover re-places
 * out-of-order bands through a network flow before recentring nodes in their cells. ClusterForces
 * sizes groups at setup, relaxes group radii each step, pulls groups toward their children and
 * releases its containment map at the end.
 */
package app.layout.force;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import app.cursor.AbstractDataReader;
import app.cursor.ArraySorter2;
import app.cursor.GraphEditor;
import y.util.Maps;
import app.grid.CellSet;
import app.grid.Column;
import app.grid.PartitionGrid;
import app.grid.Row;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import graph.algorithms.Connectivity;
import graph.algorithms.GraphAlgorithms2;
import graph.algorithms.GraphUtils;
import graph.algorithms.NetworkFlow;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;
import y.graph.NodeMap;
import layout.grouping.ContainmentMap;

/** ForceLayoutSettings (SpringForce + RepulsiveForce) with partition grid and cluster forces
*/
public class ForceLayoutSettings extends ForceSettings {
	/**
	 * Fixed at construction; addSliders reads it to decide whether the cluster stages and models
	 * are registered at all.
	 */
	private final boolean useClusters;		// 클러스터 포스를 추가할지 여부
	/**
	 * A single ForceGraph per settings object, so every band stage and band force registered in
	 * addSliders shares the same band arrays and node map.
	 */
	private final ForceGraph graph;			// grid layout과 연계
	/**
	 * Built even when useClusters is false, but its stages and models only reach the layouter when
	 * it is true.
	 */
	private final ClusterForces clusterForces;	// 클러스터(그룹) 포스

    public ForceLayoutSettings(boolean useClusters) {
        this.useClusters = useClusters;
        this.clusterForces = new ClusterForces();
        this.graph = new ForceGraph();
    }

	/**
	 * The superclass registers its sliders first; the band machinery and three band forces follow,
	 * each force wrapped in a LayoutPolicy with a double range of 0 to 200.
	 */
	@Override
	public void addSliders(OrganicLayouter2 layouter) {
        super.addSliders(layouter);
		// getBandSerializer and getLayoutStage return the same BandLayout object, so it is
		// registered twice: as a listener for beforeLayout/afterLayout and as an initial processor
		// for process.
		layouter.addListener(graph.getBandSerializer());
		layouter.addInitialProcessor(graph.getLayoutStage());
        // Runs as a post-processor, so bands are re-placed and nodes recentred after the force
        // iterations have moved them.
        layouter.addPostProcessor(graph.getOverlapRemover());

		// These three models are registered whether or not the graph carries a partition grid.
		layouter.addForceModel(new LayoutPolicy(graph.getSpacingForce(), LayoutPolicy.TYPE_DOUBLE, 0, 200));
		layouter.addForceModel(new LayoutPolicy(graph.getNeighbourForce(), LayoutPolicy.TYPE_DOUBLE, 0, 200));
		layouter.addForceModel(new LayoutPolicy(graph.getAlignForce(), LayoutPolicy.TYPE_DOUBLE, 0, 200));
		
		// 클러스터 토글이 ON일 때만 엔진 클러스터링 비활성화 + 클러스터 전용 포스/패스 추가
        if (useClusters) {
            layouter.setStageEnabled(false);
			// Setup builds the containment map and group sizes, relax updates group radii during
			// the iterations, and the reset stage releases the map at the end, so every run starts
			// again from setup.
			layouter.addInitialProcessor(clusterForces.getSetupStage());
			layouter.addStepProcessor(clusterForces.getRelaxStage());
			layouter.addFinalProcessor(clusterForces.createResetStage());
            // 슬라이더(모델) 노출
			layouter.addForceModel(new LayoutPolicy(clusterForces.getStraightForce(), LayoutPolicy.TYPE_DOUBLE, 0, 200));
			layouter.addForceModel(new LayoutPolicy(clusterForces.getClusterForce(), LayoutPolicy.TYPE_DOUBLE, 0, 200));
			
        }
    }

	@Override
	ForceModel createModeStrategy() {
		return new SpringForce();		// per edge
	}

	@Override
	ForceModel createForceStrategy() {
		return new RepulsiveForce();		// per node-node 
	}

	/**
	 * Casts forceSlider's model to RepulsiveForce; a slider holding any other model type makes
	 * this throw ClassCastException.
	 */
	public void setForceStrategy(int mode) {
		((RepulsiveForce) forceSlider.getModel()).setMode(mode);
	}

	/**
	 * Casts modeSlider's model to SpringForce, with the same ClassCastException rule as
	 * setForceStrategy.
	 */
	public void setModeStrategy(int mode) {
		((SpringForce) modeSlider.getModel()).setMode(mode);
	}

	public int getForceStrategy() {
		return ((RepulsiveForce) forceSlider.getModel()).getMode();
	}

	public int getModeStrategy() {
		return ((SpringForce) modeSlider.getModel()).getMode();
	}

	/**
	 * Exact comparison of getDistance() with 1.0; nodes that pass are the only ones that bound
	 * band positions, form the flexible set in OverlapRemover and are left alone by centerNodes.
	 */
	private static boolean hasUnitWeight(NodeContext node) {
		return node.getDistance() == 1.0D;
	}

	/**
	 * A node counts as pinned when it is visible or moving; RepulsiveForce skips such nodes on
	 * either side, and BandLayout.process gives them no cell-range assignment.
	 */
	private static boolean isPinned(NodeContext node) {
		return node.isVisible() || node.isMoving();
	}

	// true if group is reached by walking the parent chain of node
	private static boolean areOnSameChain(NodeContext group, NodeContext node) {
		boolean debug = ForceLayout.debugFlag;
		// Only a fixed group can be reached. The walk starts at node's parent, so node itself
		// never matches.
		if (!group.isFixed()) {
			return false;
		} else {
			NodeContext current;
			// The loop body is empty; the walk stops at the chain's end or at group. For node with
			// parent P and P's parent G, asking for G visits P then G and returns true, while
			// asking for an unrelated fixed group runs to null and returns false.
			for(current = node.getParent(); !debug && current != null && current != group; current = current.getParent()) {
				;
			}
			return current != null;
		}
	}
	
	// Spring Force, maxOverlap  
	final class SpringForce implements ForceModel {
		/**
		 * SpringForce is an inner class so overlapLength can reach the outer settings' ForceGraph.
		 * Default mode 2 makes the pull grow with distance squared over length squared.
		 */
		private int mode = 2;
		/**
		 * minFactor is the exponent for springs between nodes with different parents; maxFactor is
		 * the one for nodes whose band ranges lie apart. Both default to 1, a linear spring.
		 */
		private int minFactor = 1;
		private int maxFactor = 1;
		/**
		 * Multiplies the rest length of springs between nodes with different parents; 1.0 leaves
		 * it unchanged.
		 */
		private double weight = 1.0D;

		public int getMode() {
			return this.mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		public int getMinFactor() {
			return this.minFactor;
		}

		public void setMinFactor(int minFactor) {
			this.minFactor = minFactor;
		}

		public int getMaxFactor() {
			return this.maxFactor;
		}

		public void setMaxFactor(int maxFactor) {
			this.maxFactor = maxFactor;
		}

		public double getWeight() {
			return this.weight;
		}

		public void setWeight(double weight) {
			this.weight = weight;
		}

		/**
		 * Measures, in band indices, how far apart the band ranges of two nodes lie, combining the
		 * column and row separations as a Euclidean length. It returns 0 while no grid is active
		 * or when either node has no recorded assignment.
		 */
		private double overlapLength(NodeContext first, NodeContext second) {
			boolean debug = ForceLayout.debugFlag;
			// columns is null before BandLayout.process has run, after afterLayout has cleared it,
			// and throughout runs on graphs without a partition grid.
			if (ForceLayoutSettings.this.graph.columns == null) {
				return 0.0D;
			}
			ForceGraph.BandAssignment firstBands = ForceLayoutSettings.this.graph.getAssignment(first);
			ForceGraph.BandAssignment secondBands = ForceLayoutSettings.this.graph.getAssignment(second);
			if (firstBands != null && secondBands != null) {
				int firstLeft = firstBands.getLeftColumn().getIndex();
				int firstRight = firstBands.getRightColumn().getIndex();
				int secondLeft = secondBands.getLeftColumn().getIndex();
				int secondRight = secondBands.getRightColumn().getIndex();
				int columnOverlap;
				// Touching boundaries count as separation 1: a first node whose columns end at
				// band 2 and a second whose columns start at band 3 give 3 - 2 + 1 = 2, and ranges
				// that share an inner index give 0.
				if (firstLeft >= secondRight && !debug) {
					columnOverlap = firstLeft - secondRight + 1;
				} else if (secondLeft >= firstRight && !debug) {
					columnOverlap = secondLeft - firstRight + 1;
				} else {
					columnOverlap = 0;
				}

				int firstTop = firstBands.getTopRow().getIndex();
				int firstBottom = firstBands.getBottomRow().getIndex();
				int secondTop = secondBands.getTopRow().getIndex();
				int secondBottom = secondBands.getBottomRow().getIndex();
				int rowOverlap;
				if (firstTop >= secondBottom && !debug) {
					rowOverlap = firstTop - secondBottom + 1;
				} else if (secondTop >= firstBottom && !debug) {
					rowOverlap = secondTop - firstBottom + 1;
				} else {
					rowOverlap = 0;
				}

				// Only one axis separated returns that count; both separated combine, so columns 2
				// and rows 1 give sqrt(5), about 2.24.
				if (rowOverlap == 0) {
					return (double)columnOverlap;
				} else if (columnOverlap == 0) {
					return (double)rowOverlap;
				} else {
					return Math.sqrt((double)(columnOverlap * columnOverlap + rowOverlap * rowOverlap));
				}
			}
			return 0.0D;
		}

		/**
		 * Each unit of band separation adds this much to the spring's rest length.
		 */
		private static final int MAX_OVERLAP = 100;
		
		/**
		 * Only outgoing edges are walked, so an edge pulls on its source's computation here. Each
		 * qualifying edge yields a rest length and an exponent, and force is set along the vector
		 * from node to the opposite node, making a positive factor attractive.
		 */
		public Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint force) {
			boolean debug = ForceLayout.debugFlag;
			Node graphNode = node.getNode();
			Vector2 position = node.getPosition();
			force.clear();
			EdgeCursor edges = graphNode.outEdges();
			while (edges.ok()) {
				Edge edge = edges.edge();
				Node opposite = edge.opposite(graphNode);
				// Self-loops are skipped.
				if (opposite != graphNode) {
					ForceContext forceContext = context.getLayoutData();
					NodeContext other = forceContext.wrapNode(opposite);
					// No spring acts when one node is reached from the other along the getParent
					// chain.
					if (!ForceLayoutSettings.areOnSameChain(node, other) && !ForceLayoutSettings.areOnSameChain(other, node)) {
						// The base rest length is the edge's own length from the force context.
						double length = forceContext.wrapEdge(edge).getLength();
						int edgeMode = this.mode;
						boolean overlapping = false;
						double overlap = this.overlapLength(node, other);
						// Separated bands lengthen the spring and switch to maxFactor; edge length
						// 40 with separation 2 becomes 40 + 100 * 2 = 240. The overlapping flag
						// then keeps the parent rule below from overriding this choice.
						if (overlap > 0.0D) {
							length += MAX_OVERLAP*overlap;		// penalty 
							edgeMode = this.maxFactor;
							overlapping = !debug;
						}

						// Otherwise, nodes with different getParent() have their length scaled
						// by weight and use minFactor. An edgeMode of 0 turns the spring off.
						if (!overlapping) {
							if (node.getParent() != other.getParent()) {
								length *= this.weight;
								edgeMode = this.minFactor;
							}
						}

						if (edgeMode != 0) {
							Vector2 otherPosition = other.getPosition();
							double dx = otherPosition.getX() - position.getX();
							double dy = otherPosition.getY() - position.getY();
							double dz = otherPosition.getZ() - position.getZ();
							double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
							// Nodes closer than 0.001 get no spring, since the direction is
							// undefined and the default case divides by distance.
							if (!(distance < 0.001D)) {
								// A zero rest length is raised to 0.001 so the divisions below
								// stay finite.
								if (length == 0.0D) {
									length = 0.001D;
								}

								double factor = 0.0D;
								// The magnitude is (distance / length)^k. Modes 1 and 2 write out
								// k = 1 and k = 2; any other edge mode is k itself. For
								// example, distance 60, length 30 and mode 2 give 4.
								switch (edgeMode) {
									case 1:
										factor = 1.0D / length;
										if (!debug) {
											break;
										}
									case 2:
										factor = distance / (length * length);
										if (!debug) {
											break;
										}
									default:
										factor = ForceMath.power(distance / length, edgeMode) / distance;
								}

								// The force magnitude is distance times factor; in mode 1 that is
								// distance / length, so a node 60 away on a spring of length 30
								// feels 2.
								force.setXYZ(dx * factor, dy * factor, dz * factor);
							}
						}
					}
				}

				edges.next();
				if (debug) {
					break;
				}
			}

			return force;
		}
	}

	// Repulsive Force 
	static final class RepulsiveForce implements ForceModel {
		/**
		 * Default exponent 3: the push has magnitude (maximumDistance / gap) cubed.
		 */
		private int mode = 3;

		public int getMode() {
			return this.mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		/**
		 * Pinned nodes get force back untouched. Otherwise every other node in the graph is
		 * visited, skipping selected, pinned and same-chain partners, and a push directed away
		 * from the partner is set, since dx runs from partner to node.
		 */
		public Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint force) {
			boolean debug = ForceLayout.debugFlag;
			if (ForceLayoutSettings.isPinned(node)) {
				return force;
			} else {
				Node graphNode = node.getNode();
				Vector2 position = node.getPosition();
				ForceContext forceContext = context.getLayoutData();
				double radius = node.getRadius();

				Node otherNode;
				for(NodeCursor nodes = forceContext.getGraph().nodes(); nodes.ok(); nodes.next()) {
					otherNode = nodes.node();
					if (otherNode != graphNode) {
						NodeContext other = forceContext.wrapNode(otherNode);								// 상대 node 
						if (!other.isSelected() && !ForceLayoutSettings.isPinned(other)
								&& (!ForceLayoutSettings.areOnSameChain(node, other) && !ForceLayoutSettings.areOnSameChain(other, node))) {
							Vector2 otherPosition = other.getPosition();
							double dx = position.getX() - otherPosition.getX();
							double dy = position.getY() - otherPosition.getY();
							double dz = position.getZ() - otherPosition.getZ();
							double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
							// Coincident nodes are skipped because no direction can be taken from
							// them.
							if (distance != 0.0D) {
								// gap is the free space between the two circles, floored at 0.001
								// so overlapping circles give the strongest finite push; distance
								// 50 with radii 10 and 15 gives gap 25.
								double gap = Math.max(distance - (radius + other.getRadius()), 0.001D);
								double maximumDistance = context.getMaximumDistance();
								double factor = 0.0D;

								// The magnitude works out to (maximumDistance / gap)^mode;
								// maximumDistance 100, gap 25 and mode 2 give 16.
								switch(this.mode) {
								case 1:
									factor = maximumDistance / (gap * distance);
									if (!debug) {
										break;
									}
								case 2:
									factor = maximumDistance * maximumDistance / (gap * gap * distance);
									if (!debug) {
										break;
									}
								default:
									factor = ForceMath.power(maximumDistance / gap, this.mode) / distance;
								}

								force.setXYZ(dx * factor, dy * factor, dz * factor);
							}
						}
					}

					if (debug) {
						break;
					}
				}

				return force;
			}
		}
	}

	/**
	 * Holds the containment map and group list shared by its stages and models. clusters is null
	 * between runs and whenever ContainmentMap.isApplicable rejects the graph; the relax stage,
	 * ClusterSpring and the reset stage each check for that.
	 */
	static final class ClusterForces {
		private ContainmentMap clusters;		// ClusterForces에서만 사용될 layout grouping 
		/**
		 * Descendants of the root group, filled together with clusters; both stages walk it from
		 * lastCell() backward through prev().
		 */
		private NodeList clusterPath;
		private LabelPass relaxStage = new ClusterRelax();
		private LabelPass setupStage = new ClusterSetup();
		private ForceModel clusterForce = new ClusterSpring();
		private ClusterForces.StraightForce straightForce = new ClusterForces.StraightForce();

		public ClusterForces() {
		}

		public LabelPass getRelaxStage() {
			return this.relaxStage;
		}

		public LabelPass getSetupStage() {
			return this.setupStage;
		}

		public ForceModel getClusterForce() {
			return this.clusterForce;
		}

		public ForceLayoutSettings.ClusterForces.StraightForce getStraightForce() {
			return this.straightForce;
		}

		/**
		 * Each call builds a new pass; it releases the map and nulls it, which makes ClusterSpring
		 * and ClusterRelax inert until ClusterSetup runs again. clusterPath is left as is but is
		 * read only while clusters is set.
		 */
		public LabelPass createResetStage() {
			return new LabelPass() {
				public void process(LayoutContext context, ForceLayout layout) {
					if (ClusterForces.this.clusters != null) {
						ClusterForces.this.clusters.release();
						ClusterForces.this.clusters = null;
					}
				}
			};
		}

		/**
		 * Runs once at the start of a layout: it marks every group node fixed, makes each member's
		 * group its parent unless that group is the root, and seeds every unselected group's
		 * energy and radius from its children.
		 */
		final class ClusterSetup implements LabelPass {
			public void process(LayoutContext context, ForceLayout layout) {
				boolean debug = ForceLayout.debugFlag;
				// Both fields are cleared before the applicability check, so a graph without
				// groups leaves the cluster models idle instead of reusing a previous map.
				ClusterForces.this.clusters = null;
				ClusterForces.this.clusterPath = null;
				LayoutGraph layoutGraph = layout.getGraph();
				if (!ContainmentMap.isApplicable(layoutGraph)) {
					return;
				}
				ClusterForces.this.clusters = new ContainmentMap(layoutGraph);
				NodeCursor nodes = layoutGraph.nodes();
				while (nodes.ok()) {
					Node node = nodes.node();
					ForceLayout.NodeState state = layout.getNodeState(node);
					if (debug) {
						break;
					}

					if (ClusterForces.this.clusters.isGroup(node)) {
						// Only fixed nodes can be matched by areOnSameChain, so fixing groups
						// stops springs and repulsion between a group and its own members.
						state.setFixed(true);
					}

					// Members of the root group get no parent, so StraightForce leaves them alone.
					if (ClusterForces.this.clusters.getGroupOf(node) != ClusterForces.this.clusters.getRootGroup()) {
						state.setParent(layout.wrapNode(ClusterForces.this.clusters.getGroupOf(node)));
					}

					nodes.next();
				}

				ClusterForces.this.clusterPath = ClusterForces.this.clusters.getDescendants(ClusterForces.this.clusters.getRootGroup());
				// The midpoint of the minimum and maximum distances; 20 and 100 give 60.
				double spacing = context.getMinimumDistance() * 0.5D + context.getMaximumDistance() * 0.5D;

				ListCell cell = ClusterForces.this.clusterPath.lastCell();
				while (cell != null) {
					Node group = (Node)cell.value();
					if (ClusterForces.this.clusters.isGroup(group) && !layout.wrapNode(group).isSelected()) {
						double area = 0.0D;
						NodeList children = ClusterForces.this.clusters.getChildren(group);
						double minX = Double.MAX_VALUE;
						double minY = Double.MAX_VALUE;
						double minZ = Double.MAX_VALUE;
						double maxX = -Double.MAX_VALUE;
						double maxY = -Double.MAX_VALUE;
						double maxZ = -Double.MAX_VALUE;

						for(ListCell childCell = children.firstCell(); childCell != null; childCell = childCell.next()) {
							NodeContext child = layout.wrapNode((Node)childCell.value());
							double childRadius = child.getRadius();
							// Each child adds three times its squared radius to the area estimate.
							area += childRadius * childRadius * 3.0D;
							double x = child.getCenterX();
							double y = child.getCenterY();
							double z = child.getCenterZ();
							double radius = child.getRadius();
							minX = Math.min(minX, x - radius);
							maxX = Math.max(maxX, x + radius);
							minY = Math.min(minY, y - radius);
							maxY = Math.max(maxY, y + radius);
							minZ = Math.min(minZ, z - radius);
							maxZ = Math.max(maxZ, z + radius);
							if (debug) {
								break;
							}
						}

						// Two children of radius 10 with spacing 60 give area 600, size sqrt(600 /
						// 3) + 54, about 68.1, and energy sqrt(68.1² · 2) · 0.5 + 60, about 108.2,
						// stored as 97.4. A group with no children gets size 54 and energy 60.
						double size = Math.sqrt(area / (double)(children.size() + 1)) + spacing * 0.9D;
						double energy = Math.sqrt(size * size * (double)children.size()) * 0.5D + spacing;
						ForceLayout.NodeState state = layout.getNodeState(group);
						state.setEnergy(energy * 0.9D);
						// Half the largest side of the children's bounding box, never below 50; a
						// childless group keeps infinite bounds that collapse to the floor of 50.
						state.setRadius(Math.max(50.0D, Math.max(Math.max((maxX - minX) / 2.0D, (maxY - minY) / 2.0D), (maxZ - minZ) / 2.0D)));
					}
					cell = cell.prev();
					if (debug) {
						break;
					}
				}
			}
		}

		/**
		 * Runs each step: for every unselected group it recomputes half the largest side of the
		 * children's bounding box, floored at 50, and moves the radius 60% of the way toward it.
		 */
		final class ClusterRelax implements LabelPass {
			public void process(LayoutContext context, ForceLayout layout) {
				boolean debug = ForceLayout.debugFlag;
				ContainmentMap containment = ClusterForces.this.clusters;
				if (containment != null) {
					ListCell cell = ClusterForces.this.clusterPath.lastCell();

					do {
						if (cell == null) {
							return;
						}

						Node group = (Node)cell.value();
						if (containment.isGroup(group) && !layout.wrapNode(group).isSelected()) {
							NodeList children = containment.getChildren(group);
							double minX = Double.MAX_VALUE;
							double minY = Double.MAX_VALUE;
							double minZ = Double.MAX_VALUE;
							double maxX = -Double.MAX_VALUE;
							double maxY = -Double.MAX_VALUE;
							double maxZ = -Double.MAX_VALUE;

							for(ListCell childCell = children.firstCell(); childCell != null; childCell = childCell.next()) {
								NodeContext child = layout.wrapNode((Node)childCell.value());
								double x = child.getCenterX();
								double y = child.getCenterY();
								double z = child.getCenterZ();
								double radius = child.getRadius();
								minX = Math.min(minX, x - radius);
								maxX = Math.max(maxX, x + radius);
								minY = Math.min(minY, y - radius);
								maxY = Math.max(maxY, y + radius);
								minZ = Math.min(minZ, z - radius);
								maxZ = Math.max(maxZ, z + radius);
								if (debug) {
									break;
								}
							}

							ForceLayout.NodeState state = layout.getNodeState(group);
							double extent = Math.max(50.0D, Math.max(Math.max((maxX - minX) / 2.0D, (maxY - minY) / 2.0D), (maxZ - minZ) / 2.0D));
							// Old radius 100 with a new extent of 50 becomes 100 · 0.4 + 50 · 0.6
							// = 70, so radii follow their children gradually instead of jumping.
							state.setRadius(state.getRadius() * 0.4D + extent * 0.6D);
						}
						cell = cell.prev();
					} while (!debug);
				}

			}
		}

		/**
		 * Acts only on group nodes: each child pulls the group toward itself with a spring whose
		 * rest length is the group's radius; mode 1 gives magnitude distance / radius, so radius
		 * 50 and a child 100 away give 2.
		 */
		final class ClusterSpring implements ForceModel {
			private int mode = 1;

			public int getMode() {
				return this.mode;
			}

			public void setMode(int mode) {
				this.mode = mode;
			}

			public Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint force) {
				boolean debug = ForceLayout.debugFlag;
				Node graphNode = node.getNode();
				if (ClusterForces.this.clusters != null && ClusterForces.this.clusters.isGroup(graphNode)) {
					Vector2 position = node.getPosition();
					ForceContext forceContext = context.getLayoutData();
					double radius = node.getRadius();
					ListCell cell = ClusterForces.this.clusters.getChildren(graphNode).firstCell();

					do {
						if (cell == null) {
							return force;
						}

						Vector2 childPosition = forceContext.wrapNode((Node)cell.value()).getPosition();
						double dx = childPosition.getX() - position.getX();
						double dy = childPosition.getY() - position.getY();
						double dz = childPosition.getZ() - position.getZ();
						double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
						if (!(distance < 0.001D)) {
							// A zero radius is raised to 0.001 so the divisions stay finite.
							if (radius == 0.0D) {
								radius = 0.001D;
							}

							double factor = 0.0D;

							switch(this.mode) {
							case 1:
								factor = 1.0D / radius;
								if (!debug) {
									break;
								}
							case 2:
								factor = distance / (radius * radius);
								if (!debug) {
									break;
								}
							default:
								factor = ForceMath.power(distance / radius, this.mode) / distance;
							}

							force.setXYZ(dx * factor, dy * factor, dz * factor);
						}

						cell = cell.next();
					} while (!debug);
				}
				return force;
			}
		}

		static final class StraightForce implements ForceModel {
			private int mode = 1;

			public int getMode() {
				return this.mode;
			}

			public void setMode(int mode) {
				this.mode = mode;
			}

			/**
			 * Pulls a node toward its parent, since dx runs from node to parent; group parents are
			 * assigned by ClusterSetup.
			 */
			public Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint force) {
				boolean debug = ForceLayout.debugFlag;
				NodeContext parent = node.getParent();
				// There is no force without a parent or when the parent is selected.
				if (parent == null) {
					return force;
				} else if (parent.isSelected()) {
					return force;
				} else {
					Vector2 position = node.getPosition();
					Vector2 parentPosition = parent.getPosition();
					double dx = parentPosition.getX() - position.getX();
					double dy = parentPosition.getY() - position.getY();
					double dz = parentPosition.getZ() - position.getZ();
					double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
					// The node is pulled only once it is farther than half the parent's edge
					// length. Edge length 40 and distance 30 give stretch 10; in mode 1 the factor
					// is 10 / (20 * 30).
					double stretch = distance - parent.getEdgeLength() * 0.5D;
					if (stretch < 0.001D) {
						return force;
					} else {
						double halfLength = parent.getEdgeLength() * 0.5D;
						// A zero edge length is raised to 0.001 so the divisions stay finite.
						if (halfLength == 0.0D) {
							halfLength = 0.001D;
						}
	
						double factor = 0.0D;
						switch(this.mode) {
						case 1:
							factor = stretch / (halfLength * distance);
							if (!debug) {
								break;
							}
						case 2:
							factor = stretch * stretch / (halfLength * halfLength * distance);
							if (!debug) {
								break;
							}
						default:
							factor = ForceMath.power(stretch / halfLength, this.mode) / distance;
						}
	
						// A parent whose radius exceeds its edge length strengthens the pull by
						// the square root of the ratio; radius 160 and edge 40 double it.
						if (parent.getRadius() > parent.getEdgeLength()) {
							factor *= Math.sqrt(parent.getRadius() / parent.getEdgeLength());
						}
	
						force.set(dx * factor, dy * factor, dz * factor);
						return force;
					}
				}
			}
		}
	}

	/**
	 * Band state for one layout run. columns and rows hold one band per boundary, so n columns
	 * give n + 1 ColumnBands and band i sits between span i - 1 and span i; nodeInfo maps node
	 * contexts to their band ranges. Apart from the stage and force objects, the fields are filled
	 * by BandLayout and cleared again in afterLayout.
	 */
	static final class ForceGraph {
		private PartitionGrid layoutData;
		/**
		 * Largest radius among nodes whose CellSet is not sorted; reset to 0 at each process call
		 * and added on both sides in getColumnSpace and getRowSpace.
		 */
		private double padding;
		private ForceGraph.ColumnBand[] columns;
		private ForceGraph.RowBand[] rows;
		private Column[] columnSpans;
		private Row[] rowSpans;
		/**
		 * Keyed by node context, holding both band nodes and unpinned graph nodes; rebuilt at each
		 * process call.
		 */
		private HashMap nodeInfo;
		
		private final ForceLayoutSettings.ForceGraph.OverlapRemover overlapRemover = new ForceLayoutSettings.ForceGraph.OverlapRemover();
		private final ForceLayoutSettings.ForceGraph.BandLayout bandLayout;
		private final ForceLayoutSettings.ForceGraph.SpacingForce spacingForce;
		private final ForceLayoutSettings.ForceGraph.NeighbourForce neighbourForce = new ForceLayoutSettings.ForceGraph.NeighbourForce();
		private final ForceLayoutSettings.ForceGraph.AlignForce alignForce;

		public ForceGraph() {
			this.spacingForce = new ForceLayoutSettings.ForceGraph.SpacingForce();
			this.bandLayout = new ForceLayoutSettings.ForceGraph.BandLayout();
			this.alignForce = new ForceLayoutSettings.ForceGraph.AlignForce();
		}

		public LabelPass getOverlapRemover() {
			return this.overlapRemover;
		}

		public LabelPass getLayoutStage() {
			return this.bandLayout;
		}

		public LayoutPhase getBandSerializer() {
			return this.bandLayout;
		}

		public ForceModel getSpacingForce() {
			return this.spacingForce;
		}

		public ForceLayoutSettings.ForceGraph.AlignForce getAlignForce() {
			return this.alignForce;
		}

		public ForceLayoutSettings.ForceGraph.NeighbourForce getNeighbourForce() {
			return this.neighbourForce;
		}

		/**
		 * Out-of-range indices give null, which the first and last bands receive for their missing
		 * outer span.
		 */
		private Column getColumnSpan(int index) {
			return index >= 0 && index < this.columnSpans.length ? this.columnSpans[index] : null;
		}

		private Row getRowSpan(int index) {
			return index >= 0 && index < this.rowSpans.length ? this.rowSpans[index] : null;
		}

		/**
		 * Picks the row or column space by axis so placeBands and layoutBands can share one code
		 * path.
		 */
		private double getSpan(int index, boolean rowsMode) {
			return rowsMode ? this.getRowSpace(index) : this.getColumnSpace(index);
		}

		/**
		 * Space one column needs: the larger of its minimum width and its insets plus padding on
		 * both sides. Min width 40, insets 5 and 5 with padding 20 give 50; an index outside the
		 * grid gives 0.
		 */
		private double getColumnSpace(int index) {
			Column column = this.getColumnSpan(index);
			return column == null ? 0.0D : Math.max(column.getMinWidth(), column.getLeftInset() + column.getRightInset() + 2.0D * this.padding);
		}

		private double getRowSpace(int index) {
			Row row = this.getRowSpan(index);
			return row == null ? 0.0D : Math.max(row.getMinHeight(), row.getTopInset() + row.getBottomInset() + 2.0D * this.padding);
		}

		/**
		 * Returns null for a node that process never recorded.
		 */
		ForceLayoutSettings.ForceGraph.BandAssignment getAssignment(NodeContext node) {
			return (ForceLayoutSettings.ForceGraph.BandAssignment)this.nodeInfo.get(node);
		}

		/**
		 * True only when every column band lies within its own bounds and each one sits at least
		 * gap past the previous, gap being the larger of the adjacent insets and the previous
		 * column's minimum width. Positions 0 and 30 with insets 5 and 5 and min width 40 fail,
		 * and only a failure makes OverlapRemover re-place the columns.
		 */
		private boolean checkColumns() {
			boolean debug = ForceLayout.debugFlag;
			ForceLayoutSettings.ForceGraph.ColumnBand previous = this.columns[0];
			if (!previous.isWithinBounds()) {
				return false;
			} else {
				for(int i = 1; i < this.columns.length; ++i) {
					ForceLayoutSettings.ForceGraph.ColumnBand current = this.columns[i];
					double gap = Math.max(current.getLeadingSpacing() + previous.getTrailingSpacing(), this.columnSpans[i - 1].getMinWidth());
					boolean withinBounds = current.isWithinBounds();
					if (debug) {
						return withinBounds;
					}

					if (!withinBounds) {
						return false;
					}

					if (current.getPosition() < previous.getPosition() + gap) {
						return false;
					}

					previous = current;
					if (debug) {
						break;
					}
				}

				return true;
			}
		}

		/**
		 * Same rule as checkColumns, applied to the row bands with row insets and minimum heights.
		 */
		private boolean checkRows() {
			boolean debug = ForceLayout.debugFlag;
			ForceLayoutSettings.ForceGraph.RowBand previous = this.rows[0];
			if (!previous.isWithinBounds()) {
				return false;
			} else {
				for(int i = 1; i < this.rows.length; ++i) {
					ForceLayoutSettings.ForceGraph.RowBand current = this.rows[i];
					double gap = Math.max(current.getLeadingSpacing() + previous.getTrailingSpacing(), this.rowSpans[i - 1].getMinHeight());
					boolean withinBounds = current.isWithinBounds();
					if (debug) {
						return withinBounds;
					}

					if (!withinBounds) {
						return false;
					}

					if (current.getPosition() < previous.getPosition() + gap) {
						return false;
					}

					previous = current;
					if (debug) {
						break;
					}
				}

				return true;
			}
		}

		/**
		 * Serves both as LayoutPhase and as LabelPass. beforeLayout adds one node per grid
		 * boundary, process wraps those nodes into bands and records band ranges, and afterLayout
		 * writes the band positions back into the grid, removes the extra nodes, fits the outer
		 * spans to the drawing, calls GridPlacer and clears the shared state.
		 */
		final class BandLayout implements LabelPass, LayoutPhase {
			private Node[] rowNodes;
			private Node[] columnNodes;
			/**
			 * Set when any node has unit weight and passed to GridPlacer.layout.
			 */
			private boolean hasFixedEdge;
			/**
			 * Per-node unit-weight flag, written in process and dropped in afterLayout.
			 */
			private NodeMap bandValues;

			public void afterLayout(LayoutGraph layoutGraph) {
				boolean debug = ForceLayout.debugFlag;
				if (ForceGraph.this.layoutData == null) {
					return;
				}
				for(int i = 0; i < ForceGraph.this.columnSpans.length; ++i) {
					Column column = ForceGraph.this.columnSpans[i];
					// In this method setSize stores the column's clamped start and setXPosition
					// its width; the column end is later read back as getXPosition() plus
					// getSize(). columns has one more entry than columnSpans, so index i + 1 is
					// always present.
					column.setSize(ForceGraph.this.columns[i].clampToBounds());
					double width = ForceGraph.this.columns[i + 1].clampToBounds() - ForceGraph.this.columns[i].clampToBounds();
					column.setXPosition(width);
					double minWidth = column.getMinWidth();
					int comparison = width < minWidth ? -1 : (width == minWidth ? 0 : 1);
					if (debug) {
						break;
					}

					// A column narrower than its minimum moves the next boundary to start plus
					// minimum width, but only when that stays below the boundary's upper bound:
					// start 100, width 20 and minimum 40 move it to 140 if its minPosition exceeds
					// 140. Since the loop runs left to right, the next column then starts from the
					// moved boundary.
					if (comparison < 0) {
						double position = ForceGraph.this.columns[i].clampToBounds() + column.getMinWidth();
						if (position < ForceGraph.this.columns[i + 1].minPosition) {
							ForceGraph.this.columns[i + 1].setPosition(position);
							column.setXPosition(column.getMinWidth());
						}
					}
				}

				for(int i = 0; i < ForceGraph.this.rowSpans.length; ++i) {
					Row row = ForceGraph.this.rowSpans[i];
					// As with columns, setStartPosition gets the row's start and setEndPosition
					// its height, not its end.
					row.setStartPosition(ForceGraph.this.rows[i].clampToBounds());
					double height = ForceGraph.this.rows[i + 1].clampToBounds() - ForceGraph.this.rows[i].clampToBounds();
					row.setEndPosition(height);
					double minHeight = row.getMinHeight();
					int comparison = height < minHeight ? -1 : (height == minHeight ? 0 : 1);
					if (debug) {
						break;
					}

					if (comparison < 0) {
						double position = ForceGraph.this.rows[i].clampToBounds() + row.getMinHeight();
						if (position < ForceGraph.this.rows[i + 1].minPosition) {
							ForceGraph.this.rows[i + 1].setPosition(position);
							row.setEndPosition(row.getMinHeight());
						}
					}
				}

				// The helper nodes are removed before the graph bounds are measured, so they do
				// not stretch the outer spans.
				for(int i = 0; i < this.columnNodes.length; ++i) {
					layoutGraph.removeNode(this.columnNodes[i]);
					if (debug) {
						break;
					}
				}

				for(int i = 0; i < this.rowNodes.length; ++i) {
					layoutGraph.removeNode(this.rowNodes[i]);
					if (debug) {
						break;
					}
				}

				Rectangle2D bounds = EdgeRouteUtils.graphBounds(layoutGraph, layoutGraph.nodes(), layoutGraph.edges(), true);
				Column firstColumn = ForceGraph.this.columnSpans[0];
				double columnEnd = firstColumn.getXPosition() + firstColumn.getSize();
				// The first column starts at whichever is further left, the graph's left edge
				// minus its inset or its end minus its minimum width; end 200, left edge 50, inset
				// 10 and minimum 40 give start 40 and width 160.
				double columnStart = Math.min(bounds.getMinX() - firstColumn.getLeftInset(), columnEnd - firstColumn.getMinWidth());
				firstColumn.setSize(columnStart);
				firstColumn.setXPosition(columnEnd - columnStart);
				Column lastColumn = ForceGraph.this.columnSpans[ForceGraph.this.columnSpans.length - 1];
				// The last column is widened to reach the graph's right edge plus its inset, never
				// below its minimum width.
				lastColumn.setXPosition(Math.max(lastColumn.getMinWidth(), bounds.getMaxX() + lastColumn.getRightInset() - lastColumn.getSize()));
				Row firstRow = ForceGraph.this.rowSpans[0];
				double rowEnd = firstRow.getStartPosition() + firstRow.getEndPosition();
				double rowStart = Math.min(bounds.getMinY() - firstRow.getTopInset(), rowEnd - firstRow.getMinHeight());
				firstRow.setStartPosition(rowStart);
				firstRow.setEndPosition(rowEnd - rowStart);
				Row lastRow = ForceGraph.this.rowSpans[ForceGraph.this.rowSpans.length - 1];
				lastRow.setEndPosition(Math.max(lastRow.getMinHeight(), bounds.getMaxY() + lastRow.getBottomInset() - lastRow.getStartPosition()));
				GridPlacer.layout(layoutGraph, this.hasFixedEdge, null, null);
				// All run state is cleared, so overlapLength and AlignForce see no grid until the
				// next beforeLayout and process.
				this.columnNodes = null;
				this.rowNodes = null;
				ForceGraph.this.columnSpans = null;
				ForceGraph.this.rowSpans = null;
				ForceGraph.this.columns = null;
				ForceGraph.this.rows = null;
				ForceGraph.this.layoutData = null;
				this.bandValues = null;
			}

			public void beforeLayout(LayoutGraph layoutGraph) {
				boolean debug = ForceLayout.debugFlag;
				// Without a grid the method returns early and layoutData stays null, which makes
				// process and afterLayout do nothing as well.
				ForceGraph.this.layoutData = PartitionGrid.getPartitionGrid(layoutGraph);
				if (ForceGraph.this.layoutData == null) {
					return;
				}
				int columnCount = ForceGraph.this.layoutData.getColumns().size();
				ForceGraph.this.columnSpans = new Column[columnCount];
				NodeIterator columnIterator = ForceGraph.this.layoutData.getColumns().cursor();
				while (columnIterator.hasNext()) {
					Column column = (Column)columnIterator.current();
					// Spans are stored at their own index, so indices must run from 0 to count - 1
					// without gaps; an index at or beyond count throws
					// ArrayIndexOutOfBoundsException.
					ForceGraph.this.columnSpans[column.getIndex()] = column;
					columnIterator.advance();
					if (debug) {
						break;
					}
				}

				int rowCount = ForceGraph.this.layoutData.getRows().size();
				ForceGraph.this.rowSpans = new Row[rowCount];
				NodeIterator rowIterator = ForceGraph.this.layoutData.getRows().cursor();
				while (rowIterator.hasNext()) {
					Row row = (Row)rowIterator.current();
					ForceGraph.this.rowSpans[row.getIndex()] = row;
					rowIterator.advance();
					if (debug) {
						break;
					}
				}

				// n columns have n + 1 boundaries, each given a fresh graph node.
				this.columnNodes = new Node[columnCount + 1];

				for(int i = 0; i < this.columnNodes.length; ++i) {
					this.columnNodes[i] = layoutGraph.createNode();
					if (debug) {
						break;
					}
				}

				this.rowNodes = new Node[rowCount + 1];

				for(int i = 0; i < this.rowNodes.length; ++i) {
					this.rowNodes[i] = layoutGraph.createNode();
					if (debug) {
						break;
					}
				}
			}

			/**
			 * Needs beforeLayout to have run first, since it reads the boundary nodes created
			 * there.
			 */
			public void process(LayoutContext context, ForceLayout layout) {
				boolean debug = ForceLayout.debugFlag;
				if (ForceGraph.this.layoutData == null) {
					return;
				}
				ForceGraph.this.nodeInfo = new HashMap();
				ForceGraph.this.columns = new ForceGraph.ColumnBand[this.columnNodes.length];

				for(int i = 0; i < this.columnNodes.length; ++i) {
					ForceLayout.NodeState state = layout.getNodeState(this.columnNodes[i]);
					// Column band nodes are marked pinned and row band nodes settled. Each band's
					// own assignment has the band at both ends, so getLeftColumn().getIndex() or
					// getTopRow().getIndex() on a band node returns that band's index.
					state.markPinned();
					// Band i lies between span i - 1 and span i; the outer two get null on their
					// open side.
					ForceGraph.ColumnBand band = new ForceGraph.ColumnBand(state, i, ForceGraph.this.getColumnSpan(i - 1), ForceGraph.this.getColumnSpan(i));
					ForceGraph.this.columns[i] = band;
					ForceGraph.this.nodeInfo.put(state, new ForceGraph.BandAssignment(state, band, band));
					if (debug) {
						break;
					}
				}

				ForceGraph.this.rows = new ForceGraph.RowBand[this.rowNodes.length];

				for(int i = 0; i < this.rowNodes.length; ++i) {
					ForceLayout.NodeState state = layout.getNodeState(this.rowNodes[i]);
					state.markSettled();
					ForceGraph.RowBand band = new ForceGraph.RowBand(state, i, ForceGraph.this.getRowSpan(i - 1), ForceGraph.this.getRowSpan(i));
					ForceGraph.this.rows[i] = band;
					ForceGraph.this.nodeInfo.put(state, new ForceGraph.BandAssignment(state, band, band));
					if (debug) {
						break;
					}
				}

				// Reset before the node loop, because each cell-range BandAssignment may raise it.
				ForceGraph.this.padding = 0.0D;
				LayoutGraph layoutGraph = layout.getGraph();
				DataMap cellMap = layoutGraph.getDataProvider(PartitionGrid.partitionCellKey);
				this.bandValues = Maps.createNodeMap();
				this.hasFixedEdge = false;

				for(NodeCursor nodes = layoutGraph.nodes(); nodes.ok(); nodes.next()) {
					Node node = nodes.node();
					ForceLayout.NodeState state = layout.getNodeState(node);
					boolean unitWeight = ForceLayoutSettings.hasUnitWeight(state);
					this.bandValues.set(node, unitWeight);
					this.hasFixedEdge = this.hasFixedEdge || unitWeight;

					// Only unpinned nodes get a cell-range assignment, replacing any earlier entry
					// for the same state.
					if (!ForceLayoutSettings.isPinned(state)) {
						// A node without a cell yields null, which BandAssignment treats as
						// covering the whole grid.
						CellSet cells = (CellSet)cellMap.get(node);
						ForceGraph.this.nodeInfo.put(state, new ForceGraph.BandAssignment(state, cells));
					}

					if (debug) {
						break;
					}
				}
			}
		}

		/**
		 * Boundary between leftSpan and rightSpan, positioned by its node's x. Unit-weight nodes
		 * ending before it raise maxPosition, its lower bound, and unit-weight nodes starting
		 * after it lower minPosition, its upper bound.
		 */
		static final class ColumnBand extends ForceGraph.Band {
			protected final Column leftSpan;
			protected final Column rightSpan;

			private ColumnBand(ForceLayout.NodeState band, int index, Column leftSpan, Column rightSpan) {
				super(band, index);
				this.rightSpan = rightSpan;
				this.leftSpan = leftSpan;
			}

			public double getPosition() {
				return this.getBand().getCenterX();
			}

			public void setPosition(double position) {
				this.getBand().moveAlongX(position);
			}

			/**
			 * Leading spacing is the left column's right inset; trailing spacing is the right
			 * column's left inset, with 0 on an open side.
			 */
			public double getLeadingSpacing() {
				return this.leftSpan == null ? 0.0D : this.leftSpan.getRightInset();
			}

			public double getTrailingSpacing() {
				return this.rightSpan == null ? 0.0D : this.rightSpan.getLeftInset();
			}

			/**
			 * Only unit-weight nodes raise the lower bound, to getMaxX() plus the leading
			 * spacing, but every node is recorded for AlignForce.
			 */
			public void addUpperNode(NodeContext node) {
				if (ForceLayoutSettings.hasUnitWeight(node)) {
					this.maxPosition = Math.max(this.maxPosition, node.getMaxX() + this.getLeadingSpacing());
				}

				this.upperNodes.add(node);
			}

			/**
			 * Only unit-weight nodes lower the upper bound, to getMinX() minus the trailing
			 * spacing; every node is recorded.
			 */
			public void addLowerNode(NodeContext node) {
				if (ForceLayoutSettings.hasUnitWeight(node)) {
					this.minPosition = Math.min(this.minPosition, node.getMinX() - this.getTrailingSpacing());
				}

				this.lowerNodes.add(node);
			}
		}

		/**
		 * The row counterpart of ColumnBand, positioned by its node's y; leading spacing is the
		 * row above's bottom inset and trailing spacing the row below's top inset.
		 */
		static final class RowBand extends ForceGraph.Band {
			private final Row leadingSpan;
			private final Row trailingSpan;

			private RowBand(ForceLayout.NodeState band, int index, Row leadingSpan, Row trailingSpan) {
				super(band, index);
				this.leadingSpan = leadingSpan;
				this.trailingSpan = trailingSpan;
			}

			public double getPosition() {
				return this.band.getCenterY();
			}

			public void setPosition(double position) {
				this.band.moveAlongY(position);
			}

			public double getLeadingSpacing() {
				return this.leadingSpan == null ? 0.0D : this.leadingSpan.getBottomInset();
			}

			public double getTrailingSpacing() {
				return this.trailingSpan == null ? 0.0D : this.trailingSpan.getTopInset();
			}

			/**
			 * Same rule as ColumnBand, with getMaxY() for the lower bound and getMinY() for
			 * the upper bound.
			 */
			public void addUpperNode(NodeContext node) {
				if (ForceLayoutSettings.hasUnitWeight(node)) {
					this.maxPosition = Math.max(this.maxPosition, node.getMaxY() + this.getLeadingSpacing());
				}

				this.upperNodes.add(node);
			}

			public void addLowerNode(NodeContext node) {
				if (ForceLayoutSettings.hasUnitWeight(node)) {
					this.minPosition = Math.min(this.minPosition, node.getMinY() - this.getTrailingSpacing());
				}

				this.lowerNodes.add(node);
			}
		}

		/**
		 * maxPosition holds the largest edge among preceding nodes and acts as the lower bound;
		 * minPosition holds the smallest edge among following nodes and acts as the upper bound.
		 * Starting at -MAX_VALUE and MAX_VALUE leaves a band without unit-weight neighbours
		 * unbounded.
		 */
		abstract static class Band {
			protected final ForceLayout.NodeState band;
			protected final Config upperNodes;
			protected final Config lowerNodes;
			protected int index;
			protected double maxPosition;
			protected double minPosition;

			Band(ForceLayout.NodeState band, int index) {
				this.band = band;
				this.index = index;
				this.maxPosition = -Double.MAX_VALUE;
				this.upperNodes = new Config();
				this.minPosition = Double.MAX_VALUE;
				this.lowerNodes = new Config();
			}

			public int getIndex() {
				return this.index;
			}

			/**
			 * When maxPosition exceeds minPosition no position can satisfy both, so this returns
			 * false.
			 */
			public boolean isWithinBounds() {
				double position = this.getPosition();
				return position >= this.maxPosition && position <= this.minPosition;
			}

			public ForceLayout.NodeState getBand() {
				return this.band;
			}

			/**
			 * Position 10 with bounds 20 and 50 gives 20; the lower bound is tested first, so it
			 * wins when the bounds cross.
			 */
			public double clampToBounds() {
				double position = this.getPosition();
				if (position < this.maxPosition) {
					return this.maxPosition;
				} else {
					return position > this.minPosition ? this.minPosition : position;
				}
			}

			public abstract double getPosition();

			public abstract void setPosition(double position);

			public abstract double getLeadingSpacing();

			public abstract double getTrailingSpacing();

			public Config getUpperNodes() {
				return this.upperNodes;
			}

			public Config getLowerNodes() {
				return this.lowerNodes;
			}

			public abstract void addUpperNode(NodeContext node);

			public abstract void addLowerNode(NodeContext node);
		}

		/**
		 * Band range of one node. Kind 0 and 1 are for band nodes, with one band at both ends and
		 * the other axis null; kind 2 is for graph nodes and spans, on both axes, from the band
		 * before their first cell to the band after their last.
		 */
		final class BandAssignment {
			public static final byte KIND_COLUMN = 0;
			public static final byte KIND_ROW = 1;
			public static final byte KIND_MIXED = 2;
			private final NodeContext node;
			private ForceGraph.ColumnBand leftColumn;
			private ForceGraph.ColumnBand rightColumn;
			private ForceGraph.RowBand topRow;
			private ForceGraph.RowBand bottomRow;
			private final byte kind;

			BandAssignment(NodeContext node, ForceGraph.ColumnBand leftColumn, ForceGraph.ColumnBand rightColumn) {
				this.leftColumn = leftColumn;
				this.rightColumn = rightColumn;
				this.node = node;
				this.bottomRow = null;
				this.topRow = null;
				this.kind = 0;
			}

			BandAssignment(NodeContext node, ForceGraph.RowBand topRow, ForceGraph.RowBand bottomRow) {
				this.bottomRow = bottomRow;
				this.topRow = topRow;
				this.node = node;
				this.rightColumn = null;
				this.leftColumn = null;
				this.kind = 1;
			}

			BandAssignment(NodeContext node, CellSet cells) {
				boolean debug = ForceLayout.debugFlag;
				this.node = node;
				this.kind = 2;
				if (cells == null) {
					// With no cells the node spans from the first to the last boundary on both
					// axes.
					this.leftColumn = ForceGraph.this.columns[0];
					this.rightColumn = ForceGraph.this.columns[ForceGraph.this.columns.length - 1];
					this.topRow = ForceGraph.this.rows[0];
					this.bottomRow = ForceGraph.this.rows[ForceGraph.this.rows.length - 1];
				} else {
					int minColumn = Integer.MAX_VALUE;
					int maxColumn = Integer.MIN_VALUE;
					int minRow = Integer.MAX_VALUE;
					int maxRow = Integer.MIN_VALUE;
					Iterator iterator = cells.getCells().iterator();

					while(iterator.hasNext()) {
						CellSet.CellEntry cell = (CellSet.CellEntry)iterator.next();
						int column = cell.getColumn().getIndex();
						minColumn = Math.min(minColumn, column);
						maxColumn = Math.max(maxColumn, column);
						int row = cell.getRow().getIndex();
						minRow = Math.min(minRow, row);
						maxRow = Math.max(maxRow, row);
						if (debug) {
							break;
						}
					}

					// Cells in columns 1 and 2 give leftColumn band 1 and rightColumn band 3,
					// since band i is the left edge of column i.
					this.leftColumn = ForceGraph.this.columns[minColumn];
					this.rightColumn = ForceGraph.this.columns[maxColumn + 1];
					this.topRow = ForceGraph.this.rows[minRow];
					this.bottomRow = ForceGraph.this.rows[maxRow + 1];
					if (!cells.isSorted()) {
						ForceGraph.this.padding = Math.max(ForceGraph.this.padding, node.getRadius());
					}
				}

				// The node registers as following its left and top bands and as preceding its
				// right and bottom bands, which is how unit-weight nodes bound those bands.
				this.leftColumn.addLowerNode(node);
				this.rightColumn.addUpperNode(node);
				this.topRow.addLowerNode(node);
				this.bottomRow.addUpperNode(node);
			}

			public boolean isColumnBand() {
				return this.kind == 0;
			}

			public boolean isRowBand() {
				return this.kind == 1;
			}

			public NodeContext getNode() {
				return this.node;
			}

			public ForceGraph.ColumnBand getLeftColumn() {
				return this.leftColumn;
			}

			public ForceGraph.ColumnBand getRightColumn() {
				return this.rightColumn;
			}

			public ForceGraph.RowBand getTopRow() {
				return this.topRow;
			}

			public ForceGraph.RowBand getBottomRow() {
				return this.bottomRow;
			}
		}

		/**
		 * Post-processing pass: for each axis whose band order check fails it rebuilds that axis's
		 * boundaries by a flow over a constraint network of unit-weight nodes and bands, then
		 * pulls ordinary nodes back inside their cell ranges.
		 */
		final class OverlapRemover implements LabelPass {
			/**
			 * Breaks cycles in the constraint network. For a cycle edge running from a flexible
			 * node to a band, that edge and every edge entering the node from a band are hidden
			 * and recorded, and the cycles are searched again; at the end the hidden edges are
			 * restored and the recorded ones removed for good.
			 */
			private void removeOverlap(Graph network, DataMap isStart) {
				boolean debug = ForceLayout.debugFlag;
				if (network.isEmpty()) {
					return;
				}
				NodeMap hiddenEdges = Maps.createNodeMap();
				NodeList sources = new NodeList();
				GraphEditor editor = new GraphEditor(network);

				EdgeList cycleEdges;
				while(!(cycleEdges = GraphAlgorithms2.findCycleEdges(network, true)).isEmpty()) {
					for(EdgeCursor edges = cycleEdges.edgeCursor(); edges.ok(); edges.next()) {
						Edge edge = edges.edge();
						Node source = edge.source();
						if (isStart.getBoolean(source) && !isStart.getBoolean(edge.target())) {
							sources.add(source);
							EdgeList path = new EdgeList();
							hiddenEdges.set(source, path);
							path.add(edge);
							editor.hide(edge);

							for(EdgeCursor inEdges = source.inEdges(); inEdges.ok(); inEdges.next()) {
								Edge inEdge = inEdges.edge();
								if (!isStart.getBoolean(inEdge.source())) {
									path.add(inEdge);
									editor.hide(inEdge);
								}

								if (debug) {
									break;
								}
							}

							// the cycle edges are searched again after each handled source
							break;
						}

						if (debug) {
							break;
						}
					}

					if (debug) {
						break;
					}
				}

				NodeCursor sourceCursor = sources.cursor();

				while(sourceCursor.ok()) {
					EdgeList path = (EdgeList)hiddenEdges.get(sourceCursor.node());
					// All hidden edges come back first, so only the recorded paths leave the
					// network and the other edges stay.
					editor.unhideEdges();
					if (!network.isEmpty()) {
						EdgeCursor pathEdges = path.edgeCursor();

						while(pathEdges.ok()) {
							network.removeEdge(pathEdges.edge());
							pathEdges.next();
							if (debug) {
								break;
							}
						}
					}

					sourceCursor.next();
					if (debug) {
						break;
					}
				}
			}

			/**
			 * Lays boundaries back to back from start, each offset by the span before it: start 0
			 * with spans 50 and 80 gives 0, 50 and 130. The band nodes are also moved, rows on x 0
			 * and columns on y 0.
			 */
			private void placeBands(LayoutGraph layoutGraph, boolean rowsMode, double start) {
				boolean debug = ForceLayout.debugFlag;
				double position = start;
				Band[] bands = rowsMode ? ForceGraph.this.rows : (Band[])ForceGraph.this.columns;
				for(int i = 0; i < bands.length; ++i) {
					Band band = bands[i];
					band.setPosition(position);
					if (rowsMode) {
						layoutGraph.setCenterCoords(band.getBand().getNode(), 0.0D, position);
						if (debug) {
							layoutGraph.setCenterCoords(band.getBand().getNode(), position, 0.0D);
						}
					} else {
						layoutGraph.setCenterCoords(band.getBand().getNode(), position, 0.0D);
					}
					position += ForceGraph.this.getSpan(i, rowsMode);
					if (debug) {
						break;
					}
				}
			}

			/**
			 * Builds a constraint network for one axis: flexible nodes sorted by coordinate and
			 * chained by their gaps, bands chained by their spans, and edges from each preceding
			 * unit-weight node into a band and from a band to each following one. After cycle
			 * removal a connected network is solved by NetworkFlow.maxFlow, whose integer values
			 * become the new band coordinates.
			 */
			private void layoutBands(LayoutGraph layoutGraph, Config flexibleNodes, final boolean assignRows) {
				boolean debug = ForceLayout.debugFlag;
				// With no flexible nodes the bands are simply placed back to back from 0.
				if (flexibleNodes.isEmpty()) {
					this.placeBands(layoutGraph, assignRows, 0.0D);
					if (!debug) {
						return;
					}
				}

				Graph network = new Graph();
				EdgeSet lengths = Maps.createEdgeSet();
				final NodeMap networkNode2Data = Maps.createNodeMap();
				HashMap map = new HashMap();
				flexibleNodes.sort(
		            new Comparator() {
		               public int compare(Object o1, Object o2) {
		                  NodeContext first = (NodeContext)o1;
		                  NodeContext second = (NodeContext)o2;
		                  return assignRows ? ArraySorter2.compare(first.getCenterY(), second.getCenterY()) 
		                		  : ArraySorter2.compare(first.getCenterX(), second.getCenterX());
		               }
		            });
				NodeContext previous = null;
				Node previousNode = null;

				NodeIterator nodes = flexibleNodes.cursor();
				while (nodes.hasNext()) {
					ForceLayout.NodeState state = (ForceLayout.NodeState)nodes.current();
					Node networkNode = network.createNode();
					networkNode2Data.set(networkNode, new Endpoint(state, (byte)0));
					map.put(state, networkNode);
					if (debug) {
						return;
					}

					if (previousNode != null) {
						// The chain edge's length is the rounded-up gap between neighbouring
						// centres; centres 10.2 and 40 give 30.
						lengths.set(network.createEdge(previousNode, networkNode),
								assignRows ? (int)Math.ceil(state.getCenterY() - previous.getCenterY())
								: (int)Math.ceil(state.getCenterX() - previous.getCenterX()));
					}

					previous = state;
					previousNode = networkNode;
					nodes.advance();
				}

				int totalSpan = 0;
				Node previousBandNode = null;
				Band[] bands = assignRows ? ForceGraph.this.rows : (Band[])ForceGraph.this.columns;

				for(int i = 0; i < bands.length; ++i) {
					Band band = bands[i];
					Node bandNode = network.createNode();
					networkNode2Data.set(bandNode, new Endpoint(band.getBand(), (byte)1));
					map.put(band.getBand(), bandNode);
					if (debug) {
						return;
					}

					if (i > 0) {
						Edge edge = network.createEdge(previousBandNode, bandNode);
						// Band-to-band edges carry the rounded-up span, and totalSpan sums them
						// for the cost below.
						int span = (int)Math.ceil(ForceGraph.this.getSpan(i - 1, assignRows));
						lengths.set(edge, span);
						totalSpan += span;
					}

					NodeIterator upperNodes = band.getUpperNodes().cursor();
					while (upperNodes.hasNext()) {
						NodeContext upper = (NodeContext)upperNodes.current();
						if (ForceLayoutSettings.hasUnitWeight(upper)) {
							// The preceding node has unit weight, so it is among the flexible
							// nodes and has a network node; the edge length is leading spacing
							// plus radius, inset 5 and radius 12.4 giving 18.
							lengths.set(network.createEdge((Node)map.get(upper), bandNode), (int)Math.ceil(band.getLeadingSpacing() + upper.getRadius()));
						}

						upperNodes.advance();
						if (debug) {
							break;
						}
					}

					NodeIterator lowerNodes = band.getLowerNodes().cursor();
					while (lowerNodes.hasNext()) {
						NodeContext lower = (NodeContext)lowerNodes.current();
						if (ForceLayoutSettings.hasUnitWeight(lower)) {
							lengths.set(network.createEdge(bandNode, (Node)map.get(lower)), (int)Math.ceil(band.getTrailingSpacing() + lower.getRadius()));
						}

						lowerNodes.advance();
						if (debug) {
							break;
						}
					}

					previousBandNode = bandNode;
				}

				this.removeOverlap(network, new AbstractDataReader() {
					public boolean getBoolean(Object node) {
						return ((Endpoint)networkNode2Data.get(node)).isStart();
					}
				});
				// If the constraint network is not connected, boundaries are laid out back to back
				// by span. They start at the last flexible node's getMinY() for rows or
				// getMinX() for columns.
				if (!Connectivity.isConnected(network)) {
					// flexibleNodes is non-empty here, because the empty case returned earlier.
					NodeContext last = (NodeContext)flexibleNodes.last();
					this.placeBands(layoutGraph, assignRows, assignRows ? last.getMinY() : last.getMinX());
					return;
				}

				EdgeSet costs = Maps.createEdgeSet();
				// Twice the total span, so spans of 50 and 80 give 260 on every node-to-node chain
				// edge.
				int cost = 2 * totalSpan;
				Edge[] edges = network.edgeArray();

				for(int i = 0; i < edges.length; ++i) {
					Edge edge = edges[i];
					Endpoint source = (Endpoint)networkNode2Data.get(edge.source());
					Endpoint target = (Endpoint)networkNode2Data.get(edge.target());
					if (debug) {
						return;
					}

					// Edges between two flexible nodes keep their length and take the high cost;
					// every edge touching a band is split by balanceEdge and then zeroed.
					if (source.isStart() && target.isStart()) {
						costs.set(edge, cost);
						if (debug) {
							this.balanceEdge(network, edge, lengths, costs);
							lengths.set(edge, 0);
							costs.set(edge, 0);
						}
					} else {
						this.balanceEdge(network, edge, lengths, costs);
						lengths.set(edge, 0);
						costs.set(edge, 0);
					}

					if (debug) {
						break;
					}
				}

				NodeMap flow = Maps.createNodeMap();
				NetworkFlow.maxFlow(network, flow, costs, lengths);
				Endpoint lastEndpoint = (Endpoint)networkNode2Data.get(previousNode);
				// Aligns flow values with layout coordinates through the last flexible node:
				// centre 300 with flow 120 gives offset 180, so a band with flow 50 moves to 230.
				double offset = (assignRows ? lastEndpoint.getNode().getCenterY() : lastEndpoint.getNode().getCenterX()) - (double)flow.getInt(previousNode);

				NodeCursor networkNodes = network.nodes();

				do {
					if (!networkNodes.ok()) {
						return;
					}

					Node networkNode = networkNodes.node();
					Endpoint endpoint = (Endpoint)networkNode2Data.get(networkNodes.node());
					// Middle nodes from balanceEdge carry no Endpoint and flexible nodes are start
					// endpoints, so only band nodes are moved.
					if (endpoint != null && !endpoint.isStart()) {
						int value = flow.getInt(networkNode);
						if (assignRows) {
							endpoint.getNode().moveAlongY((double)value + offset);
							if (debug) {
								endpoint.getNode().moveAlongX((double)value + offset);
							}
						} else {
							endpoint.getNode().moveAlongX((double)value + offset);
						}
					}

					networkNodes.next();
				} while(!debug);
			}

			// splits an edge through a new node so that the flow can be balanced
			private void balanceEdge(Graph network, Edge edge, EdgeSet lengths, EdgeSet costs) {
				// The original edge's length moves to a zero-cost edge from its source to the
				// middle node, and the target joins the same middle node by a zero-length edge of
				// cost 1; the caller then zeroes the original edge.
				Node middle = network.createNode();
				Edge sourceEdge = network.createEdge(edge.source(), middle);
				lengths.set(sourceEdge, lengths.getInt(edge));
				costs.set(sourceEdge, 0);
				Edge targetEdge = network.createEdge(edge.target(), middle);
				lengths.set(targetEdge, 0);
				costs.set(targetEdge, 1);
			}

			/**
			 * Columns are handled before rows, each only when its check fails; centerNodes runs
			 * whenever a grid is present.
			 */
			public void process(LayoutContext context, ForceLayout layout) {
				if (ForceGraph.this.layoutData != null) {
					LayoutGraph layoutGraph = context.getLayoutData().getGraph();
					Config flexibleNodes = this.collectFlexibleNodes(layout);
					if (!ForceGraph.this.checkColumns()) {
						this.layoutBands(layoutGraph, flexibleNodes, false);
					}

					if (!ForceGraph.this.checkRows()) {
						this.layoutBands(layoutGraph, flexibleNodes, true);
					}

					this.centerNodes(layout);
				}
			}

			/**
			 * Gathers the unit-weight nodes, the only ones that enter the constraint network.
			 */
			private Config collectFlexibleNodes(ForceLayout layout) {
				boolean debug = ForceLayout.debugFlag;
				Config result = new Config();

				for(NodeCursor nodes = layout.getGraph().nodes(); nodes.ok(); nodes.next()) {
					ForceLayout.NodeState state = layout.getNodeState(nodes.node());
					if (ForceLayoutSettings.hasUnitWeight(state)) {
						result.add(state);
					}

					if (debug) {
						break;
					}
				}

				return result;
			}

			/**
			 * Affects only nodes that are not fixed, not pinned and not unit-weight; being
			 * unpinned, they received a cell-range assignment in process. A node sticking out past
			 * a band edge moves inward to the interval's centre or to just inside that edge,
			 * whichever is nearer: left 100, right 300, radius 20 and centre x 110 move it to 120.
			 */
			public void centerNodes(ForceLayout layout) {
				boolean debug = ForceLayout.debugFlag;
				NodeCursor nodes;
				nodes = layout.getGraph().nodes();

				while(nodes.ok()) {
					ForceLayout.NodeState state = layout.getNodeState(nodes.node());
					if (!state.isFixed() && !ForceLayoutSettings.isPinned(state) && !ForceLayoutSettings.hasUnitWeight(state)) {
						ForceGraph.BandAssignment assignment = ForceGraph.this.getAssignment(state);
						double left = assignment.getLeftColumn().getPosition() + assignment.getLeftColumn().getTrailingSpacing();
						double right = assignment.getRightColumn().getPosition() - assignment.getRightColumn().getLeadingSpacing();
						double centerX = (right + left) / 2.0D;
						if (left > state.getCenterX() - state.getRadius()) {
							state.moveAlongX(Math.min(centerX, left + state.getRadius()));
						} else if (right < state.getCenterX() + state.getRadius()) {
							state.moveAlongX(Math.max(centerX, right - state.getRadius()));
						}

						double top = assignment.getTopRow().getPosition() + assignment.getTopRow().getTrailingSpacing();
						double bottom = assignment.getBottomRow().getPosition() - assignment.getBottomRow().getLeadingSpacing();
						double centerY = (bottom + top) / 2.0D;
						if (top > state.getCenterY() - state.getRadius()) {
							state.moveAlongY(Math.min(centerY, top + state.getRadius()));
						} else if (bottom < state.getCenterY() + state.getRadius()) {
							state.moveAlongY(Math.max(centerY, bottom - state.getRadius()));
						}
					}

					nodes.next();
					if (debug) {
						break;
					}
				}

			}

			/**
			 * Tags each network node: side 0 for a flexible node and side 1 for a band node, told
			 * apart by isStart.
			 */
			class Endpoint {
				public static final byte SIDE_START = 0;
				public static final byte SIDE_END = 1;
				private final ForceLayout.NodeState node;
				private final byte side;

				Endpoint(ForceLayout.NodeState node, byte side) {
					this.node = node;
					this.side = side;
				}

				public ForceLayout.NodeState getNode() {
					return this.node;
				}

				public boolean isStart() {
					return this.side == 0;
				}
			}
		}

		/**
		 * Visible nodes get an x force from the column bands on both sides of their left column,
		 * moving nodes a y force from the row bands around their top row; a node that is both gets
		 * only the x force.
		 */
		final class NeighbourForce implements ForceModel {	
			private static final double MIN_LENGTH = 30.0D;
			private int mode = 3;

			public int getMode() {
				return this.mode;
			}

			public void setMode(int mode) {
				this.mode = mode;
			}

			/**
			 * delta is the position minus the neighbouring band. At or past that band a push of
			 * (distance + length)^mode back is returned, with delta 0 counting as crossed so the
			 * division below never sees 0; otherwise the repulsion has magnitude (length /
			 * distance)^mode, so length 30 at distance 60 in mode 3 gives 0.125.
			 */
			private double computeSpring(double position, double bandPosition, double length, boolean towardNext) {
				boolean debug = ForceLayout.debugFlag;
				double delta = position - bandPosition;
				boolean outside = towardNext && delta >= 0.0D || !towardNext && delta <= 0.0D;
				double distance = Math.abs(delta);
				if (outside) {
					double push = ForceMath.power(distance + length, NeighbourForce.this.mode);
					return towardNext ? -push : push;
				} else {
					double factor = 0.0D;
					switch(NeighbourForce.this.mode) {
					case 1:
						factor = length / (distance * distance);
						if (!debug) {
							break;
						}
					case 2:
						factor = length * length / (distance * distance * distance);
						if (!debug) {
							break;
						}
					default:
						factor = ForceMath.power(length / distance, NeighbourForce.this.mode) / distance;
					}

					return delta * factor;
				}
			}

			private double computeColumnForce(NodeContext node) {
				double sum = 0.0D;
				int index = ForceGraph.this.getAssignment(node).getLeftColumn().getIndex();
				if (index > 0) {
					// The spring length is the column's space, floored at 30 like MIN_LENGTH.
					sum += this.computeSpring(node.getCenterX(), ForceGraph.this.columns[index - 1].getPosition(), Math.max(30.0D, ForceGraph.this.getColumnSpace(index - 1)), false);
				}

				if (index + 1 < ForceGraph.this.columns.length) {
					sum += this.computeSpring(node.getCenterX(), ForceGraph.this.columns[index + 1].getPosition(), Math.max(30.0D, ForceGraph.this.getColumnSpace(index)), true);
				}

				return sum;
			}

			private double computeRowForce(NodeContext node) {
				double sum = 0.0D;
				int index = ForceGraph.this.getAssignment(node).getTopRow().getIndex();
				if (index > 0) {
					sum += this.computeSpring(node.getCenterY(), ForceGraph.this.rows[index - 1].getPosition(), Math.max(30.0D, ForceGraph.this.getRowSpace(index - 1)), false);
				}

				if (index + 1 < ForceGraph.this.rows.length) {
					sum += this.computeSpring(node.getCenterY(), ForceGraph.this.rows[index + 1].getPosition(), Math.max(30.0D, ForceGraph.this.getRowSpace(index)), true);
				}

				return sum;
			}

			public Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint force) {
				if (node.isVisible()) {
					force.set(this.computeColumnForce(node), 0.0D, 0.0D);
					if (!ForceLayout.debugFlag) {
						return force;
					}
				}

				if (node.isMoving()) {
					force.set(0.0D, this.computeRowForce(node), 0.0D);
				}

				return force;
			}
		}

		/**
		 * Skips fixed nodes and runs without a grid. Moving nodes are aligned on y against the
		 * nodes bounding their top row band, visible nodes on x against those bounding their left
		 * column band, and any other node is pushed to stay between its left and right column
		 * bands and its top and bottom row bands.
		 */
		final class AlignForce implements ForceModel {
			private static final double BASE_OFFSET = 0.0D;
			private int mode = 3;

			public int getMode() {
				return this.mode;
			}

			public void setMode(int mode) {
				this.mode = mode;
			}

			/**
			 * Like NeighbourForce.computeSpring but counts the other's radius: past the other, the
			 * push is (distance + radius + spacing)^mode; otherwise gap is distance minus radius,
			 * floored at 0.001, and the magnitude is (spacing / gap)^mode. Spacing 10, radius 15
			 * and distance 25 give 1, while spacing 0 gives no inside force at all.
			 */
			private double computeAlignment(double position, double otherPosition, double radius, double spacing, boolean towardNext) {
				boolean debug = ForceLayout.debugFlag;
				double delta = position - otherPosition;
				boolean outside = towardNext && delta >= 0.0D || !towardNext && delta <= 0.0D;
				double distance = Math.abs(delta);
				if (outside) {
					double push = ForceMath.power(distance + radius + spacing, AlignForce.this.mode);
					return towardNext ? -push : push;
				} else {
					double gap = Math.max(distance - radius, 0.001D);
					double factor = 0.0D;
					switch(AlignForce.this.mode) {
					case 1:
						factor = spacing / (gap * distance);
						if (!debug) {
							break;
						}
					case 2:
						factor = spacing * spacing / (gap * gap * distance);
						if (!debug) {
							break;
						}
					default:
						factor = ForceMath.power(spacing / gap, AlignForce.this.mode) / distance;
					}

					return delta * factor;
				}
			}

			public Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint force) {
				boolean debug = ForceLayout.debugFlag;
				if (ForceGraph.this.layoutData != null && !node.isFixed()) {
					double x = node.getCenterX();
					double y = node.getCenterY();
					if (node.isMoving()) {
						ForceGraph.RowBand row = ForceGraph.this.getAssignment(node).getTopRow();
						double sum = 0.0D;
						double spacing = 0.0D + row.getLeadingSpacing();
						NodeIterator upperNodes = row.getUpperNodes().cursor();

						while(upperNodes.hasNext()) {
							NodeContext other = (NodeContext)upperNodes.current();
							sum += this.computeAlignment(y, other.getCenterY(), other.getRadius(), spacing, false);
							upperNodes.advance();
							if (debug) {
								break;
							}
						}
						
						spacing = 0.0D + row.getTrailingSpacing();
						NodeIterator lowerNodes = row.getLowerNodes().cursor();

						while(lowerNodes.hasNext()) {
							NodeContext other = (NodeContext)lowerNodes.current();
							sum += this.computeAlignment(y, other.getCenterY(), other.getRadius(), spacing, true);
							lowerNodes.advance();
							if (debug) {
								break;
							}
						}

						force.set(0.0D, sum, 0.0D);
						return force;
					} else if (node.isVisible()) {
						ForceGraph.ColumnBand column = ForceGraph.this.getAssignment(node).getLeftColumn();
						double sum = 0.0D;
						double spacing = 0.0D + column.getLeadingSpacing();
						NodeIterator upperNodes = column.getUpperNodes().cursor();

						while(upperNodes.hasNext()) {
							NodeContext other = (NodeContext)upperNodes.current();
							sum += this.computeAlignment(x, other.getCenterX(), other.getRadius(), spacing, false);
							upperNodes.advance();
							if (debug) {
								break;
							}
						}
						
						spacing = 0.0D + column.getTrailingSpacing();
						NodeIterator lowerNodes = column.getLowerNodes().cursor();

						while(lowerNodes.hasNext()) {
							NodeContext other = (NodeContext)lowerNodes.current();
							sum += this.computeAlignment(x, other.getCenterX(), other.getRadius(), spacing, true);
							lowerNodes.advance();
							if (debug) {
								break;
							}
						}

						force.set(sum, 0.0D, 0.0D);
						return force;
					} else {
						double horizontal = 0.0D;
						ForceGraph.ColumnBand column = ForceGraph.this.getAssignment(node).getLeftColumn();
						horizontal += this.computeAlignment(x, column.getPosition(), node.getRadius(), 0.0D + column.getTrailingSpacing(), false);
						column = ForceGraph.this.getAssignment(node).getRightColumn();
						horizontal += this.computeAlignment(x, column.getPosition(), node.getRadius(), 0.0D + column.getLeadingSpacing(), true);
						double vertical = 0.0D;
						ForceGraph.RowBand row = ForceGraph.this.getAssignment(node).getTopRow();
						vertical += this.computeAlignment(y, row.getPosition(), node.getRadius(), 0.0D + row.getTrailingSpacing(), false);
						row = ForceGraph.this.getAssignment(node).getBottomRow();
						vertical += this.computeAlignment(y, row.getPosition(), node.getRadius(), 0.0D + row.getLeadingSpacing(), true);
						force.set(horizontal, vertical, 0.0D);
						return force;
					}
				} else {
					return force;
				}
			}
		}

		/**
		 * Visible nodes are pulled on x toward the column bands on both sides of their left column
		 * and moving nodes on y toward the row bands around their top row; the scale is the space
		 * between, never below 300, matching SCALE_FLOOR.
		 */
		final class SpacingForce implements ForceModel {
			private static final double SCALE_FLOOR = 300.0D;
			private int mode = 2;

			public int getMode() {
				return this.mode;
			}

			public void setMode(int mode) {
				this.mode = mode;
			}

			/**
			 * delta runs from the node to the band, so the force attracts. Mode 2 gives magnitude
			 * distance² / scale², so 150 away at scale 300 gives 0.25; closer than 0.001 gives 0.
			 */
			private double computeSpacing(double position, double bandPosition, double space) {
				boolean debug = ForceLayout.debugFlag;
				double delta = bandPosition - position;
				double distance = Math.abs(delta);
				if (distance < 0.001D) {
					return 0.0D;
				} else {
					double scale = Math.max(300.0D, space);
					double factor = 0.0D;
					switch(SpacingForce.this.mode) {
					case 1:
						factor = 1.0D / scale;
						if (!debug) {
							break;
						}
					case 2:
						factor = distance / (scale * scale);
						if (!debug) {
							break;
						}
					default:
						factor = ForceMath.power(distance / scale, SpacingForce.this.mode) / distance;
					}

					return factor * delta;
				}
			}

			private double computeColumnSpacing(NodeContext node) {
				double sum = 0.0D;
				int index = ForceGraph.this.getAssignment(node).getLeftColumn().getIndex();
				if (index > 0) {
					sum += this.computeSpacing(node.getCenterX(), ForceGraph.this.columns[index - 1].getPosition(), ForceGraph.this.getColumnSpace(index - 1));
				}

				if (index + 1 < ForceGraph.this.columns.length) {
					sum += this.computeSpacing(node.getCenterX(), ForceGraph.this.columns[index + 1].getPosition(), ForceGraph.this.getColumnSpace(index));
				}

				return sum;
			}

			private double computeRowSpacing(NodeContext node) {
				double sum = 0.0D;
				int index = ForceGraph.this.getAssignment(node).getTopRow().getIndex();
				if (index > 0) {
					sum += this.computeSpacing(node.getCenterY(), ForceGraph.this.rows[index - 1].getPosition(), ForceGraph.this.getRowSpace(index - 1));
				}

				if (index + 1 < ForceGraph.this.rows.length) {
					sum += this.computeSpacing(node.getCenterY(), ForceGraph.this.rows[index + 1].getPosition(), ForceGraph.this.getRowSpace(index));
				}

				return sum;
			}

			public Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint force) {
				if (node.isVisible()) {
					force.set(this.computeColumnSpacing(node), 0.0D, 0.0D);
					if (!ForceLayout.debugFlag) {
						return force;
					}
				}

				if (node.isMoving()) {
					force.set(0.0D, this.computeRowSpacing(node), 0.0D);
				}

				return force;
			}
		}
	}

}
