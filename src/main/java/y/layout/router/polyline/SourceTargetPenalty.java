/*
 * Discourages paths between overlapping source and target boxes. onLayoutBound tests whether the
 * layout's min incoming and min outgoing bounds overlap. If they do, it caches the target's
 * bounds, those bounds grown by node margin and source halo, and a penalty. It then registers
 * itself as an entrance listener on the info's group, and it is removed from the layout's group in
 * onLayerReady and processLayer. While the boxes overlap, routeAlong fixes steps and
 * computeMinimum charges the penalty.
 */
package y.layout.router.polyline;

import app.geometry.Rectangle2;
import app.layout.PortSide;
import app.layout.NodeHalo;
import java.util.List;
import y.graph.Node;

class SourceTargetPenalty extends RouterBase implements EdgeObstacle
{
	/**
	 * Set for each edge by onLayoutBound; when false, nothing is blocked and no cost is added.
	 */
	private boolean intersecting;
	
	private final static double EPSILON = 1.0E-6;
	
	private double margin;
	
	private Interval xBand;
	private Interval yBand;
	private Interval xExpandedBand;
	private Interval yExpandedBand;
	
	/**
	 * The port-state distance capped at twice the max distance; distance 50 with max 20 gives 40.
	 * It is only refreshed when the boxes intersect.
	 */
	private double penalty;
	
	protected void setContext( LayoutContext context )
	{
		super.setContext( context );
		margin = getContext().getConfig().getNodeMargin();
	}
	
	protected void reset()
	{
		super.reset();
		
		xBand = null;
		yBand = null;
		xExpandedBand = null;
		yExpandedBand = null;
	}
	
	protected void onLayoutBound( NodeInfo info )
	{
		// The bands stay null after reset unless this is true, and they are only read while it
		// holds.
		intersecting = rectsIntersect();
	
		if( intersecting )
		{
			Rectangle2 r = info.getMinOutgoing().getBounds();
			NodeHalo spacing = NodeHalo.getHalo( getContext().getGraph(), info.getEdge().getSource() );
			
			xBand = new Interval( r.getX(), r.getX() + r.getWidth() );
			yBand = new Interval( r.getY(), r.getY() + r.getHeight() );
			// Each side is widened by the node margin plus the source node's halo on that side.
			xExpandedBand = new Interval( r.getX() - margin - spacing.left, r.getX() + r.getWidth() + margin + spacing.right );
			yExpandedBand = new Interval( r.getY() - margin - spacing.top, r.getY() + r.getHeight() + margin + spacing.bottom );
			penalty = Math.min( info.getPortState().getDistance(),
			2d * info.getPortState().getMaxDistance() );
		}
		
		info.getGroup().addEntranceListener( this );
	}
	
	protected void onLayerReady( NodeInfo info )
	{
		super.onLayerReady( info );
		getLayout().getGroup().removeEntranceListener( this );
	}
	
	protected void processLayer( NodeInfo info )
	{
		super.processLayer( info );
		getLayout().getGroup().removeEntranceListener( this );
	}
	
	protected double computeMinimum( PathStep step )
	{
		// Charges only unfixed continuations at a node holding an endpoint, where the border has
		// not passed the target band and spans the whole expanded band.
		if( intersecting &&
		( step.getPrevious() == null || !step.getPrevious().isFixed() ) &&
		hasEndpointIn( step.getNode() ) &&
		isWithinXBand( step ) &&
		isWithinYBand( step ) )
		{
			configureString( "HEUR Punish intersecting source and target", penalty, true );
			return penalty;
		}
		return 0d;
	}
	
	/**
	 * For WEST and NORTH, the border's coordinate must be at most the band's high end; for other
	 * sides, at least its low end. Horizontal sides use the x band.
	 */
	private boolean isWithinXBand( PathStep step )
	{
		PortSide side = step.getSide();
		Interval band = side.isHorizontal() ? xBand : yBand;
		if( side == PortSide.WEST || side == PortSide.NORTH )
		return step.getBorder().getCoordinate() <= band.getHigh();
		else return step.getBorder().getCoordinate() >= band.getLow();
	}
	
	/**
	 * True only when the border's interval covers the entire expanded band across the step
	 * direction.
	 */
	private boolean isWithinYBand( PathStep step )
	{
		Interval band = step.getSide().isHorizontal() ? yExpandedBand : xExpandedBand;
		return step.getBorder().getInterval().containsInterval( band );
	}
	
	public void routeAlong( PathStep step, NodeInfo info, byte direction )
	{
		// Without intersecting boxes, no step routed along this obstacle is blocked.
		if( !intersecting )
		{
			return;
		}
		else if( direction == 1 || direction == 2 )
		{
			//disallow steps which follow a fixed step
			PathStep pre = step.getPrevious();
			if( pre != null && pre.isFixed() )
			{
				step.setFixed( true );
				if( !abortRequested )
				return;
			}
			
			//disallow edges between intersecting source and targets,
			//unless either source or target are part of the path
			if( !hasEndpointIn( step.getNode() ) )
			{
				step.setFixed( true );
			}
		}
	}
	
	protected boolean isApplicable( PathStep step )
	{
		// Fixed steps are excluded only while the boxes intersect.
		return !intersecting || !step.isFixed();
	}
	
	private boolean rectsIntersect()
	{
		Rectangle2 a = getLayout().getMinIncoming().getBounds();
		Rectangle2 b = getLayout().getMinOutgoing().getBounds();
		// The EPSILON slack makes boxes that just touch count as intersecting.
		return a.x + a.width > b.x - EPSILON && a.y + a.height > b.y - EPSILON &&
		a.x < b.x + b.width + EPSILON && a.y < b.y + b.height + EPSILON;
	}
	
	/**
	 * Both node attribute lists must be present, because contains() is called on each. The edge's
	 * source node is searched for in the source list, its target node in the target list.
	 */
	private boolean hasEndpointIn( RoutingNode node )
	{
		List outgoing = getSourceEdges( node );
		List incoming = getTargetEdges( node );
		Node x = getLayout().getEdge().getSource();
		Node y = getLayout().getEdge().getTarget();
		return outgoing.contains( x ) || incoming.contains( y );
	}
	
	private List getSourceEdges( RoutingNode node )
	{
		return (List) node.getAttribute( DataKeys.SOURCE_EDGES );
	}
	
	private List getTargetEdges( RoutingNode node )
	{
		return (List) node.getAttribute( DataKeys.TARGET_EDGES );
	}
}
