package graph.algorithms;

/**
 * Shared switches of the algorithms in this package.
 */
public class Options {

	/**
	 * Read by the loops of BucketQueue, NodeOrdering and PlanarityTester. Nothing sets it; while
	 * it is false the loops run to completion.
	 */
	public static boolean stopped = false;

	private Options() {
	}
}
