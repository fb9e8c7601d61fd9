package app.layout2;

import app.geometry.GeometryUtils;
import app.layout.LayoutGraph;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;

/**
 * Triangulates the nodes of a model: an initial triangulation is built from
 * the nodes sorted by position, then edges are flipped while they fail the
 * in-circle test.
 */
class Triangulator
{
	private Triangulator()
	{
	}

	/**
	 * Sorts the model's node array in place by x, then y, and may nudge node y positions. The
	 * model's edges are then replaced with those of the triangulation, one edge per connected
	 * pair.
	 */
	public static void buildTriangulation(StressModel model)
	{
    boolean stop = OutputRestriction.abortRequested;
		LayoutNode[] nodes = model.getNodes();
		// The sweep in createInitialEdges inserts nodes in this x-then-y order, so the sort must
		// come first.
		Arrays.sort(nodes, new Comparator()
		{
			public int compare(Object arg0, Object arg1)
			{
				LayoutNode ln0 = (LayoutNode) arg0;
				LayoutNode ln1 = (LayoutNode) arg1;
				if (ln0.getPosX() < ln1.getPosX()) return -1;
				if (ln0.getPosX() > ln1.getPosX()) return 1;
				if (ln0.getPosY() < ln1.getPosY()) return -1;
				if (ln0.getPosY() > ln1.getPosY()) return 1;
				return 0;
			}
		});

		/**
		 * this is to prevent a point from ever existing underneath another
		 * point
		 */
		double lastx = -Double.MAX_VALUE;
		double lasty = -Double.MAX_VALUE;
		for (int i = 0; i < nodes.length; i++)
		{
			LayoutNode current = nodes[i];
			double x = current.getPosX();
			double y = current.getPosY();
			// After the sort, equal x implies y >= lasty, so this only catches exact duplicates
			// and nudged followers. Example: three nodes at (5,2), (5,2), (5,2.05) end at y 2, 2.1
			// and 2.2.
			if (lastx == x && y <= lasty)
			{
				y = lasty + 0.1;
				current.setPosY(y);
			}
			lastx = x;
			lasty = y;
            if (stop) break;
		}

		LayoutGraph graph = model.getGraph();
		// Maps every directed edge to its opposite edge. Each connection exists as two mated
		// edges.
		EdgeSet mates = graph.createEdgeMap();
		Edge firstEdge = createInitialEdges(model, nodes, mates);
		if (firstEdge != null)
		{
			flipEdges(model, mates, firstEdge);
		}

		graph.disposeEdgeMap(mates);
		model.clearEdges();
		Edge[] edges = graph.getEdgeArray();
		for (int i = 0; i < edges.length; i++)
		{
			Edge current = edges[i];
			// Each connection is present in both directions, so only the copy whose source index
			// is smaller is added to the model. Every graph edge is removed either way.
			if (current.source().getIndex() < current.target().getIndex())
			{
				model.addEdge(
					model.getNode(current.source()),
					model.getNode(current.target()));
			}
			graph.removeEdge(current);
            if (stop) break;
		}
	}
    /**
     * Pops edges from a stack and flips the shared diagonal of two triangles when it fails the
     * in-circle test. After a flip, the four surrounding edges are pushed so they are tested
     * again.
     */
    private static void flipEdges(StressModel model, EdgeSet mates, Edge firstEdge)
    {
        boolean stop = OutputRestriction.abortRequested;
        // if there are less than four nodes, there is no reason to flip any edges
        if (model.getNodeCount() <= 3)
        {
            return;
        }

        LayoutGraph graph = model.getGraph();
        // Indexed by edge index, so it is sized to the edge capacity rather than the edge count.
        boolean[] processed = new boolean[graph.edgeCapacity()];
        Edge currentEdge = firstEdge;
        // mark the edges on the cycle through firstEdge so they are never flipped
        do
        {
            processed[currentEdge.getIndex()] = true;
            currentEdge = findPreviousEdge(currentEdge, mates);
        } while (firstEdge != currentEdge);

        ArrayList edgeList = new ArrayList(graph.getEdgeCount() * 6);
 
        if(!stop)
        {
            EdgeCursor edgeCursor = graph.edgeCursor();
            while (edgeCursor.valid())
            {
                edgeList.add(edgeCursor.current());
                edgeCursor.next();
                if (stop) return;
                if (stop) break;
            }        
        }

        while (!edgeList.isEmpty())
        {
            Edge source = (Edge) edgeList.remove(edgeList.size() - 1);
            Edge target = (Edge) mates.get(source);
            // An edge is skipped when either direction is marked, so the marked cycle is never
            // changed.
            if (processed[source.getIndex()] || processed[target.getIndex()])
            {
                continue;
            }

            Edge n = findPreviousEdge(target, mates);
            Edge o = findPreviousEdge(source, mates);

            LayoutNode n1 = model.getNode(n.source());
            LayoutNode n2 = model.getNode(n.target());
            LayoutNode n3 = model.getNode(o.source());
            LayoutNode n4 = model.getNode(o.target());
            // Flips only when the quadrilateral is strictly convex at both ends of the new
            // diagonal and n4 is strictly inside the circle. Cocircular points return 0 and are
            // left alone.
            if (isCounterClockwise(n4, n1, n2)
                && isCounterClockwise(n2, n3, n4)
                && (inCircle(n1, n2, n3, n4) > 0))
            {
                Edge p = findPreviousEdge(n, mates);
                Edge q = findPreviousEdge(o, mates);
                edgeList.add(n);
                edgeList.add(p);
                edgeList.add(o);
                edgeList.add(q);
                graph.changeEdge(source, p, o, Graph.BEFORE, Graph.BEFORE);
                graph.changeEdge(target, q, n, Graph.BEFORE, Graph.BEFORE);
                if (stop) break;
            }
        }        
    }

    /**
     * Returns the sign of the in-circle determinant with rows (dx, dy, dx²+dy²) for n2, n3, n4
     * taken relative to n1. Example: n1 (0,0), n2 (1,0), n3 (0,1), n4 (1,1) gives a=1, b=1, c=-1
     * and a determinant of 1+1-2=0.
     */
    private static int inCircle(LayoutNode n1, LayoutNode n2, LayoutNode n3, LayoutNode n4)
    {
        double x1 = n1.getPosX();
        double y1 = n1.getPosY();
        double dx1 = n2.getPosX() - x1;
        double dy1 = n2.getPosY() - y1;
        double dxy1 = dx1 * dx1 + dy1 * dy1;

        double dx2 = n3.getPosX() - x1;
        double dy2 = n3.getPosY() - y1;
        double dxy2 = dx2 * dx2 + dy2 * dy2;

        double a = dy2 * dxy1 - dy1 * dxy2;
        double b = dx1 * dxy2 - dx2 * dxy1;
        double c = dx2 * dy1 - dx1 * dy2;

        double dx3 = n4.getPosX() - x1;
        double dy3 = n4.getPosY() - y1;
        double dxy3 = dx3 * dx3 + dy3 * dy3;

        double determinant = a * dx3 + b * dy3 + c * dxy3;

        // Only an exact zero counts as on the circle; there is no tolerance.
        if (determinant != 0.0d)
        {
            return determinant > 0.0d ? 1 : -1;
        }
        return 0;
    }

    /**
     * Creates the initial triangulation of the sorted nodes, linking every
     * created edge with its reverse edge in mates.
     */
	private static Edge createInitialEdges(
		StressModel model,
		LayoutNode[] nodes,
		EdgeSet mates)
	{
    // Returns null for fewer than two nodes. Otherwise it returns the null edge, or an edge of the
    // last inserted node when an abort was already requested.
    boolean stop = OutputRestriction.abortRequested;
  
		// if there are less than two nodes
		if (nodes.length < 2)
			return null;

		LayoutGraph graph = model.getGraph();
		LayoutNode first = nodes[0];
		LayoutNode second = nodes[1];
		// The first two nodes are joined by a pair of opposite edges, each the other's mate.
		Edge a = graph.createEdge(first.getNode(), second.getNode());
		Edge b = graph.createEdge(second.getNode(), first.getNode());
		mates.set(a, b);
		mates.set(b, a);
		nodes: for (int i = 2; i < nodes.length; i++)
		{
			// start at the previously inserted node
			a = second.getNode().firstOutEdge();
            if (stop) return a;
			second = nodes[i];
			// Walks from the previous node's edge until the new node is no longer left of it. Then
			// it connects the new node in both directions, at least once, and keeps connecting
			// while the new node stays left of the next edge.
			while (true)
			{
				a = findNextEdge(a, mates);
				if (!isLeftOf(second, a, model))
				{
					while (true)
					{
						b = findPreviousEdge(a, mates);
						Edge c =
							graph.createEdge(
								b.source(),
								b,
								second.getNode(),
								null,
								Graph.BEFORE,
								Graph.BEFORE);
						Edge d = graph.createEdge(second.getNode(), second.getNode().firstOutEdge(), b.source(), null, Graph.BEFORE, Graph.AFTER);
						mates.set(c, d);
						mates.set(d, c);
						a = b;

						if (!isLeftOf(second, a, model))
						{
							continue nodes;
						}
					}
				}
			}
		}
		return graph.lastEdge();
	}

    /**
     * Finds the mate of the edge before the given one in its source's out
     * edges, wrapping around to the last out edge.
     * @param edge the current edge
     * @param map map from each edge to its reverse edge
     * @return the mate of the preceding edge
     */
	private static Edge findNextEdge(Edge edge, DataMap map)
	{
		Edge next = edge.prevOutEdge();
		if (next == null)
		{
			next = edge.source().lastOutEdge();
		} // EO if
		return (Edge) map.get(next);
	} // EO findNextEdge(edge, mates)

    /**
     * Finds the edge after the mate of the given edge in the mate's source's
     * out edges, wrapping around to the first out edge.
     * @param edge the current edge
     * @param map map from each edge to its reverse edge
     * @return the edge following the mate
     */
	private static Edge findPreviousEdge(Edge edge, DataMap map)
	{
		Edge mate = (Edge) map.get(edge);
		Edge next = mate.nextOutEdge();
		if (next == null)
		{
			next = mate.source().firstOutEdge();
		} // EO if
		return next;
	} // EO findPreviousEdge(edge, mates);

    /**
     * Counter-clockwise as seen on screen, where y points down. Collinear points give false.
     */
    private static boolean isCounterClockwise(
		LayoutNode a,
		LayoutNode b,
		LayoutNode c)
	{
		return GeometryUtils.orientationValue(
			a.getPosX(),
			a.getPosY(),
			b.getPosX(),
			b.getPosY(),
			c.getPosX(),
			c.getPosY())
			< 0;
	}

	/**
	 * Uses the same strict test as isCounterClockwise, with the node tested first.
	 */
	private static boolean isLeftOf(LayoutNode a, Edge b, StressModel model)
	{
		LayoutNode n1 = model.getNode(b.source());
		LayoutNode n2 = model.getNode(b.target());
		return GeometryUtils.orientationValue(
			a.getPosX(),
			a.getPosY(),
			n1.getPosX(),
			n1.getPosY(),
			n2.getPosX(),
			n2.getPosY())
			< 0;
	}
}
