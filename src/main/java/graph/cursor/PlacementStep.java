package graph.cursor;

import orthogonal.general.OrthogonalCore;

/**
 * Placement step of the orthogonal core layouter: gives every node a grid cell.
 */
public interface PlacementStep {

    /**
     * Gives every node of the core's graph a cell of its own.
     */
    void assignCells(OrthogonalCore core);
}
