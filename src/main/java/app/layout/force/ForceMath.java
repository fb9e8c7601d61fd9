/*
 * Static numeric helpers for the force models: integer powers by repeated squaring, parity tests,
 * and a standard deviation taken from running sums.
 */
package app.layout.force;

class ForceMath {

    private ForceMath() {
    }

    /**
     * Exponents 0 to 5 are multiplied out directly, larger ones are reduced by squaring, and a
     * negative exponent throws.
     */
    static double power(double v, int i) {
        boolean booleandebug = ForceLayout.debugFlag;
        while (true) {
            if(i < 0) {
                throw new IllegalArgumentException("Negative exponents not allowed");
            }
            switch (i)
            {
            case 0:
                return 1.0D;

            case 1:
                return v;

            case 2:
                return v * v;

            case 3:
                return v * v * v;

            case 4:
                return v * v * v * v;

            case 5:
                return v * v * v * v * v;
            }
            // With the debug flag off, an even exponent squares the base, halves the exponent and
            // loops, so exponent 8 on base 2 becomes exponent 4 on base 4.
            if(isEven(i)) {
                v *= v;
                i >>= 1;
                if(!booleandebug) {
                    continue;
                }
            }
            // An odd exponent above 5 takes out one factor. Subtraction binds before the shift, so
            // power(2, 7) is 2 × power(4, 3) = 128.
            return v * power(v * v, i - 1 >> 1);
        }
    }

    static boolean isOdd(long l) {
        return (l & 1L) == 1L;
    }

    static boolean isEven(long l) {
        return (l & 1L) == 0L;
    }

    static double standardDeviation(int i, double d, double d1) {
        if(i == 0) {
            return 0.0D;
        }
        if(i == 1) {
            return 0.0D;
        }
        if(d == 0.0D && d1 == 0.0D) {
            return 0.0D;
        }
        // If d is the sum and d1 the sum of squares, values 1 and 3 give 2·10 − 16 = 4, and the
        // result is sqrt(4/2) ≈ 1.41. Rounding can push this below zero, which returns 0.
        double d2 = (double) i * d1 - d * d;
        if(d2 < 0.0D) {
            return 0.0D;
        }
        double d3 = Math.sqrt(d2 / ((double) i * (i - 1)));
        if(d3 < 0.001D) {
            return 0.0D;
        }
        if(Double.isNaN(d3)) {
            throw new IllegalArgumentException("deviation is NaN");
        } else {
            return d3;
        }
    }
}
