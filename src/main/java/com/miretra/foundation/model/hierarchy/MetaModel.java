package com.miretra.foundation.model.hierarchy;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.NodeTest;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the kinds of element a model has: the tests that tell its kinds of element apart.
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

  private final List filters = new ArrayList();

  /**
   * @param leafName the name of the model's leaf level
   * @param metaName the name of its meta level; the subclasses give both, and the meta model keeps
   *                 neither
   */
  public MetaModel(String leafName, String metaName) {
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
