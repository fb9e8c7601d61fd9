/*
 * Builds a browser whose project holds one empty model and whose hub is made after the browser
 * itself. It adds a windowlet on that hub whose high selection is never empty. Before the view
 * fires a selection change the tag-contents entry is off. After fireSelectionChanged, the
 * browser's selection handler has the view as its selection model and the entry is on.
 */
package com.miretra.seaview.browser.windowlets;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.actions.MenuEntry;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** A view whose selection changes becomes the browser's selection source, and the Tag menu follows it. */
class SelectionFollowTest {

	@Test
	void selectionInAViewSwitchesOnTheContentsTagging() {
		ProjectSource source = WindowletFixtures.source(null,
				new ModelComponent[] { new ModelComponent(new XbModel(new Graph(), null), null) });
		// A one-slot array lets getModelHub return a hub that can only be made once the browser
		// exists, because ModelHub takes the browser in its constructor.
		ModelHub[] hub = new ModelHub[1];
		ProjectBrowser browser = new ProjectBrowser(WindowletFixtures.app(),
				WindowletFixtures.workspace("getLanguage", WindowletFixtures.PACK), false) {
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
			// Each call returns a fragment with one item that reports itself non-empty, so
			// anything that asks the view for its selection finds something to tag.
			public Fragment getHiSelection() {
				return new Fragment() {
					public boolean isEmpty() { return false; }
					public List getItems() { return Collections.singletonList("item"); }
				};
			}
		};
		assertFalse(tagContents.isEnabled(), "nothing selected yet");

		view.fireSelectionChanged();
		// Firing the change is what makes the view the selection source; the test checks this by
		// identity.
		assertSame(view, browser.getSelectionHandler().getSelectionModel());
		assertTrue(tagContents.isEnabled(), "the view's selection can be tagged");
	}
}
