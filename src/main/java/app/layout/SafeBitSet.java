/*
 * Extends BitSet, replacing nextSetBit, cardinality and the range forms of clear and set with
 * loops over single-bit get, clear and set, so each costs time in proportion to the indices it
 * visits.
 */
package app.layout;

import java.util.BitSet;

class SafeBitSet extends BitSet {
    public SafeBitSet() {
    }

    public SafeBitSet(int size) {
        super(size);
    }

    /**
     * Stops at size(), so it returns -1 when no bit from fromIndex up to size() is set.
     */
    public int nextSetBit(int fromIndex) {
        int size = size();
        for (int index = fromIndex; index < size; index++) {
            boolean isSet = get(index);
            if (isSet) return index;
        }
        return -1;
    }

    public int cardinality() {
        int size = size();
        int count = 0;
        for (int index = 0; index < size; index++) {
            boolean isSet = get(index);
            if (isSet) {
                count++;
            }
        }
        return count;
    }

    public void clear(int fromIndex, int toIndex) {
        for (int index = fromIndex; index < toIndex; index++) {
            clear(index);
        }
    }

    public void set(int fromIndex, int toIndex) {
        for (int index = fromIndex; index < toIndex; index++) {
            set(index);
        }
    }
}
