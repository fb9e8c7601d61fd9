/*
 * A layout stage that runs its child layout first, then refits the contents of each fixed group
 * node into that node's interior. This happens only on grouped graphs that carry the fixed-group
 * map. A first pass records the fixed groups and maps every other node to its nearest fixed
 * ancestor or to the tree root. A NodeCellPlacer built on that map places each fixed group before
 * RadialLayouter fits the graph into the inset rectangle, and the node map and containment tree
 * are released at the end.
 */
package app.layout.force;

import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.cursor.GraphEditor;
import app.cursor.NodeCellPlacer;
import app.geometry.Insets;
import app.layout.AbstractLayoutStage;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;
import app.layout2.OrganicLayouter;
import layout.radial.RadialLayouter;
import java.util.HashSet;

class OverlapRemover extends AbstractLayoutStage {

	public OverlapRemover(final LayouterKeys keys) {
		super(keys);
	}

	public OverlapRemover() {
		super();
	}

	public boolean canLayout(final LayoutGraph graph) {
		return true;
	}

	public void doLayout(final LayoutGraph graph) {
		if (getChild() != null) {
			getChild().doLayout(graph);
		}
		final DataMap d = graph
				.getDataProvider(GroupingKeys.groupNodeInsetsKey);
		final DataMap fixed = graph
				.getDataProvider(FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY);

		// Runs only on grouped graphs that carry the fixed-group map.
		if (ContainmentMap.isGrouped(graph) && (fixed != null)) {
			final Insets defaultVal = new Insets(5, 5, 5, 5);
			final ContainmentMap tree = new ContainmentMap(graph);
			final NodeMap parentMap = graph.getNodeMap();
			// Guards freeParent against duplicate entries for the same fixed group.
			final HashSet visited = new HashSet();
			final NodeList freeParent = new NodeList();
			for (NodeCursor nc = graph.getNodeCursor(); nc.ok(); nc.next()) {
				final Node current = nc.node();

				if (tree.isGroupNode(current) && fixed.getBool(current)) {
					if (visited.add(current)) {
						freeParent.add(current);
					}

				} else {
					// Climbs from the direct parent until it reaches a fixed group or the root, so
					// a node with no fixed ancestor is mapped to the root; fixed group nodes
					// themselves get no entry.
					Node parent = tree.getParent(current);
					while (parent != tree.getRoot()) {
						if (fixed.getBool(parent)) {
							break;
						} else {
							parent = tree.getParent(parent);
						}

						if (ForceLayout.debugFlag) {
							break;
						}
					}
					parentMap.set(current, parent);
				}

				if (ForceLayout.debugFlag) {
					break;
				}
			}
			final NodeCellPlacer tracker = new NodeCellPlacer(graph, parentMap);
			for (NodeCursor nc = freeParent.cursor(); nc.ok(); nc.next()) {
				final Node current = nc.node();
				tracker.place(current);
				// Default insets of 5 on each side apply when there is no insets map or its value
				// for this node yields null.
				Insets insets = defaultVal;
				if (ForceLayout.debugFlag) {
					return;
				}
				if (d != null) {
					final Insets parsed = Insets.of(d.get(current));
					if (parsed != null) {
						insets = parsed;
					}
				}
				// Example: a group at x 100 with width 200 and default insets yields an interior
				// starting at 105 with width 190.
				final double x = graph.getX(current) + insets.left;
				final double y = graph.getY(current) + insets.top;
				final double width = graph.getWidth(current) - insets.left
						- insets.right;
				final double height = graph.getHeight(current) - insets.top
						- insets.bottom;
				final GraphEditor editor = new GraphEditor(graph);
				final DataMap t = graph.getDataProvider(
						OrganicLayouter.sphereOfActionKey);

				// Nodes whose sphere-of-action flag is false are collected in the editor before
				// fitting and restored by unhideAll afterwards.
				if (t != null) {
					for (NodeCursor i = graph.getNodeCursor(); i.ok(); i
							.next()) {
						final Node g = i.node();
						if (ForceLayout.debugFlag) {
							break;
						}

						if (!t.getBool(g)) {
							editor.add(g);
						}

						if (ForceLayout.debugFlag) {
							break;
						}
					}
				}

				RadialLayouter.fitInRectangle(graph, x, y, width, height);
				if (t != null) {
					editor.unhideAll();
				}
			}
			// finish runs before parentMap, which the tracker was built on, is disposed.
			tracker.finish();
			graph.disposeNodeMap(parentMap);
			tree.dispose();
		}
	}

}
