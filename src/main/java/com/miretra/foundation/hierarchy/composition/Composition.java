package com.miretra.foundation.hierarchy.composition;

/**
 * One way of composing the code map's hierarchy, offered by the map's options bar; its index is
 * the place it has in the bar's list, kept in the view settings.
 */
public class Composition {

	private final String name;
	private final int index;

	public Composition(String name, int index) {
		this.name = name;
		this.index = index;
	}

	public Integer getIndex() {
		return Integer.valueOf(index);
	}

	public String toString() {
		return name;
	}
}
