package com.miretra.foundation.model.hierarchy;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.NodeTest;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the kinds of element a model has: the names of its leaf and meta levels, and the
 * tests that tell its kinds of element apart.
 */
public class MetaModel implements com.miretra.foundation.model.ScopeFactory {

  /**
   * Accepts every element.
   */
  public static final NodeTest DEFAULT_FILTER = new NodeTest() {
    public boolean accept(Element2 element) {
      return element != null;
    }

    @Override
    public String toString() {
      return "all";
    }
  };

  private final String leafName;
  private final String metaName;
  private final List filters = new ArrayList();

  public MetaModel(String leafName, String metaName) {
    this.leafName = leafName;
    this.metaName = metaName;
  }

  /**
   * Adds a test to the meta model and returns it.
   */
  protected NodeTest register(NodeTest filter) {
    filters.add(filter);
    return filter;
  }

  /**
   * @return the registered test of that name (its toString), or null
   */
  public NodeTest getScope(String name) {
    for (int i = 0; i < filters.size(); i++)
      if (filters.get(i).toString().equals(name))
        return (NodeTest) filters.get(i);
    return DEFAULT_FILTER.toString().equals(name) ? DEFAULT_FILTER : null;
  }
}
