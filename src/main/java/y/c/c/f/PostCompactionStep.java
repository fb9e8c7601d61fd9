package y.c.c.f;

import orthogonal.general.OrthogonalCore;

/**
 * Step of the orthogonal core layouter that runs after the compaction, before the result is
 * written.
 */
public interface PostCompactionStep {

    void apply(OrthogonalCore core);
}
