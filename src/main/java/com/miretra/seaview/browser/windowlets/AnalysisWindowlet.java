package com.miretra.seaview.browser.windowlets;

import com.miretra.flavor.metrics.Metrics;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.MetricSet;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.ModelMetric;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.windowlets.analysis.ApplyXsConfigJob;
import com.miretra.seaview.browser.windowlets.analysis.BreakoutPanel;
import com.miretra.seaview.metrics.analysis.Metric;
import com.miretra.seaview.metrics.analysis.ResetEvent;
import com.miretra.seaview.metrics.analysis.Scope;
import com.miretra.seaview.metrics.config.MetricsConfig;

import java.awt.Component;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JScrollPane;

import org.jdom.Element;

/**
 * The host of the structural-analysis (XS) panels. On each model it measures every item against
 * the thresholds of the first XS configuration (fat: how far its size goes above the threshold,
 * tangles: how many tangles among its children go above it) and shows the breakout: the chart of
 * the offenders by scope and the table of the offending items.
 */
public class AnalysisWindowlet extends AbstractWindowlet {

	/** The XS metric names of a configuration and the definitions they measure. */
	private static final String[][] DEFINITIONS = { { "fat", "Fat" }, { "tangles", "Gnlc" } };

	private final BreakoutPanel breakout;

	private final JScrollPane scrollPane;

	private Metric metric = null;

	public AnalysisWindowlet(ModelHub host, Element config) {
		super(host, config, false);
		breakout = new BreakoutPanel(this);
		scrollPane = new JScrollPane(breakout.getComponent());
	}

	public Component getContent() {
		return scrollPane;
	}

	public String getDefaultTitle() {
		return "Structural analysis";
	}

	/** @return the XS metric last shown, or null */
	public Metric getMetric() {
		return metric;
	}

	protected void refreshContent(ModelComponent model) {
	}

	protected void loadContent(ModelComponent model) {
		metric = null;
		breakout.clear();
		if (model == null)
			return;
		final ApplyXsConfigJob job = new ApplyXsConfigJob(this, model,
				createMetricSet(browser.getWorkspace().getMetricsConfig()), null);
		new Thread(job.getName()) {
			public void run() {
				job.apply();
			}
		}.start();
	}

	/**
	 * Shows the analysis of the current model with the XS metrics last applied to it, and sends
	 * the event, which holds the selection to keep, to the windowlets of the host.
	 */
	public void fireEvent(BrowserEvent event) {
		ModelComponent model = getCurrentModel();
		if (model == null || model.getMetricSet() == null)
			return;
		metric = analyse(model, model.getMetricSet(), new ResetEvent(this, model));
		breakout.onReset(metric.getResetEvent());
		breakout.showMetric(metric);
		host.select(event);
	}

	/**
	 * The XS metrics of the configuration's first item, with its thresholds; every known metric
	 * with threshold 0 when there is no configuration.
	 */
	public static MetricSet createMetricSet(MetricsConfig config) {
		List metrics = new ArrayList();
		for (int i = 0; i < DEFINITIONS.length; i++) {
			String threshold = "0";
			if (config != null && config.getConfigurationCount() > 0) {
				threshold = null;
				for (Iterator it = config.getConfiguration(0).toElement().getChildren("metric").iterator(); it.hasNext();) {
					Element e = (Element) it.next();
					if (DEFINITIONS[i][0].equals(e.getAttributeValue("name")))
						threshold = e.getAttributeValue("threshold", "0");
				}
			}
			if (threshold != null) {
				ModelMetric m = new ModelMetric(DEFINITIONS[i][0],
						(com.miretra.foundation.metrics.Metric) Metrics.getInstance().getProperty(DEFINITIONS[i][1]),
						Double.parseDouble(threshold));
				m.setProperty("number-format", NumberFormat.getIntegerInstance());
				metrics.add(m);
			}
		}
		return new MetricSet("XS", (ModelMetric[]) metrics.toArray(new ModelMetric[metrics.size()]));
	}

	/**
	 * The XS metric of the model: its offenders are the items with a value above 0 for any metric
	 * of the set, and it has one scope per metric, with the items above 0 for it.
	 */
	public static Metric analyse(ModelComponent model, MetricSet set, ResetEvent event) {
		Metric xs = new Metric("XS", event);
		Scope[] scopes = new Scope[set.size()];
		for (int i = 0; i < scopes.length; i++)
			scopes[i] = xs.addScope(set.getMetric(i).getTitle());
		for (ElementIterator it = model.root.descendants(); it.hasNext();) {
			Element2 e = it.next();
			boolean offends = false;
			for (int i = 0; i < scopes.length; i++) {
				Number v = set.getMetric(i).valueOf(e);
				if (v != null && v.doubleValue() > 0) {
					scopes[i].getOffenders().add(e);
					offends = true;
				}
			}
			if (offends)
				xs.getOffenders().add(e);
		}
		return xs;
	}

	public Fragment getHiSelection() {
		return null;
	}
}
