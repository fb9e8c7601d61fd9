/*
 * Lays out each connected component of the graph on its own and then lets the first node of each
 * component represent it, sized to the component's bounding box. relaxNodes later moves and
 * rotates every component to match where its representative ended up. layoutAll must run before
 * relaxNodes, which reads positions, components and placer and then clears them. Each method reads
 * OutputRestriction.abortRequested once on entry and, if it is set, cuts its loops short.
 */
package app.layout2;

import app.cursor.GraphEditor;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.layout.LayoutGraph;
import graph.algorithms.Connectivity;
import graph.algorithms.GraphUtils;
import java.awt.Rectangle;
import app.layout.tree.RadialSetup;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Edge;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
   * Lays out the components of a graph one by one and then relaxes the
   * connections between them.
   */
class OrganicLayouter2
{
	LayoutGraph graph;
	/**
	 * Maps each representative node to a rectangle holding the component's bounding-box origin
	 * together with the node's original width and height.
	 */
	NodeMap positions;
	EdgeList[] clusters;
	NodeList[] components;
	GraphEditor placer;
	boolean stopped = false;

	/**
	* Creates a new instance for the given graph.
	*/
	OrganicLayouter2(LayoutGraph graph)
	{
		this.graph = graph;
	}

	/**
	* This method lays out all the substructures of the graph.
	*/
	void layoutAll()
	{
      boolean stop = OutputRestriction.abortRequested;
		positions = graph.createNodeMap();
		placer = new GraphEditor(graph);

		components = Connectivity.connectedComponents(graph);
		clusters = GraphUtils.getComponentEdges(graph, components);

		RadialSetup setup = new RadialSetup();
		if (components.length == 1
			&& components[0].size() == graph.getNodeCount())
		{
			setup.setAngle(360);
            if (stop) setup.setAngle(360);
		}
		else
		{
			setup.setAngle(360);
		}
		// All nodes are hidden so that each component can be reinserted and laid out alone.
		placer.hide(new NodeList(graph.nodes()));

		for (int i = 0; i < clusters.length; i++)
		{

			// The component's edges and their endpoints go back into the graph, so setup.apply and
			// getBoundingBox see only this component.
			routeEdges(clusters[i].cursor());
			setup.apply(graph);

			Node node = components[i].firstNode();
			NodeSize size = graph.getSize(node);
			Rectangle r = graph.getBoundingBox();
			// The representative takes the bounding-box size, and the stored rectangle keeps the
			// old node size. For example, a box at (10,20) of 300x200 and a node of 30x30 give a
			// node of 300x200 and a stored (10,20,30,30).
			graph.setSize(node, r.width, r.height);
			r.setSize((int) size.getWidth(), (int) size.getHeight());
			positions.put(node, r);
            if (stop) break;
			placer.hide(new NodeList(components[i].nodeCursor()));

            if (stop) break;
		}

		placer.end();

		// Every node except the first of each component is hidden, leaving one representative per
		// component.
		outer: for (int i = 0; i < components.length; i++)
		{
			NodeCursor cursor = components[i].nodeCursor();
			if (cursor.valid())
			{
				// the first node is skipped
				cursor.current();
				cursor.next();
				while (cursor.valid())
				{
					placer.hide(cursor.node());
					cursor.next();
                    if (stop) break outer;
				}
			}
            if (stop) break;
		}
	}

	/**
	* This method takes the layouted substructures of the graph and
	* relaxes the connections between these substructures.
	*/
	void relaxNodes()
	{
      boolean stop = OutputRestriction.abortRequested;
		placer.end();

		// IDs start at 1, so 0 marks a node that no component reached.
		int[] componentIDs = new int[graph.getNodeCount()];
		NodeList component = null;
		for (int i = 0, count = components.length; i < count; i++)
		{
			component = components[i];
            if (stop) break;
			NodeCursor cursor = component.nodeCursor();
			while (cursor.valid())
			{
				componentIDs[cursor.node().index()] = i + 1;
				cursor.next();
                if (stop) break;
			}
		}

		for (int i = 0, count = components.length; i < count; i++)
		{
			component = components[i];
			Node center = component.firstNode();
			Point2 centerPos = graph.getCenter(center);
			Rectangle rect = (Rectangle) positions.get(center);
      
			NodeSize centerSize = graph.getSize(center);
			// The width here is still the bounding-box size, so (x1,y1) is the representative's
			// current top-left. For example, centre (400,300) with 300x200 gives (250,200); with a
			// stored origin of (10,20), dx=240 and dy=180.
			double x1 = centerPos.getX() - centerSize.getWidth() / 2.0;
			double y1 = centerPos.getY() - centerSize.getHeight() / 2.0;

			double x2 = rect.x;
			double y2 = rect.y;

			double dx = x1 - x2;
			double dy = y1 - y2;
			graph.setSize(center, rect.width, rect.height);
			graph.setLocation(center, 0, 0);

			int id = componentIDs[center.getIndex()];

			double dirX, dirY, dirLen;
			dirX = dirY = 0.0;
            if (stop) break;
			EdgeCursor cursor = center.adjacentEdges();
			while (cursor.valid())
			{
				Node opposite = cursor.edge().opposite(center);
				// Only edges that lead into another component steer the rotation.
				if (componentIDs[opposite.getIndex()] != id)
				{
					// sum of unit vectors pointing away from other components
					double ox = centerPos.getX() - graph.getX(opposite);
					double oy = centerPos.getY() - graph.getY(opposite);
					double len = Math.sqrt(ox * ox + oy * oy);
					if (len != 0.0)
					{
						dirX += ox / len;
						dirY += oy / len;
					}
				}
				cursor.next();
                if (stop) break;
			}

			// Rotation happens only when at least one of the sums is nonzero.
			if ((dirX != 0.0) || (dirY != 0.0))
			{
				// The sum is normalised so that it can serve as cosine and sine. For example, the
				// unit vectors (1,0) and (0,1) give (0.707,0.707), a 45-degree turn. Opposite
				// vectors cancel to zero, and then no rotation happens.
				dirLen = Math.sqrt(dirX * dirX + dirY * dirY);
				dirX /= dirLen;
				dirY /= dirLen;
				rotateEdges(
					component.nodeCursor(),
					dirX,
					dirY);
			}

			NodeCursor nodes = components[i].nodeCursor();
			while (nodes.valid())
			{
				Node current = nodes.node();
				graph.translate(current, dx, dy);
				nodes.next();
                if (stop) break;
			}
            if (stop) break;
		}
		graph.disposeNodeMap(positions);

		clusters = null;
		components = null;
		placer = null;
	}

	/**
	 * Rotates node positions about the origin. The two arguments must form a unit vector, or the
	 * positions are also scaled.
	 */
	void rotateEdges(NodeCursor nodes, double cosAngle, double sinAngle)
	{
      boolean stop = OutputRestriction.abortRequested;
		nodes.toFirst();
		while (nodes.valid())
		{
			Node current = nodes.node();
			double x = graph.getX(current);
			double y = graph.getY(current);
			graph.setLocation(
				nodes.node(),
				x * cosAngle - sinAngle * y,
				x * sinAngle + cosAngle * y);
			nodes.next();
            if (stop) break;
		}
	}

	void routeEdges(EdgeCursor edges)
	{
      boolean stop = OutputRestriction.abortRequested;
		edges.toFirst();
		while (edges.valid())
		{
			// Missing endpoints are reinserted before the edge, so the edge has both ends present.
			Edge current = edges.edge();
			if (!graph.containsNode(current.source()))
			{
				graph.reInsertNode(current.source());
			}
			if (!graph.containsNode(current.target()))
			{
				graph.reInsertNode(current.target());
			}
			if (!graph.containsEdge(current))
			{
				graph.reInsertEdge(current);
			}
			edges.next();
            if (stop) break;
		}
	}
}
