package com.miretra.foundation.layering;

/**
 * What a language pack knows about the patterns of its layers: the separator of its names and
 * the kind of layer a pattern stands for.
 */
public interface LayeringModel {

	char getSeparator();

	/**
	 * The kind of the given layer, such as "bundle" for a pattern that joins several names, or
	 * null if it has no pattern.
	 */
	String getLayerType(Identifiable layer);

	/**
	 * The pattern that names the given item, or null if the item has none.
	 */
	String getPattern(com.miretra.foundation.model.Element2 item);

	/**
	 * The names of the given item and of its containers, from the top-level item down to it.
	 */
	default String[] getPath(com.miretra.foundation.model.Element2 item) {
		java.util.LinkedList names = new java.util.LinkedList();
		for (com.miretra.foundation.model.Element2 e = item; e != null && !e.isRoot(); e = e.getParent())
			names.addFirst(e.getName());
		return (String[]) names.toArray(new String[names.size()]);
	}
}
