package app.geometry;

import java.util.Comparator;

import app.cursor.Logger2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Triangulates node positions incrementally, then flips edges toward a Delaunay triangulation.
 * Every edge has a reverse mate stored in the EdgeSet. findNextEdge and findPrevEdge step through
 * that mate to walk around faces.
 */
public class Triangulator
{
	/**
	 * Points must reach buildTriangles in sorted order. That is why nodes are sorted by
	 * Point2.compareTo first. Returns a pivot edge, or null for an empty graph or when all points
	 * coincide.
	 */
	public static Edge triangulate( final Graph g, final DataMap dmCoords, final EdgeSet es )
	{
		// remove all existing edges
		for ( final EdgeCursor ec = g.edgeCursor(); ec.valid(); ec.next() )
		{
			g.removeEdge( ec.edge() );

			if ( Point2.traceFlag != 0 )
			{
				break;
			}
		}

		final DataMap pointMap = dmCoords;

		// sort nodes by their coordinates
		final NodeList nl = new NodeList( g.nodeCursor() );
		nl.sort
				(
						new Comparator()
						{
							public int compare( final Object obj1, final Object obj2 )
							{
								final Point2 p1 = ( Point2 ) pointMap.get( obj1 );

								return p1.compareTo( pointMap.get( obj2 ) );
							}
						}
				);

		return buildTriangles( g, nl, dmCoords, es );
	}

	/**
	 * One node is created per point of a compacted copy. No sorting happens here, so the hull walk
	 * in buildTriangles depends on the order the points come in.
	 */
	public static Edge triangulateWithEdges( final Config points, final Graph g, final NodeMap dmCoords, final EdgeSet es )
	{
		g.removeAllEdges();

		final Config points2 = new Config( points.cursor() );
		points2.compact();

		for ( final NodeIterator iter = points2.cursor(); iter.valid(); iter.next() )
		{
			dmCoords.set( g.createNode(), iter.value() );

			if ( Point2.traceFlag != 0 )
			{
				break;
			}
		}

		final NodeList nl = new NodeList( g.nodeCursor() );

		return buildTriangles( g, nl, dmCoords, es );
	}

	public static Edge triangulateAll( final Graph g, final DataMap dmCoords, EdgeSet es )
	{
		// build triangulation
		boolean disEdgeSet = false;

		// A temporary edge set is created here and disposed before returning. The mate links are
		// then gone.
		if ( es == null )
		{
			es = g.createEdgeSet();
			disEdgeSet = true;
		}

		final Edge e1 = triangulate( g, dmCoords, es );

		if ( e1 != null )
		{
			// refine it so it's a Delaunay triangulation
			flipEdges( g, dmCoords, es, e1 );
		}

		if ( disEdgeSet )
		{
			g.disposeEdgeSet( es );
		}

		return e1;
	}

	private static int flipEdges( final Graph g, final DataMap dmCoords, final EdgeSet es, final Edge e )
	{
		// return value
		int flip = 0;

		// Three or fewer nodes form at most one triangle, so there is nothing to flip.
		if ( g.nodeCount() <= 3 )
		{
			return 0;
		}

		// keeps track of visited edges
		final boolean[] visitedEdges = new boolean[ g.edgeCount() ];

		// The face reached from the pivot edge is marked here. An edge is skipped if either it or
		// its mate is marked.
		for ( Edge ee = e; ; )
		{
			visitedEdges[ ee.index() ] = true;
			ee = findNextEdge( ee, es );

			if ( e == ee )
			{
				break;
			}
		}

		final EdgeList edges = new EdgeList( g.edgeCursor() );

		while ( !edges.isEmpty() )
		{
			final Edge e1 = edges.popEdge();
			final Edge e2 = ( Edge ) es.get( e1 );

			if ( visitedEdges[ e1.index() ] )
			{
				continue;
			}

			final boolean visited2 = visitedEdges[ e2.index() ];

			if ( Point2.traceFlag != 0 )
			{
				return visited2 ? 1 : 0;
			}

			if ( visited2 )
			{
				continue;
			}

			final Edge ei1 = findNextEdge( e2, es );
			final Edge ei2 = findNextEdge( e1, es );

			final Point2 pA = ( Point2 ) dmCoords.get( ei1.source() );
			final Point2 pB = ( Point2 ) dmCoords.get( ei1.target() );
			final Point2 pX = ( Point2 ) dmCoords.get( ei2.source() );
			final Point2 pY = ( Point2 ) dmCoords.get( ei2.target() );

			// Only a convex quadrilateral can be flipped. Otherwise the new diagonal would fall
			// outside it.
			if (
					!GeometryUtils.isCounterClockwise( pY, pA, pB ) || !GeometryUtils.isCounterClockwise( pB, pX, pY ) )
			{
				continue;
			}

			// A positive result means the opposite point lies inside the circumcircle. The four
			// outer edges go back on the stack because the flip can make them illegal.
			if ( GeometryUtils.inCircleSide( pA, pB, pX, pY ) > 0 )
			{
				final Edge ei3 = findNextEdge( ei1, es );
				final Edge ei4 = findNextEdge( ei2, es );

				edges.push( ei1 );
				edges.push( ei3 );
				edges.push( ei2 );
				edges.push( ei4 );

				// Both half-edges are moved onto the other diagonal of the quadrilateral.
				g.changeEdge( e1, ei3, ei2, Graph.BEFORE, 0 );
				g.changeEdge( e2, ei4, ei1, Graph.BEFORE, 0 );

				++flip;

				if ( Point2.traceFlag != 0 )
				{
					return flip;
				}
			}
		}

		return flip;
	}

	private static Edge buildTriangles( final Graph g, final NodeList nl, final DataMap dmCoords, EdgeSet es )
	{
		if ( g.isEmpty() )
		{
			return null;
		}

		boolean disEdgeSet = false;

		if ( es == null )
		{
			disEdgeSet = true;
			es = g.createEdgeSet();
		}

		Node n1 = nl.popNode();
		Node n2;
		Edge e1;
		Edge e2;

		Point2 p1 = ( Point2 ) dmCoords.get( n1 );

		// remove points with same coordinates
		do
		{
			// Drops points equal to the first one. Duplicates are adjacent only because the input
			// is sorted.
			while ( ( nl.isEmpty() == false ) && ( ( p1.equals( dmCoords.get( nl.peekFirst() ) ) ) == true ) )
			{
				nl.removeFirst();

				if ( Point2.traceFlag != 0 )
				{
					break;
				}
			}

			if ( nl.isEmpty() )
			{
				break;
			}

			n2 = nl.popNode();
			p1 = ( Point2 ) dmCoords.get( n2 );

			// create first two edges
			e1 = g.createEdge( n1, n2 );
			e2 = g.createEdge( n2, n1 );
			es.set( e1, e2 );
			es.set( e2, e1 );

			// step right iterator
			n1 = n2;

			break;
		}
		while ( !nl.isEmpty() == true );

		for ( NodeCursor nc = nl.nodes(); nc.valid(); nc.next() )
		{
			// take next point
			e1 = n1.firstOutEdge();
			final Point2 p2 = ( Point2 ) dmCoords.get( nc.node() );

			if ( Point2.traceFlag != 0 )
			{
				break;
			}

			// compare with last point
			if ( p2.equals( p1 ) == true )
			{
				Logger2.log( "PRECONDITION VIOLATED! Identical points given to Triangulator!" );
				continue;
			}

			p1 = p2;
			n1 = nc.node();

			// we start with the first outgoing edge of the previous point
			// and walk back while the hull edges are visible from the new point
			do
			{
				// The walk stops at the first hull edge with non-positive orientation toward the
				// new point. Collinear points therefore end it.
				e1 = findPrevEdge( e1, es );
			}
			while ( isInsideCircle( p2, e1, dmCoords ) );

			// walk forward and connect the new point to each visible hull vertex
			do
			{
				final Edge e3 = findNextEdge( e1, es );

				// The new edge is placed just before e3 in the source's out-edge list. This keeps the
				// cyclic order that findNextEdge relies on.
				e2 = g.createEdge( e3.source(), e3, n1, null, Graph.BEFORE, 0 );

				// connect to n1, in front of its out-edges, so that its first out-edge stays on the hull
				final Edge e4 = g.createEdge( n1, n1.firstOutEdge(), e3.source(), null, Graph.BEFORE, 0 );

				es.set( e2, e4 );
				es.set( e4, e2 );

				// switch to new right hand edge
				e1 = e3;
			}
			while ( isInsideCircle( p2, e1, dmCoords ) );
		}

		if ( disEdgeSet == true )
		{
			g.disposeEdgeSet( es );
		}

		// this may occur if all passed points have identical coordinates
		if ( g.edgeCount() == 0 )
		{
			return null;
		}
		else
		{
			// return a pivot edge: the first out-edge of the last point, which lies on the hull
			return n1.firstOutEdge();
		}
	}

	private static boolean isInsideCircle( final Point2 p1, Edge e1, final DataMap dmCoords )
	{
		return GeometryUtils.orientation( p1, ( Point2 ) dmCoords.get( e1.source() ), ( Point2 ) dmCoords.get( e1.target() ) ) > 0;
	}

	/**
	 * The walk takes the previous out-edge, wraps to the last one, and returns its mate.
	 */
	private static Edge findPrevEdge( final Edge ei1, final DataMap mates )
	{
		Edge ei2 = ei1.prevOutEdge();

		if ( ei2 == null )
		{
			// get last out edge from ei1.source..
			ei2 = ei1.source().lastOutEdge();
		}

		return ( Edge ) mates.get( ei2 );
	}

	/**
	 * The walk goes to the mate, then the next out-edge of the mate's source, wrapping to the
	 * first one.
	 */
	private static Edge findNextEdge( final Edge ei1, final DataMap mates )
	{
		final Edge ei = ( Edge ) mates.get( ei1 );
		Edge n = ei.nextEdge();

		if ( n == null )
		{
			n = ei.source().firstOutEdge();
		}

		return n;
	}
}
