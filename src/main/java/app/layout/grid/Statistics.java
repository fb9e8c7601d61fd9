/*
 * Sample standard deviation from a count, a sum and a sum of squares.
 */
package app.layout.grid;

public class Statistics {

  public static double deviation(int count, double xsum, double qsum) {
    if (count == 0) return 0;
    if (count == 1) return 0;
    if (xsum == 0 && qsum == 0) return 0;
    // For example, values 1 and 3 give count 2, xsum 4 and qsum 10, so d is 4 and the result is
    // sqrt(2).
    double d = count * qsum - xsum * xsum;
    if (d < 0) return 0;
    double res = Math.sqrt(d / ((double) count * (count - 1)));
    if (res < 1e-3) return 0.0;
    if (Double.isNaN(res)) throw new IllegalArgumentException("deviation is NaN");
    return res;
  }

}
