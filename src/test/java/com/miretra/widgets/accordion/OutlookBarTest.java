/*
 * Checks that an outlook bar's selected index follows its item as other items are removed.
 * Removing the selected last item selects the item before it, and an empty bar leaves its centre
 * empty. Also checks that selection by index reaches the first and last items, and that an index
 * past the end leaves the selection at 0.
 */
package com.miretra.widgets.accordion;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/** The outlook bar: buttons up to the selected item on top, its component in the center. */
class OutlookBarTest {

  @Test
  void removingItemsKeepsTheSelectedItem() {
    OutlookBar bar = new OutlookBar();
    JPanel[] panels = new JPanel[4];
    for (int i = 0; i < panels.length; i++)
      bar.addItem("Item " + i, panels[i] = new JPanel());
    bar.setSelectedIndex(2);

    bar.removeItem("Item 0");
    // Removing Item 0 shifts every later item down one, so the selected Item 2 is now at index 1.
    assertEquals(1, bar.getSelectedIndex());
    assertSame(panels[2], center(bar));

    bar.removeItem("Item 3");
    bar.removeItem("Item 2"); // the selected, last item
    // Once Item 3 and then the selected Item 2 are gone, only Item 1 remains, at index 0, and it
    // becomes selected.
    assertEquals(0, bar.getSelectedIndex());
    assertSame(panels[1], center(bar));

    bar.removeItem("Item 1");
    assertNull(center(bar));
  }

  @Test
  void selectingByIndexTakesTheFirstAndLastItem() {
    OutlookBar bar = new OutlookBar();
    JPanel first = new JPanel(), last = new JPanel();
    bar.addItem("First", first);
    bar.addItem("Middle", new JPanel());
    bar.addItem("Last", last);

    bar.setSelectedIndex(2);
    assertSame(last, center(bar));
    bar.setSelectedIndex(0);
    assertSame(first, center(bar));
    bar.setSelectedIndex(3);
    assertEquals(0, bar.getSelectedIndex());
  }

  private static Component center(Container bar) {
    // Reads the centre component from the BorderLayout itself, so the check sees exactly what the
    // bar placed in the centre slot, or null when that slot is empty.
    return ((BorderLayout) bar.getLayout()).getLayoutComponent(BorderLayout.CENTER);
  }
}
