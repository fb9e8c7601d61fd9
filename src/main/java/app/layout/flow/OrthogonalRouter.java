/*
 * Routes a flow graph orthogonally by turning edge angles around nodes into bend costs for a
 * Layouter. route first records each edge's angle and builds, for each node, chains of consecutive
 * edges with a direction index and a weight. It then marks edges at split nodes, gives every edge
 * the weight 2 * (spacing + gap) and runs the Layouter. Finally it tries all four directions on
 * the first edge and keeps the one whose edges deviate least from their measured angles. Every map
 * and set it creates is disposed before it returns.
 */
package app.layout.flow;

import app.cursor.AbstractDataReader;
import app.geometry.AngleMath;
import app.geometry.Offset;
import app.layout.LayoutGraph;
import orthogonal.general.Direction;
import orthogonal.general.FlowGraph;
import orthogonal.general.Router;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

public class OrthogonalRouter implements Router {

  protected Graph graph;
  protected FlowGraph layouter;

  private static boolean debugMode = false;


  protected DataMap nodeFilter;

  private int bendCount = 0;
  private int penalty = 10;
  private int spacing = 5;
  private int gap = 2;

  public OrthogonalRouter() {
    // By default the filter excludes no edge.
    nodeFilter = new AbstractDataReader() {
			public boolean getBoolean(Object o) {
				return false;
			}
	   };
  }


  public void setLayouter(FlowGraph layouter) {
    this.layouter = layouter;
    graph = layouter.getLayoutGraph();
  }


  public int getBendCount() {
    return bendCount;
  }

  public void setFilter(EdgeSet filter) {
    nodeFilter = filter;
  }


  public void setPenalty(int penalty) {
    this.penalty = penalty;
  }

  public int getPenalty() {
    return penalty;
  }

  public void setSpacing(int s) {
    spacing = s;
  }

  public int getSpacing() {
    return spacing;
  }

  public void setGap(int g) {
    gap = g;
  }

  public int getGap() {
    return gap;
  }


  public void route() {

    LayoutGraph lg = (LayoutGraph) graph;

    NodeMap corners = graph.createNodeMap();
    EdgeSet bends = graph.createEdgeSet();

    buildBendPaths(lg, bends, nodeFilter, corners);


    EdgeSet markedEdges = graph.createEdgeSet();

    markBendEdges(markedEdges);

    // With the default spacing 5 and gap 2, every edge gets weight 14.
    int size = 2 * (spacing + gap);

    EdgeSet weights = lg.createEdgeSet();

    for (EdgeCursor ec = lg.edgeCursor(); ec.valid(); ec.next()) {
      weights.set(ec.edge(), size);
    }

    Layouter layout = new Layouter();
    layout.setFlowGraph(layouter);


    layout.setNodeMap(corners);
    layout.setMarkedEdges(markedEdges);
    layout.setEdgeWeights(weights);
    layout.setDebugMode(debugMode);

    EdgeSet bendEdges = graph.createEdgeSet();
    layout.setBendEdges(bendEdges);
    layout.run();

    // Choosing the direction reads the angles stored in bends, so bends is disposed only after
    // this call.
    chooseOrientation(bendEdges, bends);
    layouter.updateGraph();
    graph.dispose(bendEdges);

    graph.dispose(bends);
    graph.dispose(corners);

    graph.dispose(markedEdges);
    


    bendCount = layout.getBendCount();

    lg.dispose(weights);
  }


  /**
   * For each split node, marks the original of every incident edge whose target neither has fixed
   * ports nor is a split node.
   */
  private void markBendEdges(EdgeSet markedEdges) {
    for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
      Node node = nc.node();
      if (layouter.isSplitNode(node)) {
        boolean adjacent = false;
        for (EdgeCursor ec = node.edges(); ec.valid(); ec.next()) {
          Edge e2 = ec.edge();
          adjacent = needsRouting(e2.target());
          if (!adjacent) {
            markedEdges.set(layouter.getOriginalEdge(e2), true);
          }
        }
      }
    }
  }

  private boolean needsRouting(Node n) {
    return (layouter.hasFixedPorts(n) || layouter.isSplitNode(n));
  }

  private void chooseOrientation(EdgeSet bendEdges, EdgeSet bends) {

    Direction dir = null;
    double value = Double.MAX_VALUE;

    // The first edge serves as the anchor whose direction is varied.
    Edge e = graph.edgeCursor().edge();

    for (int i = 0; i < 4; i++) {
      Direction cur = Direction.fromIndex(i);

			layouter.assignDirection(bendEdges, e, cur);



      double nv = 0.0;

      for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
        Edge edge = ec.edge();
        if (nodeFilter.getBoolean(edge) || nodeFilter.getBoolean(layouter.getOriginalEdge(edge))) {
          continue;
        }
        // The deviation is the difference between the edge's assigned direction, taken two steps
        // on and counted in quarter turns, and its measured angle, folded into 0 to π. Example:
        // π/2 against 0 adds π/2.
        double angle = layouter.getDirection(edge).nextSteps(2).getOrdinal() * Math.PI / 2.0;
        double weight = bends.getDouble(edge);
        if (Double.isNaN(weight)) {
          continue;
        }
        double helper = AngleMath.addAngles(angle, -weight);
        helper = (helper > Math.PI) ? 2 * Math.PI - helper : helper; // O(a)=O(-a)

        nv = nv + helper;
      }


      // The strict comparison keeps the earliest of tied directions.
      if (nv < value) {
        value = nv;
        dir = cur;
      }
    }



    layouter.assignDirection(bendEdges, e, dir);
    layouter.propagateShapes();
  }


  private void buildBendPaths(LayoutGraph G, EdgeSet markers, DataMap nodeFilter, NodeMap corners) {
    double[] angles = new double[G.edgeCount()];

    Offset xAxis = new Offset(.0, 1.0);

    EdgeCursor ec = G.edgeCursor();

    while (ec.valid()) {
      Edge e = ec.edge();
      if (!nodeFilter.getBoolean(e)) {
	// The angle is measured from the reference offset (0, 1) to the offset built from the target
	// and source points, and is stored both by edge index and in markers.
	double a = Offset.angle(xAxis, new Offset(G.getTargetPoint(e), G.getSourcePoint(e)));

	angles[e.getIndex()] = a;
	markers.set(e, a);
      }
      ec.next();
    }

    for (NodeCursor nc = G.nodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.node();
      Config buffer = new Config();
      int l = 0;

      for (EdgeCursor ec2 = n.edges(); ec2.valid(); ec2.next()) {
	if (!nodeFilter.getBoolean(ec2.edge())) {
	  l++;
	}
      }

      // Nodes with fewer than two unfiltered edges form no corner and get an empty chain list.
      if (l < 2) {
	corners.set(n, buffer);
	continue;
      }

    
      // Skips to the first unfiltered edge; the count above ensures that one exists.
      for (ec = n.edges(); nodeFilter.getBoolean(ec.edge()); ec.next());

      
      	EdgeChain chain = new EdgeChain();

	Edge[] pair = new Edge[2];

	pair[0] = ec.edge();

	chain.addNode(pair[0]);

	
	ec.next();

	// Walks degree steps around the node, so the last pair ends back on the first edge and closes
	// the cycle. A filtered edge is appended to the current chain, which then carries on to the
	// next edge.
	for (int count = 0; count < n.degree(); count++) {
	  pair[1] = ec.edge();

	  chain.addNode(pair[1]);


	  if (nodeFilter.getBoolean(pair[1])) {
	    ec.cyclicNext(); 
	    continue;
	  }

	  double angle = AngleMath.addAngles(awayFrom(n, pair[1], angles), -awayFrom(n, pair[0], angles));

	  int ndir = 0;

	  if (angle == 0.0) {
	    if (Offset.isBefore(new Offset(G.getSourcePoint(pair[0])), new Offset(G.getSourcePoint(pair[1])))) {
	      ndir = -1;
	    } else {
	      ndir = 3;
	    }

	  } else {
	    // Rounds the angle to quarter turns and subtracts one: π/2 gives 0, π gives 1 and 3π/2
	    // gives 2. Parallel edges, with angle 0, get -1 or 3 depending on whether pair[0]'s source
	    // point comes first.
	    ndir = (int) Math.floor((2 * angle / Math.PI) + 0.5) - 1;
	  }

	  chain.setIndex(ndir);
	  if (layouter.isSplitNode(n)) {
	    // At split nodes, index 0 costs 2 * (spacing - gap) and index 2 costs 2 * (gap - spacing),
	    // both at least 0; with the defaults these are 6 and 0.
	    if (ndir == 0) {
	      chain.setWeight(new Integer(Math.max(0, 2 * (spacing - gap))));
	    } else if (ndir == 2) {
	      chain.setWeight(new Integer(Math.max(0, 2 * (gap - spacing))));
	    } else {
	      chain.setWeight(new Integer(penalty));
	    }
	  } else {
	    chain.setWeight(new Integer(penalty));
	  }

	  buffer.add(chain);


	  // After the last pair, no new chain is started.
	  if (count + 1 == n.degree()) {
	    continue;
	  }
	  pair[0] = pair[1];

	  chain = new EdgeChain();
	  chain.addNode(pair[0]);

	  ec.cyclicNext();
	}

      corners.set(n, buffer);
    }
  }

  /**
   * The angle of the edge as seen from the node: its angle, turned by a half turn if it ends at the
   * node.
   */
  private static double awayFrom(Node n, Edge e, double[] angles) {
    double a = angles[e.getIndex()];
    return e.source() == n ? a : AngleMath.normalize(a + Math.PI);
  }
}
