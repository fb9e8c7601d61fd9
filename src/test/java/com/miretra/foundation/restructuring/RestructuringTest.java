/*
 * Applies restructuring actions from Chain to the shop model, checks the tree after each one, then
 * undoes them. apply and undo both return null on success and a message string when they refuse,
 * so each refusal is asserted by its message. childNames compares children as one sorted,
 * comma-joined string. A last test checks that a saved action set keeps its name mappings and
 * rejects a set marked with another version.
 */
package com.miretra.foundation.restructuring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.runner.ShopModels;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RestructuringTest {

  private static Element2 find(ModelComponent m, String key) {
    return m.findElement(key);
  }

  /**
   * The names of the children, sorted: undo brings an item back, not to its old place.
   */
  private static String childNames(Element2 e) {
    java.util.TreeSet names = new java.util.TreeSet();
    for (Object c : e.getChildren())
      names.add(((Element2) c).getName(true));
    return String.join(",", names);
  }

  @Test
  void actionsChangeTheModelAndUndoRestoresIt() throws Exception {
    ModelComponent m = ShopModels.composition("v1.xml");
    Element2 shop = find(m, "package:shop"), core = find(m, "package:shop.core");
    Element2 ui = find(m, "package:shop.ui"), util = find(m, "package:shop.util");

    // move, rename, add folder
    Action move = Chain.createMove(find(m, "shop.core.Item"), ui);
    assertNull(move.apply(m, 0));
    assertEquals("Item,View", childNames(ui));
    assertTrue(find(m, "shop.core.Item").isMoved());
    // Moving shop into core is refused because core lies inside shop.
    assertEquals("A node cannot be moved into itself.", Chain.createMove(shop, core).apply(m, 0));
    Action rename = Chain.createRename(util, "common");
    assertNull(rename.apply(m, 0));
    assertEquals("shop.common", util.getFullName(true));
    // The name as loaded stays available after a rename.
    assertEquals("shop.util", util.getOriginalName(true));
    Action add = Chain.createAddFolder(shop, "api");
    assertNull(add.apply(m, 0));
    // A second folder with the same name under shop is refused.
    assertEquals("Node with that name already exists.", Chain.createAddFolder(shop, "api").apply(m, 0));
    assertTrue(((AddFolderAction) add).getNode().isAdded());

    // remove and hide; hidden items keep their parent, removed ones do not
    Action remove = Chain.createRemove(find(m, "shop.core.Priced"));
    assertNull(remove.apply(m, 0));
    Action hide = Chain.createHide(find(m, "shop.ui.View"));
    assertNull(hide.apply(m, 0));
    // ui lists only Item because View is hidden, yet it keeps View among its hidden children. core
    // lists Cart alone, since Item moved out and Priced was removed.
    assertEquals("Item", childNames(ui));
    assertEquals(1, ui.getHiddenChildren().size());
    assertEquals("Cart", childNames(core));

    // undo in reverse order brings everything back
    List done = Arrays.asList(move, rename, add, remove, hide);
    // Undo runs from the last action back to the first: hide before remove, and so on down to
    // move.
    for (int i = done.size() - 1; i >= 0; i--)
      assertNull(((Action) done.get(i)).undo(0, false), "undo " + done.get(i));
    assertEquals("Cart,Item,Priced", childNames(core));
    assertEquals("View", childNames(ui));
    assertEquals("core,ui,util", childNames(shop));
    // move is already undone, so a second undo is refused.
    assertEquals("Action not yet applied. Cannot undo.", move.undo(0, false));

    // isolate hides everything outside the selection
    Action isolate = Chain.createIsolate(Arrays.asList(core), false);
    assertNull(isolate.apply(m, 0));
    assertEquals("core", childNames(shop));
    assertNull(isolate.undo(0, false));
    // Undoing the isolate brings back core, ui and util; api is gone because undoing add removed
    // it.
    assertEquals(3, shop.getChildCount());
  }

  @Test
  void flattenAndAutoLevelize() throws Exception {
    ModelComponent m = ShopModels.composition("v1.xml");
    Element2 shop = find(m, "package:shop");

    // flatten moves every item up to shop and removes the emptied folders
    Action flatten = Chain.createFlatten(shop, true);
    assertNull(flatten.apply(m, 0));
    // Every class from core, ui and util now sits directly under shop.
    assertEquals("Cart,Item,Money,Priced,View", childNames(shop));
    assertNull(flatten.undo(0, false));
    assertEquals("core,ui,util", childNames(shop));

    // auto-levelize flattens, then bins the tangle Cart-Item-Money-Priced (4 items of size 5)
    // apart from View, which sits on the level above it
    Action levelize = Chain.createAutoLevelize(shop, 0, true);
    assertEquals("core,ui,util", childNames(shop), "levelizing is planned, not yet applied");
    assertNull(levelize.apply(m, 0));
    assertEquals("(4/5),View", childNames(shop));
    assertEquals("Cart,Item,Money,Priced", childNames(Naming.findChild(shop, "(4/5)", null)));
    assertNull(levelize.undo(0, false));
    assertEquals("core,ui,util", childNames(shop));
  }

  @Test
  void savedSetsKeepTheirNameMappingsAndRejectOtherVersions() throws Exception {
    // A set element at version 3 with one name-map entry and no actions.
    org.jdom.Element xml = new org.jdom.Element("set").setAttribute("version", "3");
    org.jdom.Element namemap = new org.jdom.Element("namemap").setAttribute("applyMappings", "false");
    namemap.addContent(new org.jdom.Element("map").setAttribute("from", "shop.util").setAttribute("to", "shop.common"));
    xml.addContent(namemap);
    ActionSet set = new ActionSet(xml);
    assertEquals("Map shop.util to shop.common", set.getMapping(0).getDescription());
    // The applyMappings attribute is read back as false, the mapping is not an identity, and the
    // set holds no actions.
    assertTrue(!set.isApplyMappings() && !set.getMapping(0).isIdentity() && set.isEmpty());
    assertEquals("shop.common", new ActionSet(set.toXml(false)).getMapping(0).getTo());
    assertEquals(0, set.toXml(true).getChildren("namemap").size(), "a recorded diagram keeps actions only");

    xml.setAttribute("version", "4");
    // Version 4 is rejected as soon as the set is built.
    org.junit.jupiter.api.Assertions.assertThrows(IllegalStateException.class, () -> new ActionSet(xml));
  }
}
