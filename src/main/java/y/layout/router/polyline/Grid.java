/*
 * Models a one-dimensional grid of points spaced step apart, offset by startOffset or endOffset
 * depending on the edgeDirection flag, which CellBorder callers derive from !isHorizontal().
 * floorIndex and ceilIndex find the grid indices just below or just above a position. fits,
 * clipInterval and snapTo build on them to test, trim or snap intervals to grid points. snapTo
 * first runs findStepIndex, so a range holding no usable grid point yields positive infinity,
 * which distanceTo passes on.
 */
package y.layout.router.polyline;

public final class Grid {
   private static final double UNIT = 1.0D;
   private static final double EPSILON = 1.0E-6D;
   private final double startOffset;
   private final double endOffset;
   private final double step;

   public Grid(double startOffset, double endOffset, double step) {
      super();
      this.startOffset = startOffset;
      this.endOffset = endOffset;
      // A step below 1 is raised to 1, so the divisions by step in floorIndex and ceilIndex never
      // divide by zero or by a negative.
      this.step = Math.max(1.0D, step);
   }

   public double getStartOffset() {
      return this.startOffset;
   }

   public double getEndOffset() {
      return this.endOffset;
   }

   public double getStep() {
      return this.step;
   }

   boolean fits(Interval range, boolean edgeDirection) {
      // -1.7976931348623157E308 is -Double.MAX_VALUE, so a range open at either end always counts
      // as fitting.
      if (range.getLow() != -1.7976931348623157E308D && range.getHigh() != Double.MAX_VALUE) {
         int floorLow = this.floorIndex(range.getLow(), edgeDirection);
         double limit = this.pointAt(floorLow, edgeDirection);
         // limit is the grid point strictly below low, so limit + step is the first point at or
         // above low; it fits when that point is at most high, with 1e-6 slack. E.g. offset 0,
         // step 10, range [12,18]: limit 10, 20 > 18, so false.
         return this.step + limit <= 1.0E-6D + range.getHigh();
      } else {
         return true;
      }
   }

   // Halves the grid cell until it fits below the range's upper bound; -1 if it never does within maxSteps.
   int findStepIndex(Interval range, boolean edgeDirection, int maxSteps) {
      boolean abort = RouterBase.abortRequested;
      if (range.getLow() != -1.7976931348623157E308D && range.getHigh() != Double.MAX_VALUE) {
         int floorLow = this.floorIndex(range.getLow(), edgeDirection);
         double low = this.pointAt(floorLow, edgeDirection);
         double high = low + this.step;
         int iter = 0;

         while(iter <= maxSteps) {
            double t = 1.0E-6D + range.getHigh();
            int signum = high < t ? -1 : (high == t ? 0 : 1);
            if (abort) {
               return signum;
            }

            if (signum <= 0) {
               return iter;
            }

            // Bisection keeps the cell's upper end at or above the range's low bound: the lower
            // half is dropped only while the midpoint lies below it, so iter counts the halvings
            // needed to reach the range.
            double mid = (low + high) / 2.0D;
            if (mid < range.getLow() - 1.0E-6D) {
               low = mid;
               if (abort) {
                  high = mid;
               }
            } else {
               high = mid;
            }

            ++iter;
            if (abort) {
               break;
            }
         }

         return -1;
      } else {
         return 0;
      }
   }

   boolean fits(CellBorder edge) {
      return this.fits(edge.getInterval(), !edge.isHorizontal());
   }

   double pointAt(int stepIndex, boolean edgeDirection) {
      return (double)stepIndex * this.step + (edgeDirection ? this.startOffset : this.endOffset);
   }

   int floorIndex(double position, boolean edgeDirection) {
      double dt = position - (edgeDirection ? this.startOffset : this.endOffset);
      // Subtracting 1e-6 before flooring, then stepping back when the point is not below position,
      // gives the largest index whose point lies strictly below position: offset 0, step 10,
      // position 20 gives floor(1.999999) = 1, point 10.
      double d = Math.floor(dt / this.step - 1.0E-6D);
      return this.pointAt((int)d, edgeDirection) >= position ? (int)(d - 1.0D) : (int)d;
   }

   int ceilIndex(double position, boolean edgeDirection) {
      double dt = position - (edgeDirection ? this.startOffset : this.endOffset);
      // This mirrors floorIndex and gives the smallest index strictly above position: position 20
      // gives ceil(2.000001) = 3, point 30.
      double d = Math.ceil(dt / this.step + 1.0E-6D);
      return this.pointAt((int)d, edgeDirection) <= position ? (int)(d + 1.0D) : (int)d;
   }

   CellBorder restrict(CellBorder edge) {
      Interval range = this.clipInterval(edge.getInterval(), !edge.isHorizontal());
      // The result is null when no grid point lies inside the border's interval.
      return range != null ? new CellBorder(range, edge.getCoordinate(), edge.isVertical()) : null;
   }

   Interval clipInterval(Interval range, boolean edgeDirection) {
      int floorLow = this.floorIndex(range.getLow(), edgeDirection);
      int ceilHigh = this.ceilIndex(range.getHigh(), edgeDirection);
      // floorLow+1 to ceilHigh-1 are the grid points inside the closed range: [20,40] with step 10
      // gives indices 2 to 4, while [21,29] has none and yields null.
      if (ceilHigh - 1 >= floorLow + 1) {
         double low = this.pointAt(floorLow + 1, edgeDirection);
         double high = this.pointAt(ceilHigh - 1, edgeDirection);
         return new Interval(low, high);
      } else {
         return null;
      }
   }

   double snapTo(double point, Interval range, boolean edgeDirection) {
      return this.snapTo(point, range, edgeDirection, 0);
   }

   double snapTo(double point, Interval range, boolean edgeDirection, int maxSteps) {
      boolean abort = RouterBase.abortRequested;
      // With maxSteps 0, as from the three-argument overload, the loop below does not run and the
      // candidates are the two grid points around the clamped point.
      if (this.findStepIndex(range, edgeDirection, maxSteps) >= 0) {
         double clamped = range.clamp(point);
         int floorIndex = this.floorIndex(clamped, edgeDirection);
         double low = this.pointAt(floorIndex, edgeDirection);
         double high = low + this.step;
         int iter = 0;
         int signum;

         while(true) {
            if (iter < maxSteps) {
               // Each pass halves the cell toward clamped and keeps low < clamped <= high.
               double mid = (low + high) / 2.0D;
               signum = mid > clamped ? 1 : (mid == clamped ? 0 : -1);
               if (abort) {
                  break;
               }

               if (signum >= 0) {
                  high = mid;
                  if (abort) {
                     low = mid;
                  }
               } else {
                  low = mid;
               }

               ++iter;
               if (!abort) {
                  continue;
               }
            }

            double lowDistance = Math.abs(low - point);
            double highDistance = Math.abs(high - point);
            // A tie favours low.
            signum = lowDistance < highDistance ? -1 : (lowDistance == highDistance ? 0 : 1);
            break;
         }

         boolean favorLow = signum <= 0;
         double lowDelta = range.distanceTo(low);
         double highDelta = range.distanceTo(high);
         // The favoured low is kept only if range.distanceTo reports it below 1e-6. Otherwise low
         // still wins when high lies off the range and low is nearer; if not, high is returned.
         // E.g. step 10, point 14: candidates 10 and 20, distances 4 and 6 favour 10.
         if (favorLow && lowDelta < 1.0E-6D || highDelta > 1.0E-6D && lowDelta < highDelta) {
            return low;
         } else {
            return high;
         }
      }

      return Double.POSITIVE_INFINITY;
   }

   double snapTo(double point, CellBorder edge) {
      return this.snapTo(point, edge.getInterval(), !edge.isHorizontal());
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("Grid[");
      sb.append("(").append(this.startOffset).append(";").append(this.endOffset).append("); ");
      sb.append(this.step).append("]");
      return sb.toString();
   }

   double distanceTo(double point, CellBorder edge) {
      double snapped = this.snapTo(point, edge);
      // Infinity from snapTo means no grid point fits, so it is passed through instead of being
      // subtracted.
      return snapped == Double.POSITIVE_INFINITY ? Double.POSITIVE_INFINITY : Math.abs(point - snapped);
   }
}
