/*
 * Keeps the per-edge sets d, f, h and g_3 consistent when edges are split or merged, treating each
 * edge and its partner from e as a pair. New edges inherit d, f and g_3 values, and h is only ever
 * set, never cleared.
 */
package y.c.c.b;

import graph.cursor.EdgeSplitListener;
import graph.cursor.NodePort;
import graph.cursor.PartnerEdgeMap;
import y.graph.EdgeSet;

public class b implements EdgeSplitListener {

	private EdgeSet d;
	private EdgeSet h;
	private EdgeSet f;
	private EdgeSet g_3;
	private PartnerEdgeMap e;

	public b(PartnerEdgeMap partners, EdgeSet leftFlags, EdgeSet rightFlags, EdgeSet fixedFlags, EdgeSet levels) {
		this.d = leftFlags;
		this.f = rightFlags;
		this.h = fixedFlags;
		this.g_3 = levels;
		this.e = partners;
	}

	public void portsAssigned(y.graph.Edge edge, NodePort[] ports, NodePort[] otherPorts) {
	}

	public void edgeSplit(y.graph.Edge edge, y.graph.Edge[] edges) {
		boolean leftFlag = d.getBool(edge);
		boolean rightFlag = f.getBool(edge);
		boolean fixedFlag = h.getBool(edge);
		int level = g_3.getInt(edge);
		y.graph.Edge partner = e.getPartner(edge);
		// Without a partner, the partner-side values default to false.
		boolean partnerLeftFlag = (partner == null) ? false : d.getBool(partner);
		boolean partnerRightFlag = (partner == null) ? false : f.getBool(partner);
		boolean partnerFixedFlag = (partner == null) ? false : h.getBool(e.getPartner(edge));
		y.graph.Edge last = null;
		for (int i = 0; i < edges.length; i++) {
			last = edges[i];
			last = e.getPartner(last);

			d.setBool(edges[i], leftFlag);
			d.setBool(last, partnerLeftFlag);

			f.setBool(edges[i], rightFlag);
			f.setBool(last, partnerRightFlag);

			g_3.setInt(edges[i], level);
			// Partner pieces take the original edge's own g_3 value, not the partner's.
			g_3.setInt(last, level);
		}
		// After the loop, last holds the partner of the final piece, the only partner piece that
		// receives h.
		if (partnerFixedFlag) {
			h.setBool(last, true);
		}
		if (fixedFlag) {
			// Only the first piece receives h, and reading edges[0] requires a non-empty array.
			h.setBool(edges[0], true);
		}
	}

	public void edgesMerged(y.graph.Edge[] edges, y.graph.Edge resulting) {
		boolean fixedFlag = false;
		boolean partnerFixedFlag = false;
		for (int i = 0; i < edges.length; i++) {
			y.graph.Edge edge = edges[i];
			y.graph.Edge partner = e.getPartner(edge);
			// The result or its partner gets h if any merged edge or partner has it.
			if (h.getBool(edge)) {
				fixedFlag = true;
			}
			if (h.getBool(partner)) {
				partnerFixedFlag = true;
			}
		}
		if (fixedFlag) {
			h.setBool(resulting, true);
		}
		if (partnerFixedFlag) {
			h.setBool(e.getPartner(resulting), true);
		}
		// d, f and g_3 come from the first merged edge only, and its partner supplies the partner
		// side's d and f.
		boolean leftFlag = d.getBool(edges[0]);
		boolean rightFlag = f.getBool(edges[0]);
		int level = g_3.getInt(edges[0]);
		y.graph.Edge partner = e.getPartner(edges[0]);
		boolean partnerLeftFlag = d.getBool(partner);
		boolean partnerRightFlag = f.getBool(partner);

		partner = e.getPartner(resulting);

		d.setBool(resulting, leftFlag);
		d.setBool(partner, partnerLeftFlag);

		f.setBool(resulting, rightFlag);
		f.setBool(partner, partnerRightFlag);

		g_3.setInt(resulting, level);
		g_3.setInt(partner, level);
	}

	public void if_(y.graph.Edge edge, NodePort[] ports, NodePort[] otherPorts) {
	}

}
