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
}
