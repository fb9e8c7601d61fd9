package com.miretra.foundation.model;

/**
 * Gives the scopes of a model by name: the test that picks the elements of that scope, such as
 * "module".
 */
public interface ScopeFactory {

  /**
   * @return the test of the scope, or null if there is none of that name
   */
  public NodeTest getScope(String name);
}
