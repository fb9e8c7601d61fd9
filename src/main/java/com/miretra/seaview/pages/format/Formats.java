package com.miretra.seaview.pages.format;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The formats the pages and the snapshot files write values in.
 */
public class Formats {

	/** Dates of snapshots, such as 2024-05-31 14:07. */
	public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
}
