package com.miretra.seaview.pages.collectors;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.graphlet.ConnectedComponents;
import com.miretra.foundation.model.Dicer;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.pages.PageContext;

import org.jdom.Element;

/**
 * Collects the tanglicity of the project's model at the level of its entities and at each level
 * that the language pack's dicers cut it into: one &lt;tanglicity name="level"&gt; each, with the
 * counts of nodes, tangles and tangled nodes, the biggest tangle and the sum of squares.
 */
public abstract class TanglicitiesCollector extends PageCollector {

  /** @return the dicers whose levels are collected besides the entities' */
  protected abstract Dicer[] getDicers();

  /** @return the singular name of the entity, which names the first level */
  protected abstract String getSingularName();

  @Override
  public void collect(PageContext con) throws Exception {
    Element e = addElement(con.getRoot(), "tanglicities");
    addTanglicity(e, getSingularName(), con.getGraph(true));
    ProjectSource source = con.getProjectSource(true);
    Dicer[] dicers = getDicers();
    for (int i = 0; i < dicers.length; i++)
      addTanglicity(e, dicers[i].getTitle(), source.getGraph(dicers[i]));
  }

  private void addTanglicity(Element parent, String level, Graph g) {
    ConnectedComponents t = new ConnectedComponents(g);
    Element ee = addElement(parent, level, "tanglicity");
    addValue(ee, "nodes", g.getNodes().size());
    addValue(ee, "tangles", t.getComponentCount());
    addValue(ee, "tangled-nodes", t.getTotalNodes());
    addValue(ee, "biggest", t.getMaxComponentSize());
    addValue(ee, "tanglicity", t.getSumOfSquares());
  }
}
