package com.miretra.foundation.analysis;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.matrix.MatrixEdge;
import com.miretra.foundation.matrix.MatrixReference;

/**
 * An edge inferred between two nodes from the dependencies of what they stand for, such as an
 * edge between two groups of a matrix; its ends refer to the nodes' elements.
 */
public class InferredEdge extends Edge implements MatrixEdge {

  public InferredEdge(Node from, Node to) {
    super(from, to);
  }

  public MatrixReference getEnd(byte end) {
    return new MatrixReference(nodeAt(end));
  }
}
