package y.c.c.f;

import orthogonal.general.OrthogonalCore;

/**
 * Compaction step of the orthogonal core layouter: turns cells, channels and tracks into
 * coordinates and places the ports on the node sides.
 */
public interface CompactionStep {

    void compact(OrthogonalCore core);
}
