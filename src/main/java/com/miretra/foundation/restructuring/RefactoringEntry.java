package com.miretra.foundation.restructuring;

import org.jdom.Element;

/**
 * One line of the refactoring list of an action set, such as "Move a to b", stored as an
 * "entry" element.
 */
public class RefactoringEntry {

	private Element element;

	private String description;

	/**
	 * Restore from a persisted entry; load reads it.
	 */
	RefactoringEntry(Element element) {
		this.element = element;
	}

	RefactoringEntry(String description) {
		this.description = description;
	}

	void load() {
		description = element.getAttributeValue("description");
	}

	public Element toXml(Element parent) {
		Element e = new Element("entry");
		e.setAttribute("description", description);
		parent.addContent(e);
		return e;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return description;
	}
}
