package com.miretra.util;

/**
 * Static helpers for reading fields packed into an int of flags.
 */
public class FlagUtils {

	/**
	 * The lowest count bits of flags, e.g. bits(0b1101, 2) is 1.
	 */
	public static int bits(int flags, int count) {
		return flags & ((1 << count) - 1);
	}

	/**
	 * 1 when flags has a bit of first, 2 when it has a bit of second, 3 for both and 0 for none.
	 */
	public static int classify(int flags, int first, int second) {
		return ((flags & first) != 0 ? 1 : 0) | ((flags & second) != 0 ? 2 : 0);
	}
}
