package app.cursor;

import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * ArraySorter sorts arrays of Objects and portions thereof according to the ordering
 * information provided either by a {@link Comparator} or the component type's natural
 * ordering. As a means of improving the performance of often <tt>mostly sorted</tt>,
 * and <tt>small</tt> subsets of larger arrays, insertion sort is used to sort ranges below
 * a certain size. The sort is stable.
 * <p/>
 * <B>Note</B>: It is assumed when sorting using the array component type's natural
 * ordering that the component type is able to provide an appropriate implementation of
 * the `<code>compareTo()</code>' method in the {@link Comparable} interface.
 *
 * @see java.util.Arrays
 */
class ArraySorter {
    /**
     * Since length is high - low, ranges of up to 8 elements are insertion sorted.
     */
    private static final int INSERTION_THRESHOLD = 8;
    private static final Comparator NATURAL_ORDER = new NaturalOrderComparator();

    private ArraySorter() {
    }

    /**
     * Stable sort a List.
     */
    static void sortList(List list, Comparator order) {
        // Sorts a copy, then writes it back through ListIterator.set. The list must support set;
        // its size does not change.
        Object[] array = list.toArray();
        sortRangeOrNatural(array, 0, array.length, order);
        ListIterator li = list.listIterator();
        for (int i = 0, len = array.length; i < len; i++) {
            li.next();
            li.set(array[i]);
        }
    }

    /**
     * Stable sort an array; natural ordering is used if <code>order</code> is <code>null</code>.
     */
    static void sortArray(Object[] array, Comparator order) {
        sortRangeOrNatural(array, 0, array.length, order);
    }

    /**
     * Stable sort the range <code>[first, last)</code> of an array; natural ordering
     * is used if <code>order</code> is <code>null</code>.
     */
    static void sortRange(Object[] array, int first, int last, Comparator order) {
        sortRangeOrNatural(array, first, last, order);
    }

    private static void sortRangeOrNatural(Object[] array, int first, int last, Comparator order) {
        // The buffer only covers the range, and off = -first maps indices onto it. For first = 10
        // and last = 20, aux has 10 slots, and src[10] pairs with aux[0].
        Object[] aux = new Object[last - first];
        mergeSort(array, aux, first, last - 1, -first, order != null ? order : NATURAL_ORDER);
    }

    // sorts src[low..high] (inclusive), using dest[low + off..high + off] as buffer
    private static void mergeSort(Object[] src, Object[] dest,
                                  int low, int high, int off,
                                  Comparator c) {
        int length = high - low;

        // If array is small, do insertion sort
        if (length < INSERTION_THRESHOLD) {
            for (int i = low + 1; i <= high; i++) {
                Object temp = src[i];
                int j;
                // The strict > never moves an element past an equal one, which keeps the sort
                // stable.
                for (j = i; j > low && (c.compare(src[j - 1], temp) > 0); j--)
                    src[j] = src[j - 1];
                src[j] = temp;
            }
            return;
        }
        // Rounds down, so the left half gets the extra element when the count is odd.
        int mid = (low + high) / 2;
        mergeSort(src, dest, low, mid, off, c);
        mergeSort(src, dest, mid + 1, high, off, c);
        // merge only if the two halves are not already in order
        if (c.compare(src[mid], src[mid + 1]) > 0) {
            // copy the left half ascending and the right half descending into the buffer
            System.arraycopy(src, low, dest, low + off, mid - low + 1);
            for (int k = mid; k < high; k++) {
                // The right half is stored reversed. For low = 0, mid = 4, high = 9, src[5] goes
                // to dest[9] and src[9] goes to dest[5], so right walks downward from off + high.
                dest[off + high + mid - k] = src[k + 1];
            }
            int left = off + low;
            int right = off + high;
            int leftEnd = off + mid;
            for (int i = low; i < high + 1; i++) {
                // Taking the left element on ties keeps the merge stable. Once the right half is
                // used up, right points at the last left element, which no remaining left element
                // exceeds, so the test keeps taking from the left.
                if (left <= leftEnd && c.compare(dest[left], dest[right]) <= 0) {
                    src[i] = dest[left++];
                } else {
                    src[i] = dest[right--];
                }
            }
        }
    }

    /**
     * Elements must be mutually Comparable. Otherwise the cast throws ClassCastException, and a
     * null first argument throws NullPointerException.
     */
    private final static class NaturalOrderComparator implements java.util.Comparator {
        public final int compare(Object a, Object b) {
            return ((Comparable) a).compareTo(b);
        }
    }
}
