package layout.orthogonal;

import java.math.BigDecimal;

/**
 * Internal helper class for rounding.
 */
class Rounding {
  
  private Rounding() {}
  
  /**
   * Rounds the specified value downwards to the given number of decimal places.
   * @return the rounded number
   */
  static double floor(double d, int scale) {
    return scale(d, scale, BigDecimal.ROUND_FLOOR);
  }
  
  /**
   * Rounds the specified value upwards to the given number of decimal places.
   * @return the rounded number.
   */
  static double ceil(double d, int scale) {
    return scale(d, scale, BigDecimal.ROUND_CEILING);
  }
  
  /**
   * Internally scales the specified value, starting from its double string representation.
   * The scaling is done using the specified rounding mode.
   * @param d the double value
   * @param scale the value of decimal places in the rounded result
   * @param roundingMode the rounding value
   * @return the scaled double value.
   * @see BigDecimal#ROUND_FLOOR
   * @see BigDecimal#ROUND_CEILING
   * @see BigDecimal#ROUND_HALF_UP
   */
  private static double scale(double d, int scale, int roundingMode) {
    // Starting from the shortest decimal string avoids the binary expansion: ceil(0.1, 1) stays
    // 0.1 instead of 0.2. NaN or infinite d makes the BigDecimal constructor throw
    // NumberFormatException. A negative scale rounds to tens: floor(1234.5, -2) is 1200.0.
    BigDecimal b = new BigDecimal(Double.toString(d));
    return b.setScale(scale, roundingMode).doubleValue();
  }
  
  /** Rounds the specified value half up */
  static double roundHalfUp(double d, int scale) {

    // Example: roundHalfUp(2.345, 2) is 2.35 and floor(-1.25, 1) is -1.3.
    return scale(d, scale, BigDecimal.ROUND_HALF_UP);
  }
  
  
}
