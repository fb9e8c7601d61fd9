package com.miretra.assemblies.seaview.headless;

import java.util.HashMap;

import org.jdom.Element;

/**
 * One <code>&lt;operation type="..."&gt;</code> of a headless configuration: the name of the task
 * to run and its own arguments, which take precedence over the arguments of the whole run.
 */
public class HeadlessOperation {

	private final String name;
	private final HashMap parameters = new HashMap();

	public HeadlessOperation(String name) {
		this.name = name;
	}

	/**
	 * Reads the type attribute and the argument children of an operation element.
	 */
	public HeadlessOperation(Element e) {
		this(e.getAttributeValue("type"));
		HeadlessConfiguration.readArguments(e, parameters);
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the arguments of this operation: name to {@link HeadlessParameter}
	 */
	public HashMap getParameters() {
		return parameters;
	}
}
