package app.layout.flow;

import java.util.List;

import orthogonal.general.OrthogonalCore;

/**
 * Edge order of {@link Chain2}: edges between the same two nodes one after the other, so that they
 * take neighbouring tracks.
 */
public class DefaultStrategy {

	/**
	 * Returns the edges in the order they are routed; where the order of their tracks is free, the
	 * first get the tracks nearer the top or left of a channel.
	 */
	public List order(OrthogonalCore core, List edges) {
		new y.c.c.d.ParallelEdgeSorter().sort(core);
		return edges;
	}
}
