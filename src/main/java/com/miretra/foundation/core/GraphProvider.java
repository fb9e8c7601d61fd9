package com.miretra.foundation.core;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.Element2;
import com.miretra.seaview.browser.Fragment;

/**
 * Supplies the graph that a graph view shows for a root item, such as the dependencies around a
 * class, built on first use and kept until reset.
 */
public interface GraphProvider {

  public Graph getGraph();

  public Element2 getRoot();

  /**
   * @return the order of the provider among others, or -1 for none
   */
  public int getOrder();

  /**
   * Forgets the graph, so that the next getGraph builds it again.
   */
  public void reset();

  /**
   * @return what is selected in the graph, or null
   */
  public Fragment getSelection();

  /**
   * @return the message shown when there is no graph to show
   */
  public String getEmptyMessage();

  /**
   * @return whether the provider can build a graph for its root
   */
  public boolean isApplicable();
}
