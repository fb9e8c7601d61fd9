/*
 * Builds a cost layer that makes routed paths avoid edge labels. onLayout runs the base layout
 * first, then reads the label option from the config. When the option is on, it places one entry
 * per label, holding its inflated bounds and cost, into the given layer manager. storeEdgeCosts
 * must run after onLayout, since it depends on hasLabels and those entries. It copies the labels
 * and costs found under a routing node into that node's attributes.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Iterator;

import app.geometry.NodeSize;
import app.geometry.Rectangle2;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.LayoutPath;
import app.layout.MutableBounds;
import app.layout.PortLayoutSpec;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;

/**
 * A router that penalizes edge paths that cross edge labels.
 */
class LabelCrossingRouter extends AbstractLayouter {

	/**
	 * Owner object for each layer entry; storeEdgeCosts tells label entries apart from other
	 * owners with an instanceof test.
	 */
	private static class EdgeCost {
		private final PortLayoutSpec edge;
		private final double cost;

		private EdgeCost(PortLayoutSpec edge, double cost) {
			this.edge = edge;
			this.cost = cost;
		}
	}

	//margin added around each label box
	private static final double LABEL_MARGIN = 3.0;

	// true if label crossing costs are enabled
	boolean hasLabels;

	/*
	 * fill the edge cost layer.
	 */
	public void onLayout(LayoutContext context, PathLayerManager layerManager) {
		// The abort flag is read once here, so the loop checks below see only its value at method
		// entry.
		final boolean abort = RouterBase.abortRequested;
		super.onLayout(context, layerManager);
		PolylineRouter config = context.getConfig();
		// Kept in a field so storeEdgeCosts can skip its work when label costs are off.
		hasLabels = config.isConsiderEdgeLabels(); 
		if (!hasLabels) {
			return;
		}

		// Optional per-label factor map; when it is absent, each label gets the fixed cost 1.0.
		DataMap costfactors = context.getGraph().getDataMap("y.layout.router.polyline.EdgeRouter.LABEL_CROSSING_COST_FACTOR_DPKEY");
		LayoutGraph graph = context.getGraph();
		DataMap ignoreLabelKeyMap = graph.getDataMap(LayoutKeys.ignoreLabelKey);
		
		//insert edge costs using the label bounds
		for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
			Edge adjacency = ec.edge();
			if (config.isIgnored(adjacency, graph)) {
				continue;
			}
			final LayoutPath layoutPath = graph.getLabelLayout(adjacency);
			final MutableBounds source = graph.getNodeBounds(adjacency.source());
			final MutableBounds target = graph.getNodeBounds(adjacency.target());
			PortLayoutSpec [] portSpecs = graph.getEdgeLabels(adjacency);
			for (int i = 0; i < portSpecs.length; i++) {
				PortLayoutSpec specSupport = portSpecs[i];
				if( abort ) return;
				
				// Labels flagged in the optional ignore map add no entry and so never cost
				// anything to cross.
				if (ignoreLabelKeyMap != null && ignoreLabelKeyMap.getBoolean(specSupport)) {
					continue;
				}
				Rectangle2 labelBox = createCrossingBox(specSupport, layoutPath, source, target);
				double cost = 1.0d;
				if (costfactors != null) {
					cost = costfactors.getDouble(specSupport);
				}
				// The inflated box is the key in the layer, so routing nodes that overlap it later
				// find this label's cost as a child entry.
				layerManager.addEntry(labelBox, new EdgeCost(specSupport, cost));
				if( abort ) return;
			}
		}
	}

	/**
	 * Computes the label's placed bounds from its model parameter and the edge path between the
	 * two node bounds, then grows the box by LABEL_MARGIN on every side; for example, a 30x12 box
	 * at (10,20) becomes a 36x18 box at (7,17).
	 */
	private static Rectangle2 createCrossingBox(PortLayoutSpec specSupport, LayoutPath layoutPath, MutableBounds source, MutableBounds target) {
		// compute label bounds
		NodeSize size = specSupport.getBox().getSize();
		Rectangle2 crossingRectangle = specSupport.createPortCalculator().createLabelLayout(size, layoutPath, source, target, specSupport.getModelParameter()).getBounds();
		return new Rectangle2(crossingRectangle.getX() - LABEL_MARGIN, crossingRectangle.getY() - LABEL_MARGIN, crossingRectangle.getWidth() + 2d * LABEL_MARGIN, crossingRectangle.getHeight() + 2d * LABEL_MARGIN);
	}

	/**
	 * Collects the EdgeCost owners among the layer entries under routingNode, skipping other owner
	 * types.
	 */
	public void storeEdgeCosts(RoutingNode routingNode) {
		//store edge costs only if label crossing costs are enabled
		final boolean abort = RouterBase.abortRequested;
		if (!hasLabels) {
			return;
		}
		ArrayList edges = new ArrayList();
		ArrayList costs = new ArrayList();
		for (Iterator it = getLayerManager().getChildren(routingNode).iterator(); it.hasNext();) {
			BoundsOwner bounds = (BoundsOwner) it.next();
			if (bounds.getOwner() instanceof EdgeCost) {
				EdgeCost edgeCost = (EdgeCost) bounds.getOwner();
				edges.add(edgeCost.edge);
				costs.add(new Double(edgeCost.cost));
				if( abort ) return;
			}
		}
		
		//save edges and costs
		if (edges.size() > 0) {
			// The two lists are parallel, so costs index i belongs to the label at edges index i.
			// They are stored only when at least one label was found.
			routingNode.putAttribute(DataKeys.EDGES, edges);
			routingNode.putAttribute(DataKeys.crossingCosts, costs);
		}
	}

}
