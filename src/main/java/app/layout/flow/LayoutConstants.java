/*
 * Shared short and int codes that select layout options; LayoutConfig implements this interface
 * and uses ALIGN_0, ROUTE_0, LABEL_0 and STYLE_0 as the starting port, routing, label and line
 * style modes.
 */
package app.layout.flow;

/**
 * Definition of constants used to modify layout behaviour.
 */
public interface LayoutConstants {

	public static final short ALIGN_0 = 0;
	public static final short ALIGN_1 = 1;
	public static final short ALIGN_2 = 2;
	public static final short ALIGN_3 = 3;
	public static final short ALIGN_4 = 4;

	/**
	 * Interface fields are implicitly public, static and final, so these codes are as visible as
	 * the ones declared public.
	 */
	static final short ROUTE_0		= 0;
	static final short ROUTE_1	= 1;
	static final short ROUTE_2 = 2;
	static final short ROUTE_3			   = 3;
	public static final short ROUTE_4	   = 4;

	public static final short ORIENT_0		= 0;
	public static final short ORIENT_1		= 1;
	public static final short ORIENT_2	= 2;

	static final short STYLE_0		= 0;
	static final short STYLE_1			 = 1;

	public static final int LABEL_0		 = 0;
	public static final int LABEL_1			= 1;
	public static final int LABEL_2	 = 2;
	public static final int LABEL_3   = 3;
}
