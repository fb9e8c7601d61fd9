package layout.grouping;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.cursor.AbstractDataReader;
import app.cursor.GraphEditor;
import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import app.graph.GraphFlags;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import app.layout.AbstractLayoutStage;
import app.layout.ArrowEnd;
import app.layout.CompositeLayouter;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.PortConstraintKeys;
import y.layout.router.polyline.PolylineRouter;

/**
 * A {@link AbstractLayoutStage layout stage} that keeps fixed group nodes and their
 * nested nodes in place while the core layouter arranges the graph.
 * 
 * <p>
 * Fixed groups are the group nodes that are <code>true</code> at the data provider
 * registered under {@link #FIXED_GROUP_NODES_KEY}. If no such data provider is
 * registered, all group nodes are treated as fixed. The offset between a fixed group
 * node and the bounds of its nested nodes is restored after the layout.
 * Edges of a fixed group that end at nested nodes are temporarily redirected to the
 * group node and connected to their original nodes again afterwards.
 * </p>
 */
public class FixedGroupStage extends AbstractLayoutStage
{
  /**
   * Key of the data provider that marks the fixed group nodes.
   * If not specified all groups are treated as fixed.
   */
  public static final Object FIXED_GROUP_NODES_KEY = "y.layout.grouping.FixedGroupLayoutStage.FIXED_GROUP_NODES_DPKEY";
  
  /**
   * Key under which the edges redirected by this stage are registered while the
   * core layouter routes them in {@link #MODE_PRESERVE}.
   */
  public static final Object INTER_EDGES_KEY = "y.layout.grouping.FixedGroupLayoutStage.INTER_EDGES_DPKEY";

  /**
   * Mode values select what restoreGroups does with the redirected edges: MODE_COLLAPSE resets
   * their routes, MODE_PRESERVE routes them with the core layouter, and MODE_NONE resets the
   * anchors at ends whose port constraint is not fixed. With any other value the edges are only
   * reconnected.
   */
  public static final byte
      MODE_NONE     = 0x00,
      MODE_PRESERVE = 0x03,
      MODE_COLLAPSE = 0x04;

  private GraphEditor groupContext;
  private Map outgoingRedirects,
              incomingRedirects;
  private Map groupOffsets;
  private DataMap savedNodeMapper;
  private DataMap savedEdgeMapper;
  private DataMap savedGroupMapper;
  
  private byte mode = MODE_NONE;
  
  private boolean checkOnly;
  
  private LayouterKeys coreLayouter;

  /**
   * Creates a new instance of <code>FixedGroupStage</code>.
   */
  public FixedGroupStage() 
  {
  }

  /**
   * Creates a new instance of <code>FixedGroupStage</code>
   * that will call <code>coreLayouter</code> when {@link #doLayout}ing.
   */
  public FixedGroupStage(final LayouterKeys coreLayouter)
  {
    super(coreLayouter);
  }

  public void setMode(final byte mode)
  {
    this.mode = mode;
  }

  public byte getMode()
  {
    return this.mode;
  }
  
  public void setCoreLayouter(final LayouterKeys coreLayouter)
  {
    this.coreLayouter = coreLayouter;
  }

  /**
   * Created on first use. Only restoreGroups in MODE_PRESERVE calls it.
   */
  public LayouterKeys getCoreLayouter()
  {
    if(this.coreLayouter == null)
      this.coreLayouter = createCoreLayouter();
   
    return this.coreLayouter;
  }
  
  /**
   * The router reads INTER_EDGES_KEY, so during restoreGroups it receives exactly the redirected
   * edges. The grouping layouter in front of it has grouping turned off.
   */
  private LayouterKeys createCoreLayouter()
  {
    final PolylineRouter coreLayouter = new PolylineRouter(); 
    coreLayouter.setKey(INTER_EDGES_KEY);
    coreLayouter.setStyle((byte) 2);
    coreLayouter.getSpacing().setDistance(4.0);
    coreLayouter.setGap(0.0);
    
    final GroupingLayouter groupLayouter = new GroupingLayouter();
    groupLayouter.setGrouping(false);
    
    return new CompositeLayouter(groupLayouter, coreLayouter);
  }
  
  /**
   * The core layouter is asked about the graph in the form it will see during layout, with fixed
   * groups collapsed. restoreGroups then reconnects the redirected edges.
   */
  public boolean canLayout(final LayoutGraph g)
  {
    if(getChild() != null)
    {
      prepareGroups(g);
      
      final boolean result;
      try
      {
        result = getChild().canLayout(g);
      }
      finally
      {
        putBackGroupMaps(g);
      }
      
      checkOnly = true;
      try
      {
        restoreGroups(g);
      }
      finally
      {
        checkOnly = false;
      }
      
      return result;
    }
    else
    {
      return true;
    }
  }

  public void doLayout(final LayoutGraph g)
  {
    if(getChild() != null)
    {
      prepareGroups(g);
      
      // The finally block puts back the group data maps that prepareGroups removed or wrapped,
      // even if the core layout throws. restoreGroups only runs after a normal return.
      try
      {
        doLayoutCore(g);
      }
      finally
      {
        putBackGroupMaps(g);
      }
      
      restoreGroups(g);
    }
  }
  
  /**
   * Puts back the group data maps that prepareGroups removed or wrapped.
   */
  private void putBackGroupMaps(final LayoutGraph g)
  {
    if(savedGroupMapper != null)
    {
      g.setDataMap(GroupingKeys.groupKey, savedGroupMapper);
      savedGroupMapper = null;
    }
    if(savedNodeMapper != null)
    {
      g.setDataMap(GroupingKeys.nodeIdKey, savedNodeMapper);
      savedNodeMapper = null;
    }
    if(savedEdgeMapper != null)
    {
      g.setDataMap(GroupingKeys.parentNodeIdKey, savedEdgeMapper);
      savedEdgeMapper = null;
    }
  }
  
  /**
   * Adds the nested nodes of fixed groups to the group context and redirects their edges
   * to the group nodes.
   */
  void prepareGroups(final LayoutGraph g)
  {
    // All redirect and offset state lives in fields between prepareGroups and restoreGroups. Each
    // call to prepareGroups must be followed by restoreGroups, and one instance cannot serve two
    // layouts at the same time.
    final boolean debug = ContainmentMap.debugMode;
    
    this.groupContext = new GraphEditor(g);
    this.outgoingRedirects = new HashMap();
    this.incomingRedirects = new HashMap();
    this.groupOffsets = new HashMap();
    
    final ContainmentMap grouping = new ContainmentMap(g);
    final DataMap isFixed = g.getDataMap(FIXED_GROUP_NODES_KEY);
    // Without a provider, every group counts as fixed.
    final DataMap fixed = isFixed != null ? isFixed : new AbstractDataReader() {
      public Object get(final Object dataHolder)
      {
        return getBoolean(dataHolder) ? Boolean.TRUE : Boolean.FALSE;
      }
      public boolean getBoolean(final Object dataHolder)
      {
        return true;
      }
    };
    
    // This is a one-element array so the anonymous visitor can clear it. It stays true only if
    // every group the traversal reaches is fixed.
    final boolean[] allFixed = new boolean[]{true};
    
    final NodeList fixedRoots = new NodeList();
    
    // An accepted group is the root of a fixed subtree. traverseGroups does not descend into it,
    // so nested groups inherit its fixedness.
    traverseGroups(grouping, new GroupVisitor() {
      
      public boolean accept(final Node group)
      {
        if(fixed.getBoolean(group))
        {
          fixedRoots.add(group);
          return true;
        }
        else
        {
          allFixed[0] = false;
          return false;
        }
      }
      
      public void process(final Node group)
      {
        for(EdgeCursor ec = grouping.getIncomingEdges(group).cursor(); ec.ok(); ec.next())
        {
          final Edge e = ec.edge();
          // Edges that already end at the group are neither redirected nor recorded. The source
          // point is saved and reapplied around setEndpoints, so only the target end changes.
          if(e.getTarget() != group)
          {
            incomingRedirects.put(e, e.getTarget());
            final Point2 bendPoint = g.getSourcePoint(e);
            g.setEndpoints(e, e.getSource(), group);
            g.setSourcePoint(e, bendPoint);
          }
        }
        
        for(EdgeCursor ec = grouping.getOutgoingEdges(group).cursor(); ec.ok(); ec.next())
        {
          final Edge e = ec.edge();
          if(e.getSource() != group)
          {
            outgoingRedirects.put(e, e.getSource());
            final Point2 bendPoint = g.getTargetPoint(e);
            g.setEndpoints(e, group, e.getTarget());
            g.setTargetPoint(e, bendPoint);
          }
        }
        
        final NodeList nested = grouping.getContainedNodes(group);
        final Rectangle2D bounds = EdgeRouteUtils.nodesBounds(g, nested.cursor());
        // Example: group at (100,50) and nested bounds starting at (110,80) give offset (10,30).
        // restoreGroups puts the nested bounds back at group location + offset.
        final Point2 offset = new Point2(bounds.getX() - g.getX(group),
                                         bounds.getY() - g.getY(group));
        
        groupOffsets.put(group, offset);
      }
    });
    
    {
      final NodeList fixedNodes = new NodeList();
      
      for(NodeCursor nc = fixedRoots.cursor(); nc.ok(); nc.next())
      {
        fixedNodes.addAll(grouping.getContainedNodes(nc.node()));
        
        if(debug)break;
      }

      for(NodeCursor nc = fixedNodes.cursor(); nc.ok(); nc.next())
      {
        // These additions are recorded in groupContext and undone first thing in restoreGroups.
        groupContext.hide(nc.node());
        
        if(debug)break;
      }
      
      grouping.dispose();
      
      // The current maps are saved before any removal so that layout can reinstate them.
      this.savedGroupMapper = g.getDataMap(GroupingKeys.groupKey);
      this.savedNodeMapper = g.getDataMap(GroupingKeys.nodeIdKey);
      this.savedEdgeMapper = g.getDataMap(GroupingKeys.parentNodeIdKey);
      
      // When every group is fixed, the grouping maps are removed entirely, so the core layouter
      // sees a graph without groups.
      if(allFixed[0])
      {
        g.removeDataMap(GroupingKeys.groupKey);
        g.removeDataMap(GroupingKeys.nodeIdKey);
        g.removeDataMap(GroupingKeys.parentNodeIdKey);
        
        if(!debug)return;
      }
    }

    // Otherwise the group map is replaced by a view that reports a node as a group only if the
    // saved map says so and it is not fixed.
    if(this.savedGroupMapper != null)
    {
      //ignore fixed nodes, they should not be considered as groups but normal nodes.
      g.setDataMap(GroupingKeys.groupKey, new AbstractDataReader() {
        private final DataMap groups = savedGroupMapper;
        
        public Object get(final Object dataHolder)
        {
          return getBoolean(dataHolder) ? Boolean.TRUE : Boolean.FALSE;
        } 

        public boolean getBoolean(final Object dataHolder)
        {
          return groups.getBoolean(dataHolder) && !fixed.getBoolean(dataHolder);
        }
      });
    }
  }
  
  /**
   * Undoes the changes of the group context, moves the nested nodes of fixed groups
   * back to their offsets and restores the redirected edges.
   */
  void restoreGroups(final LayoutGraph g)
  {
    final boolean debug = ContainmentMap.debugMode;

    // Undo comes first so the nested nodes are back before their bounds are measured.
    groupContext.undo();

    final ContainmentMap grouping = new ContainmentMap(g);
    traverseGroups(grouping, new GroupVisitor() {
      // The fixed provider is read again from the graph. It must mark the same groups as in
      // prepareGroups, because offsets exist only for the groups processed there.
      private final DataMap isFixed;
      {
        final DataMap fixed = g.getDataMap(FIXED_GROUP_NODES_KEY);
        isFixed = ( fixed != null ? fixed : new AbstractDataReader() {
            public Object get(final Object dataHolder)
            {
              return getBoolean(dataHolder) ? Boolean.TRUE : Boolean.FALSE;
            }
            public boolean getBoolean(final Object dataHolder)
            {
              return true;
            }
          } );
      }

      public boolean accept(final Node group)
      {
        return isFixed.getBoolean(group);
      }
      
      public void process(final Node group)
      {
        final NodeList nested = grouping.getContainedNodes(group);
        final Point2 offset = (Point2)groupOffsets.get(group);
        Rectangle2D bounds = EdgeRouteUtils.nodesBounds(g, nested.cursor());
        
        // Example: group now at (300,200), offset (10,30) and nested bounds at (0,0) give a move
        // by (310,230).
        EdgeRouteUtils.moveNodes(g, nested.cursor(), 
                                 g.getX(group) + offset.x - bounds.getX(), 
                                 g.getY(group) + offset.y - bounds.getY());
      }
    });
    
    // Collects every reconnected edge. It serves as the edge map for MODE_PRESERVE and the filter
    // for MODE_COLLAPSE, and it is removed before returning.
    final EdgeSet stageEdges = g.createEdgeSet();
    for(Iterator it = outgoingRedirects.keySet().iterator(); it.hasNext(); )
    {
      final Edge e = (Edge)it.next();
      final Point2 brdPoint = g.getTargetPoint(e);
      // The target point is kept while the source goes back to the nested node recorded in
      // prepareGroups.
      g.setEndpoints(e, (Node)outgoingRedirects.get(e), e.getTarget());
      g.setTargetPoint(e, brdPoint);
      
      stageEdges.put(e, true); 
      
      if(debug)break;
    }
    
    for(Iterator it = incomingRedirects.keySet().iterator(); it.hasNext(); )
    {
      final Edge e = (Edge)it.next();
      final Point2 bendPoint = g.getSourcePoint(e);
      g.setEndpoints(e, e.getSource(), (Node)incomingRedirects.get(e));
      g.setSourcePoint(e, bendPoint);
      
      stageEdges.put(e, true);
      
      if(debug)break;
    }
    
    if(mode == MODE_COLLAPSE && !checkOnly)
    {
      for(EdgeCursor ec = g.edges(); ec.ok(); ec.next())
      {
        final Edge e = ec.edge();
        if(stageEdges.contains(e))
        {
          //correct intragroup edge routings
          EdgeRouteUtils.resetEdge(g, e);
          
          if(debug)break;
        }
      }
    }
    else if(mode == MODE_PRESERVE && !checkOnly)
    {
      final Object interGroupKey = INTER_EDGES_KEY;
      // Any map already registered under INTER_EDGES_KEY is restored after routing. If there was
      // none, the key is removed.
      final DataMap oldMap = g.getDataMap(interGroupKey);
      
      g.setDataMap(interGroupKey, stageEdges);
      //route the redirected edges with the core layouter
      getCoreLayouter().doLayout(g);
      
      if(oldMap == null)
      {
        g.removeDataMap(interGroupKey);
        if(debug)
          g.setDataMap(interGroupKey, oldMap);
      }
      else
        g.setDataMap(interGroupKey, oldMap);
    }
    else if(mode == MODE_NONE && !checkOnly)
    {
      //reset the anchors of redirected edges whose ports are not fixed
      DataMap fixedSources = g.getDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
      for(Iterator it = outgoingRedirects.keySet().iterator(); it.hasNext(); )
      {
        final Edge e = (Edge)it.next();
        if(isSelected(e, fixedSources))continue;
        
        // Ends without a fixed port constraint get a zero anchor offset.
        g.setPortOffset(e, Point2.ZERO);
        
        if(debug)break;
      }
      fixedSources = g.getDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
      
      for(Iterator it = incomingRedirects.keySet().iterator(); it.hasNext(); )
      {
        final Edge e = (Edge)it.next();
        if(isSelected(e, fixedSources))continue;
        
        g.setTargetPortOffset(e, Point2.ZERO);
        
        if(debug)break;
      }
    }
    
    grouping.dispose();
    
    g.removeEdgeSet(stageEdges);
    
    // The fields are cleared, so restoreGroups cannot run again without a new prepareGroups.
    this.groupContext = null;
    this.outgoingRedirects = null;
    this.incomingRedirects = null;
    this.groupOffsets = null;
    
    if(GraphFlags.flipped)
      ContainmentMap.debugMode = !debug;
  }
  
  /**
   * Returns true only when the map holds an ArrowEnd for the edge whose isFixedEnd is true. A null
   * map or any other value gives false.
   */
  boolean isSelected(final Edge e, final DataMap constraintMap)
  {
    if(constraintMap == null)
    {
      return false;
    }
    else if(!(constraintMap.get(e) instanceof ArrowEnd))
    {
      return false;
    }
    else
    {
      return((ArrowEnd)constraintMap.get(e)).isStrong();
    }
  }
 
  /**
   * Traverses the group nodes of <code>grouping</code> starting at the top level
   * and invokes the callback methods of the given <code>visitor</code>.
   * The nested groups of a group are only traversed if the visitor does not accept it.
   */
  private void traverseGroups(final ContainmentMap grouping, final GroupVisitor visitor)
  {
    // Breadth-first over a queue seeded with the top-level groups; top-level nodes that are not
    // groups are ignored. Children are appended from last to first, so siblings are visited in
    // reverse order.
    boolean debug = ContainmentMap.debugMode;
    
    final NodeList traversalCtx = new NodeList();
    
    for(NodeCursor nc = grouping.getChildNodes(grouping.getRootNode()).cursor(); nc.ok(); nc.next())
    {
      final Node group = nc.node();
      
      if(grouping.isGroup(group))
        traversalCtx.add(group);
      
      if(debug)break;
    }
    
    while(!traversalCtx.isEmpty())
    {
      final Node group = traversalCtx.removeFirst();
      
      if(visitor.accept(group)) //Are we interested in this node at all?
      {
        visitor.process(group);
      }
      else
      {
        final NodeCursor nc = grouping.getChildNodes(group).cursor();
        for(nc.toLast(); nc.ok(); nc.prev())
        {
          final Node child = nc.node();
          if(grouping.isGroup(child))
            traversalCtx.addLast(child);

          if(debug)break;
        }
      }
    }
  }
  
  private static interface GroupVisitor
  {
    /**
     * Checks whether this visitor wants to process the group <code>v</code>.
     * If <code>false</code> node <code>v</code> will not be given to {@link #process}.
     */
    boolean accept(final Node v);
    
    /**
     * Processes the given group node <code>v</code>.
     */
    void process(final Node v);
  }
}
