package com.miretra.foundation.layering;

/**
 * LayeringProblem compares filters by their toString text, so two filters with equal text count as
 * duplicates.
 */
public interface Filter {

	/**
	 * Test for whether the filter matches this element
	 */
	boolean matches(Object element);

	/**
	 * Return true if the filter's description is more specific than the other filter's
	 * description
	 */
	boolean isMoreSpecificThan(Filter other);

	/**
	 * Filters like <tt>*.*</tt> return false from this method. Other filters return
	 * true
	 */
	boolean isSpecific();
}
