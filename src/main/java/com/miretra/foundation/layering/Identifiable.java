package com.miretra.foundation.layering;

import com.miretra.foundation.model.Element2;

/**
 * Something a cell points at: a pattern text and, once bound, the module it stands for.
 */
public interface Identifiable {

	/**
	 * The pattern text, or null if there is none.
	 */
	String getPattern();

	/**
	 * The module this item is bound to, or null.
	 */
	Element2 getModule();
}
