/*
 * Turns graph change events into deferred updates of a LayoutMapper: each handler wraps its work
 * in a Runnable handed to EdgeInfo.schedule, so the mapping changes when that Runnable runs, not
 * while the event is delivered. Created or reinserted nodes and edges are mapped. After a removal,
 * the mapped counterpart is refreshed if there is one, and the weights of neighboring nodes are
 * reset from their temperatures.
 */
package app.layout.force;

import y.graph.Edge;
import y.graph.EdgeListener;
import y.graph.GraphEvent;
import y.graph.Node;
import y.graph.NodeCursor;
import app.layout.LayoutMapper;

public class LayouterGraphListener implements EdgeListener  {
	private EdgeInfo layouter;
	private LayoutMapper graph;

	public LayouterGraphListener(EdgeInfo layouter,
								 LayoutMapper graph) {
		if (layouter == null) {
			throw new NullPointerException("layouter must not be null");
		}
		if (graph == null) {
			throw new NullPointerException("graph must not be null");
		}
		this.layouter = layouter;
		this.graph = graph;
	}

	public void onEvent(GraphEvent e) {
		if (e.getType() == GraphEvent.NODE_CREATION || e.getType() == GraphEvent.NODE_REINSERTION) {
			onNodeCreated((Node) e.getData());
		}

		if (e.getType()== GraphEvent.EDGE_CREATION || e.getType() ==  GraphEvent.EDGE_REINSERTION) {
			onEdgeCreated((Edge)e.getData());
		}

		if (e.getType() == GraphEvent.POST_NODE_REMOVAL) {
			updateNode((Node) e.getData());
		}

		if (e.getType() == GraphEvent.POST_EDGE_REMOVAL) {
			updateEdge((Edge)e.getData());
		}
	}

	protected void updateEdge(final Edge edge) {
		layouter.schedule(new Runnable () {
			public void run () {
				Edge newEdge = graph.getMappedEdge(edge);

				// An edge with no mapped counterpart, or whose counterpart is no longer in the
				// mapped graph, is ignored.
				if (newEdge == null) {
					return;
				}

				if (!(graph.containsEdge(newEdge))) {
					return;
				}

				replaceEdge(newEdge, edge);
			}
		});
	}

	protected void replaceEdge(Edge newEdge, Edge edge) {
		graph.refreshEdge(newEdge);
		updateNodeWeights(edge.source());
		updateNodeWeights(edge.target());
	}

	protected void updateNode(final Node node) {
		layouter.schedule(new Runnable () {
			public void run() {
				Node newNode = graph.getMappedNode(node);

				if (newNode == null) {
					return;
				}
				replaceNode(newNode, node);
			}
		});
	}

	protected void replaceNode(Node newNode, Node node) {
		graph.refreshNode(newNode);
		updateNodeWeights(node);
	}

	protected void onEdgeCreated(final Edge edge) {
		layouter.schedule(new Runnable () {
			public void run() {
				graph.mapEdge(edge);
			}
		});
	}

	protected void onNodeCreated(final Node node) {
		layouter.schedule(new Runnable() {
			public void run() {
				graph.mapNode(node);
			}
		});
	}

	/**
	 * Each neighbor's weight becomes its temperature plus 0.5, capped at 1: 0.2 gives 0.7, 0.7
	 * gives 1, and a neighbor without a NodeContext counts as temperature 0 and gets 0.5. With
	 * ForceLayout.debugFlag set, only the first neighbor is updated.
	 */
	protected void updateNodeWeights(Node node) {
		boolean debugFlag = ForceLayout.debugFlag;

		for (NodeCursor nodeCursor = node.neighbors(); nodeCursor.ok(); nodeCursor.next()) {
			Node currentNode = nodeCursor.node();

			double currentTemperature = 0;
			NodeContext nodeData = layouter.getNodeContext(currentNode);
			if (nodeData != null) {
				currentTemperature = nodeData.getTemperature();
			}

			layouter.getNodeWeights().setDouble(currentNode, Math.min(1, (currentTemperature + 0.5d)));
			if (debugFlag) {
				break;
			}
		}
	}
}
