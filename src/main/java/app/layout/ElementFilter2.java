package app.layout;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * A layout stage that hides all un-selected nodes, and all edges with an
 * un-selected end node, from the {@link LayoutGraph} while the child layouter
 * runs, and re-inserts them afterwards.
 */
public class ElementFilter2 extends AbstractLayoutStage
{
	// key of the data map holding the selection flags
	Object defaultKey = LayouterKeys.SELECTED_NODES_KEY;
	// removed elements
	EdgeList removedEdges = new EdgeList();
	/**
	 * Both lists are filled when elements are hidden and emptied again on restore, so one instance
	 * can run repeatedly.
	 */
	NodeList removedNodes = new NodeList();

	/**
	 * Creates a new ElementFilter2 with the specified child layouter.
	 */
	public ElementFilter2(LayouterKeys sKeys)
	{
		this();
		addChild( sKeys );
	}

	/**
	 * Creates a new ElementFilter2 instance.
	 */
	public ElementFilter2()
	{
	}

	/**
	 * Returns the key of the data map that holds a <code>boolean</code> flag
	 * for each node telling whether it is selected.
	 * By default this is {@link LayouterKeys#SELECTED_NODES_KEY}.
	 * @see #setDefaultKey(Object)
	 */
	public Object getDefaultKey()
	{
		return defaultKey;
	}

	/**
	 * Sets the key of the data map that holds a <code>boolean</code> flag
	 * for each node telling whether it is selected.
	 * @throws IllegalArgumentException if the key is <code>null</code>
	 * @see #getDefaultKey()
	 */
	public void setDefaultKey(Object defaultKey)
	{
		if ( defaultKey == null ) throw new IllegalArgumentException("null");
		this.defaultKey = defaultKey;
	}

	/**
	 * Runs the child layouter on the graph with the filtered elements hidden
	 * and re-inserts them afterwards. Does nothing if there is no child layouter.
	 */
	public void doLayout(LayoutGraph mgs)
	{
		if(getChild() != null)
		{
			// The child sees only the selected subgraph. Hidden elements come back only after it
			// returns.
			removeFilteredElements(mgs);
			this.doLayoutCore(mgs);
			restoreFilteredElements(mgs);
		}
	}

	/**
	 * Asks the child layouter whether it can handle the graph with the
	 * filtered elements hidden.
	 *
	 * @return the child's answer, or <code>true</code> if there is no child layouter
	 */
	public boolean canLayout(LayoutGraph mgs)
	{
		if(getChild() != null)
		{
			removeFilteredElements(mgs);
			// The graph is restored before the answer is returned, so the caller gets its graph
			// back unchanged.
			boolean result = getChild().canLayout(mgs);
			restoreFilteredElements(mgs);
			return result;
		}

		else
		{
			return true;
		}
	}

	private void removeFilteredElements(Graph mgs)
	{
		boolean earlyExit = LayoutGraph.earlyExit;

		// Without a selection map nothing is hidden, and the child sees the whole graph.
		DataMap scaleInfo = mgs.getDataMap(this.getDefaultKey());
		if(scaleInfo != null)
		{
			// Edges are hidden before nodes so that each edge with an unselected end is recorded
			// in removedEdges itself.
			EdgeCursor ec = mgs.edgeCursor();

			while(ec.ok())
			{
				Edge e = ec.edge();
				if (earlyExit) {
					return;
				}

				if(!scaleInfo.getBool(e.getSource()) ||
					!scaleInfo.getBool(e.getTarget()))
				{
					removedEdges.append(e);
					mgs.hideEdge(e);
				}

				ec.next();
				if (earlyExit) {
					break;
				}
			}

			NodeCursor nc = mgs.nodeCursor();

			do
			{
				if (!nc.ok()) {
					break;
				}

				if(!scaleInfo.getBool(nc.node()))
				{
					removedNodes.append(nc.node());
					mgs.hideNode(nc.node());
				}

				nc.next();
			} while(!earlyExit);
		}
	}

	private void restoreFilteredElements(Graph mgs)
	{
		boolean earlyExit = LayoutGraph.earlyExit;

		// Nodes go back before edges, since an edge can only be reinserted once both of its end
		// nodes are in the graph.
		while(!removedNodes.isEmpty())
		{
			// add back node
			mgs.reinsertNode(removedNodes.popNode());
			if (earlyExit) {
				return;
			}

			if (earlyExit) {
				break;
			}
		}

		while(!removedEdges.isEmpty())
		{
			// add back edge
			mgs.reinsertEdge(removedEdges.popEdge());
			if (earlyExit) {
				break;
			}
		}
	}
}
