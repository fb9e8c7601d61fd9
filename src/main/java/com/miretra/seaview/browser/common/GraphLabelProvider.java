package com.miretra.seaview.browser.common;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.Measure;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.common.columns.EdgeNodes;
import com.miretra.widgets.TextProvider;

import javax.swing.JLabel;

/**
 * Labels dependencies: the usage label that the model's measure gives an edge's kind, such as
 * "uses" or "calls".
 */
public class GraphLabelProvider implements TextProvider {

   private final ProjectBrowser browser;

   public GraphLabelProvider(ProjectBrowser browser) {
      this.browser = browser;
   }

   /**
    * The edge a table row stands for: the edge itself, or the edge of a link or of an edge-ends
    * row; null for anything else.
    */
   public static Edge toGraphNode(Object value) {
      if (value instanceof Edge)
         return (Edge) value;
      if (value instanceof Link)
         return ((Link) value).getEdge();
      if (value instanceof EdgeNodes)
         return ((EdgeNodes) value).getEdge();
      return null;
   }

   /**
    * The measure's label for the edge, from the model of its source item; "uses" when the source
    * is no model item.
    */
   public String getLabel(Edge edge) {
      Object from = edge.nodeAt(Edge.START_SIDE).element;
      if (from instanceof Element2 && ((Element2) from).getModel() != null
            && ((Element2) from).getModel().view != null) {
         Measure m = ((Element2) from).getModel().view.getAttributes();
         String label = m.labelOf(edge);
         if (label != null)
            return label;
      }
      return "uses";
   }

   public void configureLabel(JLabel label, Object value, boolean selected) {
      Edge edge = toGraphNode(value);
      label.setText(edge != null ? getLabel(edge) : null);
      NodeLabelProvider.styleForGraphNode(browser, edge, label, selected);
   }

   public String getLabelText(Object value) {
      Edge edge = toGraphNode(value);
      return edge != null ? getLabel(edge) : null;
   }
}
