/*
 * Builds two models of the same shape, a folder p holding p.a, and a windowlet on a hub that
 * records the target of every navigated event. A WindowletRefresher is made from an event aimed at
 * the first model's p and is activated on the second model. The windowlet then receives the second
 * model's own p. For an element the new model lacks, it receives null.
 */
package com.miretra.seaview.browser.windowlets;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.miretra.assemblies.seaview.any.AnyLanguagePack;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.browser.BlankIcons;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.Workspace;
import com.miretra.widgets.app.ApplicationContext;

import java.awt.Component;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;


import org.junit.jupiter.api.Test;

/**
 * A windowlet was sent to folder p of a model; the model is built anew and the refresher sends the
 * windowlet to the new model's p, and to no item for one the new model lacks.
 */
class WindowletRefresherTest {

	/**
	 * Each call makes a separate tree, so before and after hold distinct elements with the same
	 * keys. refresh runs once the children are in place, and findElement is used on the result.
	 */
	private static ModelComponent model() {
		ModelComponent m = new ModelComponent(new XbModel(new Graph(), null), null);
		Element2 p = new Element2("p", "p");
		m.root.addChild(p);
		p.addChild(new Element2("p.a", "a"));
		m.refresh();
		return m;
	}

	@Test
	void resolvesTheStateInTheNewModel() {
		ApplicationContext app = new ApplicationContext();
		app.setTheme(new BlankIcons(), false);
		final AnyLanguagePack pack = new AnyLanguagePack();
		// The workspace proxy returns the pack from getLanguage and null from every other call.
		ProjectBrowser browser = new ProjectBrowser(app, (Workspace) Proxy.newProxyInstance(
				Workspace.class.getClassLoader(), new Class[] { Workspace.class }, (x, m, args) -> m.getName().equals("getLanguage") ? pack : null), false);
		ModelHub hub = new ModelHub(browser, null);
		final List targets = new ArrayList();
		// The windowlet is not kept in a variable; it is reached only through the hub it was built
		// on, which delivers the refreshed event to navigated.
		new AbstractWindowlet(hub, null) {
			public Component getContent() {
				return null;
			}

			public String getDefaultTitle() {
				return "";
			}

			protected void refreshContent(ModelComponent m) {
			}

			protected void loadContent(ModelComponent m) {
			}

			public Fragment getHiSelection() {
				return null;
			}

			// Records the targets in order, so the first refresh lands at index 0 and the second
			// at index 1.
			public void navigated(BrowserEvent event) {
				targets.add(event.getTarget());
			}
		};
		ModelComponent before = model(), after = model();
		// p is looked up by key in the old model and is used as the event's target.
		Element2 oldP = before.findElement("p");

		BrowserEvent state = new BrowserEvent(this, oldP);
		new WindowletRefresher(state, hub).activate(after);
		assertSame(after.findElement("p"), targets.get(0));
		// The target is the new model's element, not the old one carried over.
		assertNotSame(oldP, targets.get(0));

		// an item the new model lacks is sent as no item
		Element2 gone = new Element2("q", "q");
		// gone joins only the old model's root, so the new model has no q to resolve it to.
		before.root.addChild(gone);
		new WindowletRefresher(new BrowserEvent(this, gone), hub).activate(after);
		assertNull(targets.get(1));
	}
}
