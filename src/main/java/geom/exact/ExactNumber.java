/*
 * Integer arithmetic for exact coordinates: sum, difference, product, negation, sign, order and
 * double value.
 */
package geom.exact;

interface ExactNumber {

	ExactNumber add(ExactNumber other);

	ExactNumber subtract(ExactNumber other);

	ExactNumber multiply(ExactNumber other);

	int signum();

	ExactNumber negate();

	int compareTo(Object other);

	double doubleValue();

}
