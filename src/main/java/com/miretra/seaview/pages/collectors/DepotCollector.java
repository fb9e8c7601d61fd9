/*
 * Walks the project's depots in order and, for each depot that passes accept and matches the
 * optional filter depot, appends the depot's element under the given parent. It then stores the
 * depot in the page context and runs the child collectors under that element.
 */
package com.miretra.seaview.pages.collectors;

import com.miretra.seaview.Depot;
import com.miretra.seaview.Project;
import com.miretra.seaview.pages.PageContext;
import com.miretra.util.xml.XmlContext;

import org.jdom.Element;

/**
 * Simple collector for the list of depots in a project.
 */
public class DepotCollector extends PageCollector {

  /**
   * When null, every accepted depot is written; otherwise only the identical instance is written,
   * since the test uses == rather than equals.
   */
  private final Depot filterDepot;

  public DepotCollector() {
    this.filterDepot = null;
  }

  public DepotCollector(Depot selectedDepot) {
    this.filterDepot = selectedDepot;
  }

  /** @see com.miretra.seaview.pages.collectors.PageCollector#collect(com.miretra.seaview.pages.PageContext) */
  @Override
  public void collect(PageContext context) throws Exception {
    collectDepots(context, context.getRoot());
  }

  public void collectDepots(PageContext context, Element parent) throws Exception {

    Project p = context.getProject(true);

    for (int i = 0; i < p.getDepotCount(); i++) {
      Depot d = p.getDepot(i);
      // accept gets the 1-based position, so the first depot is passed as 1.
      if (accept(d, i + 1) && (filterDepot == null || filterDepot == d)) {
        Element e = d.asElement();
        parent.getChildren().add(e);
        // The depot is put in the context before collectChildren, so children filling e run with
        // it available.
        context.put(d);
        collectChildren((XmlContext)context, e);
      }
    }
  }

}
