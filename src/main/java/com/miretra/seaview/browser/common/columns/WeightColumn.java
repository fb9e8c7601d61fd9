/*
 * Column that renders edge weights and acts as its own text provider, so the renderer calls
 * configureLabel for each cell. GraphLabelProvider.toGraphNode resolves the row object to an edge.
 * The weight is drawn right-aligned with locale grouping, while getLabelText gives the plain
 * digits.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.graph.Edge;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.common.GraphLabelProvider;
import com.miretra.seaview.browser.common.NodeLabelProvider;
import com.miretra.widgets.TextProviderRenderer;
import com.miretra.widgets.TextProvider;
import com.miretra.widgets.renderers.ColumnSpec;

import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class WeightColumn extends ColumnSpec implements TextProvider {
   
   private final ProjectBrowser browser;
   
   public WeightColumn(ProjectBrowser browser) {

      this.browser = browser;
      
      setName("Weight");
      setToolTip("Weight");

      setColumnClass(Edge.class);
      setPreferredWidth(60);
      setMaxWidth(80);
      setSortable(false); 
      setCellRenderer(new TextProviderRenderer(this));
      getSorter().setAscending(false);
   }

   public Object extractValue(Object value) {
      return value; 
   }
   
   public Comparable extractKey(Object value) {
      Edge edge = GraphLabelProvider.toGraphNode(value);
      // The key is null when the object does not resolve to an edge.
      return edge!=null ? new Integer(edge.getWeight()) : null;
   }
   
   public void configureLabel(JLabel c, Object value, boolean current) {
      Edge edge = GraphLabelProvider.toGraphNode(value);
      c.setText(edge!=null ? NumberFormat.getInstance().format(edge.getWeight()) : null);
      c.setHorizontalAlignment(SwingConstants.RIGHT);
      // Styling runs even for a null edge, after the text has been cleared.
      NodeLabelProvider.styleForGraphNode(browser, edge, c, current);
   }

   public String getLabelText(Object o) {
      return formatWeight(GraphLabelProvider.toGraphNode(o));
   }
   
   public String formatWeight(Edge edge) {
      return edge==null ? null : String.valueOf(edge.getWeight());
   }

}
