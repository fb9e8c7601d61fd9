package com.miretra.seaview.metrics.config;

import org.jdom.Element;

/**
 * One configuration of structural analysis: its name and its metric settings.
 */
public class MetricsConfigItem {

	private final Element xml;

	public MetricsConfigItem(Element xml) {
		this.xml = xml;
	}

	public String getName() {
		return xml.getAttributeValue("name");
	}

	/**
	 * @return a copy of the configuration's element
	 */
	public Element toElement() {
		return (Element)xml.clone();
	}

	@Override
	public String toString() {
		return getName();
	}
}
