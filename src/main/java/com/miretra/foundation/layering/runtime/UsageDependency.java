/*
 * A dependency between two arbitrary objects with no graph edge behind it; it is never new and
 * renders the same XML shape as EdgeDependency. It records the first cell dependency it violates,
 * which makes its weight 1 from then on.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.graph.Edge;
import com.miretra.util.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class UsageDependency implements LSRDependency {

	private final Object source;

	private final Object target;

	private List violations = null;

	public UsageDependency(Object source, Object target) {
		super();
		this.source = source;
		this.target = target;
	}

	public Edge getEdge() {
		return null;
	}

	public Object getSource() {
		return source;
	}

	public String getNavigatableSourceName() {
		return source.toString();
	}

	public Object getTarget() {
		return target;
	}

	public String getNavigatableTargetName() {
		return target.toString();
	}

	public boolean isNew() {
		return false;
	}

	@Override
	public String toString() {
		return source + " uses " + target;
	}

	/**
	 * Implements the LSRDependency interface; only the first violation is kept.
	 */
	public void violates(CellDependency cd, LayeringRuntime lr) {

		// Later violations are ignored, so the list never holds more than one entry.
		if (violations == null) {
			violations = new ArrayList(1);
			violations.add(cd);
		}

	}

	/**
	 * True once violates has been called.
	 */
	public boolean hasViolations() {
		return violations != null;
	}

	public CellDependency getFirstViolation() {
		return violations == null ? null : (CellDependency) violations.get(0);
	}

	public Element toElement() {

		Element edge = new Element("dependency");

		XmlUtil.addTextElement(edge, "source", source);
		XmlUtil.addTextElement(edge, "target", target);

		return edge;

	}

	public int getWeight() {
		return violations.size();
	}

}
