package com.miretra.seaview.pages;

import java.awt.Color;

/**
 * Colours shared by the pages and the views that draw them.
 */
public class Colors {

	/** The background of the levelized structure map. */
	public static final Color MAP_BACKGROUND = Color.WHITE;
}
