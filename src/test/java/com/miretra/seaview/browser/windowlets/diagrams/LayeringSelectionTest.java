/*
 * Checks how a diagram selection reports a single picked rule. It builds a diagram of two rows
 * with one cell each and an override between the cells, then compares a selection of the override
 * plus a cell, one of both cells, an empty one, and one made without any rule array.
 */
package com.miretra.seaview.browser.windowlets.diagrams;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.LayeringSystem;

import org.junit.jupiter.api.Test;

/** A selection in an architecture diagram: the one cell or the one override it picks. */
class LayeringSelectionTest {

  @Test
  void picksTheOnlyCellOrOverride() {
    LayerCollection diagram = new LayeringSystem('.').addModel();
    Cell a = diagram.addRow().addCell(), b = diagram.addRow().addCell();
    CellOverride ab = new CellOverride(a, b);

    // With the override listed first, it is also the first layer, while the unique unit is cell a
    // and the unique diagram is the override.
    LayeringSelection one = new LayeringSelection(this, diagram, new LayerRule[] { ab, a });
    assertSame(a, one.getUniqueUnit());
    assertSame(ab, one.getUniqueDiagram());
    assertSame(ab, one.getFirstLayer());

    // With two cells and no override, the test expects neither getter to return anything.
    LayeringSelection two = new LayeringSelection(this, diagram, new LayerRule[] { a, b });
    assertNull(two.getUniqueUnit());
    assertNull(two.getUniqueDiagram());

    LayeringSelection none = new LayeringSelection(this, diagram, new LayerRule[0]);
    assertFalse(none.hasLayers());
    assertNull(none.getFirstLayer());
    assertNull(new LayeringSelection(this, diagram).getUniqueUnit());
  }
}
