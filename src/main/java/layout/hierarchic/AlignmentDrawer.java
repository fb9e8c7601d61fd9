/*
 * Wraps another Drawer, lets it place the nodes, then moves each layer's nodes in y so that their
 * alignment points fall on one line; setters pass straight through. Each node's alignment point is
 * read from a graph data map. Shifts accumulate, so a layer that grows or shrinks in y moves all
 * later layers by that amount.
 */
package layout.hierarchic;

import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import app.cursor.AbstractDataReader;

public class AlignmentDrawer implements Drawer {
	/**
	 * Key of the graph data map that getAlignmentPoint reads; without that map every offset is 0.
	 */
	public static final Object NODE_ALIGNMENT_POINT_DPKEY = "y.layout.hierarchic.AlignmentDrawer.NODE_ALIGNMENT_POINT_DPKEY";
	private Drawer delegate;
	public AlignmentDrawer(Drawer delegate) {
		if (delegate != null) {
			this.delegate = delegate;
		} else {
			throw new NullPointerException();
		}
	}

	protected void alignNodes(LayoutGraph graph, NodeList[] nodeLists) {
		double totalLeftOffset = 0.0D;
		for(int i = 0; i < nodeLists.length; ++i) {
			NodeCursor nodes = nodeLists[i].nodeCursor();
			double topHeight = 0.0D;
			double bottomHeight = 0.0D;
			double minCrossY = Double.MAX_VALUE;
			// Lowest finite double, so the first node's bottom replaces it.
			double maxCrossY = -1.7976931348623157E308D;
			for(nodes.toFirst(); nodes.valid(); nodes.next()) {
				Node node = nodes.node();
				MutableBounds bounds = graph.getNodeLayout(node);
				minCrossY = Math.min(minCrossY, bounds.getY());
				maxCrossY = Math.max(maxCrossY, bounds.getY() + bounds.getHeight());
				double alignmentPoint = getAlignmentPoint(node);
				topHeight = Math.max(topHeight, bounds.getHeight() * 0.5D + alignmentPoint);
				bottomHeight = Math.max(bottomHeight, bounds.getHeight() * 0.5D - alignmentPoint);
			}
			double leftOffset = topHeight + bottomHeight;
			// Example: heights 20 (alignment point 5) and 40 (alignment point 0), both at y 0. Top
			// and bottom are both 20 and the line is at 20. Centers become 15 and 20, and later
			// layers shift by 40 - 40 = 0.
			double newCenter = minCrossY + totalLeftOffset + topHeight;
			for(nodes.toFirst(); nodes.valid(); nodes.next()) {
				Node node = nodes.node();
				double alignmentPoint = getAlignmentPoint(node);
				graph.setCenterCoords(node, graph.getCenterX(node), newCenter - alignmentPoint);
			}
			totalLeftOffset += leftOffset - (maxCrossY - minCrossY);
		}
	}

	private static final double getAlignmentPoint(Node node) {
		DataMap map = node.getGraph().getDataMap(NODE_ALIGNMENT_POINT_DPKEY);
		return map == null ? 0.0D : map.getDouble(node);
	}

	public void drawLayout(LayoutGraph graph, NodeList[] nodeLists, DataMap orientationDataMap) {
		delegate.drawLayout(graph, nodeLists, orientationDataMap);
		// Runs after the delegate because it reads the delegate's y bounds and keeps its x
		// centers.
		alignNodes(graph, nodeLists);
	}

	public void setMinimumDistance(double minDistance) {
		delegate.setMinimumDistance(minDistance);
	}

	public void applyOrdering(NodeMap layerID) {
		delegate.applyOrdering(layerID);
	}

	public void setBorderTop(double borderTop) {
		delegate.setBorderTop(borderTop);
	}

	public void setBorderRight(double borderRight) {
		delegate.setBorderRight(borderRight);
	}

	public void setBorderBottom(double borderBottom) {
		delegate.setBorderBottom(borderBottom);
	}

	public static final class NegativeHalfDepth extends AbstractDataReader {
		public NegativeHalfDepth() {
		}

		public double getDouble(Object dataHolder) {
			Node node = (Node)dataHolder;
			// Minus half the node's width, e.g. -15 for width 30; the holder must be a Node of a
			// LayoutGraph, or the casts throw.
			return -0.5D * ((LayoutGraph)node.getGraph()).getWidth(node);
		}
	}

	public static final class NegativeHalfKey extends AbstractDataReader {
		public NegativeHalfKey() {
		}

		public double getDouble(Object dataHolder) {
			Node node = (Node)dataHolder;
			// Same value as NegativeHalfDepth.
			return -0.5D * ((LayoutGraph)node.getGraph()).getWidth(node);
		}
	}

	public static final class NegativeHalfDistance extends AbstractDataReader {
		public NegativeHalfDistance() {
		}

		public double getDouble(Object dataHolder) {
			Node node = (Node)dataHolder;
			// Same value as NegativeHalfDepth.
			return -0.5D * ((LayoutGraph)node.getGraph()).getWidth(node);
		}
	}

	public static final class PositiveHalfKey extends AbstractDataReader {
		public PositiveHalfKey() {
		}

		public double getDouble(Object dataHolder) {
			Node node = (Node)dataHolder;
			// Plus half the node's width, e.g. 15 for width 30.
			return 0.5D * ((LayoutGraph)node.getGraph()).getWidth(node);
		}
	}
}
