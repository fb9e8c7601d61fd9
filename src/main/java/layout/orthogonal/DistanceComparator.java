package layout.orthogonal;

import java.util.Comparator;

import app.geometry.Point2;

/**
 * Compares segments by their distance to a reference point.
 */

 
 class DistanceComparator implements Comparator {
   
   /**
    * Reference point used for calculating distances
    */
   
   private Point2 p;
   
   
   public DistanceComparator(Point2 p) {
     this.p = p;
   }
   
  /**
   * Lets one comparator be reused for another reference point; the point must be set before
   * compare.
   */
  public void setPoint(Point2 p) {
     this.p = p;
  }

   /**
    * Nulls sort first. A vertical segment is measured by its x distance to p, a horizontal one by
    * its y distance; with OrthogonalEdgeRouter.alternate set, vertical segments use y instead. Example:
    * p=(0,0), vertical centre (3,10) gives 3.
    */
   public int compare(Object o1, Object o2) {
     
     boolean cont = OrthogonalEdgeRouter.alternate;
    OrthogonalSegment first = (OrthogonalSegment) o1;
    OrthogonalSegment second = (OrthogonalSegment) o2;
     
    if (first == null && second == null) return 0;
    if (first == null) return -1;
    if (second == null) return 1;
    double d1 = first.isVertical() ? Math.abs(first.getCenterX() - p.x) : Math.abs(first.getCenterY() - p.y);
    if (cont && first.isVertical()) d1 = Math.abs(first.getCenterY() - p.y);
    double d2 = second.isVertical() ? Math.abs(second.getCenterX() - p.x) : Math.abs(second.getCenterY() - p.y);
    if (cont && second.isVertical()) d2 = Math.abs(second.getCenterY() - p.y);

   if (d1 < d2) return -1;
   else if (d1 > d2) return 1;
   else return 0;
    
   }
 }
