package layout.orthogonal;

import y.graph.Edge;
import y.graph.EdgeCursor;
import app.geometry.Point2;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;

/**
 * Moves the end points of every edge that lie outside their node onto the
 * nearest point of the node's bounds, so that the routes start and end on
 * their nodes.
 */
class EdgeBendClamper
{
    void clampBendsToNodes(LayoutGraph graph)
    {
        for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next())
        {
            Edge e = ec.edge();
            Point2 sp = graph.getSourcePoint(e);
            Point2 clamped = clamp(sp, graph.getNodeLayout(e.source()));
            if (clamped != sp)
            {
                graph.setSourcePoint(e, clamped);
            }
            Point2 tp = graph.getTargetPoint(e);
            clamped = clamp(tp, graph.getNodeLayout(e.target()));
            if (clamped != tp)
            {
                graph.setTargetPoint(e, clamped);
            }
        }
    }

    /**
     * Returns the point itself if it lies in the bounds, else the nearest point in them.
     */
    private static Point2 clamp(Point2 p, MutableBounds b)
    {
        double x = Math.max(b.getX(), Math.min(b.getX() + b.getWidth(), p.getX()));
        double y = Math.max(b.getY(), Math.min(b.getY() + b.getHeight(), p.getY()));
        if (x == p.getX() && y == p.getY())
        {
            return p;
        }
        return new Point2(x, y);
    }
}
