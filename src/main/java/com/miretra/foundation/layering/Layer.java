package com.miretra.foundation.layering;

import com.miretra.foundation.model.Element2;

/**
 * The pattern of a cell: a text such as <tt>com.acme.*</tt>, or several joined by commas, and the
 * module it was made from, if any. It equals another layer or a string with the same text.
 */
public class Layer implements Identifiable {

	private final String pattern;

	private final Element2 module;

	public Layer(String pattern) {
		this(pattern, null);
	}

	public Layer(String pattern, Element2 module) {
		this.pattern = pattern;
		this.module = module;
	}

	public String getPattern() {
		return pattern;
	}

	public Element2 getModule() {
		return module;
	}

	public Element2 getLayer() {
		return module;
	}

	/**
	 * The module if there is one, else the pattern text.
	 */
	public Object getValue() {
		return module != null ? module : pattern;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Layer || o instanceof String)
			return pattern.equals(o.toString());
		return false;
	}

	@Override
	public int hashCode() {
		return pattern.hashCode();
	}

	@Override
	public String toString() {
		return pattern;
	}
}
