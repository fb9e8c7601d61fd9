/*
 * Holds a closed range of doubles and answers geometric questions about it: containment, overlap,
 * distance, gap, clamping and near equality, with tolerance-based variants beside the exact ones.
 * Static helpers build intersections, unions and axis-aligned rectangles from intervals, and
 * equals with hashCode lets intervals serve as hash keys.
 */
package y.layout.router.polyline;

import app.geometry.Rectangle2;

public class Interval
{
  private final double low;
  private final double high;

  /**
   * Endpoints may come in either order; new Interval(5, 2) stores low 2 and high 5, so low does
   * not exceed high for non-NaN input.
   */
  public Interval(double first, double second)
  {
    this.low = Math.min(first, second);
    this.high = Math.max(first, second);
  }

  public double getLow()
  {
    return this.low;
  }

  public double getHigh()
  {
    return this.high;
  }

  public double center()
  {
    return 0.5D * (this.low + this.high);
  }

  public boolean contains(double value)
  {
    return (value >= this.low) && (value <= this.high);
  }

  public double length()
  {
    return this.high - this.low;
  }

  public boolean overlaps(Interval other)
  {
    return overlapsWithin(other, 0.0D);
  }

  public boolean overlapsWithin(Interval other, double tolerance)
  {
    // The tolerance shrinks this interval at both ends before a closed overlap test, so [0,1] and
    // [1,2] overlap at tolerance 0 but not at 1.0E-6.
    double low1 = this.low + tolerance;
    double high1 = this.high - tolerance;
    return (low1 <= other.high) && (high1 >= other.low);
  }

  public double distanceTo(double value)
  {
    if (value < this.low) {
      return this.low - value;
    }
    if (value > this.high) {
      return value - this.high;
    }
    return 0.0D;
  }

  /**
   * Gives the distance between the facing ends of two disjoint intervals, and 0 when they touch or
   * overlap.
   */
  public double gapTo(Interval other)
  {
    if (this.high < other.low) {
      return other.low - this.high;
    }
    if (this.low > other.high) {
      return this.low - other.high;
    }
    return 0.0D;
  }

  public boolean containsInterval(Interval other)
  {
    return containsWithin(other, 1.0E-006D);
  }

  public boolean containsWithin(Interval other, double tolerance)
  {
    // True when this interval lies inside other widened by tolerance on each side: [2,3] against
    // [1,5] gives true, [1,5] against [2,3] gives false.
    return (other.low - tolerance <= this.low) && (other.high + tolerance >= this.high);
  }

  public double clamp(double value)
  {
    if (value < this.low) {
      return this.low;
    }
    if (value > this.high) {
      return this.high;
    }
    return value;
  }

  public boolean isBelow(Interval other)
  {
    return this.high < other.low;
  }

  public boolean isAbove(Interval other)
  {
    return this.low > other.high;
  }

  public String toString()
  {
    return "[" + this.low + ", " + this.high + "]";
  }

  public boolean nearlyEquals(Interval other)
  {
    return nearlyEqualsWithin(other, 1.0E-006D);
  }

  public boolean nearlyEqualsWithin(Interval other, double tolerance)
  {
    // Both ends must differ by strictly less than the tolerance.
    return (Math.abs(this.low - other.low) < tolerance) && (Math.abs(this.high - other.high) < tolerance);
  }

  public static Interval intersection(Interval first, Interval second)
  {
    // Touching intervals pass the exact overlap test, so [0,1] and [1,2] yield the zero-length
    // interval [1,1].
    if (!first.overlaps(second)) {
      return null;
    }

    return new Interval(Math.max(first.low, second.low), Math.min(first.high, second.high));
  }
  
  public static Interval union(Interval first, Interval second) {
	  return new Interval(Math.min(first.low, second.low), Math.max(first.high, second.high));
  }
  
  public static Interval unionWithValue(Interval interval, double value) {
	  return new Interval(Math.min(interval.low, value), Math.max(interval.high, value));
  }
  
  public static Interval overlapRange(Interval first,Interval second) {
	  double val1=Math.min(first.high,second.high);
	  double val2=Math.max(first.low,second.low);
	  if(val1 > val2){
		 return null;
	  }
	  return new Interval(val1,val2);
  }

  public static Rectangle2 toRectangle(Interval horizontal, Interval vertical)
  {
    // The horizontal interval supplies x and width, the vertical one y and height.
    return new Rectangle2(horizontal.low, vertical.low, horizontal.length(), vertical.length());
  }

  public boolean equals(Object obj)
  {
    if (this == obj) return true; 
    if ((obj == null) || (getClass() != obj.getClass())) return false;

    Interval other = (Interval)obj;

    if (compareDoubles(other.high, this.high) != 0) return false; 
    if (compareDoubles(other.low, this.low) != 0) return false;

    return true;
  }

  public int hashCode()
  {
    // Both zeros hash as 0 bits, so 0.0 and -0.0 share a hash even though equals tells them apart.
    long bits = this.low != 0.0D ? Double.doubleToLongBits(this.low) : 0L;
    int result = (int)(bits ^ bits >>> 32);
    bits = this.high != 0.0D ? Double.doubleToLongBits(this.high) : 0L;
    result = 31 * result + (int)(bits ^ bits >>> 32);
    return result;
  }

  private static int compareDoubles(double first, double second)
  {
    if (first > second) {
      return 1;
    }
    if (first < second) {
      return -1;
    }
    // values that compare neither greater nor smaller (NaN, -0.0 and 0.0) are ordered by their bits
    long firstBits = Double.doubleToLongBits(first);
    long secondBits = Double.doubleToLongBits(second);
    return firstBits == secondBits ? 0 : firstBits > secondBits ? 1 : -1;
  }
}
