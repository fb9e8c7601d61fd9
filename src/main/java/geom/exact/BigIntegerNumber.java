/*
 * Holds an exact integer either as a plain long or as a BigInteger, and adds, subtracts,
 * multiplies, negates and compares such values. Each operation stays in long arithmetic when both
 * operands are longs and a bound check rules out overflow. Otherwise both sides are widened
 * through toBigInteger and the result is wrapped in a new instance. The BigInteger constructor
 * checks whether a result fits in a long, so later operations can take the cheap path again.
 */
package geom.exact;

import java.math.BigInteger;

import app.cursor.ArraySorter2;

class BigIntegerNumber implements ExactNumber {
	/**
	 * 2^62 - 1: two same-sign values below this in magnitude sum to less than 2^63, so their long
	 * sum cannot overflow.
	 */
	private static final long MAX_SAFE = 0x3FFFFFFFFFFFFFFFL;

	private static final long MIN_SAFE = -(0x3FFFFFFFFFFFFFFFL);

	/**
	 * When true, longValue and sign hold the value, and bigValue may stay null until toBigInteger
	 * builds it.
	 */
	boolean isLong;
	private long longValue;
	private int sign;
    private BigInteger bigValue;
    /**
     * Leading-zero count cached by estimateBits, -1 until first computed; caching is valid because
     * the value never changes.
     */
    private int bitCache = -1;

	BigIntegerNumber(long aLong ){
    	this.bigValue = null;
		this.isLong = true;
		this.longValue = aLong;
		this.sign = longValue != 0 ? longValue > 0 ? 1 : -1 : 0;
    }

	private BigIntegerNumber(BigInteger bi ){
	    this.bigValue = bi;
    	// bitLength excludes the sign bit, so a value below 64 lies in the long range: 2^63 - 1
    	// has bitLength 63 and narrows, while 2^63 has 64 and stays big.
    	if ( toBigInteger().bitLength() < 64) {
    		this.isLong = true;
    		this.longValue = toBigInteger().longValue();
            this.sign = longValue != 0 ? longValue > 0 ? 1 : -1 : 0;
            if ( !HomogeneousPoint.flipSigns ) {
            	return;
            }
        }

    	this.isLong = false;
	    // In the BigInteger form, longValue and sign are placeholders; signum, compareTo, equals
	    // and doubleValue read bigValue instead.
	    this.longValue = 1;
		this.sign = 0;
    }

	private BigInteger toBigInteger() {
		// Built lazily from longValue, so the long form pays for a BigInteger only when an
		// operation needs one.
		if ( bigValue == null ) {
			bigValue = BigInteger.valueOf(longValue);
		}

		return bigValue;
	}

	public ExactNumber add(ExactNumber other) {
		BigIntegerNumber that = (BigIntegerNumber) other;

		// A long result is tried only when both operands are longs; any case not proven
		// overflow-free below falls through to BigInteger.
		if ( this.isLong && that.isLong ) {
			// no overflow possible: different signs
			if ( sign != that.sign ) {
			    return new BigIntegerNumber( this.longValue + that.longValue );
		    }

			// no overflow if LHS and RHS <= MAX_SAFE:
			if ( sign > 0 && this.longValue < MAX_SAFE && that.longValue < MAX_SAFE ) {
			    // Example: 3 + 5 passes this test and returns 8 as a long, while MAX_SAFE + 1
			    // fails it and is summed as a BigInteger.
			    return new BigIntegerNumber( this.longValue + that.longValue );
		    }

			// no overflow if RHS and LHS >= MIN_SAFE
			if ( sign < 0 && this.longValue > MIN_SAFE && that.longValue > MIN_SAFE ) {
			    return new BigIntegerNumber( this.longValue + that.longValue );
		    }
        }

        return new BigIntegerNumber( this.toBigInteger().add(that.toBigInteger()) );
	}

	public ExactNumber subtract(ExactNumber other) {
		BigIntegerNumber that = (BigIntegerNumber) other;

		// no overflow possible: same signs
		if ( this.isLong && that.isLong ) {
			if ( sign == that.sign ) {
				return new BigIntegerNumber( this.longValue - that.longValue );
			}

			// no overflow if LHS and RHS <= MAX_SAFE:
			if ( sign > 0 && this.longValue < MAX_SAFE && that.longValue > MIN_SAFE ) {
				return new BigIntegerNumber( this.longValue - that.longValue );
			}

			// no overflow if RHS and LHS >= MIN_SAFE
			if ( sign < 0 && this.longValue > MIN_SAFE && that.longValue < MAX_SAFE ) {
				return new BigIntegerNumber( this.longValue - that.longValue );
			}
		}

		return new BigIntegerNumber( this.toBigInteger().subtract(that.toBigInteger()));
	}

	public ExactNumber multiply(ExactNumber other) {
		BigIntegerNumber that = (BigIntegerNumber) other;

		if ( this.isLong && that.isLong ) {
			// no overflow if the leading zero counts add up to more than 64
			if ( this.estimateBits() + that.estimateBits() > 64 ) {
				// Leading-zero counts summing to at least 65 give |a|·|b| < 2^(128-65) = 2^63; for
				// example, 1000 (54 zeros) times 1000 sums to 108 and is multiplied as longs.
				return new BigIntegerNumber(this.longValue * that.longValue);
			}
		}

		return new BigIntegerNumber( this.toBigInteger().multiply(that.toBigInteger()) );
	}

	// number of leading zero bits of the absolute long value
	private int estimateBits(){
		if ( bitCache >= 0 ) {
			return bitCache;
		}
		long k = Math.abs(longValue);

		if ( k == 0L) {
			bitCache = 64;
			return bitCache;
		}

		// Binary search for the highest set bit: each step tests a window and subtracts its width
		// when bits remain above it. For k = 1000, the 8-bit step applies (k becomes 3), then k2 =
		// 1 subtracts 2, giving 64 - 10 = 54.
		int size = 64;
		long k64 = k >> 32;

		if ( k64 != 0L ) {
			size -= 32;
			k     = k64;
		}

		long k32 = k >> 16;

		if ( k32 != 0L ) {
			size -= 16;
			k     = k32;
		}

		long k16 = k >> 8;
		if ( k16 != 0L ) {
			size -= 8;
			k     = k16;
		}

		long k8  = k >> 4;
		if ( k8  != 0L ) {
			size -=  4;
			k     = k8;
		}

		long k4  = k >> 2;
		if ( k4  != 0 ) {
			size -=  2;
			k     = k4;
		}
		long k2  = k >> 1;
		if ( k2  != 0 ) {
			size -=  2;
		} else {
			// k is 1 here, which accounts for the single remaining set bit.
			size -=  k;
		}

		return bitCache = size;
	}

	public int signum() {
		// The long form uses its cached sign; the BigInteger form asks bigValue.
		return isLong ? sign : toBigInteger().signum();
	}

	public ExactNumber negate() {
		// Long.MIN_VALUE has no positive long counterpart, so it is negated as a BigInteger
		// instead of wrapping back to itself.
		return isLong && longValue != Long.MIN_VALUE ? new BigIntegerNumber( -longValue ) : new BigIntegerNumber( toBigInteger().negate());
	}

	public int compareTo(Object o) {
		BigIntegerNumber that = (BigIntegerNumber) o;
		// Pairs that are mixed or both big are compared as BigInteger.
		return this.isLong && that.isLong ? ArraySorter2.compareLongs( longValue, that.longValue ) : this.toBigInteger().compareTo(that.toBigInteger());
	}

	public double doubleValue() {
		if ( isLong ){
			// Longs above 2^53 in magnitude round to the nearest double.
			return longValue;
		} else {
			return toBigInteger().doubleValue();
		}
	}

	public boolean equals(Object o) {
		if ( o == this ) {
			return true;
		}

		if ( ! (o instanceof BigIntegerNumber) ) {
			return false;
		}
		BigIntegerNumber that = (BigIntegerNumber) o;
		// A long-form and a BigInteger-form instance can hold the same value, so mixed pairs are
		// compared as BigInteger.
		if ( this.isLong != that.isLong ) {
			return this.toBigInteger().equals(that.toBigInteger());
		}
		if ( this.isLong) {
			return this.longValue == that.longValue;
		}
		return this.toBigInteger().equals(that.toBigInteger());
	}

	public int hashCode() {
		// Both forms hash through BigInteger, so equal values hash alike whatever their
		// representation.
		return toBigInteger().hashCode();
	}

	public String toString(){
		return isLong ? Long.toString(longValue) : toBigInteger().toString();
	}
}
