/*
 * Builds a UnionGraph from the graphs of the current and baseline snapshots under the same dicer.
 * It stores the graph under UNION_GRAPH, writes a "union-graph" element with the dicer's type,
 * title and both labels, then runs the child collectors.
 */
package com.miretra.seaview.pages.collectors;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.union.UnionGraph;
import com.miretra.foundation.model.Dicer;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.pages.PageContext;

import org.jdom.Element;

/**
 * Collects the union graph from side-by-side snapshots.
 */
public class UnionGraphCollector extends PageCollector {

  public static final String UNION_GRAPH = "union-graph";

  /** @see com.miretra.seaview.pages.collectors.PageCollector#collect(com.miretra.seaview.pages.PageContext) */
  @Override
  public void collect(PageContext con) throws Exception {

    Snapshot current = con.getSnapshot(true);
    Snapshot baseline = con.getBaseline(true);
    Dicer dicer = con.getDicer(false);

    // With no dicer in the context, the first dicer of the current snapshot's model space is used
    // and set back into the context, so later collectors share it.
    if (dicer == null) {
      dicer = current.getModelSpace().getDicers()[0];
      con.setDicer(dicer);
    }

    UnionGraph ug = null;
    // If loading either graph fails, the error is logged and a union of two empty graphs is used,
    // so children still find a graph.
    try {
      Graph g1 = current.getGraph(dicer);
      Graph g2 = baseline.getGraph(dicer);
      ug = new UnionGraph(g1, g2);
    } catch (Exception hge) {
      HeadwayLogger.severe("Could not load slice for union graph collector");
      // create a dummy one so we can carry on
      ug = new UnionGraph(new Graph(), new Graph());
    }

    Element e = addElement(con.getRoot(), UNION_GRAPH);
    addValue(e, "type", dicer.getTypeName());
    addValue(e, "level", dicer.getTitle());
    // left is always the current snapshot and right the baseline.
    addValue(e, "left", current.getLabel());
    addValue(e, "right", baseline.getLabel());
    con.put(UNION_GRAPH, ug);

    collectChildren(con, e);
  }

}
