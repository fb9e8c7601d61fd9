package graph.algorithms;

import app.cursor.Stopwatch;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.GraphException;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Computes a maximum flow with a two-phase push-relabel algorithm that uses
 * global relabeling and gap elimination. Phase 1 computes a maximum preflow and
 * the source side of a minimum cut, phase 2 sends the remaining excess back
 * to the source.
 */
class PushRelabelMaxFlow {
	// Members
	private int phase;                   // current phase
	private int nodeCount;               // node count
	private int edgeCount;               // edge count
	/**
	 * Labels run from 0 to maxHeight. In phase 1, the label nodeCount marks a node that cannot
	 * reach the sink. In phase 2, labels of nodeCount and above order the source-side nodes.
	 */
	private int[] heights;               // label list
	private Node[] nodes;                // node list
	private Edge[] edges;                // edge list
	private int maxCapacity;             // maximum capacity
	private int[] capacity;              // capacity list
	private int[] flow;                  // flow list
	private int[] excess;                // excess list
	private Graph network;               // the processed network
	private Node source;                 // source
	private Node sink;                   // sink
	private Frontier queue;              // active nodes
	private NodeList cutNodes;           // nodes of minimum cut
	private NodeList activeNodes;        // for BFS
	private int[] heightCount;           // number of nodes per label
	private boolean ownsQueue;
	private boolean hasInfiniteCapacity; // contains edges with infinite capacity ?	
	/**
	 * This is also the "not yet visited" mark in relabelFromSource. For example, 10 nodes give 19.
	 */
	private int maxHeight; 		   // label of the source side nodes of the minimum cut
	private int globalRelabelFactor = 5; // factor of globalRelabel frequency w.r.t. edgeCount
	/**
	 * This equals globalRelabelFactor * edgeCount. For example, factor 5 and 200 edges give one
	 * global relabeling per 1000 edge inspections.
	 */
	private int relabelLimit;            // inspections between two global relabelings
	private int nextGlobalRelabel;       // inspection count that triggers the next global relabeling

	public String describeStatistics() {
		return stats.toString();
    }

	private Statistics stats;
	static class Statistics {
		private Stopwatch timer = new Stopwatch();
		private String time;
		
		int relabels; 
		int pushes; 
		int inspections; 
		int globalRelabels; 
		int gaps;

        public void reset() {
			relabels = 0;
			pushes = 0; 
			inspections = 0; 
			globalRelabels = 0; 
			gaps = 0;
			time = "0";
			timer.start();
			timer.reset();
        }

        public void recordTime() {
			time = timer.toString();
        }

        public String toString() {
			return new StringBuffer("\nMaxFlow-Statistics:")
					.append("\n   Time: ").append(time)
					.append("\n   Pushes: ").append(pushes)
					.append("\n   Inspections: ").append(inspections)
					.append("\n   Relabels: ").append(relabels)
					.append("\n   GlobalRelabels: ").append(globalRelabels)
					.append("\n   Gaps: ").append(gaps)
					.toString();
        }
	}


	// ---------- Constructor ----------
	public PushRelabelMaxFlow() {
		stats = new Statistics();
		ownsQueue = true;
	}

	// ---------- Methods ----------
	public int getGlobalRelabelFactor() {
		return globalRelabelFactor;
	}

	public void setGlobalRelabelFactor(int f) {
		globalRelabelFactor = f;
	}

	/**
	 * A queue set here is never replaced in initialize. It must be set before maxFlow runs.
	 */
	void setQueue(Frontier q) {
		ownsQueue = false;
		queue = q;
	}


	private static final int INFINITY_CAPACITY = Integer.MAX_VALUE;

	/**
	 * Returns the flow value and writes every edge flow into edgeFlow. Throws GraphException if
	 * source == sink or a capacity is negative. Edges with capacity Integer.MAX_VALUE count as
	 * infinite, and a flow reaching the scaled bound is reported as Integer.MAX_VALUE.
	 */
	public int maxFlow(Graph network, Node source, Node sink, DataMap edgeCapacity, EdgeSet edgeFlow) {
		boolean terminated = Deadline.stopRequested;
		stats.reset();
		// ensure valid input
		if (sink == source) throw new GraphException("source == sink");
		// This early exit returns before edgeFlow is written.
		if (source.outDegree()==0
		    || sink.inDegree()==0)
			// no flow can leave the source or reach the sink
		{
			stats.recordTime();
			return 0;       
		}

		// init
		initialize(network, source, sink, edgeCapacity);

		// main loop
		Node w;
		int i;
		mainLoop:
		for(;;) {
			// I. Peek for an active node according to labeling.
			if ((w = queue.poll()) == null) {
				// No active nodes exist
				if(phase == 2) { 
					break;
				}
				// Phase 1 is finished: determine the source side of a minimum cut.

				// 1. Remove current labeling
				for(i=0; i<nodeCount; i++) { 
					// globalRelabel treats every label >= nodeCount as unlabeled, so all old
					// labels must be wiped first.
					heights[i] = nodeCount;  
					if(terminated) { break mainLoop; }   }
				// 2. Do a global relabeling with the labeling function having only sink in its range
				globalRelabel();
				// 3. Nodes that have not been labeled cannot reach the sink;
				// they constitute the source side of a minimum cut.
				for(i=0; i<nodeCount; i++) {
					// Source-side nodes get maxHeight, because relabelFromSource only visits nodes
					// that carry exactly that label.
					if(heights[i] == nodeCount) {
						cutNodes.add(nodes[i]);
						heights[i] = maxHeight; } }

				phase = 2;
				// Return the remaining excess back to the source.
				relabelFromSource();
				continue;
			}

			i = w.index();
			// The sink never pushes, so its excess accumulates the flow value.
			if (w == sink) { continue; }
			// in phase 1 nodes lifted to nodeCount cannot reach the sink
			if (heights[i] == nodeCount && phase == 1) { continue; }

			// current init
			int ex_mu = excess[i];        // excess of the active node
			int mylabel = heights[i];     // label of the active node
			int min = Integer.MAX_VALUE;  // minimum label of the residual neighbours

			// push flow over out-edges
			if (heights[i] < nodeCount) {
				EdgeCursor outedges = w.outEdges();
				while(outedges.ok()) {
					stats.inspections++;    // count this inspection
					Edge e = outedges.edge();
					int ei = e.index();              // read edge index
					int res = capacity[ei] - flow[ei];
					if(terminated) { break; }
					if(res != 0) {
						Node v = e.target();    // get target of current edge
						int vi = v.index();
						int otherh = heights[vi]; 
						// A push needs a strictly lower label. Otherwise the neighbour's label
						// only feeds the relabel minimum.
						if (otherh < mylabel) {

							stats.pushes++;         // count it

							// I. The target becomes active.
							if (excess[vi] == 0) {
								queue.push(v, otherh);  
							}
							// II. Is the capacity of current edge the bottleneck?
							if (ex_mu <= res) {
								// No, the whole excess is pushed.
								excess[vi] += ex_mu;     // successor
								flow[ei] += ex_mu;       // edge
								ex_mu = 0;              // pushed
								break;
							}
							excess[vi] += res;     
							flow[ei] += res;         
							ex_mu -= res;           
						}
						// III. remember the minimum label of residual successors
						else if (otherh < min) {
							min = otherh;
						}
					}
					outedges.next();
					if(terminated) { break; }
				}
			}	

			// excess left ?
			if(ex_mu>0) { 
				// push flow back over in-edges
				EdgeCursor inedges = w.inEdges();
				while(inedges.ok()) { 
					stats.inspections++;
					Edge e = inedges.edge();
					int ei = e.index();              // read edge index
					// The residual capacity of the reverse arc is the flow on the edge.
					int res = flow[ei];
					if(terminated) { break; }

					if(res != 0) {

						Node v = e.source();
						int vi = v.index();
						int otherh = heights[vi];
						if (otherh < mylabel) { 

							stats.pushes++;

							// I. The source of the edge becomes active.
							if (excess[vi] == 0) {
								queue.push(v, otherh);  
							}
							// II. Is the flow of the current edge the bottleneck?
							if (ex_mu <= flow[ei]) {
								// No, the whole excess is pushed back.
								flow[ei] -= ex_mu;   
								excess[vi] += (ex_mu);       
								ex_mu = 0;
								break;
							}
							excess[vi] += (flow[ei]);     
							ex_mu -= flow[ei];
							flow[ei] = 0;
						}
						// III. remember the minimum label of residual predecessors
						else if (otherh < min) {
							min = otherh;               
						}
					}
					inedges.next();	
					if(terminated) { break; }	
				}
			}

			// assignment
			excess[i] = ex_mu;

			// Has the node become inactive?
			if (ex_mu <= 0) { continue; }

			// Once the inspection count passes the threshold, a global relabeling replaces this
			// local relabel. That step re-enqueues w, since w still has excess.
			if (stats.inspections <= nextGlobalRelabel) {
				// relabel w
				stats.relabels++; 
				if(phase == 1) {

					// The decrement always runs, because it is evaluated first. If w was the only
					// node with its label, a gap appears. The second test covers the case where
					// the new label would reach nodeCount.
					if( --heightCount[mylabel] == 0
					    || min >= (nodeCount - 1)) // gap ?
					{ 
						// w can no longer reach the sink.
						heights[i] = nodeCount;  

						// If min is Integer.MAX_VALUE, w has no residual neighbour, and nothing
						// else needs lifting.
						if (min < nodeCount) {

							// Lift all nodes reachable from w in the residual network.
							activeNodes.add(w);

							while(!activeNodes.isEmpty()) {
								Node u = activeNodes.pop();
								u.index();
								stats.gaps++;      // count another gap

								EdgeCursor outedges = u.outEdges(); 
								while(outedges.ok()) {
									Edge e = outedges.edge(); // the current edge
									int ei = e.index(); 
									Node v = e.target();     // the target of current edge
									int vi = v.index();

									if(terminated) { continue mainLoop; }
									if (flow[ei] < capacity[ei] && heights[vi] < nodeCount) {
										activeNodes.add(v);
										// heightCount must drop with every lift, or later gap
										// tests go wrong.
										heightCount[heights[vi]]--;   
										heights[vi] = nodeCount;
									}
									outedges.next();
									if(terminated) { break; }
								}

								EdgeCursor inedges = u.inEdges();  
								while(inedges.ok()) {
									Edge e = inedges.edge(); // the current edge
									int ei = e.index();              // read edge index
									Node v = e.source();     // the source of current edge
									int vi = v.index();

									if(terminated) { continue mainLoop; }
									if (flow[ei]>0 && heights[vi] < nodeCount) {
										activeNodes.add(v);
										heightCount[heights[vi]]--;
										heights[vi] = nodeCount;
									}
									inedges.next();
									if(terminated) { break; }
								}
							}
						}
						continue;
					}
					// One above the lowest residual neighbour leaves w at least one admissible
					// arc. For example, min 3 gives label 4.
					heights[i] = ++min;     
					heightCount[min]++;

					queue.enqueue(w, min);  
					continue;
				} // End of Phase 1

				// In phase 2, heightCount is not maintained and no gap test is made.
				heights[i] = ++min;   

				// reactivate w
				queue.enqueue(w, min);
				continue;
			}

			// global relabeling
			nextGlobalRelabel += relabelLimit;
			stats.globalRelabels++;
			// The queue is rebuilt from scratch by globalRelabel or relabelFromSource.
			queue.clear();
			if(phase == 1) {
				for(i=0; i<nodeCount; i++) {
					heights[i] = nodeCount;
					if(terminated) { continue mainLoop; }
				}
				globalRelabel();
				// No labeled node has excess, so phase 1 ends here exactly as when poll returns
				// null.
				if (queue.isEmpty()) {
					// no active nodes left: phase 1 is finished
					for(i=0; i<nodeCount; i++) {
						if(heights[i] == nodeCount) {  // no residual path to the sink
							cutNodes.add(nodes[i]);
							heights[i] = maxHeight;
						}
					}
					phase = 2;
					relabelFromSource();
				}
				continue;
			}

			// Cut nodes return to maxHeight so relabelFromSource can visit them again.
			NodeCursor cursor = cutNodes.nodes();
			while(cursor.ok()) {
				heights[cursor.node().index()] = maxHeight;
				cursor.next();
				if(terminated) { break mainLoop; }
			}
			relabelFromSource();
		} 

	    // A failed check is only reported; the computed flow is still written and returned.
	    if(!verifyMaxFlow()) { 
			System.err.println("checkMaxFlow failed !");
		} 

		for(i=0;i<edgeCount;i++) {
			if(terminated) { break; }
			// Flow equal to the scaled infinite capacity is reported as Integer.MAX_VALUE.
			if (hasInfiniteCapacity && flow[i] == maxCapacity) {
				edgeFlow.setInt(edges[i], Integer.MAX_VALUE);
				if(terminated) {
					edgeFlow.setInt(edges[i], flow[i]);
				}
			}
			else {
				edgeFlow.setInt(edges[i], flow[i]);
			}
		}

		stats.recordTime();
		int sinkIndex = sink.index();
		if(hasInfiniteCapacity
		    && excess[sinkIndex] >= maxCapacity) {
			return Integer.MAX_VALUE;
		}
		else {
        	return excess[sinkIndex];
	   	}
	}

	// Sets up the arrays, saturates all edges leaving the source and computes the initial labels.
	private void initialize(Graph network, Node source, Node sink, DataMap edgeCapacity) {
		boolean terminated = Deadline.stopRequested;
		this.network = network;
		this.source = source;
		this.sink = sink;
		nodeCount = this.network.nodeCount();
		edgeCount = this.network.edgeCount();
		// The bucket queue is sized to this value.
		maxHeight = 2 * nodeCount - 1;
		phase = 1;
		nodes = this.network.getNodeArray();
		edges = new Edge[edgeCount];
		heights = new int[nodeCount];
		excess = new int[nodeCount];
		flow = new int[edgeCount];
		capacity = new int[edgeCount];
		if (ownsQueue) {
			// Only a queue created here is replaced on each call.
			queue = new BucketQueue(maxHeight);
		}
		activeNodes = new NodeList();
		cutNodes = new NodeList();
		relabelLimit = globalRelabelFactor * edgeCount;
		nextGlobalRelabel = relabelLimit;
		maxCapacity = 0;
		hasInfiniteCapacity = false;

		EdgeCursor ec = this.network.edges();
		while(ec.ok()) {
			Edge e = ec.edge();
			int ei = e.index();
			int cap = edgeCapacity.getInt(e);
			if(terminated) { break; }
			if (cap < 0) {
				throw new GraphException("found negative capacity");
			}
			if (cap == Integer.MAX_VALUE) {
				hasInfiniteCapacity = true;
			}
			else if (cap > maxCapacity) {
				maxCapacity = cap;
			}
			edges[ei] = e;
			capacity[ei] = cap;
			ec.next();
		}

		if (hasInfiniteCapacity) {
			// infinite capacities are replaced by a value larger than the sum of all finite ones
			maxCapacity = maxCapacity * edgeCount + 1;
			// A product that wrapped to a negative value is rejected.
			if (maxCapacity < 0) {
				throw new RuntimeException("MaxFlow Error:  Integer-Overflow by infinity scaling!");
			}
			for(int j=0; j<edgeCount; j++) {
				if(terminated) { break; }
				if (capacity[j] == Integer.MAX_VALUE) {
					capacity[j] = maxCapacity;
				}
			}
		}
		// outDegree is nonzero here, because maxFlow returns earlier when it is 0. This is only a
		// warning, and the run continues.
		if (Integer.MAX_VALUE / this.source.outDegree() < maxCapacity) {
			System.err.println("Warning: Integer-Overflow possible!");
		}

		// saturate all edges leaving the source
		EdgeCursor outedges = this.source.outEdges();
		while(outedges.ok()) {
			Edge e = outedges.edge();
			int ei = e.index();
			int cap = capacity[ei];
			if(terminated) { break; }
			if (cap != 0) {
				flow[ei] = cap;
				excess[e.target().index()] += cap;
				// The source's excess becomes the negative total that was sent out.
				excess[this.source.index()] -= cap;
			}
			outedges.next();
		}

		// All nodes start unlabeled so that globalRelabel assigns exact distances.
		for(int j=0; j<nodeCount; j++) {
			heights[j] = nodeCount;
			if(terminated) { return; }
		}
		globalRelabel();
	}

	// Computes exact distance labels by a backward breadth-first search from the sink
	// and enqueues all labeled nodes with excess.
	private void globalRelabel() {
		boolean terminated = Deadline.stopRequested;
		activeNodes.add(sink);
		heights[sink.index()] = 0;	
		heightCount = new int[nodeCount];
		heightCount[0] = 1;    // the sink has label 0

		Node w;
		while(!activeNodes.isEmpty()) {
			w = activeNodes.pop();

			// For example, the sink's neighbours get label 1, and their neighbours get label 2.
			int newDist = 1 + heights[w.index()];

			EdgeCursor outedges = w.outEdges(); // look at the outgoing edges
			while(outedges.ok()) {
				Edge e = outedges.edge(); 
				if(terminated) { break; }
				if ( flow[e.index()] != 0
				    // not labeled yet
				    && heights[e.target().index()] >= nodeCount
				    )  {

					heights[e.target().index()] = newDist;
					activeNodes.add(e.target());
					heightCount[newDist]++;
					if (excess[e.target().index()] > 0) {
						queue.enqueue(e.target(), newDist);
					}
				} 
				outedges.next();
				if(terminated) { break; }
			}
			if(terminated) { break; }

			// incoming edges, look at all in edges of current node
			outedges = w.inEdges(); 
			while(outedges.ok()) {
				Edge e = outedges.edge();
				if(terminated) { break; }
				if ((capacity[e.index()] != flow[e.index()])
				    // not labeled yet
				    && heights[e.source().index()] >= nodeCount
				    ) { 

					heights[e.source().index()] = newDist;
					activeNodes.add(e.source());
					heightCount[newDist]++;
					if (excess[e.source().index()] > 0) {
						queue.enqueue(e.source(), newDist);
					}
				} 
				outedges.next();
				if(terminated) { break; }   
			}
			if(terminated) { break; }
		}	
	}

	// Labels the nodes of the minimum cut side that carry flow from the source,
	// starting with label nodeCount at the source.
	private void relabelFromSource() {
		boolean terminated = Deadline.stopRequested;

		activeNodes.add(source); // source
		heights[source.index()] = nodeCount;

		// start the search at this node
		while(!activeNodes.isEmpty()) {
			Node w = activeNodes.pop();

			// add height of current node
			int j = heights[w.index()] +1;

			EdgeCursor outedges = w.outEdges(); // look at the outgoing edges
			while(outedges.ok()) {
				Edge e = outedges.edge(); 
				int i;
				if(terminated) { break; }
				if ( flow[e.index()] != 0 
				    // not yet considered
				    && heights[i=e.target().index()] == maxHeight
				    )  {
					heights[i] = j;
					if (excess[i] > 0) {
						queue.enqueue(e.target(), j);
					}
					activeNodes.add(e.target());
				} 
				outedges.next();
				if(terminated) { break; }
			}
			if(terminated) { break; }	
		}
	}

	/**
	 * Stops at the first violated condition and prints its reason to System.err.
	 */
	private boolean verifyMaxFlow() {
		boolean terminated = Deadline.stopRequested;
		// The flow is maximum if
		//  (1) 0 <= flow[i] <= capacity[i] for all edges,
		//  (2) all nodes except source and sink have zero excess,
		//  (3) the sink is not reachable from the source in the residual network.

		int[] helpFlow = new int[nodeCount];
		int i;
		for(i=0; i<edgeCount; i++) {
			int f = flow[i];
			if(terminated) { break; }
			if ( f < 0 || flow[i] > capacity[i]) {
				System.err.println("checkMaxFlow: found wrong flow value!");
				return false;
			}
			// helpFlow holds each node's net inflow.
			helpFlow[ edges[i].source().index()
			] -= (flow[i]);
			helpFlow[
			    edges[i].target().index()
			] += (flow[i]);    
		}

		for(i=0; i<nodeCount; i++) { 
			if(terminated) { break; }
			if (nodes[i]!=source && nodes[i]!=sink && helpFlow[i] != 0) {
				System.err.println("checkMaxFlow: found wrong excess!");
				return false;
			}
		}

		// ----- run from s on, and see whether t is reachable

		Node w;
		// This is a search over residual arcs: out-edges below capacity and in-edges that carry
		// flow.
		boolean []marks = new boolean[this.nodeCount];
		NodeList active = new NodeList();
		active.add(source);
		marks[source.index()] = true;

		while(!active.isEmpty()) {
			w = active.pop();
			w.index();
			EdgeCursor outedges = w.outEdges();
			while(outedges.ok()) {
				Edge e = outedges.edge(); 
				int ei = e.index(); 
				Node v = e.target();
				int vi = v.index(); 
				int f = flow[ei]; 

				if(terminated) { break; }
				if ((f<capacity[ei]) && (!marks[vi])) {
					marks[vi] = true;
					active.add(v);
				} 
				outedges.next();
				if(terminated) { break; }
			}

			outedges = w.inEdges();
			while(outedges.ok()) {
				Edge e = outedges.edge(); 
				int ei = e.index(); 
				Node pred;
				pred = e.source();
				int pi = pred.index();
				int f = flow[ei]; 
				if(terminated) { break; }
				if((f>0) && (!marks[pi])) {
					marks[pi] = true;
					active.add(pred);
				} 
				outedges.next();
				if(terminated) { break; }
			} 	
			if(terminated) { break; }
		}
		if(marks[sink.index()]) {
			System.err.println("checkMaxFlow: t reachable from s!");
			return false;
		}
		return true; 
	}
}
