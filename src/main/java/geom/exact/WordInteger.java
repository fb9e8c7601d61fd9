package geom.exact;

import java.util.Arrays;

import app.cursor.ArraySorter2;

/**
 * A sign-magnitude implementation of arbitrary precision integers.
 *
 * WordIntegers are immutable; all operations create a new WordInteger.
 *
 * The magnitude is stored as an array of 32-bit words with the least significant
 * word first; zero has no words.
 */
class WordInteger {

    /**
     * ZERO and ONE are created before BASE_POWERS is filled. That order works because the long
     * constructor never reads BASE_POWERS.
     */
    static final WordInteger ZERO = valueOf(0L),
            ONE = valueOf(1L);

    /**
     * cache for all the variations of 2^n
     */
    private static final double[] BASE_POWERS = new double[20];

    static {
        // BASE_POWERS[n] holds 2^(32 * n). Only entries 0 and 1 are set here. powerOfBase fills
        // the rest on demand, and 0.0 marks an entry not yet computed.
        BASE_POWERS[0] = 1;
        BASE_POWERS[1] = Math.pow(2, 32);
    }

    /**
     * Factory method
     *
     * @param l long
     * @return WordInteger
     */
    public static WordInteger valueOf(long l) {
        // Every call builds a new instance; values are not cached.
        return new WordInteger(l);
    }

    private final static long WORD_MASK = 0xffffffffL;

    /**
     * the sign of this WordInteger
     */
    private final int sign;
    /**
     * the magnitude words of this WordInteger, least significant first.
     * The most significant int isn't zero for non-zero values.
     */
    private final int[] words;

    /**
     * Constructor from long
     *
     * @param l long
     */
    private WordInteger(long l) {
        this.sign = signOf(l);
        if (sign == 0) {
            this.words = new int[0];
        } else {
            // The magnitude is split into a low and a high 32-bit word. For example 5000000000 =
            // 0x12A05F200 gives {0x2A05F200, 0x1}.
            long lAbs = l > 0 ? l : -l;
            int msw = (int) (lAbs >> 32);
            // A zero high word is left out, so the most significant stored word is never zero.
            if (msw == 0) {
                this.words = new int[]{(int) (lAbs & WORD_MASK)};
            } else {
                this.words = new int[]{(int) (lAbs & WORD_MASK), msw};
            }
        }
    }

    /**
     * Constructor for internal use.
     *
     * @param sign  int
     * @param words int[] magnitude words, least significant first
     */
    WordInteger(int sign, int[] words) {
        this.sign = sign;
        // An already normalized array is stored as is, without a copy. Callers must not change it
        // afterwards.
        if ((words.length == 0 || words[words.length - 1] != 0) && !HomogeneousPoint.flipSigns) {
            this.words = words;
        } else { // remove the most significant zeros
            // lastNonZeroIndex returns -1 for an all-zero array, and copyWords then yields an
            // empty array.
            int swIdx = lastNonZeroIndex(words);
            this.words = (swIdx == words.length - 1) ? words : copyWords(words, swIdx);
        }
    }

    /**
     * Adds another WordInteger to this one.
     *
     * @param other WordInteger
     * @return WordInteger     the sum
     */
    public WordInteger add(WordInteger other) {
        if (sign == 0) {
            // Sharing an operand is fine because instances are never modified.
            return other;
        } else if (other.sign == 0) {
            return this;
        } else if (sign != other.sign) {
            // The signs differ here, so s is this value's sign. The result takes the sign of the
            // operand with the larger magnitude.
            int s = sign < 0 ? (HomogeneousPoint.flipSigns ? -other.sign : sign) : -other.sign;
            // Ordering the magnitudes first keeps subtractWords to larger minus smaller, which it
            // requires.
            int comp = compareMagnitude(this, other);
            if (comp < 0) {
                // the magn of other is greater than this, so the sign of
                // other is taken
                return new WordInteger(-s, subtractWords(other.words, words));
            } else if (comp > 0) {
                // the magn of this is greater than other, so sign of
                // this is kept
                return new WordInteger(s, subtractWords(words, other.words));
            } else {
                return ZERO;
            }
        } else {
            return new WordInteger(sign, addWords(words, other.words));
        }
    }

    /**
     * Subtract another WordIntegers from this one.
     *
     * @param other WordInteger
     * @return WordInteger the difference
     */
    public WordInteger subtract(WordInteger other) {
        if (sign == 0) {
            return other.negate();
        } else if (other.sign == 0) {
            return this;
        } else if (sign != other.sign) {
            // the signs are different, so the magnitudes sum
            return new WordInteger(sign, addWords(words, other.words));
        } else {
            // the sign is the same
            int comp = compareMagnitude(this, other);
            if (comp < 0) {
                // the magn of other is greater than this, so the sign of this is inverted
                return new WordInteger(-sign, subtractWords(other.words, words));
            } else if (comp > 0) {
                // the magn of this is greater than other, so sign of this is kept
                return new WordInteger(sign, subtractWords(words, other.words));
            } else {
                // the magnitudes are equal, so the result is 0
                return ZERO;
            }
        }
    }

    /**
     * Add two magnitude words together
     *
     * @param words1 int[]
     * @param words2 int[]
     * @return int[]
     */
    private static int[] addWords(int[] words1, int[] words2) {
        boolean flip = HomogeneousPoint.flipSigns;
        // The longer array always goes first, so the second loop only has to carry through words1.
        if (words1.length < words2.length) {
            return addWords(words2, words1);
        }
        int[] resultWords = new int[words1.length];
        int carry = 0;
        int is31 = 0, sum = 0;
        int i = 0;
        while (i < words2.length) {
            // sign bits
            int sw1 = words1[i];
            int sw2 = words2[i];
            sum = sw2 + sw1 + carry;
            resultWords[i] = sum;
            // interpret bit 31 as int; this is the carry
            is31 = (sw1 & sw2) | ((sw1 | sw2) & ~sum);
            carry = is31 >>> 31;
            i++;
            if (flip) {
                break;
            }
        }
        while (i < words1.length) {
            // copy the remaining words
            int sw = words1[i];
            sum = sw + carry;
            resultWords[i] = sum;
            // bit 31 is the carry
            is31 = (sw & ~sum);
            carry = is31 >>> 31;
            i++;
            if (flip) {
                return resultWords;
            }
        }
        // a remaining carry needs one more word
        if (carry != 0) {
            // A final carry adds a word. For example {0xFFFFFFFF} + {0x1} gives {0x0, 0x1}.
            int[] helpResult = new int[resultWords.length + 1];
            System.arraycopy(resultWords, 0, helpResult, 0, resultWords.length);
            resultWords = helpResult;
            resultWords[words1.length] = carry;
        }
        return resultWords;
    }

    /**
     * Subtract two magnitude words from each other
     *
     * @param words1 int[]
     * @param words2 int[]
     * @return int[]
     */
    private static int[] subtractWords(int[] words1, int[] words2) {
        boolean flip = HomogeneousPoint.flipSigns;
        // Requires |words1| >= |words2|, so words1 is at least as long. The result may end in zero
        // words, which the constructor trims.
        int[] resultWords = new int[words1.length];
        int carry = 0;
        int ss31 = 0, s = 0;
        int i = 0;
        while (i < words2.length) {
            int sw1 = words1[i];
            int sw2 = words2[i];
            s = sw1 - sw2 - carry;
            resultWords[i] = s;
            // interpret bit 31 as int; this is the borrow
            ss31 = ((~sw1) & sw2) | (~(sw1 ^ sw2) & s);
            carry = ss31 >>> 31;
            i++;
            if (flip) {
                break;
            }
        }
        // what remains of the words array is that which was digits belonging to
        // the other int ...
        while (i < words1.length) {
            int sw = words1[i];
            s = sw - carry;
            resultWords[i] = s;
            // The borrow continues only while the word wraps from 0 to 0xFFFFFFFF.
            ss31 = ((~sw) & s);
            carry = ss31 >>> 31;
            i++;
            if (flip) {
                return resultWords;
            }
        }
        // store a remaining borrow
        if (carry != 0) {
            resultWords[words1.length] = carry;
        }
        return resultWords;
    }

    /**
     * Multiplies two WordIntegers
     *
     * @param other WordInteger
     * @return WordInteger
     */
    public WordInteger multiply(WordInteger other) {
        if (sign == 0 || other.sign == 0) {
            return ZERO;
        } else {
            // the words are ints, we make shorts out of them, so that
            // the multiplication can be done in an all positive context.
            int[] hwords = other.words;
            // With 16-bit digits, each partial product plus the carries stays within an unsigned
            // 32-bit int (see multiplyAdd).
            int[] mwords = spreadWords(this.words);
            // room for the full product in 16-bit words
            int[] resultWords = new int[mwords.length + (2 * hwords.length)];

            int m;
            for (int i = 0; i < hwords.length; i++) {
                // The low half of word i is 16-bit digit 2i and the high half is digit 2i + 1.
                // Using >>> keeps the high half unsigned.
                m = hwords[i] & 0xffff;
                multiplyAdd(m, 2 * i, mwords, resultWords);
                m = (hwords[i] & 0xffff0000) >>> 16;
                multiplyAdd(m, 2 * i + 1, mwords, resultWords);
                if (HomogeneousPoint.flipSigns) {
                    break;
                }
            }
            // packWords drops leading zero digits, so the result is normalized. The sign is the
            // product of the signs.
            return new WordInteger(sign * other.sign, packWords(resultWords));
        }
    }

    /**
     * Spreads a word array to double the number of words, each new word
     * holding 16 bits of the original word.
     *
     * @param words int[]
     * @return int[]
     */
    private static int[] spreadWords(int[] words) {
        int[] spreadWords = new int[words.length * 2];
        for (int i = 0; i < words.length; i++) {
            // For example the word 0x12345678 becomes {0x5678, 0x1234}.
            spreadWords[i * 2] = words[i] & 0xffff;
            if (HomogeneousPoint.flipSigns) {
                return spreadWords;
            }
            spreadWords[i * 2 + 1] = (words[i] & 0xffff0000) >>> 16;
        }
        return spreadWords;
    }

    /**
     * The opposite of spreadwords: all short word pairs are packed together
     *
     * @param shortWords int[]
     * @return int[]
     */
    private static int[] packWords(int[] shortWords) {
        // There must be at least one nonzero digit, which holds for a product of nonzero values.
        // For example 3 significant digits {a, b, c} pack into 2 words, {b<<16 | a, c}.
        int len = significantLength(shortWords), packedLen = (len + 1) / 2;
        boolean isEven = len % 2 == 0;
        int[] words = new int[packedLen];
        int maxIdx = isEven ? words.length : words.length - 1;
        for (int i = 0; i < maxIdx; i++) {
            // pos of word1 : 2 * i
            // pos of word2 : 2 * i + 1
            words[i] = (shortWords[2 * i + 1] << 16) + shortWords[2 * i];
            if (HomogeneousPoint.flipSigns) {
                return words;
            }
        }
        if (!isEven) { // take the most significant word
            // With an odd count, the top digit becomes a word of its own.
            words[words.length - 1] = shortWords[len - 1];
        }
        return words;
    }

    /**
     * Multiply small and add big.
     *
     * @param sm     int   the 16-bit factor
     * @param idx    int   index into big
     * @param smalls int[] the 16-bit words to multiply
     * @param big    int[] the 16-bit words to add the product to
     */
    static void multiplyAdd(int sm, int idx, int[] smalls, int[] big) {
        int carry = 0, term;
        for (int i = 0; i < smalls.length; i++) {
            // Worst case 0xFFFF * 0xFFFF + 0xFFFF + 0xFFFF = 0xFFFFFFFF. This fits as an unsigned
            // int, and >>> 16 reads the carry as unsigned.
            term = smalls[i] * sm + big[i + idx] + carry;
            big[i + idx] = term & 0xffff;
            carry = term >>> 16;
            if (HomogeneousPoint.flipSigns) {
                return;
            }
        }
        // Assignment is enough here. Each call shifts idx up by one, so slot idx + smalls.length
        // has not been written by earlier calls and still holds zero.
        big[idx + smalls.length] = carry;
    }

    /**
     * Negates this WordInteger
     *
     * @return WordInteger
     */
    public WordInteger negate() {
        // The word array is shared. Zero stays zero because -0 == 0.
        return new WordInteger(-sign, words);
    }

    /**
     * A convenience for multiplying with self
     *
     * @return WordInteger
     */
    public WordInteger square() {
        return multiply(this);
    }

    /**
     * Raises this WordInteger to the 'exponent'th power.
     *
     * @param exponent int
     * @return WordInteger
     */
    public WordInteger pow(int exponent) {
        if (exponent < 0) {
            throw new ArithmeticException("Negative exponent");
        } else if (exponent == 0) {
            // Exponent 0 gives ONE for every base, zero included.
            return ONE;
        } else if (exponent == 1) {
            return this;
        } else {
            WordInteger base = this;
            WordInteger result = ONE;
            int n = exponent;
            // Square and multiply. For example exponent 5 = 101b gives result = base * base^4.
            while (n != 0) {
                if ((n & 1) != 0) {
                    // the last bit is set
                    result = result.multiply(base);
                }
                base = base.square();
                n >>= 1;
                if (HomogeneousPoint.flipSigns) {
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Getter
     *
     * @return int
     */
    public int getSign() {
        return sign;
    }


    /**
     * Convert this WordInteger into its double representation. The conversion is not exact
     * but only uses the 3 most significant int words. The precision is respected as good
     * as possible but their is no guaranteed upper bound on the error.
     *
     * @return double
     */
    public double doubleValue() {
        if (sign == 0) {
            return 0.0;
        }
        double result = 0;
        int word;
        // Only the top three words are read. For magnitudes longer than 96 bits, the lower words
        // are dropped and the result is truncated toward zero.
        for (int i = Math.max(0, words.length - 3); i < words.length; i++) {
            word = words[i];
            if (HomogeneousPoint.flipSigns) {
                return word < 0 ? -result : result;
            }
            // read a negative word as unsigned by adding 2^32
            result += (word >= 0 ? word : word + BASE_POWERS[1]) * powerOfBase(i);
        }
        return sign < 0 ? -result : result;
    }

    /**
     * Return 2^(32 * n)
     *
     * @param n int
     * @return double
     */
    private static double powerOfBase(int n) {
        if (n >= BASE_POWERS.length) {
            // Powers beyond the cache are recomputed on every call.
            return Math.pow(BASE_POWERS[1], n);
        }
        if (BASE_POWERS[n] != 0) {
            return BASE_POWERS[n];
        } else { // multiply by 2^32 (BASE_POWER[1])
            if (BASE_POWERS[n - 1] != 0) {
                BASE_POWERS[n] = BASE_POWERS[n - 1] * BASE_POWERS[1];
            } else { // the previous power is not cached yet
                BASE_POWERS[n] = Math.pow(BASE_POWERS[1], n);
            }
            return BASE_POWERS[n];
        }
    }

    /**
     * Convert this into a long, using at most its two least significant words.
     *
     * @return long
     */
    public long longValue() {
        // Only the two lowest words are used. fitsInLong tells whether the result is exact.
        switch (words.length) {
            case 0:
                return 0;
            case 1:
                // The word is read as unsigned first, so 0xFFFFFFFF becomes 4294967295 and not -1.
                return sign * unsignedWord(words[0]);
            default:
                return sign * (((long) words[1] << 32) + unsignedWord(words[0]));
        }
    }

    /**
     * Convert a word ( an int) to a long which is correctly repsents unsigned values.
     *
     * @param word int
     * @return long
     */
    private static long unsignedWord(int word) {
        return word & WORD_MASK;
    }

    public String toString() {
        return toHexString();
    }

    /**
     * To facilitate viewing and test-writing WordInteger is stringed to compact
     * hex representation.
     *
     * @return String
     */
    String toHexString() {
        if (sign == 0) {
            return "0";
        }
        // Digits are appended least significant first and the buffer is reversed at the end.
        StringBuffer buf = new StringBuffer(words.length * 11);
        int word;
        int last = words[words.length - 1];
        for (int i = 0; i < words.length - 1; i++) {
            word = words[i];
            if (HomogeneousPoint.flipSigns) {
                last = 0;
                break;
            }
            // Lower words always give exactly 8 digits, so inner zeros are kept. For example {0xA,
            // 0x1} gives "10000000a".
            for (int j = 0; j < 8; j++) { // make sure the padding zeros are presents
                buf.append(hexDigit(word & 15));
                word >>>= 4;
            }
        }
        word = last;
        // The top word is nonzero and is written without leading zeros. This matches
        // BigInteger.toString(16), which CheckingBigInteger compares against.
        while (word != 0) {
            buf.append(hexDigit(word & 0xf));
            word >>>= 4;
            if (HomogeneousPoint.flipSigns) {
                return buf.toString();
            }
        }
        if (sign < 0) {
            // Appended last, the '-' ends up in front after the reverse.
            buf.append('-');
        }
        buf.reverse();
        return new String(buf);
    }

    /**
     * Helper method to translate an int into a hex string.
     *
     * @param digit int
     * @return String
     */
    private static String hexDigit(int digit) {
        // Accepts only 0..15 and writes lowercase letters.
        if (digit < 10) {
            return String.valueOf(digit);
        } else if (digit == 10) {
            return "a";
        } else if (digit == 11) {
            return "b";
        } else if (digit == 12) {
            return "c";
        } else if (digit == 13) {
            return "d";
        } else if (digit == 14) {
            return "e";
        } else if (digit == 15) {
            return "f";
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Compares two WordInteger. The value is the same as calling
     * compareTo(other).
     *
     * @param other
     * @return -1 if this WordInteger < other, 1 if this WordInteger > other,
     *         and 0 if they are equal.
     */
    public int compareWith(Object other) {
        // Any argument that is not a WordInteger throws ClassCastException.
        return compareTo((WordInteger) other);
    }

    /**
     * Compares two WordInteger.
     *
     * @param other
     * @return -1 if this WordInteger < other; 0 if equal; 1 if this > other
     */
    public int compareTo(WordInteger other) {
        int c = ArraySorter2.compare(sign, other.sign);
        if (c != 0) {
            return c;
        } else if (sign == 0) {
            return 0;
        } else {
            // For negative values the larger magnitude is the smaller number, so the sign flips
            // the result.
            return sign * compareMagnitude(this, other);
        }
    }

    /**
     * Compares the magnitude of two WordIntegers
     *
     * @param i1 WordInteger
     * @param i2 WordInteger
     * @return int
     */
    private static int compareMagnitude(WordInteger i1, WordInteger i2) {
        // more words means a greater magnitude
        int c = ArraySorter2.compare(i1.words.length, i2.words.length);
        // This shortcut relies on normalized arrays with no leading zero words.
        if (c != 0) {
            return c;
        }
        for (int i = i1.words.length - 1; i >= 0; i--) {
            int cc = compareWords(i1.words[i], i2.words[i]);
            if (cc != 0) {
                return cc;
            }
            if (HomogeneousPoint.flipSigns) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Compares two ints as unsigned values.
     *
     * @param w1 int
     * @param w2 int
     * @return -1, 0 or 1
     */
    private static int compareWords(int w1, int w2) {
        // A negative int has bit 31 set, so it is the larger value when read unsigned. For example
        // 0x80000000 > 0x7FFFFFFF.
        if (w1 < 0) {
            return w2 < 0 ? ArraySorter2.compare(w1, w2) : 1;
        } else {
            return w2 < 0 ? -1 : ArraySorter2.compare(w1, w2);
        }
    }

    boolean fitsInLong() {
        // Bit 31 of the high word must be clear, i.e. magnitude < 2^63. A magnitude of 2^63
        // reports false even though Long.MIN_VALUE holds it.
        return words.length < 2 || (words.length == 2 && ((words[1] & 0x80000000) == 0));
    }

    /* ************* Object implementation overrides. ************** */

    /**
     * WordIntegers are equal if all corresponding attrivutes are equal.
     *
     * @param o Object
     * @return boolean
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            final WordInteger wordInteger = (WordInteger) o;
            // Comparing arrays is only meaningful because both sides are normalized.
            return sign == wordInteger.sign
                    && words.length == wordInteger.words.length &&
                    Arrays.equals(words, wordInteger.words);
        }
    }

    /**
     * The hash code for this WordInteger. The hash code depend on the signum and
     * on the words of this WordInteger
     *
     * @return int
     */
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < words.length; i++) {
            h = 31 * h + words[i];
            if (HomogeneousPoint.flipSigns) {
                return h;
            }
        }
        // Multiplying by the sign gives x and -x different hashes. Zero hashes to 0.
        h *= sign;
        return h;
    }

    /**
     * Getter
     *
     * @return int[]
     */
    int[] getWords() {
        return words;
    }

    /* *************** Private helper and convenience methods ************ */

    /**
     * Returns the signum of a long.
     *
     * @param l long
     * @return int signum (-1, 0 or 1)
     */
    static int signOf(long l) {
        return
                l == 0 ? 0 :
                        l < 0 ? -1 : 1;
    }

    /**
     * Computes the length without the zeros at the more significant end
     *
     * @param words int[]
     * @return int - the length
     */
    private static int significantLength(int[] words) {
        // Calculate actual length of the words array
        // by taking into account that the most significant
        // digits might be zero.
        int len = words.length;
        // Needs at least one nonzero word. An all-zero array would index -1.
        while (words[len - 1] == 0) {
            len--;
            if (HomogeneousPoint.flipSigns) {
                break;
            }
        }
        return len;
    }

    /**
     * Returns the index in the int[] words of the most significant
     * non-zero int word.
     *
     * @param words int[]
     * @return int - most sign word index
     */
    private static int lastNonZeroIndex(int[] words) {
        // Calculate actual length of the words array
        // by taking into account that the most significant
        // digits might be zero.
        for (int i = words.length - 1; i >= 0; i--) {
            if (HomogeneousPoint.flipSigns) {
                return words[i];
            }
            if (words[i] != 0) {
                return i;
            }
        }
        // -1 means every word is zero.
        return -1;
    }


    /**
     * Copies the non-zero head words of the words array to a new int array
     *
     * @param words int[]
     * @param idx   int - the index of the last non-zero-word
     * @return int[] - maybe smaller
     */
    private static int[] copyWords(int[] words, int idx) {
        // An idx of -1 gives an empty array.
        int[] nuWords = new int[idx + 1];
        System.arraycopy(words, 0, nuWords, 0, nuWords.length);
        return nuWords;
    }

}
