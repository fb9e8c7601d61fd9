package app.cursor;

import java.util.Comparator;
import java.util.List;

import y.graph.DataMap;
import y.graph.Edge;

/**
 * Static helpers for comparing numbers and for stable sorting of arrays and lists.
 */
public final class ArraySorter2 {

    private ArraySorter2() {
    }

    /**
     * Marks a comparator or a sort key as one meant for the sorts of this class.
     */
    public interface OrderedComparator {
    }

    /** Compares two ints: negative, zero or positive as a is less, equal or greater. */
    public static int compare(int a, int b) {
        return a < b ? -1 : (a > b ? 1 : 0);
    }

    /** Compares two longs. */
    public static int compare(long a, long b) {
        return a < b ? -1 : (a > b ? 1 : 0);
    }

    /** Compares two doubles; NaN counts as equal to everything. */
    public static int compare(double a, double b) {
        return a < b ? -1 : (a > b ? 1 : 0);
    }

    /** Same as {@link #compare(int, int)}. */
    public static int compareInt(int a, int b) {
        return compare(a, b);
    }

    /** Same as {@link #compare(int, int)}. */
    public static int compareInts(int a, int b) {
        return compare(a, b);
    }

    /** Same as {@link #compare(long, long)}. */
    public static int compareLongs(long a, long b) {
        return compare(a, b);
    }

    /** Same as {@link #compare(double, double)}. */
    public static int compareFloat(double a, double b) {
        return compare(a, b);
    }

    /** Stable sort of the array; natural order when the comparator is null. */
    public static void sort(Object[] array, Comparator c) {
        ArraySorter.sortArray(array, c);
    }

    /** Stable sort of the range [first, last) of the array. */
    public static void sort(Object[] array, int first, int last, Comparator c) {
        ArraySorter.sortRange(array, first, last, c);
    }

    /** Stable sort of the list; natural order when the comparator is null. */
    public static void sort(List list, Comparator c) {
        ArraySorter.sortList(list, c);
    }

    /** Same as {@link #sort(List, Comparator)}. */
    public static void sortList(List list, Comparator c) {
        ArraySorter.sortList(list, c);
    }

    /**
     * Returns a comparator that orders objects by the double values the data map holds for them.
     * An edge is ordered by the value of its target, so sorting out-edges this way orders them by
     * their end nodes.
     */
    public static Comparator create(final DataMap values) {
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                return ArraySorter2.compare(values.getDouble(key(o1)), values.getDouble(key(o2)));
            }

            private Object key(Object o) {
                return o instanceof Edge ? ((Edge) o).target() : o;
            }
        };
    }

    /** Same as {@link #create(DataMap)}. */
    public static Comparator comparator(DataMap values) {
        return create(values);
    }
}
