/*
 * Runs one layout algorithm, chosen by the first command-line argument, on a small built-in graph
 * and prints the result. main turns the name into a configured layouter through createLayouter and
 * builds the input with createFamily, createTree or createGraph. It then attaches the data
 * providers that only some names read, such as labels, bus descriptors, partial-node flags, edge
 * groups, a sequence memento or page ids. After the canLayout check it either lays the graph out
 * in place and prints it with print, or, for multipage, prints the pages that multiPage gets back.
 * The name planar skips all of this and runs planar, which embeds three fixed graphs of its own.
 */
import app.geometry.Point2;
import app.geometry.PointPath;
import app.layout.AbstractLayouter;
import app.layout.BendSimplifier;
import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.MinimumSizeEnforcer;
import app.layout.PartitionOrientation;
import app.layout.SelfLoopLayouter;
import app.layout.StageChain;
import app.layout.random.RandomLayouter;
import layout.grouping.GroupingKeys;
import layout.circular.BaseLayouter;
import layout.grouping.RecursiveGroupLayouter;
import layout.tree.CenterAligner;
import layout.tree.EdgeData;
import layout.tree.HVTreeLayouter;
import layout.tree.LeftRightPlacer;
import layout.tree.LayoutStrategy;
import layout.tree.PlacementUtils;
import layout.tree.RotatedSubtreeLayouter;
import layout.tree.SubtreePlacer;
import layout.tree.TreeLayouter;
import layout.tree.TreeReductionStage;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

/**
 * The library's example: builds a small graph with node sizes, runs the layouter named on the
 * command line and prints the box of each node and the path of each edge.
 *
 * <pre>
 * java -cp target/classes:target/examples LayoutExample random
 * </pre>
 */
public class LayoutExample {

  public static void main(String[] args) {
    // With no argument the seeded random layouter is used, so a bare run always has a layouter to
    // show.
    String name = args.length > 0 ? args[0] : "random";
    // This name is checked before createLayouter, which has no branch for it and would return
    // null, ending in the unknown-layouter exit.
    if ("planar".equals(name)) {
      planar();
      return;
    }
    // Null means no branch of createLayouter matched the name.
    LayouterKeys layouter = createLayouter(name);
    if (layouter == null) {
      System.err.println("Unknown layouter: " + name);
      System.err.println("Known layouters: random, selfloop, orientation, minsize, bends, chain, group, circle, circular, circular2, tree, tree2, hvtree,"
          + " treereduction, placer, subtreeplacer, leftrightplacer, rotatedplacer, centeraligner,"
          + " radial, radialstraight, components, organic, forceorganic, spring, forcesettings, forceclusters, stress, multilevel, forcelayout, hierarchic, hierarchicdrawer, treeview, hierarchiclabels, hierarchiccomponents, hierarchicconstraints, hierarchicsequence, hierarchicedgegroups, hierarchicsketch, hierarchicloops, hierarchicgroups, hierarchicaspect, regions, lanes,"
          + " orthogonalrouter, patternrouter, trackrouter, labels, partial, partitionrouter, busrouter, orthogonal, directedorthogonal, grid, kandinsky, multipage, polyline, polylineorthogonal, polylinelabels, orthogonallabels");
      // Exit status 1 marks an unknown name, and status 2 below marks a graph the chosen layouter
      // refuses.
      System.exit(1);
    }
    // Input choice, for example: familytree gets the eight-node family graph, and hvtree is in
    // TREE_LAYOUTERS and gets the seven-node tree. hierarchic is in neither, so it gets the
    // five-node graph with cycles, grouped only for group and hierarchicgroups.
    LayoutGraph graph = "familytree".equals(name) ? createFamily()
        : TREE_LAYOUTERS.contains(name) ? createTree() : createGraph("group".equals(name) || "hierarchicgroups".equals(name));
    // The page ids are attached before the canLayout check and long before multiPage, which is the
    // only path that reads them.
    if ("multipage".equals(name)) {
      addPageIds(graph);
    }
    // canLayout sees the graph with page ids but before labels, bus descriptors and the other
    // providers below are added.
    if (!layouter.canLayout(graph)) {
      System.err.println(name + " cannot lay out the example graph");
      System.exit(2);
    }
    if ("labels".equals(name) || "hierarchiclabels".equals(name) || "polylinelabels".equals(name) || "orthogonallabels".equals(name)) {
      // the polyline router keeps its routes clear of the node labels and places no edge labels
      addLabels(graph, !"polylinelabels".equals(name));
    }
    if ("busrouter".equals(name)) {
      // Every edge gets a descriptor built from the same string, so all edges of the example are
      // handed to the bus router as one bus.
      y.graph.EdgeSet bus = graph.createEdgeMap();
      for (y.graph.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) bus.set(ec.edge(), new y.c.o.BusDescriptor("bus"));
      graph.addDataProvider(layout.orthogonal.BusRouter.EDGE_DESCRIPTOR_KEY, bus);
    }
    if ("partial".equals(name)) {
      NodeMap partial = graph.createNodeMap();
      // Flags nodes by index: on the five-node graph nodes 3 and 4 are true and nodes 0 to 2 are
      // false.
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) partial.setBool(nc.node(), nc.node().index() >= 3);
      graph.addDataProvider(app.layout.labeling.PartialLayouter.partialNodesKey, partial);
    }
    if ("hierarchicconstraints".equals(name)) {
      // a layer constraint, as the layerer reads it: node 4 in the layer of node 1
      new layout.routing.RouteRecorder(graph).addPoint(graph.getNodeArray()[1], graph.getNodeArray()[4]);
    }
    if ("hierarchicsequence".equals(name)) {
      // on the tree's second layer: node 3 at the head, node 1 after node 2
      layout.routing.SequenceMemento memento = ((y.layout.hierarchic.HierarchicLayouter) layouter).createSequenceMemento(graph);
      memento.removeEntry(graph.getNodeArray()[3]);
      memento.setValue(graph.getNodeArray()[2], graph.getNodeArray()[1]);
    }
    if ("hierarchicedgegroups".equals(name)) {
      // the edges out of node 0 leave it as one segment, and the edges into node 2 enter it as one
      y.graph.EdgeSet sourceGroups = graph.createEdgeMap(), targetGroups = graph.createEdgeMap();
      for (y.graph.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        // On the five-node graph the out-edges of node 0 are 0->1 and the two parallel 0->2 edges,
        // and the in-edges of node 2 are 1->2 and the same two 0->2 edges; every other edge gets
        // null in both maps.
        sourceGroups.set(ec.edge(), ec.edge().source().index() == 0 ? "out0" : null);
        targetGroups.set(ec.edge(), ec.edge().target().index() == 2 ? "in2" : null);
      }
      graph.addDataProvider(app.layout.PortConstraintKeys.SOURCE_GROUP_ID_KEY, sourceGroups);
      graph.addDataProvider(app.layout.PortConstraintKeys.TARGET_GROUP_ID_KEY, targetGroups);
    }
    if ("multipage".equals(name)) {
      // The cast matches the MultiPageLayouter made for this name, and returning here skips
      // doLayout and print because multiPage prints each page itself.
      multiPage(graph, (y.c.multipage.MultiPageLayouter) layouter);
      return;
    }
    // doLayout writes the coordinates into the graph it is given, and print then reads them back
    // from that same graph.
    layouter.doLayout(graph);
    print(graph);
  }

  /** One side label on each node and, with edgeLabels, one free label on each edge, all placed by their models. */
  static void addLabels(LayoutGraph graph, boolean edgeLabels) {
    // Each node gets a single label whose model allows all four sides while its parameter picks
    // the top one. The casts to GraphMappings hold because every builder in this file creates a
    // GraphMappings.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      app.layout.Metrics label = new app.layout.Metrics();
      label.setLabelModel(new app.layout.SideLabelModel(app.layout.SideLabelModel.TOP | app.layout.SideLabelModel.BOTTOM
          | app.layout.SideLabelModel.LEFT | app.layout.SideLabelModel.RIGHT));
      label.setBox(new app.geometry.Label(0, 12, 24, 12));
      label.setModelParameter(Integer.valueOf(app.layout.SideLabelModel.TOP));
      ((GraphMappings) graph).setNodePort(nc.node(), label);
    }
    // edgeLabels is part of the loop condition, so with false, as for polylinelabels, no edge is
    // visited at all.
    for (EdgeCursor ec = graph.edges(); edgeLabels && ec.ok(); ec.next()) {
      // Edge labels use a PortData whose owner is an edge label model in free mode, set in place
      // of any existing bends array on the edge.
      app.layout.PortData label = new app.layout.PortData();
      label.setOwner(new app.layout.EdgeLabelModel(app.layout.EdgeLabelModel.MODE_FREE));
      label.setGraph(new app.geometry.Label(0, 10, 20, 10));
      ((GraphMappings) graph).setEdgeBends(ec.edge(), new app.layout.PortLayoutSpec[] {label});
    }
  }

  /** The layouter for a name; each later layouter adds its name here. */
  static LayouterKeys createLayouter(String name) {
    // One random layouter with a fixed seed is built on every call and serves either as the whole
    // result or as the inner layouter of many of the stages below.
    RandomLayouter random = new RandomLayouter();
    random.setSeed(42);
    if ("random".equals(name)) {
      return random;
    } else if ("selfloop".equals(name)) {
      return new SelfLoopLayouter(random);
    } else if ("orientation".equals(name)) {
      PartitionOrientation orientation = new PartitionOrientation(random);
      orientation.setOrientation((byte) 1);
      return orientation;
    } else if ("minsize".equals(name)) {
      return new MinimumSizeEnforcer(random, 60, 40);
    } else if ("bends".equals(name)) {
      BendSimplifier simplifier = new BendSimplifier();
      // The simplifier gets the random layouter as its child, so it works on what the random
      // placement produced.
      simplifier.addChild(random);
      return simplifier;
    } else if ("chain".equals(name)) {
      // The self-loop stage and the bend simplifier are chained, and the random layouter is added
      // as the innermost child.
      StageChain chain = new StageChain(new SelfLoopLayouter(), new BendSimplifier());
      chain.addChild(random);
      return chain;
    } else if ("group".equals(name)) {
      return new RecursiveGroupLayouter(random);
    } else if ("circle".equals(name)) {
      return new BaseLayouter();
    } else if ("circular".equals(name) || "circular2".equals(name)) {
      layout.circular.CircularLayouter layouter = new layout.circular.CircularLayouter();
      layouter.setLayoutMode("circular2".equals(name) ? layout.circular.CircularLayouter.MODE_CHILD_AWARE
          : layout.circular.CircularLayouter.MODE_DEFAULT);
      return layouter;
    } else if ("tree".equals(name)) {
      return new TreeLayouter();
    } else if ("tree2".equals(name)) {
      layout.tree.TreeLayouter2 layouter = new layout.tree.TreeLayouter2();
      layouter.setPolicy(layout.tree.TreeLayouter2.POLICY_ALTERNATE);
      return layouter;
    } else if ("hvtree".equals(name)) {
      return new HVTreeLayouter();
    } else if ("treereduction".equals(name)) {
      TreeReductionStage stage = new TreeReductionStage();
      stage.addChild(new TreeLayouter());
      return stage;
    } else if ("placer".equals(name) || "subtreeplacer".equals(name) || "leftrightplacer".equals(name)
        || "rotatedplacer".equals(name) || "centeraligner".equals(name)) {
      EdgeData layouter = new EdgeData();
      // Plain placer falls through every test to PlacementUtils; the cast gives the nested
      // conditional a single LayoutStrategy type.
      LayoutStrategy placer = "subtreeplacer".equals(name) ? new SubtreePlacer()
          : "leftrightplacer".equals(name) ? new LeftRightPlacer()
          : "rotatedplacer".equals(name) ? new RotatedSubtreeLayouter()
          : "centeraligner".equals(name) ? new CenterAligner() : (LayoutStrategy) new PlacementUtils();
      layouter.setDefaultStrategy(placer);
      return layouter;
    } else if ("organic".equals(name)) {
      return new app.layout2.OrganicLayouter();
    } else if ("forceorganic".equals(name) || "spring".equals(name) || "forcesettings".equals(name)
        || "forceclusters".equals(name)) {
      // The constructor flag is false only for spring. spring then adds a SpringLayouter,
      // forcesettings and forceclusters add ForceLayoutSettings (flagged only for forceclusters),
      // and forceorganic adds no stage.
      app.layout.force.OrganicLayouter2 layouter = new app.layout.force.OrganicLayouter2(!"spring".equals(name));
      if ("spring".equals(name)) {
        layouter.addStage(new app.layout.force.SpringLayouter());
      } else if (!"forceorganic".equals(name)) {
        layouter.addStage(new app.layout.force.ForceLayoutSettings("forceclusters".equals(name)));
      }
      return layouter;
    } else if ("radial".equals(name) || "radialstraight".equals(name)) {
      // radial is also in TREE_LAYOUTERS, so this layouter always gets the tree; radialstraight is
      // not listed and gets the five-node graph.
      app.bend.GeometryUtil layouter = new app.bend.GeometryUtil();
      if ("radialstraight".equals(name)) {
        layouter.setMiriRaStrategy(app.bend.GeometryUtil.EDGE_ROUTING_STRATEGY_STRAIGHT);
      }
      return layouter;
    } else if ("components".equals(name)) {
      return new app.layout2.ComponentRadialLayouter();
    } else if ("stress".equals(name)) {
      return new app.layout2.StressLayout();
    } else if ("multilevel".equals(name)) {
      return new app.layout2.MultilevelLayouter();
    } else if ("removeoverlaps".equals(name)) {
      return new app.layout2.RemoveOverlapsStage(new app.layout2.MultilevelLayouter());
    } else if ("forcelayout".equals(name)) {
      return new app.layout2.ForceLayout(10);
    } else if ("hierarchic".equals(name)) {
      return new y.layout.hierarchic.HierarchicLayouter();
    } else if ("hierarchiccomponents".equals(name)) {
      y.layout.hierarchic.HierarchicLayouter layouter = new y.layout.hierarchic.HierarchicLayouter();
      // The layerer is nested from the inside out: DefaultLayerer, then RouterStage, then
      // BucketLayouter, then RoutePipeline.
      layouter.setLayerer(new layout.routing.RoutePipeline(new layout.routing.BucketLayouter(
          new layout.routing.RouterStage(new y.layout.hierarchic.DefaultLayerer()))));
      return layouter;
    } else if ("hierarchicaspect".equals(name)) {
      y.layout.hierarchic.HierarchicLayouter layouter = new y.layout.hierarchic.HierarchicLayouter();
      // Same nesting as hierarchiccomponents, with AspectRatioComponentLayerer in place of
      // BucketLayouter.
      layouter.setLayerer(new layout.routing.RoutePipeline(new layout.routing.AspectRatioComponentLayerer(
          new layout.routing.RouterStage(new y.layout.hierarchic.DefaultLayerer()))));
      return layouter;
    } else if ("treeview".equals(name)) {
      return new app.tree.view.HierarchicLayouter();
    } else if ("hierarchiclabels".equals(name)) {
      app.layout.label.LabelLayouter layouter = new app.layout.label.LabelLayouter();
      layouter.setLabelAutoPlacement(true);
      return layouter;
    } else if ("hierarchicconstraints".equals(name)) {
      y.layout.hierarchic.HierarchicLayouter layouter = new y.layout.hierarchic.HierarchicLayouter();
      // Same nesting again, here with ConstraintIncrementalLayerer, which is where the layer
      // constraint recorded in main comes into play.
      layouter.setLayerer(new layout.routing.RoutePipeline(new layout.routing.ConstraintIncrementalLayerer(
          new layout.routing.RouterStage(new y.layout.hierarchic.DefaultLayerer()))));
      return layouter;
    } else if ("hierarchicsequence".equals(name) || "hierarchicgroups".equals(name) || "hierarchicedgegroups".equals(name)) {
      // These three names share an unconfigured layouter; they differ only in the input main gives
      // them: the sequence memento, the grouped graph, or the edge-group providers.
      return new y.layout.hierarchic.HierarchicLayouter();
    } else if ("hierarchicloops".equals(name)) {
      // the self-loops on lanes around their nodes, on the sides their port constraints ask for
      return new y.c.h.SelfLoopLaneStage(new y.layout.hierarchic.HierarchicLayouter());
    } else if ("hierarchicsketch".equals(name)) {
      // layers from the drawing: the example's nodes all start at y 0, so every edge is a same-layer edge
      y.layout.hierarchic.HierarchicLayouter layouter = new y.layout.hierarchic.HierarchicLayouter();
      layouter.setRoutingMode((byte) 0);
      return layouter;
    } else if ("hierarchicdrawer".equals(name)) {
      y.layout.hierarchic.HierarchicLayouter layouter = new y.layout.hierarchic.HierarchicLayouter();
      // The drawer is replaced by an alignment drawer around a NodeAligner, and the layering stays
      // at its default.
      layouter.setDrawer(new layout.hierarchic.AlignmentDrawer(new layout.hierarchic.NodeAligner()));
      return layouter;
    } else if ("familytree".equals(name)) {
      layout.genealogy.FamilyTreeLayouter layouter = new layout.genealogy.FamilyTreeLayouter();
      // The family layouter reads node kinds from the FAMILY_TYPE_KEY provider that createFamily
      // attaches.
      layouter.setParentOrder(layout.genealogy.FamilyTreeLayouter.PARENT_ORDER_MALE_RIGHT);
      return layouter;
    } else if ("regions".equals(name)) {
      y.c.o.RegionPassStage regions = new y.c.o.RegionPassStage(new layout.orthogonal.OrthogonalEdgeRouter());
      regions.setSizeLimit(8);
      // The region stage around the orthogonal router is combined with the seeded random layouter.
      return new app.layout.CompositeLayouter(random, regions);
    } else if ("orthogonalrouter".equals(name)) {
      return new app.layout.CompositeLayouter(random, new layout.orthogonal.OrthogonalEdgeRouter());
    } else if ("trackrouter".equals(name)) {
      layout.orthogonal.EdgeTrackRouter tracks = new layout.orthogonal.EdgeTrackRouter();
      // The track router gets the orthogonal router as its child.
      tracks.addChild(new layout.orthogonal.OrthogonalEdgeRouter());
      return new app.layout.CompositeLayouter(random, tracks);
    } else if ("patternrouter".equals(name)) {
      return new app.layout.CompositeLayouter(random, new layout.orthogonal.OrthogonalPatternEdgeRouter());
    } else if ("labels".equals(name)) {
      app.layout.conflict.PriorityLabelSequencer labels = new app.layout.conflict.PriorityLabelSequencer();
      // The label sequencer wraps the random layouter, and main adds the labels it places for this
      // name.
      labels.addChild(random);
      return labels;
    } else if ("lanes".equals(name)) {
      app.layout.OrthogonalRouter lanes = new app.layout.OrthogonalRouter();
      // The width is fixed, with 150 given as the maximum width.
      lanes.setFixedWidth(true);
      lanes.setMaxWidth(150);
      lanes.addChild(random);
      return lanes;
    } else if ("polyline".equals(name)) {
      return new app.layout.CompositeLayouter(random, new y.layout.router.polyline.PolylineRouter());
    } else if ("polylineorthogonal".equals(name)) {
      y.layout.router.polyline.PolylineRouter router = new y.layout.router.polyline.PolylineRouter();
      router.setStyle(y.layout.router.polyline.PolylineRouter.STYLE_ORTHOGONAL);
      return new app.layout.CompositeLayouter(random, router);
    } else if ("polylinelabels".equals(name)) {
      y.layout.router.polyline.PolylineRouter router = new y.layout.router.polyline.PolylineRouter();
      // Pairs with main, which gives node labels but no edge labels for polylinelabels.
      router.setConsiderNodeLabels(true);
      return new app.layout.CompositeLayouter(random, router);
    } else if ("multipage".equals(name)) {
      // Each page is limited to 150 x 150 and laid out by BaseLayouter, the same layouter the
      // circle name returns.
      y.c.multipage.MultiPageLayouter pages = new y.c.multipage.MultiPageLayouter(new BaseLayouter());
      pages.setPageSize(new app.geometry.NodeSize(150, 150));
      return pages;
    } else if ("partial".equals(name)) {
      // The partial layouter gets its own unseeded RandomLayouter, separate from the shared seeded
      // one, and acts on the nodes main flags.
      return new app.layout.CompositeLayouter(random, new app.layout.labeling.PartialLayouter(new RandomLayouter()));
    } else if ("orthogonal".equals(name)) {
      return new layout.orthogonal.OrthogonalLayouter();
    } else if ("orthogonallabels".equals(name)) {
      // each edge label gets room of its own in the grid and is placed by its edge
      layout.orthogonal.OrthogonalLayouter labeled = new layout.orthogonal.OrthogonalLayouter();
      labeled.setLabelLayoutEnabled(true);
      labeled.setLabelLayoutRequired(true);
      return labeled;
    } else if ("directedorthogonal".equals(name)) {
      return new app.layout.label.DirectedOrthogonalLayouter();
    } else if ("grid".equals(name) || "kandinsky".equals(name)) {
      app.layout.flow.LayoutConfig grid = new app.layout.flow.LayoutConfig();
      // grid selects ALIGN_0 and kandinsky selects ALIGN_1; nothing else differs between the two.
      grid.setPortMode("grid".equals(name) ? app.layout.flow.LayoutConstants.ALIGN_0 : app.layout.flow.LayoutConstants.ALIGN_1);
      return grid;
    } else if ("busrouter".equals(name)) {
      return new app.layout.CompositeLayouter(random, new layout.orthogonal.BusRouter());
    } else if ("partitionrouter".equals(name)) {
      app.layout.PartitionRouter router = new app.layout.PartitionRouter();
      // A finder, a pre-router and an enabled post-router that handles edge labels are all set
      // before the router is combined with random.
      router.setPartitionFinder(new app.layout.PartitionRouter.LengthSpacingFinder());
      router.setPreRouter(new app.layout.PartitionRouter.DefaultEdgeRouter());
      app.layout.PartitionRouter.EdgeLabelRouter post = new app.layout.PartitionRouter.EdgeLabelRouter();
      post.setEnabled(true);
      router.setPostRouter(post);
      return new app.layout.CompositeLayouter(random, router);
    }
    // The caller treats null as an unknown name.
    return null;
  }

  /** The layouters that get the tree below instead of the graph with cycles. */
  static final java.util.List TREE_LAYOUTERS = java.util.Arrays.asList(new String[] {"tree", "tree2", "hvtree",
      "placer", "subtreeplacer", "leftrightplacer", "rotatedplacer", "centeraligner", "radial", "hierarchicsequence"});

  /**
   * Three generations: a couple (nodes 0, 1) with a son and a daughter (2, 3); the son and his wife
   * (4) with a child (5). Nodes 6 and 7 are the two family nodes.
   */
  static LayoutGraph createFamily() {
    GraphMappings graph = new GraphMappings();
    NodeMap types = graph.createNodeMap();
    // Kinds are indexed like the nodes: node 5 is MALE and nodes 6 and 7 are the FAMILY nodes.
    String[] kinds = {"MALE", "FEMALE", "MALE", "FEMALE", "FEMALE", "MALE", "FAMILY", "FAMILY"};
    Node[] nodes = new Node[kinds.length];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = graph.createNode();
      // Persons 0 to 5 get 60 x 30 and the two family nodes get 10 x 10.
      graph.setSize(nodes[i], i < 6 ? 60 : 10, i < 6 ? 30 : 10);
      types.set(nodes[i], kinds[i]);
    }
    // Parents point into their family node and the family node points to the children: 0 and 1
    // into 6, 6 to 2 and 3, 2 and 4 into 7, 7 to 5.
    int[][] edges = {{0, 6}, {1, 6}, {6, 2}, {6, 3}, {2, 7}, {4, 7}, {7, 5}};
    for (int i = 0; i < edges.length; i++) {
      graph.createEdge(nodes[edges[i][0]], nodes[edges[i][1]]);
    }
    // Node kinds are attached under the key the family layouter reads.
    graph.addDataProvider(layout.genealogy.FamilyTreeLayouter.FAMILY_TYPE_KEY, types);
    return graph;
  }

  /** A root with three children, two of them with children of their own: seven nodes in three levels. */
  static LayoutGraph createTree() {
    GraphMappings graph = new GraphMappings();
    Node[] nodes = new Node[7];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = graph.createNode();
      // Width cycles with the index: nodes 0, 3 and 6 get 30, nodes 1 and 4 get 40, nodes 2 and 5
      // get 50; all are 20 high.
      graph.setSize(nodes[i], 30 + 10 * (i % 3), 20);
    }
    // Entry i is the parent of node i. The root's -1 is never read because the loop starts at 1,
    // which yields 0->1, 0->2, 0->3, 1->4, 1->5 and 3->6.
    int[] parents = {-1, 0, 0, 0, 1, 1, 3};
    for (int i = 1; i < nodes.length; i++) {
      graph.createEdge(nodes[parents[i]], nodes[i]);
    }
    return graph;
  }

  /**
   * Five nodes of different sizes, a cycle, a chord, a parallel edge and a self-loop; grouped, a
   * sixth node is the group of nodes 3 and 4.
   */
  static LayoutGraph createGraph(boolean grouped) {
    GraphMappings graph = new GraphMappings();
    // Each row is a width and height, one row per node.
    double[][] sizes = {{30, 30}, {60, 20}, {40, 40}, {20, 50}, {50, 30}};
    Node[] nodes = new Node[sizes.length];
    for (int i = 0; i < sizes.length; i++) {
      nodes[i] = graph.createNode();
      graph.setSize(nodes[i], sizes[i][0], sizes[i][1]);
    }
    for (int i = 0; i < nodes.length; i++) {
      // The modulo closes the ring: with five nodes the last edge is 4->0.
      graph.createEdge(nodes[i], nodes[(i + 1) % nodes.length]);
    }
    // The chord is created twice to give a parallel pair, and the next line adds a self-loop on
    // node 3, for eight edges in all.
    graph.createEdge(nodes[0], nodes[2]);
    graph.createEdge(nodes[0], nodes[2]);
    graph.createEdge(nodes[3], nodes[3]);
    if (grouped) {
      // The group node is created after the five sized nodes, so its index is 5 and it gets no
      // size set here.
      Node group = graph.createNode();
      NodeMap groups = graph.createNodeMap(), ids = graph.createNodeMap(), parents = graph.createNodeMap();
      groups.setBool(group, true);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // Ids are the node indices for all six nodes, the group node included, so the parent ids
        // below name the group through its index.
        ids.set(nc.node(), Integer.valueOf(nc.node().index()));
      }
      parents.set(nodes[3], Integer.valueOf(group.index()));
      parents.set(nodes[4], Integer.valueOf(group.index()));
      // The group flags, ids and parent ids are attached under the three GroupingKeys keys.
      graph.addDataProvider(GroupingKeys.groupKey, groups);
      graph.addDataProvider(GroupingKeys.nodeIdKey, ids);
      graph.addDataProvider(GroupingKeys.parentNodeIdKey, parents);
    }
    return graph;
  }

  /** Splits the graph into pages of at most 150 x 150 and prints each page; cut edges end in connectors. */
  static void addPageIds(LayoutGraph graph) {
    NodeMap ids = graph.createNodeMap();
    y.graph.EdgeSet edgeIds = graph.createEdgeMap();
    // Ids are strings such as "node 3" and "edge 7".
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) ids.set(nc.node(), "node " + nc.node().index());
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) edgeIds.set(ec.edge(), "edge " + ec.edge().index());
    graph.addDataProvider(y.c.multipage.MultiPageLayouter.nodeIdKey, ids);
    graph.addDataProvider(y.c.multipage.MultiPageLayouter.edgeIdKey, edgeIds);
    // The node and edge id maps are also attached as the label id maps.
    graph.addDataProvider(y.c.multipage.MultiPageLayouter.nodeLabelIdKey, ids);
    graph.addDataProvider(y.c.multipage.MultiPageLayouter.edgeLabelIdKey, edgeIds);
  }

  static void multiPage(LayoutGraph graph, y.c.multipage.MultiPageLayouter layouter) {
    // calcLayout returns a registry of separate page graphs instead of changing the input, so each
    // page is printed from its own graph.
    y.c.multipage.LayoutRegistry pages = layouter.calcLayout(graph);
    for (int i = 0; i < pages.size(); i++) {
      LayoutGraph page = pages.get(i);
      // Size is the width and height of the page's bounds.
      System.out.println("page " + i + " size " + page.getBounds().width + " x " + page.getBounds().height);
      for (NodeCursor nc = page.nodes(); nc.ok(); nc.next()) {
        y.c.multipage.NodeInfo info = pages.nodeInfo(nc.node());
        // Connector (dummy) nodes print the index of their target node, and all others print their
        // owner.
        System.out.println("  " + (info.getType() == y.c.multipage.NodeInfo.DUMMY
            ? "connector to node " + info.getTargetNode().index() : info.getOwner())
            + " at (" + fmt(page.getX(nc.node())) + ", " + fmt(page.getY(nc.node())) + ")");
      }
    }
  }

  /**
   * Embeds the example graph, the tree and K3,3 in the plane with app.mirira.PlanarEmbedder and
   * prints the faces and the direction (side 1 or 2) each edge gets; K3,3 gets a crossing node.
   */
  static void planar() {
    y.graph.Graph k33 = new y.graph.Graph();
    Node[] v = new Node[6];
    for (int i = 0; i < v.length; i++) v[i] = k33.createNode();
    // K3,3: each of nodes 0 to 2 is joined to each of nodes 3 to 5, for nine edges.
    for (int i = 0; i < 3; i++) for (int j = 3; j < 6; j++) k33.createEdge(v[i], v[j]);
    // The inputs are the ungrouped graph (5 nodes, 8 edges), the tree (7 nodes, 6 edges) and K3,3
    // (6 nodes, 9 edges).
    y.graph.Graph[] graphs = {createGraph(false), createTree(), k33};
    for (int i = 0; i < graphs.length; i++) {
      y.graph.Graph g = graphs[i];
      // Counts are printed before embedding; the last line of each graph prints them again after
      // execute.
      System.out.println("graph " + i + ": " + g.nodeCount() + " nodes, " + g.edgeCount() + " edges");
      graph.cursor.EmbeddedGraph embedded = new graph.cursor.EmbeddedGraph(g);
      app.mirira.PortAssigner sides = new app.mirira.PortAssigner(g);
      app.mirira.PlanarEmbedder embedder = new app.mirira.PlanarEmbedder();
      // The calls run in this order: initialize with the embedded graph, run with the side
      // assigner, set six newly created maps, then execute.
      embedder.initialize(embedded);
      embedder.run(sides);
      embedder.setStEdges(g.createEdgeMap());
      embedder.setSourceNodes(g.createEdgeMap());
      embedder.setTargetNodes(g.createEdgeMap());
      embedder.setFixedEdges(g.createEdgeMap());
      embedder.setExitEdges(g.createEdgeMap());
      embedder.setNodeSet(g.createNodeMap());
      embedder.execute();
      int faces = 0;
      // faces is counted in the loop's update clause, once per face the cursor visits.
      for (graph.cursor.KeyCursor kc = embedded.faces(); kc.ok(); kc.next(), faces++) {
        System.out.println("  face " + kc.face() + (kc.face() == embedded.getOuterFace() ? " (outer)" : ""));
      }
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        System.out.println("  edge " + ec.edge().source().index() + "->" + ec.edge().target().index() + " side " + sides.getEdgeSide(ec.edge()));
      }
      // Node and edge counts here are read after execute, and the edge count is halved before
      // printing.
      System.out.println("  embedded: " + g.nodeCount() + " nodes, " + g.edgeCount() / 2 + " edges, " + faces
          + " faces, plane " + embedded.isValid());
    }
  }

  static void print(LayoutGraph graph) {
    // Each node is printed as x, y, width and height, each through fmt.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      System.out.println("node " + n.index() + " box (" + fmt(graph.getX(n)) + ", " + fmt(graph.getY(n))
          + ", " + fmt(graph.getWidth(n)) + ", " + fmt(graph.getHeight(n)) + ")");
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      StringBuffer path = new StringBuffer();
      // The path of every edge is printed as its points in order.
      PointPath points = graph.getEdgePath(e);
      Point2[] array = points.toArray();
      for (int i = 0; i < array.length; i++) {
        // The separator goes before every point except the first; three points print as "(a) ->
        // (b) -> (c)".
        path.append(i == 0 ? "" : " -> ").append("(" + fmt(array[i].getX()) + ", " + fmt(array[i].getY()) + ")");
      }
      System.out.println("edge " + e.index() + " " + e.source().index() + "->" + e.target().index() + " path " + path);
      // Edge labels print after their own edge; an edge without labels prints only its path line.
      app.layout.PortLayoutSpec[] labels = graph.getEdgeLabels(e);
      for (int i = 0; i < labels.length; i++) {
        System.out.println("  label " + labels[i].getBox().getBounds());
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Node labels are printed in a second pass over the nodes, after all edges.
      app.layout.PortSource[] labels = graph.getNodeLabels(nc.node());
      for (int i = 0; i < labels.length; i++) {
        // a node label stands where its model puts it for its parameter, next to its node
        System.out.println("node " + nc.node().index() + " label " + labels[i].getLabelModel().createLabelBox(
            labels[i].getBox().getSize(), graph.getNodeLayout(nc.node()), labels[i].getModelParameter()).getBounds());
      }
    }
  }

  static String fmt(double d) {
    // Locale.ROOT keeps the decimal point whatever the default locale is, and one decimal is kept:
    // 12.345 prints as "12.3" and 7 as "7.0".
    return String.format(java.util.Locale.ROOT, "%.1f", d);
  }
}
