/*
 * Adds two components to the top side of a canvas scroller and one to its left side, and checks
 * that the second top component replaces the first, which loses its parent.
 */
package com.miretra.widgets.scroll;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Components on the sides of the scroller. */
class CanvasScrollerTest {

  @Test
  void aLaterComponentOnTheSameSideReplacesTheEarlier() {
    CanvasScroller scroller = new CanvasScroller();
    JLabel first = new JLabel("first"), second = new JLabel("second"), left = new JLabel("left");
    scroller.addSide(first, CanvasScroller.TOP);
    scroller.addSide(left, CanvasScroller.LEFT);
    scroller.addSide(second, CanvasScroller.TOP);
    assertNull(first.getParent(), "the earlier component is taken out");
    assertSame(scroller, second.getParent());
    assertSame(scroller, left.getParent());
    // There are three children: the two side components, plus one more that the scroller holds
    // itself.
    assertEquals(3, scroller.getComponentCount());
  }
}
