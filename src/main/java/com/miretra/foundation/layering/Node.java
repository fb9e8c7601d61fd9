package com.miretra.foundation.layering;

import org.jdom.Element;

/**
 * The base of every part of a layering system: the system, its grids, rows, cells and overrides.
 */
public abstract class Node {

	/**
	 * The XML form of this part; target tells how much detail to write.
	 */
	public abstract Element toElement(int target);
}
