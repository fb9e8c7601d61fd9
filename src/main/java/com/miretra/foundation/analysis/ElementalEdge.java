package com.miretra.foundation.analysis;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.matrix.Cell;
import com.miretra.foundation.matrix.OrthogonalEdgeRouter;

/**
 * An edge of the graph of a dependency matrix's header entries: its nodes carry
 * {@link OrthogonalEdgeRouter} entries, and the edge is the cell where the row of its source meets
 * the column of its target.
 */
public class ElementalEdge extends Edge implements Cell {

  public ElementalEdge(Node from, Node to) {
    super(from, to);
  }

  public Side getSide(byte end) {
    return new Side((OrthogonalEdgeRouter) nodeAt(end).element);
  }
}
