package com.miretra.widgets.renderers;

import java.text.NumberFormat;

/**
 * Renders numbers as text using a <code>NumberFormat</code>.
 */
public class NumberCellRenderer extends ValueCellRenderer {

	protected final NumberFormat format;
	protected final int alignment;
	
	/**
	 * Constructor for the NumberCellRenderer object
	 *
	 * @param nf  the format used to create the text
	 */
	public NumberCellRenderer(NumberFormat nf) {
		// Right-aligned by default.
		this(nf, RIGHT);
	}
	
	public NumberCellRenderer(NumberFormat nf, int alignment) {
		format = nf;
		this.alignment = alignment;
	}

	/**
	 * Alignment is applied only when formatting succeeds. Null or unformattable values show the
	 * raw value and keep the last alignment set.
	 */
	public void setValue(Object obj) {
		if (obj != null) {
			try {
				super.setValue(format.format(obj));
				super.setHorizontalAlignment(alignment);
				return;
			} catch (Exception ex) {
			}
		}
		super.setValue(obj);
	}
}
