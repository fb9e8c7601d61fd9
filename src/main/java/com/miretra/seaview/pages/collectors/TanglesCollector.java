/*
 * Finds the connected components of the context graph, computed once per context and cached under
 * "tangles". It writes the node count, component count, tangled node total, largest component size
 * and sum of squares. In verbose mode it also writes each component with its size and nodes.
 */
package com.miretra.seaview.pages.collectors;

import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.graphlet.ConnectedComponents;
import com.miretra.seaview.pages.PageContext;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Collect tangled structure details.
 */
public class TanglesCollector extends PageCollector {

  public static final String TANGLES = "tangles";

  /** @see com.miretra.seaview.pages.collectors.PageCollector#collect(com.miretra.seaview.pages.PageContext) */
  @Override
  public void collect(PageContext con) throws Exception {

    // A ConnectedComponents already in the context is reused; one is built only when none exists
    // yet.
    ConnectedComponents t = (ConnectedComponents)con.get("tangles", false);
    if (t == null) {

      t = new ConnectedComponents(con.getGraph(true));
      con.put("tangles", t);
    }

    Element ee = addElement(con.getRoot(), "tanglicity");

    // The node count comes from the component object's own graph, so a cached object reports the
    // graph it was built on.
    addValue(ee, "nodes", t.getGraph().getNodes().size());
    addValue(ee, "tangles", t.getComponentCount());
    addValue(ee, "tangled-nodes", t.getTotalNodes());
    addValue(ee, "biggest", t.getMaxComponentSize());
    addValue(ee, "tanglicity", t.getSumOfSquares());

    if (isVerbose(false)) {
      // Each component becomes a "tangle" element holding its size and one entry per node.
      for (int jj = 0; jj < t.getComponentCount(); jj++) {
        List comp = t.getComponent(jj);
        Element ce = addElement(ee, "tangle");
        addValue(ce, "size", comp.size());
        for (Iterator iter = comp.iterator(); iter.hasNext();) {
          Node nn = (Node)iter.next();
          addNode(ce, nn);
        }
      }
    }

  }
}
