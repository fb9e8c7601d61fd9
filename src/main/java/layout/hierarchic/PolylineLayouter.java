/*
 * Computes node coordinates for a layered drawing in three stages. computeCoordinates copies each
 * layer into an array and records each node's position within it. positionPaths then stacks the
 * layers as centered rows. balance shifts groups of touching nodes toward the mean x of their
 * neighbors above, then below. iterate moves single nodes toward all their neighbors for a fixed
 * number of rounds. Every stage reads and writes the same per-node arrays and the layout graph's
 * locations, so each one starts from the positions the previous stage left.
 */
package layout.hierarchic;

import app.cursor.Logger2;
import app.geometry.Point2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;

/**
	Places the nodes of each layer in a centered row, then shifts nodes
	horizontally to reduce the offset of their edges.
*/
public class PolylineLayouter extends AbstractLayouter
{
    /**
     * Position of each node within its layer's array, indexed by node index; used to find
     * same-layer left and right neighbors.
     */
    int[] pathIndex;
    int[] weights;
    double[] previousDeltas;
    int weightSum;
    int unitWeight;
    double adjustRatio;
	/**
	 * Desired horizontal shift of each node for the current layer pass, filled by
	 * computeForwardOffsets or computeBackwardOffsets and averaged per chain.
	 */
	double[] offsets;
	/**
	 * Chain that currently holds each node; reassigned when chains merge.
	 */
	Chain[] nodeChains;
	int maxPasses = 5;
	int maxIterations = 10;
	Node[][] paths;
	/**
	 * Chains of the layer being processed, in left-to-right order; rebuilt by initChains for each
	 * layer.
	 */
	Config chainList;
	static final boolean DEBUG = false;

	protected void computeCoordinates(NodeList[] layerList, DataMap portConstraintMap)
	{
		Logger2.debug(this,"Polyline Drawer");
		// Per-node arrays are indexed by n.index() and sized to nodeCount().
		paths = new Node[layerList.length][];
		pathIndex = new int[layoutGraph.nodeCount()];
		offsets = new double[layoutGraph.nodeCount()];
		nodeChains = new Chain[layoutGraph.nodeCount()];
		previousDeltas = new double[layoutGraph.nodeCount()];
		weights = new int[layoutGraph.nodeCount()];

		for(int l = 0; l < layerList.length; l++)
		{
			Config path = layerList[l];
			Node[] arr = paths[l] = new Node[path.size()];
			int i = 0;
			NodeIterator iterator = path.elements();
			while(iterator.ok())
			{
				Node n = (Node)iterator.current();
				pathIndex[n.index()] = i;
				arr[i++] = n;
				iterator.next();
			}
		}
		// Order matters: balance and iterate measure gaps and centers from the locations
		// positionPaths sets.
		positionPaths();
		balance();
		iterate();
	}


	void positionPaths()
	{
		double totalWidth = 0.0;
		double[] pathWidth = new double[paths.length];
		double[] pathHeight = new double[paths.length];
		for(int l = 0; l < paths.length; l++)
		{
			double width = 0.0;
			double height = 0.0;
			Node[] path = paths[l];
			for(int i = 0; i < path.length; i++)
			{
				width += layoutGraph.getSize(path[i]).getWidth();
				height = Math.max(height, layoutGraph.getSize(path[i]).getHeight());
			}
			// Example: nodes 30 and 50 wide with minNodeDistance 20 give a row 100 wide.
			width += (path.length - 1) * minNodeDistance;
			totalWidth = Math.max(totalWidth, width);
			pathHeight[l] = height;
			pathWidth[l] = width;
		}

		double x = 0.0;
		double y = 0.0;
		for(int l = 0; l < paths.length; l++)
		{
			// Centers the row under the widest one: a 100-wide row in a 200-wide drawing starts at
			// x 50.
			x = (totalWidth - pathWidth[l]) / 2.0;
			Node[] path = paths[l];
			for(int i = 0; i < path.length; i++)
			{
				Node n = path[i];
				// add offset for centering
				double yyyy = y + (pathHeight[l] - layoutGraph.getSize(n).getHeight()) / 2.0;
				layoutGraph.setLocation(n,new Point2(x,yyyy));
				x += layoutGraph.getSize(n).getWidth() + minNodeDistance;
			}
			// Next band starts below the tallest node of this layer plus layerDistance.
			y += pathHeight[l] + layerDistance;
		}
	}


	void balance()
	{
		double lastCost = Double.MAX_VALUE;

		double cost = totalCost();
		if(cost >= lastCost) lastCost = cost + 1.0;

		int passes = 0;
		// Runs at most maxPasses forward and backward sweeps and stops at the first sweep that
		// does not lower the total cost.
		while(passes < maxPasses && cost < lastCost)
		{
			lastCost = cost;
			mergeForward();
			mergeBackward();
			cost = totalCost();

			passes++;
		}
	}

	/**
	 * Sums, per node, the absolute value of the signed x differences to all its predecessors and
	 * successors; opposite differences cancel, so a node 10 right of one predecessor and 10 left
	 * of one successor adds 0.
	 */
	double totalCost()
	{
		double sum = 0.0;

		NodeCursor cursor = layoutGraph.nodes();
		while(cursor.ok())
		{
			Node n = cursor.node();
			double ox = layoutGraph.getCenter(n).getX();

			double preSum = 0.0, sucSum = 0.0;

			NodeCursor preCursor; // 'pre'decessor
			for(preCursor = n.predecessors(); preCursor.ok(); preCursor.next())
			{
				Node pre = preCursor.node();
				preSum += layoutGraph.getCenter(pre).getX() - ox;
			}
			NodeCursor sucCursor; // 'suc'cessor
			for(sucCursor = n.successors(); sucCursor.ok(); sucCursor.next())
			{
				Node suc = sucCursor.node();
				sucSum += layoutGraph.getCenter(suc).getX() - ox;
			}

			sum += Math.abs(preSum + sucSum);
			cursor.next();
		}

		return sum;
	}

	void mergeForward()
	{
		// skip first row
		for(int l = 1; l < paths.length; l++)
		{
			Node[] path = paths[l];
			// Offsets here point toward predecessors; chains start as single nodes.
			computeForwardOffsets(path);
			initChains(path);

			boolean foundMerge;
			// Repeats until a full sweep merges nothing, so one chain can absorb several
			// neighbors.
			do
			{
				foundMerge = false;
				NodeIterator iterator = chainList.elements();
				while(iterator.ok())
				{
					Chain chain = (Chain)iterator.current();
					if(tryMerge(chain,path)) foundMerge = true;
					iterator.next();
				}
			}
			while(foundMerge);

			clampOffsets(path);
		}
	}

	void mergeBackward()
	{
		// skip last row
		for(int l = paths.length - 2; l >= 0; l--)
		{
			Node[] path = paths[l];
			// Mirror of mergeForward using successors, working from the second-to-last layer
			// upward.
			computeBackwardOffsets(path);
			initChains(path);

			boolean foundMerge;
			do
			{
				foundMerge = false;
				NodeIterator iterator = chainList.elements();
				while(iterator.ok()) // dynamic update of list
				{
					Chain chain = (Chain)iterator.current();
					if(tryMerge(chain,path)) foundMerge = true;
					iterator.next();
				}
			}
			while(foundMerge);

			clampOffsets(path);
		}
	}

	void clampOffsets(Node[] path)
	{
		NodeIterator iterator = chainList.elements();

		while(iterator.ok())
		{
			Chain chain = (Chain)iterator.current();
			// A chain moves as one unit, by the mean of its nodes' offsets.
			double o = chain.averageOffset();

			if(o < 0.0) // chain wants to move left
			{
				// Only the chain's outer end on the side it moves toward is checked; interior
				// nodes keep their spacing because the whole chain moves together.
				Node n = (Node)chain.nodes.first();

				if(pathIndex[n.index()] > 0)
				{
					Node l = path[pathIndex[n.index()] - 1];
					Chain lc = nodeChains[l.index()];

					// Example: gap 25, minNodeDistance 20 and o -12 give max(-12, -5) = -5, so the
					// chain stops at the minimum distance.
					o = Math.max(o, -(gap(l,n) - minNodeDistance));
				}
			}
			else
			{
				Node n = (Node)chain.nodes.last();

				if(pathIndex[n.index()] < path.length - 1)
				{
					Node r = path[pathIndex[n.index()] + 1];
					Chain rc = nodeChains[r.index()];

					o = Math.min(o, gap(n,r) - minNodeDistance);
				}
			}

			chain.setOffset(o);
			iterator.next();
		}
	}

	void computeForwardOffsets(Node[] path)
	{
		for(int i = 0; i < path.length; i++)
		{
			Node n = path[i];
			if(n.inDegree() == 0)
				offsets[n.index()] = 0.0;
			else
			{
				double nx = layoutGraph.getCenter(n).getX();
				double sum = 0.0;

				for(NodeCursor nc = n.predecessors(); nc.ok(); nc.next())
				{
					Node neigh = nc.node();
					sum += layoutGraph.getCenter(neigh).getX() - nx;
				}
				// Example: center 100 with predecessors at 80 and 140 gives (-20 + 40) / 2 = 10.
				offsets[n.index()] = sum / n.inDegree();
			}
		}
	}

	void computeBackwardOffsets(Node[] path)
	{
		for(int i = 0; i < path.length; i++)
		{
			Node n = path[i];
			if(n.outDegree() == 0)
				offsets[n.index()] = 0.0;
			else
			{
				double nx = layoutGraph.getCenter(n).getX();
				double sum = 0.0;

				for(NodeCursor nc = n.successors(); nc.ok(); nc.next())
				{
					Node neigh = nc.node();
					sum += layoutGraph.getCenter(neigh).getX() - nx;
				}
				offsets[n.index()] = sum / n.outDegree();
			}
		}
	}

	/**
	 * Each layer gets fresh single-node chains in layer order, overwriting nodeChains for that
	 * layer's nodes.
	 */
	void initChains(Node[] path)
	{
		chainList = new Config();
		for(int i = 0; i < path.length; i++)
		{
			Node n = path[i];
			Chain chain = new Chain(n);
			nodeChains[n.index()] = chain;
			chainList.append(chain);
		}
	}

	boolean tryMerge(Chain chain, Node[] path)
	{
		Node n = (Node)chain.nodes.last();

		if(pathIndex[n.index()] < path.length - 1)
		{
			Node r = path[pathIndex[n.index()] + 1];
			Chain rc = nodeChains[r.index()];
			boolean merged = false;

			// Merges only when the two nodes are closer than minNodeDistance and this chain wants
			// to move right at least as much as the right chain, so moving them separately would
			// close the gap further.
			if(gap(n,r) < minNodeDistance && chain.averageOffset() >= rc.averageOffset())
			{
				NodeIterator iterator = rc.nodes.elements();
				while(iterator.ok())
				{
					Node nn = (Node)iterator.current();
					// Appending keeps the chain's nodes in left-to-right order, so nodes.first()
					// and nodes.last() stay its outer ends.
					chain.nodes.append(nn);
					nodeChains[nn.index()] = chain;
					iterator.next();
				}
				chainList.remove(rc);
				merged = true;
			}

			return merged;
		}
		else
			return false;
	}

	/**
	 * Free horizontal space from the right edge of n0 to the left edge of n1, reading the location
	 * x as the left edge; negative when they overlap.
	 */
	double gap(Node n0, Node n1)
	{
		double right = layoutGraph.getLocation(n0).getX() + layoutGraph.getSize(n0).getWidth();
		return layoutGraph.getLocation(n1).getX() - right;
	}

	private void log(String s)
	{
		System.out.println(s);
	}

//////////////////////////////////////////////////////////////////////////////
// ITERATIVE BALANCING
//////////////////////////////////////////////////////////////////////////////

	class Chain
	{
		Config nodes;
		Config leftChains;
		Config rightChains;
		int leftIndex;
		int rightIndex;
		boolean merged;

		/**
		 * Every chain starts with one node and merges only add nodes, so averageOffset never
		 * divides by zero.
		 */
		Chain(Node n)
		{
			nodes = new Config();
			nodes.append(n);
		}

		double averageOffset()
		{
			double sum = 0.0;

			NodeIterator iterator = nodes.elements();
			while(iterator.ok())
			{
				sum += offsets[((Node)iterator.current()).index()];
				iterator.next();
			}

			sum /= nodes.size();
			return sum;
		}

		void setOffset(double offset)
		{
			for(NodeIterator iterator = nodes.elements(); iterator.ok(); iterator.next())
			{
				Node node = (Node)iterator.current();
				// All members move by the same amount, keeping their spacing.
				layoutGraph.setLocation(node, layoutGraph.getLocation(node).moved(offset, 0.0));
			}
		}
	}

	void iterate()
	{
		initWeights();

		double lastCost = Double.MAX_VALUE;

		double cost = totalCost();
		if(cost >= lastCost) lastCost = cost + 1.0;

		int passes = 0;
		// Runs exactly maxIterations rounds of adjustWeights.
		while(passes < maxIterations)
		{
			adjustWeights();
			cost = totalCost();

			passes++;
		}
	}

	void initWeights()
	{
		// Every node starts with weight 50 and no previous move.
		weightSum = 50;
		unitWeight = 10;
		adjustRatio = 0.50;

		for(int n = layoutGraph.nodeCount() - 1; n >= 0; n--)
		{
			weights[n] = weightSum;
			previousDeltas[n] = 0.0;
		}
	}

	void adjustWeights()
	{
		for(int pI = 0; pI < paths.length; pI++)
		{
			Node[] path = paths[pI];
			for(int i = 0; i < path.length; i++)
			{
				Node n = path[i];
				// Unlike balance, each node moves alone toward the mean x of all its neighbors,
				// clamped against its same-layer neighbors' current positions.
				double delta = averageEdgeDelta(n);
				int weight = weights[n.index()];

				int dir = (delta < 0) ? -1 : (delta == 0) ? 0 : +1;

				// clamp delta
				if(dir < 0) // moving left?
				{
					if(pathIndex[n.index()] > 0)
					{
						Node le = path[pathIndex[n.index()] - 1];
						delta = Math.max(delta, -(gap(le,n) - minNodeDistance));
					}
				}
				else
				{
					if(pathIndex[n.index()] < path.length - 1)
					{
						Node ri = path[pathIndex[n.index()] + 1];
						delta = Math.min(delta, gap(n,ri) - minNodeDistance);
					}
				}

				int newWeight;
				// Weight halves when the move is zero or reverses direction from the last round,
				// otherwise it grows by half: 50 becomes 25 or 75, 75 grows to 112 and is clamped
				// to 100, and the int cast truncates 37.5 to 37.
				if(delta == 0.0 ||
					delta * previousDeltas[n.index()] < 0.0) // jumped??
				{
					newWeight = (int)((1.0 - adjustRatio) * weight);
				}
				else
					newWeight = (int)((1.0 + adjustRatio) * weight);

				if(newWeight < 0) newWeight = 0;
				if(newWeight > 100) newWeight = 100;

				// Integer division: a change of 25 spread over 100 nodes adds 0.
				weightSum += (newWeight - weight) / layoutGraph.nodeCount();

				// The move uses the clamped delta itself; the weight only records the trend.
				layoutGraph.setLocation(n, layoutGraph.getLocation(n).moved(delta, 0.0));

				previousDeltas[n.index()] = delta;
				weights[n.index()] = newWeight;
			}
		}
	}

	double averageEdgeDelta(Node n)
	{
		double sum = 0.0;
		double nx = layoutGraph.getCenter(n).getX();

		// An isolated node gets 0, leaving it in place.
		if(n.degree() > 0)
		{
			for(NodeCursor cursor = n.neighbors(); cursor.ok(); cursor.next())
			{
				sum += layoutGraph.getCenter(cursor.node()).getX() - nx;
			}
			return sum / n.degree();
		}
		else
			return sum;
	}
}
