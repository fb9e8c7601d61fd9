package com.miretra.seaview.metrics.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * The configurations of structural analysis (XS) to choose from: each a named set of metric
 * settings, one <code>configuration</code> element each. A new repository keeps the one chosen.
 */
public class MetricsConfig {

	private final List configurations = new ArrayList();

	public MetricsConfig(Element root) {
		for (Iterator it = root.getChildren("configuration").iterator(); it.hasNext();)
			configurations.add(new MetricsConfigItem((Element)it.next()));
	}

	public int getConfigurationCount() {
		return configurations.size();
	}

	public MetricsConfigItem getConfiguration(int index) {
		return (MetricsConfigItem)configurations.get(index);
	}
}
