package app.layout;

import app.geometry.NodeSize;
import app.geometry.Point2;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import y.graph.Node;

/**
 * A layout stage that guarantees certain minimal node dimensions.
 *
 */
public class MinimumSizeEnforcer extends AbstractLayoutStage {

	private double minWidth,minHeight;
	/**
	 * Creates a new instance of <code>MinimumSizeEnforcer</code> with the
	 * specified minimum node dimensions and a given core layout algorithm.
	 */
	public MinimumSizeEnforcer(LayouterKeys coreLayout, double minWidth, double minHeight) {
		super();
		this.minHeight = minHeight;
		this.minWidth = minWidth;
		addChild(coreLayout);
	}

	public MinimumSizeEnforcer(LayouterKeys coreLayout) {
		this(coreLayout, 1d, 1d);
	}

	public boolean canLayout(LayoutGraph graph) {
		return canLayoutCore(graph);
	}

	/**
	 * First enforces the guaranteed minimum node dimensions and then invokes
	 * the layout algorithm of its child. After the layout step, all nodes are
	 * reset to their original dimensions.
	 */
	public void doLayout(LayoutGraph graph) {
		NodeMap origSize = graph.createNodeMap();
		NodeList enlarged = new NodeList();

		NodeCursor nc = graph.getNodeCursor();
		while (nc.ok()) {
			Node node = nc.node();
			NodeSize dim = graph.getSize(node);
			// Width and height are enlarged independently; with the default 1 by 1 minimum, a 0.5
			// by 3 node becomes 1 by 3.
			if (dim.getWidth() < minWidth || dim.getHeight() < minHeight) {
				// Only enlarged nodes are recorded and restored; all others keep whatever size the
				// child gives them.
				origSize.set(node, dim);
				graph.setSize(node, Math.max(minWidth, dim.getWidth()),
						Math.max(minHeight, dim.getHeight()));
				enlarged.add(node);
			}
			nc.next();
		}
		doLayoutCore(graph);

		nc = enlarged.nodes();
		while (nc.ok()) {
			Node node = nc.node();
			NodeSize dim = (NodeSize) origSize.get(node);
			// The center is read before shrinking, so the node keeps the center the child chose
			// rather than its top-left corner.
			Point2 ctr = graph.getCenter(node);
			graph.setSizeFrom(node, dim);
			graph.setCenter(node, ctr);
			nc.next();
		}
		graph.disposeNodeMap(origSize);
	}
}
