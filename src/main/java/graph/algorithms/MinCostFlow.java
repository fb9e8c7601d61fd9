/*
 * Computes a minimum cost flow by capacity scaling over successive shortest paths and returns its
 * cost. solve has initialize load bounds, costs and supplies into arrays. It then links the first
 * node to every other node with costly artificial edges in both directions, moves lower bounds
 * into node excesses and turns negative-cost edges around. For each halving of delta it runs
 * augmentPath, a Dijkstra search over reduced costs, from nodes with excess of at least delta, and
 * pushes flow along the path it finds while raising or lowering the shared potential array.
 * Afterwards it undoes the reversals, removes the artificial edges, writes flows and potentials,
 * and can check for negative cycles with hasNoNegativeCycle.
 */
package graph.algorithms;

import java.util.ArrayList;
import app.cursor.Stopwatch;
import app.collections.NodeQueue;
import app.collections.PriorityNodeSet;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.GraphException;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

/**
 * Implementation of a minimum cost flow algorithm using scaling successive
 * shortest path.
 */
class MinCostFlow{

	/**
	 * Reset at the start of each solve, so getStatistics reports only the most recent run; its
	 * time is set only when solve reaches its end.
	 */
	private Statistics statistics = new Statistics();
	private Graph graph;
	/**
	 * Per-edge arrays are indexed by Edge.index() and are sized in initialize, before solve adds
	 * its artificial edges.
	 */
	private int[] lowerBound;
	private int[] upperBound;
	private int[] cost;
	private int[] supply;
	/**
	 * Scratch array shared by augmentPath and hasNoNegativeCycle; each of them refills it before
	 * use.
	 */
	private int[] distance;
	/**
	 * Node potentials, created by solve and adjusted after each successful augmentPath search; a
	 * reduced cost is cost plus the source's potential minus the target's.
	 */
	private int[] potential;
	/**
	 * Flow per edge index, sized after the artificial edges are added, so it covers them too.
	 */
	private int[] flow;
	private int edgeCount;
	private int nodeCount;
	/**
	 * One plus the sum of positive supplies; initialize uses it in place of Integer.MAX_VALUE
	 * upper bounds.
	 */
	private int infiniteCap;
	private boolean checkCycles = false;
	private NodeQueue pathFinder;
	/**
	 * Cleared by setPathFinder, after which initialize no longer replaces the queue with a new
	 * PriorityNodeSet.
	 */
	private boolean usePathFinderDefault = true;
	/**
	 * Creates a new instance of MinCostFlow.
	 */
	public MinCostFlow() {}

	public String getStatistics() { return statistics.toString();}

	public void setCheckCycles(boolean checkCycles){this.checkCycles = checkCycles;}

	/**
	 * Defines the node priority queue to be used during path finding.
	 */
	public void setPathFinder(NodeQueue pathFinder){
		usePathFinderDefault = false;
		this.pathFinder = pathFinder;
	}

	/**
	 * Computes a min cost flow for the problem instance represented by the
	 * graph and its DataMaps and returns its cost. Any previous flow result is overwritten.
	 */
	public int solve(
		final Graph graph, final DataMap lCaps, final DataMap uCaps,
		final DataMap weights, final DataMap balances, final EdgeSet edgeFlow,
		final NodeMap nodePotential)
	{
		// The flag is read once on entry; if it is already set, every loop below breaks early and
		// leaves partial results.
		boolean stopRequested = Deadline.stopRequested;
		statistics.reset();

		// Must run first, because it fills cost, upperBound, supply and nodeCount, which every
		// later step reads.
		initialize(graph, lCaps, uCaps, weights, balances);

		// Find maximum cost and maximum capacity
		int maxPathLength = 0;
		int maxCostFactor = 0;

		for(EdgeCursor ec = graph.edges();ec.ok();ec.next()) {
			int id = ec.edge().index();
			int val = Math.abs(cost[id]);
			if(stopRequested) break;
			if(val > maxCostFactor) maxCostFactor = val;
			if(upperBound[id] > maxPathLength) maxPathLength = upperBound[id];
		}

		// Keeps maxCostFactor * nodeCount within int range; for example, 1000 nodes and a largest
		// cost of 3,000,000 exceed the limit of 2,147,483 and throw.
		if(Integer.MAX_VALUE/nodeCount < maxCostFactor)
		{
			throw new RuntimeException("MinCostFlow Error: maxPathCost overflow!");
		}

		// A simple path has at most nodeCount-1 edges, each costing at most maxCostFactor, so this
		// artificial-edge cost is above the cost of any such path.
		int maxPathCost = maxCostFactor * nodeCount;

		// Connect the root with every other node by artificial edges in both directions
		EdgeList treeEdges = new EdgeList();
		Node root = graph.firstNode();
		for(NodeCursor nc = graph.nodes();nc.ok();nc.next()) {
			Node n = nc.node();
			if(stopRequested) break;
			if(n != root) {
				// Edges in both directions let any excess reach any deficit through the root when
				// no real path has capacity.
				treeEdges.add(graph.createEdge(n, root));
				treeEdges.add(graph.createEdge(root, n));
			}
		}

		// From here edgeCount includes the 2*(nodeCount-1) artificial edges.
		edgeCount = graph.edgeCount();
		potential = new int[this.nodeCount];
		flow = new int[this.edgeCount];

		// Positive values are supply still to be sent out; negative values are demand still to be
		// met.
		int[] initExcess = new int[this.nodeCount];
		Edge[] pred = new Edge[this.nodeCount];
		int[] residual = new int[this.edgeCount];
		int[] reducedCost = new int[this.edgeCount];

		// Find restricted edges
		int[] maxAugment = new int[this.edgeCount];


		// Besides copying supplies, this widens maxPathLength to the largest absolute supply,
		// which sets the first delta.
		for(NodeCursor nc = graph.nodes();nc.ok();nc.next()) {
			int nodeIndex = nc.node().index();
			int nodeValue = supply[nodeIndex];
			int nodeBigVal = Math.abs(nodeValue);
			if (nodeBigVal > maxPathLength) maxPathLength = nodeBigVal;
			initExcess[nodeIndex] = nodeValue;
			if(stopRequested) break;
		}

		// Artificial edges get unbounded residual and capacity at cost maxPathCost.
		for(EdgeCursor ec = treeEdges.edges();ec.ok();ec.next()) {
			int edgeIndex = ec.edge().index();
			residual[edgeIndex] = Integer.MAX_VALUE;
			reducedCost[edgeIndex] = maxPathCost;
			maxAugment[edgeIndex] = Integer.MAX_VALUE;
			if(stopRequested) break;
		}

		// edges reversed because of their negative costs
		EdgeList arts = new EdgeList();

		for(EdgeCursor ec = graph.edges();ec.ok();ec.next()) {
			Edge edge = ec.edge();
			int id = edge.index();
			int s = edge.source().index();
			int t = edge.target().index();
			if(stopRequested) break;
			// Artificial edges are recognized by the Integer.MAX_VALUE residual set just above.
			if(residual[id] == Integer.MAX_VALUE) {
				continue;
			}

			// Add all restricted edges
			residual   [id] = upperBound[id];
			reducedCost[id] = cost[id];
			// A lower bound is treated as already sent: for lower 3 and upper 10, s loses 3, t
			// gains 3 and 7 remain, and the 3 is added back before the cost is summed.
			int cap = lowerBound[id];
			if (cap != 0) {
				initExcess[s] -= cap;
				initExcess[t] += cap;

				// reverse edge has residual 0
				residual[id] -= cap;
			}

			// maxAugment is unused forward capacity and flow is the amount used; the scaling loop
			// keeps their sum equal to residual.
			maxAugment[id] = residual[id];

			// Reverse edges which have negative costs
			if(reducedCost[id] < 0) {
				arts.add(edge);

				initExcess[s] -= residual[id];
				initExcess[t] += residual[id];
				reducedCost[id] = -reducedCost[id];

				graph.reverseEdge(edge);
			}
		}

		int delta = 1;
		// delta ends as the smallest power of two above m; for maxPathLength 100, 40 edges and 10
		// nodes, m is 40 and delta doubles to 64.
		int m = maxPathLength * edgeCount / (nodeCount * nodeCount);

		// Double delta until it exceeds m
		while(delta <= m)
		{
			delta *= 2;
			if(stopRequested) break;
		}

		Deadline dl = Deadline.getOrDefault(graph);

		// Perform scaling
		while(delta > 0) {
			statistics.scalings++;

			// Decompose arcs with high reduced costs
			for(EdgeCursor ec = graph.edges();ec.ok();ec.next()) {
				Edge edge = ec.edge();
				int id = edge.index();
				int s = edge.source().index();
				int t = edge.target().index();
				int rcost = reducedCost[id] + potential[s] - potential[t];
				if(stopRequested) break;
				// Arcs with at least delta spare capacity and negative reduced cost are saturated,
				// and arcs with at least delta flow and positive reduced cost are emptied, with
				// the change moved into node excesses.
				if(maxAugment[id] >= delta && rcost < 0) {
					initExcess[t] += maxAugment[id];
					initExcess[s] -= maxAugment[id];
					flow[id] = residual[id];
					maxAugment[id] = 0;
				}
				if(flow[id] >= delta && rcost > 0) {
					initExcess[s] += flow[id];
					initExcess[t] -= flow[id];
					flow[id] = 0;
					maxAugment[id] = residual[id];
				}
			}

			// Augment pathes
			for(NodeCursor nc = graph.nodes();nc.ok();nc.next()) {
				Node n = nc.node();
				Node end = n;
				int j;
				// j is n's index, since the walk back along the path leaves end at n after every
				// augmentation.
				while(initExcess[j = end.index()] >= delta) {
					dl.isExpired();
					statistics.augmentations++;
					// Returns a reachable node whose excess is at most -delta, or null, and fills
					// pred for the path.
					end = augmentPath(
							n, delta, reducedCost, maxAugment, flow, initExcess, pred);

					if(stopRequested) break;
					// No more target nodes to reach
					if(end == null) {
						break;
					}

					// Determine min excess
					int end_index = end.index();
					Node pathEnd = end;
					int maxPushValue = initExcess[j], pushValue;
					Edge edge;
					int id;

					// Determine min residual
					Node v = end, w = n;
					// Walks pred back from the path's end to n: an edge entered at its target is
					// forward and limited by maxAugment; otherwise it is backward and limited by
					// flow.
					while(v != w) {
						edge = pred[end.index()];
						id = edge.index();
						if(end == edge.target()){
							pushValue = maxAugment[id];
							end = edge.source();
						}else {
							pushValue = flow[id];
							end = edge.target();
						}

						if(stopRequested) break;
						if(pushValue < maxPushValue){
							maxPushValue = pushValue;
						}
						v = end;
						w = n;
					}

					// Also caps the push at the end node's deficit: with excess 9, path minimum 7
					// and deficit -5, the push is 5.
					if (maxPushValue > -initExcess[end_index]) {
						maxPushValue = -initExcess[end_index];
					}

					// Update
					end = pathEnd;
					v = end;
					w = n;
					while(v != w) {
						edge = pred[end.index()];
						id = edge.index();
						if(end == edge.target()){
							flow[id]       += maxPushValue;
							maxAugment[id] -= maxPushValue;
							end = edge.source();
						}else{
							flow[id]       -= maxPushValue;
							maxAugment[id] += maxPushValue;
							end = edge.target();
						}

						if(stopRequested) break;
						v = end;
						w = n;
					}
					initExcess[j]    -= maxPushValue;
					initExcess[end_index] += maxPushValue;

					if(stopRequested) break;
				}

				if(stopRequested) break;
			}

			//Scale down
			delta /= 2;
			if(stopRequested) break;
		}

		// Restore reversed edges
		for(EdgeCursor ec = arts.edges();ec.ok();ec.next()) {
			int id = ec.edge().index();
			if(stopRequested) break;
			flow[id] = residual[id] - flow[id];
			graph.reverseEdge(ec.edge());
		}

		// Check whether the artificial tree edges carry flow
		boolean degenerate = true;
		for(EdgeCursor ec = treeEdges.edges(); ec.ok() ;ec.next()) {
			int f = flow[ec.edge().index()];
			if(stopRequested) break;
			if(f != 0) {
				degenerate = false;
			}
		}

		// Remove the artificial tree edges
		for(EdgeCursor ec = treeEdges.edges(); ec.ok() ;ec.next()) {
			Edge e = ec.edge();
			graph.removeEdge(e);
			if(stopRequested) break;
		}

		if(!degenerate) {
			throw new RuntimeException("MinCostFlow Error: no feasible flow found!");
		}

		// Artificial edges are gone, so the cost sums real edges only, after each edge's lower
		// bound is added back to its flow.
		int result = 0;
		EdgeCursor ec = graph.edges();
		for(; ec.ok(); ec.next()) {
			Edge edge = ec.edge();
			int id = edge.index();
			flow[id] += lowerBound[id]; // lower bounds
            result += (flow[id] * cost[id]);
			if(stopRequested) break;
			edgeFlow.setInt(edge, flow[id]);
		}

		// Potentials are shifted so the smallest is 0; for example, -3 and 2 become 0 and 5.
		if(nodePotential != null) {
			int minValue = Integer.MAX_VALUE;
			for(int i = 0; i < this.nodeCount; i++) {
				if(stopRequested) break;
				if(potential[i] < minValue) {
					minValue = potential[i];
				}
			}

			NodeCursor nc = graph.nodes();
			while(nc.ok()) {
				Node n = nc.node();
				nodePotential.setInt(n, potential[n.index()] - minValue);
				nc.next();
				if(stopRequested) return result;
			}
		}

		// reached marks nodes touched by earlier runs, so a new Bellman-Ford run starts only from
		// nodes not yet reached.
		if(checkCycles) {
			int[] reached = new int[this.nodeCount];
			for(int i = 0; i < this.nodeCount; ++i) {
				if(stopRequested) break;
				if(reached[i] == 0 && !hasNoNegativeCycle(i, reached)) {
					throw new RuntimeException("MinCostFlow check Error: found negative cost cycle!");
				}
			}
		}
		statistics.updateTime();
		return result;
	}

	/**
	 * Computes a min cost flow using the graph's default data map as lower capacities.
	 * Any previous flow results will be overwritten.
	 */
	public int solveWithDefaultLowerCaps(final Graph G, final DataMap uCaps, final DataMap weights, DataMap balances,
                   final EdgeSet edgeFlow, final NodeMap nodePot){
		return solve(G, y.util.DataProviders.constant(null), uCaps, weights, balances, edgeFlow, nodePot);
	}

	/**
	 * Computes a minimum cost maximum flow solution by first finding a maximum flow between the specified source and target.
	 */
	public int solveBetween(Graph g, Node source, Node target, DataMap uCaps, DataMap weights,
	                        EdgeSet edgeFlow, NodeMap nodePot){
		PushRelabelMaxFlow maxflow = new PushRelabelMaxFlow();
		// solve later overwrites edgeFlow; only the flow value is kept, as the source's supply and
		// the target's demand.
		int value = maxflow.maxFlow(g, source, target, uCaps, edgeFlow);
		NodeMap balances = g.createNodeMap();
		balances.setInt(source, value);
		balances.setInt(target, -value);
		return solveWithDefaultLowerCaps(g, uCaps, weights, balances, edgeFlow, nodePot);
	}

	private void initialize(final Graph graph, final DataMap lCaps, final DataMap uCaps,
	                        final DataMap weights, final DataMap balances)
	{
		boolean stopRequested = Deadline.stopRequested;
		this.graph = graph;

		this.edgeCount = this.graph.edgeCount();
		this.nodeCount = this.graph.nodeCount();
		this.lowerBound = new int[this.edgeCount];
		this.upperBound = new int[this.edgeCount];
		this.cost = new int[this.edgeCount];
		this.supply = new int[this.nodeCount];
		this.distance = new int[this.nodeCount];

		if(usePathFinderDefault) {
			pathFinder = new PriorityNodeSet(this.graph);
		}

		// A non-zero total only prints a warning; solving still proceeds.
		int balance = 0;
		// For supplies 4, -1 and 3 this yields 1 + 4 + 3 = 8.
		infiniteCap = 1;

		for(NodeCursor nc = this.graph.nodes();nc.ok();nc.next()) {
			Node n = nc.node();
			int id = n.index();
			supply[id] = balances.getInt(n);
			balance += supply[id];
			if(stopRequested) break;
			if(supply[id] > 0) {
				infiniteCap += supply[id];
			}
		}

		if (balance != 0) {
			System.err.println("Warning: supply constraint broken!");
		}

		for(EdgeCursor ec = this.graph.edges();ec.ok();ec.next()) {
			Edge edge = ec.edge();
			int id = edge.index();
			cost[id] = weights.getInt(edge);
			// With a null lCaps every lower bound stays 0.
			if(lCaps != null) {
				lowerBound[id] = lCaps.getInt(edge);
			}
			upperBound[id] = uCaps.getInt(edge);
			if(lowerBound[id] < 0 || upperBound[id] < 0) {
				throw new GraphException("found negative capacity");
			}
			if(lowerBound[id] > upperBound[id]) {
				throw new GraphException("found lCap > uCap");
			}
			// Because lower bounds never exceed upper bounds, the infinite lower bound check can
			// only hit edges whose upper bound was unbounded.
			if(upperBound[id] == Integer.MAX_VALUE) {
				upperBound[id] = infiniteCap;
				if(lowerBound[id] == Integer.MAX_VALUE) {
					throw new GraphException("found infinite lCap");
				}
			}
			if(stopRequested) break;
		}
	}

	/**
	 * Dijkstra from n over arcs with at least delta spare capacity or flow, using reduced costs;
	 * it stops at the first popped node whose excess is at most -delta and records each node's
	 * entering edge in pred.
	 */
	private Node augmentPath(
		final Node n, final int delta, final int[] rCosts,
		final int[] maxAugment, final int[] flow,
		final int[] excess, final Edge[] pred)
	{
		boolean stopRequested = Deadline.stopRequested;
		pathFinder.clear();
		Node targetNode = null;
		for (int i = 0; i < this.nodeCount ; i++) {
			distance[i] = Integer.MAX_VALUE;
			if(stopRequested) break;
		}
		// Nodes in the order they are popped; only these get their potentials updated.
		ArrayList nodes = new ArrayList(200);
		distance[n.index()] = 0;
		pathFinder.insert(n, 0);
		outlin: while(!pathFinder.isEmpty()) {
			statistics.extractMins++;
			Node firstNode = pathFinder.poll();
			int i = firstNode.index();
			nodes.add(firstNode);
			// The target is tested when popped, not when first reached, so its distance is final.
			if(excess[i] <= -delta) {
				targetNode = firstNode;
				break outlin;
			}
			// Adding the potential here gives an edge cost of rCost plus potential[i] minus
			// potential[j], the same reduced cost used in solve.
			int dist = distance[i] + potential[i];

			// outgoing edges
			for(Edge fromEdge = firstNode.firstOutEdge(); fromEdge != null; fromEdge = fromEdge.nextOutEdge()) {
				int id = fromEdge.index();
				if(stopRequested) break outlin;
				if(maxAugment[id] >= delta) {
					Node toNode = fromEdge.target();
					int j = toNode.index();

					// distance via this edge using reduced costs
					int edgeCost = dist - potential[j] + rCosts[id];

					if(edgeCost < distance[j]) {
						if(distance[j] == Integer.MAX_VALUE) {
							pathFinder.insert(toNode, edgeCost);
							if(stopRequested) pathFinder.decreaseKey(toNode, edgeCost);
						} else {
							pathFinder.decreaseKey(toNode, edgeCost);
						}
						distance[j] = edgeCost;
						pred[j] = fromEdge;
					}
				}
			}

			// in-coming edges
			for(Edge toEdge = firstNode.firstInEdge(); toEdge != null; toEdge = toEdge.nextInEdge()) {
				int id = toEdge.index();
				if(stopRequested) break outlin;
				if(flow[id] >= delta) {
					Node fromNode = toEdge.source();
					int fromNodeId = fromNode.index();

					// distance via this edge using reduced costs
					int edgeCost = dist - potential[fromNodeId] - rCosts[id];
					if(edgeCost < distance[fromNodeId]) {
						if(distance[fromNodeId] == Integer.MAX_VALUE) {
							pathFinder.insert(fromNode, edgeCost);
							if(stopRequested) pathFinder.decreaseKey(fromNode, edgeCost);
						} else {
							pathFinder.decreaseKey(fromNode, edgeCost);
						}
						distance[fromNodeId] = edgeCost;
						pred[fromNodeId] = toEdge;
					}
				}
			}
		}

		// calculate new potential
		if(targetNode != null) { // only if the target node could be reached
			int minVal = distance[targetNode.index()];

			for(int i = 0; i < nodes.size(); i++) {
				Node n2 = (Node) nodes.get(i);
				if(stopRequested) return n2;
				int j = n2.index();
				potential[j] += distance[j] - minVal;
			}
		}
		return targetNode;
	}

	/**
	 * Bellman-Ford from unvisited on the final residual graph with original costs: an edge can be
	 * used forward while flow is below its upper bound, and backward at negated cost while flow is
	 * positive. After nodeCount relaxation rounds, any edge that still improves a distance means a
	 * negative cycle is reachable.
	 */
	private boolean hasNoNegativeCycle(int unvisited, int[] reached) {
		boolean stopRequested = Deadline.stopRequested;
		for(int i = 0; i < this.nodeCount; i++) {
			distance[i] = Integer.MAX_VALUE;
			if(stopRequested) break;
		}
		distance[unvisited] = 0;
		reached[unvisited] = 1;

		int upperIt = graph.nodeCount() - 1;

		for(int i = 0; i <= upperIt; ++i) {
			for(EdgeCursor ec = graph.edges();ec.ok();ec.next()) {
				Edge e = ec.edge();
				if(stopRequested) break;
				int id = e.index();
				int s = e.source().index();
				int t = e.target().index();

				if(flow[id] < upperBound[id] && distance[s] != Integer.MAX_VALUE) {
					int d = distance[s] + cost[id];
					if(distance[t] > d) {
						distance[t] = d;
						reached[t] = 1;
					}
				}
				if(flow[id] > 0 && distance[t] != Integer.MAX_VALUE) {
					int d = distance[t] - cost[id];
					if(distance[s] > d) {
						distance[s] = d;
						reached[s] = 1;
					}
				}
			}
		}

		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if(stopRequested) break;
			int id = e.index();
			int s = e.source().index();
			int t = e.target().index();

			if(distance[s] != Integer.MAX_VALUE && flow[id] < upperBound[id] && distance[t] > distance[s] + cost[id]) return false;
			if(distance[t] == Integer.MAX_VALUE || flow[id] <= 0) continue;

			if(distance[s] > distance[t] - cost[id]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts scaling phases, augmentations and queue polls, and records the elapsed time as text.
	 */
	private static class Statistics{
		private Stopwatch stopwatch = new Stopwatch();
		private String time;
		// various statistics
		int scalings = 0;
		int augmentations = 0;
		int extractMins = 0;

		Statistics(){}

		public void reset(){
			scalings = 0;
			augmentations = 0;
			extractMins = 0;
			time = "0";
			stopwatch.start();
			stopwatch.reset();
		}

		public void updateTime(){
			time = stopwatch.toString();
		}
		public String toString(){
			return "\nMinCostFlow-Statistics:"+
					"\n   Time: "     +time+
					"\n   Scalings: " +scalings+
					"\n   Augmentations : " +augmentations+
					"\n   ExtractMins: "    +extractMins;

		}
	}
}
