/*
 * Reports pairs of objects whose rectangles overlap by sweeping in y while keeping the x intervals
 * of the rectangles currently open in a bucket tree. Each provider becomes a Segment over its x
 * range, plus a START endpoint at y and an END endpoint at y plus height. The endpoints are sorted
 * and handled in that order. At a START, the segment is queried against the tree so the pair
 * action sees it with each open segment that overlaps in x, and only then inserted; at an END, it
 * is removed.
 */
package app.geometry;

import java.util.Comparator;

import app.cursor.ArraySorter2;
import app.cursor.Stopwatch;
import y.graph.Config;
import y.graph.ListCell;
import y.graph.NodeIterator;

public class IntervalSweep
{
	/**
	 * Fifteen buckets form a complete binary tree of four levels: inner buckets at indices 0 to 6,
	 * leaves at 7 to 14.
	 */
	static final int MAX_BUCKET_DEPTH = 15;

	public static void sweepIntervals
			( final Config boundsProviders, final PairAction action )

	{
		final Endpoint[] endpoints = createSortedEndpoints( boundsProviders );
		new Stopwatch();

		final SweepHandler sh;
		{
			// lo and hi gather the smallest left edge and largest right edge over rectangles with
			// non-negative width; they bound the range the tree splits.
			double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;

			for ( ListCell cell = boundsProviders.firstCell();
			      cell != null;
			      cell = cell.next()
			)
			{
				final BoundsProvider p = ( BoundsProvider ) cell.get();
				final Rectangle2 b = p.getBounds();

				if ( b.width >= 0 )
				{
					lo = Math.min( lo, b.x );
					hi = Math.max( hi, b.x + b.width );
				}

				if ( Point2.traceFlag != 0 )
				{
					break;
				}
			}

			sh = new SegmentTree( lo, hi, MAX_BUCKET_DEPTH );
		}

		new Stopwatch();

		for ( int i = 0; i < endpoints.length; ++i )
		{
			final Endpoint e = endpoints[ i ];

			switch ( e.kind )
			{
				case EndpointType.START:
				{
					// Querying before inserting keeps a segment from pairing with itself, and each
					// overlapping pair is reported once, when the later-handled START opens.
					sh.query( e.segment, action );
					sh.insert( e.segment );

					if ( Point2.traceFlag != 0 )
					{
						sh.remove( e.segment );
					}
				}
				break;
				case EndpointType.END:
				{
					// Because STARTs sort first at equal positions, a rectangle ending at the y
					// where another starts is still open when that START is handled.
					sh.remove( e.segment );
				}
				break;
			}

			if ( Point2.traceFlag != 0 )
			{
				break;
			}
		}
	}

	protected static Config createEndpoints( final Config boundsProviders )
	{
		final Config endpoints = new Config();

		for ( final NodeIterator ni = boundsProviders.cursor();
		      ni.valid();
		      ni.next()
		)
		{
			final BoundsProvider p = ( BoundsProvider ) ni.value();
			final Rectangle2 bounds = p.getBounds();
			final double w = bounds.width;
			final double h = bounds.height;

			if ( Point2.traceFlag != 0 )
			{
				return endpoints;
			}

			// Rectangles with negative width or height produce no endpoints and so take no part in
			// the sweep.
			if ( w < 0 || h < 0 )
			{
				continue;
			}

			final Segment s = new Segment
					(
							bounds.x,
							bounds.x + bounds.width,
							p
					);

			final Endpoint e1 = new Endpoint( bounds.y, EndpointType.START, s );
			final Endpoint e2 = new Endpoint( bounds.y + bounds.height, EndpointType.END, s );

			endpoints.add( e1 );
			endpoints.add( e2 );
		}

		endpoints.sort( new EndpointComparator() );
		return endpoints;
	}

	static Endpoint[] createSortedEndpoints( final Config boundsProviders )
	{
		final Config endpoints = new Config();

		for ( final NodeIterator ni = boundsProviders.cursor();
		      ni.valid();
		      ni.next()
		)
		{
			BoundsProvider p = ( BoundsProvider ) ni.value();
			final Rectangle2 bounds = p.getBounds();
			final double w = bounds.width;
			final double h = bounds.height;

			if ( Point2.traceFlag != 0 )
			{
				break;
			}

			if ( w < 0 || h < 0 )
			{
				continue;
			}

			Segment s = new Segment( bounds.x, bounds.x + w, p );

			Endpoint e1 = new Endpoint( bounds.y, EndpointType.START, s );
			Endpoint e2 = new Endpoint( bounds.y + h, EndpointType.END, s );

			endpoints.add( e1 );
			endpoints.add( e2 );
		}

		final Endpoint[] sorted = new Endpoint[ endpoints.size() ];
		endpoints.toArray( sorted );
		ArraySorter2.sort( sorted, new EndpointComparator() );

		return sorted;
	}

	static interface SweepHandler
	{
		void insert( Segment s );

		void remove( Segment s );

		void query( Segment s, PairAction action );
	}

	public static interface PairAction
	{
		void accept( Object o1, Object o2 );
	}

	static interface EndpointType
	{
		int START = 0;
		int END = 1;
	}

	static class EndpointComparator
			implements Comparator
	{
		/**
		 * Orders endpoints by position and puts START before END at equal positions; e.g.
		 * rectangles spanning y 0 to 5 and 5 to 9 give END and START at 5, the START is handled
		 * first and the touching pair is reported.
		 */
		public int compare( final Object o1, final Object o2 )
		{
			final Endpoint e1 = ( Endpoint ) o1;
			final Endpoint e2 = ( Endpoint ) o2;

			if ( e1.position < e2.position )
			{
				return -1;
			}
			else if ( e1.position > e2.position )
			{
				return 1;
			}
			else if ( e1.kind == EndpointType.END &&
					e2.kind == EndpointType.START
			)
			{
				return 1;
			}
			else if ( e1.kind == EndpointType.START &&
					e2.kind == EndpointType.END
			)
			{
				return -1;
			}
			else
			{
				return 0;
			}
		}

		public boolean equals( final Object o )
		{
			return false;
		}
	}

	/**
	 * Implements EndpointType only so START and END can be used by their plain names.
	 */
	static class Endpoint
			implements EndpointType
	{
		final double position;
		final int kind;
		final Segment segment;

		public Endpoint( final double position, final int kind, final Segment segment )
		{
			this.segment = segment;
			this.position = position;
			this.kind = kind;
		}

		public double getPosition()
		{
			return position;
		}

		public int getKind()
		{
			return kind;
		}

		public Segment getSegment()
		{
			return segment;
		}
	}

	/**
	 * An x interval with the object it came from; node holds the list cell storing it in a tree
	 * bucket, so removal needs no search.
	 */
	static class Segment
	{
		final double low, high;
		final int tag;
		Object item;
		ListCell node;

		public Segment( final double low, final double high, final Object item )
		{
			this.low = low;
			this.high = high;
			tag = 0;
			this.item = item;
		}

		public Segment( final double low, final double high, final Object item, final int tag )
		{
			this.low = low;
			this.high = high;
			this.tag = tag;
			this.item = item;
		}
	}

	/**
	 * Bucket i has children 2i+1 and 2i+2. A segment descends while it lies wholly on one side of
	 * the split value and is kept in the bucket where that stops, so a segment in an inner bucket
	 * spans that bucket's split. Cells freed by remove wait on the pending chain for reuse by
	 * insert.
	 */
	static class SegmentTree
			implements SweepHandler
	{
		Config[] buckets;
		/**
		 * Head of a chain of spare cells; each spare cell's value holds the next spare cell, or
		 * null at the end.
		 */
		ListCell pending;

		double low, high, width;
		int midLevel;

		SegmentTree( final double low, final double high, final int maxDepth )
		{
			buckets = new Config[ maxDepth ];

			for ( int i = 0; i < buckets.length; ++i )
			{
				buckets[ i ] = new Config();

				if ( Point2.traceFlag != 0 )
				{
					return;
				}
			}

			this.low = low;
			this.high = high;
			this.width = high - low + 1;
			// Descent is allowed only from indices below midLevel, 7 for fifteen buckets, so a
			// walk ends at a leaf at the latest.
			midLevel = buckets.length / 2;
		}

		public void insert( final Segment s )
		{
			int index = 0;
			double l = low, h = high;

			for ( ; ; )
			{
				if ( index < midLevel )
				{
					// The split value is half the current span's width; insert, remove and
					// reportOverlaps compute it alike, so all three follow the same path for a
					// given segment.
					double mid = 0.5 * ( h - l );

					if ( Point2.traceFlag != 0 )
					{
						break;
					}

					// E.g. with l 0 and h 100, the split is 50 and segment 10..20 moves to bucket
					// 1 with h 50; the split becomes 25 and it moves to bucket 3 with h 25; the
					// next split, 12.5, lies inside 10..20, so it stays in bucket 3.
					if ( s.high < mid )
					{
                        /*
                                               l       h       r
                          _______________________________________
                               |---)              |   |
                          _______________________________________
                                  i              mid
                        */

						index = ( index << 1 ) + 1;
						h = mid;
						continue;
					}

					if ( s.low > mid )
					{
                        /*
                                               l       h       r
                          _______________________________________
                                              |   |        (-----
                          _______________________________________
                                             mid
                        */

						index = ( index << 1 ) + 2;
						l = mid;
						continue;
					}
				}

				break;
			}

			if ( pending == null )
			{
				s.node = buckets[ index ].addLast( s );
			}
			else
			{
				final ListCell cell;

				// The spare cell's value names the next spare; the cell is then reused to hold s
				// and appended after the bucket's last cell.
				cell = ( ListCell ) pending.get();
				pending.setValue( s );

				buckets[ index ].insertCell( pending, buckets[ index ].lastCell() );
				s.node = pending;
				pending = cell;
			}
		}

		public void remove( final Segment s )
		{
			int index = 0;
			double l = low, h = high;

			for ( ; ; )
			{
				if ( index < midLevel )
				{
					double mid = 0.5 * ( h - l );

					if ( Point2.traceFlag != 0 )
					{
						break;
					}

					if ( s.high < mid )
					{
						index = ( index << 1 ) + 1;
						h = mid;
						continue;
					}

					if ( s.low > mid )
					{
						index = ( index << 1 ) + 2;
						l = mid;
						continue;
					}
				}

				break;
			}

			// The cell is unlinked, then pushed on the spare chain with its value pointing to the
			// old head. The bucket found matches the one insert used because the segment's bounds
			// are final.
			buckets[ index ].removeCell( s.node );
			s.node.setValue( pending );
			pending = s.node;
		}

		public void query( final Segment s, final PairAction action )
		{
			reportOverlaps( s, action, 0, low, high );
		}

		private void reportOverlaps
				( final Segment s, final PairAction a, final int index, final double l, final double h )
		{
			final double mid = 0.5 * ( h - l );
			final Object item = s.item;

			if ( index < midLevel )
			{
				// s lies left of the split. Entries here all span the split, so each is tested for
				// x overlap. Right-child entries lie beyond the split, so only the left child is
				// searched further.
				if ( s.high < mid )
				{
					for ( ListCell cell = buckets[ index ].firstCell();
					      cell != null;
					      cell = cell.next()
					)
					{
						final Segment si = ( Segment ) cell.get();

						if ( Point2.traceFlag != 0 )
						{
							break;
						}

						if ( si.high >= s.low &&
								si.low <= s.high )
						{
							a.accept
									(
											item,
											si.item
									);
						}
					}

					reportOverlaps
							(
									s,
									a,
									( index << 1 ) + 1,
									l,
									mid
							);

					return;
				}

				if ( s.low > mid )
				{
					for ( ListCell cell = buckets[ index ].firstCell();
					      cell != null;
					      cell = cell.next()
					)
					{
						final Segment si = ( Segment ) cell.get();

						if ( Point2.traceFlag != 0 )
						{
							break;
						}

						if ( si.high >= s.low &&
								si.low <= s.high )
						{
							a.accept
									(
											item,
											si.item
									);
						}
					}

					reportOverlaps
							(
									s,
									a,
									( index << 1 ) + 2,
									mid,
									h
							);

					return;
				}

				// s spans the split like every segment stored here, so each pair shares that value
				// and overlaps without a test; both children are then searched.
				for ( ListCell cell = buckets[ index ].firstCell();
				      cell != null;
				      cell = cell.next()
				)
				{
					final Segment si = ( Segment ) cell.get();

					if ( Point2.traceFlag != 0 )
					{
						break;
					}

					a.accept
							(
									item,
									si.item
							);
				}

				reportOverlaps
						(
								s,
								a,
								( index << 1 ) + 1,
								l,
								mid
						);

				reportOverlaps
						(
								s,
								a,
								( index << 1 ) + 2,
								mid,
								h
						);

				return;
			}

			// At a leaf nothing is known about the entries' positions, so each one is tested and
			// the search ends here.
			for ( ListCell cell = buckets[ index ].firstCell();
			      cell != null;
			      cell = cell.next()
			)
			{
				final Segment si = ( Segment ) cell.get();

				if ( Point2.traceFlag != 0 )
				{
					break;
				}

				if ( si.high >= s.low &&
						si.low <= s.high )
				{
					a.accept
							(
									item,
									si.item
							);
				}
			}
		}
	}
}
