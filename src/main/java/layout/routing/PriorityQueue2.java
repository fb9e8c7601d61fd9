package layout.routing;

import app.layout.ArrowEnd;

/**
 * The order of the sides of a node in the port tables of {@link EdgeRouter}: 0 is the north side,
 * 1 east, 2 south and 3 west, clockwise, so that the difference of two side indices modulo 4 tells
 * whether two sides are the same (0), neighbours (1 or 3) or opposite (2).
 */
final class PriorityQueue2 {

    private PriorityQueue2() {
    }

    /**
     * The index of the side of an {@link ArrowEnd} side constant; an end that may lie on any side
     * takes the given default index.
     */
    static int sideIndex(byte side, int defaultIndex) {
        switch (side) {
        case ArrowEnd.NORTH:
            return 0;
        case ArrowEnd.EAST:
            return 1;
        case ArrowEnd.SOUTH:
            return 2;
        case ArrowEnd.WEST:
            return 3;
        default:
            return defaultIndex;
        }
    }
}
