package y.c.c.c;

import orthogonal.general.OrthogonalCore;

/**
 * Port step of the orthogonal layout styles with uniform rows and columns: with value 1 the ports
 * of each node side are packed around the side's middle, a track distance apart, instead of spread
 * over the whole side.
 */
public class e implements y.c.c.f.PostCompactionStep {

    private short mode;

    public void setMode(short mode) {
        this.mode = mode;
    }

    public void apply(OrthogonalCore core) {
        if (mode == 1) {
            a.pack(core);
        }
    }
}
