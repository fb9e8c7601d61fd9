package app.layout;

import app.geometry.GeometryUtils;
import app.geometry.Point2;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.ListCell;

/**
 * Layout stage which removes edge bends that lie on a straight line with their neighbors.
 * Bends are also checked after rounding their coordinates to the configured number of
 * decimal places.
 */
public class BendSimplifier extends AbstractLayoutStage {
	/**
	 * Number of decimal places kept by roundPoint; with 2, 3.14159 rounds to 3.14.
	 */
	private double precision = 2;
	private boolean orthogonalOnly;

	public boolean canLayout(LayoutGraph graph) {
		return true;
	}

	public double getPrecision() {
		return precision;
	}

	public void setPrecision(double precision) {
		this.precision = precision;
	}

	public boolean isOrthogonalOnly() {
		return orthogonalOnly;
	}

	public void setOrthogonalOnly(boolean orthogonalOnly) {
		this.orthogonalOnly = orthogonalOnly;
	}

	/**
	 * Invokes the layout algorithm of its child and then removes bends that lie on a straight
	 * line with their neighbors, either exactly or after rounding.
	 */
	public void doLayout(LayoutGraph graph) {
		doLayoutCore(graph);
		EdgeCursor ec = graph.getEdgeCursor();
		while (ec.ok()) {
			Edge oe = ec.edge();
			LayoutPath path = graph.getLabelLayout(oe);
			// Adding the source and target points gives at least three points, so the first window
			// below always exists.
			if (path.getPointCount() >= 1) {
				Config points = new Config();
				points.add(graph.getSourcePoint(oe));
				for (int i = 0; i < path.getPointCount(); i++) {
					points.add(path.getPoint(i));
				}
				points.add(graph.getTargetPoint(oe));
				int size = points.size();
				ListCell cell = points.firstCell();
				ListCell rcell = cell.next();
				Point2 leftPoint = (Point2) cell.getValue();
				Point2 midPoint = (Point2) rcell.getValue();
				cell = rcell.next();
				while (cell != null) {
					Point2 rightPoint = (Point2) cell.getValue();
					boolean removable = isRemovableBend(leftPoint, midPoint, rightPoint);
					// When a bend is removed leftPoint stays, so a run of collinear bends
					// collapses into one segment measured from the same start.
					if (removable) {
						points.removeCell(rcell);
					} else {
						if (isRemovableBend(roundPoint(leftPoint), roundPoint(midPoint), roundPoint(rightPoint))) {
							points.removeCell(rcell);
						} else {
							leftPoint = midPoint;
						}
					}
					rcell = cell;
					midPoint = rightPoint;
					cell = cell.next();
				}
				// The path is rewritten only when some bend was removed.
				if (size != points.size()) {
					// drop the source and target points again before storing the bends
					points.popFirst();
					points.popLast();
					graph.setBendsFromList(oe, points);
				}
			}
			ec.next();
		}
	}

	private boolean isRemovableBend(Point2 lp, Point2 mp, Point2 rp) {
		return GeometryUtils.isCollinear(lp, mp, rp) && (!orthogonalOnly || hasSameTurnDirection(lp, mp, rp));
	}

	/**
	 * True when the path keeps moving the same way on both axes. For (0,0), (5,0), (2,0) the x
	 * step reverses, so that bend is kept although collinear.
	 */
	private boolean hasSameTurnDirection(Point2 lp, Point2 mp, Point2 rp) {
		return (lp.x > mp.x) == (mp.x > rp.x) && (lp.y > mp.y) == (mp.y > rp.y);
	}

	private Point2 roundPoint(Point2 p) {
		double factor = Math.pow(10, precision);
		// Math.rint rounds halves to even: with precision 2, 0.125 becomes 12.5, then 12, giving
		// 0.12.
		double x = Math.rint(p.getX() * factor) / factor;
		double y = Math.rint(p.getY() * factor) / factor;
		return new Point2(x, y);
	}

}
