package com.miretra.seaview.browser.windowlets;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.assemblies.seaview.ProjectSettings;
import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.ProjectProxy;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.browser.BlankIcons;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.Workspace;
import com.miretra.util.job.Job;
import com.miretra.widgets.app.ApplicationContext;
import com.miretra.widgets.actions.MenuEntry;

import java.awt.Component;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** A view whose selection changes becomes the browser's selection source, and the Tag menu follows it. */
class SelectionFollowTest {

	@Test
	void selectionInAViewSwitchesOnTheContentsTagging() {
		NLanguagePack pack = new NLanguagePack();
		ProjectSource source = new ProjectSource(false, pack) {
			public String getDisplayName() { return "p"; }
			public String getShortName() { return "p"; }
			protected XbModel loadModel(Job task) { return null; }
			public Graph getGraph(Dicer dicer) { return null; }
			public ProjectSettings getSettings() { return null; }
			public boolean isLiteView() { return false; }
			public ProjectProxy getProxy() { return null; }
			public ModelComponent[] getComponents() { return new ModelComponent[0]; }
			public XbModel getGraphHolder() { return new XbModel(new Graph(), null); }
		};
		Workspace workspace = (Workspace) Proxy.newProxyInstance(Workspace.class.getClassLoader(),
				new Class[] { Workspace.class }, (x, method, args) -> method.getName().equals("getLanguage") ? pack : null);
		ModelHub[] hub = new ModelHub[1];
		ApplicationContext app = new ApplicationContext();
		app.setTheme(new BlankIcons(), false);
		ProjectBrowser browser = new ProjectBrowser(app, workspace, false) {
			public ProjectSource getModel() { return source; }
			public ModelHub getModelHub() { return hub[0]; }
		};
		hub[0] = new ModelHub(browser, null);
		MenuEntry tagContents = browser.getBrowser().getAction("tag-contents");
		AbstractWindowlet view = new AbstractWindowlet(hub[0], null) {
			public Component getContent() { return new JLabel(); }
			public String getDefaultTitle() { return "view"; }
			protected void refreshContent(ModelComponent m) { }
			protected void loadContent(ModelComponent m) { }
			public Fragment getHiSelection() {
				return new Fragment() {
					public boolean isEmpty() { return false; }
					public List getItems() { return Collections.singletonList("item"); }
				};
			}
		};
		assertFalse(tagContents.isEnabled(), "nothing selected yet");

		view.fireSelectionChanged();
		assertSame(view, browser.getSelectionHandler().getSelectionModel());
		assertTrue(tagContents.isEnabled(), "the view's selection can be tagged");
	}
}
