/*
 * Builds the lite view model from the context's "lite-base" LiteModel, the context dicer wrapped
 * in a FilteredHiDicer filtered by the selector, and the source settings. It stores the model
 * under LITE_VIEW for later collectors such as DesignChangesCollector, then runs the child
 * collectors under a "lite-view" element.
 */
package com.miretra.seaview.pages.collectors;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.filter.FilteredHiDicer;
import com.miretra.foundation.model.filter.Filterable;
import com.miretra.foundation.restructuring.history.ViewBuilder;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.xb.LiteModel;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.pages.PageContext;

import org.jdom.Element;

/**
 * Creates a ModelComponent which is the lite version of the dicer elements.
 */
public class LiteViewCollector extends PageCollector {

  /**
   * Used both as the element name and as the context key that readers of the model look up.
   */
  public static final String LITE_VIEW = "lite-view";

  /** @see com.miretra.seaview.pages.collectors.PageCollector#collect(com.miretra.seaview.pages.PageContext) */
  @Override
  public void collect(PageContext con) throws Exception {

    ProjectSource es = con.getSource(true);
    LiteModel liteBase = (LiteModel)con.get("lite-base", true);
    // The dicer is fetched without requiring it, so it may be null. The instanceof test is false
    // for null, and the error branch then runs.
    Dicer dicer = con.getDicer(false);

    Element e = addElement(con.getRoot(), LITE_VIEW);
    if (dicer instanceof Dicer) {
      FilteredHiDicer hidicer =
          new FilteredHiDicer(
              dicer);
      // The filter is created from the hidicer itself, so the hidicer has to exist before its
      // filter can be set.
      hidicer.setFilter(con.getSelector(true).createFilter((Filterable)hidicer));
      ModelComponent liteViewModel = ViewBuilder.build(liteBase, hidicer, es.getSettings());
      addValue(e, "separator", dicer.getSeparator());
      // Stored before collectChildren so child collectors can read the model.
      con.put(LITE_VIEW, liteViewModel);
      collectChildren(con, e);
    } else {
      addValue(e, "error", "Dicer is not a HiDicer");
    }

  }

}
