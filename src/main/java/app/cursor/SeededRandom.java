package app.cursor;

import java.util.Random;

/**
 * A random source that can be seeded, so that layouts repeat.
 */
public class SeededRandom extends Random {

    public SeededRandom() {
        super();
    }

    public SeededRandom(long seed) {
        super(seed);
    }

    /** Returns a double drawn evenly from [min, max). */
    public double nextInRange(double min, double max) {
        return min + nextDouble() * (max - min);
    }

    /** Returns an int drawn evenly from [min, max). */
    public int nextInRange(int min, int max) {
        return min + nextInt(max - min);
    }

    /** Shuffles the array in place. */
    public void permute(Object[] a) {
        for (int i = a.length - 1; i > 0; i--) {
            int j = nextInt(i + 1);
            Object t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    /** Returns the numbers 0..n-1 in random order. */
    public int[] getPermutation(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = nextInt(i + 1);
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
        return a;
    }
}
