package com.miretra.foundation.matrix;

/**
 * A cell of a dependency matrix: where the row of one header entry meets the column of another.
 * Side 0 is the depending entry and side 1 the entry depended upon.
 */
public interface Cell {

  public Side getSide(byte end);

  /**
   * One side of a cell: the header entry of the row or column it lies in.
   */
  public static class Side {

    private final OrthogonalEdgeRouter router;

    public Side(OrthogonalEdgeRouter router) {
      this.router = router;
    }

    public OrthogonalEdgeRouter getRouter() {
      return router;
    }
  }
}
