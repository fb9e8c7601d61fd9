/*
 * Decides whether a graph is planar by testing each biconnected component on its own: a cycle is
 * found and oriented, the rest of the component is split into pieces attached to it, and pieces
 * whose attachments interleave on the cycle are linked in a conflict graph that must be bipartite.
 * Elements are hidden through GraphEditor and edges are reversed while a test runs, and
 * testPlanarity records edge directions first so it can undo both before returning. The graph
 * field is set by testPlanarity and read by the helpers, so they are only usable after it.
 */
package graph.algorithms;

import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.NodeIterator;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.cursor.GraphEditor;

class PlanarityTester
{
	Graph graph;

	public boolean testPlanarity( Graph graph)
	{
		boolean stopped = Options.stopped;
		boolean planar = true;
		this.graph = graph;
		GraphEditor editor = new GraphEditor(graph);
		editor.begin();
		// remember the original edge directions so they can be restored afterwards
		EdgeSet mirrors = graph.createEdgeSet();
		EdgeCursor ec = graph.edgeCursor();
		while (ec.valid())
		{
			mirrors.put(ec.edge() , ec.edge().target());
			ec.next();
		}
		EdgeList[] groups = Connectivity.biconnectedComponents(graph);
		GraphEditor ge = new GraphEditor(graph);
		// ge records each hide made by isolate so that ge.end() can bring the elements back.
		ge.beginRecording();
		for (int i = 0;i < groups.length && planar;i++)
		{
			EdgeList group = groups[i];
			// Groups under nine edges are skipped: a graph that small cannot contain a subdivision
			// of K3,3 (nine edges) or K5 (ten).
			if (group.size() >= 9)
			{
				isolate(ge,group);
				// With everything else hidden, the counts cover only the group; a simple planar
				// graph on n nodes has at most 3n-6 edges, so K5, with 10 edges against 3*5-6=9,
				// fails here without any embedding.
				if (graph.edgeCount() <= 3 * graph.nodeCount() - 6)
				{
					planar = tryEmbedPath();
					if (stopped)
					{
						planar = false;
					}
				}
				else
				{
					planar = false;
				}
				// Everything hidden around the group comes back before the next group is isolated.
				ge.end();
			}
			if (stopped)
			{
				break;
			}
		}
		ge.end();
		// orientPath, markPathNodes and splitPath reverse edges; any edge whose target differs
		// from the one recorded in mirrors is turned back.
		for (EdgeCursor cur = graph.edgeCursor();cur.valid();cur.next())
		{
			Edge edge = cur.edge();
			if (mirrors.get(edge) != edge.target())
			{
				graph.reverseEdge(edge);
			}
		}
		graph.dispose(mirrors);
		editor.end();
		return planar;
	}

	/**
	 * Hides with editor every edge that is not in group and every node that no edge of group
	 * touches, so that only the group is left in the graph.
	 */
	void isolate( GraphEditor editor,EdgeList group)
	{
		// kept holds both the edges and the nodes of the group, so one set serves both hiding
		// loops.
		java.util.Set kept = new java.util.HashSet();
		for (EdgeCursor cur = group.cursor();cur.valid();cur.next())
		{
			kept.add(cur.edge());
			kept.add(cur.edge().source());
			kept.add(cur.edge().target());
		}
		for (EdgeCursor cur = graph.edgeCursor();cur.valid();cur.next())
		{
			if (!kept.contains(cur.edge()))
				editor.hideEdge(cur.edge());
		}
		for (NodeCursor cur = graph.nodeCursor();cur.valid();cur.next())
		{
			if (!kept.contains(cur.node()))
				editor.hideNode(cur.node());
		}
	}

	boolean tryEmbedPath()
	{
		EdgeList path = findFirstPath();
		// An empty path means there is no cycle, or nothing besides it, and the group counts as
		// planar.
		if (path.isEmpty())
		{
			return(true);
		}
		return(embedPaths(path));
	}

	boolean embedPaths( EdgeList path)
	{
		boolean stopped = Options.stopped;
		boolean isConsistent = false;
		boolean planar = true;
		debugPath(path);
		trace(">>>isPlanar");
		// Each piece of the graph left after removing the path comes back as a PendingChanges
		// entry in config.
		Config config = buildComponents(path);
		for (NodeIterator nc = config.elements();nc.valid();nc.next())
		{
			PendingChanges changes = (PendingChanges) (nc.current());
			changes.commit(graph);
			if (stopped)
			{
				break;
			}
		}
		// A piece that is not consistent once all are committed is rolled back; the test recurses
		// on the path from splitPath, then the piece is committed again, and a false result ends
		// the loop.
		for (NodeIterator nc = config.elements();nc.valid();nc.next())
		{
			PendingChanges changes = (PendingChanges) (nc.current());
			isConsistent = changes.isConsistent();
			if (stopped)
			{
				break;
			}
			if (!isConsistent)
			{
				changes.rollback(graph);
				trace("---findPath--");
				planar = embedPaths(splitPath(path));
				changes.commit(graph);
				if (planar)
					;
				else
					break;
			}
			if (stopped)
			{
				break;
			}
		}
		// All pieces are rolled back before the conflict check, which works from config and path
		// alone.
		for (NodeIterator nc = config.elements();nc.valid();)
		{
			((PendingChanges) (nc.current())).rollback(graph);
			nc.next();
			if (stopped)
			{
				return(planar);
			}
		}
		if (planar)
		{
			// fixComponents returns true when the conflict graph is not bipartite, hence the
			// negation.
			planar = !fixComponents(config,path);
		}
		debugPath(path);
		trace("<<<isPlanar " + planar);
		return(planar);
	}

	boolean fixComponents( Config comps,EdgeList path)
	{
		boolean stopped = Options.stopped;
		// conflict graph: one node per component, edges between conflicting components
		Graph cg = new Graph();
		NodeMap marks = collectMarks(path);
		EdgeSet all = graph.createEdgeSet();
		// all is filled by collectIncident and then read as a map from each edge to the
		// PendingChanges that owns it.
		for (ListCell cell = comps.firstCell();cell != null;cell = cell.next())
		{
			((PendingChanges) (cell.value())).collectIncident(marks,all);
			if (stopped)
			{
				break;
			}
		}
		ListCell cell = comps.firstCell();
		for (;cell != null;cell = cell.next())
		{
			PendingChanges current = (PendingChanges) (cell.value());
			// index of the last attachment of the current component met on the path
			int counter = -1;
			if (stopped)
			{
				break;
			}
			EdgeCursor c0;
			c0 = path.cursor();
			// For path nodes v0..v4 with current touching v1 and v3, the marks become -1, 0, 1, 2,
			// 3 and counter ends at 1.
			for (;c0.valid();c0.next())
			{
				Node node = c0.edge().target();
				boolean inc = false;
				EdgeCursor ec = node.edges();
				if (stopped)
				{
					break;
				}
				for (;ec.valid();ec.next())
				{
					PendingChanges tmp = (PendingChanges) (all.get(ec.edge()));
					if (stopped)
					{
						break;
					}
					if (tmp == current)
					{
						inc = true;
						if (stopped)
						{
							continue;
						}
						break;
					}
				}
				// attachments get even numbers, path nodes between them odd ones
				if (inc)
				{
					counter++;
					marks.set(node , counter * 2);
					if (stopped)
					{
						marks.set(node , counter * 2 + 1);
					}
				}
				else
				{
					marks.set(node , counter * 2 + 1);
				}
				if (stopped)
				{
					break;
				}
			}
			ListCell cellN = cell.next();
			while (cellN != null)
			{
				PendingChanges other = (PendingChanges) (cellN.value());
				// Both start outside every mark (the top mark is counter*2+1), so the first path
				// node of other sets them.
				int mp = -3;
				int pn = counter * 4 + 1;
				boolean any = false;
				EdgeCursor c1;
				c1 = other.getEdgeCursor();
				if (stopped)
					continue;
				for (EdgeCursor c2 = c1;c2.valid();c2.next())
				{
					Edge e = c2.edge();
					Object obj = marks.get(e.target());
					if (stopped)
					{
						break;
					}
					if (obj != null)
					{
						int nr = marks.getInt(e.target());
						// Marks below zero lie before the first attachment of current; on the
						// cycle they belong to the stretch after the last one, counter*2+1.
						if (nr < 0)
						{
							nr = counter * 2 + 1;
						}
						// any notes an attachment strictly between the first and last attachment
						// of current.
						any = any || nr > 0 && nr < counter * 2;
						mp = Math.max(mp , nr);
						pn = Math.min(pn , nr);
					}
					obj = marks.get(e.source());
					if (obj != null)
					{
						int nr = marks.getInt(e.source());
						if (nr < 0)
						{
							nr = counter * 2 + 1;
						}
						any = any || nr > 0 && nr < counter * 2;
						mp = Math.max(mp , nr);
						pn = Math.min(pn , nr);
					}
					if (stopped)
					{
						break;
					}
				}
				boolean conflict = false;
				// (mp+1)/2 and pn/2 map marks to gaps between attachments of current; a difference
				// above one means other spans more than one stretch. With attachments 0 and 2,
				// other at 1 and 3 gives 2-0=2, a conflict; other at 1 and 2 gives 1-0=1, none.
				if ((mp + 1) / 2 - pn / 2 > 1)
				{
					// Mark 0 and marks from counter*2 up lie on the stretch that wraps round from
					// the last attachment to the first, so such a spread conflicts only with an
					// interior mark: counter 1 and marks 0 and 3 give difference 2 but no
					// conflict.
					if (pn == 0 && mp >= counter * 2)
					{
						if (any)
						{
							conflict = true;
							if (stopped)
							{
								conflict = true;
							}
						}
					}
					else
					{
						conflict = true;
					}
				}
				if (conflict)
				{
					// Conflict graph nodes are created lazily and kept on each piece, so pieces
					// without conflicts get none.
					Node a = current.getCurrentNode();
					if (a == null)
					{
						a = cg.createNode();
						current.setCurrentNode(a);
					}
					Node b = other.getCurrentNode();
					if (b == null)
					{
						b = cg.createNode();
						other.setCurrentNode(b);
					}
					cg.createEdge(a,b);
				}
				cellN = cellN.next();
				if (stopped)
				{
					break;
				}
			}
		}
		graph.dispose(marks);
		graph.dispose(all);
		// A bipartite conflict graph lets the pieces be split into two sides with no conflict
		// inside either.
		boolean planar = !BipartiteTester.isBipartite(cg);
		debugGraph(cg);
		return(planar);
	}

	Config buildComponents( EdgeList path)
	{
		boolean stopped = Options.stopped;
		Config comps = new Config();
		NodeMap marks = graph.createNodeMap();
		GraphEditor editor = new GraphEditor(graph);
		// Marking only edge targets covers each node of an oriented cycle once; hiding the path
		// edges keeps the searches below off the path.
		for (EdgeCursor cur = path.cursor();cur.valid();cur.next())
		{
			Edge edge = cur.edge();
			marks.set(edge.target() , true);
			editor.hideEdge(edge);
			if (stopped)
			{
				break;
			}
		}
		for (EdgeCursor ec = graph.edgeCursor();ec.valid();ec.next())
		{
			Edge edge = ec.edge();
			if (stopped)
			{
				break;
			}
			// An edge with both ends on the path forms a piece by itself.
			if (marks.contains(edge.target()) && marks.contains(edge.source()))
			{
				PendingChanges pc = new PendingChanges();
				pc.addEdge(edge);
				editor.hideEdge(edge);
				comps.add(pc);
			}
			if (stopped)
			{
				break;
			}
		}
		NodeMap trace = graph.createNodeMap();
		for (NodeCursor nc = graph.nodeCursor();nc.valid();nc.next())
		{
			Node root = nc.node();
			if (stopped)
			{
				break;
			}
			// A breadth-first search from each unmarked, unvisited node gathers its edges; path
			// nodes are never enqueued, so the search stops at the path while the edges reaching
			// it join the piece.
			if (!(marks.contains(root)) && !(trace.contains(root)))
			{
				trace.set(root , true);
				NodeList frontier = new NodeList();
				frontier.addLast(root);
				PendingChanges pc = new PendingChanges();
				while (!(frontier.isEmpty()))
				{
					Node current = frontier.removeFirst();
					pc.addNode(current);
					for (EdgeCursor ec = current.edges();ec.valid();ec.next())
					{
						Edge e = ec.edge();
						Node opt = e.opposite(current);
						pc.addEdge(e);
						editor.hideEdge(e);
						if (!(marks.contains(opt)) && !(trace.contains(opt)))
						{
							trace.set(opt , true);
							frontier.addLast(opt);
						}
						if (stopped)
						{
							break;
						}
					}
					if (stopped)
					{
						break;
					}
				}
				comps.add(pc);
			}
			if (stopped)
			{
				break;
			}
		}
		editor.end();
		graph.dispose(trace);
		graph.dispose(marks);
		return(comps);
	}

	NodeMap collectMarks( EdgeList path)
	{
		boolean stopped = Options.stopped;
		NodeMap marks = graph.createNodeMap();
		for (EdgeCursor cur = path.cursor();cur.valid();cur.next())
		{
			// Only presence counts here; fixComponents overwrites these values with integer
			// positions.
			marks.set(cur.edge().target() , true);
			if (stopped)
			{
				break;
			}
		}
		return(marks);
	}

	public EdgeList findFirstPath()
	{
		EdgeList path = GraphAlgorithms2.findCycleEdges(graph,false);
		if (path.isEmpty())
			return(path);
		orientPath(path);
		Config comps = buildComponents(path);
		// Nothing besides the cycle is attached, so an empty path is returned.
		if (comps.size() == 0)
			return(new EdgeList());
		// With a single piece, the path from splitPath is used instead of the cycle.
		if (comps.size() == 1)
			return(splitPath(path));
		return(path);
	}

	void orientPath( EdgeList path)
	{
		boolean stopped = Options.stopped;
		if (path.size() > 1)
		{
			Edge e0 = (Edge) (path.get(0));
			Edge e1 = (Edge) (path.get(1));
			// If e1 meets e0 at e0's source, the chain must run into e0's target, otherwise into
			// its source; e0=(a,b) and e1=(a,c) give root b, and markPathNodes then turns e1 into
			// (c,a).
			if (e0.source() == e1.source() || e0.source() == e1.target())
			{
				markPathNodes(path,e0.target());
				if (!stopped)
				{
					return;
				}
			}
			markPathNodes(path,e0.source());
			if (!stopped)
			{
				return;
			}
		}
		if (path.size() == 1)
		{
			// A single edge is oriented into its own target, so it is not reversed.
			markPathNodes(path,path.last().target());
		}
	}

	void markPathNodes( EdgeList path,Node root)
	{
		boolean stopped = Options.stopped;
		// The first edge is read before any validity check, so the path must hold at least one
		// edge; each later edge is made to point into the source of the one before it.
		EdgeCursor cur = path.cursor();
		Edge last = cur.edge();
		if (last.target() != root)
		{
			graph.reverseEdge(last);
		}
		for (cur.next();cur.valid();cur.next())
		{
			Edge current = cur.edge();
			if (current.target() != last.source())
			{
				graph.reverseEdge(current);
			}
			last = current;
			if (stopped)
			{
				break;
			}
		}
	}

	EdgeList splitPath( EdgeList path)
	{
		boolean stopped = Options.stopped;
		ListCell start = null;
		ListCell end = null;
		// the first two path cells whose node has degree greater than two
		for (ListCell cell = path.firstCell();cell != null;cell = cell.next())
		{
			Node current = ((Edge) (cell.value())).target();
			if (stopped)
			{
				break;
			}
			if (current.degree() > 2)
			{
				if (start == null)
				{
					start = cell;
					if (!stopped)
					{
						continue;
					}
				}
				if (end == null)
				{
					end = cell;
				}
			}
		}
		// Both cells are read without a null check, so the path must pass at least two nodes of
		// degree above two.
		Node startNode = ((Edge) (start.value())).target();
		Node endNode = ((Edge) (end.value())).target();
		GraphEditor editor = new GraphEditor(graph);
		// Every path edge is hidden and every path node except the targets of the start and end
		// cells is removed, so the search below must find another route between them.
		for (EdgeCursor cur = path.cursor();cur.valid();cur.next())
		{
			Edge curEdge = cur.edge();
			Graph g = graph;
			if (stopped)
			{
				break;
			}
			if (g.contains(curEdge))
				editor.hideEdge(curEdge);
			if (start.value() != curEdge && end.value() != curEdge)
			{
				editor.removeNode(curEdge.target());
			}
			if (stopped)
			{
				break;
			}
		}
		// The new stretch is oriented into startNode; walking back from start with addFirst keeps
		// the earlier cells in order in front, and the cells from end onward go behind.
		path = GraphAlgorithms.findPath(graph,startNode,endNode,false);
		markPathNodes(path,startNode);
		for (ListCell cell = start.prev();cell != null;cell = cell.prev())
		{
			path.addFirst(cell.value());
			if (stopped)
			{
				return(path);
			}
			if (stopped)
			{
				break;
			}
		}
		for (ListCell cell = end;cell != null;cell = cell.next())
		{
			path.addLast(cell.value());
			if (stopped)
			{
				break;
			}
			if (stopped)
			{
				break;
			}
		}
		editor.end();
		return(path);
	}

	// debug output hook, intentionally empty
	void trace( String msg)
	{
	}

	// debug output hook, intentionally empty
	void debugPath( EdgeList path)
	{
	}

	// debug output hook, intentionally empty
	void debugGraph( Graph graph)
	{
	}
}
