package y.c.c.b;

import graph.cursor.ac;
import graph.cursor.h;
import graph.cursor.n;
import y.graph.j;

/**
 * Carries edge flags and levels over to edges created by splitting or merging, and onto each
 * edge's partner.
 */
public class b implements ac {

	private j d;
	private j h;
	private j f;
	private j g_3;
	private h e;

	public b(h partners, j leftFlags, j rightFlags, j fixedFlags, j levels) {
		this.d = leftFlags;
		this.f = rightFlags;
		this.h = fixedFlags;
		this.g_3 = levels;
		this.e = partners;
	}

	public void a(y.d.h edge, n[] ports, n[] otherPorts) {
	}

	public void a(y.d.h edge, y.d.h[] edges) {
		boolean leftFlag = d.if_(edge);
		boolean rightFlag = f.if_(edge);
		boolean fixedFlag = h.if_(edge);
		int level = g_3.a(edge);
		y.d.h partner = e.byte_(edge);
		boolean partnerLeftFlag = (partner == null) ? false : d.if_(partner);
		boolean partnerRightFlag = (partner == null) ? false : f.if_(partner);
		boolean partnerFixedFlag = (partner == null) ? false : h.if_(e.byte_(edge));
		y.d.h last = null;
		for (int i = 0; i < edges.length; i++) {
			last = edges[i];
			last = e.byte_(last);

			d.a(edges[i], leftFlag);
			d.a(last, partnerLeftFlag);

			f.a(edges[i], rightFlag);
			f.a(last, partnerRightFlag);

			g_3.a(edges[i], level);
			g_3.a(last, level);
		}
		// The partner's fixed flag goes only to the last piece's partner and the edge's own flag
		// only to the first piece. With a fixed edge, edges must be non-empty.
		if (partnerFixedFlag) {
			h.a(last, true);
		}
		if (fixedFlag) {
			h.a(edges[0], true);
		}
	}

	/**
	 * The result is fixed if any input is fixed. All other values come from edges[0], so edges
	 * must not be empty.
	 */
	public void a(y.d.h[] edges, y.d.h resulting) {
		boolean fixedFlag = false;
		boolean partnerFixedFlag = false;
		for (int i = 0; i < edges.length; i++) {
			y.d.h edge = edges[i];
			y.d.h partner = e.byte_(edge);
			if (h.if_(edge)) {
				fixedFlag = true;
			}
			if (h.if_(partner)) {
				partnerFixedFlag = true;
			}
		}
		if (fixedFlag) {
			h.a(resulting, true);
		}
		if (partnerFixedFlag) {
			h.a(e.byte_(resulting), true);
		}
		boolean leftFlag = d.if_(edges[0]);
		boolean rightFlag = f.if_(edges[0]);
		int level = g_3.a(edges[0]);
		y.d.h partner = e.byte_(edges[0]);
		boolean partnerLeftFlag = d.if_(partner);
		boolean partnerRightFlag = f.if_(partner);

		partner = e.byte_(resulting);

		d.a(resulting, leftFlag);
		d.a(partner, partnerLeftFlag);

		f.a(resulting, rightFlag);
		f.a(partner, partnerRightFlag);

		// The edge and its partner always share the same level.
		g_3.a(resulting, level);
		g_3.a(partner, level);
	}

	public void if_(y.d.h edge, n[] ports, n[] otherPorts) {
	}

}
