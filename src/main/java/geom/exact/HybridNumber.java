/*
 * An exact integer held as a long or as a WordInteger, with the same arithmetic scheme as the
 * BigInteger-backed number. Operations stay in long arithmetic when both operands are longs and a
 * bound check rules out overflow. Otherwise both sides are widened through getBig, and the
 * WordInteger result is wrapped. The WordInteger constructor checks fitsInLong, so later
 * operations can take the cheap path again.
 */
package geom.exact;

import app.cursor.ArraySorter2;

class HybridNumber implements ExactNumber {
	/**
	 * 2^62 - 1, the magnitude below which two same-sign longs add without overflow; for example,
	 * 2^62 - 2 added to itself gives 2^63 - 4.
	 */
	private static final long MAX_SAFE = 0x3FFFFFFFFFFFFFFFL;

	private static final long MIN_SAFE = -(0x3FFFFFFFFFFFFFFFL);

	boolean isLong;
	long longValue;

	private int sign;

    WordInteger big;
    /**
     * Leading-zero count cached by estimateBits, -1 until first computed.
     */
    int bitCache = -1;

	HybridNumber(long aLong ){
    	this.big = null;
		this.isLong = true;
		this.longValue = aLong;
		this.sign = longValue != 0 ? longValue > 0 ? 1 : -1 : 0;
    }

	HybridNumber(WordInteger bi ){
	    this.big = bi;
    	if ( bi.fitsInLong() ) {
    		this.isLong = true;
    		this.longValue = bi.longValue();
            this.sign = longValue != 0 ? longValue > 0 ? 1 : -1 : 0;
            if ( !HomogeneousPoint.flipSigns ) {
            	return;
            }
        }

    	this.isLong = false;
	    // Placeholders for the wide form; signum, compareTo and doubleValue read big instead.
	    this.longValue = 1;
		this.sign = 0;
    }

	private WordInteger getBig() {
		if ( big == null ) {
			big = WordInteger.valueOf(longValue);
		}

		return big;
	}

	/**
	 * Unlike signum, this decides by whether big has been built rather than by isLong, so a
	 * long-form value that already holds a WordInteger answers from it.
	 */
	int fastSignum() {
		if ( big == null ) {
			return sign;
		}

		return big.getSign();
	}

	public ExactNumber add(ExactNumber other) {
		HybridNumber that = (HybridNumber) other;

		if ( isLong && that.isLong ) {
			// no overflow possible: different signs
			if ( sign != that.sign ) {
			    return new HybridNumber( this.longValue + that.longValue );
		    }

			// no overflow if LHS and RHS <= MAX_SAFE:
			if ( sign > 0 && this.longValue < MAX_SAFE && that.longValue < MAX_SAFE ) {
			    return new HybridNumber( this.longValue + that.longValue );
		    }

			// no overflow if RHS and LHS >= MIN_SAFE
			if ( sign < 0 && this.longValue > MIN_SAFE && that.longValue > MIN_SAFE ) {
			    return new HybridNumber( this.longValue + that.longValue );
		    }
        }

        // Widening goes through getBig, which for a long operand builds a WordInteger and keeps it
        // on that operand.
        return new HybridNumber( this.getBig().add(that.getBig()) );
	}

	public ExactNumber subtract(ExactNumber other) {
		HybridNumber that = (HybridNumber) other;

		// no overflow possible: same signs
		if ( isLong && that.isLong ) {
			if ( sign == that.sign ) {
				return new HybridNumber( this.longValue - that.longValue );
			}

			// no overflow if LHS and RHS <= MAX_SAFE:
			if ( sign > 0 && this.longValue < MAX_SAFE && that.longValue > MIN_SAFE ) {
				return new HybridNumber( this.longValue - that.longValue );
			}

			// no overflow if RHS and LHS >= MIN_SAFE
			if ( sign < 0 && this.longValue > MIN_SAFE && that.longValue < MAX_SAFE ) {
				return new HybridNumber( this.longValue - that.longValue );
			}
		}

		return new HybridNumber( getBig().subtract(that.getBig()));
	}

	public ExactNumber multiply(ExactNumber other) {
		HybridNumber that = (HybridNumber) other;

		if ( this.isLong && that.isLong ) {
			// no overflow if the leading zero counts add up to more than 64
			if ( estimateBits() + that.estimateBits() > 64 ) {
				// Example: 2^31 (32 leading zeros) times 2^31 sums to 64, which is not above 64,
				// so the product 2^62 goes through WordInteger even though it would fit in a long.
				return new HybridNumber(this.longValue * that.longValue);
			}
		}

		return new HybridNumber( this.getBig().multiply(that.getBig()) );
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

		// Halving search for the top set bit, subtracting each window width that still holds bits;
		// the last step removes 2 when two bits remain, otherwise the remaining 1. For example, 5
		// gives 64 - 3 = 61.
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
			size -=  k;
		}

		return bitCache = size;
	}

	public int signum() {
		return isLong ? sign : getBig().getSign();
	}

	public ExactNumber negate() {
		return isLong ? new HybridNumber( -longValue ) : new HybridNumber(getBig().negate());
	}

	public int compareTo(Object o) {
		HybridNumber that = (HybridNumber) o;
		return this.isLong && that.isLong ? ArraySorter2.compareLongs( longValue, that.longValue ) : getBig().compareTo(that.getBig());
	}

	public double doubleValue() {
		if ( isLong ){
			return longValue;
		} else {
			return getBig().doubleValue();
		}
	}

	public boolean equals(Object o) {
		if ( o == this ) {
			return true;
		}

		if ( ! (o instanceof HybridNumber) ) {
			return false;
		}
		HybridNumber that = (HybridNumber) o;
		if ( this.isLong != that.isLong ) {
			return false;
		}
		if ( this.isLong) {
			return this.longValue == that.longValue;
		}
		return this.getBig().equals(that.getBig());
	}

	public int hashCode() {
		// Always hashes through getBig, so a long-form value builds its WordInteger on the first
		// hash.
		return getBig().hashCode();
	}

	public String toString(){
		// The long form prints as hexadecimal with a leading minus for negatives, so -255 prints
		// as -ff; the wide form uses WordInteger.toString.
		return isLong ? sign >= 0 ? Long.toHexString(longValue) : "-" + Long.toHexString(-longValue) : getBig().toString();
	}
}
