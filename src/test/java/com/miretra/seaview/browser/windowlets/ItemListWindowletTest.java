/*
 * Checks the issues list and the exclusion lists through a Browser subclass whose settings and
 * project source come from WindowletFixtures, and whose startReload only counts calls. The issue
 * test counts a model's issues and has an IssuesPanel group them by the text before the colon. The
 * exclusion test adds three XS exclusion rules, includes some of them again through the
 * windowlet's actions, and checks the count, the reload count and the source's changed flag after
 * each step.
 */
package com.miretra.seaview.browser.windowlets;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.ProjectSettings;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.util.IssueCollection;
import com.miretra.util.pattern.RuleInput;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.app.ApplicationContext;
import com.miretra.widgets.renderers.IssuesPanel;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

/** The issue and exclusion lists of the main window: counted, listed and included again. */
class ItemListWindowletTest {

	/** A project whose settings exclude items; a reload is only counted. */
	static class Browser extends ProjectBrowser {
		/**
		 * Kept as fields so that the test adds exclusions to the same settings that the source
		 * returns.
		 */
		final ProjectSettings settings = WindowletFixtures.settings();
		final ProjectSource source = WindowletFixtures.source(settings, null);
		/**
		 * Raised by startReload; the test reads it after each include to see whether a reload was
		 * started.
		 */
		int reloads = 0;

		Browser() {
			super(new ApplicationContext(), WindowletFixtures.workspace(), false);
		}

		public ProjectSource getModel() {
			return source;
		}

		public void startReload(boolean recalc, boolean notifySrcMgr) {
			reloads++;
		}
	}

	@Test
	void issuesAreCountedAndGroupedByCategory() {
		Browser browser = new Browser();
		XbModel model = new XbModel(new Graph(), null);
		model.getIssues().add("Unresolved: a.B");
		model.getIssues().add("Unresolved: a.C");
		model.getIssues().add("Duplicate: d.E");
		IssuesWindowlet issues = new IssuesWindowlet(browser);
		assertEquals(3, issues.countItems(model));
		assertEquals("Issues", issues.getTitle());

		IssuesPanel panel = new IssuesPanel("issues");
		panel.setIssues(new IssueCollection(model.getIssues()));
		JComboBox categories = find(panel, JComboBox.class);
		// Two categories come from the three issues: Unresolved with two and Duplicate with one,
		// and the first is selected at the start.
		assertEquals(2, categories.getItemCount());
		assertEquals("Unresolved", categories.getItemAt(0));
		// The list is found as the view of the panel's first scroll pane.
		JList list = ((JList)find(panel, JScrollPane.class).getViewport().getView());
		assertEquals(2, list.getModel().getSize());
		assertEquals("a.B", list.getModel().getElementAt(0));
		// Choosing the second category leaves its single issue in the list.
		categories.setSelectedIndex(1);
		assertEquals(1, list.getModel().getSize());
	}

	@Test
	void excludedItemsAreListedAndIncludedAgain() {
		Browser browser = new Browser();
		RuleInput a = new RuleInput(null, "a.*"), b = new RuleInput(null, "b.*"), c = new RuleInput(null, "c.*");
		browser.settings.addExcludeFromXs(a);
		browser.settings.addExcludeFromXs(b);
		browser.settings.addExcludeFromXs(c);
		ExcludedXSWindowlet xs = new ExcludedXSWindowlet(browser);
		// The counts come from the settings, with null given as the model: three XS exclusions and
		// no project ones.
		assertEquals(3, xs.countItems(null));
		assertEquals(0, new ExcludedProjectWindowlet(browser).countItems(null));

		// the selected rows come back as the data of the menu entry
		MenuEntry entry = new MenuEntry("Include selected");
		entry.setData(new RuleInput[] { b });
		// The action reads the rules to include from the entry's data. Removing b drops the count
		// to 2, starts one reload and marks the source changed.
		xs.new IncludeSelectedAction().perform(entry);
		assertEquals(2, xs.countItems(null));
		assertFalse(browser.settings.getExcludesFromXs().contains(b));
		assertEquals(1, browser.reloads);
		assertTrue(browser.source.isDirty());

		// with no data nothing is included and nothing reloads
		xs.new IncludeSelectedAction().perform(new MenuEntry("Include selected"));
		// A new entry carries no data, so the count and the reload number stay as they were.
		assertEquals(2, xs.countItems(null));
		assertEquals(1, browser.reloads);

		// IncludeAllAction is given a null entry and clears the remaining two rules with a single
		// further reload.
		xs.new IncludeAllAction().perform(null);
		assertEquals(0, xs.countItems(null));
		assertEquals(2, browser.reloads);
	}

	/**
	 * Depth-first search in child order that checks each child before that child's own children.
	 * It returns the first match for type, or null when there is none.
	 */
	static <T> T find(java.awt.Container c, Class<T> type) {
		for (java.awt.Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof java.awt.Container) {
				T t = find((java.awt.Container)child, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
