/*
 * Runs the child layouter, then walks every node and its edges and moves an edge's end point at
 * that node onto the node's bounds when it lies outside them. The first edge point is checked when
 * the node is the source, and the last when it is the target. An edge is therefore handled once
 * from each end, and a self-loop both times. The point list is written back with setEdgePoints.
 * The loops stop early once OrthogonalEdgeRouter.abortFlag is set.
 */
package y.c.o;

import app.layout.AbstractLayoutStage;
import app.layout.LayoutGraph;
import layout.orthogonal.OrthogonalEdgeRouter;

/**
 * Moves the first and the last point of the edge paths at each node into
 * the bounds of that node.
 */
public class EdgeEndClampStage extends AbstractLayoutStage {

	/**
	 * Without a child this reports true, because doLayout then only clamps the points already
	 * present.
	 */
	public boolean canLayout(final LayoutGraph graph) {
		final app.layout.LayouterKeys aux = getChild();
		return null == aux || aux.canLayout(graph);
	}


	public void doLayout(final LayoutGraph graph) {
		final app.layout.LayouterKeys aux = getChild();
		if (aux != null) {
			aux.doLayout(graph);
		}
		// The child has already run, so the clamping acts on the paths it produced.
		final y.graph.NodeCursor nodeCursor = graph.nodes();
		nodes: while (nodeCursor.ok()) {
			final y.graph.Node node = nodeCursor.node();
			final y.graph.EdgeCursor edgeCursor = node.edges();
			edges: while (edgeCursor.ok()) {
				final y.graph.Edge edge = edgeCursor.edge();
				final y.graph.Config bends = graph.getEdgePoints(edge);

				if (edge.source() == node) {
					final y.graph.ListCell c1 = bends.getCell(0);
					final app.geometry.Point2 p1 = (app.geometry.Point2) c1.getInfo();
					final app.layout.MutableBounds nb = graph.getNodeLayout(node);
					// The point counts as outside if any of the four comparisons fails; points on
					// the border count as inside.
					if (!(p1.getY() >= nb.getY())
							|| !(p1.getY() <= nb.getY() + nb.getHeight()) || !(p1.getX() >= nb.getX())
							|| !(p1.getX() <= nb.getX() + nb.getWidth())) {
						clampToBounds(nb, c1);
					}
				}
				if (edge.target() == node) {
					final y.graph.ListCell c2 = bends.getCell(bends.size() - 1);
					final app.geometry.Point2 p2 = (app.geometry.Point2) c2.getInfo();
					final app.layout.MutableBounds nb = graph.getNodeLayout(node);
					if (!(p2.getY() >= nb.getY())
							|| !(p2.getY() <= nb.getY() + nb.getHeight()) || !(p2.getX() >= nb.getX())
							|| !(p2.getX() <= nb.getX() + nb.getWidth())) {
						clampToBounds(nb, c2);
					}
				}
				graph.setEdgePoints(edge, bends);

				edgeCursor.next();
				if (OrthogonalEdgeRouter.abortFlag) {
					break edges;
				}
			}
			nodeCursor.next();
			if (OrthogonalEdgeRouter.abortFlag) {
				break nodes;
			}
		}
	}


	/**
	 * Clamps y before x, and each step builds a new Point2 from the previous result; for bounds
	 * (0,0,10,10) and point (15,-5), y becomes 0 and then x becomes 10, giving (10,0).
	 */
	private void clampToBounds(final app.layout.MutableBounds nb, y.graph.ListCell bend) {
		app.geometry.Point2 p = (app.geometry.Point2) bend.getInfo();
		if (p.getY() < nb.getY()) {
			p = new app.geometry.Point2(p.x, nb.getY());
			bend.setInfo(p);
		}
		if (p.getX() < nb.getX()) {
			p = new app.geometry.Point2(nb.getX(), p.y);
			bend.setInfo(p);
		}
		if (p.getY() > nb.getY() + nb.getHeight()) {
			p = new app.geometry.Point2(p.x, nb.getY() + nb.getHeight());
			bend.setInfo(p);
		}
		if (p.getX() > nb.getX() + nb.getWidth()) {
			p = new app.geometry.Point2(nb.getX() + nb.getWidth(), p.y);
			bend.setInfo(p);
		}
	}
}
