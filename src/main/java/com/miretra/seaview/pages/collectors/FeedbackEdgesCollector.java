/*
 * Writes a "feedback-edges" element listing edges of the context graph, picked and ordered by one
 * of two strategies and capped at getLimit(). When the "driver" config property is "weight", the
 * weight strategy is used; any other value, or none, uses the layer strategy. Each strategy both
 * selects edges and supplies the int sort key through MultiKeySorter.KeyExtractor. Each written
 * edge is put in the context as "edge" before the child collectors run under its element.
 */
package com.miretra.seaview.pages.collectors;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.seaview.pages.PageContext;
import com.miretra.util.MultiKeySorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class FeedbackEdgesCollector extends PageCollector {

  /**
   * The strategies are held in static fields, so each strategy's sorter and its direction setting
   * are shared by all collector instances.
   */
  private static abstract class EdgeStrategy implements MultiKeySorter.KeyExtractor {

    abstract List selectEdges(Graph gr);

    abstract int edgeValue(Edge ed);

    /**
     * The sorter is built in a field initializer with this strategy as key extractor. Subclass
     * constructors run afterwards, which lets WeightStrategy change its direction.
     */
    final MultiKeySorter sorter = new MultiKeySorter(this);

    /**
     * @see com.miretra.util.MultiKeySorter.KeyExtractor#extractKey(java.lang.Object)
     */
    public Comparable extractKey(Object o) {
      // The sort key is edgeValue boxed as an Integer, so edges are ordered by that int.
      return new Integer(edgeValue((Edge)o));
    }

  }

  private static class LayerStrategy extends EdgeStrategy {

    /** @see FeedbackEdgesCollector.EdgeStrategy#selectEdges(com.miretra.foundation.graph.Graph) */
    @Override
    List selectEdges(Graph g) {
      // FlowStrategy is built over the graph with the shared FeedbackAlgorithm instance, and its
      // edges are cast to FlowEdge.
      com.miretra.foundation.graph.feedback.FlowStrategy strat =
          new com.miretra.foundation.graph.feedback.FlowStrategy(g, com.miretra.foundation.graph.feedback.FeedbackAlgorithm.getInstance());
      List edgesToShow = new ArrayList();
      for (EdgeIterator ei = strat.getEdges(); ei.hasNext();) {
        com.miretra.foundation.graph.feedback.FlowStrategy.FlowEdge fedge = (com.miretra.foundation.graph.feedback.FlowStrategy.FlowEdge)ei.next();
        // Only edges with zero or negative layer counts are kept. collect later writes their
        // absolute value.
        if (fedge.getLayers() <= 0)
          edgesToShow.add(fedge);
      }
      return edgesToShow;
    }

    /** @see FeedbackEdgesCollector.EdgeStrategy#edgeValue(com.miretra.foundation.graph.Edge) */
    @Override
    public int edgeValue(Edge ed) {
      com.miretra.foundation.graph.feedback.FlowStrategy.FlowEdge fedge = (com.miretra.foundation.graph.feedback.FlowStrategy.FlowEdge)ed;
      return fedge.getLayers();
    }

  }

  private static class WeightStrategy extends EdgeStrategy {

    WeightStrategy() {
      // Ascending is turned off, so the heaviest feedback edges come first.
      sorter.setAscending(false);
    }

    /** @see FeedbackEdgesCollector.EdgeStrategy#selectEdges(com.miretra.foundation.graph.Graph) */
    @Override
    List selectEdges(Graph g) {
      // Arrays.asList wraps the returned array as a fixed-size list.
      return Arrays.asList(com.miretra.foundation.graph.feedback.FeedbackAlgorithm.getInstance().findFeedbackEdges(g));
    }

    /** @see FeedbackEdgesCollector.EdgeStrategy#edgeValue(com.miretra.foundation.graph.Edge) */
    @Override
    public int edgeValue(Edge ed) {
      return ed.getWeight();
    }

  }

  private static final EdgeStrategy WEIGHT_STRATEGY = new WeightStrategy();
  private static final EdgeStrategy LAYER_STRATEGY = new LayerStrategy();

  /** @see com.miretra.seaview.pages.collectors.PageCollector#collect(com.miretra.seaview.pages.PageContext) */
  @Override
  public void collect(PageContext con) throws Exception {

    Graph g = con.getGraph(true);
    EdgeStrategy strat = "weight".equals(getConfig().getProperty("driver")) ? WEIGHT_STRATEGY : LAYER_STRATEGY;

    List edgesToShow = strat.selectEdges(g);

    List sorted = strat.sorter.sort(edgesToShow);

    Element e = addElement(con.getRoot(), "feedback-edges");
    // count is the full number of sorted edges, written before any truncation. For example, 30
    // edges with a limit of 10 give count 30, ten edge elements and truncated-at 10.
    addValue(e, "count", sorted.size());
    for (int i = 0; i < sorted.size(); i++) {
      // The check fires at i == limit, so exactly limit edges are written, and truncated-at
      // appears only when there are more edges than the limit.
      if (i >= getLimit()) {
        addValue(e, "truncated-at", i);
        break;
      }
      Edge ed = (Edge)sorted.get(i);
      Element ed_e = addElement(e, "edge");
      addValue(ed_e, "from", ed.from);
      addValue(ed_e, "to", ed.to);
      addValue(ed_e, "weight", ed.getWeight());

      if (strat instanceof LayerStrategy) {
        // Layer values kept by selectEdges are zero or negative, so -2 is written as 2.
        addValue(ed_e, "layers", Math.abs(strat.edgeValue(ed)));
      }

      // Each edge overwrites the "edge" key, so the children always see the edge whose element
      // they are filling.
      con.put("edge", ed);
      collectChildren(con, ed_e);

    }
  }
}
