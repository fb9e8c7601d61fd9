package com.miretra.seaview.browser.common;

import com.miretra.foundation.NodeResolver;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.model.Element2;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.TextProvider;
import com.miretra.widgets.graphview.Palette;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * Labels model items in trees and tables: the item's name, or with qualified set its full name.
 * A wide provider asks for a wide column.
 */
public class NodeLabelProvider implements TextProvider {

   /** The edge flag of a dependency that is new since the compared snapshot. */
   private static final int NEW_FLAG = 16777216;

   private final ProjectBrowser browser;
   private final boolean qualified;
   private final boolean wide;

   public NodeLabelProvider(ProjectBrowser browser) {
      this(browser, false, false);
   }

   public NodeLabelProvider(ProjectBrowser browser, boolean qualified, boolean wide) {
      this.browser = browser;
      this.qualified = qualified;
      this.wide = wide;
   }

   public boolean isWide() {
      return wide;
   }

   public String getLabelText(Object value) {
      Element2 item = NodeResolver.resolve(value);
      if (item == null)
         return value == null ? null : String.valueOf(value);
      return item.getDisplayName(qualified);
   }

   public void configureLabel(JLabel label, Object value, boolean selected) {
      label.setText(getLabelText(value));
      styleForGraphNode(browser, value, label, selected);
   }

   /**
    * Styles the label of an item or a dependency: what was added since the compared snapshot is
    * purple, items that no longer exist are gray. A selected label keeps its colours, and a null
    * value leaves the label as it is.
    */
   public static void styleForGraphNode(ProjectBrowser browser, Object value, JLabel label, boolean current) {
      if (value == null || current)
         return;
      Color c = null;
      if (value instanceof Edge) {
         if (((Edge) value).hasFlag(NEW_FLAG))
            c = Palette.purpleColors[0];
      } else {
         Element2 item = NodeResolver.resolve(value);
         if (item != null && !item.exists())
            c = Color.GRAY;
         else if (item != null && item.isAdded())
            c = Palette.purpleColors[0];
      }
      if (c != null)
         label.setForeground(c);
   }
}
