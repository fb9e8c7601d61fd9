/*
 * Unsortable column that passes row objects through unchanged and draws edges with a label
 * provider built for the browser. extractKey takes the edge from a link or an edge and uses its
 * label as the key.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.model.Link;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.common.GraphLabelProvider;
import com.miretra.widgets.TextProviderRenderer;
import com.miretra.widgets.renderers.ColumnSpec;

public class UsageColumn extends ColumnSpec {

   private final GraphLabelProvider calculator;

   public boolean enabled;

   public UsageColumn(ProjectBrowser browser) {
      setName("Usage");
      setColumnClass(Edge.class);
      setPreferredWidth(100);
      setMaxWidth(100);
      setSortable(false);
      calculator = new GraphLabelProvider(browser);
      setCellRenderer(new TextProviderRenderer(calculator));
   }

   public Object extractValue(Object value) {
      return value;
   }

   public Comparable extractKey(Object value) {
      Edge edge = null;
      if (value instanceof Link) {
         edge = ((Link) value).getEdge();
      }
      else if (value instanceof Edge) {
         edge = (Edge) value;
      }
      // Objects that are neither links nor edges fall back to the base column's key.
      return edge != null ? calculator.getLabel(edge) : super.extractKey(value);
   }

}
