package y.layout.router.polyline;

/**
 * Holder of the flag that the polyline routing loops read to stop early. Nothing in the router
 * sets it; it stays false unless a caller sets it.
 */
public class PolylineRouter {

	/** When true, the loops that read it stop early. */
	public static boolean cancelled;
}
