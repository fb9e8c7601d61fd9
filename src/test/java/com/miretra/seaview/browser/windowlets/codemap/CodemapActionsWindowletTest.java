/*
 * Checks that the sandbox action list of CodemapActionsWindowlet shows the actions of the
 * project's selected restructuring set, including an action that was undone. The browser always
 * returns one project source, built from settings the test keeps and changes. The list model is
 * reached through the windowlet's scroll pane and read again after each navigation.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.assemblies.seaview.ProjectSettings;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.restructuring.Action;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.foundation.restructuring.history.ActionSequence;
import com.miretra.runner.ShopModels;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.Restructurer;
import com.miretra.seaview.browser.windowlets.WindowletFixtures;

import java.util.Arrays;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

import org.junit.jupiter.api.Test;

/** The sandbox action list of a project whose selected set holds two actions, one of them undone. */
class CodemapActionsWindowletTest {

  /**
   * The source below is built from these settings, so changes made to their restructuring sets
   * later are what the windowlet sees.
   */
  final ProjectSettings settings = WindowletFixtures.settings();

  final ProjectSource source = WindowletFixtures.source(settings, null);

  @Test
  void listsTheActionsOfTheSet() throws Exception {
    ProjectBrowser browser = new ProjectBrowser(WindowletFixtures.app(), WindowletFixtures.workspace(), false) {
      public ProjectSource getModel() {
        return source;
      }
    };
    CodemapActionsWindowlet w = new CodemapActionsWindowlet(new ModelHub(browser, null), null);
    // The content is expected to be a scroll pane whose view is the JList. Its model is taken once
    // and checked after each navigation.
    ListModel items = ((JList) ((JScrollPane) w.getContent()).getViewport().getView()).getModel();
    // A navigation with a null event must still leave the list empty for a new project.
    w.navigated(null);
    assertEquals(0, items.getSize(), "the new project's set is empty");

    ModelComponent m = ShopModels.composition("v1.xml");
    // without a current (generated) set, the selected one is listed
    settings.getRestructuring().removeSet(settings.getRestructuring().getCurrentSet());
    ActionSequence set = settings.getRestructuring().addSet(new ActionSequence("plan", m.view.getLabel()));
    set.setSelected(true);
    // The restructurer records into set: the rename and the removal give two entries. The undo
    // then takes back the latest one, the removal. A null result from execute and undo is expected
    // for each step.
    Restructurer r = new Restructurer(m, set);
    assertNull(r.execute(Chain.createRename(m.findElement("package:shop.util"), "tools")));
    assertNull(r.execute(Chain.createRemoveNodes(Arrays.asList(m.findElement("shop.core.Item")))));
    assertNull(r.undo());
    // Navigating to the model root makes the windowlet list the selected set. The undone removal
    // must keep its place at index 1, not applied.
    w.navigated(new BrowserEvent(this, m.root));
    assertEquals(2, items.getSize());
    assertTrue(((Action) items.getElementAt(0)).isApplied());
    assertFalse(((Action) items.getElementAt(1)).isApplied(), "the undone removal stays listed");
  }
}
