package app.layout.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import orthogonal.general.OrthogonalCore;
import y.graph.Edge;

/**
 * Edge order of {@link Chain2}: the shortest edges (in grid cells) first, so that they take the
 * inner tracks and the long edges run around them.
 */
public class AlternateStrategy extends DefaultStrategy {

	public List order(final OrthogonalCore core, List edges) {
		List sorted = new ArrayList(super.order(core, edges));
		Collections.sort(sorted, (x, y) -> Integer.compare(length(core, (Edge) x), length(core, (Edge) y)));
		return sorted;
	}

	private static int length(OrthogonalCore core, Edge e) {
		int[] s = core.cell(e.source()), t = core.cell(e.target());
		return Math.abs(s[0] - t[0]) + Math.abs(s[1] - t[1]);
	}
}
