/*
 * Records restructuring actions in an ActionSequence that reruns a tangle analyzer after each
 * step. It then undoes, redoes, saves and replays those actions on a freshly loaded model. The
 * analyzer's one item rests on a custom metric that scores a non-empty folder directly under shop
 * by its size, but only while Cart and Money sit in different folders and one of them lies inside
 * it. The item matches any element with a positive score. The score is nonzero before the move and
 * drops to zero once Money joins Cart in core.
 */
package com.miretra.foundation.restructuring.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.foundation.metrics.Metric;
import com.miretra.foundation.metrics.MetricSet;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.runner.ShopModels;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class ActionSequenceTest {

  /**
   * An analyzer whose one item counts the folders under shop that hold an entity tangled with one
   * in another folder; here, shop.core and shop.util through Cart and Money.
   */
  private static TangleAnalyzer analyzer() {
    MetricSet metrics = new MetricSet(null);
    Metric tanglicity = metrics.createMetric("Tanglicity", null,
        e -> Integer.valueOf(e.isFolder() && !e.isRoot() && e.getParent().getName().equals("shop")
            && e.getChildCount() > 0 && crossesFolders(e) ? e.getSize() : 0));
    TangleAnalyzer analyzer = new TangleAnalyzer(metrics);
    analyzer.register(new RestructureItem() {
      public Metric getSource() {
        return tanglicity;
      }

      public boolean matches(Element2 atom, boolean deep, boolean optimise) {
        return tanglicity.valueOf(atom).intValue() > 0;
      }
    });
    return analyzer;
  }

  private static boolean crossesFolders(Element2 folder) {
    Element2 cart = folder.getModel().findElement("shop.core.Cart");
    Element2 money = folder.getModel().findElement("shop.util.Money");
    // Once Cart and Money share a parent, no folder scores, whatever it contains.
    return cart.getParent() != money.getParent() && (cart.isWithin(folder) || money.isWithin(folder));
  }

  @Test
  void sequenceRecordsUndoesRedoesAndReplaysWithTangleCheckpoints() throws Exception {
    ModelComponent m = ShopModels.composition("v1.xml");
    TangleAnalyzer analyzer = analyzer();
    ActionSequence seq = new ActionSequence("plan", m.view.getLabel());

    assertNull(seq.addAndApply(m, Chain.createAddFolder(m.findElement("package:shop"), "money"), analyzer));
    assertNull(seq.addAndApply(m, Chain.createMove(m.findElement("shop.util.Money"), m.findElement("package:shop.core")), analyzer));
    assertNull(seq.addAndApply(m, Chain.createHide(m.findElement("package:shop.ui")), analyzer));
    assertEquals(2, seq.getActions().size(), "the hide is kept as a filter, not in the history");

    // before the first action the two packages were tangled; after the move they are not
    assertEquals(83.0f, seq.getOwner().tanglicity, 0.01f);
    assertEquals(0.0f, seq.getPendingOwner().tanglicity, 0.01f);

    // undo the move and redo it
    assertNull(seq.undo(m, analyzer));
    // Undo takes back the last action in the history, the move, since the hide was never added
    // there.
    assertEquals("package:shop.util", m.findElement("shop.util.Money").getParent().getKey());
    assertTrue(seq.canRedo());
    assertNull(seq.redo(m, analyzer));
    assertEquals("package:shop.core", m.findElement("shop.util.Money").getParent().getKey());

    // the sequence is kept with the model, and replays on a fresh one
    Element saved = m.getElement();
    assertNotNull(saved);
    ModelComponent fresh = ShopModels.composition("v1.xml");
    // The sequence is rebuilt from the saved element and set up before it is applied to the fresh
    // model.
    ActionSequence replay = new ActionSequence(saved);
    replay.setup();
    replay.apply(fresh, analyzer, null);
    assertEquals("package:shop.core", fresh.findElement("shop.util.Money").getParent().getKey());
    assertNotNull(com.miretra.foundation.restructuring.Naming.findChild(fresh.findElement("package:shop"), "money", null));
    assertTrue(fresh.findElement("package:shop.ui").isHidden(), "the saved hide is restored");

    // and undoes to the model as loaded
    assertNull(replay.undo(fresh, analyzer));
    assertNull(replay.undo(fresh, analyzer));
    assertEquals("package:shop.util", fresh.findElement("shop.util.Money").getParent().getKey());
    assertEquals(null, com.miretra.foundation.restructuring.Naming.findChild(fresh.findElement("package:shop"), "money", null));
  }
}
