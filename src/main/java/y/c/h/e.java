package y.c.h;

import app.layout.as;
import app.layout.bh;

/**
 * Wraps another {@link w} and widens the node borders so that they cover
 * the boxes attached to each node.
 */
public class e implements w {

    private w a0;
    private bh aZ;

    public e(w drawer) {
        this.a0 = drawer;
    }

    public void a(bh g, y.graph.NodeList[] ranks, y.graph.DataMap ordering) {
        y.graph.DataMap left = g.if__2(w.aU);
        y.graph.DataMap right = g.if__2(w.aT);

        y.graph.DataMap eleft = new a(left, true);
        y.graph.DataMap eright = new a(right, false);
        // The border maps below call back into a(node, boolean), which reads aZ, so the graph must
        // be set before the wrapped drawer runs.
        aZ = g;
        g.a(w.aU, eleft);
        g.a(w.aT, eright);
        try {
            a0.a(g, ranks, ordering);
        } finally {
            aZ = null;
            g.a(w.aU, left);
            g.a(w.aT, right);
        }
    }

    /**
     * Returns how far the node's attached boxes extend past its left or right side.
     */
    protected double a(y.graph.Node node, boolean leftBorder) {
        int flag = n.bd;
        as bounds = this.aZ.try_(node);
        y.c.am[] sources = this.aZ.i(node);
        if (sources != null && sources.length > 0) {
            // Starting at 0 means boxes lying inside the node never give a negative overhang.
            double result = 0;
            for (int i = 0; i < sources.length; i++) {
                app.geometry.Rectangle2 box = sources[i].a();
                if (leftBorder) {
                    result = Math.max(result, bounds.do_() - box.getX());
                    if (flag != 0) {
                        result = Math.max(result, box.getX() + box
                                .getWidth() - (bounds.do_() + bounds.if_()));
                    }
                } else {
                    // Example: do_=10, if_=30, box f=5, c=50 gives 55-40=15; the left side gives
                    // 10-5=5.
                    result = Math.max(result, box.getX() + box.getWidth() - (bounds.do_() + bounds
                            .if_()));
                }
                // When the flag is nonzero, only the first box counts.
                if (flag != 0) {
                    break;
                }
            }
            return result;
        }
        // No boxes, whether null or empty, means no overhang.
        return 0d;
    }

    public void a(y.graph.NodeMap order) {
        a0.a(order);
    }

    public void int_(double value) {
        a0.int_(value);
    }

    public void byte_(double value) {
        a0.byte_(value);
    }

    public void try_(double value) {
        a0.try_(value);
    }

    public void new_(double value) {
        a0.new_(value);
    }

    /**
     * Border map whose double values are at least the overhang of the node's boxes.
     */
    final class a implements y.graph.DataMap {
        y.graph.DataMap aC;
        boolean aD;

        a(y.graph.DataMap d, boolean leftBorder) {
            this.aC = d;
            this.aD = leftBorder;
        }

        public Object for_(Object key) {
            return this.aC.get(key);
        }

        public boolean if_(Object key) {
            return this.aC.getBool(key);
        }

        public double do_(Object key) {
            double originalCosts = this.aC.getDouble(key);
            double gapBasedCosts = e.this.a((y.graph.Node) key, this.aD);
            // Borders only grow; a larger original value is kept.
            return Math.max(originalCosts, gapBasedCosts);
        }

        public int a(Object key) {
            return this.aC.getInt(key);
        }
    }
}
