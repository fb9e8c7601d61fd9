package layout.orthogonal;

import app.cursor.EdgeFilter;
import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import app.layout.AbstractLayoutStage;
import app.layout.ArrowEnd;
import app.layout.EdgeRouteUtils;
import app.layout.LayouterKeys;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import app.layout.PortConstraintKeys;

/**
 * <p/>
 * Layout stage that resets the paths of the chosen edges and assigns their end point offsets.
 * An edge end whose port constraint, registered with the data provider key
 * {@link PortConstraintKeys#SOURCE_PORT_CONSTRAINT_KEY source port}, resp.,
 * {@link PortConstraintKeys#TARGET_PORT_CONSTRAINT_KEY target port}, is an {@link ArrowEnd}
 * gets an offset to the side of its node given by the {@link ArrowEnd}.
 * </p>
 */
public class EdgeEndpointStage extends AbstractLayoutStage
{
  /**
   * All edges are processed.
   */
  public static final byte MODE_NONE = 0x0;
  /**
   * Only the edges contained in the source selection are processed.
   * @see #getSourceSelection()
   * @see #setSourceSelection(Object)
   */
  public static final byte MODE_SOURCE = 0x2;
  /**
   * Only the edges at nodes contained in the target selection are processed.
   * @see #getTargetSelection()
   * @see #setTargetSelection(Object)
   */
  public static final byte MODE_TARGET = 0x4;

  private byte endpointMode = MODE_NONE;

  private Object sourceSelection = LayouterKeys.SELECTED_EDGES_KEY;

  private Object targetSelection = LayouterKeys.SELECTED_NODES_KEY;

  /**
   * Create a new instance of this class with <code>hook</code> as its child.
   */
  public EdgeEndpointStage( final LayouterKeys hook )
  {
    super( hook );
  }


  /**
   * @see #EdgeEndpointStage(app.layout.LayouterKeys)
   */
  public EdgeEndpointStage()
  {
    this( null );
  }

  /**
   * Return the mode that selects the processed edges.
   * @return the mode that selects the processed edges.
   */
  public byte getEndpointMode()
  {
    return endpointMode;
  }

  /**
   * Set the mode that selects the processed edges.
   * @param mode one of {@link #MODE_NONE}, {@link #MODE_SOURCE} and {@link #MODE_TARGET}
   * @throws IllegalArgumentException for any other mode
   */
  public void setEndpointMode( final byte mode )
  {
    switch( mode )
    {
      case MODE_NONE:
      case MODE_SOURCE:
      case MODE_TARGET:
      {
        endpointMode = mode;
        // A valid mode is stored before any throw. Any other value leaves the mode unchanged and
        // reaches the throw below.
        if( !OrthogonalEdgeRouter.abortRequested ) return;
        break;
      }
      default:
        break;
    }
    throw new IllegalArgumentException( "Argument '" + mode + "' not allowed." );
  }

  /**
   * The data provider key referring to the set of nodes which are adjacent to the edges to be routed.
   * @see #MODE_TARGET
   */
  public Object getTargetSelection()
  {
    return targetSelection;
  }

  /**
   * Set the selection used when {@link #MODE_TARGET} is enabled.
   * @param selection a non-null selection of nodes
   */
  public void setTargetSelection( final Object selection )
  {
    if( selection == null ) throw new IllegalArgumentException( "null" );
    targetSelection = selection;
  }

  /**
   * The data provider key referring to the set of edges to be routed.
   * @see #MODE_SOURCE
   */
  public Object getSourceSelection()
  {
    return sourceSelection;
  }

  /**
   * Set the selection used when {@link #MODE_SOURCE} is enabled.
   * @param selection a non-null selection of edges
   */
  public void setSourceSelection( final Object selection )
  {
    if( selection == null ) throw new IllegalArgumentException( "null" );
    sourceSelection = selection;
  }

  public boolean canLayout( final LayoutGraph graph )
  {
    return canLayoutCore( graph );
  }

  /**
   * Reroute edge end-points.
   */
  public void doLayout( final LayoutGraph graph )
  {
    final boolean _ABORT = OrthogonalEdgeRouter.abortRequested;
    doLayoutCore( graph );
    // Without edges no filter is built and nothing is changed.
    if( graph.edgeCount() > 0 )
    {
      final EdgeFilter filter = createEndpointFilter( graph );
      // In source or target mode without a registered selection map, no edge is changed.
      // the core layouter has already run at this point.
      if( filter == null )return;
      final Point2 zero = Point2.ZERO;
      final DataMap sourcePortConstraints = graph.getDataMap( PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY );
      final DataMap targetPortConstraints = graph.getDataMap( PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY );
      for( EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next() )
      {
        Edge edge = ec.edge();
        if( filter.accept( edge ) )
        {
          //reset the edge's path
          EdgeRouteUtils.resetEdge( graph, edge, false );

          //an ArrowEnd at the source moves the source end to the given side of the source node
          final Object sourceConstraint = sourcePortConstraints == null ? null : sourcePortConstraints.get( edge );
          // Any constraint that is not an ArrowEnd resets the offset to the node centre, and so
          // does a missing constraint map. An ArrowEnd whose isNone() is true keeps the existing
          // offset.
          if( sourceConstraint instanceof ArrowEnd )
          {
            final ArrowEnd arrowEnd = ( ArrowEnd ) sourceConstraint;
            if( !arrowEnd.isNone() )
            {
              graph.setSourceOffset( edge, arrowOffset( arrowEnd, graph.getNodeBounds( edge.source() ) ) );
              if( _ABORT ) graph.setSourceOffset( edge, zero );
            }
          }
          else
          {
            graph.setSourceOffset( edge, zero );
          }

          //an ArrowEnd at the target moves the target end to the given side of the target node
          final Object targetConstraint = targetPortConstraints == null ? null : targetPortConstraints.get( edge );
          if( targetConstraint instanceof ArrowEnd )
          {
            final ArrowEnd arrowEnd = ( ArrowEnd ) targetConstraint;
            if( !arrowEnd.isNone() )
            {
              graph.setTargetOffset( edge, arrowOffset( arrowEnd, graph.getNodeBounds( edge.target() ) ) );
              if( _ABORT ) graph.setTargetOffset( edge, zero );
            }
          }
          else
          {
            graph.setTargetOffset( edge, zero );
          }
        }
        // The abort flag is read once at the start of doLayout(), so a request raised during the loop
        // does not stop it.
        if( _ABORT ) break;
      }//for edge
    }//if edges not empty
  }

  private EdgeFilter createEndpointFilter( LayoutGraph graph )
  {
    switch( getEndpointMode() )
    {
      case MODE_NONE:
        return new AcceptAllEndpointFilter();
      case MODE_SOURCE:
      {
        final DataMap selectionSet = graph.getDataMap( getSourceSelection() );
        return selectionSet == null ? null : new SelectionEndpointFilter( selectionSet );
      }
      case MODE_TARGET:
      {
        final DataMap selectionSet = graph.getDataMap( getTargetSelection() );
        return selectionSet == null ? null : new NodeSetEndpointFilter( selectionSet );
      }
      // Like MODE_NONE, this accepts every edge.
      default:
        return new AcceptAllEndpointFilter();
    }
  }

  /**
   * Returns the offset from the node center to the middle of the node side given by the direction.
   */
  private static Point2 arrowOffset( final ArrowEnd arrowEnd, final MutableBounds bounds )
  {

    // The offset points from the node centre to the middle of one side. For a 40 x 20 node,
    // direction 4 gives (20,0), 8 gives (-20,0), 1 gives (0,-10) and 2 gives (0,10).
    final double w2 = bounds.getWidth() * 0.5;
    final double h2 = bounds.getHeight() * 0.5;
    switch( arrowEnd.getDirection() )
    {
      case 1:
        return new Point2( 0, -h2 );
      case 2:
        return new Point2( 0, h2 );
      case 4:
        return new Point2( w2, 0 );
      case 8:
        return new Point2( -w2, 0 );
      // Any other direction value puts the end at the node centre.
      default:
        return Point2.ZERO;
    }
  }

  private static class SelectionEndpointFilter implements EdgeFilter
  {
    private final DataMap selectionSet;

    SelectionEndpointFilter( final DataMap selectionSet )
    {
      this.selectionSet = selectionSet;
    }

    public boolean accept( final Object dp )
    {
      return selectionSet.contains( dp );
    }
  }

  private static class AcceptAllEndpointFilter implements EdgeFilter
  {
    public boolean accept( final Object dp )
    {
      return true;
    }
  }

  private static class NodeSetEndpointFilter implements EdgeFilter
  {
    private final DataMap selection;

    NodeSetEndpointFilter( final DataMap selection )
    {
      this.selection = selection;
    }

    /**
     * An edge passes if either its source or its target is in the node selection.
     */
    public boolean accept( final Object dp )
    {
      final Edge e = ( Edge ) dp;
      return selection.contains( e.source() ) || selection.contains( e.target() );
    }
  }
}//class EdgeEndpointStage
