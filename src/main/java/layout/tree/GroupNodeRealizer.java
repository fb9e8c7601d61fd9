/*
 * Wraps another LayoutStrategy so that, after the wrapped strategy lays out a subtree, a group
 * node is sized and placed to enclose a list of member nodes. layoutNodes runs the delegate, then
 * computeGroupBounds collects each member's box. It can also include the members' node labels and
 * the labels of edges between members. The box is grown by the configured insets and the group's
 * own label insets. computeRelativePosition puts all members in one frame by walking each node's
 * first-in-edge ancestors up to the laid-out root and summing the EdgeDataInfo offsets in the
 * realizers map. applyLayout and createRoute pass straight through to the delegate.
 */
package layout.tree;

import app.geometry.Insets;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSink;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.layout.LabelBox;
import app.layout.LabelInsets;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.MutableBounds;
import layout.tree.EdgeData.EdgeDataInfo;

class GroupNodeRealizer implements LayoutStrategy {
	/**
	 * The node that is resized and moved to enclose the members; it is skipped when the members
	 * are measured.
	 */
	private Node group;
	/**
	 * Node-to-parent map: layoutNodes stores the root for the group, and computeGroupBounds reads
	 * a member's entry when that member has no graph.
	 */
	private NodeMap parents;
	/**
	 * Per-node EdgeDataInfo whose offsets computeRelativePosition adds up along an ancestor chain.
	 */
	private NodeMap realizers;
	private LayoutStrategy delegate;
	private Insets insets;
	private NodeList members;
	private boolean includeNodeLabels;
	private boolean includeEdgeLabels;
	/**
	 * Innermost strategy when groups are nested, taken from the delegate's own unwrapped value, so
	 * it is never a GroupNodeRealizer.
	 */
	private LayoutStrategy unwrapped;

	public GroupNodeRealizer(LayoutStrategy delegate, Node group, NodeList members, NodeMap realizers, NodeMap parents, Insets insets) {
		this(delegate, group, members, realizers, parents, insets, false, false);
	}

	public GroupNodeRealizer(LayoutStrategy delegate, Node group, NodeList members, NodeMap realizers, NodeMap parents, Insets insets, boolean includeNodeLabels, boolean includeEdgeLabels) {
		boolean trapEnabled = AbstractAligner.trapFlag;
		this.delegate = delegate;
		this.group = group;
		this.realizers = realizers;
		this.members = members;
		this.parents = parents;
		if (delegate instanceof GroupNodeRealizer) {
			this.unwrapped = ((GroupNodeRealizer) delegate).getUnwrapped();
			if (trapEnabled) {
				this.unwrapped = delegate;
			}
		} else {
			this.unwrapped = delegate;
		}
		// Null insets become zero insets so computeGroupBounds can read them without checks.
		if (insets == null) {
			this.insets = new Insets(0.0d, 0.0d, 0.0d, 0.0d);
			if (trapEnabled) {
				this.insets = insets;
			}
		} else {
			this.insets = insets;
		}
		this.includeNodeLabels = includeNodeLabels;
		this.includeEdgeLabels = includeEdgeLabels;
	}

	public LayoutStrategy getUnwrapped() {
		return this.unwrapped;
	}

	public void applyLayout(Node graph, EdgeSink router) {
		this.delegate.applyLayout(graph, router);
	}

	/**
	 * Group bounds are measured in the frame where the root sits at (r.getDepth(), r.getOuterY()),
	 * and those values are subtracted before setLocationCoords; e.g. bounds.x 40 with depth 10
	 * gives x 30. The enclosing rectangle is also appended to r so the outline covers the group.
	 */
	public EdgeDataInfo layoutNodes(DataMap firstData, DataMap secondData, LayoutGraph layout, Node graph, byte direction) {
		EdgeDataInfo r = this.delegate.layoutNodes(firstData, secondData, layout, graph, direction);
		Rectangle2 bounds = computeGroupBounds(layout, graph, r);
		r.appendRect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
		this.parents.set(this.group, graph);
		layout.setSize(this.group, bounds.width, bounds.height);
		layout.setLocationCoords(this.group, bounds.x - r.getDepth(), bounds.y - r.getOuterY());
		return r;
	}

	/**
	 * Widens the min/max extremes over every member except the group. If no such member is
	 * visited, the ±Double.MAX_VALUE starting values reach the returned rectangle.
	 */
	private Rectangle2 computeGroupBounds(LayoutGraph layout, Node graph, EdgeDataInfo r) {
		boolean trapEnabled = AbstractAligner.trapFlag;
		DataMap nodeLabelMap = layout.getDataProvider(LayoutKeys.nodeLabelLayoutKey);
		DataMap edgeLabelMap = layout.getDataProvider(LayoutKeys.edgeLabelLayoutKey);
		double minX = Double.MAX_VALUE;
		double maxX = -1.7976931348623157E308d;
		double minY = Double.MAX_VALUE;
		double maxY = -1.7976931348623157E308d;
		NodeCursor nc = this.members.nodes();
		while (true) {
			// reused for the cursor state and for the membership test of edge targets
			boolean proceed = nc.ok();
			scan:
			while (true) {
				if (proceed) {
					Node node = nc.node();
					current:
					{
						if (node != this.group) {
							Point2 relPos;
							// A member outside any graph is placed from its parent in parents plus
							// its own layout location.
							if (node.graph() == null) {
								relPos = Point2.add(computeRelativePosition((Node) this.parents.get(node), graph, layout, r), layout.getLocation(node));
								if (trapEnabled) {
									relPos = computeRelativePosition(node, graph, layout, r);
								}
							} else {
								relPos = computeRelativePosition(node, graph, layout, r);
							}
							// Each member's box is widened by its own label insets before it
							// counts toward the extremes.
							LabelInsets labelInsets = LabelInsets.getInsets(layout, node);
							minX = Math.min(minX, relPos.getX() - labelInsets.left);
							maxX = Math.max(maxX, relPos.getX() + layout.getWidth(node) + labelInsets.right);
							minY = Math.min(minY, relPos.getY() - labelInsets.top);
							maxY = Math.max(maxY, relPos.getY() + layout.getHeight(node) + labelInsets.bottom);
							// Node label coordinates are offsets from the member's centre, so half
							// the member's size is added to its relative position.
							if (getIncludeNodeLabels() && nodeLabelMap != null) {
								LabelBox[] labels = (LabelBox[]) nodeLabelMap.get(node);
								if (labels != null) {
									int i = 0;
									do {
										if (i >= labels.length) {
											break;
										}
										Rectangle2 bounds = new Rectangle2(labels[i].getX(), labels[i].getY(), labels[i].getWidth(), labels[i].getHeight());
										MutableBounds groupBounds = layout.getNodeLayout(node);
										double px = relPos.getX() + groupBounds.getWidth() * 0.5d;
										double py = relPos.getY() + groupBounds.getHeight() * 0.5d;
										minX = Math.min(minX, bounds.getX() + px);
										maxX = Math.max(maxX, bounds.getX() + px + bounds.getWidth());
										minY = Math.min(minY, bounds.getY() + py);
										maxY = Math.max(maxY, bounds.getY() + py + bounds.getHeight());
										i++;
										if (trapEnabled) {
											break current;
										}
									} while (!trapEnabled);
								}
							}
							// Only out-edges whose target is also a member count. Their label
							// coordinates are offsets from the target's relative position, not
							// from its centre.
							if (getIncludeEdgeLabels() && edgeLabelMap != null) {
								EdgeCursor ec = node.outEdges();
								edges:
								do {
									if (!ec.ok()) {
										break;
									}
									Edge edge = ec.edge();
									proceed = this.members.contains(edge.target());
									if (trapEnabled) {
										continue scan;
									}
									if (proceed) {
										LabelBox[] labels = (LabelBox[]) edgeLabelMap.get(edge);
										if (labels != null) {
											int i2 = 0;
											do {
												if (i2 >= labels.length) {
													break;
												}
												Rectangle2 bounds = new Rectangle2(labels[i2].getX(), labels[i2].getY(), labels[i2].getWidth(), labels[i2].getHeight());
												Point2 pos = computeRelativePosition(edge.target(), graph, layout, r);
												double px2 = pos.getX();
												double py2 = pos.getY();
												minX = Math.min(minX, bounds.getX() + px2);
												maxX = Math.max(maxX, bounds.getX() + px2 + bounds.getWidth());
												minY = Math.min(minY, bounds.getY() + py2);
												maxY = Math.max(maxY, bounds.getY() + py2 + bounds.getHeight());
												i2++;
												if (trapEnabled) {
													continue edges;
												}
											} while (!trapEnabled);
										}
									}
									ec.next();
								} while (!trapEnabled);
							}
						}
						nc.next();
					}
					if (!trapEnabled) {
						break;
					}
				}
				// Reached once the cursor is exhausted. The extremes are padded by both insets,
				// whose left/top move the corner and whose sums add to the size; e.g. minX 10 with
				// insets.left 4 and group label inset 2 gives x 4.
				LabelInsets groupInsets = LabelInsets.getInsets(layout, this.group);
				return new Rectangle2(minX - this.insets.left - groupInsets.left,
					minY - this.insets.top - groupInsets.top,
					maxX - minX + this.insets.left + this.insets.right + groupInsets.left + groupInsets.right,
					maxY - minY + this.insets.top + this.insets.bottom + groupInsets.top + groupInsets.bottom);
			}
		}
	}

	/**
	 * Returns target's layout location shifted into relativeTo's frame, and the root itself maps
	 * to (r.getDepth(), r.getOuterY()). Each ancestor from target's parent up to relativeTo adds
	 * its realizer's offsetX/offsetY. The ancestor directly under relativeTo instead adds
	 * getDepth() - offsetX and getOuterY() - offsetY. relativeTo must be reachable by following
	 * first in-edges, and each node passed needs a realizers entry.
	 */
	private Point2 computeRelativePosition(Node target, Node relativeTo, LayoutGraph layout, EdgeDataInfo r) {
		boolean trapEnabled = AbstractAligner.trapFlag;
		Point2 position;
		if (target == relativeTo) {
			position = new Point2(r.getDepth(), r.getOuterY());
			if (!trapEnabled) {
				return position;
			}
		}
		double offX = 0.0d;
		double offY = 0.0d;
		Node n = target.firstInEdge().source();
		// Example: if target's parent p sits directly under the root and p's realizer has depth 12
		// and offsetX 2, the x offset is 10; a direct child of the root keeps its raw layout
		// location.
		while (n != relativeTo) {
			Node pn = n.firstInEdge().source();
			EdgeDataInfo er = getRealizer(n);
			if (pn == relativeTo) {
				offX += er.getDepth() - er.offsetX;
				offY += er.getOuterY() - er.offsetY;
				if (trapEnabled) {
					offX += er.offsetX;
					offY += er.offsetY;
				}
			} else {
				offX += er.offsetX;
				offY += er.offsetY;
			}
			n = pn;
			if (trapEnabled) {
				break;
			}
		}
		MutableBounds targetBounds = layout.getNodeLayout(target);
		position = new Point2(targetBounds.getX() + offX, targetBounds.getY() + offY);
		return position;
	}

	private EdgeDataInfo getRealizer(Node graph) {
		return (EdgeDataInfo) this.realizers.get(graph);
	}

	public PlacementStage createRoute(EdgeData edgeData, LayoutGraph layout, Node graph) {
		return this.delegate.createRoute(edgeData, layout, graph);
	}

	public boolean getIncludeNodeLabels() {
		return this.includeNodeLabels;
	}

	public boolean getIncludeEdgeLabels() {
		return this.includeEdgeLabels;
	}

	public void setIncludeNodeLabels(boolean includeNodeLabels) {
		this.includeNodeLabels = includeNodeLabels;
	}

	public void setIncludeEdgeLabels(boolean includeEdgeLabels) {
		this.includeEdgeLabels = includeEdgeLabels;
	}
}
