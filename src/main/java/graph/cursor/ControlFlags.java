package graph.cursor;

/**
 * Shared switches of the classes in this package.
 */
public class ControlFlags {

	/**
	 * Read by the loop of EdgeReverser. Nothing sets it; while it is false the loop runs to
	 * completion.
	 */
	public static boolean stopped = false;

	private ControlFlags() {
	}
}
