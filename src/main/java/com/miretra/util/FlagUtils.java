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
}
