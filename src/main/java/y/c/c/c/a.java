package y.c.c.c;

import java.util.List;

import orthogonal.general.OrthogonalCore;
import y.graph.Edge;

/**
 * Port step of the orthogonal layout styles that keep the node sizes: with value 2 the ports of
 * each node side are packed around the side's middle, a track distance apart, instead of spread
 * over the whole side.
 */
public class a implements y.c.c.f.PostCompactionStep {

    private short mode = 3;

    public void setMode(short mode) {
        this.mode = mode;
    }

    public void apply(OrthogonalCore core) {
        if (mode == 2) {
            pack(core);
        }
    }

    /**
     * Shrinks every port offset towards the side's middle so that neighbouring ports are the
     * horizontal spacing apart, when they were farther apart than that.
     */
    static void pack(OrthogonalCore core) {
        double track = core.spacing().getHorizontalDistance();
        List edges = core.edges();
        for (int i = 0; i < edges.size(); i++) {
            OrthogonalCore.Route r = core.route((Edge) edges.get(i));
            r.srcOffset = shrink(core, ((Edge) edges.get(i)).source(), r.srcSide, r.srcOffset, track);
            r.tgtOffset = shrink(core, ((Edge) edges.get(i)).target(), r.tgtSide, r.tgtOffset, track);
        }
    }

    private static double shrink(OrthogonalCore core, y.graph.Node v, int side, double offset, double track) {
        int ends = 0;
        for (y.graph.EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            OrthogonalCore.Route q = core.route(e);
            if (q == null) {
                // a self-loop has no route and no port on the side
                continue;
            }
            if (e.source() == v && q.srcSide == side) {
                ends++;
            }
            if (e.target() == v && q.tgtSide == side) {
                ends++;
            }
        }
        double length = side == OrthogonalCore.TOP || side == OrthogonalCore.BOTTOM ? core.graph().getWidth(v) : core.graph().getHeight(v);
        double gap = length / (ends + 1);
        return gap <= track ? offset : offset / gap * track;
    }
}
