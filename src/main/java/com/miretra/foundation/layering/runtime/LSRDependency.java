/*
 * A dependency checked against diagrams: its ends and their names, an optional graph edge,
 * newness, XML form, weight and a violation callback.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.graph.Edge;

import org.jdom.Element;

public interface LSRDependency {

	Object getSource();

	String getNavigatableSourceName();

	Object getTarget();

	String getNavigatableTargetName();

	Edge getEdge();

	boolean isNew();

	void violates(CellDependency cellDependency, LayeringRuntime layeringRuntime);

	Element toElement();

	int getWeight();

}
