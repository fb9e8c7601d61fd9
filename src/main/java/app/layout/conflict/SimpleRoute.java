/*
 * Supplies the candidate positions of one edge label straight from its label model provider,
 * without grid routing. route fills the inherited path, and restore resets the spec's user data to
 * the provider's default model.
 */
package app.layout.conflict;

import app.geometry.Label;
import y.graph.Config;
import y.graph.Edge;
import app.layout.LabelModelProvider;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import app.layout.MutableBounds;
import app.layout.OrientedEdgeLayout;
import app.layout.PortLayoutSpec;

/**
 * Route of a single edge label.
 */
class SimpleRoute extends RouteBase {

	/**
	 * Edge.
	 */
	PortLayoutSpec edge;

    /**
     * Initializes position instance.
	 * @param index label index
	 * @param edge edge
	 */
	public SimpleRoute(int index, PortLayoutSpec edge) {
		super(index);
		this.layer = MODE_SINGLE;
		this.edge = edge;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void route(LayoutGraph graph) {
		final LabelModelProvider provider = edge.createPortCalculator();
		Object userData = edge.getUserData();
		final Edge gedge = graph.getOwnerEdge(edge);
		// A done label gets one candidate: the box its provider yields for the stored user data,
		// or for the default model when none is stored. Without a provider, path keeps its
		// previous value.
		if (isDone()) {
			if (provider == null) {
				return;
			}
			if (userData == null) {
				userData = provider.getLabelModel();
			}
			final LayoutPath routePath = graph.getLayoutPath(gedge);
			final MutableBounds sourceRect = graph.getNodeLayout(gedge.source());
			final MutableBounds targetRect = graph.getNodeLayout(gedge.target());

			final Label label = provider.createLabelLayout(edge.getLabel().getNodeSize(),
				routePath, sourceRect, targetRect, userData);
			final OrientedEdgeLayout edgeLabel = new OrientedEdgeLayout(label, userData, edge, false);
			path = new Config();
			path.add(edgeLabel);
			if (!AbstractLabelingAlgorithm.trace) {
				return;
			}
		}
		if (provider == null) {
			return;
		}
		// Otherwise every position the provider offers becomes a candidate.
		path = provider.createLabelPosition(edge, graph.getLayoutPath(gedge),
				graph.getNodeLayout(gedge.source()), graph.getNodeLayout(gedge.target()));
	}

	/**
	 * Resets the label model parameter to the provider's default.
	 */
	public void restore() {
		// After this, a route with isDone set yields the model's default position.
		if (edge.createPortCalculator() != null) {
			edge.setUserData(edge.createPortCalculator().getLabelModel());
		}
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public String toString() {
		return edge.toString();
	}
}
