package y.layout.router.polyline;

import java.util.List;

/**
 * abstract base class providing template methods for the cost computation used
 * while routing.
 */
public abstract class RouterBase {

	/**
	 * flag checked by the loops of the routing classes; when set, the loops stop early.
	 */
	public static boolean abortRequested;

	/** Loop-guard flag read by the routing stages; it stays false. */
	public static boolean debug;

	private LayoutContext context;
	private NodeInfo layout;
	// number of neighbors whose segment cost has not been computed yet
	private int pendingCount;

	/**
	 * returns the current layout context.
	 */
	protected LayoutContext getContext() {
		return context;
	}

	/**
	 * returns the current layout.
	 */
	protected NodeInfo getLayout() {
		return layout;
	}
	
	/**
	 * sets the current layout context.
	 */
	protected void setContext(LayoutContext context) {
		this.context = context;
	}

	/**
	 * sets the current layout.
	 */
	protected void setLayout(NodeInfo layout) {
		this.layout = layout;
	}

	/**
	 * template method, does nothing by default.
	 * 
	 * @see y.layout.router.polyline.RouterBase#reset()
	 */
	protected void onLayoutBound(NodeInfo layout) {
	}

	/**
	 * template method to process all items in the given list, does nothing by default.
	 */
	protected void processItems(List items) {
	}

	/**
	 * template method to calculate costs of the given path step, returns 0 by default.
	 * @see #computeSegmentCost
	 */
	protected double computeCost(PathStep path) {
		return 0;
	}

	/**
	 * template method to compute a certain segment cost, returns 0 by default.
	 * @param path        the current path step.
	 * @param edgeInfo    the current routing node.
	 * @param adjacency   the adjacency to be evaluated.
	 * @param adjcostInfo the state of the adjacency.
	 * @param cost        the current cost.
	 * 
	 */
	protected double computeSegmentCost(
		PathStep path,
		final RoutingNode edgeInfo,
		final CellBorder adjacency,
		EdgeRouteState adjcostInfo,
		double cost) {
		return 0;
	}

	 /*
	  * Calculate the costs in a batch for all neighbors.
	  */
	void computeSegmentCosts(
		final PathStep path,
		final RoutingNode edgeInfo,
		final CellBorder[] currentNeighbors,
		final EdgeRouteState[] adjNeighborhoodCostInfos,
		final double[] newCosts,
		final double[] currentCosts
		) {
		
		// The flag is read once, before the loop, so setting it while the loop runs has no effect
		// on this batch. When it is already set, only the first neighbor is computed and the
		// remaining entries of newCosts keep their old values.
		final boolean abort = abortRequested;
		// pendingCount ends at zero after a full pass. After an early stop it keeps the number of
		// neighbors that were skipped.
		pendingCount = currentNeighbors.length;
		int i = 0;
		for (; i < currentNeighbors.length; ++i) {
			// All four arrays are parallel and indexed by neighbor, so each must be at least as
			// long as currentNeighbors.
			newCosts[i] = computeSegmentCost(
				path,
				edgeInfo,
				currentNeighbors[i],
				adjNeighborhoodCostInfos[i],
				currentCosts[i]);
			pendingCount--;
			if( abort ) break;
		}
	}

	/**
	 * template method, returns 0 by default.
	 */
	protected double computeMinimum(PathStep current) {
		return 0;
	}

	/**
	 * Returns true by default, so every path step is handled unless a subclass narrows it.
	 */
	protected boolean isApplicable(PathStep current) {
		return true;
	}

	/**
	 * template method, does nothing by default.
	 */
	protected void onEvent(RoutePath event) {
	}

	/**
	 * template method, does nothing by default.
	 */
	protected void onLayerReady(NodeInfo layer) {
	}

	/**
	 * template method, does nothing by default.
	 */
	protected void processLayer(NodeInfo layer) {
	}

	/**
	 * template method, does nothing by default.
	 */
	protected void removeLayer(NodeInfo layer) {
	}

	/**
	 * template method, does nothing by default.
	 */
	protected void applyStyle(PathInfoMap paths) {
	}

	/**
	 * clears the references to the current layout context and layout.
	 */
	protected void reset() {
		// After this call, getContext and getLayout return null until they are set again.
		context = null;
		layout = null;
	}

	void configureString(String key, double value, boolean isMapping) {
	}

	void configureDouble(String key, double value, boolean isMapping) {
	}

	void configureArray(String key, double[] value, boolean isBendMapping) {
	}
}
