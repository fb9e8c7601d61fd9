package com.miretra.seaview.browser.windowlets.codemap;

/**
 * Holds the x and y scales used for an artifact, together with its label,
 * index and depth.
 */
public class ScaleEntry {
	private double xScale;

	private double yScale;

	private String label;

	/**
	 * Padding added to every scaled value.
	 */
	public static final int PADDING = 4;

	private int index;

	private int depth;

	public ScaleEntry(double xScale, double yScale, String label) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.label = label;
	}

	public double getXScale() {
		return xScale;
	}

	/**
	 * Multiplies the value by the x scale and adds the padding.
	 */
	public double scaleX(double f) {
		// Example: xScale 2 and f 10 give 2*10 + 4 = 24.
		return xScale * f + PADDING;
	}

	public void setIndex(int i) {
		this.index = i;
	}

	public int getIndex() {
		return index;
	}

	public void setDepth(int d) {
		depth = d;
	}

	public int getDepth() {
		return depth;
	}

	/**
	 * Multiplies the value by the y scale and adds the padding.
	 */
	public double scaleY(double f) {
		// Example: yScale 0.5 and f 20 give 0.5*20 + 4 = 14.
		return yScale * f + PADDING;
	}

	public void setXScale(double d) {
		xScale = d;
	}

	public double getYScale() {
		return yScale;
	}

	public void setYScale(double d) {
		yScale = d;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String l) {
		label = l;
	}

	@Override
	public String toString() {
		return label + " " + xScale + " " + yScale;
	}

	/**
	 * Every instance hashes alike. This keeps hashCode consistent with equals even after the
	 * setters change the compared fields.
	 */
	@Override
	public int hashCode() {
		return 1;
	}

	/**
	 * Compares xScale, yScale and label only; index and depth are ignored. Doubles are compared
	 * with ==, so a NaN scale never matches.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ScaleEntry) {
			ScaleEntry se = (ScaleEntry) o;
			if (se.xScale == xScale && se.yScale == yScale
					&& se.label.equals(label)) {
				return true;
			}
		}
		return false;
	}

}
