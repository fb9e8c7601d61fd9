package app.layout.flow;

import java.util.ArrayList;

import app.cursor.Logger2;
import graph.cursor.Bend;
import graph.cursor.EmbeddedGraph;
import orthogonal.general.FlowGraph;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

/**
 * Orthogonalizer of the flow-based layout: gives every angle of the embedding of a
 * {@link FlowGraph} its size in quarter turns and every edge its bends, with as few bends as the
 * edge weights allow, as a min cost flow (solved by the port handler, a {@link FlowSolver} by
 * default). Every node sends four quarter turns into the faces around it; a face of k edges takes
 * 2k - 4 of them (2k + 4 for the outer face); a unit that flows from one face into the next across
 * an edge is a bend of that edge, a quarter turn in the first face. Each angle is at least one
 * quarter turn (at nodes with more than four edges it may be zero). The corners of the node map
 * (for each node a list of {@link EdgeChain}s: two edges, the wanted angle between them minus one
 * as index and the cost of each quarter turn off it as weight) make some angles cheaper.
 */
public class Layouter {

	private FlowGraph flowGraph;
	private NodeMap corners;
	private DataMap markedEdges;
	private DataMap edgeWeights;
	private boolean debugMode;
	private EdgeSet bendEdges;
	private EdgeRouter portHandler = new FlowSolver();
	private int bendCount;
	private boolean useShapes;
	private boolean directed;

	public void setFlowGraph(FlowGraph flowGraph) {
		this.flowGraph = flowGraph;
	}

	public void setNodeMap(NodeMap corners) {
		this.corners = corners;
	}

	/**
	 * Sets the edges that get no bend.
	 */
	public void setMarkedEdges(DataMap markedEdges) {
		this.markedEdges = markedEdges;
	}

	/**
	 * Sets the cost of a bend, an int for each edge (1 if none is given).
	 */
	public void setEdgeWeights(DataMap edgeWeights) {
		this.edgeWeights = edgeWeights;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/**
	 * Sets the map that receives the bends of each edge of the embedding: a string with
	 * <code>l</code> for a left and <code>r</code> for a right turn, as
	 * {@link FlowGraph#assignDirection(EdgeSet, Edge, orthogonal.general.Direction)} reads them.
	 */
	public void setBendEdges(EdgeSet bendEdges) {
		this.bendEdges = bendEdges;
	}

	/**
	 * Sets the solver of the min cost flow.
	 */
	public void setPortHandler(EdgeRouter portHandler) {
		this.portHandler = portHandler;
	}

	/**
	 * Sets whether the edges that have a shape in the flow graph (one without open ends) keep the
	 * bends of their shapes.
	 */
	public void setUseShapes(boolean useShapes) {
		this.useShapes = useShapes;
	}

	/**
	 * Sets whether the edges are directed: an edge then turns at most once each way, so it never
	 * runs back against its direction.
	 */
	public void setDirected(boolean directed) {
		this.directed = directed;
	}

	/**
	 * Returns the number of bends of the last run.
	 */
	public int getBendCount() {
		return bendCount;
	}

	public void run() {
		EmbeddedGraph embedding = flowGraph.getEmbeddedGraph();
		Graph graph = flowGraph.getGraph();
		Graph net = new Graph();
		Node source = net.createNode(), sink = net.createNode();
		EdgeSet costs = net.createEdgeMap(), flow = net.createEdgeMap();
		ArrayList arcs = new ArrayList();
		java.util.Map faceNodes = new java.util.HashMap();
		NodeMap nodeOf = graph.createNodeMap();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			nodeOf.set(nc.node(), net.createNode());
		}
		int[] balance = new int[graph.nodeCount() + embedding.getGraph().edgeCount() + 2];
		int supply = 0;
		for (y.graph.NodeIterator fc = embedding.faces(); fc.ok(); fc.next()) {
			Bend face = (Bend) fc.current();
			Node f = net.createNode();
			faceNodes.put(face, f);
			int size = 0;
			for (EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
				size++;
			}
			// the angles' first quarter turns are given already
			balance[f.index()] = -(2 * size + (flowGraph.isOuterFace(face) ? 4 : -4));
		}
		EdgeSet angleArcs = graph.createEdgeMap();
		EdgeSet bendArcs = graph.createEdgeMap();
		EdgeSet fixedTurns = graph.createEdgeMap();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			Node vn = (Node) nodeOf.get(v);
			int angles = v.outDegree();
			if (angles == 0) {
				continue;
			}
			boolean kandinsky = angles > 4;
			balance[vn.index()] += 4;
			for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				Bend face = embedding.getFace(e);
				if (face == null) {
					continue;
				}
				Node fn = (Node) faceNodes.get(face);
				int low = kandinsky ? 0 : 1;
				balance[vn.index()] -= low;
				balance[fn.index()] += low;
				int wanted = wantedAngle(v, e);
				int weight = wanted < 0 ? 0 : chainWeight;
				Edge[] units = new Edge[4 - low];
				for (int k = 0; k < units.length; k++) {
					units[k] = net.createEdge(vn, fn);
					arcs.add(new EdgePath(units[k], 1));
					int a = low + k;
					costs.setInt(units[k], weight * (Math.abs(a + 1 - wanted) - Math.abs(a - wanted)));
				}
				angleArcs.set(e, units);
			}
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Edge r = embedding.getReverse(e);
			if (r == null || embedding.getFace(e) == null || embedding.getFace(r) == null
					|| markedEdges != null && markedEdges.getBool(flowGraph.getOriginalEdge(e))) {
				continue;
			}
			Node f = (Node) faceNodes.get(embedding.getFace(e)), g = (Node) faceNodes.get(embedding.getFace(r));
			String turns = useShapes ? turns(flowGraph.getShape(e)) : null;
			if (turns != null) {
				// the left turns of the shape flow from the left face into the right one already
				int left = turns.length() - turns.replace("l", "").length();
				balance[f.index()] -= left;
				balance[g.index()] += left;
				fixedTurns.set(e, turns);
				continue;
			}
			Edge arc = net.createEdge(f, g);
			arcs.add(new EdgePath(arc, directed ? 1 : 4 * graph.edgeCount() + 4));
			costs.setInt(arc, edgeWeights == null ? 1 : Math.max(1, edgeWeights.getInt(flowGraph.getOriginalEdge(e))));
			bendArcs.set(e, arc);
		}
		for (NodeCursor nc = net.nodes(); nc.ok(); nc.next()) {
			Node x = nc.node();
			int b = balance[x.index()];
			if (b > 0) {
				arcs.add(new EdgePath(net.createEdge(source, x), b));
				supply += b;
			} else if (b < 0 && x != source && x != sink) {
				arcs.add(new EdgePath(net.createEdge(x, sink), -b));
			}
		}
		for (int i = 0; i < arcs.size(); i++) {
			EdgePath arc = (EdgePath) arcs.get(i);
			arc.setLevel(arc.getPosition());
		}
		int cost = portHandler.routeEdge(net, source, sink, costs, flow, supply, arcs, new ArrayList(), net.createEdgeMap(), net.createEdgeMap());
		if (debugMode) {
			Logger2.log(this, "orthogonalization cost " + cost);
		}
		bendCount = 0;
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Edge[] units = (Edge[]) angleArcs.get(e);
			if (units != null) {
				int angle = e.target().outDegree() > 4 ? 0 : 1;
				for (int k = 0; k < units.length; k++) {
					angle += flow.getInt(units[k]);
				}
				flowGraph.setAngle(e, angle);
			}
			Edge r = embedding.getReverse(e);
			if (bendEdges != null && fixedTurns.get(e) != null) {
				String turns = (String) fixedTurns.get(e);
				bendEdges.set(e, turns);
				bendCount += turns.length() - turns.replace("l", "").length();
			} else if (bendEdges != null && r != null && fixedTurns.get(r) == null) {
				int left = bendArcs.get(e) == null ? 0 : flow.getInt((Edge) bendArcs.get(e));
				int right = bendArcs.get(r) == null ? 0 : flow.getInt((Edge) bendArcs.get(r));
				StringBuffer turns = new StringBuffer();
				for (int k = 0; k < left; k++) {
					turns.append('l');
				}
				for (int k = 0; k < right; k++) {
					turns.append('r');
				}
				bendEdges.set(e, turns.toString());
				bendCount += left;
			}
		}
		graph.disposeEdgeMap(angleArcs);
		graph.disposeEdgeMap(bendArcs);
		graph.disposeEdgeMap(fixedTurns);
		graph.disposeNodeMap(nodeOf);
	}

	/**
	 * The turns of a shape (<code>l</code> left, <code>r</code> right), or null for no shape or one
	 * with an open end.
	 */
	private static String turns(String shape) {
		if (shape == null || shape.length() == 0 || shape.indexOf('+') >= 0) {
			return null;
		}
		StringBuffer turns = new StringBuffer();
		for (int i = 1; i < shape.length(); i++) {
			orthogonal.general.Direction a = orthogonal.general.Direction.fromChar(shape.charAt(i - 1));
			orthogonal.general.Direction b = orthogonal.general.Direction.fromChar(shape.charAt(i));
			if (b == a.next()) {
				turns.append('r');
			} else if (b == a.previous()) {
				turns.append('l');
			}
		}
		return turns.toString();
	}

	/** Weight of the corner found by the last {@link #wantedAngle(Node, Edge)}. */
	private int chainWeight;

	/**
	 * Returns the wanted size, in quarter turns, of the angle at v after the edge e (between the
	 * reverse of e and the next edge of its face), or -1 if no corner names those two edges.
	 */
	private int wantedAngle(Node v, Edge e) {
		Config chains = corners == null ? null : (Config) corners.get(v);
		if (chains == null) {
			return -1;
		}
		Edge a = flowGraph.getOriginalEdge(e);
		Edge b = flowGraph.getOriginalEdge(flowGraph.getEmbeddedGraph().getNextEdge(e));
		for (y.graph.NodeIterator it = chains.cursor(); it.ok(); it.next()) {
			EdgeChain chain = (EdgeChain) it.current();
			EdgeCursor ec = chain.nodes();
			Edge first = ec.edge();
			ec.toLast();
			Edge last = ec.edge();
			if (first == a && last == b || first == b && last == a) {
				chainWeight = chain.getWeight().intValue();
				int wanted = chain.getIndex() + 1;
				return first == a ? wanted : 4 - wanted;
			}
		}
		return -1;
	}
}
