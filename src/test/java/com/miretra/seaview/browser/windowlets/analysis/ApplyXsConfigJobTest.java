/*
 * Builds a model whose root holds a folder p with two assemblies, keyed a and b. It applies a
 * one-metric configuration to that model through ApplyXsConfigJob. It then checks that the model
 * has taken the new metric set and that the windowlet lists p as the only offender. The workspace
 * is a dynamic proxy, so the job and the language come only from the objects built here.
 */
package com.miretra.seaview.browser.windowlets.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.miretra.assemblies.seaview.any.AnyLanguagePack;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.MetricSet;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.xb.XBRecord;
import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.browser.BlankIcons;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.Workspace;
import com.miretra.seaview.browser.windowlets.AnalysisWindowlet;
import com.miretra.seaview.metrics.config.MetricsConfig;
import com.miretra.util.job.AbstractJobExecutor;
import com.miretra.widgets.app.ApplicationContext;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * The XS windowlet applies a configuration (fat 1) to a model with folder p of two items, through
 * the job and the workspace's job manager.
 */
class ApplyXsConfigJobTest {

	@Test
	void appliesTheConfigurationAndShowsTheOffenders() throws Exception {
		// The same graph backs the XbModel and receives each assembly's node, so the model and its
		// records share one graph.
		final Graph graph = new Graph();
		ModelComponent model = new ModelComponent(new XbModel(graph, null), null);
		Element2 p = new Element2("p", "p");
		model.root.addChild(p);
		// The loop variable is final and captured by each anonymous record, so the two nodes
		// report the keys a and b.
		for (final String key : new String[] { "a", "b" })
			p.addChild(new Assembly(graph.addNode(new XBRecord() {
				public Object getKey() {
					return key;
				}
			})));
		ApplicationContext app = new ApplicationContext();
		app.setTheme(new BlankIcons(), false);
		final AnyLanguagePack pack = new AnyLanguagePack();
		final AbstractJobExecutor jobs = new AbstractJobExecutor(true) {
		};
		// The proxy returns jobs for getJobManager and pack for getLanguage, and null for every
		// other workspace method.
		ProjectBrowser browser = new ProjectBrowser(app, (Workspace) Proxy.newProxyInstance(
				Workspace.class.getClassLoader(), new Class[] { Workspace.class },
				(x, m, args) -> m.getName().equals("getJobManager") ? jobs
						: m.getName().equals("getLanguage") ? pack : null), false);
		// Overriding getModel lets the hub give the windowlet this model without any project being
		// loaded.
		final ModelHub hub = new ModelHub(browser, null) {
			public ModelComponent getModel() {
				return model;
			}
		};
		AnalysisWindowlet w = new AnalysisWindowlet(hub, null);
		// The configuration is written as XML: a metrics element holding configuration Test with
		// one metric, fat, at threshold 1. The windowlet's own factory turns it into the MetricSet
		// that is applied.
		Element conf = new Element("configuration").setAttribute("name", "Test");
		conf.addContent(new Element("metric").setAttribute("name", "fat").setAttribute("threshold", "1"));
		MetricSet set = AnalysisWindowlet.createMetricSet(new MetricsConfig(new Element("metrics").addContent(conf)));

		new ApplyXsConfigJob(w, model, set, null).apply();
		// invokeAndWait with an empty task returns only after every task queued earlier on the
		// event thread has run, so anything the job posted there is in place before the asserts.
		SwingUtilities.invokeAndWait(() -> { });
		assertSame(set, model.getMetricSet());
		// The offenders must be exactly the folder p, not the two assemblies inside it.
		assertEquals(Arrays.asList(p), w.getMetric().getOffenders());
	}
}
