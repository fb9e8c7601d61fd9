package layout.orthogonal;

import app.cursor.AbstractDataReader;
import app.geometry.Point2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.layout.AbstractLayoutStage;
import app.layout.ChainedLayouter;
import app.layout.LayouterKeys;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;
import java.util.HashSet;
import java.util.Set;

/**
 * <p/>
 * Stage that handles group nodes while routing edges.
 * The group nodes are hidden and the child stage routes the remaining edges first.
 * Then the edges at group nodes are routed in rounds; after each round an edge end at a
 * group node is moved to a temporary node placed at that end of the edge path.
 * Finally the group nodes and the original edge ends are restored.
 * If enabled, a border path is drawn around each group node while the edges are routed.
 * </p>
 */
public class GroupNodeRouter extends AbstractLayoutStage
{
  boolean forceReroute = false;

  /**
   * Data key used to register the node map that marks the newly created group border nodes.
   */
  static final Object GROUP_BORDER_KEY = "GroupNodeRouterStage#GROUP_BORDER_NODE_DBKEY";

  /**
   * When false, no border rectangles are drawn, whatever the owner's border width is.
   */
  boolean borderRoutingEnabled = true;

  /**
   * Instantiates this layout stage.
   */
  public GroupNodeRouter()
  {
  }

  /**
   * Instantiates this layout stage with the given child.
   */
  public GroupNodeRouter( LayouterKeys hook )
  {
    super( hook );
  }

  /**
   * Stage that temporarily replaces the parent's child and records whether that child can route the graph.
   */
  private static class ChildRouteRestorer extends AbstractLayoutStage
  {
    LayouterKeys savedStage;
    ChainedLayouter parentStage;
    boolean childSucceeded = true;


    ChildRouteRestorer( ChainedLayouter parent )
    {
      savedStage = parent.getChild();
      parentStage = parent;
      parent.addChild( this );
    }


    /**
     * Runs in place of the parent's child during the parent's routing. Any false canLayout() answer
     * from its child is kept until canLayout() reads it.
     */
    public void doLayout( final LayoutGraph graph )
    {
      if( !savedStage.canLayout( graph ) )
      {
        childSucceeded = false;
      }
    }


    /**
     * Restore the parent's child and propagate the child's routing success.
     */
    public boolean canLayout( LayoutGraph graph )
    {
      // Puts the parent's original child back before answering. If this is skipped, the parent
      // keeps the restorer as its child.
      parentStage.addChild( savedStage );
      return childSucceeded;
    }
  }


  /**
   * Runs the routing and reports whether the child stage could route the graph.
   */
  public boolean canLayout( LayoutGraph graph )
  {
    if( getChild() == null )
    {
      return true;
    }
    // Constructing the restorer installs it as this stage's child, so every getChild().doLayout()
    // made inside doLayout() goes through it. The following canLayout() call puts the saved child back
    // and must always follow.
    ChildRouteRestorer childRestorer = new ChildRouteRestorer( this );
    doLayout( graph );
    return childRestorer.canLayout( graph );
  }


  /**
   * Routes edges on group nodes.
   *
   * @param graph
   */
  public void doLayout( LayoutGraph graph )
  {
    final boolean _ABORT = OrthogonalEdgeRouter.abortRequested;
    // find the owner
    final OrthogonalEdgeRouter ownerStage = findOwnerLayouter();
    final DataMap groupDataProvider = graph.getDataMap( GroupingKeys.groupKey );
    // without an owner or when the grouping check fails the child routes the graph directly
    if( ContainmentMap.hasGroups( graph ) && ownerStage != null )
    {
      boolean drawBorderNodes = this.borderRoutingEnabled;
      // A border width of zero or less turns off the border rectangles even when
      // borderRoutingEnabled is set.
      if( ownerStage.getMargin() <= 0.0 )
      {
        drawBorderNodes = false;
      }
      final EdgeSet sources = graph.createEdgeSet();
      final EdgeSet targets = graph.createEdgeSet();
      final EdgeList groupEdges = new EdgeList();
      final NodeList groupNodes = new NodeList();

      final NodeMap groupBorderMap = graph.createNodeMap();
      // The border map is always created, so the filters and the cleanup can query it even when no
      // border nodes exist.
      if( drawBorderNodes )
      {
        // provide the elements for the other group node processing stages
        graph.setData( GROUP_BORDER_KEY, groupBorderMap );
      }

      final ContainmentMap hierarchyManager = new ContainmentMap( graph );

      {
        // scan the graph for group nodes
        final HashSet addedEdges = new HashSet();
        for( NodeCursor nc = graph.nodes(); nc.valid(); nc.next() )
        {
          final Node node = nc.node();
          if( _ABORT )
          {
            break;
          }
          if( groupDataProvider.contains( node ) )
          {
            // collect the edges at the group nodes, each edge only once
            for( EdgeCursor ec = node.edges(); ec.valid(); ec.next() )
            {
              final Edge e = ec.edge();
              // An edge between two group nodes, or a self-loop at one, is seen from both ends.
              // The set keeps it once in groupEdges, so the restore pass reconnects it only once.
              if( addedEdges.add( e ) )
              {
                groupEdges.add( e );
              }
            }
            groupNodes.add( node );
            if( drawBorderNodes )
            {
              // create a border rectangle around the group node
              final Node borderNode = graph.createNode();
              // set size and position to coincide with group node
              final MutableBounds groupNodeBounds = graph.getLayout( node );
              // The border node sits at the group's top-left corner, and its self-loop runs
              // through the other three corners. For bounds x=10, y=20, w=100, h=50, the node is
              // at (10,20) and the bends are (110,20), (110,70) and (10,70).
              graph.setSize( borderNode, ownerStage.getMargin(), ownerStage.getMargin() );
              graph.setNodeLocation( borderNode, groupNodeBounds.getX(), groupNodeBounds.getY() );

              // create edge for rectangle
              final Config groupPath = new Config();
              groupPath.add( new Point2( groupNodeBounds.getX() + groupNodeBounds.getWidth(), groupNodeBounds.getY() ) );
              groupPath.add( new Point2( groupNodeBounds.getX() + groupNodeBounds.getWidth(), groupNodeBounds.getY() + groupNodeBounds.getHeight() ) );
              groupPath.add( new Point2( groupNodeBounds.getX(), groupNodeBounds.getY() + groupNodeBounds.getHeight() ) );
              final Edge borderEdge = graph.createEdge( borderNode, borderNode );
              graph.setPath( borderEdge, groupPath );
              groupBorderMap.set( borderNode, true );
            }
            // hide the group node from input graph
            graph.hideNode( node );
          }
        }
      }

      final Object meKey = ownerStage.getSelectedEdgesKey();
      final DataMap originSelectionMap = graph.getDataMap( meKey );
      final DataMap selectedNodesMap = graph.getDataMap( ownerStage.getSelectedNodesKey() );
      // selection origin 2 uses the edge selection, 4 the node selection
      final byte selectionOrigin = ownerStage.getSelectionMode();
      {
        {
          // filter edges
          // for selection: only edges within selection are routed
          AbstractDataReader edgeFilter = new AbstractDataReader()
          {
            public boolean getBool( Object dataHolder )
            {
              final Edge e = ( Edge ) dataHolder;
              if( selectionOrigin == 2 )
              {
                if( !originSelectionMap.contains( e ) )
                {
                  return false;
                }
              }
              if( selectionOrigin == 4 )
              {
                if( !selectedNodesMap.contains( e.source() ) && !selectedNodesMap.contains( e.target() ) )
                {
                  return false;
                }
              }
              else
              {
                // Outside node-selection mode, edges leaving a border node are never handed to the
                // child, so the rectangle paths set above stay as they are.
                if( groupBorderMap.contains( e.source() ) )
                {
                  return false;
                }
              }
              return true;
            }
          };
          // The child reads the filter stored under meKey as its edge selection, so the origin is
          // forced to 2 for both filters. The caller's origin and map are put back after the
          // rounds.
          ownerStage.setSelectionMode( ( byte ) 2 );
          graph.setData( meKey, edgeFilter );
          // executes the first child
          getChild().doLayout( graph );
          // filter edges
          // from now on only edges at group nodes are routed
          edgeFilter = new AbstractDataReader()
          {
            public boolean getBool( Object dataHolder )
            {
              final Edge e = ( Edge ) dataHolder;
              if( selectionOrigin == 2 )
              {
                if( !originSelectionMap.contains( e ) )
                {
                  return false;
                }
              }
              if( selectionOrigin == 4 )
              {
                if( !selectedNodesMap.contains( e.source() ) && !selectedNodesMap.contains( e.target() ) )
                {
                  return false;
                }
              }
              else
              {
                if( groupBorderMap.contains( e.source() ) )
                {
                  return false;
                }
              }
              // Unlike the first filter, only edges with a group node at one end pass from here
              // on.
              return groupDataProvider.contains( e.source() ) || groupDataProvider.contains( e.target() );
            }
          };
          graph.setData( meKey, edgeFilter );
        }
      }

      // route the edges at group nodes in rounds:
      // an edge is postponed while a group above or below one of its hidden ends is in use this round
      EdgeList postponedEdges = new EdgeList( groupEdges.cursor() );
      final Set preExistingGroups = new HashSet();
      final EdgeList readyEdges = new EdgeList();

      while( true )
      {
        readyEdges.clear();
        preExistingGroups.clear();
        for( ListCell postponedCell = postponedEdges.firstCell(); postponedCell != null; postponedCell = postponedCell.next() )
        {
          final Edge e = ( Edge ) postponedCell.element();
          if( _ABORT )
          {
            break;
          }
          // An edge is ready only if neither end is already recorded as an ancestor or descendant
          // from an earlier ready edge in this round. Ready edges are taken out of postponedEdges,
          // so each edge is routed in exactly one round.
          if( !preExistingGroups.contains( e.source() ) && !preExistingGroups.contains( e.target() ) )
          {
            if( !graph.contains( e.source() ) )
            {
              // collect group hierarchy of source
              Node parent = hierarchyManager.parentOf( e.source() );
              for( ; parent != null; )
              {
                preExistingGroups.add( parent );
                parent = hierarchyManager.parentOf( parent );
              }
              preExistingGroups.addAll( hierarchyManager.descendantsOf( e.source() ) );
            }
            if( !graph.contains( e.target() ) )
            {
              // collect group hierarchy of target
              Node parent = hierarchyManager.parentOf( e.target() );
              for( ; parent != null; )
              {
                preExistingGroups.add( parent );
                parent = hierarchyManager.parentOf( parent );
              }
              preExistingGroups.addAll( hierarchyManager.descendantsOf( e.target() ) );
            }
            readyEdges.add( e );
            postponedEdges.removeCell( postponedCell );
          }
        }

        // preExistingGroups is cleared every round, so the first postponed edge is always ready.
        // An empty round therefore means every group edge has been routed, or an abort stopped the
        // scan.
        if( readyEdges.isEmpty() )
        {
          // all edges are processed now
          for( NodeCursor nc = groupNodes.cursor(); nc.valid(); nc.next() )
          {
            final Node removableNode = nc.node();
            // Group nodes that are still hidden are put back before their edges are reconnected to
            // them.
            if( !graph.contains( removableNode ) )
            {
              // node was only hidden before
              graph.reInsertNode( removableNode );
            }
          }

          for( EdgeCursor ec = groupEdges.cursor(); ec.valid(); ec.next() )
          {
            final Edge e = ec.edge();
            // check which endpoints have been temporarily introduced
            final Node originalSource = ( Node ) sources.get( e );
            if( _ABORT )
            {
              return;
            }
            final Node nodeToBeDeleted1;
            final Node source;
            if( originalSource != null )
            {
              nodeToBeDeleted1 = e.source();
              source = originalSource;
            }
            else
            {
              source = e.source();
              nodeToBeDeleted1 = null;
            }

            final Node originalTarget = ( Node ) targets.get( e );
            final Node nodeToBeDeleted2;
            final Node target;
            if( originalTarget != null )
            {
              nodeToBeDeleted2 = e.target();
              target = originalTarget;
            }
            else
            {
              target = e.target();
              nodeToBeDeleted2 = null;
            }

            // The current path is read before reconnecting to the group nodes, then written back,
            // so the routed geometry is kept while the original ends return.
            final Config newPath = graph.getPath( e );

            graph.reconnect( e, source, target );
            graph.setPath( e, newPath );
            if( nodeToBeDeleted1 != null )
            {
              graph.removeNode( nodeToBeDeleted1 );
            }
            // This guard keeps one node from being removed twice when both ends refer to the same
            // node.
            if( nodeToBeDeleted2 != null && nodeToBeDeleted2 != nodeToBeDeleted1 )
            {
              graph.removeNode( nodeToBeDeleted2 );
            }
          }

          for( NodeCursor nc = graph.nodes(); nc.valid(); nc.next() )
          {
            final Node toBeDeleted = nc.node();
            // the border nodes are removed from graph
            if( groupBorderMap.contains( toBeDeleted ) )
            {
              graph.removeNode( toBeDeleted );
            }
          }

          break;
        }

        for( EdgeCursor ec = readyEdges.cursor(); ec.valid(); ec.next() )
        {
          final Edge e = ec.edge();
          // reinsert the hidden end nodes and the edge
          if( !graph.contains( e.source() ) )
          {
            graph.reInsertNode( e.source() );
          }
          if( !graph.contains( e.target() ) )
          {
            graph.reInsertNode( e.target() );
          }
          if( !graph.contains( e ) )
          {
            graph.reInsertEdge( e );
          }
        }
        // route the edges of this round
        getChild().doLayout( graph );
        for( EdgeCursor ec = readyEdges.cursor(); ec.valid(); ec.next() )
        {
          Edge e = ec.edge();
          // A group end is replaced by a 5 x 5 temporary node centred on the first path point, and
          // the group node is kept in sources. The path is read before reconnect() and set again
          // after it, so the routed bends survive.
          if( groupDataProvider.contains( e.source() ) )
          {
            // create a temporary source at the start of the path
            Node source = graph.createNode();
            graph.setSize( source, 5, 5 );
            final Config newPath = graph.getPath( e );
            graph.setCenter( source, ( Point2 ) newPath.first() );
            Node oldSource = e.source();
            graph.reconnect( e, source, e.target() );
            graph.setPath( e, newPath );
            sources.put( e, oldSource );
          }
          if( groupDataProvider.contains( e.target() ) )
          {
            // create a temporary target at the end of the path
            Node target = graph.createNode();
            graph.setSize( target, 5, 5 );
            final Config newPath = graph.getPath( e );
            graph.setCenter( target, ( Point2 ) newPath.last() );
            Node oldTarget = e.target();
            graph.reconnect( e, e.source(), target );
            graph.setPath( e, newPath );
            targets.put( e, oldTarget );
          }
        }
        // hide the group nodes again
        for( NodeCursor nc = groupNodes.cursor(); nc.valid(); nc.next() )
        {
          // Only group nodes that are currently in the graph are hidden again, ready for the next
          // round.
          if( graph.contains( nc.node() ) )
          {
            graph.hideNode( nc.node() );
          }
        }
      }
      ownerStage.setSelectionMode( selectionOrigin );
      graph.removeData( meKey );

      // clean up data providers
      if( drawBorderNodes )
      {
        graph.removeData( GROUP_BORDER_KEY );
      }
      // The edge selection map is restored only if the caller had registered one under meKey.
      if( originSelectionMap != null )
      {
        graph.setData( meKey, originSelectionMap );
      }
      graph.disposeEdgeSet( sources );
      graph.disposeEdgeSet( targets );
      graph.disposeNodeMap( groupBorderMap );
      hierarchyManager.dispose();
      if( !_ABORT )
      {
        return;
      }
    }
    getChild().doLayout( graph );
  }


  /**
   * Looks for the first OrthogonalEdgeRouter stage in the chain of child stages.
   */
  OrthogonalEdgeRouter findOwnerLayouter()
  {
    final boolean _ABORT = OrthogonalEdgeRouter.abortRequested;
    LayouterKeys owner = getChild();
    // Walks down the chain of ChainedLayouter children and stops at the first stage that is not
    // chained. Returns null if no OrthogonalEdgeRouter stage is found before that.
    while( owner instanceof ChainedLayouter )
    {
      if( owner instanceof OrthogonalEdgeRouter )
      {
        return ( OrthogonalEdgeRouter ) owner;
      }
      owner = ( ( ChainedLayouter ) owner ).getChild();
      if( _ABORT )
      {
        return null;
      }
    }
    return null;
  }
}
