package com.miretra.foundation.model;

/**
 * A test on one model element.
 */
public interface NodeTest {

  public boolean accept(Element2 element);

}
