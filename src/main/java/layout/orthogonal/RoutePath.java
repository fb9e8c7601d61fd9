/*
 * Models a straight track at a fixed major coordinate, spanning a range between a lower and an
 * upper bound, and keeps the edge segments that cross it in a list sorted by ascending coordinate.
 * Insertion, moving and range replacement walk the list cell by cell to keep that order and to
 * allow at most one segment per edge and coordinate, while lookups and removals match segments
 * that touch either end of the track. A second sorted list holds registered segments clipped to
 * the coordinate span and queried by hasOverlap, and two per-end lists hold estimate anchors. Most
 * loops stop early once the router's shared abort flag, read at each method's entry, is set.
 */
package layout.orthogonal;

import app.geometry.Point2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeIterator;

/**
 * This class is a representation for a line defined by its major coordinate
 * and its extent in minor coordinate direction. Edge segments can be inserted
 * into it; they are kept sorted by their coordinate.
 */

class RoutePath extends BendNode
{
	private Config segments;
	private Config regSegments;
	/**
	 * Set when the registered-segment list is first created; clearRegSegments empties that list
	 * only while this is true.
	 */
	private boolean regDirty = false;
	/**
	 * Index 0 holds anchors for the start side and index 1 for the end side; each list is created
	 * on the first addEstimate for its side.
	 */
	private Config[] estimates = new Config[2]; // for start/end side
	private boolean fixed;
	private int bendCount = -1;

	public RoutePath(double coord, double coord2, double lowerBound, double upperBound, boolean vert)
	{
		super(coord, coord2, lowerBound, upperBound, vert);
	}

	public void addSegment(Edge edge, // new segment edge
												 double coord, // new segment coordinate
												 double rangeStart, // new segment range
												 double rangeEnd)
	{
		boolean ABRT = OrthogonalEdgeRouter.abort;

		// The coordinate must lie within [minCoord, maxCoord] inclusive or the call is ignored;
		// the range is then ordered and clipped to the bounds, so rangeStart 10 and rangeEnd 2
		// with bounds 4..20 give 4..10.
		if (coord < getMinCoord() || coord > getMaxCoord())
			return;

		double start;
		double end;
		start = Math.min(rangeStart, rangeEnd);
		end = Math.max(rangeStart, rangeEnd);

		if (start < getLowerBound())
			start = getLowerBound();
		if (end > getUpperBound())
			end = getUpperBound();

		//
		// step 1 - create segment
		//
		Segment segment = null;
		boolean added = false;

		//
		// step 2 - put it into the list
		// walk from lower coordinate to upper
		// find right spot for segment;
		// the list is sorted by coord, and the new segment
		// is inserted before the first cell with a larger coord

		if (segments == null)
		{
			// The first segment creates the list and needs no ordering.
			segments = new Config();

			segment = new Segment(edge, coord, start, end);
			segments.add(segment);
			return;
		}

		// Other edges' segments on the same coordinate are passed over, so a new segment lands
		// after them; if this edge already has a segment there, nothing is added and the existing
		// range is kept. With coords 1, 3, 3, adding 2 inserts before the first 3, while adding 3
		// for a new edge falls through to the append below.
		for (ListCell cell = segments.firstCell(); cell != null && !added; cell = segments.nextCell(cell))
		{
			if (ABRT)
				break;

			double coordTest = ((Segment) cell.getInfo()).coord;
			if (coordTest < coord)
				continue; // skip to first segment on coord

			if (coordTest == coord)
			{
				Segment segTest = (Segment) cell.getInfo();
				if (segTest.edge != edge)
					continue; // skip other edges on the same coord
				added = true; // edge already has a segment on coord
				break;
			}

			// add before cell
			segment = new Segment(edge, coord, start, end);
			segments.insertBefore(segment, cell);
			added = true;
		}
		// Reached when every existing coord is smaller or equal, so appending keeps the ascending
		// order.
		if (!added)
		{
			segment = new Segment(edge, coord, start, end);
			segments.add(segment);
		}
	}

	public void printSegments()
	{
		boolean ABRT = OrthogonalEdgeRouter.abort;

		if (segments == null)
			return;

		System.out.println("rp = " + this);
		NodeIterator ni = segments.cursor();
		while (ni.hasNext())
		{
			System.out.println("  reg seg = " + (Segment) ni.current());
			ni.next();
			if (ABRT) break;
		}
	}

	public NodeIterator segmentCursor()
	{
		return segments != null ? segments.cursor() : null;
	}

	public void removeSegmentAt(double coord, boolean atStart)
	{
		boolean ABRT = OrthogonalEdgeRouter.abort;

		if (segments == null)
			return;

		// A segment counts as sitting at the chosen end when its min equals the lower bound
		// (start) or its max equals the upper bound (end), compared exactly.
		double extent = atStart ? getLowerBound() : getUpperBound();

		boolean removed = false;
		NodeIterator ni = segments.cursor();
		// Only the first segment at coord that touches that end is removed, whatever its edge.
		while (ni.hasNext() && !removed)
		{
			Segment seg = (Segment) ni.current();
			boolean common = atStart ? seg.min == extent : seg.max == extent;
			if (common && coord == seg.coord)
			{
				segments.remove(ni);
				removed = true;
			}
			ni.next();
			if (ABRT) break;
		}
	}

	public void removeSegmentFor(Edge edge, double coord, boolean atStart)
	{
		boolean ABRT = OrthogonalEdgeRouter.abort;

		if (segments == null)
			return;

		double extent = atStart ? getLowerBound() : getUpperBound();

		boolean removed = false;
		NodeIterator ni = segments.cursor();
		while (ni.hasNext() && !removed)
		{
			Segment seg = (Segment) ni.current();
			boolean common = atStart ? seg.min == extent : seg.max == extent;
			// Unlike removeSegmentAt, the edge must match too, so another edge's segment at the
			// same coordinate and end stays.
			if (common && edge == seg.edge && coord == seg.coord)
			{
				segments.remove(ni);
				removed = true;
			}
			ni.next();
			if (ABRT) break;
		}
	}

	public void removeSegment(Segment segment)
	{
		boolean ABRT = OrthogonalEdgeRouter.abort;

		if (segments == null)
			return;

		boolean removed = false;
		NodeIterator ni = segments.cursor();
		while (ni.hasNext() && !removed)
		{
			Segment seg = (Segment) ni.current();
			// Matched by identity, not by equal fields, so a copy with the same values is not
			// removed.
			if (seg == segment)
			{
				segments.remove(ni);
				removed = true;
			}
			ni.next();
			if (ABRT) break;
		}
	}

	public Segment findSegmentOn(Edge edge, boolean atStart)
	{
		boolean ABRT = OrthogonalEdgeRouter.abort;

		if (segments == null)
			return null;

		Segment found = null;

		// Yields the first segment of this edge whose range reaches the chosen end of the track,
		// or null if none does or no list exists yet.
		double extent = atStart ? getLowerBound() : getUpperBound();

		boolean uncovered = false;
		NodeIterator ni = segments.cursor();
		while (ni.hasNext() && !uncovered)
		{
			Segment seg = (Segment) ni.current();
			boolean common = atStart ? seg.min == extent : seg.max == extent;

			if (common && edge == seg.edge)
			{
				found = seg;
				uncovered = true;
			}
			ni.next();
			if (ABRT) break;
		}
		return found;
	}

	public Segment findSegmentByEdge(Edge edge) {

		boolean ABRT = OrthogonalEdgeRouter.abort;

		if (segments == null)
			return null;

		Segment found = null;

		double lower = getLowerBound();
		double upper = getUpperBound();

		boolean uncovered = false;
		NodeIterator ni = segments.cursor();
		// The loop does not stop on a match, so when an edge has several segments the last one in
		// coord order is returned.
		while (ni.hasNext()) {
			Segment seg = (Segment) ni.current();
			if (ABRT) return seg;

			if (edge == seg.edge) {
				found = seg;
				uncovered = true;
			}
			ni.next();
			if (ABRT) break;
		}
		return found;
	}

	public void replaceSegmentRange(Segment segment, Point2 pta, Point2 ptb)
	{
		boolean ABRT = OrthogonalEdgeRouter.abort;

		if (segments == null)
			return;

		//
		// start
		//

		double start;
		double end;
		// A vertical track measures ranges along y and a horizontal one along x, so the two points
		// are projected onto that axis and clipped to the bounds: vertical, points (3,8) and
		// (3,2), bounds 4..20 give 4..8.
		if (vertical)
		{
			start = Math.min(pta.y, ptb.y);
			end = Math.max(pta.y, ptb.y);

			if (ABRT)
			{
				start = Math.min(pta.x, ptb.x);
				end = Math.max(pta.x, ptb.x);
			}
		}
		else
		{
			start = Math.min(pta.x, ptb.x);
			end = Math.max(pta.x, ptb.x);
		}

		start = Math.max(start, getLowerBound());
		end = Math.min(end, getUpperBound());

		// A new object takes the old one's cell, keeping edge, coord and list position; references
		// to the old segment no longer point into the list.
		Segment newSegment = new Segment(segment.edge, segment.coord, start, end);

		boolean replaced = false;
		for (ListCell cell = segments.firstCell(); cell != null && !replaced; cell = segments.nextCell(cell))
		{
			Segment segObj = (Segment) cell.getInfo();
			if (segObj == segment)
			{
				cell.setInfo(newSegment);
				replaced = true;
			}
			if (ABRT)
				break;
		}
	}

	public void moveSegment(Segment segMod, double coord)
	{
		boolean ABRT = OrthogonalEdgeRouter.abort;

		if (segments == null)
			return;

		if (coord < getMinCoord() || coord > getMaxCoord())
			return;
		if (coord == segMod.coord)
			return;

		boolean added = false;

		// Moving to a smaller coordinate puts the new place before the old cell, so the segment is
		// inserted first and its old cell is then found by scanning on from there. For a moment
		// the same object sits in two cells, which is why the old one is removed by cell.
		if (coord < segMod.coord)
		{

			added = false;

			ListCell cell = segments.firstCell();
			for (; cell != null && !added; cell = segments.nextCell(cell))
			{
				if (ABRT)
					return;

				double coordAdd = ((Segment) cell.getInfo()).coord;
				if (coordAdd < coord)
					continue;

				// If the same edge already has a segment at the target coordinate, nothing is
				// inserted and the scan below removes segMod, leaving only the existing segment.
				if (coordAdd == coord)
				{
					Segment segAdd = (Segment) cell.getInfo();
					if (segAdd.edge != segMod.edge)
						continue;
					// edge already has a segment on coord
					break;
				}
				// add before cell
				segMod.setCoord(coord);
				segments.insertBefore(segMod, cell);
				added = true;
				break;
			} // for cell

			// remove the old cell of segMod, which follows
			for (; cell != null; cell = segments.nextCell(cell))
			{
				if (ABRT)
					return;

				Segment segment = (Segment) cell.getInfo();
				if (segment == segMod)
				{
					segments.removeCell(cell);
					return;
				}
			} // for cell

		}
		else
		{
			// Moving to a larger coordinate: the old cell is removed first and the search for the
			// insertion point goes on from it, since every earlier cell has a coordinate no larger
			// than the old one.
			added = false;

			//
			// first try and remove it

			ListCell cell = segments.firstCell();
			for (; cell != null && !added; cell = segments.nextCell(cell))
			{
				if (ABRT)
					break;

				Segment segment = (Segment) cell.getInfo();
				if (segment == segMod)
				{
					segments.removeCell(cell);
					added = true;
					break;
				}
			} // for cell

			added = false;
			for (; cell != null && !added; cell = segments.nextCell(cell))
			{
				if (ABRT)
					break;

				double coordAdd = ((Segment) cell.getInfo()).coord;
				if (coordAdd < coord)
					continue;

				// As in the other branch, an existing segment of the same edge at the target
				// coordinate keeps segMod out of the list, and its coord stays unchanged.
				if (coordAdd == coord)
				{
					Segment segAdd = (Segment) cell.getInfo();
					if (segAdd.edge != segMod.edge)
						continue;
					// edge already has a segment on coord
					added = true;
					break;
				}
				// add before cell
				segMod.setCoord(coord);
				cell = segments.insertBefore(segMod, cell);
				added = true;
			} // for cell

			// No cell has a larger coordinate, so the moved segment is appended at the end.
			if (!added)
			{
				segMod.setCoord(coord);
				segments.add(segMod);
			}
		}

	}

	public double getFirstCoord2()
	{
		// Returns NaN when there are no segments, so callers must test with Double.isNaN rather
		// than compare values.
		if (segments == null || segments.isEmpty())
			return Double.NaN;
		Segment segment = (Segment) segments.first();
		return segment.coord;
	}
	public double getLastCoord()
	{
		if (segments == null || segments.isEmpty())
			return Double.NaN;
		Segment segment = (Segment) segments.last();
		return segment.coord;
	}

	/**
	 * Sorts the segments by ascending coord.
	 */
	public void sortCrossings()
	{
		// Restores ascending coord order, which insertion keeps by itself but direct writes to a
		// segment's public coord field can break.
		if (segments != null)
			segments.sort(new java.util.Comparator() {
				public int compare(Object o1, Object o2) {
					return Double.compare(((Segment) o1).coord, ((Segment) o2).coord);
				}
			});
	}

	public int getEstimateCount(boolean atStart)
	{
		// Index 0 is the start side and 1 the end side; a side without a list counts as zero.
		int index = atStart ? 0 : 1;
		return estimates[index] == null ? 0 : estimates[index].size();
	}

	public Anchor addEstimate(double coord, double level, boolean atStart)
	{
		int index = atStart ? 0 : 1;
		if (estimates[index] == null)
		{
			estimates[index] = new Config();
		}
		Anchor anchor = new Anchor(coord, level);
		estimates[index].add(anchor);
		return anchor;
	}

	public void removeEstimatesAt(double coord)
	{
		boolean ABRT = OrthogonalEdgeRouter.abort;

		for (int cp = 0; cp < 2; cp++)
		{
			if (estimates[cp] == null)
				continue;

			// At most one anchor per side is removed: the first whose coord equals the argument
			// exactly.
			for (NodeIterator ni = estimates[cp].cursor(); ni.hasNext();)
			{
				if (ABRT)
					return;

				Anchor anchor = (Anchor) ni.current();

				if (coord == anchor.coord)
				{
					estimates[cp].remove(ni);
					break;
				}
				ni.next();
			}
		}
	}

	public Config getEstimates(boolean atStart)
	{
		int index = atStart ? 0 : 1;
		return estimates[index];
	}

	public void printEstimates(boolean atStart)
	{
		System.out.println("____DEBUG_printEstCoordsSpaceInfos()");
		int index = atStart ? 0 : 1;
		if (estimates[index] == null)
		{
			System.out.println("  no estimated coords[" + index + "] available");
			return;
		}

		System.out.println("  estimated coords[" + index + "] = " + estimates[index]);
	}

	public void setFixed(boolean fixed)
	{
		this.fixed = fixed;
	}
	public boolean getFixed()
	{
		return this.fixed;
	}

	public void clearEstimates(boolean atStart)
	{
		int cp = atStart ? 0 : 1;
		if (estimates[cp] != null)
		{
			estimates[cp].clear();
		}
	}

	public void addRegSegment(Segment segOld)
	{
		boolean ABRT = OrthogonalEdgeRouter.abort;

		// Here the axes swap roles relative to addSegment: the segment's coord must lie within the
		// bounds, and its range must overlap the open span (minCoord, maxCoord), so a range that
		// only touches an end is rejected.
		if (segOld.coord < getLowerBound() || segOld.coord > getUpperBound())
			return;
		if (segOld.max <= getMinCoord() || segOld.min >= getMaxCoord())
			return;

		// Clips the range to the coordinate span: max holds the clipped start and min the clipped
		// end, and the Segment constructor orders them anyway. Range 5..15 on a span of 0..10
		// becomes 5..10.
		double max = Math.max(getMinCoord(), segOld.min);
		double min = Math.min(getMaxCoord(), segOld.max);

		//
		// step 1 - create segment
		//
		Segment segment = null;
		boolean added = false;

		//
		// step 2 - put it into the list
		// walk from lower coordinate to upper
		// find right spot for segment;
		// the list is sorted by coord, and the new segment
		// is inserted before the first cell with a larger coord

		if (regSegments == null)
		{
			regSegments = new Config();

			segment = new Segment(segOld.edge, segOld.coord, max, min);
			regSegments.add(segment);
			regDirty = true;
			return;
		}

		// Same ordered insertion as addSegment: one entry per edge and coord, placed after other
		// edges at an equal coord and before the first larger one.
		for (ListCell cell = regSegments.firstCell(); cell != null && !added; cell = regSegments.nextCell(cell))
		{
			if (ABRT)
				break;

			double coordTest = ((Segment) cell.getInfo()).coord;
			if (coordTest < segOld.coord)
				continue; // skip to first segment on coord

			if (coordTest == segOld.coord)
			{
				Segment segTest = (Segment) cell.getInfo();
				if (segTest.edge != segOld.edge)
					continue; // skip other edges on the same coord
				added = true; // edge already has a segment on coord
				break;
			}

			// add before cell
			segment = new Segment(segOld.edge, segOld.coord, max, min);
			cell = regSegments.insertBefore(segment, cell);
			added = true;
		}
		if (!added)
		{
			segment = new Segment(segOld.edge, segOld.coord, max, min);
			regSegments.add(segment);
		}
	}

	public boolean hasOverlap(double min, double max, Edge edge)
	{
		boolean ABRT = OrthogonalEdgeRouter.abort;

		if (regSegments == null)
			return false;

		boolean overlap = false;
		boolean limit = false;
		for (NodeIterator ni = regSegments.cursor(); ni.hasNext();)
		{
			if (ABRT)
				return limit;

			if (limit)
				break;
			Segment seg = (Segment) ni.current();

			// The max argument is compared with a segment's coord and min with its range,
			// inclusive at both ends, and only other edges' segments count: a segment of another
			// edge at coord 7 spanning 2..9 makes hasOverlap(4, 7, e) true.
			if (seg.coord == max && seg.edge != edge)
			{
				if (min >= seg.min && min <= seg.max)
				{
					limit = true;
					overlap = true;
				}
			}
			// Because the list is sorted by coord, the scan ends after the first segment lying
			// beyond max.
			if (seg.coord > max)
			{
				limit = true;
			}
			ni.next();
		}
		return overlap;
	}

	public void clearRegSegments()
	{
		if (regSegments != null && regDirty)
			regSegments.clear();
	}

	public int countBends(DataMap pathMap, DataMap rpRpMap)
	{
		boolean ABRT = OrthogonalEdgeRouter.abort;

		if (bendCount != -1)
			return bendCount;

		int bends = 0;
		double lastCoord = getMinCoord() - 1;

		// Counts each strictly larger coordinate once, so on the ascending list this is the number
		// of distinct coordinates: coords 1, 1, 3, 5 give 3.
		for (NodeIterator ni = segments.cursor(); ni.hasNext();)
		{
			if (ABRT)
				return bends;

			Segment segment = (Segment) ni.current();

			if (segment.coord > lastCoord)
			{
				lastCoord = segment.coord;
				bends++;
			}
			ni.next();
		}
		return bends;
	}

	/**
	 * Estimated position on the track, with coord along it and level as passed at creation; the
	 * other fields start at their defaults and are set by callers.
	 */
	static class Anchor
	{
		public double coord;
		public double level;
		public boolean horizontal;
		/**
		 * Set on the anchors that stand for a group of segments already on the track.
		 */
		public boolean reserved;
		public Node node;
		Anchor(double coord, double level)
		{
			this.coord = coord;
			this.level = level;
		}
		public String toString()
		{
			return "c=" + coord + "/" + "l=" + level;
		}
	}

	/**
	 * Entry of the segment lists: one edge's stretch at a given coord. Edge and range are final,
	 * while coord stays writable.
	 */
	static class Segment
	{
		public final Edge edge;
		public double coord;
		public final double min, max;

		public app.geometry.Segment getNode()
		{
			return node;
		}

		public void setNode(app.geometry.Segment node)
		{
			this.node = node;
		}

		public app.geometry.Segment node;

		Segment(Edge edge, double coord, double min, double max)
		{
			this.edge = edge;
			this.coord = coord;
			// Orders the two range ends, so Segment(e, c, 9, 4) stores min 4 and max 9.
			this.max = Math.max(min, max);
			this.min = Math.min(min, max);
		}

		private void setCoord(double coord)
		{
			this.coord = coord;
		}

		public String toString()
		{
			return "[e=" + edge + "; coord=" + coord + "; " + "from=" + min + "; to=" + max + "]";
		}
	}

}
