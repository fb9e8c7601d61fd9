package y.c.h;

import app.layout.bh;

/**
 * Implemented by af, which splits edges into chains of dummy nodes and merges them back.
 */
interface ai {
	public void a(bh graph, y.d.i index, y.d.i dummyOwner);
	public y.d.y_2 a(bh graph, y.d.h edge, y.d.i index, y.d.i dummyOwner);
	public void if_(bh graph, y.d.i index, y.d.i dummyOwner);
}
