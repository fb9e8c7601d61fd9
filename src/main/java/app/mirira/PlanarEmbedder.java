package app.mirira;

import graph.algorithms.Deadline;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import app.cursor.Logger2;
import app.cursor.Stopwatch;
import app.cursor.Weigher;
import graph.cursor.EdgeOperations;
import graph.cursor.EmbeddedGraph;
import graph.cursor.KeyCursor;
import graph.cursor.Preprocessor;

/**
 * This embedder computes an embedding for an embedded graph and assigns the
 * direction of the edges.
 */
public class PlanarEmbedder implements BccStage
{
  /**
   * The graph to embed.
   */
  private EmbeddedGraph graph;
  /**
   * Holds the edge directions and the first in and out edges of each node.
   */
  private PortAssigner planarState;
  /**
   * Marks the fixed edges.
   */
  private EdgeSet fixedEdges;
  /**
   * Marks the st edges.
   */
  private EdgeSet stEdges;
  /**
   * Marks the source edges.
   */
  private EdgeSet sourceNodes;
  /**
   * Marks the target edges.
   */
  private EdgeSet targetNodes;
  /**
   * The node set handed to the edge rewirer.
   */
  private NodeMap nodeSet;
  /**
   * Marks the exit edges.
   */
  private EdgeSet exitEdges;
  /**
   * If enabled, the edges are rerouted after the embedding.
   */
  private boolean edgeRerouting;
  /**
   * Passed on to the sequence layouter.
   */
  private boolean randomized;
  /**
   * Limits the number of reroute iterations, -1 means no bound.
   */
  private int rerouteLimit;
  /**
   * Time used for Phase 1.
   */
  private int phase1Time;
  /**
   * Time used for Phase 2.
   */
  private int phase2Time;
  /**
   * Time used for Phase 3.
   */
  private int phase3Time;
  /**
   * The number of edges routed in phase 2.
   */
  private int edgeCount;
  /**
   * The number of edges passed to the edge operations.
   */
  private int pathCount;
  /**
   * The iteration limit passed on to the sequence layouter.
   */
  private int iterationLimit;
  /**
   * The stopwatch measures the run time.
   */
  private Stopwatch stopwatch;

  /**
   * Enables the invariant checks.
   */
  private boolean checked;

  /**
   * Default Constructor
   */
  public PlanarEmbedder()
  {
    // Defaults are no reroute bound (-1), a sequence layouter limit of 50 iterations and invariant
    // checks off. The edge sets stay null until their setters run, and the listener created in
    // execute calls contains on them, so they must be set before it receives a change.
    this.stopwatch = new Stopwatch();
    this.planarState = null;
    this.fixedEdges = null;
    this.stEdges = null;
    this.sourceNodes = null;
    this.targetNodes = null;
    this.nodeSet = null;
    this.exitEdges = null;
    this.randomized = false;
    this.edgeRerouting = false;
    this.rerouteLimit = -1;
    this.iterationLimit = 50;
    this.phase1Time = this.phase2Time = this.phase3Time = 0;
    this.edgeCount = this.pathCount = 0;
    this.checked = false;
  }

  /**
   * Initializes the embedder with the graph to embed.
   * 
   * @param graph
   */
  @Override
  public void initialize(EmbeddedGraph graph)
  {
    this.graph = graph;
  }

  /**
   * Sets if the edges should be rerouted after the embedding.
   * 
   * @param reroute
   */
  public void setEdgeRerouting(boolean reroute)
  {
    this.edgeRerouting = reroute;
  }

  /**
   * The rerouting limit is used to limit the number of reroute iterations.
   * 
   * @param rerouteLimit
   */
  public void setRerouteLimit(int rerouteLimit)
  {
    // A value of -1 means no bound. reroute receives the value as is, and printSettings treats
    // only -1 as unbounded.
    this.rerouteLimit = rerouteLimit;
  }

  /**
   * Returns the reroute limit.
   */
  public int getRerouteLimit()
  {
    return this.rerouteLimit;
  }

  /**
   * Sets the randomization option. Default is false.
   * 
   * @param randomized
   */
  public void setRandomized(boolean randomized)
  {
    this.randomized = randomized;
  }

  /**
   * Returns the randomization option. Default is false.
   */
  public boolean isRandomized()
  {
    return this.randomized;
  }

  /**
   * Returns the iteration limit that is passed to the sequence layouter.
   */
  public int getIterationLimit()
  {
    return this.iterationLimit;
  }

  /**
   * Sets the iteration limit that is passed to the sequence layouter.
   * 
   * @param iterationLimit
   */
  public void setIterationLimit(int iterationLimit)
  {
    this.iterationLimit = iterationLimit;
  }

  /**
   * Sets the port assigner that holds the edge directions.
   */
  public void run(PortAssigner planarState)
  {
    // This only stores the assigner. execute calls attach on it first, so it must be set before
    // execute.
    this.planarState = planarState;
  }

  /**
   * Sets the st edges.
   */
  public void setStEdges(EdgeSet stEdges)
  {
    this.stEdges = stEdges;
  }

  /**
   * Sets the node set.
   */
  public void setNodeSet(NodeMap nodeSet)
  {
    this.nodeSet = nodeSet;
  }

  /**
   * Sets the fixed edges.
   */
  public void setFixedEdges(EdgeSet fixedEdges)
  {
    this.fixedEdges = fixedEdges;
  }

  /**
   * Sets the target nodes.
   */
  public void setTargetNodes(EdgeSet targetNodes)
  {
    this.targetNodes = targetNodes;
  }

  /**
   * Sets the source nodes.
   */
  public void setSourceNodes(EdgeSet sourceNodes)
  {
    this.sourceNodes = sourceNodes;
  }

  /**
   * Sets the exit edges.
   */
  public void setExitEdges(EdgeSet exitEdges)
  {
    this.exitEdges = exitEdges;
  }

  /**
   * Returns the time used in phase 1.
   */
  public int getPhase1Time()
  {
    return this.phase1Time;
  }

  /**
   * Returns the time used in phase 2.
   */
  public int getPhase2Time()
  {
    return this.phase2Time;
  }

  /**
   * Returns the time used to reroute edges.
   */
  public int getPhase3Time()
  {
    return this.phase3Time;
  }

  /**
   * Returns the number of edges routed in phase 2.
   */
  public int getEdgeCount()
  {
    return this.edgeCount;
  }

  /**
   * Returns the number of edges passed to the edge operations.
   */
  public int getPathCount()
  {
    return this.pathCount;
  }

  /**
   * This is the main function of the planar embedder.
   * 
   */
  public void execute()
  {
    // The flag is read once here. Every loop below stops early when it was set at this point, and
    // later changes to it do not affect this run.
    boolean aborted = PortAssigner.aborted;

    // some debugging
    printSettings();

    // Only the graph is checked here. If run has not supplied an assigner, attach throws a
    // NullPointerException.
    if (this.graph == null)
    {
      throw new RuntimeException("Forgot to set PlanarInformation!");
    }
    // Attach before reading the component map, which comes from the same assigner.
    this.planarState.attach(this.graph);

    // this set is used to mark the edges that were merged
    EdgeSet mergedEdges = this.graph.getGraph().createEdgeSet();

    // the data structure to partition the biconnected components
    DataMap bcc2Deactivated = this.planarState.createEdgeSideProvider();

    // The preprocessor is finished on both ways out of this method: the edge-free return and after
    // orientation.
    Preprocessor p = new Preprocessor(this.graph);
    p.execute();

    // collects the edges that have no direction yet
    EdgeList phaseOneEdges = new EdgeList();

    // Collects the edges whose side is 0, meaning no direction yet; these are the only edges phase
    // 3 may reroute. After a full pass edgeState is overwritten with the edge count, so the test
    // below asks whether the graph has any edges at all. For example, 3 directed edges give
    // edgeState 3 and an empty list.
    EdgeCursor ec = this.graph.getGraph().edges();
    int edgeState;
    while (true)
    {
      if (ec.ok())
      {
        Edge thatEdge = ec.edge();
        edgeState = this.planarState.getEdgeSide(thatEdge);
        if (aborted)
        {
          break;
        }
        if (edgeState == 0)
        {
          phaseOneEdges.add(thatEdge);
        }
        ec.next();
        continue;
      }
      edgeState = this.graph.getGraph().edgeCount();
      break;
    }

    // without any edges there is nothing to embed
    if (edgeState == 0)
    {
      // On this path the phase times and counts keep the values of any earlier run, and the
      // stopwatch is not reset.
      p.finish();
      // The first face the cursor yields becomes the outer face.
      this.graph.setOuterFace(this.graph.faces().face());
      this.graph.getGraph().disposeEdgeSet(mergedEdges);
      return;
    }

    // Components are contracted before embedding and committed again after the edges are split by
    // component value.
    BccMerger m = new BccMerger(this.graph.getGraph(), bcc2Deactivated, this.stEdges);
    m.contract();

    // Phase 1 time covers only the sequence layouter embedding, not preprocessing or contraction.
    this.stopwatch.reset();

    // Embed all the biconnected components with the sequence layouter
    BccHost b = new SequenceLayouter();
    ((SequenceLayouter) b).setRandomized(this.randomized);
    ((SequenceLayouter) b).setIterationLimit(this.iterationLimit);
    b.setNodeMap(this.planarState);
    b.setEdgeSet(this.stEdges);
    b.embed(this.graph);

    this.phase1Time = (int) this.stopwatch.getElapsedTime();
    // Checks run only when checked is set, and the constructor clears it.
    this.checkInvariants(true, true);
    // split the edges by their component value
    EdgeList l1 = new EdgeList();
    EdgeList l2 = new EdgeList();
    // Edges with component value 0 go to l1 and are routed together by EdgeOperations later. All
    // others go to l2 and are routed one at a time by the path router.
    ec = b.getEdgeList().cursor();
    while (true)
    {
      if (ec.ok())
      {
        Edge thatEdge = ec.edge();
        if (aborted)
        {
          break;
        }
        else if (bcc2Deactivated.getInt(thatEdge) == 0)
        {
          l1.add(thatEdge);
          if (aborted)
          {
            l2.add(thatEdge);
          }
        }
        else
        {
          l2.add(thatEdge);
        }
        ec.next();
        continue;
      }
      // the partitioned edges now go to the merger again
      m.partition(this.graph, l1, l2);
      m.commit();
      break;
    }

    // Pairs are collected before any routing changes the graph. reconnect restores them after
    // orientation.
    EdgeRewirer r = new EdgeRewirer(this.nodeSet, this.planarState, this.fixedEdges);
    r.collectPairs(this.graph);

    // mark these edges and their reverse edges as merged
    EdgeList l3 = b.getPathEdges();
    // Both directions of every path edge are marked, so orientEdges clears the side of both and
    // EdgeWeigher gives each weight 1.
    EdgeCursor ec2 = l3.cursor();
    while (ec2.ok())
    {
      Edge currentStEdge = ec2.edge();
      mergedEdges.set(currentStEdge, true);
      mergedEdges.set(this.graph.getReverseEdge(currentStEdge), true);
      ec2.next();
      if (aborted)
      {
        break;
      }
    }

    // this listener keeps the edge sets up to date when edges change
    EmbeddingListener tl = new EmbeddingListener(this.graph, this.stEdges,
        this.targetNodes, mergedEdges, this.fixedEdges, this.exitEdges);
    this.graph.addEdgeListener(tl);

    Node source = b.getSource();
    Node target = b.getTarget();

    // stop watch to estimate the time the path embedder needs
    this.stopwatch.reset();

    // Router computes all the paths
    PathRouter pr = new PathRouter(this.graph, this.planarState, target, source);
    pr.setSourceMap(this.stEdges);
    pr.setTargetMap(this.targetNodes);

    // the edges in l2 are routed one after the other
    EdgeList cutEdges = l2;
    // Counts the l2 edges before routing. route receives the list itself, so the loop runs until
    // the list is empty rather than a fixed number of times.
    this.edgeCount = cutEdges.size();
    Deadline deadline = Deadline.getOrDefault(graph.getGraph());
    while (true)
    {
      if (!cutEdges.isEmpty())
      {
        deadline.isExpired();
        pr.route((Edge) cutEdges.popFirst(),
                 cutEdges, l3);
        this.checkInvariants(true, true);
        if (aborted)
        {
          break;
        }
        continue;
      }

      // Now compute the directions for all the edges
      orientEdges(this.planarState, mergedEdges, target, source);

      p.finish();

      // Runs after the preprocessor finishes. Outer face edges and their stubs lose their
      // direction, and the first in and out edges are moved past them.
      clearDirections(b.newCursor());

      // also we need to reconnect the edges again
      r.reconnect(this.graph);
      break;
    }

    EdgeOperations r2 = new EdgeOperations(this.graph);
    // Merged edges weigh 1 and all others 10, so a route over two merged edges (2) beats one over
    // a single unmerged edge (10).
    r2.setWeigher(new EdgeWeigher(mergedEdges));
    r2.routeEdges(l1);

    this.checkInvariants(false, false);
    // The size of l1 after routeEdges.
    this.pathCount = l1.size();
    this.phase2Time = (int) this.stopwatch.getElapsedTime();

    // start measuring time for phase 3
    this.stopwatch.reset();

    // Rerouting is skipped once the deadline has passed, even when enabled. It only revisits edges
    // that had no direction before phase 1.
    if (!deadline.isExpired() && this.edgeRerouting)
    {
      r2.reroute(this.rerouteLimit, phaseOneEdges);
    }

    // timestamp for the third phase
    this.phase3Time = (int) this.stopwatch.getElapsedTime();
    // The graph is restored before unmarkEdges restricts it to l3, which restores it again when
    // done.
    this.graph.restoreEdges();
    unmarkEdges(l3, mergedEdges);

    this.graph.getGraph().disposeEdgeSet(mergedEdges);
    this.graph.removeEdgeListener(tl);
  }

  /**
   * Sets the first in and first out edge of each node from the edge
   * directions and clears the direction of the marked edges.
   */
  public void orientEdges(PortAssigner original, EdgeSet mark, Node start,
      Node finish)
  {
    // Side 1 pairs with first out and side 2 with first in. The first part writes to original,
    // while the adjustment and the final clearing use this.planarState, so both must be the same
    // assigner, as execute passes them.
    boolean aborted = PortAssigner.aborted;

    Graph g = graph.getGraph();
    NodeCursor nc = g.nodes();

    while (nc.ok())
    {
      Node currentNode = nc.node();
      // start and finish keep their earlier first in and out; only the adjustment below applies to
      // them.
      if (!start.equals(currentNode) && !finish.equals(currentNode))
      {
        EdgeCursor ec = currentNode.outEdges();
        int currentSide;

        // move to the first edge that has a direction
        while (true)
        {
          // The cursor wraps with cyclicNext, so every node except start and finish needs a
          // directed edge, or this scan never ends.
          if (ec.ok())
          {
            currentSide = original.getEdgeSide(ec.edge());
            if (!aborted)
            {
              if (currentSide == 0)
              {
                ec.cyclicNext();
                continue;
              }
              currentSide = original.getEdgeSide(ec.edge());
            }
          }
          else
          {
            currentSide = original.getEdgeSide(ec.edge());
          }
          break;
        }

        // sidePrev is the opposite side: 2 gives 1, and 1 gives 2.
        int firstSide = currentSide;
        int sidePrev;
        if (firstSide == 2)
        {
          sidePrev = 1;

          if (aborted)
          {
            sidePrev = 2;
          }
        }
        else
        {
          sidePrev = 2;
        }

        // move to the first edge with the other direction
        int expectedSide;
        // Wraps until an edge of the opposite side turns up, so the node needs edges of both
        // sides. The first edge of that run becomes first in for side 2 or first out for side 1.
        while (true)
        {
          if (ec.ok())
          {
            currentSide = original.getEdgeSide(ec.edge());
            expectedSide = sidePrev;
            if (aborted)
            {
              break;
            }
            if (currentSide != expectedSide)
            {
              ec.cyclicNext();
              continue;
            }
          }
          currentSide = original.getEdgeSide(ec.edge());
          expectedSide = 2;
          break;
        }

        if (currentSide == expectedSide)
        {
          original.setFirstIncoming(currentNode, ec.edge());

          if (aborted)
          {
            original.setFirstOutgoing(currentNode, ec.edge());
          }
        }
        else
        {
          original.setFirstOutgoing(currentNode, ec.edge());
        }

        // move on to the first edge with the direction found first
        while (true)
        {
          // Wrapping back to the side found first gives the start of the other run, so after both
          // scans both first in and first out are set.
          if (ec.ok())
          {
            currentSide = original.getEdgeSide(ec.edge());
            expectedSide = firstSide;
            if (aborted)
            {
              break;
            }
            if (currentSide != expectedSide)
            {
              ec.cyclicNext();
              continue;
            }
          }
          currentSide = original.getEdgeSide(ec.edge());
          expectedSide = 2;
          break;
        }

        if (currentSide == expectedSide)
        {
          original.setFirstIncoming(currentNode, ec.edge());

          if (aborted)
          {
            original.setFirstOutgoing(currentNode, ec.edge());
          }
        }
        else {
          original.setFirstOutgoing(currentNode, ec.edge());
        }

      }

      Edge firstOut = this.planarState.getFirstOutgoing(currentNode);

      // First out is cleared and then moved forward within the run of side 1 to the first unmarked
      // edge. If every edge of the run is marked, it stays null.
      if (firstOut != null)
      {
        this.planarState.setFirstOutgoing(currentNode, null);
        EdgeCursor outs = currentNode.outEdgesFrom(firstOut);

        do
        {
          Edge currentEdge = outs.edge();

          if (this.planarState.getEdgeSide(currentEdge) != 1)
          {
            break;
          }

          if (!mark.contains(currentEdge))
          {
            this.planarState.setFirstOutgoing(currentNode, currentEdge);

            if (!aborted)
            {
              break;
            }
          }

          outs.cyclicNext();
        }
        while (outs.edge() != firstOut);
      }

      Edge firstIn = this.planarState.getFirstIncoming(currentNode);

      // The same for first in within the run of side 2.
      if (firstIn != null)
      {
        this.planarState.setFirstIncoming(currentNode, null);

        EdgeCursor ins = currentNode.outEdgesFrom(firstIn);

        do
        {
          Edge currentEdge = ins.edge();

          if (this.planarState.getEdgeSide(currentEdge) != 2)
          {
            break;
          }

          if (!mark.contains(currentEdge))
          {
            this.planarState.setFirstIncoming(currentNode, currentEdge);

            if (!aborted)
            {
              break;
            }
          }

          ins.cyclicNext();
        }
        while (ins.edge() != firstIn);
      }

      nc.next();

      if (aborted) {
        break;
      }
    }

    // Marked edges lose their direction only now, after the first edges have been chosen around
    // them.
    EdgeCursor ec = g.edges();

    while (ec.ok())
    {
      Edge currentEdge = ec.edge();
      if (mark.contains(currentEdge))
      {
        this.planarState.setEdgeSide(currentEdge, 0);
      }
      ec.next();
      if (aborted) {
        break;
      }
    }
  }

  /**
   * Unmarks the edges of the list l in the given set.
   * 
   * @param l
   */
  private void unmarkEdges(EdgeList l, EdgeSet mergedEdges)
  {
    boolean aborted = PortAssigner.aborted;

    // An empty list leaves the graph unrestricted. Otherwise the graph is restricted to l so the
    // edge cursor visits only its edges, and it is restored afterwards.
    if (!l.isEmpty())
    {
      this.graph.restrictTo(l);
      EdgeCursor ec = this.graph.getGraph().edges();

      while (ec.ok()) {
        mergedEdges.set(ec.edge(), false);
        ec.next();

        if (aborted) {
          return;
        }

        if (aborted) {
          break;
        }
      }
      this.graph.restoreEdges();
    }
  }

  /**
   * Clears the direction of the given edges and their stubs and resets the
   * first in and first out edges of all nodes accordingly.
   */
  private void clearDirections(EdgeCursor outerface)
  {
    boolean aborted = PortAssigner.aborted;
    // The outer face edges are cleared in one direction only; their stubs are cleared in both
    // directions.
    while (outerface.ok())
    {
      Edge thatEdge = outerface.edge();
      this.planarState.setEdgeSide(thatEdge, 0);
      if (aborted) {
        break;
      }
      EdgeCursor stubs = this.graph.getStubs(thatEdge);
      while (stubs.ok()) {
        this.planarState.setEdgeSide(stubs.edge(), 0);
        this.planarState.setEdgeSide(this.graph.getReverseEdge(stubs.edge()), 0);
        stubs.next();
        if (aborted) {
          break;
        }
      }
      outerface.next();
    }

    NodeCursor ec = this.graph.getGraph().nodes();
    while (ec.ok())
    {
      Node thatNode = ec.node();

      // The new first in is the first edge, going cyclically from the old one, that still has side
      // 2, or null when none is left. For example, if the old first in was cleared and the next
      // edge has side 2, that edge is taken. First out works the same way with side 1.
      Edge first_in = this.planarState.getFirstIncoming(thatNode);
      Edge e = null;
      if (first_in != null)
      {
        EdgeCursor ec2 = thatNode.outEdgesFrom(first_in);
        do {
          Edge searched = ec2.edge();
          if (this.planarState.getEdgeSide(searched) == 2) {
            e = searched;
          }
          ec2.cyclicNext();
        } while ((ec2.edge() != first_in) && (e == null));
      }
      this.planarState.setFirstIncoming(thatNode, e);

      Edge first_out = this.planarState.getFirstOutgoing(thatNode);
      e = null;
      if (first_out != null)
      {
        EdgeCursor ec2 = thatNode.outEdgesFrom(first_out);
        do {
          Edge searched = ec2.edge();
          if (this.planarState.getEdgeSide(searched) == 1) {
            e = searched;
          }
          ec2.cyclicNext();
        } while ((ec2.edge() != first_out) && (e == null));
      }
      this.planarState.setFirstOutgoing(thatNode, e);

      ec.next();
      if (aborted) {
        break;
      }
    }
  }

  /**
   * Releases the information the graph holds for the embedding.
   */
  public void finish()
  {
    this.graph.release();
    this.graph.reset();
  }

  /**
   * Checks various invariants to make sure the algorithm works as expected.
   */
  protected void checkInvariants(boolean checkEdgeDirections, boolean hasMarkedSourceAndSink)
  {
    if (!this.checked) return;
    // make sure the graph is still planar
    if (!this.graph.isPlanar())
    {
      throw new RuntimeException("Not Planar!");
    }

    // the outer face is marked
    if (!this.graph.hasOuterFace())
    {
      throw new RuntimeException("Outer Face not set !");
    }

    if (checkEdgeDirections)
    {
      checkDirections();
    }

    if (hasMarkedSourceAndSink && !this.planarState.isStGraph())
    {
      throw new RuntimeException("Not an st graph !");
    }
  }

  /**
   * Checks if edge directions are set correctly.
   */
  protected void checkDirections()
  {
    boolean aborted = PortAssigner.aborted;
    EdgeCursor ec = this.graph.getGraph().edges();
    while (ec.ok())
    {
      Edge thatEdge = ec.edge();
      // The first undirected edge ends the check with an exception.
      if (this.planarState.getEdgeSide(thatEdge) == 0)
      {
        throw new RuntimeException
          ("Edge has no direction (" + thatEdge + ") !");
      }
      ec.next();
      if (aborted) {
        break;
      }
    }
  }

  /**
   * Prints some information about the planar embedding result.
   */
  private void printResult()
  {
    Logger2.log(this, 0, "  result is planar? " + this.graph.isPlanar());
    Logger2.log(this, 0, "Outer face: " + this.graph.getOuterFace());
    Logger2.log(this, 0, "**********************************");
    Logger2.log(this, 0, "***** PLANAR EMBEDDING DONE! *****");
    Logger2.log(this, 0, "**********************************\n");
  }

  /**
   * Prints the settings the algorithm is currently using.
   */
  private void printSettings()
  {
    Logger2.log(this, 0, "***************************************");
    Logger2.log(this, 0, "********   PLANAR EMBEDDING    ********");
    Logger2.log(this, 0, "***************************************");
    Logger2.log(this, 3, "\nSETTINGS:");
    Logger2.log(this, 3, "  edge rerouting enabled    : " + this.edgeRerouting);
    // -1 is the only value shown as unbounded.
    if (this.rerouteLimit == -1)
    {
      Logger2.log(this, 3, "  no reroute iterations bound");
    }
    if (this.rerouteLimit != -1 || PortAssigner.aborted)
    {
      Logger2.log(this, 3, "  reroute iterations        : " + this.rerouteLimit);
    }
    Logger2.log(this, 3, "  allow randomization       : " + this.randomized + "\n");
  }

  /**
   * Helper method to print the edge directions of a graph.
   */
  private void printEdgeDirections()
  {
    boolean aborted = PortAssigner.aborted;
    Logger2.log(0, "*** SHOWING EDGE DIRECTIONS ***");
    EdgeCursor ec = this.graph.getGraph().edges();
    while (ec.ok())
    {
      Logger2.log(0, " Edge: " + ec.edge() + " direction: " +
                       this.planarState.getEdgeSide(ec.edge()));
      ec.next();
      if (aborted) {
        break;
      }
    }
  }

  /**
   * Helper method to print all the debugging information.
   */
  protected void printDebugInfo()
  {
    boolean aborted = PortAssigner.aborted;
    Logger2.log(0, "\n******************* DEBUG INFORMATION *******************");
    Logger2.log(0, "SHOWING FACES");
    KeyCursor kc = this.graph.faces();
    while (true)
    {
      if (kc.ok())
      {
        Logger2.log(0, "  Face: " + kc.face());
        kc.next();
        if (aborted) {
          break;
        }
        continue;
      }
      Logger2.log(0, "  outer face: " + this.graph.getOuterFace());
      break;
    }
    NodeCursor nc = this.graph.getGraph().nodes();
    Logger2.log(0, "\nSHOWING CIRCULAR EDGE ORDER / FIRST IN AND FIRST OUT");
    while (nc.ok())
    {
      Node thatNode = nc.node();
      Logger2.log(0, "  currentNode: " + thatNode);
      if ((aborted))
      {
        return;
      }
      EdgeCursor ec = thatNode.outEdges();
      while (ec.ok())
      {
        Logger2.log(0, "    outedge: " + ec.edge());
        ec.next();
        if (aborted) {
          break;
        }
      }
      Logger2.log(0, "  first in : " + this.planarState.getFirstIncoming(thatNode));
      Logger2.log(0, "  first out: " + this.planarState.getFirstOutgoing(thatNode));
      nc.next();
      if (aborted) {
        break;
      }
    }
    Logger2.log(0, "EDGE DIRECTIONS");
    this.printEdgeDirections();
    Logger2.log(0, "**********************************************************");
  }

  /**
   * Weighs the edges of the set with 1 and all others with 10.
   */
  static class EdgeWeigher extends Weigher
  {
    private EdgeSet edgeSet;

    public EdgeWeigher(EdgeSet edgeSet)
    {
      this.edgeSet = edgeSet;
    }

    public int weigh(Object edge)
    {
      // Merged edges are cheap, so routes prefer them.
      return (this.edgeSet.contains(edge)) ? 1 : 10;
    }
  }
}
