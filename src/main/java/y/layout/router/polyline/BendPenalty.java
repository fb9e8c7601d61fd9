/*
 * Estimates and charges bend costs for path steps that approach the target routing node, measured
 * in units of the port state's maximum distance. onLayoutBound must run first for each edge. It
 * caches the unit cost and the target node, and it builds one Candidate per port constraint,
 * except when a constraint without a fixed point allows every side (mask 255). computeSegmentCosts
 * and computeSegmentCost charge costs while a step is routed. computeMinimum returns a lower-bound
 * heuristic: a bend count times bendCost, taken from the candidates when present, otherwise from
 * geometric tests on the target node and Grid fit checks.
 */
package y.layout.router.polyline;

import app.geometry.Point2;
import y.graph.Edge;
import app.layout.PortConstraint2;
import app.layout.PortSide;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class BendPenalty extends RouterBase
{
	/**
	 * Null when the edge has no port constraints or has a free constraint without a fixed point;
	 * otherwise holds one Candidate per constraint, in list order.
	 */
	private ArrayList candidates;
	/**
	 * Taken from info.getMinOutgoing(); every geometric test below measures against its bounds and
	 * side segments.
	 */
	private RoutingNode targetNode;
	/**
	 * Grid from the config; when it is null the classification helpers fall back to fixed counts
	 * of 2, 0 or 1.
	 */
	private Grid portConstraints;
	/**
	 * Cost of one bend; zero turns off both the exact and the heuristic penalty. reset does not
	 * clear it.
	 */
	private double bendCost;
	
	protected void reset()
	{
		// portConstraints is cleared as well, so setContext must run again before any Grid check
		// applies.
		super.reset();
		candidates = null;
		targetNode = null;
		portConstraints = null;
	}
	
	protected void setContext( LayoutContext context )
	{
		super.setContext( context );
		portConstraints = context.getConfig().getGrid();
	}
	
	protected void onLayoutBound( NodeInfo info )
	{
		// Read before super.onLayoutBound runs, so every check below uses the value it had on
		// entry.
		boolean abort = abortRequested;
		
		super.onLayoutBound( info );
		
		bendCost = info.getPortState().getMaxDistance();
		targetNode = info.getMinOutgoing();
		
		Edge e = info.getEdge();
		EdgeIndex index = getContext().getEdgeInfo( e );
		// An edge without an index leaves candidates null, just like an empty constraint list.
		List constraints = index != null ? index.getPortConstraints( false ) : null;
		if( abort )
		constraints = null;
		
		candidates = null;
		if( constraints == null || constraints.isEmpty() )
		return;
		
		// A constraint without a fixed point whose mask is 255 accepts any side, so no candidate
		// can narrow the estimate. Fixed-point constraints are skipped in this test even when
		// their mask is 255.
		boolean free = false;
		for( Iterator it = constraints.iterator(); it.hasNext(); )
		{
			PortConstraint2 c = (PortConstraint2) it.next();
			if( c.hasFixedPoint() )
			continue;
			int d = c.getSideMask();
			if( abort )
			{
				free = d != 0;
				break;
			}
			if( d == 255 )
			{
				free = true;
				break;
			}
		}
		if( free )
		return;
		
		// Every constraint gets a Candidate here, including those with fixed points.
		candidates = new ArrayList( constraints.size() );
		for( Iterator it = constraints.iterator(); it.hasNext(); )
		{
			PortConstraint2 c = (PortConstraint2) it.next();
			Candidate candidate = new Candidate( c, index );
			candidates.add( candidate );
			if( abort )
			return;
		}
	}
	
	/**
	 * Compares the step's side with the target side of the first route state. The same side defers
	 * to the base cost, a perpendicular side costs one bend and the opposite side costs two. For
	 * example, with bendCost 5 and a step side opposite the target side, every entry of costs
	 * becomes 10. Only states[0] is read, so states must be non-empty whenever bendCost is nonzero
	 * and the step has a side.
	 */
	void computeSegmentCosts( PathStep step, RoutingNode node, CellBorder[] segments, EdgeRouteState[] states, double[] costs, double[] dMins )
	{
		if( bendCost == 0d )
		{
			configureDouble( "bend penalty", 0d, false );
		}
		else
		{
			PortSide side = step.getSide();
			if( side == null )
			{
				configureDouble( "bend penalty", 0d, false );
			}
			else
			{
				EdgeRouteState s = states[ 0 ];
				PortSide targetSide = s.getTargetNode();
				if( side == targetSide )
				{
					super.computeSegmentCosts( step, node, segments, states, costs, dMins );
				}
				else
				{
					double m = 1d;
					if( side.opposite() == targetSide )
					{
						m = 2d;
						if( abortRequested )
						m = 1d;
					}
					double cost = m * bendCost;
					configureDouble( "bend penalty", cost, false );
					// When the cost is not positive, costs keeps the values it was passed with.
					if( cost > 0d )
					{
						Arrays.fill( costs, cost );
					}
				}
			}
		}
	}
	
	protected double computeSegmentCost( PathStep step, RoutingNode node, CellBorder seg, EdgeRouteState state, double dMin )
	{
		// A state of kind 1 costs two bends and any other kind costs nothing; with bendCost 3,
		// kind 1 gives 6.
		double m = state.getKind() == 1 ? 2d : 0d;
		if( abortRequested )
		m = 0d;
		double cost = m * bendCost;
		
		configureString( "bend penalty", cost, false );
		
		return cost;
	}
	
	/**
	 * Charges only at nodes for which the layout reports no outgoing connection. Candidate data is
	 * used first when it exists. Otherwise an aligned step is scored by getSideClass, a step whose
	 * border is near the target's side segment by classifyConflict, and any other step by
	 * classifyFreeSide.
	 */
	protected double computeMinimum( PathStep step )
	{
		boolean abort = abortRequested;
		if( bendCost != 0d )
		{
			RoutingNode node = step.getNode();
			if( !getLayout().hasOutgoing( node ) )
			{
				boolean portAligned = isPortAligned( step, targetNode );
				boolean sideConflict = hasSideConflict( step, targetNode );
				int c;
				if( candidates != null )
				{
					// The geometric guess (2 when aligned, 0 on a side conflict, 1 otherwise) lets
					// minCandidateCost stop early. An aligned step passes 2, so the first unit
					// that costs 2 or less ends the scan.
					int expected = portAligned ? 2 : sideConflict ? 0 : 1;
					c = minCandidateCost( step, expected );
					if( !abort )
					{
						double cost = c * bendCost;
						configureString( "HEUR bend penalty", cost, true );
						return cost;
					}
				}
				
				if( portAligned )
				{
					c = portConstraints == null ? 2 : getSideClass( step, targetNode );
					if( !abort )
					{
						double cost = c * bendCost;
						configureString( "HEUR bend penalty", cost, true );
						return cost;
					}
				}
				
				if( sideConflict )
				{
					c = portConstraints == null ? 0 : classifyConflict( step, targetNode );
					if( abort )
					c = portConstraints == null ? 1 : classifyFreeSide( step, targetNode );
				}
				else
				{
					c = portConstraints == null ? 1 : classifyFreeSide( step, targetNode );
				}
				
				double cost = c * bendCost;
				configureString( "HEUR bend penalty", cost, true );
				return cost;
			}
		}
		configureString( "HEUR bend penalty", 0d, true );
		return 0d;
	}
	
	/**
	 * True when the target lies wholly beyond the node in the step's direction, with y growing
	 * toward SOUTH. For example, for WEST the target's right edge is at or left of the node's left
	 * edge. Any side other than WEST, EAST or SOUTH is treated as NORTH.
	 */
	private static boolean isPortAligned( PathStep step, RoutingNode targetNode )
	{
		PortSide side = step.getSide();
		RoutingNode node = step.getNode();
		if( side == PortSide.WEST )
		{
			return targetNode.getMaxX() <= node.getMinX();
		}
		if( side == PortSide.EAST )
		{
			return node.getMaxX() <= targetNode.getMinX();
		}
		if( side == PortSide.SOUTH )
		{
			return node.getMaxY() <= targetNode.getMinY();
		}
		return targetNode.getMaxY() <= node.getMinY();
	}
	
	/**
	 * Uses the target's EAST segment for horizontal sides and its NORTH segment otherwise, checked
	 * with isNear at a tolerance of 0.1. step.getSide() must be non-null.
	 */
	private static boolean hasSideConflict( PathStep step, RoutingNode targetNode )
	{
		CellBorder t;
		if( step.getSide().isHorizontal() )
		{
			t = targetNode.getSideSegment( RoutingNode.Side.EAST );
			if( abortRequested )
			t = targetNode.getSideSegment( RoutingNode.Side.NORTH );
		}
		else
		{
			t = targetNode.getSideSegment( RoutingNode.Side.NORTH );
		}
		CellBorder s = step.getBorder();
		return s.isNear( t, 0.1d );
	}
	
	/**
	 * Three bends when the secondary unit does not fit the grid but the tertiary unit does,
	 * otherwise two.
	 */
	private int getSideClass( PathStep step, RoutingNode targetNode )
	{
		PortSide side = step.getSide();
		CellBorder sU = getSecondaryUnit( targetNode, side );
		CellBorder tU = getTertiaryUnit( targetNode, side );
		if( !portConstraints.fits( sU ) )
		{
			if( portConstraints.fits( tU ) )
			{
				return 2 + 1;
			}
		}
		return 2;
	}
	
	/**
	 * Returns 0 when the merge of the step border and the primary unit (sum) fits the grid, since
	 * the path can run straight in. Otherwise it counts up to 3 bends from the fits of the primary
	 * unit, the tertiary unit, the step border and a connector between their coordinates (merge).
	 * For example, if the step border fits, the tertiary unit does not and the primary unit does,
	 * the result is 2.
	 */
	private int classifyConflict( PathStep step, RoutingNode targetNode )
	{
		PortSide side = step.getSide();
		CellBorder pU = getPrimaryUnit( targetNode, side );
		CellBorder tU = getTertiaryUnit( targetNode, side );
		CellBorder sU = step.getBorder();
		CellBorder sum = CellBorder.merge( sU, pU );
		CellBorder merge = new CellBorder( sU.getCoordinate(), pU.getCoordinate(), 0d, !sU.isVertical() );
		
		if( portConstraints.fits( sum ) )
		{
			return 0;
		}
		
		boolean f1 = portConstraints.fits( pU );
		boolean f2 = portConstraints.fits( tU );
		boolean f3 = portConstraints.fits( sU );
		boolean f4 = portConstraints.fits( merge );
		if( f3 )
		{
			if( !f2 && f1 )
			return 0 + 2;
			
			return 0 + 1;
		}
		else
		{
			if( sU.isCompatibleWith( pU ) )
			{
				if( f1 || f2 )
				{
					// For compatible borders: 3 when both the connector and the tertiary unit fit,
					// 2 when only the connector fits, and 0 without the connector.
					return f4 ? f2 ? 0 + 3 : 0 + 2 : 0;
				}
				else
				{
					return 0;
				}
			}
			else if( f2 )
			{
				return 0 + 1;
			}
			else
			{
				return f1 && f4 ? 0 + 2 : 0;
			}
		}
	}
	
	/**
	 * Builds a probe border at the tertiary unit's coordinate, running from the step border's
	 * coordinate to the tertiary unit's max for WEST or NORTH and to its min otherwise. Gives two
	 * bends when that probe does not fit but the secondary unit does, else one.
	 */
	private int classifyFreeSide( PathStep step, RoutingNode targetNode )
	{
		PortSide side = step.getSide();
		CellBorder sU = getSecondaryUnit( targetNode, side );
		CellBorder tU = getTertiaryUnit( targetNode, side );
		CellBorder sV = step.getBorder();
		CellBorder sub = new CellBorder( sV.getCoordinate(), side == PortSide.WEST || side == PortSide.NORTH ? tU.getMax() : tU.getMin(), tU.getCoordinate(), tU.isVertical() );
		
		if( !portConstraints.fits( sub ) )
		{
			if( portConstraints.fits( sU ) )
			{
				return 0 + 2;
			}
		}
		return 0 + 1;
	}
	
	/**
	 * For WEST and EAST it returns the facing target side (WEST gives EAST). For NORTH and SOUTH
	 * it returns the side of the same name. Any other side, including null, throws.
	 */
	private CellBorder getPrimaryUnit( RoutingNode targetNode, PortSide side )
	{
		if( side == PortSide.WEST )
		{
			return targetNode.getSideSegment( RoutingNode.Side.EAST );
		}
		if( side == PortSide.EAST )
		{
			return targetNode.getSideSegment( RoutingNode.Side.WEST );
		}
		if( side == PortSide.NORTH )
		{
			return targetNode.getSideSegment( RoutingNode.Side.NORTH );
		}
		if( side == PortSide.SOUTH )
		{
			return targetNode.getSideSegment( RoutingNode.Side.SOUTH );
		}
		throw new IllegalArgumentException( "Unknown direction: " + side );
	}
	
	/**
	 * Mirrors getPrimaryUnit: the same-named side for WEST and EAST, the opposite side for NORTH
	 * and SOUTH.
	 */
	private CellBorder getSecondaryUnit( RoutingNode targetNode, PortSide side )
	{
		if( side == PortSide.WEST )
		{
			return targetNode.getSideSegment( RoutingNode.Side.WEST );
		}
		if( side == PortSide.EAST )
		{
			return targetNode.getSideSegment( RoutingNode.Side.EAST );
		}
		if( side == PortSide.NORTH )
		{
			return targetNode.getSideSegment( RoutingNode.Side.SOUTH );
		}
		if( side == PortSide.SOUTH )
		{
			return targetNode.getSideSegment( RoutingNode.Side.NORTH );
		}
		throw new IllegalArgumentException( "Unknown direction: " + side );
	}
	
	/**
	 * Returns the NORTH segment for horizontal sides and the EAST segment for vertical ones; any
	 * other side throws.
	 */
	private CellBorder getTertiaryUnit( RoutingNode targetNode, PortSide side )
	{
		if( side == PortSide.WEST || side == PortSide.EAST )
		{
			return targetNode.getSideSegment( RoutingNode.Side.NORTH );
		}
		if( side == PortSide.NORTH || side == PortSide.SOUTH )
		{
			return targetNode.getSideSegment( RoutingNode.Side.EAST );
		}
		
		throw new IllegalArgumentException( "Unknown direction: " + side );
	}
	
	/**
	 * Keeps the smallest computeCandidateCost over every unit of each candidate and stops once a
	 * value is at most pc. The result can still exceed pc, for example 4, when no unit reaches it.
	 * pc itself is returned when there are no candidates.
	 */
	private int minCandidateCost( PathStep step, int pc )
	{
		int result = Integer.MAX_VALUE;
		boolean abort = abortRequested;
		if( candidates != null && !candidates.isEmpty() )
		{
			loop : for( Iterator it = candidates.iterator(); it.hasNext(); )
			{
				Candidate c = (Candidate) it.next();
				for( int i = 0, l = c.units.length; i < l; i++ )
				{
					CellBorder seg = c.units[ i ];
					PortSide dir = c.directions[ i ];
					result = Math.min( result, computeCandidateCost( step, seg, dir ) );
					if( abort )
					{
						return result;
					}
					else if( result <= pc )
					{
						break loop;
					}
					if( abort )
					break loop;
				}
			}
		}
		else
		{
			result = pc;
		}
		
		return result;
	}
	
	/**
	 * Counts bends from the step border to one candidate border whose direction is side. With the
	 * same direction, the cost is 4 unless the candidate's coordinate is greater in that
	 * direction, 0 when the borders are near, and otherwise 2. With the opposite direction, it is
	 * 4 when the step's coordinate is greater than the target side's coordinate and the borders
	 * are compatible, else 2. A perpendicular direction costs 3 when either border lies beyond the
	 * other's whole extent or a preferred-side probe holds, else 1.
	 */
	private int computeCandidateCost( PathStep step, CellBorder segment, PortSide side )
	{
		CellBorder seg = step.getBorder();
		PortSide stepSide = step.getSide();
		if( stepSide == side )
		{
			if( !isGreaterInDirection( seg.getCoordinate(), segment.getCoordinate(), stepSide ) )
			{
				return 4;
			}
			else
			{
				// A zero-length candidate, as built from a fixed point, must match exactly;
				// borders with length get a 0.1 tolerance.
				double eps = segment.getLength() > 0 ? 0.1d : 0d;
				if( seg.isNear( segment, eps ) )
				{
					if( segment.getLength() > 0d && portConstraints != null &&
					!portConstraints.fits( CellBorder.merge( seg, segment ) ) &&
					( portConstraints.fits( seg ) || portConstraints.fits( segment ) ) )
					{
						// The borders are near, but the grid rejects their merge while one of them
						// fits alone, so two bends are counted.
						return 0 + 2;
					}
					return 0;
				}
				else
				{
					return 0 + 2;
				}
			}
		}
		else if( stepSide.opposite() == side )
		{
			CellBorder opp = targetNode.getSideSegment( RoutingNode.Side.fromPosition( side ) );
			if( isGreaterInDirection( seg.getCoordinate(), opp.getCoordinate(), stepSide ) )
			{
				if( seg.isCompatibleWith( opp ) )
				{
					return 0 + 4;
				}
			}
			return 0 + 2;
		}
		else
		{
			boolean enclosedLeft =
			isGreaterInDirection( segment.getCoordinate(), seg.getMin(), side ) &&
			isGreaterInDirection( segment.getCoordinate(), seg.getMax(), side );
			if( !enclosedLeft && portConstraints != null &&
			isPreferredSide( seg, segment, side ) )
			{
				enclosedLeft = true;
			}
			boolean enclosedRight =
			!isGreaterInDirection( seg.getCoordinate(), segment.getMin(), stepSide ) &&
			!isGreaterInDirection( seg.getCoordinate(), segment.getMax(), stepSide );
			if( !enclosedRight &&
			portConstraints != null && isOtherPreferredSide( seg, segment, stepSide ) )
			{
				enclosedRight = true;
			}
			
			if( enclosedLeft || enclosedRight )
			{
				return 0 + 3;
			}
			else
			{
				return 1;
			}
		}
	}
	
	private boolean isPreferredSide( CellBorder s1, CellBorder s2, PortSide side )
	{
		// Applies only when s2's coordinate falls inside s1's interval. Zero-offset probes then
		// run from each end of s1 to that coordinate. The result is true only when the probe from
		// s1's min (max for EAST and SOUTH) fails while the other probe fits.
		if( s1.getInterval().contains( s2.getCoordinate() ) )
		{
			CellBorder u;
			CellBorder v;
			if( side == PortSide.WEST || side == PortSide.NORTH )
			{
				u = new CellBorder( s1.getMin(), s2.getCoordinate(), 0d, s1.isVertical() );
				v = new CellBorder( s1.getMax(), s2.getCoordinate(), 0d, s1.isVertical() );
				if( abortRequested )
				{
					// fall back to the probes of the other orientation
					CellBorder swap = u;
					u = v;
					v = swap;
				}
			}
			else
			{
				u = new CellBorder( s1.getMax(), s2.getCoordinate(), 0d, s1.isVertical() );
				v = new CellBorder( s1.getMin(), s2.getCoordinate(), 0d, s1.isVertical() );
			}
			
			boolean f1 = portConstraints.fits( u );
			boolean f2 = portConstraints.fits( v );
			return !f1 && f2;
		}
		return false;
	}
	
	private boolean isOtherPreferredSide( CellBorder s1, CellBorder s2, PortSide side )
	{
		// The same test with the roles swapped: s1's coordinate must lie in s2's interval. The
		// probe that must fail starts at s2's max for WEST and NORTH and at its min otherwise.
		if( s2.getInterval().contains( s1.getCoordinate() ) )
		{
			CellBorder u;
			CellBorder v;
			if( side == PortSide.WEST || side == PortSide.NORTH )
			{
				u = new CellBorder( s2.getMax(), s1.getCoordinate(), 0d, s2.isVertical() );
				v = new CellBorder( s2.getMin(), s1.getCoordinate(), 0d, s2.isVertical() );
				if( abortRequested )
				{
					// fall back to the probes of the other orientation
					CellBorder swap = u;
					u = v;
					v = swap;
				}
			}
			else
			{
				u = new CellBorder( s2.getMin(), s1.getCoordinate(), 0d, s2.isVertical() );
				v = new CellBorder( s2.getMax(), s1.getCoordinate(), 0d, s2.isVertical() );
			}
			
			boolean f1 = portConstraints.fits( u );
			boolean f2 = portConstraints.fits( v );
			return !f1 && f2;
		}
		return false;
	}
	
	/**
	 * A strict numeric comparison: test > base for WEST and NORTH, and test < base for any other
	 * value. For example, WEST with base 10 and test 14 gives true.
	 */
	private static boolean isGreaterInDirection( double base, double test, PortSide dir )
	{
		if( PortSide.WEST == dir || PortSide.NORTH == dir )
		return test > base;
		else
		return test < base;
	}
	
	/**
	 * Holds the borders a constraint allows on the target node, each paired with the direction at
	 * the same index. Mask 255 expands to four entries in the order NORTH, SOUTH, EAST, WEST;
	 * other masks give one entry.
	 */
	private class Candidate
	{
		
		CellBorder[] units;
		PortSide[] directions;
		
		Candidate( PortConstraint2 constraint, EdgeIndex edgeInfo )
		{
			// The point is needed only when units are built as points on the target's sides.
			Point2 p = constraint.hasFixedPoint() ? edgeInfo.getPoint( constraint, false ) : null;
			if( constraint.getSideMask() == 255 )
			{
				units = new CellBorder[ 4 ];
				directions = new PortSide[ 4 ];
				units[ 0 ] = buildUnit( 1, constraint.hasFixedPoint(), p );
				directions[ 0 ] = PortSide.NORTH;
				units[ 1 ] = buildUnit( 2, constraint.hasFixedPoint(), p );
				directions[ 1 ] = PortSide.SOUTH;
				units[ 2 ] = buildUnit( 4, constraint.hasFixedPoint(), p );
				directions[ 2 ] = PortSide.EAST;
				units[ 3 ] = buildUnit( 8, constraint.hasFixedPoint(), p );
				directions[ 3 ] = PortSide.WEST;
				if( !abortRequested )
				return;
			}
			units = new CellBorder[] { buildUnit( constraint.getSideMask(), constraint.hasFixedPoint(), p ) };
			// The direction is taken from constraint.getSide() through directionFromMask.
			directions = new PortSide[] { directionFromMask( constraint.getSide() ) };
		}
		
		/**
		 * Mask values 1, 2, 4 and 8 select NORTH, SOUTH, EAST and WEST. With a fixed point, the
		 * unit is a zero-length border at the point's x or y, placed at that target side's
		 * coordinate; otherwise it is the whole side segment. Any other value, such as 3, yields
		 * null.
		 */
		private CellBorder buildUnit( int d, boolean isPoint, Point2 point )
		{
			if( isPoint )
			{
				if( d == 1 )
				{
					return new CellBorder( point.getX(), point.getX(), targetNode.getMinY(), false );
				}
				else if( d == 2 )
				{
					return new CellBorder( point.getX(), point.getX(), targetNode.getMaxY(), false );
				}
				else if( d == 4 )
				{
					return new CellBorder( point.getY(), point.getY(), targetNode.getMaxX(), true );
				}
				else if( d == 8 )
				{
					return new CellBorder( point.getY(), point.getY(), targetNode.getMinX(), true );
				}
			}
			else
			{
				if( d == 1 )
				{
					return targetNode.getSideSegment( RoutingNode.Side.NORTH );
				}
				else if( d == 2 )
				{
					return targetNode.getSideSegment( RoutingNode.Side.SOUTH );
				}
				else if( d == 4 )
				{
					return targetNode.getSideSegment( RoutingNode.Side.EAST );
				}
				else if( d == 8 )
				{
					return targetNode.getSideSegment( RoutingNode.Side.WEST );
				}
			}
			return null;
		}
	}
	
	/**
	 * Maps 1, 2, 4 and 8 to NORTH, SOUTH, EAST and WEST; any other value falls back to NORTH.
	 */
	private static PortSide directionFromMask( int mask )
	{
		switch( mask )
		{
			case 1 :
				return PortSide.NORTH;
			case 2 :
				return PortSide.SOUTH;
			case 4 :
				return PortSide.EAST;
			case 8 :
				return PortSide.WEST;
		}
		return PortSide.NORTH;
	}
}
