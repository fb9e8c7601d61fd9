package com.miretra.foundation.matrix;

/**
 * An edge of a dependency matrix between two model elements, known by references to its ends.
 */
public interface MatrixEdge {

  /**
   * The reference to the element at the given end: 0 for the source, 1 for the target.
   */
  public MatrixReference getEnd(byte end);
}
