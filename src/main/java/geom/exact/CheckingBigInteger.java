package geom.exact;

import java.math.BigInteger;

/**
 * For debugging purposes. We delegate all operations to a WordInteger and mirror the
 * computations on a BigInteger; the results of both should be the same.
 */
class CheckingBigInteger implements ExactNumber {

    /**
     * Each result is computed twice, once by value and once by control. The constructor compares
     * the two, so every result is checked when it is created.
     */
    BigInteger control;
    WordInteger value;

    /**
     * Constructor with long.
     *
     * @param l long
     */
    public CheckingBigInteger(long l) {
        this(WordInteger.valueOf(l), BigInteger.valueOf(l));
    }

    /**
     * Constructor
     *
     * @param value   WordInteger
     * @param control BigInteger
     */
    private CheckingBigInteger(WordInteger value, BigInteger control) {
        this.value = value;
        this.control = control;
        // A mismatch throws IllegalStateException before the object can be used.
        verify();
    }

    /**
     * Extra verification
     */
    private void verify() {
        // This relies on toHexString using BigInteger.toString(16)'s format: lowercase, no leading
        // zeros, a leading '-', and "0" for zero.
        if (!value.toHexString().equals(control.toString(16))) {
            throw new IllegalStateException("Value is not equal to control");
        }
    }

    /**
     * Adds another CheckingBigInteger.
     *
     * @param f1 ExactNumber
     * @return ExactNumber
     */
    public ExactNumber add(ExactNumber f1) {
        // Both operands must be CheckingBigIntegers. Any other ExactNumber throws
        // IllegalArgumentException.
        if (f1 instanceof CheckingBigInteger) {
            CheckingBigInteger cnt = (CheckingBigInteger) f1;
            return new CheckingBigInteger(
                    value.add(cnt.value),
                    control.add(cnt.control));
        } else {
            throw new IllegalArgumentException("Argument not a CheckingBigIntegerNT");
        }
    }

    /**
     * Subtracts another CheckingBigInteger.
     *
     * @param f1 ExactNumber
     * @return ExactNumber
     */
    public ExactNumber subtract(ExactNumber f1) {
        if (f1 instanceof CheckingBigInteger) {
            CheckingBigInteger cnt = (CheckingBigInteger) f1;
            return new CheckingBigInteger(
                    value.subtract(cnt.value),
                    control.subtract(cnt.control));
        } else {
            throw new IllegalArgumentException("Argument not a CheckingBigIntegerNT");
        }
    }

    /**
     * Multiplies with another CheckingBigInteger.
     *
     * @param f1 ExactNumber
     * @return ExactNumber
     */
    public ExactNumber multiply(ExactNumber f1) {
        if (f1 instanceof CheckingBigInteger) {
            CheckingBigInteger cnt = (CheckingBigInteger) f1;
            return new CheckingBigInteger(
                    value.multiply(cnt.value),
                    control.multiply(cnt.control));
        } else {
            throw new IllegalArgumentException("Argument not a CheckingBigIntegerNT");
        }
    }

    /**
     * The sign, checked against the control.
     *
     * @return int
     */
    public int signum() {
        int sign = value.getSign();
        if (sign != control.signum()) {
            throw new IllegalStateException("Sign is not equal to control");
        }
        return sign;
    }

    /**
     * Negates this value.
     *
     * @return ExactNumber
     */
    public ExactNumber negate() {
        return new CheckingBigInteger(
                value.negate(),
                control.negate());
    }

    /**
     * Compares with another CheckingBigInteger, checked against the control.
     *
     * @param o Object
     * @return int
     */
    public int compareTo(Object o) {
        if (o instanceof CheckingBigInteger) {
            CheckingBigInteger cnt = (CheckingBigInteger) o;
            int cmp = value.compareTo(cnt.value);
            int cmpc = control.compareTo(cnt.control);
            // The two results must be equal, not just of the same sign.
            if (cmp != cmpc) {
                throw new IllegalStateException("Comparison is not equal to control");
            }
            return cmp;
        } else {
            throw new IllegalArgumentException("Argument not a CheckingBigIntegerNT");
        }
    }

    /**
     * Equality, checked against the control.
     *
     * @param o Object
     * @return boolean
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CheckingBigInteger)) {
            return false;
        }
        CheckingBigInteger cnt = (CheckingBigInteger) o;
        boolean equals = value.equals(cnt.value);
        boolean controlEquals = control.equals(cnt.control);
        if (equals != controlEquals) {
            throw new IllegalStateException("Different equality for value and control");
        }
        return equals;
    }

    /**
     * The hash code of the value.
     *
     * @return int
     */
    public int hashCode() {
        // Consistent with equals, since equal objects must have equal values.
        return value.hashCode();
    }

    /**
     * The double value, checked against the control.
     *
     * @return double
     */
    public double doubleValue() {
        double valueDouble = value.doubleValue(),
                controlDouble = control.doubleValue();
        // The tolerance is relative because doubleValue reads only the top three words. For zero
        // both sides are 0.0, and the check passes.
        if (Math.abs(valueDouble - controlDouble) > Math.abs(1E-7 * valueDouble)) {
            throw new IllegalStateException("Double value is not equal to control");
        }
        return valueDouble;
    }

}
