package y.c.h;

import app.layout.MutableBounds;
import app.layout.LayoutGraph;

/**
 * Wraps another {@link layout.hierarchic.Drawer} and widens the node borders so that they cover
 * the boxes attached to each node.
 */
public class LabelAwareDrawer implements layout.hierarchic.Drawer {

    private layout.hierarchic.Drawer drawer;
    private LayoutGraph graph;

    public LabelAwareDrawer(layout.hierarchic.Drawer drawer) {
        this.drawer = drawer;
    }

    public void drawLayout(LayoutGraph g, y.graph.NodeList[] ranks, y.graph.DataMap ordering) {
        y.graph.DataMap left = g.getDataMap(NODE_BORDER_LEFT);
        y.graph.DataMap right = g.getDataMap(NODE_BORDER_RIGHT);

        y.graph.DataMap eleft = new BorderMap(left, true);
        y.graph.DataMap eright = new BorderMap(right, false);
        // The border maps below call back into getLabelOverhang(node, boolean), which reads graph,
        // so the graph must be set before the wrapped drawer runs.
        graph = g;
        g.setDataMap(NODE_BORDER_LEFT, eleft);
        g.setDataMap(NODE_BORDER_RIGHT, eright);
        try {
            drawer.drawLayout(g, ranks, ordering);
        } finally {
            graph = null;
            g.setDataMap(NODE_BORDER_LEFT, left);
            g.setDataMap(NODE_BORDER_RIGHT, right);
        }
    }

    /**
     * Returns how far the node's attached boxes extend past its left or right side.
     */
    protected double getLabelOverhang(y.graph.Node node, boolean leftBorder) {
        int flag = layout.hierarchic.AbstractLayouter.stop;
        MutableBounds bounds = this.graph.getNodeLayout(node);
        app.layout.PortSource[] sources = this.graph.getNodeLabels(node);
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
        drawer.applyOrdering(order);
    }

    public void setMinimumDistance(double value) {
        drawer.setMinimumDistance(value);
    }

    public void setBorderTop(double value) {
        drawer.setBorderTop(value);
    }

    public void setBorderBottom(double value) {
        drawer.setBorderBottom(value);
    }

    public void setBorderRight(double value) {
        drawer.setBorderRight(value);
    }

    /**
     * Border map whose double values are at least the overhang of the node's boxes.
     */
    final class BorderMap implements y.graph.DataMap {
        y.graph.DataMap borders;
        boolean leftBorder;

        BorderMap(y.graph.DataMap d, boolean leftBorder) {
            this.borders = d;
            this.leftBorder = leftBorder;
        }

        public Object get(Object key) {
            return this.borders.get(key);
        }

        public boolean getBool(Object key) {
            return this.borders.getBool(key);
        }

        public double getDouble(Object key) {
            double originalCosts = this.borders.getDouble(key);
            double gapBasedCosts = LabelAwareDrawer.this.getLabelOverhang((y.graph.Node) key, this.leftBorder);
            // Borders only grow; a larger original value is kept.
            return Math.max(originalCosts, gapBasedCosts);
        }

        public int getInt(Object key) {
            return this.borders.getInt(key);
        }
    }
}
