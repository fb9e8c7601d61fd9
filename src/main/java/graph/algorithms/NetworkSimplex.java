/*
 * Assigns integer ranks to the nodes of a graph by network simplex, keeping rank[target] -
 * rank[source] at least each edge's minimum length while lowering the weighted total of edge
 * lengths. rankGraph copies weights, lengths and starting ranks into arrays indexed by node or
 * edge index, takes or builds a tree of tight edges, numbers it in postorder and gives each tree
 * edge a cut value. It then swaps a tree edge of negative cut value for the non-tree edge of least
 * slack across the same cut, updating cut values on the cycle and renumbering the affected
 * subtree. This repeats until no cut value is negative or a time limit, deadline or stop request
 * ends the loop. All working state lives in fields that each rankGraph call sets up again.
 */
package graph.algorithms;

import java.util.ArrayList;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.collections.BucketQueue;

public class NetworkSimplex
{

  /**
   * Uses unit weights when edgeWeight is null, unit minimum lengths, longest-path starting ranks,
   * a tree rooted at the first node and no time limit; returns the number of rank levels.
   */
  public int rank
    (Graph graph,
     NodeMap ranks,
     DataMap edgeWeight // edge -> Integer
     )
  {
    return rankGraph(
        graph, ranks, edgeWeight, null, null, null,false,Long.MAX_VALUE);
  }
  
  /**
   * Pivoting stops once timeLimit milliseconds have passed; the ranks reached by then are still
   * normalized and written to ranks.
   */
  public int rankWithTimeLimit
    (Graph graph,
     NodeMap ranks,
     DataMap edgeWeight, // edge -> Integer
     long timeLimit
     )
  {
    return rankGraph(
        graph, ranks, edgeWeight, null, null, null,false,timeLimit);
  }
  
  /**
   * With releaseInitialRanks true the values already in ranks are the starting ranks; a non-null
   * treeEdge marks the starting tree instead of building one, and only marked edges reachable from
   * root over marked edges are linked into it.
   */
  public int rankWithConstraints
  (Graph graph,
   NodeMap ranks,
   DataMap edgeWeight, // edge -> Integer
   DataMap minLengths,
   DataMap treeEdge,

   Node root,
   boolean releaseInitialRanks
   )
  {
    return rankGraph(
        graph, ranks, edgeWeight, minLengths, treeEdge, root,releaseInitialRanks,Long.MAX_VALUE);
  }
  
  
  //max milliseconds allowed
   public int rankGraph
    (Graph graph,
     NodeMap ranks,
     DataMap edgeWeight, // edge -> Integer
     DataMap minLength, // edge -> Integer
     DataMap treeEdge, //edge -> Boolean

     Node root,
     boolean keepInitialRanks,
     final long timeLimit
     )
  {
	   final boolean shallStop = Deadline.stopRequested;

    int nodeCount = graph.nodeCount();

    if (nodeCount < 1)
    {
      return 0;
    }
    else if (nodeCount == 1)
    {
      ranks.setInt(graph.firstNode(),0);
      return 1;
    }
    else {

    long startMillis = System.currentTimeMillis();

	ignoreTimeout(startMillis);
	
	Deadline deadline = Deadline.getOrDefault(graph);
    
    this.graph = graph;

    // marshal input
    initialize(ranks,
               edgeWeight,
               minLength,
               keepInitialRanks,
               root,
               treeEdge,
               timeLimit,
               startMillis
               );

    // number of iterations between two checks of the time limit
    int maxIterations = Integer.MAX_VALUE;
    // With no time limit and no stop request the clock is never read. A limit of at most 100 ms is
    // checked after every pivot; larger limits are checked every 1 + min(10000, 3000000 /
    // nodeCount) pivots, e.g. 3001 for 1000 nodes and 10001 for 100 nodes.
    if(timeLimit != Long.MAX_VALUE || shallStop)
    {
    	if(timeLimit <= 100 && !shallStop)
    	{
    	  maxIterations = 1;
    	}
    	else maxIterations = 1 + Math.min(10000, (int) (100.0F * costScale / nodeCount));
    }

    int iterationsLeft = maxIterations;
    while (!deadline.isExpired())
    {
      if (iterationsLeft-- <= 0)
      {
        if (System.currentTimeMillis() - startMillis >= timeLimit)
        {
          break;
        }
        iterationsLeft = maxIterations;
      }
      // findEnteringEdge returns a tree edge with negative cut value, the one that leaves the
      // tree, and findMinSlackEdge picks its replacement; null means no cut value is negative, so
      // no exchange can improve the ranks.
      Edge leaving = findEnteringEdge();
      if (leaving == null)
      {
        break;
      }
      exchangeTreeEdge(leaving, findMinSlackEdge(leaving));
      if(shallStop)
        break;
    }

    // marshal result
    int height = normalizeRanks();
    NodeCursor nc = this.graph.nodes();
    while (nc.ok()) {
      ranks.setInt(nc.node(), this.rank[nc.node().index()]);
      nc.next();
      
      if(shallStop)
          break;
    }
    return height;
    
    }
    
  }

  // no-op
  private static  void ignoreTimeout(long startMillis)
{
}

  /**
   * Order matters: weights and lengths come first because hasOddWeightSum, computeInitialRanks and
   * buildFeasibleTree read them, ranks precede the tree because tight edges are found from them,
   * and the tree lists and index tables precede computeCutValues. Cut values are computed only
   * while time remains; if skipped they stay 0, and the pivot loop ends at once because it finds
   * none negative.
   */
  private void initialize
    (NodeMap ranks,
     DataMap edgeWeight, // edge -> Integer
     DataMap rankDiff, // edge -> Integer
     boolean hasInitialRanks,
     Node root,
     DataMap treeEdge, // edge -> Boolean
     long timeLimit,
     long timeStart)
  {
	  final boolean shallStop = Deadline.stopRequested;
	  
    this.nodeCount = this.graph.nodeCount();
    this.edgeCount = this.graph.edgeCount();
    this.edgeWeight = new int[this.edgeCount];
    weights:
    {
      if (edgeWeight != null)
      {
        EdgeCursor ec = this.graph.edges();
        while (ec.ok())
        {
          Edge e = ec.edge();
          this.edgeWeight[e.index()] = edgeWeight.getInt(e);
          ec.next();
          if(shallStop) break weights;
        }
      }
      else
      {
        for (int i = 0; i < this.edgeWeight.length; i++) {
          this.edgeWeight[i] = 1;
          if(shallStop) break weights;
        }
      }
      // every edge length defaults to 1
      this.minLength = new int[this.edgeCount];
    }
    lengths:
    {
      if (rankDiff != null)
      {
        EdgeCursor ec = this.graph.edges();
        while (ec.ok())
        {
          Edge e = ec.edge();
          this.minLength[e.index()] = rankDiff.getInt(e);
          ec.next();
          if(shallStop) break lengths;
        }
      }
      else
      {
        for (int i = 0; i < this.edgeWeight.length; i++) {
          this.minLength[i] = 1;
          if(shallStop) break lengths;
        }
      }
      this.rank = new int[nodeCount];
    }
    ranking:
    {
      if (hasInitialRanks)
      {
        NodeCursor nc = this.graph.nodes();
        while (nc.ok())
        {
          Node n = nc.node();
          this.rank[n.index()] = ranks.getInt(n);
          nc.next();
          if(shallStop) break ranking;
        }
      }
      else
      {
        this.computeInitialRanks();
      }

      this.low = new int[nodeCount];
      this.high = new int[nodeCount];
      this.depth = new int[nodeCount];
      this.parentEdge = new Edge[nodeCount];
      this.cutValue = new int[edgeCount];
    }

    // A second word per cut value is allocated only when the weight sum overflows int, since cut
    // values are built from sums of these weights; otherwise the single-int code paths are used.
    this.cutValueAlt = (hasOddWeightSum()) ? new int[edgeCount] : null;

    this.treeList = new EdgeList();
    if (root == null)
    {
      this.root = this.graph.nodes().node();
      if(shallStop) this.root= root;
    }
    else
    {
      this.root = root;
    }
    // Each edge gets two list items because an EdgeListNode can be linked into only one list:
    // nodeEntries go into the parent node's childLists and edgeEntries into treeList.
    this.nodeEntries = new EdgeListNode[this.edgeCount];
    this.edgeEntries = new EdgeListNode[this.edgeCount];
    EdgeCursor ec = this.graph.edges();
    entries:
    {
      while (ec.ok())
      {
        Edge e = ec.edge();
        int index = e.index();
        this.nodeEntries[index] = new EdgeListNode(index, e);
        this.edgeEntries[index] = new EdgeListNode(index, e);
        ec.next();
        if(shallStop) break entries;
      }

      this.childLists = new EdgeList[this.nodeCount];
    }
    lists:
    {
      for (int i = 0; i < this.childLists.length; i++) {
        this.childLists[i] = new EdgeList();
        if(shallStop) break lists;
      }

      this.isTreeEdge = new boolean[this.edgeCount];
    }
    tree:
    {
      if (treeEdge != null)
      {
        ec = this.graph.edges();
        while (ec.ok())
        {
          Edge e = ec.edge();
          boolean ist = treeEdge.getBool(e);
          if(shallStop) break tree;
          if (ist)
          {
            this.isTreeEdge[e.index()] = true;
          }
          ec.next();
        }
      }
      else
      {
        buildFeasibleTree(timeLimit);
      }
      markTightEdges();
      this.scanCursor = this.treeList.first;
      this.visited = new boolean[this.edgeCount];
      this.state = new int[this.nodeCount];
      this.postorder = new int[this.nodeCount];
      this.sourceNode = new int[this.edgeCount];
      this.targetNode = new int[this.edgeCount];
      // treeEdges holds every edge, not only tree edges; the code looks entry i up as the edge
      // with index i, and sourceNode and targetNode cache its endpoint indices.
      this.treeEdges = this.graph.getEdgeArray();
    }
    endpoints:
    {
      for (int i = 0; i < this.edgeCount; i++)
      {
        Edge e = this.treeEdges[i];
        this.sourceNode[i] = e.source().index();
        this.targetNode[i] = e.target().index();
        if(shallStop) break endpoints;
      }
      this.changed = new ArrayList(this.nodeCount);
      this.scratch = new ArrayList(this.nodeCount);
      this.stack = new int[2 * this.nodeCount];
      this.pathEdges = new int[this.nodeCount][];
    }

    NodeCursor nc = this.graph.nodes();
    adjacency:
    {
      while (nc.ok())
      {
        Node n = nc.node();
        int index = n.index();
        this.pathEdges[index] = new int[n.degree()];
        int count = 0;
        if(shallStop) break adjacency;
        EdgeCursor adj = n.edges();
        while (adj.ok())
        {
          Edge e = adj.edge();
          this.pathEdges[index][(count++)] = e.index();
          adj.next();
          if(shallStop) break;
        }
        nc.next();
        if(shallStop) break;
      }

      this.cutCandidate = new IntPair();
      this.bestCut = new IntPair();
      this.batchCounter = 0;
    }

    
    // Written as timeLimit - now + start so that Long.MAX_VALUE, meaning no limit, cannot
    // overflow: the first subtraction already takes it below the maximum.
    if (timeLimit - System.currentTimeMillis() + timeStart > 0)
    {
      computeCutValues();
    }
  }

  // true only if the running sum of the edge weights overflows
  private boolean hasOddWeightSum()
  {
	  final boolean shallStop = Deadline.stopRequested;
	  
    int sum = 0;
    for (int i = 0; i < this.edgeWeight.length; i++)
    {
      sum += this.edgeWeight[i];
      if(shallStop) return (sum & 0x1) != 0;
      // A negative running sum counts as overflow; with non-negative weights this first happens
      // once the total passes Integer.MAX_VALUE, and a negative weight can also trigger it.
      if (sum < 0) {
        return true;
      }
      if(shallStop) break;
    }
    return false;
  }

  /**
   * Longest-path layering on the zero-filled rank array: in topological order each out-edge lifts
   * its target to at least the source rank plus the edge's minimum length, so every edge ends with
   * slack >= 0. For a->b length 1, b->c length 2 and a->c length 1 this gives a=0, b=1, c=max(1,
   * 3)=3.
   */
  private void computeInitialRanks()
  {
	  final boolean shallStop = Deadline.stopRequested;
	  
    NodeCursor nodes = TopologicalSort.topologicalSort(this.graph).nodes();
    while (nodes.ok())
    {
      Node u = nodes.node();
      int rk = this.rank[u.index()];
      EdgeCursor edges = u.outEdges();
      while (edges.ok())
      {
        Edge e = edges.edge();

        int newRank = rk + this.minLength[e.index()];
        if(shallStop) return;
        if (newRank > this.rank[e.target().index()]) {
          this.rank[e.target().index()] = (rk + this.minLength[e.index()]);
        }
        edges.next();
        if(shallStop) 
        	{ 		
        	return;
        	}
      }
      nodes.next();
      if(shallStop) return;
    }
  }

  /**
   * After the TightTreeLayouter call, a depth-first search from root marks as tree edges those
   * edges, in either direction, that have slack rank[target] - rank[source] - minLength of 0 and
   * lead to an unvisited node. Each node keeps its own cursor, so its scan resumes where it
   * stopped.
   */
  private void buildFeasibleTree(long timeLimit)
  {
	  final boolean shallStop = Deadline.stopRequested;
	  
    new TightTreeLayouter().layout(this.graph,this.rank,this.minLength,timeLimit);
    
    ArrayList stack = new ArrayList();
    stack.add(this.root);
    boolean[] visited = new boolean[this.nodeCount];
    EdgeCursor[] cursors = new EdgeCursor[this.nodeCount];
    NodeCursor nodes = this.graph.nodes();
    while (nodes.ok())
    {
      cursors[nodes.node().index()] = nodes.node().edges();
      nodes.next();
      if(shallStop) return;
      if(shallStop) break;
    }
    while (!stack.isEmpty())
    {
      Node u = (Node)stack.get(stack.size() - 1);
      visited[u.index()] = true;
      EdgeCursor cursor = cursors[u.index()];
     

      while (cursor.ok())
      {
        Edge e = cursor.edge();
        Node v = e.opposite(u);
        if(shallStop) break;
        if (!visited[v.index()] && 

          this.rank[e.target().index()] - this.rank[e.source().index()] - this.minLength[e.index()] == 0)
        {

          this.isTreeEdge[e.index()] = true;
          stack.add(v);
          
          // descend into v before the remaining edges of u are scanned
          if(!shallStop) break;
        }

        // After a descent the cursor is not advanced, so on return to u the same edge comes up
        // again and is rejected because v is now visited.
        cursor.next();
        if(shallStop) break;
      }

      if (stack.get(stack.size() - 1) == u) {
        stack.remove(stack.size() - 1);
        if(shallStop) return;
      }
    }
  }

  /**
   * Turns the isTreeEdge marks into the linked tree with the same resumable search from root: each
   * marked edge to an unvisited node becomes that node's parentEdge, its nodeEntries item joins
   * the parent's childLists with target set to the child, and its edgeEntries item joins treeList.
   * root keeps a null parentEdge.
   */
  private void markTightEdges()
  {
	  final boolean shallStop = Deadline.stopRequested;
	  
    ArrayList stack = new ArrayList();
    stack.add(this.root);
    boolean[] visited = new boolean[this.nodeCount];
    EdgeCursor[] cursors = new EdgeCursor[this.nodeCount];
    NodeCursor nodes = this.graph.nodes();
    while (nodes.ok())
    {
      cursors[nodes.node().index()] = nodes.node().edges();
      nodes.next();
      if(shallStop) return;
      if(shallStop) break;
    }
    while (!stack.isEmpty())
    {
      Node u = (Node)stack.get(stack.size() - 1);
      visited[u.index()] = true;
      EdgeCursor cursor = cursors[u.index()];
      while (cursor.ok())
      {
        Edge e = cursor.edge();
        Node v = e.opposite(u);
        if(shallStop) break;
        if (!visited[v.index()])
        {
          if (isTreeEdge[e.index()])
          {
            EdgeListNode entry = this.nodeEntries[e.index()];
            entry.target = v.index();
            this.childLists[u.index()].append2(entry);
            this.parentEdge[v.index()] = e;
            this.treeList.append2(this.edgeEntries[e.index()]);

            stack.add(v);
            // descend into v before the remaining edges of u are scanned
            if(!shallStop) break;
          }
        }

        cursor.next();
        if(shallStop) break;
      }

      if (stack.get(stack.size() - 1) == u) {
        stack.remove(stack.size() - 1);
        if(shallStop) return;
      }
    }
  }

  private double computeCost()
  {
	
	  final boolean shallStop = Deadline.stopRequested;
	  double cost = 0.0D;
	  for (int i = 0; i < this.edgeCount; i++)
	    {
	      int s = this.sourceNode[i];
	      int t = this.targetNode[i];
	      double slack = this.rank[t] - this.rank[s];
	      if(shallStop) return slack;
	      if (slack >= this.minLength[i]) {
	        double weightedSlack = slack - this.minLength[i];
	        cost += weightedSlack * this.edgeWeight[i];
	      }
	      if(shallStop) break;
	    }
    
    return cost;
  }


  /**
   * initDfs numbers the tree in postorder from 1 at depth 0 and, with no parent node given, leaves
   * ranks as they are. Keys nodeCount - depth run from 1 to nodeCount, inside the queue's
   * nodeCount + 1 buckets.
   */
  private void computeCutValues()
  {
    final boolean shallStop = Deadline.stopRequested;
    
    int startDepth = 0;
    int startHigh = 1;

    initDfs(this.root, null, startHigh, startDepth);

    int maxRank = this.graph.nodeCount();
    Node node;
	BucketQueue queue = new BucketQueue(this.graph, maxRank + 1);
    NodeCursor nodeCursor = this.graph.nodes();
    while (nodeCursor.ok())
    {
      node = nodeCursor.node();
      queue.insert(node, maxRank - this.depth[node.index()]);
      nodeCursor.next();
      if(shallStop) return;
      if(shallStop) break;
    }
    // deepest nodes first, so that all child cut values are known
    while (!queue.isEmpty())
    {
      node = queue.poll();
      updateCutValue(node);
      if(shallStop) return;
    }
    queue.release();
  }

  /**
   * Builds the cut value of v's parent edge from v's incident edges only: the parent edge's
   * weight; for each other tree edge, its cut value minus its weight when it and the parent edge
   * meet head to tail (isAntiParallel), else its weight minus its cut value; for each non-tree
   * edge, its weight, subtracted when head to tail and added otherwise. Example: parent edge p->v
   * of weight 2 and non-tree edge v->x of weight 3 give 2 - 3 = -1. The root has no parent edge
   * and is skipped.
   */
  private void updateCutValue(Node v)
  {
    final boolean shallStop = Deadline.stopRequested;
    
    if (v == this.root) {
      return;
    }
    Edge vEdge = this.parentEdge[v.index()];
    // the cut value starts with the weight of the parent edge itself
    int cc = this.edgeWeight[vEdge.index()];
    int wb = 0;

    IntPair res = new IntPair();
    update:
    {
      if (this.cutValueAlt == null) {
        EdgeCursor ec = v.edges();
        while (ec.ok())
        {
          Edge ma = ec.edge();
          int maIndex = ma.index();
          if(shallStop) break update;
          if (this.isTreeEdge[maIndex])
          {
            if (ma != vEdge)
            {
              if ((isAntiParallel(ma, vEdge)))
                cc += this.cutValue[maIndex] - this.edgeWeight[maIndex];
          
              else {
                cc += this.edgeWeight[maIndex] - this.cutValue[maIndex];
              }
            }
          }
          else if ((isAntiParallel(vEdge, ma))) {
            cc -= this.edgeWeight[maIndex];
          } else {
            cc += this.edgeWeight[maIndex];
          }

          ec.next();
        }
      }
      else
      {
        // 64-bit arithmetic, wb holds the high and cc the low word
        EdgeCursor ec = v.edges();
        while (ec.ok())
        {
          Edge ma = ec.edge();
          int wIndex = ma.index();
          if(shallStop) break update;
          if (this.isTreeEdge[wIndex])
          {
            if (ma != vEdge)
            {
              if (isAntiParallel(ma, vEdge)) {
                subtractWithBorrow(this.cutValueAlt[wIndex], this.cutValue[wIndex], 0, this.edgeWeight[wIndex], res);
              }
              else
              {
                subtractWithBorrow(0, this.edgeWeight[wIndex], this.cutValueAlt[wIndex], this.cutValue[wIndex], res);
              }
              saturatingAdd(wb, cc, res.primary, res.secondary, res);
              wb = res.primary;
              cc = res.secondary;
            }
          }
          else
          {
            if (isAntiParallel(ma, vEdge))
            {
              subtractWithBorrow(wb, cc, 0, this.edgeWeight[wIndex], res);
            }
            else {
              saturatingAdd(wb, cc, 0, this.edgeWeight[wIndex], res);
            }
            wb = res.primary;
            cc = res.secondary;
          }
          ec.next();
        }
      }
      this.cutValue[vEdge.index()] = cc;
    }
    if (this.cutValueAlt != null)
      this.cutValueAlt[vEdge.index()] = wb;
  }

  /**
   * True when one edge starts where the other ends; both pairings are tested, so argument order
   * does not matter. p->v with v->x gives true, p->v with x->v false.
   */
  private boolean isAntiParallel(Edge ma, Edge vEdge)
  {
    return (ma.source() == vEdge.target()) || (ma.target() == vEdge.source());
  }

  /**
   * highIndex is the first number handed out and d the starting depth; a non-null parent node has
   * its rank reset from its parentEdge, and everything below it moves by the same amount.
   */
  private void initDfs
    (Node root,
     Node parent,
     int highIndex,
     int d)
  {
    dfsAssign(root, parent, highIndex, d);
  }

  /**
   * Iterative depth-first walk over childLists. On a node's first appearance (even state) it
   * records high as the next number to hand out and its depth, adds the rank shift carried from
   * its parent and pushes its children with that shift; on its second it takes low as the next
   * number, advances the counter and pops. So u's subtree holds the nodes with low in [high[u],
   * low[u]]; high 3 and low 7 mean five nodes. Each full visit adds 2 to state, keeping parity
   * right on later calls.
   */
  private void dfsAssign
    (Node root,
     Node p,
     int highIndex,
     int d)
  {
	  final boolean shallStop = Deadline.stopRequested;
	  	  int highCount = highIndex;
    int depth = d;
    int sp = 0;
    int parent = (p == null) ? -1 : p.index();
    int ri = root.index();
   
    int[] sa = this.stack;
    sa[sp] = ri;
    this.postorder[ri] = 0;

    int[] minimumLength = this.minLength;
    EdgeList[] cl = this.childLists;
    int[] rk = this.rank;
    Edge[] pen = this.parentEdge;
    int[] st = this.state;
    int[] hi = this.high;
    int[] dt = this.depth;
    int[] lw = this.low;
    int[] snd = this.sourceNode;
    int[] tnd = this.targetNode;
    while (sp >= 0)
    {
      int u = sa[sp];

      if (st[u] % 2 == 0) {
        int diff = this.postorder[u];
        st[u] += 1;

        hi[u] = (highCount);
        dt[u] = (depth);
        if (u == parent)
        {
          // shift the ranks so that the edge to the parent becomes tight
          int ped = pen[parent].index();
          int edgeSource = snd[ped];
          int edgeTarget = tnd[ped];

          // For parent edge q->p this sets rank p = rank q + length, for p->q rank p = rank q -
          // length. Example: q->p with length 1, rank q 4 and rank p 2 gives diff 3, so p and
          // every node below it rise by 3 and their tree edges stay tight.
          diff = (edgeSource == parent) ? -minimumLength[ped] - rk[edgeSource] + rk[edgeTarget] 
            : minimumLength[ped] + rk[edgeSource] - rk[edgeTarget];
        }

        rk[u] += diff;
        depth++;

        EdgeListNode ecn = cl[u].first;
        while (ecn != null)
        {
          int k = ecn.target;
          this.postorder[k] = diff;
          sa[(++sp)] = k;
          ecn = ecn.next;
          if(shallStop) return;
        }

        continue;
      }

      st[u] += 1;
      lw[u] = (highCount++);
      sp--;
      depth--;
      if(shallStop) break;
    }
  }

  /**
   * True when node lies outside the subtree cut off by removing tree edge edge, that is, on the
   * root's side.
   */
  private boolean isValidReplacement(Edge edge, Node node)
  {
    return !isOutsideSubtree(edge, node, this.root);
  }

  private boolean isOutsideSubtree
    (Edge edge,
     Node node,
     Node treeRoot)
  {
	  return hasOverlap(edge.target().index(),edge.source().index(),node.index(),treeRoot.index());

  }

  /**
   * Uses the range [high, low] of the endpoint with the smaller low number, which is the child end
   * of the tree edge, and returns true when exactly one of the nodes sbl and sbu has its low
   * number in that range, false when both or neither do.
   */
  private boolean hasOverlap
    (int swl,
     int swu,
     int sbl,
     int sbu)
  {
	  final boolean shallStop = Deadline.stopRequested;
	  int lwu=0;
	  int lwl=0;

    if (this.low[swl] > this.low[swu]) {
	    lwu = this.low[swu];
	    lwl = this.high[swu];
	    if(shallStop) 
	    {
	    	lwu = this.low[swl];
	  	  	lwl = this.high[swl];
	    }
	    
    }
    else
    {
    	lwu = this.low[swl];
  	  	lwl = this.high[swl];
    }

    
    int[] ll = this.low;

    int sbl1 = ll[sbl];
    int sbl2 = ll[sbu];
    if (((lwl <= sbl1) && (lwl <= sbl2) && (lwu >= sbl1) && (lwu >= sbl2)) || ((
      (lwl > sbl1) || (lwu < sbl1)) && ((lwl > sbl2) || (lwu < sbl2))))
    {
      return false;
    }

    return true;
  }

  /**
   * Climbs from u and v to their nearest common ancestor, lifting the deeper one first, and
   * returns it. entering receives the path in cycle order, from u up to the join node and then
   * down to v, the v half being gathered in scratch and appended reversed. inTree is set for each
   * path edge to whether it points against the walk from u to v, the orientation exchangeTreeEdge
   * compares with the leaving edge.
   */
  private Node findJoinNode
    (Node u,
     Node v,
     ArrayList entering,
     boolean[] inTree)
  {
    final boolean shallStop = Deadline.stopRequested;
    
    int uID = u.index();
    int vID = v.index();
    int[] dt = this.depth;
    Edge ang;

    this.scratch.clear();
    while (dt[uID] < dt[vID])
    {
      ang = this.parentEdge[vID];
      this.scratch.add(ang);
      if(shallStop) break;
      inTree[ang.index()] = (ang.target() != v);

      v = ang.opposite(v);
      vID = v.index();
    }

    while (dt[uID] > dt[vID])
    {
      ang = this.parentEdge[uID];
      entering.add(ang);
      if(shallStop) break;
      inTree[ang.index()] = (ang.source() != u);

      u = ang.opposite(u);
      uID = u.index();
    }

    // climb both paths until they meet at the join node
    while (u != v)
    {
      ang = this.parentEdge[uID];
      entering.add(ang);
      if(shallStop) break;
      inTree[ang.index()] = (ang.source() != u);
      u = ang.opposite(u);
      uID = u.index();

      ang = this.parentEdge[vID];
      this.scratch.add(ang);
      inTree[ang.index()] = (ang.target() != v);
      v = ang.opposite(v);
      vID = v.index();
    }

    for (int i = this.scratch.size() - 1; i >= 0; i--) {
      entering.add(this.scratch.get(i));
      if(shallStop) break;
    }
    return u;
  }

  /**
   * Scans up to nodeCount entries of treeList from scanCursor, wrapping to its head, for a tree
   * edge with negative cut value; with 64-bit values a negative high word is required and pairs
   * compare high word first. Every batchSize-th call, the first included, scans fully and keeps
   * the most negative value; other calls stop at the first improvement below bestCut, which is
   * searchFactor times the last chosen value, so -100 sets the bar at -70. The next scan starts
   * after the chosen entry.
   */
  private Edge findEnteringEdge()
  {
	  final boolean shallStop = Deadline.stopRequested;
	  boolean rescan = false;
	  if (this.batchCounter == 0) {
	      this.batchCounter = batchSize;
	      rescan = true;
	    }
	    this.batchCounter -= 1;

	    IntPair candidate = this.cutCandidate;
	    candidate.primary = 0;
	    candidate.secondary = 0;


	    Edge enter = null;
	    EdgeListNode node = null;
	    int count = this.nodeCount;
	    int[] cutValue = this.cutValue;
	    int[] cutValueAlt = this.cutValueAlt;
	    boolean ignoreAlt = cutValueAlt == null;

	    EdgeListNode cursor = this.scanCursor;
	    while (count-- > 0)
	    {
	      if (cursor == null) {
	        cursor = this.treeList.first;
	      }

	      boolean isBetter = false;
	      int index = cursor.index;
	      if (ignoreAlt)
	      {
	        if (cutValue[index] < candidate.secondary)
	        {
	          candidate.secondary = cutValue[index];
	          isBetter = true;
	        }
	      }
	      else
	      {
	        int cvi = cutValue[index];
	        int cvl = cutValueAlt[index];
	        if (cvl < 0) {
	          
	          if ((cvl < candidate.primary) ||
	            (cvl <= candidate.primary) && (cvi < candidate.secondary))
	          {
	            candidate.primary = cvl;
	            candidate.secondary = cvi;
	            isBetter = true;
	          }
	        }
	      }
	      
	      
	      if (isBetter)
	      {
	        enter = cursor.edge;
	        node = cursor;
	        
	        
	        if ((!rescan) &&
	          (compareCuts(candidate, this.bestCut, !ignoreAlt) < 0)) {
	          break;
	        }

	      }
	      cursor = cursor.next;
	      if(shallStop) break;
	    }
	    if (enter != null)
	    {
	      
	      if (ignoreAlt)
	      {
	        this.bestCut.secondary = (int)(candidate.secondary * searchFactor);
	        if(shallStop) this.bestCut.primary = (int)(candidate.primary * searchFactor);
	      }
	      else
	      {
	        this.bestCut.primary = (int)(candidate.primary * searchFactor);
	      }

	      this.scanCursor = node.next;
	      if(!shallStop) return enter;
	    }
	    this.scanCursor = cursor;

	    return enter;
  }

  /**
   * Chooses the non-tree edge that replaces the tree edge enter. Removing enter splits the tree
   * into the child endpoint's subtree, whose low numbers run from subHigh up to subLow, and the
   * rest. A depth-first walk over tree edges that never crosses enter explores the smaller part
   * and checks each non-tree edge met there; every crossing edge has an end in either part, so all
   * are seen. The least slack wins, and slack 0 ends the search at once.
   */
  private Edge findMinSlackEdge(Edge enter)
  {
    final boolean shallStop = Deadline.stopRequested;
    
    int start = -1;
    int slack = Integer.MAX_VALUE;

    int ti = enter.source().index();
    int tu = enter.target().index();

    int[] ll = this.low;
    int[] lh = this.high;

    int bl = ll[tu];
    int bu = ll[ti];

    int[] rk = this.rank;
    int[] len = this.minLength;
    int[][] pe = this.pathEdges;
    int[] snd = this.sourceNode;
    int[] tnd = this.targetNode;
    boolean[] ite = this.isTreeEdge;

    int swl = bu - lh[ti];
    int sbl = bl - lh[tu];

    int ri = this.root.index();
    int slr = ll[ri] - lh[ri];

    // component sizes on both sides of the removed edge and the bounds of the cut-off subtree
    int sourceSide;
    int targetSide;
    int subLow;
    int subHigh;
    // Example: with 10 nodes numbered 1 to 10, slr is 9; if the target end is the child with a
    // 3-node subtree, sbl is 2, sourceSide 7 and targetSide 3, and the walk starts at the target.
    if (bu > bl && !shallStop)
    {
      sourceSide = slr - sbl;
      targetSide = sbl + 1;
      subLow = bl;
      subHigh = lh[tu];
    }
    else
    {
      sourceSide = swl + 1;
      targetSide = slr - swl;
      subLow = bu;
      subHigh = lh[ti];
    }

    // search from the endpoint whose side is not the larger one
    int cutVertex = (sourceSide > targetSide) ? tu : ti;

    int lowTarget = enter.index();
    int[] dfsStack = this.stack;
    // The stack holds (edge, node) pairs, the edge being the one the node was reached by and
    // popped second; the start node is paired with -1, which matches no edge index.
    dfsStack[0] = -1;
    dfsStack[1] = cutVertex;
    int sp = 1;

search:
    while (sp >= 0) {
      int v1 = dfsStack[(sp--)];
      int v2 = dfsStack[(sp--)];

      int[] pni = pe[v1];

      for (int i = pni.length - 1; i >= 0; i--)
      {
        int ei = pni[i];
        if ((ei != v2) && (ei != lowTarget))
        {
          if (ite[ei])
          {
            dfsStack[(++sp)] = ei;
            int source = snd[ei];
            if (source != v1) {
              dfsStack[(++sp)] = source;
            }
            else {
              dfsStack[(++sp)] = tnd[ei];
            }
          }
          else
          {
            int source = snd[ei];
            int target = tnd[ei];
            int tl = ll[target];
            int sl = ll[source];

            // only non-tree edges crossing the cut in the direction of the removed edge qualify
            if ((subHigh > tl || subLow < tl || (subHigh > sl || subLow < sl) && (subHigh > bl || subLow < bl))
              && (subHigh <= tl && subLow >= tl || subHigh <= sl && subLow >= sl && subHigh <= bl && subLow >= bl))
            {
              // The test above accepts an edge whose source lies in the part holding enter's
              // target and whose target lies in the part holding enter's source. Slack example:
              // source rank 2, target rank 5, length 1 gives 5 - 2 - 1 = 2.
              int tmp = rk[target] - rk[source] - len[ei];

              if (tmp < slack)
              {
                slack = tmp;
                start = ei;

                if (slack == 0)
                {
                  break search;
                }
              }
            }
          }
        }
      }
    }

    return this.treeEdges[start];
  }

  /**
   * Swaps leaving for entering. start is the end of entering inside the subtree that leaving cuts
   * off; findJoinNode lists the cycle path from it to the other end and flags each edge's
   * orientation, entering flagged to match. Each path edge's cut value loses the leaving value lc
   * when its flag equals leaving's and gains it otherwise; entering gets -lc or lc by the same
   * test. With lc = -3, a same-flag 5 becomes 8, an opposite 5 becomes 2, and a same-flag entering
   * gets 3.
   */
  private void exchangeTreeEdge
    (Edge leaving,
     Edge entering)
  {
	  final boolean shallStop = Deadline.stopRequested;
	    
	  this.changed.clear();

	    ArrayList changed = this.changed;

	    int le = leaving.index();
	    int ee = entering.index();
	    Node sn = entering.source();
	    Node tn = entering.target();
	    Node start;
	    Node join;
	    
	    if (isValidReplacement(leaving, tn))
	    {
	      start = sn;
	      this.visited[ee] = true;
	      join = findJoinNode(sn, tn, changed, this.visited);
	      if(shallStop)
	      {
	    	  start = tn;
	    	  this.visited[ee] = false;
	    	  join = findJoinNode(tn, sn, changed, this.visited); 
	      }
	    }
	    else
	    {
	      start = tn;
	      this.visited[ee] = false;
	      join = findJoinNode(tn, sn, changed, this.visited);
	    }
	    Edge parent = entering;
	    boolean parentIsUpdated = true;

	    // Read before the loop because leaving lies on the path and its own cut value is updated
	    // there.
	    int lc = this.cutValue[le];
	    int la = 0;
	    if (this.cutValueAlt != null) {
	      la = this.cutValueAlt[le];
	    }
	    boolean lv = this.visited[le];

	    boolean u = false;
	    boolean v = false;

	    int startIndex = start.index();
	    
	    IntPair res = this.cutCandidate;
	    res.primary = 0;
	    res.secondary = 0;
	    int i;
	    if (this.cutValueAlt == null) {
	      for (i = 0; i < changed.size(); i++)
	      {
	         Edge d = (Edge)changed.get(i);
	         int dIndex = d.index();
	         u = this.visited[dIndex];
	         v = lv;
	         if(shallStop) break;
	         if (u == v) {
	          this.cutValue[dIndex] -= lc;
	            if(shallStop) this.cutValue[dIndex] += lc;
	         }
	         else {
	          this.cutValue[dIndex] += lc;
	         }

	        // From start toward the join node, each node up to leaving takes as parent the edge it
	        // was reached by, entering first, and the traversed edge's child-list item moves from
	        // the node above to the node below; once leaving is removed from its parent's list the
	        // re-hanging stops.
	        if (parentIsUpdated)
	         {
	          this.parentEdge[startIndex] = parent;
	          EdgeListNode n = this.nodeEntries[dIndex];
	          int oldStartIndex = startIndex;

	          start = d.opposite(start);
	          startIndex = start.index();
	          this.childLists[startIndex].remove(n);
	          if (d == leaving)
	          {
	            parentIsUpdated = false;
	          }
	          else
	          {
	            this.childLists[oldStartIndex].append2(n);
	            n.target = startIndex;

	            parent = d;
	            if(shallStop) parentIsUpdated = false;
	          }
	        }

	      }

	    }
	    else
	    {
	      for (i = 0; i < changed.size(); i++)
	      {
	        Edge d = (Edge)changed.get(i);
	        int dIndex = d.index();
	        u = this.visited[dIndex];
	        v = lv;
	        if(shallStop) break;
	        if (u == v)
	        {
	          subtractWithBorrow(this.cutValueAlt[dIndex], this.cutValue[dIndex], la,
	            lc, res);

	          if(shallStop)
	          {
	        	saturatingAdd(this.cutValueAlt[dIndex], this.cutValue[dIndex], la,
	  		      lc, res);
	          }
	        }
	        else
	        {
	          saturatingAdd(this.cutValueAlt[dIndex], this.cutValue[dIndex], la,
	            lc, res);
	        }
	      
	        this.cutValueAlt[dIndex] = res.primary;
	        this.cutValue[dIndex] = res.secondary;

	        if (parentIsUpdated)
	        {
	          this.parentEdge[startIndex] = parent;
	          EdgeListNode n = this.nodeEntries[dIndex];
	          int oldStartIndex = startIndex;

	          start = d.opposite(start);
	          startIndex = start.index();
	          this.childLists[startIndex].remove(n);

	          if (d == leaving)
	          {
	            parentIsUpdated = false; continue;
	          }

	          this.childLists[oldStartIndex].append2(n);
	          n.target = startIndex;

	          parent = d;
	          if(shallStop) parentIsUpdated = false;
	        }
	      }
	    }

	    enteringCut:
	    {
	      if (this.cutValueAlt == null)
	      {
	        this.cutValue[ee] = ((this.visited[le] == this.visited[ee]) ? -lc : lc);
	        if(!shallStop) break enteringCut;
	      }

	      u = this.visited[le];
	      v = this.visited[ee];
	      if (u == v)
	      {
	        negateTo(la, lc, res);
	        this.cutValueAlt[ee] = res.primary;
	        this.cutValue[ee] = res.secondary;
	        if(shallStop)
	        {
	    	  this.cutValueAlt[ee] = la;
		      this.cutValue[ee] = lc;
	        }
	      }
	      else
	      {
	        this.cutValueAlt[ee] = la;
	        this.cutValue[ee] = lc;
	      }
	    }
	    this.isTreeEdge[le] = false;
	    this.isTreeEdge[ee] = true;

	    this.treeList.remove(this.edgeEntries[le]);
	    this.treeList.append2(this.edgeEntries[ee]);

	    int joinIndex = join.index();
	    EdgeListNode fen = this.nodeEntries[ee];

	    // sn on the root side becomes tn's parent. initDfs then renumbers the join node's subtree
	    // from its old high number and depth and shifts tn and all below it so that entering is
	    // tight; nodes outside that subtree keep their numbers, as the exchange only rearranges
	    // nodes inside it.
	    if (isValidReplacement(leaving, sn))
	    {
	      fen.target = tn.index();
	      this.childLists[sn.index()].append2(fen);
	      initDfs(join, tn, this.high[joinIndex], this.depth[joinIndex]);
	      if(!shallStop) return;
	    }

	    fen.target = sn.index();
	    this.childLists[tn.index()].append2(fen);
	    initDfs(join, sn, this.high[joinIndex], this.depth[joinIndex]);
  }

  /**
   * Shifts all ranks so the smallest is 0 and returns max - min + 1, the number of rank levels;
   * ranks 3, 5, 4 become 0, 2, 1 and 3 is returned.
   */
  private int normalizeRanks()
  {
	  final boolean shallStop = Deadline.stopRequested;

	  int top = 2147483647;
	  int bottom = -2147483647;
	  for (int i = 0; i < this.rank.length; i++)
	  {
	    int r = this.rank[i];
	    if(shallStop) return r + top;
	    
	    if (r < top) {
	      top = r;
	    }
	    if (r > bottom) {
	      bottom = r;
	    }
	  }
	  if (top != 0)
	  {
	    for (int i = 0; i < this.rank.length; i++)
	    {
	      this.rank[i] -= top;
	      if(shallStop) break;
	    }
	    bottom -= top;
	  }
	  
	  return bottom + 1;
  }
  
  

  private void checkConsistency()
  {
	  final boolean shallStop = Deadline.stopRequested;
	  
    NodeList roots = new NodeList();
    roots.add(this.root);
    boolean consistent = true;
    boolean[] visited = new boolean[this.nodeCount];
    traversal:
    while (!roots.isEmpty())
    {
      Node u = roots.popNode();
      visited[u.index()] = true;
      EdgeListNode ecn = this.childLists[u.index()].first;
      while (ecn != null)
      {
        Edge e = this.treeEdges[ecn.index];
        roots.push(e.opposite(u));
        if(shallStop) break traversal;
        if (this.parentEdge[e.opposite(u).index()] != e)
        {
          consistent = false;
          System.out.println("Parent inconsistent");
        }
        if (!this.isTreeEdge[ecn.index])
        {
          consistent = false;
          System.out.println("treeEdge mark inconsistent");
        }
       
        if (visited[e.opposite(u).index()])
        {
          consistent = false;
          System.out.println("Loop !");
        }
        int slack = this.rank[e.target().index()] - this.rank[e.source().index()] - this.minLength[e
          .index()];
        if (slack != 0)
        {
          consistent = false;
          System.out.println("Slack int Tree != 0");
        }

        ecn = ecn.next;
      }
    }
    EdgeCursor ec = this.graph.edges();
    int i=0;
    while (ec.ok())
    {
      Edge e = ec.edge();
      i = this.rank[e.target().index()] - this.rank[e.source().index()] - this.minLength[e.index()];
      if(shallStop) break;
      if (i < 0)
      {
        consistent = false;
        System.out.println("Slack < 0");
      }
      ec.next();
    }
    if(!shallStop) i=0;
    while(i<this.nodeCount)
    {
      if (!visited[i])
      {
        consistent = false;
        System.out.println("Node not visited !");
      }
        i++;
      if(shallStop) break;
    }
    System.out.println(new StringBuffer().append("Conistent:").append(consistent).toString());
  }

  /**
   * Adds two 64-bit values, each a high int and a low int, and writes the sum's high word to
   * out.primary and low word to out.secondary. The carry is bit 31 of (a & b) | ((a | b) & ~sum)
   * for low words a and b; low words -1 and 1 sum to 0 with carry 1, so (0, -1) + (0, 1) = (1, 0).
   */
  private static void saturatingAdd
    (int topA,
     int lowA,
     int topB,
     int lowB,
     IntPair out)
  {
    int low = lowA + lowB;
    int carry = (lowA & lowB | (lowA | lowB) & (low ^ 0xFFFFFFFF)) >>> 
      31;

    out.primary = (topA + topB + carry);
    out.secondary = low;
  }

  /**
   * Subtracts (topB, lowB) from (topA, lowA). The borrow is bit 31 of (~a & b) | (~(a ^ b) &
   * diff), set when lowB exceeds lowA as unsigned; (1, 0) - (0, 1) gives low -1 with borrow 1, so
   * (0, -1), which is 2^32 - 1.
   */
  private static void subtractWithBorrow
    (int topA,
     int lowA,
     int topB,
     int lowB,
     IntPair out)
  {
    int low = lowA - lowB;
    int borrow = (lowB & (lowA ^ 0xFFFFFFFF) | (lowA ^ 0xFFFFFFFF 
      ^ lowB) & low) >>> 31;

    out.primary = (topA - topB - borrow);
    out.secondary = low;
  }

  /**
   * Two's-complement negation: both words are inverted and 1 is added to the low word, carrying
   * into the high word only when the low word was 0; (0, 1) becomes (-1, -1), which is -1 as 64
   * bits.
   */
  private static void negateTo
    (int topA,
     int lowA,
     IntPair out)
  {
    int low = (lowA ^ 0xFFFFFFFF) + 1;
    int carry = ((lowA ^ 0xFFFFFFFF) & (low ^ 0xFFFFFFFF)) >>> 31;

    out.primary = ((topA ^ 0xFFFFFFFF) + carry);
    out.secondary = low;
  }

  /**
   * Returns -1, 0 or 1, comparing primary then secondary when primaryIsImportant and secondary
   * alone otherwise.
   */
  private static int compareCuts
    (IntPair u,
     IntPair v,
     boolean primaryIsImportant)
  {
    if (primaryIsImportant)
    {
      if (u.primary < v.primary) return -1;
      if (u.primary > v.primary) return 1;

      if (u.secondary < v.secondary) return -1;
      if (u.secondary > v.secondary) return 1;
    }
    else
    {
      if (u.secondary < v.secondary) return -1;
      if (u.secondary > v.secondary) return 1;
    }

    return 0;
  }

  private Graph graph;
  
  private int[] edgeWeight;
  private int[] minLength;
  private int[] rank;
  private Node root;
  /**
   * Postorder number of each node in the current tree; root has the largest.
   */
  private int[] low;
  /**
   * Smallest postorder number in each node's subtree; with low it bounds that subtree.
   */
  private int[] high;
  private Edge[] parentEdge;
  private int[] depth;
  private EdgeList[] childLists;
  private EdgeListNode scanCursor;
  private boolean[] isTreeEdge;
  private EdgeList treeList;
  private int[] cutValue;
  /**
   * High words of the cut values when 64-bit arithmetic is in use, else null; cutValue then holds
   * the low words.
   */
  private int[] cutValueAlt;
  private int nodeCount;
  private int edgeCount;
  private boolean[] visited;
  private int[] state;
  private int[] stack;
  /**
   * Rank shift that dfsAssign hands from each node to its children.
   */
  private int[] postorder;
  private Edge[] treeEdges;
  private int[] sourceNode;
  private int[] targetNode;
  private ArrayList changed;
  private ArrayList scratch;
  private EdgeListNode[] nodeEntries;
  private EdgeListNode[] edgeEntries;
  private int[][] pathEdges;
  private static int batchSize = 100;
  private static double searchFactor = 0.7D;
  private static float costScale = 30000.0F;
  private int batchCounter = 0;
  private IntPair cutCandidate;
  private IntPair bestCut;

  /**
   * Doubly linked list whose items carry their own links, giving constant-time append and removal;
   * an item can be in one list at a time.
   */
  static final class EdgeList {
    public EdgeListNode first;
    public EdgeListNode last;

    public void append2(NetworkSimplex.EdgeListNode e) {
    	final boolean shallStop = Deadline.stopRequested;
      e.prev = null;
      e.next = null;
      if (this.last == null) {
        this.last = e;
        this.first = this.last;
         if(!shallStop) return;
      }

      this.last.next = e;
      e.prev = this.last;
      this.last = e;

    }

    public void remove(NetworkSimplex.EdgeListNode e) {
      final boolean shallStop = Deadline.stopRequested;
      if (e != this.first) {
        e.prev.next = e.next;
        if(shallStop) this.first = e.next;
      }
      else {
        this.first = e.next;
      }

      if (e != this.last) {
     
        e.next.prev = e.prev;
        if(shallStop) this.last = e.prev;
      }
      else {
        this.last = e.prev;
      }
    }

    public void clear()
    {
      this.last = null;
      this.first = null;
    }
  }

  /**
   * index is the edge index; target, used for childLists items, is the index of the child node the
   * edge leads to.
   */
  static final class EdgeListNode
  {
    EdgeListNode next;
    EdgeListNode prev;
    final int index;
    int target;
    final Edge edge;

    EdgeListNode(int index, Edge edge)
    {
      this.index = index;
      this.edge = edge;
    }
  }

  private static final class IntPair
  {
    int primary;
    int secondary;
  }
}
