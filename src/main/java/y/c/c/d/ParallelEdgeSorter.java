package y.c.c.d;

import java.util.Collections;
import java.util.List;

import orthogonal.general.OrthogonalCore;
import y.graph.Edge;

/**
 * First step of the full orthogonal layout styles: orders the core's edges so that edges between
 * the same two nodes are routed one after the other and take neighbouring tracks.
 */
public class ParallelEdgeSorter {

    public void sort(OrthogonalCore core) {
        List edges = core.edges();
        Collections.sort(edges, (x, y) -> Long.compare(pair((Edge) x), pair((Edge) y)));
    }

    private static long pair(Edge e) {
        long a = Math.min(e.source().index(), e.target().index());
        long b = Math.max(e.source().index(), e.target().index());
        return (a << 32) | b;
    }
}
