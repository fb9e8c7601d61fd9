package y.c.h;

import app.layout.MutableBounds;
import app.layout.LayoutGraph;

/**
 * Wraps another {@link layout.hierarchic.Drawer} and widens the node borders so that they cover
 * the boxes attached to each node.
 */
public class e implements layout.hierarchic.Drawer {

    private layout.hierarchic.Drawer a0;
    private LayoutGraph aZ;

    public e(layout.hierarchic.Drawer drawer) {
        this.a0 = drawer;
    }

    public void drawLayout(LayoutGraph g, y.graph.NodeList[] ranks, y.graph.DataMap ordering) {
        y.graph.DataMap left = g.getDataMap(NODE_BORDER_LEFT);
        y.graph.DataMap right = g.getDataMap(NODE_BORDER_RIGHT);

        y.graph.DataMap eleft = new a(left, true);
        y.graph.DataMap eright = new a(right, false);
        // The border maps below call back into a(node, boolean), which reads aZ, so the graph must
        // be set before the wrapped drawer runs.
        aZ = g;
        g.setDataMap(NODE_BORDER_LEFT, eleft);
        g.setDataMap(NODE_BORDER_RIGHT, eright);
        try {
            a0.drawLayout(g, ranks, ordering);
        } finally {
            aZ = null;
            g.setDataMap(NODE_BORDER_LEFT, left);
            g.setDataMap(NODE_BORDER_RIGHT, right);
        }
    }

    /**
     * Returns how far the node's attached boxes extend past its left or right side.
     */
    protected double a(y.graph.Node node, boolean leftBorder) {
        int flag = layout.hierarchic.AbstractLayouter.stop;
        MutableBounds bounds = this.aZ.getNodeLayout(node);
        app.layout.PortSource[] sources = this.aZ.getNodeLabels(node);
        if (sources != null && sources.length > 0) {
            // Starting at 0 means boxes lying inside the node never give a negative overhang.
            double result = 0;
            for (int i = 0; i < sources.length; i++) {
                app.geometry.Rectangle2 box = sources[i].getBounds();
                if (leftBorder) {
                    result = Math.max(result, bounds.getX() - box.getX());
                    if (flag != 0) {
                        result = Math.max(result, box.getX() + box
                                .getWidth() - (bounds.getX() + bounds.getWidth()));
                    }
                } else {
                    // Example: x=10, width=30, box x=5, width=50 gives 55-40=15; the left side gives
                    // 10-5=5.
                    result = Math.max(result, box.getX() + box.getWidth() - (bounds.getX() + bounds
                            .getWidth()));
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

    public void applyOrdering(y.graph.NodeMap order) {
        a0.applyOrdering(order);
    }

    public void setMinimumDistance(double value) {
        a0.setMinimumDistance(value);
    }

    public void setBorderTop(double value) {
        a0.setBorderTop(value);
    }

    public void setBorderBottom(double value) {
        a0.setBorderBottom(value);
    }

    public void setBorderRight(double value) {
        a0.setBorderRight(value);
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

        public Object get(Object key) {
            return this.aC.get(key);
        }

        public boolean getBool(Object key) {
            return this.aC.getBool(key);
        }

        public double getDouble(Object key) {
            double originalCosts = this.aC.getDouble(key);
            double gapBasedCosts = e.this.a((y.graph.Node) key, this.aD);
            // Borders only grow; a larger original value is kept.
            return Math.max(originalCosts, gapBasedCosts);
        }

        public int getInt(Object key) {
            return this.aC.getInt(key);
        }
    }
}
