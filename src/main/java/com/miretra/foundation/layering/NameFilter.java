/*
 * Selects objects by testing their toString text against a Pattern built with a given separator.
 * Whether the filter is specific is computed once at construction from the pattern's specificity.
 * Comparisons between filters go through one shared static PatternComparator.
 */
package com.miretra.foundation.layering;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.pattern.Pattern;
import com.miretra.util.pattern.PatternComparator;
import com.miretra.util.pattern.PatternException;

/**
 * A filter that selects objects based on whether their name matches a
 * specified pattern
 */

public class NameFilter implements Filter {
	private final Pattern pattern;
	private final boolean specific;

	private static final PatternComparator comparator = new PatternComparator(); 
	
	public NameFilter(String patStr, char sep) throws PatternException{
		this.pattern = new Pattern(patStr, sep);
		// A specificity of zero marks the filter as not specific; a bad pattern string throws from
		// the constructor, so no filter is created.
		this.specific = pattern.specificity()>0;
	}
	
	@Override
	public String toString() {
		return pattern.toString();
	}
	
	public boolean isSpecific() {
		return specific;
	}

	public boolean matches(Object o) {
		if (o == null) {
			return false;
		}
		
		// Null never matches; any other object is matched by its string form.
		return pattern.matches(o.toString());
	}

	public boolean isMoreSpecificThan(Filter filter) {
		try {
			// A filter of another type makes this cast throw, which is logged. The comparison then
			// falls back to string length, so "a.b.c" (length 5) counts as more specific than
			// "a.*" (length 3).
			NameFilter comp = (NameFilter)filter;
			return comparator.mostSpecific(pattern, comp.pattern) == pattern;
		} catch(Exception e) {
			HeadwayLogger.info("Unexpected error checking more specific filter. Stack trace to follow. Will use string length instead");
			HeadwayLogger.logStackTrace(e);
		}
		//fall back option
		return toString().length()>filter.toString().length();
	}

	public Pattern getPattern() {
		return pattern;
	}

}
