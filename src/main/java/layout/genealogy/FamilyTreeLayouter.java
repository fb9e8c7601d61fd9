/*
 * Lays out genealogy graphs whose nodes are typed as male, female or family through
 * FAMILY_TYPE_KEY, with edges from parents into family nodes and from family nodes to children.
 * doLayoutCore hides user group nodes and any edges that cross group borders. It then groups each
 * cluster of partners and their families under a temporary node and installs port constraints and
 * grouping data. A RecursiveGroupLayouter runs FamilyNodePlacer inside each cluster, and runs the
 * core layouter, wrapped by EdgeBendStage and FamilyTreeStage, on the condensed graph. Per-run
 * maps live in instance fields and are removed in a finally block before the hidden edges are
 * routed orthogonally.
 */
package layout.genealogy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.EdgeSink;
import y.graph.GraphException;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.geometry.Insets;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.layout.AbstractLayoutStage;
import app.layout.AbstractLayouter;
import app.layout.ArrowEnd;
import app.layout.ChainedLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutMultiplexer;
import app.layout.LayoutPath;
import app.layout.LayouterKeys;
import app.layout.MutableBounds;
import app.layout.PartitionOrientation;
import app.layout.PortConstraintKeys;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;
import layout.grouping.RecursiveGroupLayouter;
import y.layout.hierarchic.HierarchicLayouter;
import layout.routing.LayoutSettings;
import layout.routing.SequenceMemento;
import layout.routing.SpacingConfig;
import layout.orthogonal.OrthogonalPatternEdgeRouter;
import app.cursor.ArraySorter2;
import app.cursor.GraphEditor;
import y.util.Maps;

/**
 * Per-run maps and lists are held in fields shared by doLayoutCore, the nested stages and
 * FamilyNodePlacer; they are created at the start of a run and disposed by clearTemporaryMaps at
 * its end.
 */
public class FamilyTreeLayouter extends AbstractLayouter {

  /**
   * DataProvider key that needs to be registered first.
   * It marks all nodes in an input graph to be either of type 
   * {@link #MALE_VALUE}, {@link #FEMALE_VALUE} or {@link #FAMILY_VALUE}.
   */
  public static final String FAMILY_TYPE_KEY = "y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE";
  /**
   * {@link #FAMILY_TYPE_KEY} value set indicating that a node represents family members. 
   */
  public static final String FAMILY_VALUE = "FAMILY";
  /**
   * {@link #FAMILY_TYPE_KEY} value set indicating that a node represents male members. 
   */
  public static final String MALE_VALUE = "MALE";
  /**
   * {@link #FAMILY_TYPE_KEY} value set indicating that a node represents female members. 
   */
  public static final String FEMALE_VALUE = "FEMALE";

  /**
   * Constant indicating an alignment of sibling families to the left side. 
   */
  public static final int ALIGN_LEFT = -1;
  /**
   * Constant indicating an alignment of sibling families to the center.
   */
  public static final int ALIGN_CENTER = 0;
  /**
   * Constant indicating an alignment of sibling families to the right side. 
   */
  public static final int ALIGN_RIGHT = 1;

  /**
   * Per-edge port data: group ids make the edges of one family share a source group, and port
   * constraints fix where edges leave and enter. Created in assignEdgeStyles, written by
   * splitComponent and FamilyTreeStage, and disposed in clearTemporaryMaps.
   */
  private EdgeSet edgeSourceGroupIds;
  private EdgeSet edgeTargetGroupIds;
  private EdgeSet edgeSourcePorts;
  private EdgeSet edgeTargetPorts;

  /**
   * Grouping data for the temporary component groups, filled by prepareComponents: ids of the form
   * n<index> or GN..., each member's group id, group flags, FamilyNodePlacer as the per-node
   * layouter, and zero insets that the placer later replaces.
   */
  private NodeMap nodeLayouters;
  private NodeMap nodeIds;
  private NodeMap nodeGroups;
  private NodeMap groupFlags;
  private NodeMap nodeBounds;
  /**
   * In- and out-degree of each family node, taken before any node is hidden or created; the
   * in-degrees break ties in PairComparator and the out-degrees gate the two-node fast path of
   * FamilyNodePlacer.
   */
  private NodeMap familyInDegrees;
  private NodeMap familyOutDegrees;

  /**
   * Layouter for the condensed graph; null until getCoreLayouter creates a default hierarchic one
   * or setCoreLayouter supplies one.
   */
  private LayouterKeys coreLayouter;

  /**
   * Together with PARENT_ORDER_NONE and a hierarchic core, enables the two-pass layout in
   * FamilyTreeStage and the point recording in EdgeBendStage.
   */
  private boolean fastPathEnabled = true;

  /**
   * Minimum horizontal slot given to a family node in the placer's row; see the worked example in
   * FamilyNodePlacer.doLayout.
   */
  private double nodeDistance = 30.0;
  /**
   * Used both in the two-node fast path and as the spacing between the levels of families placed
   * below the row.
   */
  private double familyGap = 10.0;
  /**
   * Allows FamilyNodePlacer to stack a lone individual above its single family instead of building
   * a row.
   */
  private boolean compact = true;
  /**
   * When true, FamilyNodePlacer moves every family below the row of individuals rather than only
   * some of them.
   */
  private boolean alignAllChildren = false;
  private int alignment = ALIGN_CENTER;

  /**
   * Constant indicating a layouter behavior that leaves the order of parents untouched.
   * @see #setParentOrder(int)
   */
  public static final int PARENT_ORDER_NONE = 0;
  /**
   * Parent order policy constant.
   * @see #setParentOrder(int)
   */
  public static final int PARENT_ORDER_SIMPLE = 1; 
  /**
   * Parent order policy constant.
   * @see #setParentOrder(int) 
   */
  public static final int PARENT_ORDER_LEFT = 2;
  /**
   * Parent order policy constant that takes the male parent into account.
   * @see #setParentOrder(int)
   */
  public static final int PARENT_ORDER_MALE_CENTER = 3;
  /**
   * Parent order policy constant that takes the male parent into account.
   * @see #setParentOrder(int)
   */
  public static final int PARENT_ORDER_MALE_RIGHT = 4;

  /**
   * Flag indicating the parent order policy to be used in the layout.
   */
  private int parentOrder = PARENT_ORDER_NONE;

  /**
   * Sequence memento of the hierarchic core, created only when a parent order other than
   * PARENT_ORDER_NONE is set; for each family it records how each later child relates to the first
   * child, and it is reset in clearTemporaryMaps.
   */
  private SequenceMemento parentEdgeLinker = null;

  /**
   * Labeling is switched off; the core layouter stays null until first requested so that the
   * alignment current at that moment is applied when it is created.
   */
  public FamilyTreeLayouter() {
    super();
    setLabelingEnabled(false);
    ((PartitionOrientation) getOrientationLayouter()).setFlags(12);

    coreLayouter = null;
  }

  /**
   * Returns the layouter used on the condensed graph. A hierarchic layouter
   * is created if none has been set.
   */
  public LayouterKeys getCoreLayouter() {
    // The alignment field is read only here, at creation; after that, only setAlignment pushes a
    // new ratio into a hierarchic core. Example: with ALIGN_RIGHT the spacing ratio becomes 1.0.
    if (coreLayouter == null) {
      HierarchicLayouter hl = new HierarchicLayouter();
      // reset and adjust spacing
      LayoutSettings ls = hl.getLayoutSettings();
      ls.reset(true);
      ls.setNodeSpacing(60.0);
      ls.setEdgeSpacing(20.0);
      // alignment
      SpacingConfig sc = hl.getSpacingConfig();
      switch (alignment) {
        case ALIGN_LEFT:
          sc.setRatio(0.0);
          break;
        case ALIGN_CENTER:
          sc.setRatio(0.5);
          break;
        case ALIGN_RIGHT:
          sc.setRatio(1.0);
          break;
      }
      coreLayouter = hl;
    }
    return coreLayouter;
  }

  /**
   * True only when the fast path is on, no parent order is requested, and the core, after
   * unwrapping one ChainedLayouter, is a HierarchicLayouter. Calling it creates the default core
   * if none is set. Its result decides whether FamilyTreeStage runs two passes, whether
   * EdgeBendStage records points and whether RecursiveGroupLayouter uses coordinates.
   */
  private boolean isSpecialLayoutApplicable() {
    if (fastPathEnabled && parentOrder == PARENT_ORDER_NONE) {
      LayouterKeys cl = getCoreLayouter();
      if (cl instanceof ChainedLayouter) cl = ((ChainedLayouter) cl).getChild();
      return (cl instanceof HierarchicLayouter);
    }
    return false;
  }

  /**
   * Set the inner layouter to be used on the condensed graph. If none is set,
   * a new {@link HierarchicLayouter} is created.
   * @param coreLayouter layouter to use.
   */
  public void setCoreLayouter(LayouterKeys coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  /**
   * Set the distance used when placing family nodes.
   */
  public void setNodeDistance(double distance) {
    nodeDistance = distance;
  }

  /**
   * Get the distance used when placing family nodes.
   */
  public double getNodeDistance() {
    return nodeDistance;
  }

  /**
   * Set the vertical gap between family nodes and their parent nodes.
   */
  public void setFamilyGap(double distance) {
    familyGap = distance;
  }

  /**
   * Get the vertical gap between family nodes and their parent nodes.
   */
  public double getFamilyGap() {
    return familyGap;
  }

  /**
   * If set, a single family node is placed directly below its parent.
   */
  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  /**
   * If set, a single family node is placed directly below its parent.
   */
  public boolean isCompact() {
    return compact;
  }

  /**
   * Set whether all children are aligned at the same vertical position.
   */
  public void setAlignAllChildren(boolean allChildren) {
    alignAllChildren = allChildren;
  }

  /**
   * Query whether all children are aligned at the same vertical position.
   */
  public boolean isAlignAllChildren() {
    return alignAllChildren;
  }

  /**
   * Get the child alignment.
   * This controls the alignment of the family units under a common parent.
   * @see #setAlignment(int)
   */
  public int getAlignment() {
    return alignment;
  }

  /**
   * Set the child alignment.
   * This controls the alignment of the family units under a common parent.
   * @see #getAlignment()
   */
  public void setAlignment(int alignment) {
    // The value is validated before any state changes, so an unknown constant throws and leaves
    // both the field and the core untouched. A core that is not a HierarchicLayouter keeps its own
    // settings.
    double ratio;
    switch (alignment) {
      case ALIGN_LEFT:
        ratio = 0.0;
        break;
      case ALIGN_CENTER:
        ratio = 0.5;
        break;
      case ALIGN_RIGHT:
        ratio = 1.0;
        break;
      default:
        throw new IllegalArgumentException("Unknown alignment.");
    }
    if (coreLayouter != null && coreLayouter instanceof HierarchicLayouter) {
      final HierarchicLayouter hl = ((HierarchicLayouter) coreLayouter);
      hl.getSpacingConfig().setRatio(ratio);
    }
    this.alignment = alignment;
  }

  /**
   * Returns <code>true</code> if the given graph is a well-formed
   * genealogical graph. In particular, this method returns <code>false</code> if
   * <ol>
   * <li>no family type data provider is registered;</li>
   * <li>any parent of a family node denotes a family node as well;</li>
   * <li>any family node has more than two parents;</li>
   * <li>any parent of a non-family node is not a family node.</li>
   * </ol>
   */
  public boolean canLayoutCore(LayoutGraph graph) {
    // A family node with no parents passes, and so does an individual with no parents; only the
    // types of predecessors and the parent count of family nodes are checked.
    DataMap t = graph.getDataProvider(FAMILY_TYPE_KEY);
    if (t == null) return false;
    NodeCursor nc = graph.getNodeCursor();
    while (nc.ok()) {
      Node n = nc.node();
      NodeCursor pnc = n.predecessors();
      if (FAMILY_VALUE.equals(t.get(n))) {
        if (pnc.size() > 2) return false;
        while (pnc.ok()) {
          if (FAMILY_VALUE.equals(t.get(pnc.node()))) return false;
          pnc.next();
        }
      } else {
        while (pnc.ok()) {
          if (!FAMILY_VALUE.equals(t.get(pnc.node()))) return false;
          pnc.next();
        }
      }
      nc.next();
    }
    return true;
  }

  /**
   * Get the policy how parents of a family are ordered.
   * 
   * @see #PARENT_ORDER_NONE
   * @see #PARENT_ORDER_SIMPLE
   * @see #PARENT_ORDER_LEFT
   * @see #PARENT_ORDER_MALE_CENTER
   * @see #PARENT_ORDER_MALE_RIGHT
   */
  public int getParentOrder() {
    return parentOrder;
  }

  /**
   * Set the policy how parents of a family need to be ordered.
   */
  public void setParentOrder(int po) {
    this.parentOrder = po;
  }

  /**
   * Builds a fresh map on each call and fills it only for family nodes; without a FAMILY_TYPE_KEY
   * provider the map stays empty.
   */
  private void collectFamilyInDegrees(LayoutGraph graph) {
    familyInDegrees = Maps.createNodeMap();
    DataMap t = graph.getDataProvider(FAMILY_TYPE_KEY);
    if (t == null) return;
    NodeCursor nc = graph.getNodeCursor();
    while (nc.ok()) {
      Node n = nc.node();
      if (FAMILY_VALUE.equals(t.get(n))) familyInDegrees.setInt(n, n.getInDegree());
      nc.next();
    }
  }

  private void collectFamilyOutDegrees(LayoutGraph graph) {
    familyOutDegrees = Maps.createNodeMap();
    DataMap t = graph.getDataProvider(FAMILY_TYPE_KEY);
    if (t == null) return;
    NodeCursor nc = graph.getNodeCursor();
    while (nc.ok()) {
      Node n = nc.node();
      if (FAMILY_VALUE.equals(t.get(n))) familyOutDegrees.setInt(n, n.getOutDegree());
      nc.next();
    }
  }

  /**
   * Runs in three phases. It first strips the caller's grouping and hides group nodes, then
   * installs temporary component groups and port constraints. Finally it runs the staged layout
   * and undoes every change in the finally block before routing the hidden edges.
   */
  protected void doLayoutCore(final LayoutGraph graph) {

    // Checked before any change to the graph, so a graph without type data is left untouched.
    if (graph.getDataProvider(FAMILY_TYPE_KEY) == null) {
      throw new IllegalStateException(
              "DataProvider " + FAMILY_TYPE_KEY + " is not registered to the graph.");
    }

    // Collects the hidden group nodes, including the extra group nodes created below; the inner
    // stage restores them for the core run and hides them again, and the finally block restores
    // them for good.
    final GraphEditor graphHider = new GraphEditor(graph);

    // save the grouping information
    final DataMap originalGroupDP = graph.getDataProvider(GroupingKeys.groupKey);
    final DataMap nodeParentIdDP = graph.getDataProvider(GroupingKeys.parentNodeIdKey);
    final DataMap nodeIdDP = graph.getDataProvider(GroupingKeys.nodeIdKey);
    final DataMap insetsDP = graph.getDataProvider(GroupingKeys.groupNodeInsetsKey);

    // edges between group and non-group nodes are hidden temporarily
    final GraphEditor edgeHider = new GraphEditor(graph);

    // new maps for group membership
    EdgeSet inGroupEdges = null;
    // Grouping data rebuilt for the core run: user group nodes keep their flags, ids and insets,
    // while component roots receive a place in the user hierarchy derived from their members.
    final NodeMap intermediateGroupMap = Maps.createNodeMap();
    final NodeMap intermediateParentIdMap = Maps.createNodeMap();
    final NodeMap intermediateNodeIdMap = Maps.createNodeMap();
    final NodeMap intermediateInsetsMap = Maps.createNodeMap();

    final EdgeSink nodeById = Maps.createMap();
    NodeList extraGroupNodes = null;

    // Degrees are taken before nodes are hidden or component roots are created, and before the
    // placer is constructed, because the placer's comparator captures familyInDegrees.
    collectFamilyInDegrees(graph);
    collectFamilyOutDegrees(graph);

    if (originalGroupDP != null) {
      boolean existsOutGroupEdge = false;

      inGroupEdges = graph.createEdgeMap();
      {
        // mark and hide the edges that connect group nodes with non-group nodes
        EdgeCursor ec = graph.getEdgeCursor();
        while (ec.ok()) {
          final Edge e = ec.edge();
          // An edge is marked when exactly one end is a group node. Such edges stay hidden for the
          // whole layout and are routed afterwards by OrthogonalPatternEdgeRouter; if none exist,
          // the map is discarded and routing is skipped.
          if (originalGroupDP.getBool(e.getSource()) != originalGroupDP.getBool(e.getTarget())) {

            // mark edge to be routed orthogonally
            inGroupEdges.setBool(e, true);
            edgeHider.hideEdge(e);
            existsOutGroupEdge = true;
          } else {
            inGroupEdges.setBool(e, false);
          }
          ec.next();
        }
      }
      if (!existsOutGroupEdge) {
        graph.disposeEdgeMap(inGroupEdges);
        inGroupEdges = null;
      }

      {
        // create new node mappings for the group data provider
        NodeCursor nc = graph.getNodeCursor();
        while (nc.ok()) {
          Node node = nc.node();

          // Group nodes leave the graph while components are built, and their grouping data is
          // copied into the intermediate maps so the core run can still nest components inside
          // them.
          if (originalGroupDP.getBool(node)) {
            // remember the mapping of ids to the nodes of the group
            nodeById.put(nodeIdDP.get(node), node);

            // make this group node disappear
            graphHider.hideNode(node);

            // and store information for this group
            intermediateGroupMap.setBool(node, true);
            intermediateParentIdMap.set(node, nodeParentIdDP.get(node));
            intermediateNodeIdMap.set(node, nodeIdDP.get(node));
            intermediateInsetsMap.set(node, insetsDP.get(node));
          }
          nc.next();
        }

        // delete old group information
        if (originalGroupDP != null) graph.removeDataProvider(originalGroupDP);
        if (nodeParentIdDP != null) graph.removeDataProvider(nodeParentIdDP);
        if (nodeIdDP != null) graph.removeDataProvider(nodeIdDP);
        if (insetsDP != null) graph.removeDataProvider(insetsDP);
      }
    }

    // positions nodes in the graph in a nice order
    final FamilyNodePlacer placer = new FamilyNodePlacer();

    // new assignment for nodeIds and group-information
    assignEdgeStyles(graph, placer);

    // Runs only with user grouping. The containment map is built over the component grouping just
    // registered, and every node gets an entry in the intermediate maps: plain nodes copy their
    // user ids, and each group node takes its ids from one of its children.
    if (originalGroupDP != null) {
      // assign the grouping information of each group node
      // from the children of the group
      ContainmentMap containmentMap = new ContainmentMap(graph);

      NodeCursor nc = graph.getNodeCursor();
      while (nc.ok()) {
        Node headernode = nc.node();
        if (containmentMap.isGroupNode(headernode)) {

          ArrayList nl = new ArrayList();
          intermediateGroupMap.setBool(headernode, false);

          // collect one child for each distinct parent id
          Iterator it = containmentMap.getChildren(headernode).iterator();
          while (it.hasNext()) {
            Node n = (Node) it.next();
            Object parentNodeId = nodeParentIdDP.get(n);

            if (parentNodeId != null) {
              boolean add = true;
              for (int j = 0; j < nl.size(); ++j) {
                // nl keeps the first child seen for each distinct parent id, compared with ==;
                // children without a parent id are skipped.
                if (parentNodeId == nodeParentIdDP.get(nl.get(j))) {
                  add = false;
                  break;
                }
              }

              // add it
              if (add) nl.add(n);
            }
          }
          // If no child carries a parent id, the ids of the last child are used.
          if (nl.size() == 0) {
            // empty group or only nested groups
            Node n = containmentMap.getChildren(headernode).lastNode();
            intermediateParentIdMap.set(headernode, nodeParentIdDP.get(n));
            intermediateNodeIdMap.set(headernode, nodeIdDP.get(n));
          } else {
            intermediateParentIdMap.set(headernode, nodeParentIdDP.get(nl.get(0)));
            intermediateNodeIdMap.set(headernode, nodeIdDP.get(nl.get(0)));
            if (nl.size() > 1) {

              // drop the children whose group is the parent of another child's group
              for (int i = 0; i < nl.size(); ++i) {
                Node parentGroup = (Node) nodeById.get(nodeParentIdDP.get(nl.get(i)));

                for (int j = 0; j < nl.size(); ++j) {
                  if (nodeIdDP.get((Node) nodeById.get(nodeParentIdDP.get(nl.get(j)))).equals(nodeParentIdDP.get(parentGroup))) {
                    nl.remove(j);
                  }
                }
              }
              intermediateParentIdMap.set(headernode, nodeParentIdDP.get(nl.get(0)));
              intermediateNodeIdMap.set(headernode, nodeIdDP.get(nl.get(0)));
              // Children that still lie in different user groups cannot share one parent id, so an
              // extra group node with id ngi<index> is created to hold them, nested under their
              // closest common ancestor.
              if (nl.size() != 1) {

                if (extraGroupNodes == null) extraGroupNodes = new NodeList();

                // several children remain: they get an extra group node as common parent
                Node mn = graph.createNode();
                String mynodeid = "ngi" + mn.getIndex();
                extraGroupNodes.add(mn);
                // this group is special
                intermediateGroupMap.setBool(mn, true);
                intermediateNodeIdMap.set(mn, mynodeid);

                // walk up the group hierarchy until a common parent group is found
                for (int fidx = 1; fidx < nl.size(); ++fidx) {
                  Node fn = (Node) nl.get(0);
                  boolean found = false;
                  while (fn != null) {
                    Node fph = (Node) nodeById.get(nodeParentIdDP.get(fn));

                    Node dn = (Node) nl.get(fidx);
                    while (dn != null) {
                      Node dph = (Node) nodeById.get(nodeParentIdDP.get(dn));
                      if (dph == fph) {
                        if (nl.get(0) != fn) {
                          for (int di = 0; di < fidx; ++di) {
                            nl.set(di, fn);
                          }
                        }
                        nl.set(fidx, dn);
                        found = true;
                        break;
                      }
                      dn = dph;
                    }
                    if (found) break;
                    for (int di = 0; di < fidx; ++di) {
                      nl.set(di, fn);
                    }
                    fn = fph;
                  }
                }

                // The collected entries, which may now be user group nodes, are re-parented under
                // the extra group, and the extra group takes the parent of nl[0], the common
                // ancestor found above.
                for (int i = 0; i < nl.size(); ++i)
                  intermediateParentIdMap.set(nl.get(i), mynodeid);

                intermediateParentIdMap.set(mn, nodeParentIdDP.get(nl.get(0)));
                // Hidden like the user groups, so the inner stage restores it only for the core
                // run; it is deleted in the finally block.
                graphHider.hideNode(mn);
              }
            }
          }
        } else {
          // current node is not a group node
          intermediateGroupMap.setBool(headernode, false);
          intermediateParentIdMap.set(headernode, nodeParentIdDP.get(headernode));
          intermediateNodeIdMap.set(headernode, nodeIdDP.get(headernode));
        }

        nc.next();
      }
      containmentMap.dispose();
    }

    // Wraps the core so that the target points of the first pass can be read back in
    // FamilyTreeStage.untangleFamilyEdges.
    final EdgeBendStage mainStage = new EdgeBendStage(getCoreLayouter());

    // Runs on the condensed graph. The hidden-node list is copied before restore so the same nodes
    // can be hidden again afterwards. While they are visible, the intermediate grouping maps
    // replace the component grouping, and all four grouping keys are removed after the run.
    LayouterKeys mAfterGroupedLayouterKeys = new AbstractLayoutStage(mainStage) {
      public boolean canLayout(LayoutGraph g) {
        return true;
      }

      public void doLayout(LayoutGraph g) {
        NodeList removedNodes = new NodeList(graphHider.hiddenNodes());
        graphHider.restore();
        // feed orig grouping to the inner layouter
        if (originalGroupDP != null) {
          g.addDataProvider(GroupingKeys.groupKey, intermediateGroupMap);
          g.addDataProvider(GroupingKeys.parentNodeIdKey, intermediateParentIdMap);
          g.addDataProvider(GroupingKeys.nodeIdKey, intermediateNodeIdMap);
          g.addDataProvider(GroupingKeys.groupNodeInsetsKey, intermediateInsetsMap);
        }
        doLayoutCore(g);
        graphHider.hide(removedNodes);
        g.removeDataProvider(GroupingKeys.groupKey);
        g.removeDataProvider(GroupingKeys.parentNodeIdKey);
        g.removeDataProvider(GroupingKeys.nodeIdKey);
        g.removeDataProvider(GroupingKeys.groupNodeInsetsKey);
      }
    };
    // use the given layout stage to perform the layout
    LayoutMultiplexer multiplexer = new LayoutMultiplexer();
    multiplexer.addChild(mAfterGroupedLayouterKeys);
    RecursiveGroupLayouter rgl = new RecursiveGroupLayouter(multiplexer);
    // Coordinates are kept between recursive runs only when the two-pass layout applies, because
    // the second pass orders nodes by their first-pass x positions.
    rgl.setUseCoordinates(isSpecialLayoutApplicable());

    try {
      // FamilyTreeStage wraps the whole recursive run; it may run it twice, and it uses placer and
      // mainStage to switch modes and read recorded points.
      new FamilyTreeStage(rgl, placer, mainStage).doLayout(graph);
    } finally {
      graph.removeDataProvider(GroupingKeys.groupKey);
      graph.removeDataProvider(GroupingKeys.parentNodeIdKey);
      graph.removeDataProvider(GroupingKeys.nodeIdKey);
      graph.removeDataProvider(GroupingKeys.groupNodeInsetsKey);
      // restore the original grouping information
      if (originalGroupDP != null)
        graph.addDataProvider(GroupingKeys.groupKey, originalGroupDP);
      if (nodeParentIdDP != null)
        graph.addDataProvider(GroupingKeys.parentNodeIdKey, nodeParentIdDP);
      if (nodeIdDP != null) graph.addDataProvider(GroupingKeys.nodeIdKey, nodeIdDP);
      if (insetsDP != null)
        graph.addDataProvider(GroupingKeys.groupNodeInsetsKey, insetsDP);

      clearTemporaryMaps(graph);

      // restore original graph structure (add nodes and edges)
      graphHider.restore();
      // remove extra groups
      if (extraGroupNodes != null) {
        for (int i = 0; i < extraGroupNodes.size(); ++i)
          graph.removeNode((Node) extraGroupNodes.get(i));
        extraGroupNodes = null;
      }
      edgeHider.restore();

      if (componentLists != null) {
        for (int i = 0; i < componentLists.size(); i++) {
          graph.removeNode((Node) componentRoots.get(i));
        }
      }
    }

    // route edges
    if (inGroupEdges != null) {
      graph.addDataProvider(OrthogonalPatternEdgeRouter.AFFECTED_EDGES_KEY, inGroupEdges);

      final OrthogonalPatternEdgeRouter epr = new OrthogonalPatternEdgeRouter();
      epr.setAffectedEdgesKey(OrthogonalPatternEdgeRouter.AFFECTED_EDGES_KEY);

      try {
        epr.doLayout(graph);
      } finally {
        // remove the DPs
        graph.removeDataProvider(OrthogonalPatternEdgeRouter.AFFECTED_EDGES_KEY);
        graph.disposeEdgeMap(inGroupEdges);
      }
    }
  }

  /**
   * Sets up the per-run edge data. It creates the four edge sets, the optional parent-order
   * memento and, through prepareComponents, the component grouping. It then gives each family's
   * out-edges bottom-to-top ports and group ids and registers the edge sets.
   */
  private void assignEdgeStyles(LayoutGraph graph, LayouterKeys placer) {
    DataMap familyTypeKey = graph.getDataProvider(FAMILY_TYPE_KEY);

    edgeSourceGroupIds = graph.createEdgeMap();
    edgeTargetGroupIds = graph.createEdgeMap();

    edgeSourcePorts = graph.createEdgeMap();
    edgeTargetPorts = graph.createEdgeMap();

    // prepare sequence memento for the order of the edges
    if (getCoreLayouter() instanceof HierarchicLayouter && parentOrder != PARENT_ORDER_NONE) {
      parentEdgeLinker = ((HierarchicLayouter) getCoreLayouter()).createSequenceMemento(graph);
    }

    // Must come before the loop below, which reads nodeGroups, and after the edge sets are
    // created, since splitComponent writes free ports into edgeSourcePorts and edgeTargetPorts.
    prepareComponents(graph, placer);

    // the outgoing edges of family nodes leave at the bottom of their source
    // and enter at the top of their target
    NodeCursor nc = graph.getNodeCursor();
    while (nc.ok()) {
      Node node = nc.node();
      if (FAMILY_VALUE.equals(graph.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
        Node child;
        Node firstChild = null;
        EdgeCursor ec;

        for (ec = node.outEdges(); ec.ok(); ec.next()) {
          child = ec.edge().getTarget();
          if (firstChild == null) firstChild = child;

          // The offsets place the source at the bottom center of the family and the target at the
          // top center of the child; for a family 20 high and a child 40 high they are (0, 10) and
          // (0, -20).
          graph.setPortOffset(ec.edge(),
                  new Point2(0.0, graph.getNodeLayout(ec.edge().getSource()).getHeight() / 2.0));
          graph.setTargetPortOffset(ec.edge(),
                  new Point2(0.0, -graph.getNodeLayout(ec.edge().getTarget()).getHeight() / 2.0));

          edgeSourcePorts.set(ec.edge(), ArrowEnd.create(ArrowEnd.SOUTH, true));
          edgeTargetPorts.set(ec.edge(), ArrowEnd.create(ArrowEnd.NORTH, true));

          // Each child after the first is linked to the first child. Under PARENT_ORDER_MALE_RIGHT
          // or MALE_CENTER, non-male children use setValue and male children use setEntry; under
          // the other policies it is the other way round.
          if (parentEdgeLinker != null && firstChild != child) {
            if ((parentOrder == PARENT_ORDER_MALE_RIGHT ||
                    parentOrder == PARENT_ORDER_MALE_CENTER) !=
                    MALE_VALUE.equals(familyTypeKey.get(child))) {
              parentEdgeLinker.setValue(firstChild, child);
            } else {
              parentEdgeLinker.setEntry(firstChild, child);
            }
          }
        }

        // the family and its children use a common group id
        final ArrayList alreadyAssignedGroups = new ArrayList();
        // All out-edges of a family share the source group CG<index>. The target group id goes on
        // edges whose child has no component group and on the first edge into each component, so
        // within one family at most one edge per target component carries it.
        String idString = "CG" + node.getIndex();

        EdgeCursor iec = node.outEdges();
        while (iec.ok()) {
          Edge e = iec.edge();
          edgeSourceGroupIds.set(e, idString);
          Object parentId = nodeGroups.get(e.getTarget());
          if (parentId == null || alreadyAssignedGroups.indexOf(parentId) == -1) {
            edgeTargetGroupIds.set(e, idString);
            // remember the group so that it is assigned only once
            if (parentId != null) alreadyAssignedGroups.add(parentId);
          }

          iec.next();
        }
      }

      nc.next();
    }

    // fill the dps to the graph
    graph.addDataProvider(PortConstraintKeys.SOURCE_GROUP_ID_KEY, edgeSourceGroupIds);
    graph.addDataProvider(PortConstraintKeys.TARGET_GROUP_ID_KEY, edgeTargetGroupIds);
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, edgeSourcePorts);
    graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, edgeTargetPorts);
  }

  /**
   * visited is indexed by node index and sized before component roots are created, so only the
   * nodes present when prepareComponents starts are traversed. componentLists and componentRoots
   * are parallel: the root at position i is the group node of list i.
   */
  private boolean visited[];
  private ArrayList componentLists;
  private NodeList componentRoots;

  public static int traceCount;

  /**
   * Each unvisited node starts a traversal that follows only parent-to-family links, in both
   * directions, so a component is a cluster of partners and their families; children join it only
   * if they are also partners inside it. Nodes already visited produce empty lists, which are
   * dropped along with all other single-node lists.
   */
  private void prepareComponents(LayoutGraph graph, LayouterKeys placer) {
    visited = new boolean[graph.nodeCount()];
    componentLists = new ArrayList();
    ArrayList componentByNode = new ArrayList();

    componentRoots = new NodeList();

    nodeIds = graph.createNodeMap();
    nodeGroups = graph.createNodeMap();
    groupFlags = graph.createNodeMap();
    nodeLayouters = graph.createNodeMap();
    nodeBounds = graph.createNodeMap();

    NodeCursor nc = graph.getNodeCursor();
    while (nc.ok()) {
      final NodeList currentComponentList = new NodeList();
      Node state = nc.node();
      nodeIds.set(state, "n" + state.getIndex());
      boolean isFamily =
              FAMILY_VALUE.equals(graph.getDataProvider(FAMILY_TYPE_KEY).get(state));
      if (isFamily) {
        collectFamilyComponent(state, currentComponentList);
      } else {
        collectChildComponent(state, currentComponentList);
      }

      // split the current component list into several lists
      final ArrayList singleComponents = new ArrayList();
      singleComponents.add(currentComponentList);

      // singleComponents starts with the whole list, which splitComponent shrinks in place, and it
      // receives the lists split off from it.
      splitComponent(currentComponentList, singleComponents);

      for (int curr = 0, l = singleComponents.size(); curr < l; ++curr) {
        NodeList list = (NodeList) singleComponents.get(curr);
        if (list.size() > 1) {
          // build the id: GN<nodeIndex1>/<nodeIndex2>/<nodeIndex3>/
          StringBuffer sb = new StringBuffer("GN");
          for (int i = 0; i < list.size(); ++i) {
            sb.append(String.valueOf(((Node) list.get(i)).getIndex()));
            sb.append('/');
          }
          String pId = sb.toString();

          componentByNode.add(pId);
          componentLists.add(list);
        }
      }

      nc.next();
    }

    // Each multi-node component gets a new group node. Its members point to it by id, use
    // FamilyNodePlacer as their layouter, and share one zero Insets object, which the placer
    // replaces rather than changes.
    for (int i = 0; i < componentLists.size(); i++) {
      Insets ins = new Insets(0, 0, 0, 0);
      Node compRoot = graph.createNode();
      NodeList list = ((NodeList) componentLists.get(i));

      componentRoots.add(compRoot);

      for (int j = 0; j < list.size(); j++) {
        Node state = (Node) list.get(j);
        nodeGroups.set(state, componentByNode.get(i));
        nodeLayouters.set(state, placer);
        nodeBounds.set(state, ins);
      }
      nodeBounds.set(compRoot, ins);
      groupFlags.setBool(compRoot, true);
      nodeIds.set(compRoot, componentByNode.get(i));
    }

    graph.addDataProvider(GroupingKeys.nodeIdKey, nodeIds);
    graph.addDataProvider(GroupingKeys.parentNodeIdKey, nodeGroups);
    graph.addDataProvider(GroupingKeys.groupKey, groupFlags);
    graph.addDataProvider(GroupingKeys.groupNodeInsetsKey, nodeBounds);
    graph.addDataProvider(LayoutMultiplexer.layouterKey, nodeLayouters);
  }

  /**
   * Adds an unvisited family node and continues into its parents; reaching a non-family node here
   * means an individual links directly to an individual. The method throws once a third parent has
   * been collected.
   */
  private void collectFamilyComponent(Node curr, NodeList family) {
    if (FAMILY_VALUE.equals(curr.getGraph().getDataProvider(FAMILY_TYPE_KEY).get(curr))) {
      if (visited[curr.getIndex()])
        return;

      family.add(curr);
      visited[curr.getIndex()] = true;

      int i = 0;
      for (NodeCursor nc = curr.predecessors(); nc.ok(); nc.next()) {
        collectChildComponent(nc.node(), family);
        if (++i > 2)
          throw new GraphException("Family node has more than two parent nodes");
      }
      return;
    }
    throw new GraphException("Direct link between two individuals");
  }

  /**
   * Adds an unvisited individual and continues into its families; reaching a family node here
   * means a family links directly to a family.
   */
  private void collectChildComponent(Node curr, NodeList children) {
    if (!FAMILY_VALUE.equals(curr.getGraph().getDataProvider(FAMILY_TYPE_KEY).get(curr))) {
      if (visited[curr.getIndex()])
        return;

      children.add(curr);
      visited[curr.getIndex()] = true;

      NodeCursor nc;
      for (nc = curr.successors(); nc.ok(); nc.next()) {
        collectFamilyComponent(nc.node(), children);
      }
      return;
    }
    throw new GraphException("Direct link between two family nodes");
  }

  /**
   * Looks for the first family node whose successor, a child, is also in this component, meaning
   * the child is a partner in the same cluster. That child and its families move to a new list,
   * pulling along other parents that connect without a cycle back to the parent family. Families
   * reached through a cycle still move, but their in-edges from the other side get free ports.
   * Both lists are split again, and the new list is appended after its own splits.
   */
  private void splitComponent(NodeList componentList, ArrayList componentLists) {
    // find the first family node that has a successor in this component
    int cidx = -1;
    int i;
    for (i = 0; i < componentList.size(); ++i) {
      Node n = (Node) componentList.get(i);
      if (FAMILY_VALUE.equals(n.getGraph().getDataProvider(FAMILY_TYPE_KEY).get(n))) {
        for (NodeCursor nc = n.successors(); nc.ok(); nc.next())
          if ((cidx = componentList.indexOf(nc.node())) > -1)
            break;

        if (cidx > -1)
          break;
      }
    }

    if (cidx == -1)
      return;

    // move the found successor and its families to a new component,
    // together with everything connected by acyclic paths
    NodeList newComponentList = new NodeList();
    Node currFamilyNode = (Node) componentList.get(i);
    Node rootFamilyNode = (Node) componentList.get(cidx);
    NodeList cyclicFamilies = new NodeList();

    // componentList is the same object already held in componentLists, so removing nodes here
    // shrinks that entry too.
    componentList.remove(rootFamilyNode);
    newComponentList.add(rootFamilyNode);
    for (NodeCursor nc = rootFamilyNode.successors(); nc.ok(); nc.next()) {
      Node familyNode = nc.node();
      componentList.remove(familyNode);
      newComponentList.add(familyNode);

      for (NodeCursor fnc = familyNode.predecessors(); fnc.ok(); fnc.next()) {
        Node parentNode = fnc.node();
        if (parentNode != rootFamilyNode) {
          if (isPathAcyclic(familyNode, parentNode, currFamilyNode, rootFamilyNode)) {
            moveConnectedNodes(familyNode, componentList, newComponentList);
          } else {
            cyclicFamilies.add(familyNode);
          }
        }
      }
    }

    // the incoming edges of families on a cycle get plain ports
    for (NodeCursor nc = cyclicFamilies.nodes(); nc.ok(); nc.next()) {
      Node family = nc.node();
      for (EdgeCursor ec = family.inEdges(); ec.ok(); ec.next()) {
        Node source = ec.edge().getSource();
        if (source != rootFamilyNode) {
          LayoutGraph g = (LayoutGraph) rootFamilyNode.getGraph();
          g.setPortOffset(ec.edge(), new Point2(0.0, 0.0));
          g.setTargetPortOffset(ec.edge(), new Point2(0.0, 0.0));

          edgeSourcePorts.set(ec.edge(), ArrowEnd.create(ArrowEnd.ANY, true));
          edgeTargetPorts.set(ec.edge(), ArrowEnd.create(ArrowEnd.ANY, true));
        }
      }
    }

    splitComponent(componentList, componentLists);
    splitComponent(newComponentList, componentLists);

    componentLists.add(newComponentList);
  }

  /**
   * Called with a family, one of its other parents, the family whose child was moved, and the
   * moved child.
   */
  private boolean isPathAcyclic(Node a, Node b, Node p1, Node p2) {
    return isPathAcyclicVisited(a, b, p1, p2, new HashSet());
  }

  /**
   * Walks alternately from a parent to its other families and from each family to its other
   * parents. Reaching f1 returns false at once; reaching f2 as a parent returns true at once, even
   * if another branch would later reach f1. Visited pairs are kept as ordered NodePairs, and a
   * repeated pair counts as acyclic, which ends the walk on loops.
   */
  private boolean isPathAcyclicVisited(Node a, Node b, Node f1, Node f2, Set visited) {
    Node m1, m2;
    NodePair current = new NodePair(a, b);
    if (!visited.add(current))
      return true;

    NodeCursor nc;
    NodeCursor mnc;
    for (nc = b.successors(); nc.ok(); nc.next()) {
      m1 = nc.node();
      if (m1 != a) {
        if (m1 == f1) return false;
        for (mnc = m1.predecessors(); mnc.ok(); mnc.next()) {
          m2 = mnc.node();
          if (m2 != b) {
            if (m2 == f2) return true;

            if (!isPathAcyclicVisited(m1, m2, f1, f2, visited)) return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * Moves every parent of currNode that is still in the old list, then each of that parent's
   * families still there, recursing from those families; a node is moved at most once because it
   * is removed before the recursion.
   */
  private void moveConnectedNodes(Node currNode, NodeList componentList, NodeList newComponentList) {
    Node cn;
    NodeCursor mnc;
    for (mnc = currNode.predecessors(); mnc.ok(); mnc.next()) {
      cn = mnc.node();
      if (componentList.indexOf(cn) >= 0) {
        componentList.remove(cn);
        newComponentList.add(cn);
        NodeCursor onc;
        for (onc = cn.successors(); onc.ok(); onc.next()) {
          Node mcn = onc.node();
          if (componentList.indexOf(mcn) > -1) {
            componentList.remove(mcn);
            newComponentList.add(mcn);
            // recursive call
            moveConnectedNodes(mcn, componentList, newComponentList);
          }
        }
      }
    }
  }

  /**
   * Each provider is removed before its map is disposed, and every field is set to null, so a
   * second call does nothing. componentRoots is kept, because doLayoutCore still needs it after
   * this call.
   */
  private void clearTemporaryMaps(LayoutGraph graph) {
    if (edgeSourceGroupIds != null) {
      graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUP_ID_KEY);
      graph.disposeEdgeMap(edgeSourceGroupIds);
      edgeSourceGroupIds = null;
    }
    if (edgeTargetGroupIds != null) {
      graph.removeDataProvider(PortConstraintKeys.TARGET_GROUP_ID_KEY);
      graph.disposeEdgeMap(edgeTargetGroupIds);
      edgeTargetGroupIds = null;
    }
    if (edgeSourcePorts != null) {
      graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
      graph.disposeEdgeMap(edgeSourcePorts);
      edgeSourcePorts = null;
    }
    if (edgeTargetPorts != null) {
      graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
      graph.disposeEdgeMap(edgeTargetPorts);
      edgeTargetPorts = null;
    }

    if (nodeBounds != null) {
      graph.removeDataProvider(GroupingKeys.groupNodeInsetsKey);
      graph.disposeNodeMap(nodeBounds);
      nodeBounds = null;
    }
    if (nodeLayouters != null) {
      graph.removeDataProvider(LayoutMultiplexer.layouterKey);
      graph.disposeNodeMap(nodeLayouters);
      nodeLayouters = null;
    }
    if (nodeIds != null) {
      graph.removeDataProvider(GroupingKeys.nodeIdKey);
      graph.disposeNodeMap(nodeIds);
      nodeIds = null;
    }
    if (nodeGroups != null) {
      graph.removeDataProvider(GroupingKeys.parentNodeIdKey);
      graph.disposeNodeMap(nodeGroups);
      nodeGroups = null;
    }
    if (groupFlags != null) {
      graph.removeDataProvider(GroupingKeys.groupKey);
      graph.disposeNodeMap(groupFlags);
      groupFlags = null;
    }

    if (parentEdgeLinker != null) {
      parentEdgeLinker.reset();
      parentEdgeLinker = null;
    }
  }

  /**
   * Per-component layouter run by the recursive group layout. It places a cluster's individuals
   * and families in one row, drops some families onto levels below and routes their edges, and
   * passes the extra space to the group through nodeBounds.
   */
  private class FamilyNodePlacer implements LayouterKeys {
    /**
     * Set by FamilyTreeStage for its second pass, in which the row order is taken from the current
     * x positions instead of being rebuilt.
     */
    private boolean separateLayer = false;

    private PairComparator comparator;
    private NodeMap nodeKeys;

    private FamilyNodePlacer() {
      nodeKeys = Maps.createNodeMap();
      // Families sort by nodeKeys, which arrangeAround fills from countRelatedFamilies, then by
      // in-degree from familyInDegrees, which must be collected before this constructor runs.
      comparator = new PairComparator(nodeKeys, familyInDegrees);
    }

    public boolean isSeparateLayer() {
      return separateLayer;
    }

    public void setSeparateLayer(boolean separateLayer) {
      this.separateLayer = separateLayer;
    }

    public boolean canLayout(LayoutGraph g) {
      return true;
    }

    public void doLayout(LayoutGraph g) {
      // The fast path handles a component of exactly one individual and one family, neither having
      // two or more outgoing edges in familyOutDegrees.
      if (g.nodeCount() == 1)
        return;

      // fast path: only a family node and its parent
      if (g.nodeCount() == 2
              && compact
              && familyOutDegrees.getInt(g.firstNode()) < 2
              && familyOutDegrees.getInt(g.lastNode()) < 2) {
        Node parent = null, child = null;

        for (NodeCursor nc = g.getNodeCursor(); nc.ok(); nc.next()) {
          Node curr = nc.node();
          if (!FAMILY_VALUE.equals(g.getDataProvider(FAMILY_TYPE_KEY).get(curr)))
            parent = curr;
          else
            child = curr;
        }

        if (parent != null && child != null) {
          final MutableBounds parentBounds = g.getNodeLayout(parent);
          final MutableBounds childBounds = g.getNodeLayout(child);

          // Example: a parent 80 wide and 40 high, a family 20 wide and 10 high, and familyGap 10
          // put the parent at (-40, 0) and the family at (-10, 50), and the parent's bottom inset
          // becomes -20. Both nodes share center x 0, and each in-edge path is reset to zero
          // points.
          parentBounds.setLocation(-parentBounds.getWidth() / 2.0, 0.0);

          childBounds.setLocation(
                  -childBounds.getWidth() / 2.0,
                  parentBounds.getHeight() + familyGap);

          for (EdgeCursor ec = child.inEdges(); ec.ok(); ec.next()) {
            LayoutPath lp = g.getLayoutPath(ec.edge());
            lp.reset();
            lp.addPoint(new Point2(0.0, 0.0));
            lp.setTargetPoint(new Point2(0.0, 0.0));
          }

          Insets ins = (Insets) nodeBounds.get(parent);
          Insets newIns = new Insets(ins.top,
                  ins.left,
                  -familyGap - g.getNodeLayout(child).getHeight(),
                  ins.right);
          nodeBounds.set(parent, newIns);

          return;
        }
      }

      // determine the order of the nodes from left to right
      NodeList ordered = new NodeList();
      NodeList individuals;
      NodeList families;
      // The second pass keeps the left-to-right order from the first pass; otherwise the order is
      // built through arrangeAround, starting from the individual with the most families (the
      // first such one on ties).
      if (separateLayer) {
        ordered.addAll(new NodeList(g.getNodeCursor()));
        ordered.sort(new CenterXComparator(g));
      } else {
        individuals = new NodeList();
        families = new NodeList();
        for (NodeCursor nc = g.getNodeCursor(); nc.ok(); nc.next()) {
          Node n = nc.node();
          if (!FAMILY_VALUE.equals(g.getDataProvider(FAMILY_TYPE_KEY).get(n)))
            individuals.add(n);
          else
            families.add(n);
        }

        // start with the individual that has the most families
        Node start = null;
        int maxFamilies = 0;
        for (int i = 0; i < individuals.size(); i++) {
          Node n = (Node) individuals.get(i);
          if (n.successors().size() > maxFamilies) {
            maxFamilies = n.successors().size();
            start = n;
          }
        }
        individuals.remove(start);
        ordered.add(start);
        arrangeAround(individuals, families, ordered, start);
      }
      // Both lists are rebuilt in row order for the placement below.
      individuals = new NodeList();
      families = new NodeList();

      // place the nodes in one row
      ArrayList familyIndices = new ArrayList();
      int x = 0;
      double maxHeight = 0.0;
      double minHeight = Double.MAX_VALUE;
      // Individuals sit edge to edge, and each family takes a slot of max(1.5 × width,
      // nodeDistance) with an offset inside it. Example with nodeDistance 30: a family 10 wide is
      // placed at x+10 in a 30 slot, and one 40 wide at x+10 in a 60 slot, so both end centered. x
      // is truncated to an int after each step, and all nodes are centered on y = 0.
      for (int i = 0; i < ordered.size(); i++) {
        Node n = (Node) ordered.get(i);
        MutableBounds bounds = g.getNodeLayout(n);
        if (FAMILY_VALUE.equals(g.getDataProvider(FAMILY_TYPE_KEY).get(n))) {
          families.add(n);
          familyIndices.add(new Integer(i));
          bounds.setLocation(x + Math.max((nodeDistance - bounds.getWidth()) / 2.0, bounds.getWidth() / 4.0),
                  -bounds.getHeight() / 2.0);
          x = (int) (x + Math.max(bounds.getWidth() * 1.5, nodeDistance));
        } else {
          individuals.add(n);
          minHeight = Math.min(bounds.getHeight(), minHeight);
          maxHeight = Math.max(bounds.getHeight(), maxHeight);
          bounds.setLocation(x, -bounds.getHeight() / 2.0);
          x = (int) (x + bounds.getWidth());
        }
      }

      // ALIGN_LEFT puts every individual's top at -minHeight/2; ALIGN_RIGHT puts every bottom at
      // +minHeight/2. Example with minHeight 40 and a node 60 high: left gives top -20, right
      // gives top -40 and bottom 20.
      if (alignment != ALIGN_CENTER) {
        for (int i = 0; i < individuals.size(); i++) {
          MutableBounds bounds = g.getNodeLayout(individuals.get(i));
          if (alignment == ALIGN_RIGHT) {
            bounds.setLocation(bounds.getX(), -(bounds.getHeight() - minHeight / 2.0));
          } else {
            bounds.setLocation(bounds.getX(), -minHeight / 2.0);
          }
        }
      }

      // families that are moved below the row of individuals are marked with 1
      int[] separated = new int[ordered.size()];
      // A family leaves the row when alignAllChildren is set, when it directly follows a family
      // that stayed in the row, or when a parent is more than two positions away. Starting
      // lastIndex at -2 keeps the first family from matching index-1. Families that stay get plain
      // in-edge paths and are removed from families and familyIndices, so the rest of the method
      // handles only separated ones.
      int lastIndex = -2;
      for (int i = 0; i < families.size(); i++) {
        Node family = (Node) families.get(i);
        boolean separate = false;
        int index = (Integer) familyIndices.get(i);
        if (alignAllChildren || lastIndex == index - 1 && separated[lastIndex] == 0) {
          separate = true;
        } else {
          for (NodeCursor nc = family.predecessors(); nc.ok(); nc.next()) {
            if (Math.abs(ordered.indexOf(nc.node()) - index) > 2) {
              separate = true;
              break;
            }
          }
        }
        if (separate) {
          separated[index] = 1;
        } else {
          Point2 origin = new Point2(0.0, 0.0);
          for (EdgeCursor ec = family.inEdges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            LayoutPath lp = g.getLayoutPath(e);
            lp.reset();
            if (alignment == ALIGN_CENTER) {
              lp.addPoint(origin);
            } else {
              MutableBounds sourceBounds = g.getNodeLayout(e.getSource());
              g.setSourcePoint(e, new Point2(sourceBounds.getX() + sourceBounds.getWidth() / 2.0, 0.0));
            }
            lp.setTargetPoint(origin);
          }
          families.remove(i);
          familyIndices.remove(i);
          i--;
        }
        lastIndex = index;
      }

      // baseY is the lowest bottom of the row for each alignment: maxHeight/2 when centered,
      // minHeight/2 when bottoms align, and maxHeight - minHeight/2 when tops align at
      // -minHeight/2.
      double baseY = maxHeight / 2.0;
      if (alignment == ALIGN_RIGHT) {
        baseY = minHeight / 2.0;
      } else if (alignment == ALIGN_LEFT) {
        baseY = maxHeight - minHeight / 2.0;
      }
      double maxY = baseY;

      // place the separated families on levels below the individuals
      for (int i = 0; i < families.size(); i++) {
        Node family = (Node) families.get(i);
        int index = (Integer) familyIndices.get(i);
        int level = 0;
        // The level is the largest number of separated families between the family and any of its
        // parents, counting the family itself, so it is at least 1. Example: baseY 30, familyGap
        // 10, height 20 and level 2 give y = 30 + 10 + 30 = 70.
        for (NodeCursor nc = family.predecessors(); nc.ok(); nc.next()) {
          int parentIndex = ordered.indexOf(nc.node());
          int min = Math.min(index, parentIndex);
          int max = Math.max(index, parentIndex);
          int count = 0;
          for (int j = min; j <= max; j++) {
            count += separated[j];
          }
          level = Math.max(count, level);
        }
        MutableBounds bounds = g.getNodeLayout(family);
        double y = baseY + familyGap + (bounds.getHeight() + familyGap) * (level - 1);
        bounds.setLocation(bounds.getX(), y);
        maxY = Math.max(maxY, y + bounds.getHeight());
      }

      // route the edges from the individuals to the separated families
      for (int i = 0; i < individuals.size(); i++) {
        Node individual = (Node) individuals.get(i);
        int index = ordered.indexOf(individual);
        int count = 0;
        EdgeList separatedEdges = new EdgeList();
        for (EdgeCursor ec = individual.outEdges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          if (separated[ordered.indexOf(e.getTarget())] > 0) {
            separatedEdges.add(e);
            count++;
          }
        }
        if (count > 0) {
          double step = g.getNodeLayout(individual).getWidth() / (count + 1);
          int[] offsets = new int[separatedEdges.size()];
          double[] xs = new double[separatedEdges.size()];
          for (int j = 0; j < separatedEdges.size(); j++) {
            offsets[j] = ordered.indexOf(((Edge) separatedEdges.get(j)).getTarget()) - index;
            if (offsets[j] > 0) {
              offsets[j] -= ordered.size() * 2;
            }
            xs[j] = step;
            for (int k = 0; k < j; k++) {
              if (offsets[j] > offsets[k]) {
                xs[k] += step;
              } else {
                xs[j] += step;
              }
            }
          }
          for (int j = 0; j < separatedEdges.size(); j++) {
            Edge e = (Edge) separatedEdges.get(j);
            // Each path is reset to a point dx - width/2 from the source center, a bend at x + dx
            // on the family's center y, and a zero target point.
            LayoutPath lp = g.getLayoutPath(e);
            lp.reset();
            lp.setTargetPoint(new Point2(0.0, 0.0));
            double dx = xs[j];
            MutableBounds targetBounds = g.getNodeLayout(e.getTarget());
            double targetY = targetBounds.getY() + targetBounds.getHeight() / 2.0;
            MutableBounds sourceBounds = g.getNodeLayout(individual);
            lp.addPoint(new Point2(dx - sourceBounds.getWidth() / 2.0, 0.0));
            lp.addBend(sourceBounds.getX() + dx, targetY);
          }
        }
      }

      // Extra space below the row is passed to the component's group through the first
      // individual's insets: with center alignment top becomes maxY - baseY, with right alignment
      // bottom becomes baseY - maxY, and left alignment keeps both values.
      Insets ins = (Insets) nodeBounds.get(individuals.get(0));
      double top = ins.top;
      double bottom = ins.bottom;
      if (ins != null && alignment == ALIGN_CENTER) {
        top = maxY - baseY;
      } else if (ins != null && alignment == ALIGN_RIGHT) {
        bottom = baseY - maxY;
      }
      nodeBounds.set(individuals.get(0), new Insets(top, ins.left, bottom, ins.right));
    }

    // inserts the families of the individual and their other parents into the order
    private void arrangeAround(NodeList individuals, NodeList families, NodeList ordered, Node individual) {
      // Families are taken from the pending list, so one already placed through a partner is not
      // placed twice. Each gets a key from countRelatedFamilies and is sorted by that key, then by
      // in-degree.
      NodeList ownFamilies = new NodeList();
      for (NodeCursor nc = individual.successors(); nc.ok(); nc.next()) {
        Node family = nc.node();
        if (families.remove(family)) {
          int count = countRelatedFamilies(family, individual, new NodeList(individual));
          nodeKeys.setInt(family, count);
          ownFamilies.add(family);
        }
      }
      ownFamilies.sort(comparator);
      DataMap familyType = individual.getGraph().getDataProvider(FAMILY_TYPE_KEY);
      boolean lastOnly = false;
      // An individual at the end of the row with a single family gets that family after it rather
      // than before it.
      if (ownFamilies.size() == 1 && ordered.indexOf(individual) == ordered.size() - 1) {
        lastOnly = true;
      }

      // PARENT_ORDER_LEFT appends the families of male individuals, so men stand left of them, and
      // puts those of non-male individuals in front. PARENT_ORDER_MALE_RIGHT does the opposite.
      if (parentOrder == PARENT_ORDER_LEFT || parentOrder == PARENT_ORDER_MALE_RIGHT) {
        for (int i = 0; i < ownFamilies.size(); i++) {
          if ((parentOrder == PARENT_ORDER_MALE_RIGHT) != MALE_VALUE.equals(familyType.get(individual))) {
            ordered.add(ownFamilies.get(i));
          } else {
            ordered.add(0, ownFamilies.get(i));
          }
        }
      } else if (parentOrder != PARENT_ORDER_NONE && ordered.size() == 1 && ownFamilies.size() == 1) {
        // Used only for the first individual when it has a single family: under MALE_CENTER a male
        // individual gets the family after it and a non-male one gets it before; under SIMPLE it
        // is the reverse.
        if ((parentOrder == PARENT_ORDER_MALE_CENTER) == MALE_VALUE.equals(familyType.get(individual))) {
          ordered.add(ownFamilies.get(0));
        } else {
          ordered.add(0, ownFamilies.get(0));
        }
      } else {
        // alternate the families left and right of the individual
        int before = ordered.indexOf(individual);
        int after = ordered.indexOf(individual) + 1;
        for (int i = 0; i < ownFamilies.size(); i++) {
          if (i % 2 == 0 && !lastOnly) {
            ordered.add(before, ownFamilies.get(i));
          } else {
            ordered.add(after, ownFamilies.get(i));
          }
          after++;
        }
      }

      // place the other parent of each family next to it
      NodeList partners = new NodeList();
      // The partner is the first other parent; if there is none, partner ends as the individual
      // itself, which is no longer pending.
      for (int i = 0; i < ownFamilies.size(); i++) {
        boolean hasOtherParent = false;
        Node family = (Node) ownFamilies.get(i);
        Node partner = null;
        for (NodeCursor nc = family.predecessors(); nc.ok(); nc.next()) {
          partner = nc.node();
          if (partner != individual) {
            hasOtherParent = true;
            break;
          }
        }
        // A pending partner goes on the side of the family away from the individual. A partner
        // placed earlier pulls the family to just left of the rightmost of its parents. Example: X
        // F Y Z with parents X and Z becomes X Y F Z.
        if (individuals.remove(partner)) {
          partners.add(partner);
          int familyIndex = ordered.indexOf(family);
          if (ordered.indexOf(individual) > familyIndex) {
            ordered.add(ordered.indexOf(family), partner);
          } else {
            ordered.add(ordered.indexOf(family) + 1, partner);
          }
        } else if (hasOtherParent) {
          int index = 0;
          ordered.remove(family);
          for (NodeCursor nc = family.predecessors(); nc.ok(); nc.next()) {
            index = Math.max(ordered.indexOf(nc.node()), index);
          }
          ordered.add(index, family);
        }
      }
      // Partners are expanded only after all families of this individual are placed, and each uses
      // the same pending lists.
      for (int i = 0; i < partners.size(); i++) {
        arrangeAround(individuals, families, ordered, (Node) partners.get(i));
      }
    }

    // counts the families reachable through the other parents of the family
    private int countRelatedFamilies(Node family, Node individual, NodeList seen) {
      int count = 1;
      for (NodeCursor nc = family.predecessors(); nc.ok(); nc.next()) {
        Node parent = nc.node();
        if (parent != individual && seen.indexOf(parent) == -1) {
          seen.add(parent);
          for (NodeCursor fnc = parent.successors(); fnc.ok(); fnc.next()) {
            Node other = fnc.node();
            if (other != family) {
              count += countRelatedFamilies(other, parent, seen);
            }
          }
        }
      }
      return count;
    }

    class CenterXComparator implements Comparator {
      private LayoutGraph graph;

      CenterXComparator(LayoutGraph graph) {
        this.graph = graph;
      }

      /**
       * Orders nodes by their current center x, which the second pass uses as the row order.
       */
      public int compare(Object o, Object o1) {
        return ArraySorter2.compare(graph.getCenterX((Node) o), graph.getCenterX((Node) o1));
      }
    }

    class PairComparator implements Comparator {
      private DataMap primary;
      private DataMap secondary;

      PairComparator(DataMap primary, DataMap secondary) {
        this.primary = primary;
        this.secondary = secondary;
      }

      /**
       * Compares by the primary int value, then by the secondary one on ties.
       */
      public int compare(Object o, Object o1) {
        int result = ArraySorter2.compareInts(primary.getInt(o), primary.getInt(o1));
        if (result != 0) {
          return result;
        }
        return ArraySorter2.compareInts(secondary.getInt(o), secondary.getInt(o1));
      }
    }
  }

  /**
   * Pair of nodes used to remember visited node pairs.
   */
  private static final class NodePair {
    private final Node source;
    private final Node target;

    NodePair(Node source, Node target) {
      this.source = source;
      this.target = target;
    }

    public boolean equals(final Object other) {
      if (this == other) return true;
      if (other == null || getClass() != other.getClass()) return false;

      final NodePair pair = (NodePair) other;

      if (target != pair.target) return false;
      if (source != pair.source) return false;

      return true;
    }

    public int hashCode() {
      return 31 * source.hashCode() + target.hashCode();
    }
  }

  /**
   * When the two-pass layout applies, lays out the graph once, mirrors simple components whose
   * order came out crossed, then lays it out again with families in separate layers.
   */
  class FamilyTreeStage extends AbstractLayoutStage {
    private FamilyNodePlacer placer;
    private EdgeBendStage pointStage;

    FamilyTreeStage(LayouterKeys child, FamilyNodePlacer placer, EdgeBendStage pointStage) {
      super(child);
      this.placer = placer;
      this.pointStage = pointStage;
    }

    public boolean canLayout(LayoutGraph g) {
      return getChild().canLayout(g);
    }

    // true if the component has at most one family with parents
    // and its individuals have two outgoing edges in total
    private boolean isSimpleFamilyPair(NodeList components, DataMap tdp) {
      int children = 0, families = 0;

      for (NodeCursor nc = components.nodes(); nc.ok(); nc.next()) {
        final Node currNode = nc.node();
        boolean isFamily = FAMILY_VALUE.equals(tdp.get(currNode));
        if (isFamily) {
          if (currNode.getInDegree() > 0) {
            ++families;
          }
        } else {
          children += currNode.getOutDegree();
        }
      }

      return families <= 1 && children == 2;
    }

    /**
     * Marks each simple component root in order and clears the target port constraint on edges
     * into its individuals, so the first pass places those children without a fixed entry side.
     */
    private void markFamilyChains(ContainmentMap containmentMap, LayoutGraph g, NodeMap order) {
      final DataMap tdp = g.getDataProvider(FAMILY_TYPE_KEY);
      NodeCursor gnodes;
      for (gnodes = componentRoots.nodes(); gnodes.ok(); gnodes.next()) {
        final Node groupNode = gnodes.node();
        NodeList children = containmentMap.getChildren(groupNode);
        if (isSimpleFamilyPair(children, tdp)) {
          order.setBool(groupNode, true);

          NodeCursor nodes;
          for (nodes = children.nodes(); nodes.ok(); nodes.next()) {
            Node n = nodes.node();
            boolean isFamily = FAMILY_VALUE.equals(tdp.get(n));

            if (!isFamily) {
              EdgeCursor ec;
              for (ec = n.inEdges(); ec.ok(); ec.next()) {
                edgeTargetPorts.set(ec.edge(), null);
              }
            }
          }
        }
      }
    }

    // mirrors a marked component if the order of its two individuals
    // does not match the order of their edge bend points
    private void untangleFamilyEdges(LayoutGraph g, ContainmentMap containmentMap, DataMap order, EdgeBendStage bendStage) {
      final DataMap tdp = g.getDataProvider(FAMILY_TYPE_KEY);
      for (NodeCursor gnodes = componentRoots.nodes(); gnodes.ok(); gnodes.next()) {
        final Node groupNode = gnodes.node();
        if (order.getBool(groupNode)) {
          NodeList children = containmentMap.getChildren(groupNode);
          Node first = null;
          Node second = null;
          for (NodeCursor nodes = children.nodes(); nodes.ok(); nodes.next()) {
            Node n = nodes.node();
            boolean isFamily = FAMILY_VALUE.equals(tdp.get(n));
            if (!isFamily && n.getInDegree() > 0) {
              if (first == null) {
                first = n;
              } else {
                second = n;
              }
            }
          }
          if (first != null && second != null) {
            double firstX = g.getCenterX(first);
            double secondX = g.getCenterX(second);
            double firstBendX = bendStage.getBendPoint(first.firstInEdge()).x;
            double secondBendX = bendStage.getBendPoint(second.firstInEdge()).x;
            // Mirrors the component inside its group bounds when the two individuals'
            // left-to-right order disagrees with the order of the recorded bend points of their
            // first in-edges. Example: bounds x=100, width 200, center 150 moves to 250.
            if (firstX > secondX && firstBendX < secondBendX || firstX < secondX && firstBendX > secondBendX) {
              Rectangle2 bounds = g.getRectangle(groupNode);
              for (NodeCursor nodes = children.nodes(); nodes.ok(); nodes.next()) {
                Node n = nodes.node();
                g.setCenterCoords(n, bounds.getX() + bounds.getWidth() - (g.getCenterX(n) - bounds.getX()), g.getCenterY(n));
              }
            }
          }
        }
      }
    }

    /**
     * Gives the in-edges of individuals in marked components back the top-center entry that
     * markFamilyChains removed, before the second pass.
     */
    private void styleChildEdges(LayoutGraph g, ContainmentMap containmentMap, DataMap order) {
      final DataMap tdp = g.getDataProvider(FAMILY_TYPE_KEY);
      for (NodeCursor gnodes = componentRoots.nodes(); gnodes.ok(); gnodes.next()) {
        final Node groupNode = gnodes.node();
        if (order.getBool(groupNode)) {
          for (NodeCursor nodes = containmentMap.getChildren(groupNode).nodes(); nodes.ok(); nodes.next()) {
            Node n = nodes.node();
            boolean isFamily = FAMILY_VALUE.equals(tdp.get(n));
            if (!isFamily) {
              for (EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                g.setTargetPortOffset(e, new Point2(0.0, -g.getNodeLayout(n).getHeight() / 2.0));
                edgeTargetPorts.set(e, ArrowEnd.create(ArrowEnd.NORTH, true));
              }
            }
          }
        }
      }
    }

    /**
     * Order matters: markFamilyChains must come before the first pass, the untangle step needs the
     * points that pass records, and the insets provider is registered again because the inner
     * stage removes the insets key after each run.
     */
    public void doLayout(LayoutGraph g) {
      if (!isSpecialLayoutApplicable()) {
        getChild().doLayout(g);
        return;
      }

      ContainmentMap containmentMap = new ContainmentMap(g);
      final NodeMap order = Maps.createNodeMap();
      markFamilyChains(containmentMap, g, order);

      // first run of the main layout stage
      getChild().doLayout(g);

      untangleFamilyEdges(g, containmentMap, order, pointStage);
      styleChildEdges(g, containmentMap, order);
      g.addDataProvider(GroupingKeys.groupNodeInsetsKey, nodeBounds);

      // second run with the families in separate layers
      LayouterKeys cl = pointStage.getChild();
      if (cl instanceof ChainedLayouter) cl = ((ChainedLayouter) cl).getChild();
      // The cast holds because isSpecialLayoutApplicable checked the same unwrapping. The routing
      // mode and separateLayer are changed for the second pass and set back afterwards.
      HierarchicLayouter hl = (HierarchicLayouter) cl;
      hl.setRoutingMode((byte) 0);
      placer.setSeparateLayer(true);
      getChild().doLayout(g);
      hl.setRoutingMode((byte) 1);
      placer.setSeparateLayer(false);

      // cleanup temporary data providers
      g.removeDataProvider(HierarchicLayouter.SEQUENCE_MEMENTO_KEY);

      containmentMap.dispose();
    }
  }

  /**
   * Runs the core layouter and, when the two-pass layout applies, stores each edge's target point
   * by walking the in-edges of every node, so each edge is visited once. The second pass
   * overwrites the values from the first.
   */
  class EdgeBendStage extends AbstractLayoutStage {
    private EdgeSet bendPoints = Maps.createEdgeMap();

    EdgeBendStage(LayouterKeys child) {
      super(child);
    }

    public boolean canLayout(LayoutGraph g) {
      return true;
    }

    public Point2 getBendPoint(Edge e) {
      return (Point2) bendPoints.get(e);
    }

    public void doLayout(LayoutGraph g) {
      getChild().doLayout(g);

      if (isSpecialLayoutApplicable()) {
        NodeCursor nc = g.getNodeCursor();
        while (nc.ok()) {
          EdgeCursor ec = nc.node().inEdges();
          while (ec.ok()) {
            Edge e = ec.edge();
            bendPoints.set(e, g.getTargetPoint(e));
            ec.next();
          }
          nc.next();
        }
      }
    }
  }
}
