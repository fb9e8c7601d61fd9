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
					final y.b.m p1 = (y.b.m) c1.getInfo();
					final y.c.as nb = graph.try_(node);
					if (!(p1.if_() >= nb.a())
							|| !(p1.if_() <= nb.a() + nb.for_()) || !(p1.a() >= nb.do_())
							|| !(p1.a() <= nb.do_() + nb.if_())) {
						a(nb, c1);
					}
				}
				// A self-loop matches both checks, so both of its end points are moved.
				if (edge.target() == node) {
					final y.graph.ListCell c2 = bends.getCell(bends.size() - 1);
					final y.b.m p2 = (y.b.m) c2.getInfo();
					final y.c.as nb = graph.try_(node);
					if (!(p2.if_() >= nb.a())
							|| !(p2.if_() <= nb.a() + nb.for_()) || !(p2.a() >= nb.do_())
							|| !(p2.a() <= nb.do_() + nb.if_())) {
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
		y.b.m p = (y.b.m) bend.getInfo();
		if (p.if_() < nb.a()) {
			p = new y.b.m(p.a, nb.a());
			bend.a(p);
		}
		if (p.a() < nb.do_()) {
			p = new y.b.m(nb.do_(), p.for_);
			bend.a(p);
		}
		if (p.if_() > nb.a() + nb.for_()) {
			p = new y.b.m(p.a, nb.a() + nb.for_());
			bend.a(p);
		}
		if (p.a() > nb.do_() + nb.if_()) {
			p = new y.b.m(nb.do_() + nb.if_(), p.for_);
			bend.a(p);
		}
	}
}
