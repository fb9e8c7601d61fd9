package y.c.o;

import app.layout.a3;
import app.layout.bh;

/**
 * Moves the first and the last point of the edge paths at each node into
 * the bounds of that node.
 */
public class e extends a3 {

	public boolean a(final bh graph) {
		final y.c.an aux = f9();
		// Without a core layouter, any graph is accepted.
		return null == aux || aux.a(graph);
	}


	public void if_(final bh graph) {
		final boolean aborted_ = j.v2;
		final y.graph.NodeCursor nodeCursor = graph.b();
		// Each edge is visited at both of its end nodes. Each end point is checked only at the
		// node it belongs to.
		nodes: while (nodeCursor.ok()) {
			final y.graph.Node node = nodeCursor.node();
			final y.graph.EdgeCursor edgeCursor = node.edges();
			edges: while (edgeCursor.ok()) {
				final y.graph.Edge edge = edgeCursor.edge();
				final y.graph.Config bends = graph.goto_(edge);

				if (edge.source() == node) {
					// The source end is the first point of the path, and the target end is the
					// last.
					final y.graph.ListCell c1 = bends.getCell(0);
					final app.geometry.Point2 p1 = (app.geometry.Point2) c1.getInfo();
					final y.c.as nb = graph.try_(node);
					if (!(p1.getY() >= nb.a())
							|| !(p1.getY() <= nb.a() + nb.for_()) || !(p1.getX() >= nb.do_())
							|| !(p1.getX() <= nb.do_() + nb.if_())) {
						a(nb, c1);
					}
				}
				// A self-loop matches both checks, so both of its end points are moved.
				if (edge.target() == node) {
					final y.graph.ListCell c2 = bends.getCell(bends.size() - 1);
					final app.geometry.Point2 p2 = (app.geometry.Point2) c2.getInfo();
					final y.c.as nb = graph.try_(node);
					if (!(p2.getY() >= nb.a())
							|| !(p2.getY() <= nb.a() + nb.for_()) || !(p2.getX() >= nb.do_())
							|| !(p2.getX() <= nb.do_() + nb.if_())) {
						a(nb, c2);
					}
				}
				// The point list is written back for every edge, changed or not.
				graph.if__11(edge, bends);

				edgeCursor.next();
				if (aborted_) {
					break edges;
				}
			}
			nodeCursor.next();
			if (aborted_) {
				break nodes;
			}
		}
	}


	/**
	 * Each coordinate is clamped separately, so a point beyond two limits ends on a corner of the
	 * bounds.
	 */
	private void a(final y.c.as nb, y.graph.ListCell bend) {
		app.geometry.Point2 p = (app.geometry.Point2) bend.getInfo();
		if (p.getY() < nb.a()) {
			p = new app.geometry.Point2(p.x, nb.a());
			bend.a(p);
		}
		if (p.getX() < nb.do_()) {
			p = new app.geometry.Point2(nb.do_(), p.y);
			bend.a(p);
		}
		if (p.getY() > nb.a() + nb.for_()) {
			p = new app.geometry.Point2(p.x, nb.a() + nb.for_());
			bend.a(p);
		}
		if (p.getX() > nb.do_() + nb.if_()) {
			p = new app.geometry.Point2(nb.do_() + nb.if_(), p.y);
			bend.a(p);
		}
	}
}
