package y.c.h;

import app.layout.bh;

class af implements ai {

	public af() {
	}

	public void a(bh graph, y.d.i index, y.d.i dummyOwner) {
		y.d.l cell = graph.v().try_();
		while (cell != null) {
			final y.d.h edge = (y.d.h) cell.a();
			a(graph, edge, index, dummyOwner);
			cell = cell.if_();
		}
	}

	public y.d.y_2 a(bh graph, y.d.h edge, y.d.i index, y.d.i dummyOwner) {
		y.d.y_2 src = edge.j();
		y.d.y_2 tgt = edge.h();
		final int srcIndex = index.a(src);
		final int tgtIndex = index.a(tgt);
		final int dist = tgtIndex - srcIndex;
		// Only edges whose target index is at least two above the source index are split; shorter
		// or backward edges return null.
		if (dist > 1) {
			y.d.y_2 a = src;
			y.d.y_2 b = null;
			y.d.i eindex = c.try__2(graph);
			// Creates dist - 1 dummies; e.g. source index 2 and target index 5 give dummies at
			// indices 3 and 4.
			for (int i = dist - 1; i > 0; i--) {
				b = graph.try__2();
				eindex.a(b, c.lJ);
				graph.a(b, 1.0, 1.0);
				graph.a(b, y.b.m.if_);
				y.d.h e = graph.a(a, b);
				
				// The first segment takes over data of the original edge
				if (a == src) {
					graph.a(e, graph.void__3(edge));
				}
				index.a(b, index.a(a)+1);
				// Every dummy of the chain maps to the same original edge, which if_ uses to
				// rebuild it.
				dummyOwner.a(b, edge);
				a = b;
			}		

			y.d.h e = graph.a(b, tgt);
			graph.do__6(e, graph.h(edge));
			// The original edge is taken out here; if_ restores it through graph.a.
			graph.case__2(edge);
			return b;
		}
		return null;
	}
	
	public void if_(bh graph, y.d.i index, y.d.i dummyOwner) {
		y.d.e nc = graph.b();
		for (; nc.do_(); nc.if_()) {
			y.d.y_2 node = nc.c();
			y.d.h dummy = (y.d.h) dummyOwner.for_(node);
			// All dummies of one chain share the edge, so the do__4 test restores and reroutes it
			// only once.
			if (dummy != null && !graph.do__4(dummy)) {
				// Walk back to the first dummy node of the chain
				y.d.y_2 m = node;
				y.d.y_2 rm = m.d().j();
				while (dummyOwner.for_(rm) != null) {
					m = rm;
					rm = m.d().j();
				}
				graph.a(dummy);
				node = m;

				y.d.h reverse = node.d();
				y.d.ab bends = new y.d.ab();

				// Collect the points of all segments up to the original target
				do {
					if (dummyOwner.for_(reverse.h()) != null) {
						y.b.m sp = graph.f(reverse);
						bends.add(sp);
						bends.a(graph.c(reverse));
						y.b.m tp = graph.b(reverse);
						// A segment whose end equals its start adds only one point.
						if (!tp.equals(sp)) bends.add(tp);
						reverse = reverse.h().goto_();
					}else {
						y.b.m sp = graph.f(reverse);
						bends.add(sp);
						bends.a(graph.c(reverse));
						y.b.m tp = graph.b(reverse);
						if (!tp.equals(sp)) bends.add(tp);
						break;
					}
				} while (true);

				graph.if__11(dummy, bends);
			}
		}

		// Dummies are removed in a second pass because the walk above still needs them.
		nc = graph.b();
		for (; nc.do_(); nc.if_()) {
			y.d.y_2 node = nc.c();
			Object dummy = dummyOwner.for_(node);
			if (dummy != null) {
				graph.if__3(node);
			}
		}
	}
	
}
