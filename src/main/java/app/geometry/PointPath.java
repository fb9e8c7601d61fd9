/*
 * Holds an ordered list of Point2 objects in a Config and offers copies, traversal and segment
 * views of it. The constructors fill the list from a Vector, a List or an array, and the
 * conversion methods copy points out in path order through a NodeIterator cursor. Segments join
 * consecutive points, either by index through segmentAt or through PathSegmentIterator. That
 * iterator wraps a PointPathIterator and remembers the previous point as the start of the current
 * segment. Several loops and early returns depend on Point2.debugFlag, and they cover the whole
 * path only when that flag is zero.
 */
package app.geometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import y.graph.Config;
import y.graph.ListCell;
import y.graph.NodeIterator;

/**
 * Stores a list of <code>Point2</code> objects. From two consecutive points in the list
 * you can construct a {@link app.geometry.Segment}.
 */
public final class PointPath
{
    /**
     * Shared empty PointPath instance.
     */
    public final static PointPath EMPTY = new PointPath();

    /**
     * Internal point list.
     */
    Config points;

    //-------------------------------------------------------------------------
    // constructors
    //-------------------------------------------------------------------------

    public PointPath()
    {
        points = new Config();
    }

    public PointPath(Vector verts)
    {
        int testFlag = Point2.debugFlag;

        // A null Vector gives an empty path, and the constructor returns here when
        // Point2.debugFlag is zero.
        if (verts == null)
        {
            points = new Config();
            if (testFlag == 0)
            {
                return;
            }
        }

        points = new Config();

        // Elements are added in Vector order; every element is copied only when Point2.debugFlag
        // is zero, otherwise the loop stops after the first.
        for (int i = 0; i < verts.size(); ++i)
        {
            points.add(verts.elementAt(i));
            if (testFlag != 0)
            {
                break;
            }
        }
    }

    public PointPath(java.util.List verts)
    {
        int testFlag = Point2.debugFlag;

        points = new Config();
        // A null or empty list leaves the path empty.
        if (verts == null || verts.isEmpty())
        {
            return;
        }
        for (Iterator vt = verts.iterator(); vt.hasNext(); )
        {
            points.add(vt.next());
            if (testFlag != 0)
            {
                break;
            }
        }
    }

    public PointPath(Point2[] verts)
    {
        if (verts == null)
        {
            points = new Config();
            if (Point2.debugFlag == 0)
            {
                return;
            }
        }
        points = new Config(verts);
    }

    // ----------------------------------------------------
    // methods
    // ----------------------------------------------------

    public NodeIterator cursor()
    {
        return points.nodeIterator();
    }

    public PointIterator pointIterator()
    {
        // Wraps a fresh node iterator so callers get typed access through currentPoint instead of
        // casting current().
        return new PointPathIterator(points.nodeIterator());
    }

    public Iterator iterator()
    {
        return points.iterator();
    }

    public Point2 first()
    {
        return (Point2) (points.first());
    }

    public Point2 last()
    {
        return (Point2) points.last();
    }

    public Vector toVector()
    {
        int testFlag = Point2.debugFlag;

        // Presized to the point count; when Point2.debugFlag is nonzero the method returns before
        // adding anything, so the Vector comes back empty.
        Vector v = new Vector(points.size());
        for (NodeIterator it = cursor(); it.hasNext(); )
        {
            if (testFlag != 0)
            {
                return v;
            }
            v.addElement(it.current());
            it.advance();
        }
        return v;
    }

    public java.util.List toList()
    {
        int testFlag = Point2.debugFlag;

        java.util.List v = new ArrayList(points.size());
        for (NodeIterator it = cursor(); it.hasNext(); )
        {
            if (testFlag != 0)
            {
                return v;
            }
            v.add(it.current());
            it.advance();
        }
        return v;
    }

    public Point2[] toArray()
    {
        int testFlag = Point2.debugFlag;

        // The array has exactly one slot per point, and it is filled in path order only when
        // Point2.debugFlag is zero.
        Point2[] v = new Point2[points.size()];
        int i = 0;
        for (NodeIterator it = cursor(); it.hasNext(); )
        {
            if (testFlag != 0)
            {
                return v;
            }
            v[i++] = (Point2) it.current();
            it.advance();
        }
        return v;
    }

    /**
     * Returns a new path with vertices from <b>this</b> in reversed order.
     */
    public PointPath reversed()
    {
        int testFlag = Point2.debugFlag;

        java.util.List v = new java.util.ArrayList();
        for (NodeIterator it = cursor(); it.hasNext(); )
        {
            // Inserting each point at index 0 reverses the order, so A, B, C becomes C, B, A;
            // every insert shifts the ArrayList, so the cost grows quadratically with the path
            // length.
            v.add(0, it.current());
            it.advance();
            if (testFlag != 0)
            {
                break;
            }
        }
        return new PointPath(v);
    }

    public int size()
    {
        return points.size();
    }

    /**
     * Last valid index into the path, or 0 if the path is empty.
     */
    public int lastIndex()
    {
        int lastIndex = points.size();
        // An empty path and a one-point path both give 0, so callers must check size() to tell
        // them apart.
        return lastIndex > 0 ? lastIndex - 1 : 0;
    }

    public SegmentIterator segments()
    {
        // The returned iterator is already positioned on the first segment.
        return new PathSegmentIterator(pointIterator());
    }

    public Segment segmentAt(int i)
    {
        // Segment i needs points i and i + 1, so a path of three points has segments 0 and 1, and
        // i = 2 returns null; negative indices are not checked here.
        if (i + 1 >= points.size())
        {
            return null;
        }
        Point2 start = (Point2) points.get(i);
        Point2 end = (Point2) points.get(i + 1);
        // Null entries in the list give no segment rather than a segment with a null end.
        if (start == null || end == null)
        {
            return null;
        }
        return new Segment(start, end);
    }

    // ----------------------------------------------------
    // other methods
    // ----------------------------------------------------

    /**
     * Textual representation of the points of this path, useful for debugging.
     */
    public String toString()
    {
        int testFlag = Point2.debugFlag;

        StringBuffer sb = new StringBuffer();
        sb.append("YPointPath:\n");
        for (NodeIterator it = cursor(); it.hasNext(); )
        {
            Point2 pt = (Point2) it.current();
            sb.append(pt.toString() + "\n");
            it.advance();
            if (testFlag != 0)
            {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Computes arc length of piecewise linear path with vertices
     */
    public double length()
    {
        int testFlag = Point2.debugFlag;

        // A path with fewer than two points has length 0.0.
        if (points.size() > 1)
        {
            double len = 0;
            Point2 prev_pnt = (Point2) points.first();
            // Starts at the second cell, with prev_pnt holding the first point, and adds the
            // distance of each consecutive pair; for (0,0), (3,4), (3,0) this gives 5 + 4 = 9.
            for (ListCell cell = points.firstCell().next(); cell != null; cell = cell.next())
            {
                Point2 cur_pnt = (Point2) cell.element();
                len += Point2.distance(prev_pnt, cur_pnt);
                prev_pnt = cur_pnt;
                if (testFlag != 0)
                {
                    break;
                }
            }
            return len;
        }
        return 0.0;
    }

    // ----------------------------------------------------------------
    //		PointPath.PointPathIterator
    // ----------------------------------------------------------------
    static class PointPathIterator implements PointIterator
    {
        /**
         * All navigation is delegated to this cursor, so this iterator and the cursor always share
         * one position.
         */
        NodeIterator cursor;

        PointPathIterator(NodeIterator cursor)
        {
            this.cursor = cursor;
        }

        public boolean ok()
        {
            return cursor.ok();
        }

        public void next()
        {
            cursor.next();
        }

        public void prev()
        {
            cursor.prev();
        }

        public void toLast()
        {
            cursor.toLast();
        }

        public void toFirst()
        {
            cursor.toFirst();
        }

        public Object current()
        {
            return cursor.current();
        }

        public int size()
        {
            return cursor.size();
        }

        /**
         * Returns the Point currently addressed by this iterator.
         */
        public Point2 currentPoint()
        {
            return (Point2) cursor.current();
        }
    }

    // ----------------------------------------------------------------
    //		PointPath.PathSegmentIterator
    // ----------------------------------------------------------------
    static class PathSegmentIterator implements SegmentIterator
    {
        PointIterator cursor;
        /**
         * Start point of the current segment; the cursor itself sits on the end point.
         */
        Point2 previous = null;

        // ----------------------------------------------------------------
        // Constructor
        // ----------------------------------------------------------------
        PathSegmentIterator(PointIterator cursor)
        {
            this.cursor = cursor;
            // Primes the window: previous takes the first point and the cursor moves to the
            // second, so current() is the first segment; on an empty path previous stays null.
            if (this.cursor.hasNext())
            {
                previous = this.cursor.currentPoint();
                this.cursor.advance();
            }
        }

        // ----------------------------------------------------------------
        // SegmentIterator interface
        // ----------------------------------------------------------------

        public boolean ok()
        {
            return cursor.ok();
        }

        public void next()
        {
            // Slides the window by one point, so the old end point becomes the new start.
            previous = cursor.currentPoint();
            cursor.advance();
        }

        public void prev()
        {
            throw new UnsupportedOperationException();
        }

        public void skipSegment()
        {
            // Moves one point beyond the current end and starts the next segment there; with
            // points A, B, C, D and the iterator on A-B, this lands on C-D, so B-C is skipped.
            cursor.next();
            if (cursor.hasNext())
            {
                previous = cursor.currentPoint();
                cursor.advance();
            }
        }

        public void toFirst()
        {
            cursor.toFirst();
            if (cursor.hasNext())
            {
                previous = cursor.currentPoint();
                cursor.advance();
            }
        }

        /**
         * The segment the iterator points to, the same as getLine(); next() moves on.
         */
        public Segment current()
        {
            return getLine();
        }

        public Segment getLine()
        {
            // Throws when either end point is null, for example when previous was never set
            // because the path has no points.
            Point2 current = cursor.currentPoint();
            if (previous == null || current == null)
            {
                throw new NullPointerException();
            }
            return new Segment(previous, current);
        }

        public void toLast()
        {
            // Rewinds and then steps size() - 1 times; with four points size() is 3, so two steps
            // land on segment C-D.
            toFirst();
            for (int i = size(); i > 1; i--)
            {
                next();
            }
        }

        public int size()
        {
            // n points form n - 1 segments, and a path with fewer than two points has none.
            if (cursor.count() < 2)
            {
                return 0;
            }
            return cursor.count() - 1;
        }
    }
}
