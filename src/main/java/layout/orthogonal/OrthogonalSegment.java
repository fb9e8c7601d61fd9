/*
 * Holds one axis-parallel piece of an edge route as a start and end point, an orientation flag,
 * the port configs at its two ends, two flags and a float range. Its coordinate accessors read x
 * or y of the endpoints depending on the orientation and, for some of them, on
 * OrthogonalEdgeRouter.useAltBranch.
 */
package layout.orthogonal;

import app.geometry.Point2;
import y.graph.Config;

class OrthogonalSegment {

    public Point2 start;
    public Point2 end;

    /**
     * The two ports at the ends of this segment
     */
    private Config[] ports;

    protected boolean vertical;

    private boolean flagged;
    
    boolean tmpFlag;

    /**
     * The range starts inverted, with the minimum above the maximum, so it holds no values until
     * both bounds are set.
     */
    float minValue = Float.MAX_VALUE;
    float maxValue = -Float.MAX_VALUE;

    public OrthogonalSegment(double x1, double y1, double x2, double y2, boolean vert) {
        start = new Point2(x1, y1);
        end = new Point2(x2, y2);
        ports = new Config[2];
        this.vertical = vert;
    }

    public void setPorts(Config p1, Config p2) {
        ports[0] = p1;
        ports[1] = p2;
    }

    public void setFlagged() {
        flagged = true;
    }

    public Config getSourcePort() {
        return ports[0];
    }

    public Config getTargetPort() {
        return ports[1];
    }
     
    /**
     * For a vertical segment with useAltBranch off this is end.y minus start.y, otherwise end.x
     * minus start.x, so it is negative when the end lies before the start. Example: vertical
     * (2,0)-(2,5) gives 5 here and 0 from getWidth.
     */
    public double getLength() {
        return vertical ?
        (OrthogonalEdgeRouter.useAltBranch ? end.x - start.x : end.y - start.y)
        :
        end.x - start.x;
    }

    /**
     * The difference along the other axis, 0 for a segment of no thickness; with useAltBranch on,
     * a vertical segment uses y here and x in getLength.
     */
    public double getWidth() {
        return vertical ?
        (OrthogonalEdgeRouter.useAltBranch ? end.y - start.y : end.x - start.x)
        :
        end.y - start.y;
    }

    public double getCenterX() {
        return (start.x + end.x) / 2.0;
    }

    public double getCenterY() {
        return (start.y + end.y) / 2.0;
    }

    /**
     * For a vertical segment this is the x it lies on unless useAltBranch is set, in which case it
     * is start.y; a horizontal segment gives start.y, the y it lies on.
     */
    public double getFirstCoord() {
        return vertical ?
        (OrthogonalEdgeRouter.useAltBranch ? start.y : start.x)
        :
        start.y;
    }

    public double getSecondCoord() {
        return vertical ?
        (OrthogonalEdgeRouter.useAltBranch ? end.y : end.x)
        :
        end.y;
        
    }

    /**
     * Unlike getFirstCoord, these ignore useAltBranch and give the position along the segment's
     * own direction, y for vertical and x for horizontal.
     */
    public double getStartCoord() {
        return vertical ? start.y : start.x;
    }

    public double getEndCoord() {
        return vertical ? end.y : end.x;
    }

    public boolean isVertical() {
        return vertical;
    }

    public boolean isFlagged() {
        return flagged;
    }

	public String toString() {
        return "[" + (vertical ? "vertical" : "horizontal") + ";(" + start + ")(" + end + ")]";
	}

}
