/*
 * Declares groups of short constants whose values restart at zero in each group: 0 to 4, 0 to 1, 0
 * to 2, 0 to 1, then 0 to 3.
 */
package y.c.c.b;

public interface d {

	public final static short n = 0;

	public final static short j = 1;

	public final static short long_ = 2;

	public final static short o = 3;

	public final static short d = 4;

	/**
	 * Values repeat across groups, so constants from different groups can compare equal.
	 */
	public final static short h = 0;

	public final static short i_3 = 1;

	public final static short m = 0;

	public final static short k = 1;

	public final static short e_3 = 2;

	public final static short g_3 = 0;

	public final static short f = 1;

	public final static short b = 0;

	public final static short void_ = 1;

	public final static short l = 2;

	public final static short c = 3;
}
